/*
 * Immutable holder for the six values the allow-access screen shows: back title, header icon id,
 * header comment, panel visibility, panel message and action-button title. The fields match the
 * fragment's argument keys one to one, and the constructor checks none of them.
 */
package com.ralrilin.cleaner.allowAccess;

public class AllowAccessFragmentData {

    public final String backMessageTitle;
    public final int headerIcon;
    public final String headerCommentMessage;
    public final boolean isPresentPanel;
    public final String panelMessage;
    public final String actionButtonTitle;

    public AllowAccessFragmentData(String backMessageTitle, int headerIcon, String headerCommentMessage,
                                   boolean isPresentPanel, String panelMessage, String actionButtonTitle) {
        this.backMessageTitle = backMessageTitle;
        this.headerIcon = headerIcon;
        this.headerCommentMessage = headerCommentMessage;
        this.isPresentPanel = isPresentPanel;
        this.panelMessage = panelMessage;
        this.actionButtonTitle = actionButtonTitle;
    }
}
