/*
 * Holds the title, numeric size and unit text passed to showCompletionModal, often taken from a
 * FormattedSize.
 */
package com.ralrilin.cleaner.fragmentWrapper;

public class CompletionModalData {
    final String title;
    final double size;
    final String measure;

    public CompletionModalData(String title, double size, String measure) {
        this.title = title;
        this.size = size;
        this.measure = measure;
    }
}
