/*
 * Builds the fixed set of four rows for the access screen, each pairing a topic icon with the same
 * trailing icon and a text read from string resources through the given context.
 */
package com.ralrilin.cleaner.access;

import android.content.Context;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.allowAccess.AllowAccessItem;

import java.util.Arrays;
import java.util.List;

public class AccessItems {

    public static List<AllowAccessItem> getItems(Context context) {
        // Arrays.asList gives a fixed-size list: callers can read it, but adding or removing
        // throws UnsupportedOperationException.
        return Arrays.asList(
                new AllowAccessItem(R.drawable.download_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmCache)),
                new AllowAccessItem(R.drawable.folder_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmResidual)),
                new AllowAccessItem(R.drawable.tv_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmAds)),
                new AllowAccessItem(R.drawable.apk_icon, R.drawable.allow_icon, context.getString(R.string.allowAccessItmApk))
        );
    }
}
