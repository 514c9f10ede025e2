/*
 * Severities for Logger.writeLog; ERROR and UNCAUGHT also reach Crashlytics.
 */
package com.ralrilin.cleaner.logger;

public enum LogLevel
{
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    UNCAUGHT
}
