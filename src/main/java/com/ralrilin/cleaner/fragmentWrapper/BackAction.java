/*
 * The two back-navigation choices, POP_MAIN and POP_BACK, that fragments pass to setBackAction.
 */
package com.ralrilin.cleaner.fragmentWrapper;

public enum  BackAction {
    POP_MAIN,
    POP_BACK
}
