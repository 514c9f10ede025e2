package com.ralrilin.cleaner.junk;

/**
 * Holds a JunkViewHolder so it can be passed where a Reminderable is expected.
 */
public final class ReminderWrapper implements Reminderable {
    public final JunkViewHolder reminder;
    public ReminderWrapper(JunkViewHolder r) {
        this.reminder = r;
    }
}
