/*
 * Static helpers that turn raw values into display text: they strip HTML tags outside an allowed
 * list, measure the distance between two coordinates in metres, format a distance as metres or
 * kilometres, and build a localized phrase for a date range. The methods share no state and can be
 * called in any order.
 */
package com.pelverex.cn;

import android.content.Context;
import android.location.Location;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DataFormater {

    public static String stripTags(final String str, final String allowed_tags) {
        String text = str;
        // Tag names are split on commas with no trimming and are then matched case-sensitively, so
        // the allowed list must use the same case and spacing as the tags in the text. The sort is
        // required for the binary search below.
        String[] tag_list = allowed_tags.split(",");
        Arrays.sort(tag_list);

        Pattern p = Pattern.compile("<\\/?([a-z][a-z0-9]*)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        String tag;
        int lastPos = 0;
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            tag = m.group(1);
            if (Arrays.binarySearch(tag_list, tag) < 0) {
                // A tag that is not allowed is replaced by one space. For example, "a<i>b</i>"
                // with "b" allowed becomes "a b ", which is trimmed to "a b".
                out.append(text.substring(lastPos, m.start())).append(" ");
            } else {
                out.append(text.substring(lastPos, m.end()));
            }
            lastPos = m.end();
        }
        // When no tag matches, the input is returned unchanged and untrimmed.
        if (lastPos > 0) {
            out.append(text.substring(lastPos));
            text = out.toString().trim();
        }
        return text;
    }

    public static double distanceFromCoords(double lat1, double lng1, double lat2, double lng2) {
        float[] results = {0};
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        // The result is in metres, computed as a float and widened to double.
        return results[0];
    }
    
    public static String distanceFormater(Double distance) {
        String nombre;
        // The value is rounded up first. Values up to exactly 1000 stay in metres, so 1000 gives
        // "1000 m".
        double dist = Math.ceil(distance);
        if(dist > 1000) {
            dist = dist * 0.001d;
            // For example, 1500.2 rounds up to 1501, which becomes 1.501 and is shown as "1.5 km".
            // 12345 becomes 12.345 and is shown as "12 km".
            nombre = new DecimalFormat((dist > 10)?"##":"#.#").format(dist)+" km";
        } else {
            nombre = new DecimalFormat("##").format(dist)+" m";
        }
        
        return nombre;
    }
    
    public static String getLocalizedStringFromDates(Context ctx, Date date1, Date date2) {
        String result = "";
        // A null date gives the literal text "null" instead of an exception.
        if(date1 == null) return "null";
        if(date2 == null) return "null";
        
        Calendar cal = Calendar.getInstance();
        int y, m, d, h, mi;

        cal.setTime(date1);
        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        h = cal.get(Calendar.HOUR_OF_DAY);
        mi = cal.get(Calendar.MINUTE);
        int y1 = y, m1 = m, d1 = d, h1 = h, mi1 = mi;

        cal.setTime(date2);
        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        h = cal.get(Calendar.HOUR_OF_DAY);
        mi = cal.get(Calendar.MINUTE);
        int y2 = y, m2 = m, d2 = d, h2 = h, mi2 = mi;

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // The days and times are compared in the default time zone. Equal times at midnight mean
        // no time is shown.
        if((y1 == y2) && (m1 == m2) && (d1 == d2)) {
            if((h1 == h2) && (mi1 == mi2)) {
                if((h1 == 0) && (mi1 == 0)) {
                    // wrd_date_le
                    result = wrd.get(ctx, "wrd_date_le", df.format(date1));
                } else {
                    // wrd_date_le_a
                    result = wrd.get(ctx, "wrd_date_le_a", df.format(date1), tf.format(date1));
                }
            } else {
                // wrd_date_le_de_a
                result = wrd.get(ctx, "wrd_date_le_de_a", df.format(date1), tf.format(date1), tf.format(date2));
            }
        } else {
            // On different days, times are dropped only when both dates fall at midnight.
            // Otherwise each date is shown with its own time.
            if((h1 == h2) && (mi1 == mi2)) {
                if((h1 == 0) && (mi1 == 0)) {
                    // wrd_date_du_au
                    result = wrd.get(ctx, "wrd_date_du_au", df.format(date1), df.format(date2));
                } else {
                    // wrd_date_du_a_au_a
                    result = wrd.get(ctx, "wrd_date_du_a_au_a", df.format(date1), tf.format(date1), df.format(date2), tf.format(date2));
                }
            } else {
                // wrd_date_du_a_au_a
                result = wrd.get(ctx, "wrd_date_du_a_au_a", df.format(date1), tf.format(date1), df.format(date2), tf.format(date2));
            }
        }

        return result;
    }
}
