/*
 * Immutable holder for one access option's title, icon resource, summary, visibility flag, message
 * and button text, all set once in the constructor.
 */
package com.ralrilin.cleaner.access;

public class AccessOption {
    public final String title;
    public final int iconRes;
    public final String summary;
    public final boolean visible;
    public final String message;
    public final String buttonText;

    public AccessOption(String title, int iconRes, String summary, boolean visible, String message, String buttonText) {
        this.title = title;
        this.iconRes = iconRes;
        this.summary = summary;
        this.visible = visible;
        this.message = message;
        this.buttonText = buttonText;
    }
}
