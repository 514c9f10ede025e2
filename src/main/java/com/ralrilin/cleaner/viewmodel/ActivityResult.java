/*
 * Outcome codes; ProgressViewModel publishes their ordinals, CANCELED 0, OK 1.
 */
package com.ralrilin.cleaner.viewmodel;

public enum ActivityResult {
    RESULT_CANCELED,
    RESULT_OK
}
