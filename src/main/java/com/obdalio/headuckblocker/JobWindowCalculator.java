/*
 * Pure time arithmetic: createWindow turns an optional timespan and time of day into alarm bounds
 * and an earliest start. getDayTimespan gives one six-hour quarter of a day for a negative
 * dailyPeriod code.
 */
package com.obdalio.headuckblocker;

import android.util.Pair;

import java.util.Calendar;

/**
 * Time windows for JobScheduleService: when a job's alarm may fire and from when it may start.
 */
public class JobWindowCalculator {
    /** A daily run at a set time of day may fire up to this long after it, spreading the load. */
    public static final long DAILY_WINDOW = 3600000L;

    public static class TimeWindow {
        /** Alarm bounds; 0 or less means no alarm. */
        public long start = 0;
        public long end = 0;
        /** The job may not start before this; less than 0 means no such limit. */
        public long minTime = -1;
    }

    /**
     * With a timespan the window runs from timeOfDay (or the timespan start) to the timespan end;
     * with only a time of day it runs from there for DAILY_WINDOW (no spread when immediate). A
     * window never starts in the past. With neither, the job waits only for its other constraints.
     */
    public static TimeWindow createWindow(long now, Pair<Long, Long> timespan, long timeOfDay, boolean immediate) {
        TimeWindow window = new TimeWindow();
        if (timespan != null) {
            // A timeOfDay of 0 means none, so the timespan's own start is used, and Math.max moves
            // a start in the past up to now.
            window.start = Math.max(timeOfDay != 0 ? timeOfDay : timespan.first, now);
            window.end = timespan.second;
        } else if (timeOfDay != 0) {
            window.start = Math.max(timeOfDay, now);
            // Example: with timeOfDay 10:00 and now 09:00, a non-immediate run gets 10:00 to
            // 11:00, and an immediate one gets a zero-length window at 10:00.
            window.end = window.start + (immediate ? 0 : DAILY_WINDOW);
        } else {
            // Leaves start and end at 0 and minTime at -1, so there is no alarm and no start
            // limit.
            return window;
        }
        // The job may start no earlier than the moment the alarm window opens.
        window.minTime = window.start;
        return window;
    }

    /**
     * Day timespan codes -1..-4 are the quarters of the day from 00:00, 06:00, 12:00 and 18:00,
     * each six hours long. current gives today's timespan; otherwise the next one that has not
     * started yet.
     */
    public static Pair<Long, Long> getDayTimespan(long now, int dailyPeriod, boolean current) {
        // Code -1 maps to quarter 0 and -4 to quarter 3; other codes are clamped into that range,
        // so -7 gives quarter 3 and 1 gives quarter 0.
        int quarter = Math.min(Math.max(-dailyPeriod - 1, 0), 3);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, quarter * 6);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Example: at 14:00 with code -3, current keeps today's 12:00 to 18:00; otherwise that
        // start has passed, so tomorrow's 12:00 to 18:00 is returned.
        if (!current && cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DATE, 1);
        }
        long start = cal.getTimeInMillis();
        cal.add(Calendar.HOUR_OF_DAY, 6);
        return new Pair<>(start, cal.getTimeInMillis());
    }
}
