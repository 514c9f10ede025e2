/*
 * Describes one entry in the favourite tools list and remembers when it was last launched. The
 * constructor wraps the caller's listener so that each click first runs the tool's action and then
 * stores the current time in private shared preferences, keyed by the tool's title. getLastUsed
 * reads that time back so the list can be ordered by it.
 */
package com.ralrilin.cleaner.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.NonNull;

class FavouriteTool {

    final int iconRes;

    final String title;

    final String description;

    final View.OnClickListener clickListener;

    private final Context context;

    FavouriteTool(@NonNull Context context, int iconRes, String title, String description,
                  View.OnClickListener clickListener) {

        this.context = context;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        // clickListener holds the wrapper, not the listener passed in, so any view given this
        // field both runs the tool's action and records the click time.
        this.clickListener = v -> handleClick(clickListener, v);
    }

    private void handleClick(@NonNull View.OnClickListener clickListener, View view) {
        clickListener.onClick(view);
        setLastUsed(System.currentTimeMillis());
    }

    long getLastUsed() {
        SharedPreferences preferences = context.getSharedPreferences("procleaner.favourite_tools.tools",
                Context.MODE_PRIVATE);
        // Returns 0 for a tool that was never clicked. The key is the displayed title, so a
        // changed or translated title string starts a fresh record.
        return preferences.getLong(title, 0);
    }

    void setLastUsed(long timeStamp) {
        SharedPreferences preferences = context.getSharedPreferences("procleaner.favourite_tools.tools",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(title);

        editor.putLong(title, timeStamp);

        editor.apply();
    }
}
