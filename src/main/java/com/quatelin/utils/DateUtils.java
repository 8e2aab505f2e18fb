package com.quatelin.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * 12-hour clock with a marker, for example "02:30 PM". Only getNearestDateString uses it, and
     * it is synchronized because the instance is shared.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
    private static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();
    /**
     * These are the IDs whose raw offset is 0. TimeZone.getTimeZone returns GMT for unknown IDs,
     * and this list tells a real zero-offset zone apart from that fallback.
     */
    private static final ArrayList GMT_IDS = new ArrayList() {{
        addAll(Arrays.asList(TimeZone.getAvailableIDs(0)));
    }};


    // define phrases for standard text replacements
    /**
     * These are public and mutable so callers can replace the wording. They are read on every
     * call.
     */
    public static String todayAt = "Today at";
    public static String yesterdayAt = "Yesterday at";
    public static String days = "days";
    public static String hours = "hours";
    public static String minutes = "minutes";
    public static String seconds = "seconds";
    public static String day = "day";
    public static String hour = "hour";
    public static String minute = "minute";
    public static String second = "second";
    public static String ago = "ago";

    public static TimeZone parseTimeZone(String dateString) {
        try {
            // try to parse date string
            String brokenDateString[] = dateString.split(" ");
            // Takes the token before the last one, which is the zone in the Date.toString layout,
            // where the year comes last. Strings with fewer than two tokens fail here and fall
            // back to the default zone.
            String idToCheck = brokenDateString[brokenDateString.length - 2];
            TimeZone timeZone = TimeZone.getTimeZone(idToCheck);
            if (timeZone.getRawOffset() == 0 && !GMT_IDS.contains(idToCheck)) {
                throw new Exception();
            } // end if
            return timeZone;
        } catch (Exception e) {
            // unknown timezone -- use default device timezone
            return Calendar.getInstance().getTimeZone();
        } // end try/catch
    } // end method

    /**
     * Get Difference of two dates as DateDifference object
     *
     * @param d1 Starting Date
     * @param d2 Ending Date
     * @return DateDifference representing difference between dates
     */
    public static DateDifference getDateDifference(Date d1, Date d2) {
        DateDifference result = new DateDifference();
        long startDateTime = d1.getTime();
        long endDateTime = d2.getTime();
        // Argument order does not matter, since the dates are swapped so the span is never
        // negative.
        if (startDateTime > endDateTime) {
            startDateTime = d2.getTime();
            endDateTime = d1.getTime();
        } // end if
        long milliseconds = endDateTime - startDateTime;
        // Each unit is taken off in turn using 86400000, 3600000, 60000 and 1000 ms. For example,
        // 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms.
        long register = milliseconds / 86400000L;
        // Fields are shorts, so a day count above 32767 wraps.
        result.days = Long.valueOf(register).shortValue();
        milliseconds -= (register * 86400000L);

        register = milliseconds / 3600000L;
        result.hours = Long.valueOf(register).shortValue();
        milliseconds -= (register * 3600000L);

        register = milliseconds / 60000L;
        result.minutes = Long.valueOf(register).shortValue();
        milliseconds -= (register * 60000L);

        register = milliseconds / 1000L;
        result.seconds = Long.valueOf(register).shortValue();
        milliseconds -= (register * 1000L);
        result.milliseconds = milliseconds;

        return result;
    } // end method

    public static synchronized String getNearestDateString(Date date) {
        Date now = new Date();
        String ret;
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

        // compare the whole date: year, month and day of month
        if (dayFormat.format(date).equals(dayFormat.format(now))) {
            ret = DateUtils.todayAt + " " + dateFormat.format(date);
        } else if (dayFormat.format(date).equals(dayFormat.format(yesterday.getTime()))) {
            ret = DateUtils.yesterdayAt + " " + dateFormat.format(date);
        } else {
            ret = date.toString();
        } // end if/else
        return ret;
    } // end method

    /**
     * Date difference class for formatting
     */
    public static class DateDifference {
        public short days = 0;
        public short hours = 0;
        public short minutes = 0;
        public short seconds = 0;
        public long milliseconds = 0;

        /**
         * Shows the largest nonzero unit and the next two smaller ones, and never milliseconds. A
         * count of 0 or 1 takes the singular word, so 1 day and 2 hours gives "1 day 2 hours 0
         * minute".
         */
        public String toString() {
            // days
            if (days > 0) {
                return days + " " + ((days > 1) ? DateUtils.days : DateUtils.day) + " " + hours + " " + ((hours > 1) ? DateUtils.hours : DateUtils.hour) + " " + minutes + " " + ((minutes > 1) ? DateUtils.minutes : DateUtils.minute);
            } else if (hours > 0) {
                return hours + " " + ((hours > 1) ? DateUtils.hours : DateUtils.hour) + " " + minutes + " " + ((minutes > 1) ? DateUtils.minutes : DateUtils.minute) + " " + seconds + " " + ((seconds > 1) ? DateUtils.seconds : DateUtils.second);
            } else if (minutes > 0) {
                return minutes + " " + ((minutes > 1) ? DateUtils.minutes : DateUtils.minute) + " " + seconds + " " + ((seconds > 1) ? DateUtils.seconds : DateUtils.second);
            } else {
                return seconds + " " + ((seconds > 1) ? DateUtils.seconds : DateUtils.second);
            } // end if/else
        } // end method
    } // end class
} // end class
