/*
 * Names the four reminder kinds and ties each one to the action string that
 * ReminderNotificationBuilder sets on the launch Intent. The enum is made Parcelable by writing
 * only that string.
 */
package com.ralrilin.cleaner.main.reminder;

import android.os.Parcel;
import android.os.Parcelable;

public enum ReminderActionType implements Parcelable {
    JUNK_CLEANER("procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE"),
    LARGE_FILES("procleaner.LARGE_FILES_NOTIFICATION_ACTION_TYPE"),
    DUPLICATED_PHOTOS("procleaner.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE"),
    CPU_COOLER("procleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE");

    private final String actionType;

    ReminderActionType(String type) {
        this.actionType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the string written by writeToParcel and compares it with each constant's action. An
     * unknown or null string yields null rather than an exception.
     */
    private static ReminderActionType fromParcel(Parcel in) {
        String type = in.readString();
        for (ReminderActionType t : values()) {
            if (t.actionType.equals(type)) {
                return t;
            }
        }
        return null;
    }

    public String getActionType() {
        return actionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionType);
    }

    public static final Creator<ReminderActionType> CREATOR = new Creator<ReminderActionType>() {

        @Override
        public ReminderActionType createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public ReminderActionType[] newArray(int size) {
            return new ReminderActionType[size];
        }
    };
}
