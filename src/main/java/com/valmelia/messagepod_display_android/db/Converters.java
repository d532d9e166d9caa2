package com.valmelia.messagepod_display_android.db;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores Date columns as epoch milliseconds. A null value maps to null in both directions, so the
 * columns stay nullable.
 */
public class Converters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
