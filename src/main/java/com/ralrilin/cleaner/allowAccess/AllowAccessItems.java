/*
 * Builds the fixed four-row list for the allow-access screen; each row pairs its own category icon
 * with the same allow icon and a localized description.
 */
package com.ralrilin.cleaner.allowAccess;

import android.content.Context;

import com.ralrilin.cleaner.R;

import java.util.Arrays;
import java.util.List;

public class AllowAccessItems {

    /**
     * Arrays.asList gives a fixed-size list, so callers can read or copy it but not add or remove
     * rows; each call builds a new list.
     */
    public static List<AllowAccessItem> get(final Context context) {
        return Arrays.asList(
                new AllowAccessItem(R.drawable.download_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmCache)),
                new AllowAccessItem(R.drawable.folder_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmResidual)),
                new AllowAccessItem(R.drawable.tv_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmAds)),
                new AllowAccessItem(R.drawable.apk_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmApk)));
    }
}
