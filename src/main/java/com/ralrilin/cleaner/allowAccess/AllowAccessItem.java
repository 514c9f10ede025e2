/*
 * Immutable row model for the access list: start and end drawable ids plus the text shown between
 * them.
 */
package com.ralrilin.cleaner.allowAccess;

public class AllowAccessItem {
    public final int startIconID;
    public final int endIconID;
    public final String description;

    public AllowAccessItem(int startIconID, int endIconID, String description) {
        this.startIconID = startIconID;
        this.endIconID = endIconID;
        this.description = description;
    }
}
