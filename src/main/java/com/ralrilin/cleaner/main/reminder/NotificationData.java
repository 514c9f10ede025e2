/*
 * Abstract holder of what a reminder notification shows: its type, icon, title, description and
 * button text. Subclasses must supply check(). Description is the only field that is not final, so
 * it can be replaced after construction.
 */
package com.ralrilin.cleaner.main.reminder;

import android.graphics.drawable.Drawable;

public abstract class NotificationData implements IReminderChecker {
    public final NotificationType type;
    public final Drawable icon;
    public final String title;
    public final String buttonText;
    public String description;

    public NotificationData(NotificationType type,
                            Drawable icon,
                            String title,
                            String description,
                            String buttonText) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
    }
}
