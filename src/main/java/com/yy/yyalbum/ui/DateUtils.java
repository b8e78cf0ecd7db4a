/*
 * Turns timestamps into short display labels for the album UI and computes day and month
 * boundaries. The two formatDisplay* entry points first ask isInWeeks whether the date lies in the
 * current week window and, if so, hand it to the today/yesterday/weekday formatter; otherwise
 * isThisYear picks a pattern with or without the year. All formatting goes through five static
 * SimpleDateFormat instances created once with the default locale and returned by the get*Format
 * methods, which ignore their Context. The millisecond helpers shift by the default time zone's
 * raw offset.
 */
package com.yy.yyalbum.ui;

import android.content.Context;

import com.yy.yyalbum.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * Equals 86,400,000 ms, the step used by getBeginTimeMillisOfDay and getEndTimeMillisOfDay.
	 */
	public static final long MILISECS_PER_DAY = 24*60*60*1000L;
	
	/**
	 * The patterns embed fixed 月/年/日 literals, so only the digits vary; Locale.getDefault() is
	 * read once when the class loads, and these instances keep that locale.
	 */
	public static SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MM月", Locale.getDefault());
	public static SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
	public static SimpleDateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("MM月dd日", Locale.getDefault());
	public static SimpleDateFormat YEAR_MONTH_DAY_FORMAT = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
	public static SimpleDateFormat WEAK_FORMAT = new SimpleDateFormat("E", Locale.getDefault());
	
	/**
	 * The Context is unused; each getter returns the same shared static instance on every call.
	 */
	public static SimpleDateFormat getMonthFormat(Context context) {
		return MONTH_FORMAT;
	}

	public static SimpleDateFormat getYearMonthFormat(Context context) {
		return YEAR_MONTH_FORMAT;
	}

	public static SimpleDateFormat getMonthDayFormat(Context context) {
		return MONTH_DAY_FORMAT;
	}

	public static SimpleDateFormat getYearMonthDayFormat(Context context) {
		return YEAR_MONTH_DAY_FORMAT;
	}
	
	public static SimpleDateFormat getWeakFormat(Context context) {
		return WEAK_FORMAT;
	}
	
	/**
	 * 格式化日期显示（精确到日）：
	 * 本周内显示今天/昨天/星期，今年内显示 MM月dd日，其它显示 yyyy年MM月dd日。
	 * @param context
	 * @param when
	 */
	public static String formatDisplayDateWithSameDay(Context context, Date when) {
		// cur and whenCal feed only the year comparison; the week test works on the Date directly.
		Calendar cur = Calendar.getInstance();
		Calendar whenCal = Calendar.getInstance();
		whenCal.setTime(when);
		String result = null;
		if (isInWeeks(when)) {
			/* 今天昨天星期...显示 */
			result = formatDisplayDateWitnSameWeak(context, when);
		} else {
			if (isThisYear(cur, whenCal)) {
				/* 今年 */
				result = formatThisYear(context, when);
			} else {
				/* 年 */
				result = formatYear(context, when);
			}
		}
		return result;
	}

	/**
	 * 格式化日期显示（精确到月）：
	 * 本周内显示今天/昨天/星期，今年内显示 今年 + MM月，其它显示 yyyy年MM月。
	 * @param context
	 * @param when
	 */
	public static String formatDisplayDateWithSameMonth(Context context, Date when) {
		Calendar cur = Calendar.getInstance();
		Calendar whenCal = Calendar.getInstance();
		whenCal.setTime(when);
		if (isInWeeks(when)) {
			/* 今天昨天星期...显示 */
			return formatDisplayDateWitnSameWeak(context, when);
		}
		
		if (!isThisYear(cur, whenCal)){
			return formatMonthYear(context, when);
		}
		
		return context.getString(R.string.common_datetime_this_year) + formatMonthThisYear(context, when);
	}

	/**
	 * Today is decided by the platform's isToday. Yesterday needs the same year and month and a
	 * day-of-year exactly one below today's: today on day 100 and when on day 99 of the same month
	 * gives yesterday. Anything else falls through to the weekday name from the E pattern.
	 */
	public static String formatDisplayDateWitnSameWeak(Context context, Date when) {
		Calendar cur = Calendar.getInstance();
		Calendar whenCal = Calendar.getInstance();
		whenCal.setTime(when);
		/* 今天昨天星期...显示 */
		final String result;
		if (isToday(when.getTime())) {
			result = context.getString(R.string.common_datetime_today);
		}
		else if (cur.get(Calendar.YEAR) == whenCal.get(Calendar.YEAR) &&
				cur.get(Calendar.MONTH) == whenCal.get(Calendar.MONTH) &&
				cur.get(Calendar.DAY_OF_YEAR) == whenCal.get(Calendar.DAY_OF_YEAR) + 1) {
			result = context.getString(R.string.common_datetime_yesterday);
		}
		else{
			result = getWeakFormat(context).format(when);
		}
		return result;
	}
	
	public static String formatMonthThisYear(Context context, Date when){
		return getMonthFormat(context).format(when);
	}

	public static String formatThisYear(Context context, Date when){
		return getMonthDayFormat(context).format(when);
	}
	
	public static String formatMonthYear(Context context, Date when) {
		return getYearMonthFormat(context).format(when);
	}
	
	public static String formatYear(Context context, Date when) {
		return getYearMonthDayFormat(context).format(when);
	}

	public static boolean isToday(long when){
		return android.text.format.DateUtils.isToday(when);
	}
	
	/**
	 * The window runs from the Saturday before this week to this week's Saturday, both at the
	 * current time of day and both ends inclusive. DAY_OF_WEEK is 1 for Sunday through 7 for
	 * Saturday, so on a Wednesday (dt=4) the end is now plus 3 days and the start is now minus 4
	 * days.
	 */
	public static boolean isInWeeks(Date when) {
		Calendar cur = Calendar.getInstance();

		int dt = cur.get(Calendar.DAY_OF_WEEK);
		/* 本周六 */
		cur.add(Calendar.DAY_OF_YEAR, 7 - dt);
		long weakBeginTime = cur.getTimeInMillis();
		// Resets to now so the second offset counts from today rather than from the Saturday just
		// computed.
		cur.setTimeInMillis(System.currentTimeMillis());
		/* 上周六 */
		cur.add(Calendar.DAY_OF_YEAR, -dt);
		long currentWeakBeginTime = cur.getTimeInMillis();

		long t = when.getTime();
		return t >= currentWeakBeginTime && t <= weakBeginTime;
	}
	
	/**
	 * A null now is replaced by the current time; when must not be null.
	 */
	public static boolean isThisYear(Calendar now, Calendar when){
		now = now == null ? Calendar.getInstance() : now;
		return now.get(Calendar.YEAR) == when.get(Calendar.YEAR);
	}

	/**
	 * 获取时间当前时间所属日期的开始事件的GMT毫秒式，考虑了时区。
	 * 例如：
		传入: 2012-9-3 18:13:05.890
		返回: 2012-9-3 0:0:0.000
		传入: 2012-9-3 5:15:15.150
		返回: 2012-9-3 0:0:0.000
		传入: 1987-6-8 7:7:7.777
		返回: 1987-6-8 0:0:0.000
		
		注意：东8区时，2012-9-3 0:0:0.000的GMT毫秒值为1346601600000L
	 * @param timeMillis GMT毫秒
	 */
    public static long getBeginTimeMillisOfDay(long timeMillis){
    	long result = 0;
    	// The raw offset excludes any daylight-saving shift, so the boundaries follow
    	// standard-time midnight.
    	final int zone = TimeZone.getDefault().getRawOffset();
    	long temp = timeMillis + zone;
    	// For non-negative local time, integer division floors to the day start, and subtracting
    	// the offset converts back to GMT.
    	if (temp >= 0) {
	    	result = (temp/MILISECS_PER_DAY)*MILISECS_PER_DAY-zone;
    	}
    	else{
    		// For negative local time, division would truncate toward zero, so the magnitude is
    		// rounded up instead, which floors toward negative infinity. With temp=-1000, v is
    		// about 0.0000116, vl becomes 1, and the result is -86,400,000 minus the offset.
    		final double v = temp*-1.0d/MILISECS_PER_DAY;
    		long vl = (long)v;
    		if(v>vl) vl += 1;
    		result = -vl*MILISECS_PER_DAY - zone;
    	}
    	return result;
    }
    
    /**
	 * 获取时间当前时间所属日期的结束事件的GMT毫秒式，考虑了时区。
	 * 例如：
		传入: 2012-9-3 18:13:05.890
		返回: 2012-9-4 0:0:0.000
		传入: 2012-9-3 5:15:15.150
		返回: 2012-9-4 0:0:0.000
		传入: 1987-6-8 7:7:7.777
		返回: 1987-6-9 0:0:0.000
		
		注意：东8区时，2012-9-4 0:0:0.000的GMT毫秒值为1346688000000L
	 * @param timeMillis GMT毫秒
	 */
    public static long getEndTimeMillisOfDay(long timeMillis){
    	return getBeginTimeMillisOfDay(timeMillis) + MILISECS_PER_DAY;
    }
    
    /**
     * 返回该时间的月份数。
     * @param timeMillis
     */
    public static int getMonthCount(long timeMillis){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        // MONTH is zero-based, so March 2013 gives 2013*12+2 = 24158. Consecutive months always
        // differ by exactly 1, even across a year change.
        return cal.get(Calendar.YEAR)*12 + cal.get(Calendar.MONTH);
    }
}
