/*
 * Severity for AppLogger; only ERROR and UNCAUGHT also go to Crashlytics.
 */
package com.ralrilin.cleaner.analytics;

public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    UNCAUGHT
}
