/*
 * A junk group with item id 5 whose refresh and populate do nothing, so it holds no items and
 * deletes nothing.
 */
package com.ralrilin.cleaner.junk;

import android.app.Activity;

import com.ralrilin.cleaner.list.ListItem;

import java.util.List;

public class MoreJunk extends JunkGroup {

    private Activity activity;

    MoreJunk(Activity activity, int icon, String header) {
        super(icon, header);
        this.activity = activity;
        setItemId(5);
    }

    @Override
    public void refresh() {}

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void populate(List<ListItem> installedApps) {}
}
