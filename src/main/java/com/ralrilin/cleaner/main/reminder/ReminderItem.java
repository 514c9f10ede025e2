/*
 * Holds what one reminder notification shows: its action type, icon, title, optional description
 * and button text. The label is left to subclasses through Labeled.
 */
package com.ralrilin.cleaner.main.reminder;

import android.graphics.drawable.Drawable;

public abstract class ReminderItem implements Labeled {
    public final ReminderActionType type;
    public final Drawable icon;
    public final String title;
    /**
     * The only mutable field. A null or empty value hides the description row.
     */
    public String description;
    public final String buttonText;

    public ReminderItem(ReminderActionType type, Drawable icon, String title, String description, String buttonText) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
    }
}
