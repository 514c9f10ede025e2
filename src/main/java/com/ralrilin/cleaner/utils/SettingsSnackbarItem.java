/*
 * Plain holder for the header text, badge number, icon resource ids, texts and Lottie asset name
 * that SettingsSnackbarFragment binds into its panel; each row style reads only some of these
 * fields.
 */
package com.ralrilin.cleaner.utils;

public class SettingsSnackbarItem {
    public int badgeNumber;
    public String headerDescription;
    public int startIconRes;
    public int endIconRes;
    public String description;
    public String subDescription;
    /**
     * Lottie asset name; null or empty means no animation is set.
     */
    public String animationFile;

    public SettingsSnackbarItem(int badgeNumber, String headerDescription, int startIconRes, int endIconRes, String description, String subDescription, String animationFile) {
        this.badgeNumber = badgeNumber;
        this.headerDescription = headerDescription;
        this.startIconRes = startIconRes;
        this.endIconRes = endIconRes;
        this.description = description;
        this.subDescription = subDescription;
        this.animationFile = animationFile;
    }
}
