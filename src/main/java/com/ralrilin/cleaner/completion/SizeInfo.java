/*
 * Immutable holder that pairs a title with a numeric size and its unit text.
 */
package com.ralrilin.cleaner.completion;

public class SizeInfo {
    final String title;
    final double size;
    final String unit;

    public SizeInfo(String title, double size, String unit) {
        this.title = title;
        this.size = size;
        this.unit = unit;
    }
}
