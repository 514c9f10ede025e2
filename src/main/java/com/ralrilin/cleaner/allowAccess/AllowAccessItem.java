package com.ralrilin.cleaner.allowAccess;

/**
 * One list row: drawable IDs for the start and end icons plus the row text.
 */
class AllowAccessItem {
    final int startIconID;
    final int endIconID;
    final String description;

    AllowAccessItem(int startIconID, int endIconID, String description) {
        this.startIconID = startIconID;
        this.endIconID = endIconID;
        this.description = description;
    }
}
