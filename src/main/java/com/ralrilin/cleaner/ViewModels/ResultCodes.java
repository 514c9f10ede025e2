/*
 * Observers receive these as ordinals: RESULT_CANCELED is 0 and RESULT_OK is 1.
 */
package com.ralrilin.cleaner.ViewModels;

public enum ResultCodes {
    RESULT_CANCELED, RESULT_OK
}
