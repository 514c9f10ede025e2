/*
 * Tests GroupsAdapter's selection on FileEntry objects held in day groups, with no screen drawn.
 * Select-all must not override an entry the user unchecked, and removing a day's last file must
 * drop that day's group.
 */
package com.ralrilin.cleaner.groups.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The WhatsApp image group's selection: select-all and removal of cleaned files. */
@RunWith(RobolectricTestRunner.class)
public class GroupsAdapterTest {
    private final FileEntry unchecked = new FileEntry("/a.jpg", 1, 0, true);
    private final FileEntry other = new FileEntry("/b.jpg", 2, 0, true);
    private final GroupsAdapter adapter = new GroupsAdapter(Robolectric.buildActivity(Activity.class).get());

    @Test
    public void selectAllLeavesOutWhatTheUserUnchecked() {
        adapter.addGroups(List.of(new GroupsAdapter.Group(new Date(0), new ArrayList<>(List.of(unchecked, other)))));
        unchecked.setSelected(false);
        // Turning selection off and back on for all still leaves a.jpg out, because its own
        // unchecked state is kept.
        adapter.setAllSelected(false);
        adapter.setAllSelected(true);
        assertEquals(List.of(other), adapter.getSelectedItems());
        unchecked.setSelected(true);
        // Re-checking the entry itself brings it back into the selection, in group order.
        assertEquals(List.of(unchecked, other), adapter.getSelectedItems());
    }

    @Test
    public void removingTheLastFileOfADayRemovesTheDay() {
        adapter.addGroups(List.of(new GroupsAdapter.Group(new Date(0), new ArrayList<>(List.of(unchecked))),
                new GroupsAdapter.Group(new Date(86400000), new ArrayList<>(List.of(other)))));
        adapter.removeItem(unchecked);
        // Only the second day remains.
        assertEquals(1, adapter.getItemCount());
        assertEquals(List.of(other), adapter.getSelectedItems());
    }
}
