package com.view.ppcs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and text conversions in the phone's own time zone. Nothing here throws a checked exception:
 * a string that does not match its pattern gives null.
 */
public class DateUtil {

    public static String getDateToString(long millis, String pattern) {
        return parseDateToStr(new Date(millis), pattern);
    }

    public static String parseDateToStr(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        return format.format(date);
    }

    public static Date parseStrToDate(String str, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        try {
            return format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
