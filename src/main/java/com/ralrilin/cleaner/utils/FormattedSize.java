/*
 * Holds a scaled size and its unit as an immutable pair, and prints them in a fixed US format for
 * labels.
 */
package com.ralrilin.cleaner.utils;

import java.util.Locale;

/**
 * A byte count scaled to its unit, as CleanerUtils.formatBytes and Utils.convertHumanReadableBytes
 * give it: 1572864 bytes is size 1.5 with unit "Mb".
 */
public class FormattedSize {
    public final double size;
    public final String unit;

    public FormattedSize(double size, String unit) {
        this.size = size;
        this.unit = unit;
    }

    /**
     * Two decimals with a dot, then the unit: "1.50 Mb".
     */
    @Override
    public String toString() {
        // Locale.US keeps the dot as the separator on devices whose locale uses a comma.
        return String.format(Locale.US, "%.2f %s", size, unit);
    }
}
