/*
 * Groups of analytics events; the label, not the constant name, becomes the event key, e.g.
 * MAIN_BUTTON sends main_menu.
 */
package com.ralrilin.cleaner.analytics;

public enum ButtonGroup {
    BIG_BUTTON("big_button"),
    MAIN_BUTTON("main_menu"),
    FAVOURITE_TOOLS("favourite_tools"),
    NOTIFICATION("notification");

    private final String label;

    ButtonGroup(String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
