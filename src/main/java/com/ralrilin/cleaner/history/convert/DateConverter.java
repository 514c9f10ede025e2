/*
 * Room type converters between Date and epoch milliseconds, passing null through unchanged in both
 * directions.
 */
package com.ralrilin.cleaner.history.convert;

import androidx.room.TypeConverter;

import java.util.Date;

public class DateConverter {
    @TypeConverter
    public static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date fromMillis(Long millis) {
        return millis == null ? null : new Date(millis);
    }
}
