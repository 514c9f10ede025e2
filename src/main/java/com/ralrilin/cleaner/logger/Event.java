/*
 * Fixed set of analytics events, each pairing an EventType with an action name that
 * Logger.writeEvent reports. For example, MAIN_BUTTON_BOOST builds its EventParam from "main_menu"
 * and "boost". The BUG_BUTTON_* constants also use the BIG_BUTTON type.
 */
package com.ralrilin.cleaner.logger;

import com.ralrilin.cleaner.analytics.EventParam;

/**
 * Analytics events. Each constant builds its EventParam once, when the enum is loaded.
 */
public enum Event {

    BIG_BUTTON_CLEAN(EventType.BIG_BUTTON, "clean"),
    BUG_BUTTON_BOOST(EventType.BIG_BUTTON, "boost"),
    BUG_BUTTON_COOL_DOWN(EventType.BIG_BUTTON, "cool_down"),
    BUG_BUTTON_SAVE_POWER(EventType.BIG_BUTTON, "save_power"),
    BUG_BUTTON_CLEAR_NOTIFICATIONS(EventType.BIG_BUTTON, "clear_notifications"),
    BUG_BUTTON_CLEAR_DUPLICATES(EventType.BIG_BUTTON, "duplicated_photos"),

    MAIN_BUTTON_CLEAN(EventType.MAIN_BUTTON, "clean"),
    MAIN_BUTTON_BOOST(EventType.MAIN_BUTTON, "boost"),
    MAIN_BUTTON_COOL_DOWN(EventType.MAIN_BUTTON, "cool_down"),
    MAIN_BUTTON_SAVE_POWER(EventType.MAIN_BUTTON, "save_power"),
    MAIN_BUTTON_CLEAR_NOTIFICATIONS(EventType.MAIN_BUTTON, "clear_notifications"),
    MAIN_BUTTON_CLEAR_DUPLICATES(EventType.MAIN_BUTTON, "duplicated_photos"),

    FAVOURITE_TOOLS_SPEED_TEST(EventType.FAVOURITE_TOOLS, "speed_test"),
    FAVOURITE_TOOLS_APP_MANAGER(EventType.FAVOURITE_TOOLS, "app_manager"),
    FAVOURITE_TOOLS_LARGE_FILES(EventType.FAVOURITE_TOOLS, "big_files"),
    FAVOURITE_TOOLS_WHATS_APP(EventType.FAVOURITE_TOOLS, "whatsapp"),

    NOTIFICATION_SHOWED(EventType.NOTIFICATION, "showed"),
    NOTIFICATION_TAPPED(EventType.NOTIFICATION, "tapped");


    private final EventParam event;

    /**
     * The type's string, not the EventType constant, goes into EventParam, so constants in one
     * group differ only by their name.
     */
    private Event(EventType type, String name) {
        this.event = new EventParam(type.get(), name);
    }

    /**
     * Package-private, so only logger classes read the parameter, and every call returns the same
     * instance.
     */
    EventParam get() {
        return event;
    }
}
