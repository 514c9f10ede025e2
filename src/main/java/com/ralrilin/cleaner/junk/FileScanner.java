/*
 * Walks a file or directory tree and returns the absolute paths of its files together with their
 * summed size in bytes. A plain file gives a one-entry list; a directory adds its files and
 * recurses into its subdirectories that are not hidden. One list is shared through a directory and
 * grown with each child's results, so the returned pair holds every file found below the starting
 * point.
 */
package com.ralrilin.cleaner.junk;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileScanner {
    /**
     * Returns null when the path does not exist, cannot be listed, or holds no files at any depth.
     */
    static Pair<List<String>, Long> scan(File path) {
        if (!path.exists()) {
            return null;
        }

        List<String> files = new ArrayList<>();
        if (!path.isDirectory()) {
            files.add(path.getAbsolutePath());
            return Pair.create(files, path.length());
        }

        String[] list = path.list();
        // File.list returns null when the directory cannot be read, which is treated like a
        // missing path.
        if (list == null) {
            return null;
        }

        // groupSize stays null until a file is found, so a tree of empty directories yields null
        // rather than a zero total.
        Pair<List<String>, Long> groupSize = null;
        long length = 0;
        for (String name : list) {
            File f = new File(path, name);
            if (!f.isDirectory()) {
                    files.add(f.getAbsolutePath());
                    length += f.length();
                    groupSize = new Pair<>(files, length);
            } else {
                // Hidden subdirectories are skipped entirely, while hidden plain files are still
                // counted.
                if (f.isHidden()) {
                    continue;
                }

                // A subdirectory that yields null, because it is empty or unreadable, adds
                // nothing.
                Pair<List<String>, Long> subSize = scan(f);
                if (subSize == null) {
                    continue;
                }
                length += subSize.second;
                files.addAll(subSize.first);
                groupSize = new Pair<>(files, length);
            }
        }
        return groupSize;
    }
}
