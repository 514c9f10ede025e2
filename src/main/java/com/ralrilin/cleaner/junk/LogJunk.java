/*
 * Finds files ending in ".log" among MediaStore's non-media files on the external volume, lists
 * them as one junk group, and deletes the checked ones. populate adds one item per non-empty log
 * file with its absolute path in sizeLabel. refresh deletes those files and, in SharedPreferences
 * keyed by path, adds each deleted file's size to a running cleared total.
 */
package com.ralrilin.cleaner.junk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContentResolverCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.list.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogJunk extends JunkGroup {

    private Activity activity;

    /**
     * Item id 2 identifies this group among the fragment's categories.
     */
    LogJunk(Activity activity, int icon, String header) {
        super(icon, header, true);
        this.activity = activity;
        setItemId(2);
    }

    /**
     * Returns the cleared byte total stored for this path, or 0 when none has been saved yet.
     */
    private long readClearedSize(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences("procleaner.junk_cleaner.cleared_elements", Context.MODE_PRIVATE);
        long size = sp.getLong(id, 0);
        return size;
    }

    /**
     * Removing and putting through one editor replaces the stored value; apply writes it without
     * blocking the caller.
     */
    private void saveClearedSize(Context context, String id, long size) {
        SharedPreferences sp = context.getSharedPreferences("procleaner.junk_cleaner.cleared_elements", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(id);
        editor.putLong(id, size);
        editor.apply();
    }

    /**
     * MediaStore narrows the rows to non-media files and the extension test picks out logs; an
     * empty cursor gives an empty list.
     */
    private List<File> findLogFiles() {
        List<File> files = new ArrayList<File>();
        Uri dataSource;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dataSource = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            dataSource = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }

        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATA,
        };
        // The condition is a literal MEDIA_TYPE comparison, so no selection arguments are needed.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = ContentResolverCompat.query(activity.getContentResolver(), dataSource, projection,
                selection, selectionArgs, sortOrder, null);

        if (cursor.getCount() > 0) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            // Moving to -1 puts the cursor before row 0, so the first moveToNext reads the first
            // row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(dataColumn);
                File file = new File(filePath);
                String name = file.getName();
                int lastDotIndex = name.lastIndexOf('.');
                // A name with no dot has no extension and is skipped.
                if (lastDotIndex == -1) {
                    continue;
                }
                String extension = name.substring(lastDotIndex + 1);
                // The text after the last dot is compared ignoring case: "app.LOG" and ".log"
                // match, while "app.log.gz" gives "gz" and is skipped.
                if (extension.equalsIgnoreCase("log")) {
                    files.add(file);
                }
            }
        }

        // The cursor is closed on both paths, whether or not rows were returned.
        cursor.close();
        return files;
    }

    @Override
    public void refresh() {
        // Deletes each checked log file (sizeLabel holds its absolute path). Only a file that is
        // actually deleted adds its size to its stored cleared total, so 4096 stored plus a
        // 1024-byte item gives 5120, and is reported as removed.
        List<ListItem> elements = getAdapter().getCheckedItems();
        for (ListItem item : elements) {
            if (!new File(item.sizeLabel).delete()) {
                continue;
            }
            long cleared = readClearedSize(getActivity().getBaseContext(), item.sizeLabel);
            saveClearedSize(getActivity().getBaseContext(), item.sizeLabel, item.sizeBytes + cleared);
            notifyRemovableSizeChanged(item, item.sizeBytes);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void populate(List<ListItem> installedApps) {
        List<File> logFiles = findLogFiles();

        for (File file : logFiles) {
            // Missing and zero-length files both report a length of 0 and are left out.
            if (file.length() <= 0) {
                continue;
            }

            Resources res = Application.getAppContext().getResources();
            Drawable icon = ResourcesCompat.getDrawable(res, R.drawable.text_file_type_icon, null);

            // The absolute path goes in the fourth argument, which refresh reads back as sizeLabel
            // to delete the file.
            addElement(new ListItem(icon, file.getName(), "", file.getAbsolutePath(), file.length(), true, null));
        }
    }
}
