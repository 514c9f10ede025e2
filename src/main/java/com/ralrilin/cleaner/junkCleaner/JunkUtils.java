/*
 * Provides static file helpers for the junk categories: one reads a file's extension from its URI
 * form, and the other recursively lists the files under a path along with their combined byte
 * size.
 */
package com.ralrilin.cleaner.junkCleaner;

import android.net.Uri;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class JunkUtils {
    /**
     * Turns the file into a file URI string and lets MimeTypeMap take the extension from the last
     * path segment. For example, "/sdcard/x.apk" yields "apk".
     */
    static String getFileExtension(File file){
        String type = Uri.fromFile(file).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(type);

        return extension;
    }

    /*
    Recursively collects the absolute paths of all files in the folder
    (skipping hidden subfolders) together with their total size.
    Returns null if the folder does not exist, cannot be listed or holds no files.
     */
    static Pair<List<String>, Long> getFolderSize(File folder) {
        if (!folder.exists())
            return null;

        List<String> child = new ArrayList<String>();
        long folderLength = 0;
        Pair<List<String>, Long> tmpFolderChild = null;

        // A plain file yields a one-entry list with its own absolute path and length.
        if (!folder.isDirectory()) {
            child.add(folder.getAbsolutePath());
            folderLength = folder.length();
            tmpFolderChild = Pair.create(child, folderLength);
            return tmpFolderChild;
        };

        // list() returns null when the folder cannot be read, and that becomes a null result.
        String files[] = folder.list();
        if (files == null) {
            return null;
        }
        for (String content : files) {
            File file = new File(folder, content);
            // Hidden files are still counted. Only hidden directories are skipped.
            if (!file.isDirectory()) {
                child.add(file.getAbsolutePath());
                folderLength += file.length();
                tmpFolderChild = Pair.create(child, folderLength);
            } else {
                if (file.isHidden()) {
                    continue;
                }

                // A subfolder's paths and size are merged in only when it returned a result. For
                // example, a.txt of 100 bytes plus sub/b.txt of 50 bytes gives both paths and 150.
                Pair<List<String>, Long> subFolderChild = JunkUtils.getFolderSize(file);

                if (subFolderChild != null) {
                    folderLength += subFolderChild.second;
                    child.addAll(subFolderChild.first);
                    tmpFolderChild = Pair.create(child, folderLength);
                }
            }
        }

        // Stays null when no file was found anywhere below, including when every subfolder is
        // hidden or empty.
        return tmpFolderChild;
    }
}
