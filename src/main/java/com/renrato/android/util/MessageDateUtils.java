/*
 * Turns a message timestamp into a short Chinese date string relative to now. Today's date and
 * both Calendars live in singleton fields, so getMessageShowTime refreshes them on each call and
 * is synchronized because every caller shares them.
 */
package com.renrato.android.util;

import java.util.Calendar;

public class MessageDateUtils 
{
	private static MessageDateUtils dateUtils=new MessageDateUtils();
	
	public static MessageDateUtils getInstance()
	{
		return dateUtils;
	}
	
	private int toYear;
	private int toMonth;
	private int toDay;
	
	private MessageDateUtils()
	{
	}
	
	/*
	 * 当前的日期
	 */
	public void getCurrentTime()
	{
		// Must run before the int-argument isCurrent checks, which compare against the fields set
		// here. The month is stored 1-based to match getMessageShowTime.
		todayTime=Calendar.getInstance();
		todayTime.setTimeInMillis(System.currentTimeMillis());
		toYear=todayTime.get(Calendar.YEAR);
		toMonth=todayTime.get(Calendar.MONTH)+1;
		toDay=todayTime.get(Calendar.DAY_OF_MONTH);
	}
	
	
	private Calendar todayTime;
	private Calendar oldTime;

	/*
	 * 获得消息显示的时间
	 */
	public synchronized String getMessageShowTime(long date)
	{
		// Zero means there is no time and gives an empty string.
		if(date==0)
			return "";
		getCurrentTime();
		StringBuffer buffer=new StringBuffer();
		
		oldTime=Calendar.getInstance();
		oldTime.setTimeInMillis(date);
		
		int year=oldTime.get(Calendar.YEAR);
		int month=oldTime.get(Calendar.MONTH)+1;
		int day=oldTime.get(Calendar.DAY_OF_MONTH);
		int hour=oldTime.get(Calendar.HOUR_OF_DAY);
		int minite=oldTime.get(Calendar.MINUTE);

		if(isCurrentYear(year))
		{
			if(isCurrentMonth(month)&&isCurrentDay(day))
			{
				// Today gives hour and minute with no zero padding, so 09:05 becomes 9时5分. Another
				// day this year gives month and day, for example 3月7日.
				buffer.append(hour).append("时").append(minite).append("分");
			}
			else
			{
				buffer.append(month).append("月").append(day).append("日");
			}
		}
		else
		{
			buffer.append(year).append("年").append(month).append("月").append(day).append("日");
		}
		return buffer.toString();
	}
	
	/*
	 * 是否是当前的年份
	 */
	public boolean isCurrentYear()
	{
		// The no-argument checks read todayTime and oldTime, so they work only after
		// getMessageShowTime has set both.
		int year=todayTime.get(Calendar.YEAR);
		int oldyear=oldTime.get(Calendar.YEAR);
		return year==oldyear;
	}
	public boolean isCurrentYear(int oldYear)
	{
		return oldYear==toYear;
	}
	
	/*
	 * 是否是当前的月份
	 */
	public boolean isCurrentMonth()
	{
		int month=todayTime.get(Calendar.MONTH);
		int oldMonth=oldTime.get(Calendar.MONTH);
		return month==oldMonth&&isCurrentYear();
	}	
	public boolean isCurrentMonth(int oldMonth)
	{
		return oldMonth==toMonth;
	}
	
	/*
	 * 是否是当前的日期
	 */
	public boolean isCurrentDay()
	{
		int day=todayTime.get(Calendar.DAY_OF_MONTH);
		int oldDay=oldTime.get(Calendar.DAY_OF_MONTH);
		return day==oldDay&&isCurrentMonth();
	}
	public boolean isCurrentDay(int oldDay)
	{
		return oldDay==toDay;
	}
	
	public boolean isCurrentWeek()
	{
		int week=todayTime.get(Calendar.WEEK_OF_MONTH);
		int oldWeek=oldTime.get(Calendar.WEEK_OF_MONTH);
		return week==oldWeek&&isCurrentMonth();
	}	
}
