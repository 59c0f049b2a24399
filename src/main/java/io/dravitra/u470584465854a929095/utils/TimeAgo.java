/*
 * Turns a past instant into a localized relative-time phrase, such as "about 2 hours ago", built
 * from string resources. A timestamp is first shifted by the default time zone's current offset.
 * getTimeDistanceInMinutes then measures it as an absolute minute distance from the device clock,
 * and that count picks a wording bucket. The Date overloads delegate to the long version, and
 * getTimeAgoWithoutAgo strips the "ago" resource from that result. When the default locale's ISO3
 * language is "fra", the suffix goes before the words instead of after them.
 */
package io.dravitra.u470584465854a929095.utils;

import android.content.Context;

import io.dravitra.u470584465854a929095.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeAgo {

    public static Date currentDate(){
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    /**
     * Returns whole years between the date and now, or 0 for null; the date is not shifted by the
     * zone offset here.
     */
    public static int getYears(Date createdDate) {
        if (createdDate == null)
            return 0;
        int minutes = getTimeDistanceInMinutes(createdDate.getTime());
        // Integer division truncates before the float conversion, e.g. 1000000 minutes gives 1.
        float years = minutes / 525600;
        return Math.round(years);
    }

    public static String getTimeAgoWithoutAgo(Date date, Context context) {
        // replaceAll treats the localized "ago" string as a regular expression. A null date gives
        // null, as getTimeAgo does.
        if (date == null) {
            return null;
        }
        return getTimeAgo(date, context).replaceAll(context.getString(R.string.ago), "").trim();
    }

    public static String getTimeAgo(Date date, Context context) {
        if (date == null) {
            return null;
        }
        return getTimeAgo(date.getTime(), context);
    }

    public static String getTimeAgo(long time, Context ctx) {
        int delta = 0;
        // Adds the default zone's offset for the current instant, not for the given time; a result
        // after now or not positive falls to the fixed less-than-a-minute phrase below, which
        // always puts the suffix first.
        time = time + TimeZone.getDefault().getOffset(new Date().getTime());
        if (time > currentDate().getTime() || time <= 0) {
            return ctx.getResources().getString(R.string.date_util_suffix) + " " + ctx.getResources().getString(R.string.date_util_term_less) + " "
                    + ctx.getResources().getString(R.string.date_util_unit_minute);
        }
        delta = getTimeDistanceInMinutes(time);

        String where = ctx.getResources().getString(R.string.date_util_suffix);
        String words = "";

        if (delta == 0) {
            words = ctx.getResources().getString(R.string.date_util_term_less) + " " + ctx.getResources().getString(R.string.date_util_unit_minute);
        }
        else if (delta == 1) {
            // Exactly one minute returns here without the suffix and skips the locale ordering at
            // the end.
            return "1 " + ctx.getResources().getString(R.string.date_util_unit_minute);
        }
        else if (delta >= 2 && delta <= 44) {
            words = delta + " " + ctx.getResources().getString(R.string.date_util_unit_minutes);
        }
        else if (delta >= 45 && delta <= 89) {
            // Only the article differs: French uses the "an" term, other locales the "a" term.
            if (Locale.getDefault().getISO3Language().contentEquals("fra")) {
                words = ctx.getResources().getString(R.string.date_util_prefix_about) + " " + ctx.getResources().getString(R.string.date_util_term_an) + " "
                        + ctx.getResources().getString(R.string.date_util_unit_hour);
            } else {
                words = ctx.getResources().getString(R.string.date_util_prefix_about) + " " + ctx.getResources().getString(R.string.date_util_term_a) + " "
                        + ctx.getResources().getString(R.string.date_util_unit_hour);
            }
        }
        else if (delta >= 90 && delta <= 1439) {
            // Integer division truncates, e.g. delta 150 gives 2, so "about 2 hours".
            words = ctx.getResources().getString(R.string.date_util_prefix_about) + " " + (Math.round(delta / 60)) + " "
                    + ctx.getResources().getString(R.string.date_util_unit_hours);
        }
        else if (delta >= 1440 && delta <= 2519) {
            // 1440 to 2519 minutes, up to just under 1.75 days, reads as one day.
            words = "1 " + ctx.getResources().getString(R.string.date_util_unit_day);
        }
        else if (delta >= 2520 && delta <= 43199) {
            // e.g. 3000 minutes / 1440 gives 2 days.
            words = (Math.round(delta / 1440)) + " " + ctx.getResources().getString(R.string.date_util_unit_days);
        }
        else if (delta >= 43200 && delta <= 86399) {
            words = ctx.getResources().getString(R.string.date_util_prefix_about) + " " + ctx.getResources().getString(R.string.date_util_term_a) + " "
                    + ctx.getResources().getString(R.string.date_util_unit_month);
        }
        else if (delta >= 86400 && delta <= 525599) {
            // Months count as 43200 minutes (30 days); e.g. 100000 gives 2.
            words = (Math.round(delta / 43200)) + " " + ctx.getResources().getString(R.string.date_util_unit_months);
        }
        else if (delta >= 525600 && delta <= 655199) {
            if (Locale.getDefault().getISO3Language().contentEquals("fra")) {
                words = ctx.getResources().getString(R.string.date_util_prefix_about) + " " + ctx.getResources().getString(R.string.date_util_term_an) + " "
                        + ctx.getResources().getString(R.string.date_util_unit_year);
            } else {
                words = ctx.getResources().getString(R.string.date_util_prefix_about) + " " + ctx.getResources().getString(R.string.date_util_term_a) + " "
                        + ctx.getResources().getString(R.string.date_util_unit_year);
            }
        }
        else if (delta >= 655200 && delta <= 914399) {
            words = ctx.getResources().getString(R.string.date_util_sentence_more_than_a_year);
        }
        else if (delta >= 914400 && delta <= 1051199) {
            words = ctx.getResources().getString(R.string.date_util_prefix_almost) + " 2 " + ctx.getResources().getString(R.string.date_util_unit_years);
        }
        else {
            // From 1051200 minutes (two 365-day years) up, e.g. 1200000 / 525600 gives 2.
            words = ctx.getResources().getString(R.string.date_util_prefix_about) + " " + (Math.round(delta / 525600)) + " "
                    + ctx.getResources().getString(R.string.date_util_unit_years);
        }

        // French places the suffix word before the phrase, other locales after it.
        if (Locale.getDefault().getISO3Language().contentEquals("fra")) {
            return where + " " + words;
        }
        return words + " " + where;
    }

    /**
     * Applies the same zone shift as getTimeAgo and returns the raw minute distance.
     */
    public static int getTimeDistanceInMinutesWithOffset(long time) {
        int delta;
        time = time + TimeZone.getDefault().getOffset(new Date().getTime());
        delta = getTimeDistanceInMinutes(time);
        return delta;
    }

    /**
     * Uses the absolute difference, so past and future times give the same count; the seconds and
     * minutes conversions truncate, e.g. 119999 ms gives 1 minute.
     */
    public static int getTimeDistanceInMinutes(long time) {
        Date curDate = currentDate();
        long diffInMs = Math.abs(curDate.getTime() - time);
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
        long minutes = TimeUnit.SECONDS.toMinutes(diffInSec);
        return Math.round(minutes);
    }
}
