/*
 * Normalises the input, picks the 18- or 15-digit rule by regex, and shares one strict date check
 * between them.
 */
package com.dorrevik.antiaddiction.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 身份证号码校验：18 位校验地区码、出生日期与校验位；15 位旧号码校验出生日期。
 */
public class IDCardUtil {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    private static final String REGIONS = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91,";

    public static boolean isIDCard(String id) {
        if (id == null) {
            return false;
        }
        // Trimming and upper-casing let a lowercase x and surrounding spaces pass.
        id = id.trim().toUpperCase(Locale.ROOT);
        if (id.matches("\\d{17}[0-9X]")) {
            // The commas around the prefix make only a whole two-digit entry of REGIONS match.
            return REGIONS.contains("," + id.substring(0, 2) + ",")
                    && isDate(id.substring(6, 14))
                    && checkCode(id) == id.charAt(17);
        }
        if (id.matches("\\d{15}")) {
            return isDate("19" + id.substring(6, 12));
        }
        return false;
    }

    private static char checkCode(String id) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // Each of the first 17 digits is multiplied by the weight at its index; for a 1 followed
        // by sixteen zeros the sum is 7, and CHECK_CODES[7] is 5.
        return CHECK_CODES[sum % 11];
    }

    private static boolean isDate(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setLenient(false);
        try {
            Date date = format.parse(yyyyMMdd);
            // Non-lenient parsing rejects a month of 13 or a day past the month's end; the year
            // must be at least 1900 and the date no later than now.
            return Integer.parseInt(yyyyMMdd.substring(0, 4)) >= 1900 && !date.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
