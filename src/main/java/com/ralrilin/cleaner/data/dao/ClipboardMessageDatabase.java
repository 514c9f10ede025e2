/*
 * Gives the app one shared Room database file, clipboard_msg_database, built on first use.
 * Double-checked locking on a volatile field means only the first caller builds it, and later
 * calls ignore their context. The application context is used, so an activity is not held.
 */
package com.ralrilin.cleaner.data.dao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class ClipboardMessageDatabase extends RoomDatabase {

    private static volatile ClipboardMessageDatabase instance;

    public static ClipboardMessageDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ClipboardMessageDatabase.class) {
                if (instance == null) {
                    instance = buildDatabase(context);
                }
            }
        }

        return instance;
    }

    public abstract ClipboardDao getClipboardDao();

    private static ClipboardMessageDatabase buildDatabase(final Context context) {
        return Room.databaseBuilder(context.getApplicationContext(),
                ClipboardMessageDatabase.class, "clipboard_msg_database")
                .setJournalMode(JournalMode.AUTOMATIC)
                .build();
    }
}
