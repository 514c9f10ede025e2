/*
 * Holds one tool's icon, texts and click action, and records in shared preferences when the tool
 * was last clicked.
 */
package com.ralrilin.cleaner.favouriteTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class FavouriteTool {
    final int iconID;
    final String title;
    final String description;
    final View.OnClickListener clickListener;
    private final Context context;

    /**
     * One preferences file shared by every tool, keyed by title, so tools with the same title
     * share one timestamp.
     */
    private static final String TOOL_PREFERENCES_STORAGE = "procleaner.favourite_tools.tools";

    FavouriteTool(final Context context, int iconID, String title, String description, View.OnClickListener clickListener) {
        this.context = context;
        this.iconID = iconID;
        this.title = title;
        this.description = description;
        // The given action runs first, then the current time is saved as this tool's last use.
        this.clickListener = view -> {
            clickListener.onClick(view);
            saveLastUsingTime(System.currentTimeMillis());
        };
    }

    void saveLastUsingTime(long value) {
        SharedPreferences preferences = context.getSharedPreferences(TOOL_PREFERENCES_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(title);
        editor.putLong(title, value);
        editor.apply();
    }

    long getLastUsingTime() {
        SharedPreferences preferences = context.getSharedPreferences(TOOL_PREFERENCES_STORAGE, Context.MODE_PRIVATE);
        // A tool that was never clicked reads as 0.
        return preferences.getLong(title, 0L);
    }
}
