/*
 * Formats a past millisecond timestamp as a Chinese relative-time label, picking the first unit
 * from minute up to year that the elapsed time stays below.
 */
package com.prinotia.util;

public class TimeConverter {
	public static final long SEC = 1000;
	public static final long MIN = SEC * 60;
	public static final long HOUR = MIN * 60;
	public static final long DAY = HOUR * 24;
	/**
	 * Months are a fixed 30 days and years 365 days.
	 */
	public static final long MONTH = DAY * 30;
	public static final long YEAR = DAY * 365;

	public static final String easyString(long time){
		long duration = System.currentTimeMillis() - time;
		String ret;
		if(duration < MIN){
			ret="刚刚";
		}else if(duration < HOUR){
			ret = (duration/MIN) + "分钟前";
		}else if(duration < DAY){
			ret = (duration/HOUR) + "小时前";
		}else if(duration < MONTH){
			ret = (duration/DAY) + "天前";
		}else if(duration < YEAR){
			// For example, 45 days ago gives 45 / 30 = 1, producing "1个月前".
			ret = (duration/MONTH) + "个月前";
		}else{
			ret = (duration/YEAR) + "年前";
		}
		return ret;
	}
}
