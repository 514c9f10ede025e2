/*
 * A fixed set of tracked UI actions, each pairing a ButtonGroup with an item string. The
 * constructor builds the EventParam once, so AppLogger.logEvent reads a ready key/value pair.
 */
package com.ralrilin.cleaner.analytics;

public enum ButtonAction {
    BIG_BUTTON_CLEAN(ButtonGroup.BIG_BUTTON, "clean"),
    BUG_BUTTON_BOOST(ButtonGroup.BIG_BUTTON, "boost"),
    BUG_BUTTON_COOL_DOWN(ButtonGroup.BIG_BUTTON, "cool_down"),
    BUG_BUTTON_SAVE_POWER(ButtonGroup.BIG_BUTTON, "save_power"),
    BUG_BUTTON_CLEAR_NOTIFICATIONS(ButtonGroup.BIG_BUTTON, "clear_notifications"),
    BUG_BUTTON_CLEAR_DUPLICATES(ButtonGroup.BIG_BUTTON, "duplicated_photos"),
    MAIN_BUTTON_CLEAN(ButtonGroup.MAIN_BUTTON, "clean"),
    MAIN_BUTTON_BOOST(ButtonGroup.MAIN_BUTTON, "boost"),
    MAIN_BUTTON_COOL_DOWN(ButtonGroup.MAIN_BUTTON, "cool_down"),
    MAIN_BUTTON_SAVE_POWER(ButtonGroup.MAIN_BUTTON, "save_power"),
    MAIN_BUTTON_CLEAR_NOTIFICATIONS(ButtonGroup.MAIN_BUTTON, "clear_notifications"),
    MAIN_BUTTON_CLEAR_DUPLICATES(ButtonGroup.MAIN_BUTTON, "duplicated_photos"),
    FAVOURITE_TOOLS_SPEED_TEST(ButtonGroup.FAVOURITE_TOOLS, "speed_test"),
    FAVOURITE_TOOLS_APP_MANAGER(ButtonGroup.FAVOURITE_TOOLS, "app_manager"),
    FAVOURITE_TOOLS_LARGE_FILES(ButtonGroup.FAVOURITE_TOOLS, "big_files"),
    FAVOURITE_TOOLS_WHATS_APP(ButtonGroup.FAVOURITE_TOOLS, "whatsapp"),
    NOTIFICATION_SHOWED(ButtonGroup.NOTIFICATION, "showed"),
    NOTIFICATION_TAPPED(ButtonGroup.NOTIFICATION, "tapped");

    private final EventParam eventParams;

    ButtonAction(ButtonGroup buttonGroup, String item) {
        // The key is the group's label and the value is the item. BIG_BUTTON_CLEAN gives
        // big_button/clean and MAIN_BUTTON_CLEAN gives main_menu/clean; the groups reuse item
        // strings, so only the key tells them apart.
        this.eventParams = new EventParam(buttonGroup.getLabel(), item);
    }

    /**
     * Package-private, so only analytics code reads the pair.
     */
    EventParam getEventParams() {
        return eventParams;
    }
}
