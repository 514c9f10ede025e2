/*
 * Parcelable bundle of what the completion screen shows. The three- and four-argument constructors
 * pass null for message and comment, and every constructor ends in the six-argument one.
 * writeToParcel writes the icon and then the four strings. The Parcel constructor reads them back
 * in the same order, and CREATOR calls it when the intent extra is unpacked.
 */
package com.ralrilin.cleaner.completion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Texts and icon of the completion screen, passed to the intermediate screen as a Parcelable under
 * "completion_data_extras". Missing texts stay null and show as empty text.
 */
public class CompletionData implements Parcelable {
    public final int icon;
    public final String title;
    public final String largeTitle;
    public final String message;
    public final String comment;

    public CompletionData(int icon, String title, String largeTitle) {
        this(icon, title, largeTitle, null, null, false);
    }

    public CompletionData(int icon, String title, String largeTitle, boolean flag) {
        this(icon, title, largeTitle, null, null, flag);
    }

    /**
     * The flag the screens pass last is read by no screen, so it is not kept.
     */
    public CompletionData(int icon, String title, String largeTitle, String message, String comment, boolean flag) {
        this.icon = icon;
        this.title = title;
        this.largeTitle = largeTitle;
        this.message = message;
        this.comment = comment;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; reading out of step would
     * put each text into the wrong field.
     */
    protected CompletionData(Parcel in) {
        icon = in.readInt();
        title = in.readString();
        largeTitle = in.readString();
        message = in.readString();
        comment = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in sync with the Parcel constructor.
        dest.writeInt(icon);
        dest.writeString(title);
        dest.writeString(largeTitle);
        dest.writeString(message);
        dest.writeString(comment);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<CompletionData> CREATOR = new Creator<CompletionData>() {
        @Override
        public CompletionData createFromParcel(Parcel in) {
            return new CompletionData(in);
        }

        @Override
        public CompletionData[] newArray(int size) {
            return new CompletionData[size];
        }
    };
}
