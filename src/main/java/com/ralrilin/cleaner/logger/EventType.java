/*
 * Event groups, each mapped to the string Event passes to EventParam.
 */
package com.ralrilin.cleaner.logger;

public enum EventType {

        BIG_BUTTON("big_button"),
        MAIN_BUTTON("main_menu"),
        FAVOURITE_TOOLS("favourite_tools"),
        NOTIFICATION("notification");

        private final String type;

        private EventType(String type) {
            this.type = type;
        }

        String get() {
            return type;
        }
}
