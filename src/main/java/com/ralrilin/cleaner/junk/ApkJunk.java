/*
 * Lists APK files found through the MediaStore external volume as one junk group, and deletes the
 * checked ones on refresh. populate queries MediaStore for rows whose MIME type is the one
 * MimeTypeMap gives for "apk", skips empty files, and adds one ListItem per archive, using the
 * archive's own icon when PackageManager can parse it. Each item keeps the archive's absolute path
 * in sizeLabel, which refresh turns back into a File to delete.
 */
package com.ralrilin.cleaner.junk;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContentResolverCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.list.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkJunk extends JunkGroup {

    private Activity activity;

    /**
     * Item id 4 identifies this group among the categories the fragment builds.
     */
    ApkJunk(Activity activity, int icon, String header) {
        super(icon, header);
        this.activity = activity;
        setItemId(4);
    }

    /**
     * Builds a File for the DATA path of every MediaStore row whose MIME_TYPE equals the APK MIME
     * type; an empty cursor gives an empty list.
     */
    private List<File> findApkFiles(File dir) {
        List<File> dirFiles = new ArrayList<File>();
        Uri dataSource;

        dataSource = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

        String extension = "apk";
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);

        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATA,
        };
        String[] selectionArgs = new String[] {
                mimeType
        };
        String sortOrder = null;
        // The MIME type is bound through "?" in selectionArgs rather than joined into the
        // selection string.
        Cursor cursor = ContentResolverCompat.query(activity.getContentResolver(), dataSource, projection,
                MediaStore.Files.FileColumns.MIME_TYPE + "=?", selectionArgs, sortOrder, null);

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
                dirFiles.add(file);
            }
        }

        // The cursor is closed on both paths, whether or not any row matched.
        cursor.close();
        return dirFiles;
    }

    @Override
    public void refresh() {
        // sizeLabel holds the absolute path that populate stored, so each checked item maps
        // straight to one archive on disk.
        List<ListItem> elements = getAdapter().getCheckedItems();
        for (ListItem item : elements) {
            File f = new File(item.sizeLabel);
            // Only a file that is really deleted is reported, with its full sizeBytes, so a failed
            // delete leaves the cleaned total unchanged.
            if (f.delete()) {
                notifyRemovableSizeChanged(item, item.sizeBytes);
            }
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void populate(List<ListItem> installedApps) {
        File dir = Environment.getExternalStorageDirectory();
        List<File> apkFiles = findApkFiles(dir);

        for (File file : apkFiles) {
            // File.length returns 0 for a missing file as well as an empty one, so both are left
            // out of the list.
            if (file.length() <= 0) {
                continue;
            }

            PackageManager packageManager = Application.getAppContext().getPackageManager();
            // getPackageArchiveInfo parses the archive without installing it and returns null when
            // it cannot be read as a package.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            Resources res = Application.getAppContext().getResources();
            // The generic APK drawable is the fallback icon, kept when the archive cannot be
            // parsed.
            Drawable icon = ResourcesCompat.getDrawable(res, R.drawable.apk_icon, null);
            if (packageInfo != null) {
                // Both source paths must point at the archive, because loadIcon reads the icon
                // from the package's resources at those paths.
                packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            }

            // The title is the formatted string with the file name filled in, and the fourth
            // argument, the absolute path, is what refresh later deletes.
            addElement(new ListItem(icon, this.getActivity().getString(R.string.oldAPKJunkElementTitlePostfix, file.getName()), "", file.getAbsolutePath(), file.length(), true, null));
        }
    }
}
