/*
 * Names the commands the monitoring service accepts, and gives each one a short lowercase label.
 */
package com.ralrilin.cleaner.infoNotification;

public enum InfoCommand {
    START("start"),
    STOP("stop"),
    REFRESH("refresh"),
    CAN_LISTEN_CLIPBOARD("can_listen");

    private final String commandName;

    InfoCommand(String selectedName) {
        commandName = selectedName;
    }
}
