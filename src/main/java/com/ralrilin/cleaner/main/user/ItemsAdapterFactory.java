/*
 * Builds the rows for the User tab, binding each row's click to a fragment transaction on the
 * given manager.
 */
package com.ralrilin.cleaner.main.user;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The User tab's rows; each opens its screen into the given fragment manager.
 */
public class ItemsAdapterFactory {

    public static List<ItemsAdapter.Item> createItems(Context context, FragmentManager fragmentManager) {
        List<ItemsAdapter.Item> items = new ArrayList<>();
        // The lambda captures fragmentManager; each tap creates a new SettingsFragment and adds it
        // through that manager.
        items.add(new ItemsAdapter.Item(R.drawable.user_item_settings, context.getString(R.string.userItemSettings),
                v -> BaseCleanFragment.addFragment(fragmentManager, new SettingsFragment())));
        return items;
    }
}
