/*
 * Tests DuplicateFinderService against a MediaStore the test supplies. image() writes a file of
 * given size and fill byte and lists it with its folder as bucket, and FakeMediaStore answers
 * queries from those rows. scan() runs the service until its listener reports completion and
 * returns the groups as sets of paths. The tests cover byte-identical files, a scan whose service
 * is destroyed, and camera photos grouped by EXIF time.
 */
package com.zaldarex.duplicatesfinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import androidx.exifinterface.media.ExifInterface;

import com.zaldarex.duplicatesfinder.model.entity.GroupingResult;
import com.zaldarex.duplicatesfinder.model.entity.ImageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class DuplicateFinderServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The device's MediaStore: rows of {path, bucket}; a selection asks for one bucket. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static, so rows written by image() reach the provider instance Robolectric creates; it
         * outlives a test, so each test clears it first.
         */
        public static final List<String[]> rows = new ArrayList<>();

        /**
         * Each row becomes path, byte length and last-modified seconds, matched to the
         * projection's columns by position, so the projection must name exactly three columns or
         * addRow throws; a deleted file gives 0 for both numbers.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                // With selection arguments, only rows whose bucket equals args[0] are returned;
                // the selection text itself is never read.
                if (args != null && !args[0].equals(row[1])) continue;
                File file = new File(row[0]);
                cursor.addRow(new Object[]{row[0], file.length(), file.lastModified() / 1000});
            }
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Writes size bytes of fill at root/path and lists it in FakeMediaStore, its folder as bucket. */
    public static String image(File root, String path, int size, int fill) throws IOException {
        File file = new File(root, path);
        String bucket = file.getParentFile().getName();
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Files with equal size and fill are byte-for-byte identical; only the low 8 bits of fill
        // are kept.
        Arrays.fill(bytes, (byte) fill);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        FakeMediaStore.rows.add(new String[]{file.getPath(), bucket});
        return file.getPath();
    }

    private Set<Set<String>> scan() throws InterruptedException {
        // Registered under the authority media, the one MediaStore URIs use, so content queries
        // for images reach FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        DuplicateFinderService service = Robolectric.setupService(DuplicateFinderService.class);
        boolean[] done = {false};
        service.setListener(new ScanListener() {
            @Override public void onProgress(int processed, int total) {}
            @Override public void onScanCompleted() { done[0] = true; }
        });
        service.startScan();
        // Polls up to 500 times 10 ms, about 5 s, idling the main looper each round so results
        // posted there get delivered; without completion the groups are read as they stand.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Set<Set<String>> groups = new HashSet<>();
        for (GroupingResult group : service.getImages()) {
            Set<String> paths = new HashSet<>();
            for (ImageModel file : group.getDuplicates()) paths.add(file.getPath());
            groups.add(paths);
        }
        return groups;
    }

    private static Set<String> setOf(String... paths) {
        return new HashSet<>(Arrays.asList(paths));
    }

    @Test
    public void findsTheGroupsOfIdenticalImages() throws Exception {
        FakeMediaStore.rows.clear();
        File d = tmp.getRoot();
        // a1, a2 and a3 hold the same 1000 bytes across two folders and form one group, and b1 and
        // b2 form another. other and another are unique. gone1 and gone2 match the a files in size
        // and fill but no longer exist, so they must not join them.
        String a1 = image(d, "Pictures/a1.jpg", 1000, 1), a2 = image(d, "Download/a2.jpg", 1000, 1),
                a3 = image(d, "Pictures/a3.jpg", 1000, 1);
        String b1 = image(d, "Pictures/b1.png", 2000, 2), b2 = image(d, "Download/b2.png", 2000, 2);
        image(d, "Pictures/other.jpg", 1500, 3);
        image(d, "Pictures/another.png", 3000, 4);
        // indexed by MediaStore but gone from the disk
        new File(image(d, "Pictures/gone1.jpg", 1000, 1)).delete();
        new File(image(d, "Pictures/gone2.jpg", 1000, 1)).delete();

        assertEquals(new HashSet<>(Arrays.asList(setOf(a1, a2, a3), setOf(b1, b2))), scan());
    }

    @Test
    public void aScanEndsWithItsService() throws Exception {
        FakeMediaStore.rows.clear();
        image(tmp.getRoot(), "Pictures/a1.jpg", 1000, 1);
        image(tmp.getRoot(), "Download/a2.jpg", 1000, 1);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // the scan's background work runs at once; what it hands to the main thread waits there
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            ServiceController<DuplicateFinderService> controller = Robolectric.buildService(DuplicateFinderService.class).create();
            boolean[] done = {false};
            controller.get().setListener(new ScanListener() {
                @Override public void onProgress(int processed, int total) {}
                @Override public void onScanCompleted() { done[0] = true; }
            });
            controller.get().startScan();
            // Destroying before the main looper is idled leaves what the scan posted there
            // pending, so it is delivered only after the service is gone, when onScanCompleted
            // must not fire.
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(done[0]);
        } finally {
            // RxJavaPlugins handlers are static, so the trampoline is removed for the tests that
            // follow.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void groupsCameraPhotosTakenWithinTenSeconds() throws Exception {
        FakeMediaStore.rows.clear();
        File d = tmp.getRoot();
        String[] times = {"2024:05:01 10:00:00", "2024:05:01 10:00:07", "2024:05:01 10:05:00"};
        String[] photos = new String[3];
        for (int i = 0; i < 3; i++) {
            // Listed under Camera, then overwritten with the four bytes of a bare JPEG, a
            // start-of-image and an end-of-image marker, so ExifInterface can write a time into
            // it.
            photos[i] = image(d, "Camera/p" + i + ".jpg", 0, 0);
            try (FileOutputStream out = new FileOutputStream(photos[i])) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
            ExifInterface exif = new ExifInterface(photos[i]);
            exif.setAttribute(ExifInterface.TAG_DATETIME, times[i]);
            exif.saveAttributes();
            // MediaStore lists camera photos among all images too; same-sized, they are still
            // grouped only by time
            FakeMediaStore.rows.add(new String[]{photos[i], "all"});
        }

        // p0 and p1 are 7 s apart and must be grouped, while p2, five minutes later, stays alone;
        // each path is listed twice, under Camera and all, yet one group of two is expected.
        assertEquals(new HashSet<>(Arrays.asList(setOf(photos[0], photos[1]))), scan());
    }
}
