/*
 * Holds one app's storage split into code, data and cache bytes, and can cross component
 * boundaries as a Parcelable. It fills itself either from StorageStats or from the older
 * PackageStats, where internal and external sizes are summed for each category. writeToParcel and
 * the Parcel constructor must handle the three longs in the same order.
 */
package com.ralrilin.cleaner.utils;

import android.app.usage.StorageStats;
import android.content.pm.PackageStats;
import android.os.Parcel;
import android.os.Parcelable;

public class StorageUsage implements Parcelable {
    public long appBytes;
    public long dataBytes;
    public long cacheBytes;

    public StorageUsage(long appBytes, long dataBytes, long cacheBytes) {
        this.appBytes = appBytes;
        this.dataBytes = dataBytes;
        this.cacheBytes = cacheBytes;
    }

    public long getTotalBytes() {
        return appBytes + dataBytes + cacheBytes;
    }

    public void setFromStorageStats(StorageStats storageStats) {
        this.appBytes = storageStats.getAppBytes();
        this.dataBytes = storageStats.getDataBytes();
        this.cacheBytes = storageStats.getCacheBytes();
    }
    public void setFromPackageStats(PackageStats packageStats) {
        // For example, codeSize 40 MB plus externalCodeSize 2 MB gives appBytes of 42 MB; data and
        // cache are combined the same way.
        this.appBytes = packageStats.codeSize + packageStats.externalCodeSize;
        this.dataBytes = packageStats.dataSize + packageStats.externalDataSize;
        this.cacheBytes = packageStats.cacheSize + packageStats.externalCacheSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.appBytes);
        parcel.writeLong(this.dataBytes);
        parcel.writeLong(this.cacheBytes);
    }

    /**
     * Parcelable unmarshalling finds this static field by the name CREATOR, so it must keep that
     * name.
     */
    public static final Creator<StorageUsage> CREATOR = new Creator<StorageUsage>() {
        @Override
        public StorageUsage createFromParcel(Parcel parcel) {
            return new StorageUsage(parcel);
        }

        @Override
        public StorageUsage[] newArray(int i) {
            return new StorageUsage[i];
        }
    };

    /**
     * Reads app, data and cache in the same order that writeToParcel wrote them; any change in
     * order would mix up the values.
     */
    public StorageUsage(Parcel parcel){
        this.appBytes = parcel.readLong();
        this.dataBytes = parcel.readLong();
        this.cacheBytes = parcel.readLong();
    }
}
