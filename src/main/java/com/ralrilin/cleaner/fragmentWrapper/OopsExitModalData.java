/*
 * Holds the message text, OK and Cancel button titles and message type for an exit modal, all in
 * final fields set once.
 */
package com.ralrilin.cleaner.fragmentWrapper;

public class OopsExitModalData {
    public final int messageType;
    public final String message;
    public final String okButtonTitle;
    public final String cancelButtonTitle;

    public OopsExitModalData(String msg, String okButtonTitle, String cancelButtonTitle, int type) {
        this.message = msg;
        this.okButtonTitle = okButtonTitle;
        this.cancelButtonTitle = cancelButtonTitle;
        this.messageType = type;
    }
}
