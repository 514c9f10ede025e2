/*
 * Builds a ReminderItem from a Context; each ReminderEntry holds one factory.
 */
package com.ralrilin.cleaner.main.reminder;

import android.content.Context;

public interface ReminderItemFactory {
    ReminderItem create(Context context);
}
