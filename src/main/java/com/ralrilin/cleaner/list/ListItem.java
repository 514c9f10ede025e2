/*
 * A Parcelable record for one list row. It holds display data (icon, title, description, size
 * label), size data (sizeBytes and a StorageUsage), and an optional tag, payload, timestamp and
 * paths. It also holds the mutable checked flag that the adapters flip. The shorter constructors
 * all delegate to the full one, filling in Integer 0, StorageUsage(0, 0, 0), 0 or null for what
 * they omit. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. The icon crosses only as a Bitmap and comes back as a BitmapDrawable.
 */
package com.ralrilin.cleaner.list;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.utils.StorageUsage;

import java.util.List;

public final class ListItem implements Parcelable {
    public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel in) {
            return new ListItem(in);
        }

        @Override
        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };

    public final Drawable icon;
    public final String title;
    public String description;
    public final String sizeLabel;
    public final Parcelable payload;
    public final Object tag;
    public final StorageUsage sizeInfo;
    public final long timestamp;
    /**
     * The byte count that the adapters add to and subtract from their running totals.
     */
    public final long sizeBytes;
    /**
     * Mutable; the adapters flip it and keep their checked counts in step.
     */
    public boolean checked;
    public List<String> paths;

    public ListItem(Drawable icon, String title, String description, String sizeLabel, long sizeBytes, boolean checked,
                    List<String> paths) {
        // The literal 0 tag is autoboxed to Integer 0; sizeBytes is taken as given, not from
        // sizeInfo.
        this(icon, title, description, sizeLabel, 0, new StorageUsage(0, 0, 0), sizeBytes, null, checked, 0, paths);
    }

    public ListItem(Drawable icon, String title, String description, String sizeLabel, StorageUsage sizeInfo,
                    boolean checked, long timestamp) {
        // Here sizeBytes comes from sizeInfo.getTotalBytes(), so both size fields agree; payload
        // and paths are null.
        this(icon, title, description, sizeLabel, 0, sizeInfo, sizeInfo.getTotalBytes(), null, checked, timestamp,
                null);
    }

    public ListItem(Drawable icon, String title, String description, String sizeLabel, Object tag, long sizeBytes,
                    Parcelable payload, boolean checked) {
        this(icon, title, description, sizeLabel, tag, new StorageUsage(0, 0, 0), sizeBytes, payload, checked, 0,
                null);
    }

    public ListItem(Drawable icon, String title, String description, String sizeLabel, Object tag, long sizeBytes,
                    boolean checked) {
        // The same as the payload constructor, with payload null.
        this(icon, title, description, sizeLabel, tag, new StorageUsage(0, 0, 0), sizeBytes, null, checked, 0, null);
    }

    public ListItem(Drawable icon, String title, String description, String sizeLabel, Object tag, StorageUsage sizeInfo,
                    long sizeBytes, Parcelable payload, boolean checked, long timestamp, List<String> paths) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.sizeLabel = sizeLabel;
        this.tag = tag;
        this.sizeInfo = sizeInfo;
        this.sizeBytes = sizeBytes;
        this.payload = payload;
        this.checked = checked;
        this.timestamp = timestamp;
        this.paths = paths;
    }

    public ListItem(Parcel in) {
        // The Bitmap is wrapped using system Resources, not the app's, so any Drawable type other
        // than BitmapDrawable is not restored.
        icon = new BitmapDrawable(Resources.getSystem(), (Bitmap) in.readParcelable(ListItem.class.getClassLoader()));
        title = in.readString();
        description = in.readString();
        sizeLabel = in.readString();
        // tag is written with writeValue, so it has to be read back the same way
        tag = in.readValue(ListItem.class.getClassLoader());
        // ListItem's class loader lets app-defined Parcelable types such as StorageUsage and the
        // payload be found.
        sizeInfo = in.readParcelable(ListItem.class.getClassLoader());
        sizeBytes = in.readLong();
        payload = in.readParcelable(ListItem.class.getClassLoader());
        // Any positive int counts as checked, matching the 1 or 0 written by writeToParcel.
        checked = in.readInt() > 0;
        timestamp = in.readLong();
        // Pairs with writeStringList, so a null paths list comes back as null.
        paths = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        BitmapDrawable bmp;
        // A null icon casts without error and writes a null Bitmap. A non-Bitmap Drawable throws
        // ClassCastException here, which is logged, and a null Bitmap is written, so the image is
        // lost across the Parcel.
        try {
            bmp = (BitmapDrawable) this.icon;
        } catch (ClassCastException e) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
            bmp = null;
        }
        dest.writeParcelable(bmp != null ? bmp.getBitmap() : null, flags);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.sizeLabel);
        dest.writeValue(this.tag);
        dest.writeParcelable(this.sizeInfo, flags);
        dest.writeLong(this.sizeBytes);
        dest.writeParcelable(this.payload, flags);
        dest.writeInt(this.checked ? 1 : 0);
        dest.writeLong(this.timestamp);
        dest.writeStringList(this.paths);
    }
}
