/*
 * Builds the fixed set of four favourite tools. Each tool pairs an icon and its strings with a
 * click action that clears the given fragment manager's back stack and then adds the tool's screen
 * to that manager. Three of the actions go through the analytics-reporting add with their own
 * button action, and the clipboard action uses the plain add. When ignoreFrequency is false, the
 * list is reordered by each tool's stored last-used time before it is returned.
 */
package com.ralrilin.cleaner.tools;

import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.ButtonAction;
import com.ralrilin.cleaner.clipboard.ClipboardFragment;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.groups.WhatsAppCleanerFragment;
import com.ralrilin.cleaner.features.largefiles.LargeFilesFragment;
import com.ralrilin.cleaner.uninstall.AppManagerFragment;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FavouriteToolsProvider {

    public static List<FavouriteTool> createFavouriteTools(Context context, FragmentManager fragmentManager,
                                                           boolean ignoreFrequency) {

        // Arrays.asList gives a fixed-size list that can be sorted but not grown or shrunk, so a
        // new tool has to be added inside this call.
        final List<FavouriteTool> tools = Arrays.asList(
                new FavouriteTool(context, R.drawable.appmanager_tool_icon_1,
                        context.getString(R.string.appManagerTitle),
                        context.getString(R.string.appManagerDescription),
                        view -> {
                            // Popping with a null name and the inclusive flag removes every entry
                            // on this manager's back stack, so opening one tool from another
                            // replaces it rather than stacking on top of it.
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            // On Android O and later, the usage access prompt is shown when that
                            // permission is missing, but the app manager screen is still added
                            // straight after it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    && !CleanerUtils.hasUsageStatsPermission(context)) {
                                CleanerUtils.showUsageAccessDialog(context);
                            }

                            BaseCleanFragment.addFragmentWithAnalytics(fragmentManager,
                                    ButtonAction.FAVOURITE_TOOLS_APP_MANAGER,
                                    new AppManagerFragment());
                        }),
                new FavouriteTool(context, R.drawable.large_file_tool_icon_1,
                        context.getString(R.string.largeFilesTitle),
                        context.getString(R.string.largeFilesDescription),
                        view -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            BaseCleanFragment.addFragmentWithAnalytics(fragmentManager,
                                    ButtonAction.FAVOURITE_TOOLS_LARGE_FILES,
                                    new LargeFilesFragment());
                        }),
                new FavouriteTool(context, R.drawable.whatsapp_tool_icon_1,
                        context.getString(R.string.whatsAppCleanerTitle),
                        context.getString(R.string.whatsAppCleanerDescription),
                        view -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            BaseCleanFragment.addFragmentWithAnalytics(fragmentManager,
                                    ButtonAction.FAVOURITE_TOOLS_WHATS_APP,
                                    new WhatsAppCleanerFragment());
                        }),
                new FavouriteTool(
                        context,
                        R.drawable.paste_from_clipboard_1,
                        context.getString(R.string.clipboard_manager),
                        "Clipboard message management",
                        v -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            BaseCleanFragment.addFragment(fragmentManager, new ClipboardFragment());
                        }
                )
        );

        if(!ignoreFrequency) {
            // Sorts by timestamp in ascending order, so the least recently used tool comes first
            // and never-used tools, stored as 0, lead the list. For example, times 500, 0 and 300
            // end up ordered 0, 300, 500. Each comparison reads the preferences again.
            Collections.sort(tools, (o1, o2) -> Long.compare(o1.getLastUsed(), o2.getLastUsed()));
        }

        return tools;
    }
}
