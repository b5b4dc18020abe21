/*
 * Wraps one Calendar, created at the current time in the default time zone, whose setters return
 * this helper so calls can be chained before reading milliseconds.
 */
package com.welravo.mygenie.util;

import java.util.Calendar;

public class DateHelper {

    private Calendar calendar;

    public DateHelper() {
        this.calendar = Calendar.getInstance();
    }

    public long getTimeMillis() {
        return calendar.getTimeInMillis();
    }

    public DateHelper addDays(int number) {
        calendar.add(Calendar.DAY_OF_MONTH, number);
        return this;
    }

    public DateHelper setTimeInMillis(long timeInMillis) {
        this.calendar.setTimeInMillis(timeInMillis);
        return this;
    }
}
