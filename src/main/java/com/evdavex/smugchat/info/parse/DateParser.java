package com.evdavex.smugchat.info.parse;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateParser {

    private String messageDate = null;

    private static final long MS_IN_A_DAY = 86400000;

    /**
     * Shared by every instance and static method, and used for both parsing and formatting raw
     * timestamps.
     */
    static final SimpleDateFormat compareFormat = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy",
                                                      Locale.getDefault());

    private final static String[] dateSeparators = {".", "/", ". ", "-"};

    /**
     * Read when the class loads, so the application instance must exist before DateParser is first
     * used.
     */
    private final static String YESTERDAY =
        SmugApplication.getInstance().getString(R.string.YESTERDAY);

    static {
        compareFormat.setTimeZone(TimeZone.getDefault());
    }

    private final static Context context =
        SmugApplication.getInstance().getApplicationContext();

    private final static SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("MMM yyyy", Locale.getDefault());

    private final static SimpleDateFormat SECTION_DATE_FORMAT =
        new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());

    /**
     * Filled in once per process and then reused, so a later locale change is not reflected here.
     */
    private static String localizedDateSeparator = null;

    public DateParser() { }

    public DateParser(String newDate) {
        parseDate(newDate);
    }

    /**
     * Obtains the localized date separator character for the current locale,
     * and assigns it to the localizedDateSeparator variable.
     */
    private static void getLocalizedDateSeparator() {
        // Get the current date in the local format.
        final String localizedDate = DateFormat.getDateInstance(
                                         DateFormat.SHORT).format(new Date());

        // The first entry in array order that appears in the short date wins.
        for (final String pattern : dateSeparators) {
            if (localizedDate.contains(pattern)) {
                localizedDateSeparator = pattern;
                break;
            }
        }
    }

    /**
     * Obtains the date format string to use from the Android system. Replaces
     * the date separator's with that of the current locale before returning.
     *
     * @return The date format to use as a string.
     */
    private static String getSystemDateFormat() {
        String dateFormat =
            Settings.System.getString(SmugApplication.getInstance()
                                          .getContentResolver(),
                                      Settings.System.DATE_FORMAT);

        // A null or empty system setting is returned unchanged so that getLocalizedDate can fall
        // back.
        if ((dateFormat != null) && !dateFormat.isEmpty()) {
            // Get the locales separator.
            if (localizedDateSeparator == null) {
                getLocalizedDateSeparator();
            }

            // Replace the separators with those used by the locale.
            dateFormat = dateFormat.replace("-", localizedDateSeparator);
        }
        return dateFormat;
    }

    /**
     * Get the time of the message in the format appropriate for the user's
     * system locale.
     *
     * @param timestamp The time of the message.
     * @return The message's time in the format appropriate for the system.
     */
    public static String getThreadTimestamp(final long timestamp) {
        return getLocalizedTime(timestamp);
    }

    /**
     * Get the time of the message in the format appropriate for the user's
     * system locale, formatted for the inbox.
     *
     * @param timestamp The time of the message.
     * @return The message's time in the format appropriate for the system.
     */
    public static String getInboxTimestamp(final long timestamp) {
        String result;

        // Checked before the day count, so calendar yesterday always shows the YESTERDAY label,
        // even when it was under 24 hours ago.
        if (isYesterday(timestamp)) {
            result = YESTERDAY;
        } else {

            final int elapsedDays =
                getElapsedTimeInDays(new Date().getTime(), timestamp);

            if (elapsedDays < 1) { // Less than a day ago.
                // Within 24 hours but not yesterday and not today, for example a timestamp in the
                // next calendar day. These show a date rather than a time.
                if (DateUtils.isToday(timestamp)) {
                    result = getLocalizedTime(timestamp);
                } else {
                    result = getLocalizedDate(timestamp);
                }
            } else if (elapsedDays >= 1 && elapsedDays <= 6) {
                // Message was within the last week. Display the day of the week.
                result= DateUtils.formatDateTime(context, timestamp,
                                                 DateUtils.FORMAT_SHOW_WEEKDAY);
            } else {
                result = getLocalizedDate(timestamp);
            }
        }

        return result;
    }

    /**
     * Get the difference between two times in number of days.
     *
     * @param dateTime1 The first time in milliseconds.
     * @param dateTime2 The second time in milliseconds.
     * @return The difference between the two times in whole days.
     */
    private static int getElapsedTimeInDays(final long dateTime1,
                                            final long dateTime2) {

        // The absolute value makes future times count as elapsed. Whole days are truncated, so 36
        // hours gives 1.
        return (int) (Math.abs(dateTime1 - dateTime2) / MS_IN_A_DAY);
    }

    /**
     * Checks whether a time is the previous day or not.
     *
     * @param timestamp a timestamp that indicates a time.
     * @return true if the timestamp was the previous day, false otherwise.
     */
    private static boolean isYesterday(final long timestamp) {
        final GregorianCalendar yesterdayStart =
            (GregorianCalendar) GregorianCalendar.getInstance();
        // Steps back a day before zeroing the time, which gives midnight at the start of yesterday
        // in the default time zone.
        yesterdayStart.add(Calendar.DATE, -1);
        yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
        yesterdayStart.set(Calendar.MINUTE, 0);
        yesterdayStart.set(Calendar.SECOND, 0);
        yesterdayStart.set(Calendar.MILLISECOND, 0);

        final GregorianCalendar todayStart =
            (GregorianCalendar) GregorianCalendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);

        // The bounds are exclusive, so a timestamp exactly at yesterday's midnight is not counted
        // as yesterday.
        return ((yesterdayStart.getTimeInMillis() < timestamp)
                && (timestamp < todayStart.getTimeInMillis()));
    }


    public static String getLocalizedTime(final long timestamp) {
        return DateUtils.formatDateTime(context, timestamp, 2561);
    }

    /**
     * Get the date of the given time in the format appropriate for the user's
     * system locale.
     *
     * @param timestamp The time of the message.
     * @return The date of the given time in the format appropriate for the system.
     */
    public static String getLocalizedDate(final long timestamp) {
        // Obtain the date format from the Android system.
        final String dateFormat = getSystemDateFormat();

        // If a date format exists, use it with the given time, otherwise
        // use the default date formatting for the system locale.
        return ((dateFormat != null) && !dateFormat.isEmpty())
               ? new SimpleDateFormat(dateFormat, Locale.getDefault())
                 .format(timestamp)
               : DateUtils.formatDateTime(context, timestamp, 131092);
    }

    public String getDate() {
        return messageDate;
    }

    /**
     * On success this also stores the result as messageDate. On a parse failure it returns null
     * and leaves messageDate unchanged.
     */
    public String getSectionDate(final String raw) {

        Date sectDate;
        String result;

        try {
            sectDate = compareFormat.parse(raw);
            result = SECTION_DATE_FORMAT.format(sectDate);
            messageDate = result;
        } catch (final ParseException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * A parse failure leaves messageDate unchanged, which is null on a fresh instance.
     */
    public void parseDate(final String raw) {
        try {
            parseDate(compareFormat.parse(raw));
        } catch (final ParseException e) {
            e.printStackTrace();
        }
    }

    public void parseDate(final Date date) {

        final Date current = new Date();
        // Round-tripping the current time through compareFormat drops the milliseconds before the
        // comparison.
        final String curDate = compareFormat.format(current);

        try {
            final Date date1 = compareFormat.parse(curDate);
            // Under 365 days old, including future dates, which give a negative difference, shows
            // only the time. For example, a date 400 days old is shown as month and year.
            if (((date1.getTime() - date.getTime())
                 / MS_IN_A_DAY) < 365) {
                messageDate = getLocalizedTime(date.getTime());
            } else {
                messageDate = DATE_FORMAT.format(date);
            }
        } catch (final ParseException e) {
            e.printStackTrace();
        }
    }

}
