/*
 * Copies the fields of a StatusBarNotification into plain public fields, so the record can be
 * stored and sent on after the notification itself is gone. It can be rebuilt in two ways. From a
 * Parcel, fields must be read in exactly the order writeToParcel writes them. From JSON, Gson
 * fills the fields by name. The Parcel constructor is private and is reached only through CREATOR.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.google.gson.Gson;

/**
 * What the cleaner keeps of one status bar notification: stored as Gson JSON in the stacked store,
 * and handed to the listener as a Parcelable in remove requests.
 */
public class NotificationData implements Parcelable {
    /**
     * Required by Parcelable; the receiving side uses it to rebuild single instances and arrays.
     */
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    public String packageName;
    public long postTime;
    public int id;
    public int uid;
    public String key;
    public String tag;
    /** The notification's text line; null when it has none. */
    public String text;
    public boolean clearable;

    public NotificationData(StatusBarNotification sbn) {
        packageName = sbn.getPackageName();
        postTime = sbn.getPostTime();
        id = sbn.getId();
        uid = sbn.getUid();
        key = sbn.getKey();
        tag = sbn.getTag();
        // Only EXTRA_TEXT is kept, turned into a plain String so that any styling spans are
        // dropped.
        CharSequence line = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        text = line == null ? null : line.toString();
        clearable = sbn.isClearable();
    }

    /**
     * Reads in write order (packageName, postTime, id, uid, key, tag, text, clearable); changing
     * one side without the other shifts every later field.
     */
    private NotificationData(Parcel in) {
        packageName = in.readString();
        postTime = in.readLong();
        id = in.readInt();
        uid = in.readInt();
        key = in.readString();
        tag = in.readString();
        text = in.readString();
        // The boolean travels as an int: true is written as 1 and false as 0, and any nonzero
        // value reads back as true.
        clearable = in.readInt() != 0;
    }

    /**
     * Gson sets the fields directly without calling either constructor, so a field missing from
     * the JSON keeps Java's default of null, 0 or false.
     */
    public static NotificationData fromJson(String json) {
        return new Gson().fromJson(json, NotificationData.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeLong(postTime);
        dest.writeInt(id);
        dest.writeInt(uid);
        dest.writeString(key);
        dest.writeString(tag);
        dest.writeString(text);
        dest.writeInt(clearable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
