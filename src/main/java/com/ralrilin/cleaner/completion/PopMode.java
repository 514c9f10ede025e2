/*
 * Choices passed to setPopMode; both modal fragments here pick POP_BACK.
 */
package com.ralrilin.cleaner.completion;

public enum PopMode {
    POP_MAIN,
    POP_BACK
}
