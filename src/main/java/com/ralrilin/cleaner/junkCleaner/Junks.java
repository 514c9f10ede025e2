/*
 * Groups the junk categories the cleaner offers, each a Junk subclass that keeps the Activity it
 * was built with. A scan turns app entries or files on external storage into OptimizableElement
 * items through addElement. A clean walks the adapter's selected elements and reports each one
 * through onElementCleaned with the bytes it counts as freed. OldAPKJunk, ADJunk and MemoryJunk
 * delete real files, while CacheJunk keeps a running total per package in SharedPreferences that
 * later scans subtract. MoreJunk's scan and clean do nothing.
 */
package com.ralrilin.cleaner.junkCleaner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class Junks {

    /**
     * Name of the private SharedPreferences file CacheJunk uses, keyed by package name and holding
     * the cache bytes already reported as cleared for that package.
     */
    private static final String CLEANED_PACKAGES = "procleaner.junk_cleaner.cleared_elements";

    /**
     * Entry that carries only an icon, a title and its Activity; its own scan adds no elements and
     * its clean does nothing.
     */
    public static class MoreJunk extends Junk {

        private Activity activity;

        MoreJunk(Activity activity, int iconId, String title)
        {
            super(iconId, title);
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void scan(List<OptimizableElement> appElements) { }

        @Override
        public void clean() { }
    }

    static public class OldAPKJunk extends Junk {

        private Activity activity;

        OldAPKJunk(Activity activity, int iconId, String title)
        {
            super(iconId, title);
            this.activity = activity;
        }

        /**
         * Recursively collects .apk files under f and passes over every directory named exactly
         * Android at any depth. A plain file yields itself only if its extension is apk, and a
         * directory whose listFiles returns null yields an empty list.
         */
        private List<File> searchAPKFilesInDirectory(File f)
        {
            if (!f.isDirectory())
                return JunkUtils.getFileExtension(f).equals("apk") ? Collections.singletonList(f) : Collections.<File>emptyList();

            final File[] children = f.listFiles();
            if (children == null)
                return Collections.<File>emptyList();

            final List<File> result = new ArrayList<>();
            for (File child : children)
            {
                if (child.isDirectory())
                {
                    if (!child.getName().equals("Android"))
                        result.addAll(searchAPKFilesInDirectory(child));
                }
                else if (JunkUtils.getFileExtension(child).equals("apk"))
                    result.add(child);
            }
            return result;
        }

        @Override
        public void scan(List<OptimizableElement> oldAppElements)
        {
            // The passed list is unused; the search starts at the external storage root and leaves
            // out zero-length APKs. The element's packageName slot carries the APK's absolute
            // path, which clean turns back into a File.
            for (File apk : searchAPKFilesInDirectory(Environment.getExternalStorageDirectory()))
            {
                if (apk.length() > 0)
                    addElement(new OptimizableElement(getActivity().getResources().getDrawable(R.drawable.appmanager_tool_icon),
                                                      getActivity().getString(R.string.oldAPKJunkElementTitlePostfix, apk.getName()),
                                                      "",
                                                      apk.getAbsolutePath(),
                                                      apk.length(),
                                                      true,
                                                      null));
            }
        }

        @Override
        public void clean()
        {
            Collection<OptimizableElement> oel = getElementsAdapter().getSelectedElements();
            for (OptimizableElement el : oel)
            {
                final File f = new File(el.packageName);
                // Only a successful delete is reported, using the size recorded at scan time.
                if (f.delete())
                    onElementCleaned(el, el.size);
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    static public class ADJunk extends Junk {

        private Activity activity;

        ADJunk(Activity activity, int iconId, String title)
        {
            super(iconId, title);
            this.activity = activity;
        }

        @Override
        public void scan(List<OptimizableElement> appElements)
        {
            final String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

            for (OptimizableElement el : appElements)
            {
                // Measures each app's Android/data/<package>/files/al folder on external storage;
                // getFolderSize gives the file paths and the total bytes, and the paths become the
                // element's files list that clean deletes.
                final Pair<List<String>, Long> ad = JunkUtils.getFolderSize(
                        new File(String.format(Locale.US, "%s%sAndroid%sdata%s%s%sfiles%sal",
                                                sdcardRoot, File.separator, File.separator, File.separator, el.packageName, File.separator, File.separator)));

                // Apps whose result is null, or whose total is null or zero, get no element.
                if ((ad != null) && (ad.second != null) && (ad.second > 0))
                {
                    addElement(new OptimizableElement(el.icon,
                                                      el.title,
                                                      el.description,
                                                      el.packageName,
                                                      ad.second,
                                                      true,
                                                      ad.first));
                }
            }
        }

        @Override
        public void clean()
        {
            Collection<OptimizableElement> oel = getElementsAdapter().getSelectedElements();
            for (OptimizableElement el : oel)
            {
                // Only the files actually deleted count, so a file that cannot be deleted stays
                // out of the cleaned size.
                long cleaned = 0;
                if (el.files != null && !el.files.isEmpty())
                {
                    for (String fileName : el.files)
                    {
                        final File f = new File(fileName);
                        // The length is read before delete because a deleted file no longer
                        // reports its size. For example, with files of 400 and 600 bytes where
                        // only the first delete succeeds, 400 is reported.
                        final long length = f.length();
                        if (f.delete())
                            cleaned += length;
                    }
                }

                // Called for every selected element, reporting 0 when files is null or empty.
                onElementCleaned(el, cleaned);
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    static public class CacheJunk extends Junk {

        private Activity activity;

        CacheJunk(Activity activity, int iconId, String title)
        {
            super(iconId, title, true);
            this.activity = activity;
        }

        /**
         * Stores the total for packageName; clean passes the previous total plus the newly cleared
         * size, so the value accumulates across cleans.
         */
        private void saveAsCleared(Context context, String packageName, long size)
        {
            final SharedPreferences sp = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();
            editor.remove(packageName);
            editor.putLong(packageName, size);
            editor.apply();
        }

        /**
         * A package with nothing recorded returns 0, so its whole cache size counts.
         */
        private long getAsClearedSize(Context context, String packageName)
        {
            final SharedPreferences sp = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
            return sp.getLong(packageName, 0);
        }

        @Override
        public void scan(List<OptimizableElement> appElements)
        {
            // On Android O and later, cache sizes are used only when Utils.hasStatsPermissions is
            // true; otherwise scan adds nothing.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || Utils.hasStatsPermissions(getActivity().getBaseContext()))
            {
                for (OptimizableElement el : appElements)
                {
                    // Shows only the cache bytes not yet recorded as cleared. With cacheBytes 5000
                    // and 3000 recorded the element is 2000, and once the recorded total reaches
                    // cacheBytes the app is skipped.
                    final long size = el.packageSize.cacheBytes - getAsClearedSize(getActivity().getBaseContext(), el.packageName);
                    if (size > 0)
                        addElement(new OptimizableElement(el.icon, el.title, el.description, el.packageName, size, true, null));
                }
            }
        }

        @Override
        public void clean()
        {
            final Collection<OptimizableElement> oel = getElementsAdapter().getSelectedElements();

            for (OptimizableElement el : oel)
            {
                // No files are deleted here; the element's size is added to the stored total.
                // After 3000 + 2000 = 5000 is stored, a rescan with cacheBytes still at 5000 gives
                // 0 and lists nothing.
                saveAsCleared(getActivity().getBaseContext(), el.packageName, el.size + getAsClearedSize(getActivity().getBaseContext(), el.packageName));
                onElementCleaned(el, el.size);
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    static public class MemoryJunk extends Junk {

        private Activity activity;

        MemoryJunk(Activity activity, int iconId, String title)
        {
            super(iconId, title);
            this.activity = activity;
        }

        @Override
        public void scan(List<OptimizableElement> appElements) {
            final String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (OptimizableElement el : appElements)
        {
            // Measures each app's Android/data/<package>/cache folder on external storage; only a
            // null result from getFolderSize skips the app.
            final Pair<List<String>, Long> ad = JunkUtils.getFolderSize(
                    new File(String.format(Locale.US, "%s%sAndroid%sdata%s%s%scache",
                            sdcardRoot, File.separator, File.separator, File.separator, el.packageName, File.separator)));
            if (ad == null) {
                continue;
            }

            // Unlike ADJunk, any non-null result gets an element, even with a zero total, and a
            // null total is stored as size 0.
            OptimizableElement junk = new OptimizableElement(el.icon,
                    el.title,
                    el.description,
                    el.packageName,
                    ad.second == null ? 0 : ad.second,
                    true,
                    ad.first);
            addElement(junk);
        }
    }

        @Override
        public void clean()
        {
            Collection<OptimizableElement> oel = getElementsAdapter().getSelectedElements();
            for (OptimizableElement el : oel)
            {
                // Only the files actually deleted count, as in ADJunk.
                long cleaned = 0;
                if (el.files != null && !el.files.isEmpty())
                {
                    for (String fileName : el.files)
                    {
                        final File f = new File(fileName);
                        final long length = f.length();
                        if (f.delete())
                            cleaned += length;
                    }
                }

                // Reports the summed lengths of the files actually deleted, read before each
                // delete.
                onElementCleaned(el, cleaned);
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }
}
