/*
 * Single check returning a String, which each concrete NotificationData subclass must implement.
 */
package com.ralrilin.cleaner.main.reminder;

public interface IReminderChecker {
    String check();
}
