/*
 * Declares one method for any type that can supply a text label.
 */
package com.ralrilin.cleaner.main.reminder;

public interface Labeled {
    public String getLabel();
}
