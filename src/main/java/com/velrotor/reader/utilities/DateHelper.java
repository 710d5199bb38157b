package com.velrotor.reader.utilities;

import java.util.Calendar;

public final class DateHelper {

    private DateHelper() {}

    /**
     * "20261212" gives 12 December 2026, 00:00 local time.
     */
    public static Calendar convertYYYYMMDD2Date(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
        return calendar;
    }
}
