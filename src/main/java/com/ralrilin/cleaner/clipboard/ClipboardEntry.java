/*
 * Immutable carrier of one clip: the text, the capture time in milliseconds and the display flag
 * are all fixed at construction and read through getters.
 */
package com.ralrilin.cleaner.clipboard;

/**
 * A clip taken by the clipboard listener, handed to the service's handler for its alert. A
 * timestamp of 0 means the time is not known; messageVisible says whether the alert may show the
 * text.
 */
public class ClipboardEntry {
    private final String text;
    private final long timestampMs;
    private final boolean messageVisible;

    public ClipboardEntry(String text, long timestampMs, boolean messageVisible) {
        this.text = text;
        this.timestampMs = timestampMs;
        this.messageVisible = messageVisible;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns timestampMs unchanged, so callers must treat 0 as unknown rather than as the epoch.
     */
    public long getTimestamp() {
        return timestampMs;
    }

    public boolean isMessageVisible() {
        return messageVisible;
    }
}
