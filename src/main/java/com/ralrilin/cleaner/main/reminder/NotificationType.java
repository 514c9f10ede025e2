/*
 * Lists the reminder notification types, each bound to one action string from
 * ReminderNotification; that string also becomes the launch intent's action. A type is written to
 * a Parcel as its action string. It is restored by matching that string against every constant.
 */
package com.ralrilin.cleaner.main.reminder;

import android.os.Parcel;
import android.os.Parcelable;

public enum NotificationType implements Parcelable {
    JUNK_CLEANER(ReminderNotification.JUNK_NOTIFICATION_ACTION_TYPE),
    LARGE_FILES(ReminderNotification.LARGE_FILES_NOTIFICATION_ACTION_TYPE),
    DUPLICATED_PHOTOS(ReminderNotification.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE),
    CPU_COOLER(ReminderNotification.CPU_COOLER_NOTIFICATION_ACTION_TYPE);

    private final String action;

    NotificationType(String type) {
        this.action = type;
    }

    public String getAction() {
        return action;
    }

    /**
     * Linear scan over values(). An unknown or null string matches nothing and yields null rather
     * than throwing.
     */
    private static NotificationType fromParcel(Parcel parcel) {
        final String value = parcel.readString();
        for (NotificationType type : NotificationType.values()) {
            if (type.action.equals(value)) {
                return type;
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        // The parcel holds only a string and no file descriptors, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
    }

    public static final Creator<NotificationType> CREATOR = new Creator<NotificationType>() {
        @Override
        public NotificationType createFromParcel(Parcel in) {
            return NotificationType.fromParcel(in);
        }

        @Override
        public NotificationType[] newArray(int size) {
            return new NotificationType[size];
        }
    };
}
