package com.ralrilin.cleaner.junk;

/**
 * Marker interface with no methods; ReminderWrapper implements it.
 */
interface Reminderable {
}
