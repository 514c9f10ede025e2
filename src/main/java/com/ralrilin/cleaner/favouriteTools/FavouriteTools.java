/*
 * Builds the list of four tools; each tool's action clears the given fragment manager's back stack
 * and opens that tool's fragment. Unless sorting is turned off, the list is ordered by each tool's
 * stored last-use time, which FavouriteTool updates after every click. A fresh set of tool objects
 * is created on every call.
 */
package com.ralrilin.cleaner.favouriteTools;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.clipboardMessage.ClipboardMessageFragment;
import com.ralrilin.cleaner.favouriteTools.appManager.AppManagerFragment;
import com.ralrilin.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import com.ralrilin.cleaner.groups.WhatsAppCleanerFragment;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.logger.Event;
import com.ralrilin.cleaner.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FavouriteTools {
    /**
     * Sorted form, the same as passing false.
     */
    public static List<FavouriteTool> get(final Context context, final FragmentManager fragmentManager) {
        return get(context, fragmentManager, false);
    }

    public static List<FavouriteTool> get(final Context context, final FragmentManager fragmentManager, boolean ignoreSorting) {
        // Arrays.asList gives a fixed-size list: sorting in place works, but adding or removing
        // entries throws.
        List<FavouriteTool> tools = Arrays.asList(
                new FavouriteTool(context,
                        R.drawable.appmanager_tool_icon_1,
                        context.getString(R.string.appManagerTitle),
                        context.getString(R.string.appManagerDescription),
                        v -> {
                            // Popping with a null name and the inclusive flag removes every back
                            // stack entry, so opened tools do not stack on top of each other.
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // When Utils.hasStatsPermissions returns false a permissions dialog is
                            // shown, but the app manager fragment is opened either way.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (!Utils.hasStatsPermissions(context)) {
                                    Utils.showPermissionsDialog(context);
                                }
                            }
                            FragmentWrapper.openFragment(fragmentManager, Event.FAVOURITE_TOOLS_APP_MANAGER, new AppManagerFragment());
                        }),
                new FavouriteTool(context,
                        R.drawable.large_file_tool_icon_1,
                        context.getString(R.string.largeFilesTitle),
                        context.getString(R.string.largeFilesDescription),
                        v -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            FragmentWrapper.openFragment(fragmentManager, Event.FAVOURITE_TOOLS_LARGE_FILES, new LargeFilesFragment());
                        }),
                new FavouriteTool(context,
                        R.drawable.whatsapp_tool_icon_1,
                        context.getString(R.string.whatsAppCleanerTitle),
                        context.getString(R.string.whatsAppCleanerDescription),
                        v -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            FragmentWrapper.openFragment(fragmentManager, Event.FAVOURITE_TOOLS_WHATS_APP, new WhatsAppCleanerFragment());
                        }),
                new FavouriteTool(context,
                        R.drawable.paste_from_clipboard_1,
                        context.getString(R.string.clipboard_manager),
                        "Clipboard message management",
                        v -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // Opened through the overload without an event argument, unlike the
                            // other three tools.
                            FragmentWrapper.openFragment(fragmentManager, new ClipboardMessageFragment());
                        })
        );

        if (!ignoreSorting) {
            // Ascending order: never-used tools (time 0) come first and the most recently used
            // comes last, so times 0, 900 and 500 end up as 0, 500, 900. Collections.sort is
            // stable, so equal times keep declaration order, and each comparison reads shared
            // preferences again.
            Collections.sort(tools, (optionA, optionB) -> Long.compare(optionA.getLastUsingTime(), optionB.getLastUsingTime()));
        }

        return tools;
    }
}
