/*
 * Converts between epoch-millisecond timestamps, Date objects and text using the SimpleDateFormat
 * patterns declared below, and works out a whole-year age from a birthday. Each conversion builds
 * a new formatter in the default locale and time zone. Parse and format failures are printed and
 * turned into a fallback value ("", 0 or null) rather than thrown.
 */
package com.dalsabex.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 时间格式转化
 */
public class DateUtil {
    public static final String PATTERN_YMDHNS = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_YYYYMMDDHHMM = "yyyy-MM-dd HH:mm";
    public static final String PATTERN_YMD = "yyyy-MM-dd";
    public static final String PATTERN_YDM = "yyyy/MM/dd";
    public static final String PATTERN_YDM_HM = "yyyy/MM/dd HH:mm";
    public static final String PATTERN_MD_HM = "M-d HH:mm";
    public static final String PATTERN_YMD_1 = "yyyy年MM月dd日";
    public static final String PATTERN_YMD_2 = "yyyyMMdd";
    public static final String PATTERN_HNS = "HH:mm:ss";
    public static final String PATTERN_HN = "HH:mm";
    public static final String PATTERN_MDY = "MM/dd/yyyy";
    public static final String PATTERN_MDYHNS = "MM/dd/yyyy HH:mm:ss";
    public static final String PATTERN_MDHM = "MM'月'dd'日' HH:mm";
    public static final String PATTERN_MD = "MM-dd";
    public static final String PATTERN_MD_1 = "MM月dd日";
    public static final String PATTERN_MD_2 = "MM/dd";
    /**
     * Quoted 年, 日, 时 and 分 are literal text, while MMM prints the month in the default locale's
     * text form, so these two display patterns vary by locale.
     */
    public static final String PATTERN_DISPMDY = "yy'年'MMMd'日'";
    public static final String PATTERN_DISPMDYHN = "yy'年'MMMd'日' HH'时'mm'分'";
    
    
    public static String parseTimeToString(long timeStamp, String pattern) {
        // An invalid or null pattern throws in this constructor, outside the try, so that error
        // reaches the caller instead of yielding "".
        SimpleDateFormat sfd = new SimpleDateFormat(pattern);
        Date date = new Date(timeStamp);
        String parsedTime = "";
        try {
            parsedTime = sfd.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedTime;
    }
    
    public static long parseStringToTime(String timeStr, String pattern) {
        DateFormat sfd = new SimpleDateFormat(pattern);
        long timestamp = 0;
        try {
            // parse reads from the start of timeStr and may leave trailing text unread; an
            // unparseable or null string is caught and the method returns 0.
            timestamp = sfd.parse(timeStr).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timestamp;
    }
    
    
    public static Date parseStringToDate(String timeStr, String pattern) {
        DateFormat sfd = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            // Unlike parseStringToTime, a failed parse here gives null rather than 0.
            date = sfd.parse(timeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns 0 for a null birthday or one later than curTime; otherwise it returns the count of
     * full years elapsed, with both dates read in the default time zone.
     */
    public static int getAgeByBirthday(Date birthDay, long curTime) {
        if (birthDay == null ) {
            Log.d("DalsaBex", "DateUtil getAgeByBirthday input birthDay is null");
            return 0;
        }
        if (birthDay.getTime() > curTime) {
            Log.d("DalsaBex", "DateUtil getAgeByBirthday birthDay is after currentTime");
            return 0;
        }
        try {
            Calendar cal = Calendar.getInstance();

            cal.clear();
            cal.setTime(new Date(curTime));
            int yearNow = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added to compare months on a 1 to 12 scale.
            int monthNow = cal.get(Calendar.MONTH) + 1;
            int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

            cal.clear();
            cal.setTime(birthDay);
            int yearBirth = cal.get(Calendar.YEAR);
            int monthBirth = cal.get(Calendar.MONTH) + 1;
            int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
            
            int age = yearNow - yearBirth;
            // A later current month keeps the full year difference, the same month drops one year
            // only if the day has not yet come, and an earlier month always drops one. For
            // example, a year difference of 24 with birth month 6 day 15 and current month 6 day
            // 14 gives 23.
            if (monthNow>monthBirth) {
            }else{
            	if(monthNow == monthBirth){
            		if(dayOfMonthNow<dayOfMonthBirth){
                		age--;
                	}
            	}else{
            		age--;
            	}
            	
            }
            return age;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
