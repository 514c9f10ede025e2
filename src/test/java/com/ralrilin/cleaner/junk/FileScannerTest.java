/*
 * Checks FileScanner.scan on a temporary folder. It sums file sizes through subfolders and returns
 * their paths with the total, skips a folder whose name starts with a dot, and returns null for a
 * missing or empty folder.
 */
package com.ralrilin.cleaner.junk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File dir, String name, int bytes) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    @Test
    public void sumsFilesRecursivelyAndSkipsHiddenDirectories() throws IOException {
        File root = tmp.newFolder("cache");
        write(root, "a.tmp", 100);
        // A hidden file directly in the root is still counted.
        write(root, ".hidden_file", 10);
        write(root, "sub/b.tmp", 50);
        // Inside a hidden folder, so its 1000 bytes are skipped.
        write(root, ".thumbs/c.tmp", 1000);

        Pair<List<String>, Long> result = FileScanner.scan(root);

        // 100 + 10 + 50 = 160 bytes; c.tmp is left out.
        assertEquals(160L, (long) result.second);
        // Three paths: a.tmp, .hidden_file and sub/b.tmp.
        assertEquals(3, result.first.size());
        assertTrue(result.first.contains(new File(root, "sub/b.tmp").getAbsolutePath()));
    }

    @Test
    public void missingOrEmptyPathGivesNull() throws IOException {
        assertNull(FileScanner.scan(new File(tmp.getRoot(), "absent")));
        assertNull(FileScanner.scan(tmp.newFolder("empty")));
    }
}
