/*
 * Builds one junk item per installed app from the files under that app's cache folder on external
 * storage, and deletes them on refresh. populate uses each app's sizeLabel as the folder name
 * under Android/data, scans the cache directory with FileScanner, and stores the file paths and
 * total size on a new ListItem. refresh walks those stored paths, so nothing is rescanned at
 * cleaning time.
 */
package com.ralrilin.cleaner.junk;

import android.app.Activity;
import android.os.Environment;
import android.util.Pair;

import com.ralrilin.cleaner.list.ListItem;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class AppCacheJunk extends JunkGroup {

    private Activity activity;

    /**
     * Item id 1 identifies this group among the fragment's categories.
     */
    AppCacheJunk(Activity activity, int icon, String header) {
        super(icon, header);
        this.activity = activity;
        setItemId(1);
    }

    @Override
    public void refresh() {
        // Deletes every path of every checked item, then reports each item with the size of the
        // files actually deleted, so a file that cannot be deleted is not counted as cleaned.
        List<ListItem> elements = getAdapter().getCheckedItems();
        for (ListItem item : elements) {
            long cleaned = 0;
            if (item.paths != null && !item.paths.isEmpty()) {
                for (String path : item.paths) {
                    File f = new File(path);
                    // The length is read before delete, since a deleted file reports a length of
                    // 0.
                    long length = f.length();
                    if (f.delete()) {
                        cleaned += length;
                    }
                }
            }
            // Every checked item is reported, even when nothing could be deleted and cleaned is 0.
            notifyRemovableSizeChanged(item, cleaned);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void populate(List<ListItem> installedApps) {
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (ListItem app : installedApps) {
            String sep = File.separator;
            // With sdcard "/storage/emulated/0" and sizeLabel "com.example.app" this gives
            // "/storage/emulated/0/Android/data/com.example.app/cache".
            File cachePath = new File(String.format(Locale.US, "%s%sAndroid%sdata%s%s%scache", sdcard, sep, sep, sep, app.sizeLabel, sep));
            Pair<List<String>, Long> groupSize = FileScanner.scan(cachePath);
            // scan returns null for a missing or unreadable folder, or for one with no files
            // found, so such apps get no item.
            if (groupSize == null) {
                continue;
            }
            // A null total is stored as 0, while unlike UnityJunk a zero-byte cache still produces
            // an item.
            ListItem item = new ListItem(app.icon, app.title, app.description, app.sizeLabel,
                    groupSize.second == null ? 0 : groupSize.second, true, groupSize.first);
            addElement(item);
        }
    }
}
