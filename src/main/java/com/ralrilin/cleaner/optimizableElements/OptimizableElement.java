/*
 * Parcelable value describing one item the user can select for optimization: icon, texts, an
 * identifier of any type, sizes, an optional attached Parcelable and file list, plus a mutable
 * checked flag. The short constructors all delegate to the full one, filling unused parts with
 * zero, null or a zeroed StorageUsage. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, because the Parcel carries no field names. Adapters read the
 * fields directly and write isChecked when a checkbox toggles.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.utils.StorageUsage;

import java.util.List;

public final class OptimizableElement implements Parcelable {
    /**
     * Mutable and shared: adapters flip this in place, so every holder of this instance sees the
     * change.
     */
    public boolean isChecked;
    public final Drawable icon;
    public final String title, packageName;
    public String description;
    public List<String> files;
    /**
     * Any value Parcel.writeValue supports; constructors without one store the boxed int 0.
     */
    public final Object pid;
    public final StorageUsage packageSize;
    /**
     * size is what adapters add to their total and show as the size label; lastUpdateTime is 0
     * unless given.
     */
    public final long size, lastUpdateTime;
    public final Parcelable object;

    public OptimizableElement(Drawable icon,
                       String title,
                       String description,
                       String packageName,
                       StorageUsage packageSize,
                       boolean isChecked,
                       long lastUpdateTime) {
        // The displayed size is taken from the storage total, so both always agree for elements
        // built here.
        this(icon, title, description, packageName, 0, packageSize, packageSize.getTotalBytes(), null,
                isChecked, lastUpdateTime, null);
    }

    public OptimizableElement(Drawable icon,
                       String title,
                       String description,
                       String packageName,
                       Object pid,
                       StorageUsage packageSize,
                       boolean isChecked) {
        this(icon, title, description, packageName, pid, packageSize, packageSize.getTotalBytes(), null, isChecked, 0, null);
    }

    public OptimizableElement(Drawable icon,
                       String title,
                       String description,
                       String packageName,
                       Object pid,
                       long size,
                       boolean isChecked) {
        // Without a StorageUsage, a zeroed one is used, so packageSize is never null through these
        // constructors; size is kept as given.
        this(icon, title, description, packageName, pid, new StorageUsage(0, 0, 0), size, null,
                isChecked, 0, null);
    }

    public OptimizableElement(Drawable icon,
                              String title,
                              String description,
                              String packageName,
                              Object pid,
                              long size,
                              Parcelable object,
                              boolean isChecked) {
        this(icon, title, description, packageName, pid, new StorageUsage(0, 0, 0), size, object,
                isChecked, 0, null);
    }

    /**
     * For file-based items: pid becomes 0 and no StorageUsage is given, so only size and files
     * carry the data.
     */
    public OptimizableElement(Drawable icon,
                       String title,
                       String description,
                       String packageName,
                       long size,
                       boolean isChecked,
                       List<String> files) {
        this(icon, title, description, packageName, 0, new StorageUsage(0, 0, 0), size, null, isChecked, 0, files);
    }

    /**
     * Full constructor; files and object are stored as given, without copying.
     */
    public OptimizableElement(Drawable icon,
                       String title,
                       String description,
                       String packageName,
                       Object pid,
                       StorageUsage packageSize,
                       long size,
                       Parcelable object,
                       boolean isChecked,
                       long lastUpdateTime,
                       List<String> files) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.packageName = packageName;
        this.pid = pid;
        this.packageSize = packageSize;
        this.size = size;
        this.object = object;
        this.isChecked = isChecked;
        this.lastUpdateTime = lastUpdateTime;
        this.files = files;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a change to one side must be
     * mirrored on the other.
     */
    public OptimizableElement(Parcel in) {
        // The icon always comes back as a BitmapDrawable built with system resources, whatever
        // Drawable type it had before parceling.
        icon = new BitmapDrawable(Resources.getSystem(), (Bitmap) in.readParcelable(getClass().getClassLoader()));
        title = in.readString();
        description = in.readString();
        packageName = in.readString();
        pid = in.readValue(getClass().getClassLoader());
        packageSize = in.readParcelable(getClass().getClassLoader());
        size = in.readLong();
        object = in.readParcelable(getClass().getClassLoader());
        // Written as 1 or 0, so any positive value means checked.
        isChecked = in.readInt() > 0;
        lastUpdateTime = in.readLong();
        // A null list written by writeStringList reads back as null, so files may be null here
        // too.
        files = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<OptimizableElement> CREATOR = new Creator<OptimizableElement>() {
        @Override
        public OptimizableElement createFromParcel(Parcel in) {
            return new OptimizableElement(in);
        }

        @Override
        public OptimizableElement[] newArray(int size) {
            return new OptimizableElement[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only bitmap icons can be parceled; for any other Drawable the cast fails, is logged, and
        // a null bitmap is written so the rest of the element still goes through. A null icon
        // casts without error and also writes null.
        BitmapDrawable bitmapDrawable = null;
        try {
            bitmapDrawable = (BitmapDrawable)icon;
        }
        catch (ClassCastException e) {
            Logger.get().writeLog(this, LogLevel.ERROR, e);
        }
        dest.writeParcelable(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(packageName);
        // writeValue records the value's type with it, so the Parcel constructor can read back an
        // Integer, String or other supported pid.
        dest.writeValue(pid);
        dest.writeParcelable(packageSize, flags);
        dest.writeLong(size);
        dest.writeParcelable(object, flags);
        // Booleans travel as ints, e.g. checked becomes 1.
        dest.writeInt(isChecked ? 1 : 0);
        dest.writeLong(lastUpdateTime);
        dest.writeStringList(files);
    }
}
