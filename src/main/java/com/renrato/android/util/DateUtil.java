/*
 * Converts timestamps into Chinese-language display strings. getDateFromString and getTime parse
 * server date strings. getCommentTime turns a Date into a relative label, getLastUpdateTime turns
 * epoch millis into a day-tagged clock time, and getMessageShowTime does the same but skips
 * timestamps too close to the previous one. The three label builders nest the isCurrent* checks
 * year, then month, then day, and print yesterday when the day-of-year gap is one.
 * getMessageShowTime keeps static state in frontMessageDate, which initDate resets.
 */
package com.renrato.android.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * Two minutes in milliseconds; getMessageShowTime returns no label for a timestamp within this
	 * distance of frontMessageDate.
	 */
	private static final int intervalDate = 120000;
	/**
	 * Last timestamp that received a label from getMessageShowTime; static, so it is shared by all
	 * callers until initDate sets it back to 0.
	 */
	public static long frontMessageDate =0;
	/**
	 * Offset in milliseconds added to parsed dates; -1 means not yet set.
	 */
	private static long cacheTime = -1;
	
	/**
	 * Expects yyyy-MM-dd'T'HH:mm:ss.SSS followed by a numeric zone offset such as +0800. Null,
	 * empty or unparseable input returns the current time, so the result is never null.
	 */
	public static Date getDateFromString(String dateString) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Date dateTime = null;
		if (TextUtils.isEmpty(dateString)) {
			dateTime = new Date();
		} else {
			try {
				dateTime = sdf.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
				return new Date();
			}
			// The first successful parse only records cacheTime, taken from a second parse of the
			// same string, and returns the date unshifted; each later parse adds the stored
			// offset.
			if(cacheTime == -1) {
				try {
					Date  trueTime = sdf.parse(dateString);
					cacheTime = trueTime.getTime() - dateTime.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
					return new Date();
				}
			} else {
				dateTime = new Date(dateTime.getTime() + cacheTime);
			}
		}
		return dateTime;
	}
	// 星座列表
	public static final String[] constellationArr = { "WaterCarrier", "Fishes",
			"Ram", "Bull", "Twins", "Crab", "Lion", "Virgin", "Scales",
			"Scorpion", "Archer", "Goat" };

	// 星座分割日
	public static final int[] constellationEdgeDay = { 20, 19, 21, 21, 21, 22,
			23, 23, 23, 23, 22, 22 };

	/**
	 * Calendar.MONTH is 0-based, and constellationEdgeDay[m] is the first day of that month
	 * belonging to constellationArr[m]; earlier days take the previous sign. For 10 January, month
	 * 0 and 10 < 20 give index -1, which falls through to the last entry; for 25 February, 25 >=
	 * 19 keeps index 1.
	 */
	public static String date2Constellation(Calendar time) {
		int month = time.get(Calendar.MONTH);
		int day = time.get(Calendar.DAY_OF_MONTH);
		if (day < constellationEdgeDay[month]) {
			month = month - 1;
		}
		if (month >= 0) {
			return constellationArr[month];
		}
		// default to return 魔羯
		return constellationArr[constellationArr.length - 1];
	}

	
	/**
	 * 是否同年
	 */
	public static boolean isCurrentYear(int toYear, int oldYear) {
		// Each isCurrent* helper compares one field alone; callers nest them year, month, day, so
		// an equal day means the same date only after year and month matched.
		return oldYear == toYear ? true : false;
	}

	/**
	 * 是否同月
	 */
	public static boolean isCurrentMonth(int toMonth, int oldMonth) {
		return oldMonth == toMonth ? true : false;
	}

	/**
	 * 是否同一天
	 */
	public static boolean isCurrentDay(int toDay, int oldDay) {
		return oldDay == toDay ? true : false;
	}

	/**
	 * 是否同一小时
	 */
	public static boolean isCurrentHour(int toHour, int hour) {
		return hour == toHour ? true : false;
	}

	/**
	 * 是否同一分钟
	 */
	public static boolean isCurrentMinute(int toMinute, int minute) {
		return minute == toMinute ? true : false;
	}

	/**
	 * Same minute gives 刚刚 (just now), same hour the minutes elapsed, the previous clock hour the
	 * minutes across the boundary, and earlier hours a whole-hour count. Hours are compared by
	 * clock field, so 10:59 seen at 11:58 gives 59 minutes but seen at 12:00 gives 2 hours.
	 */
	public static String getCommentTime(Date updateTime) {
		StringBuffer sb = new StringBuffer();
		Calendar oldTimeCalendar = Calendar.getInstance();

		oldTimeCalendar.setTime(updateTime);
		int year = oldTimeCalendar.get(Calendar.YEAR);
		int month = oldTimeCalendar.get(Calendar.MONTH) + 1;
		int day = oldTimeCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = oldTimeCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = oldTimeCalendar.get(Calendar.MINUTE);

		Calendar todayTimeCalendar = Calendar.getInstance();
		todayTimeCalendar.setTimeInMillis(System.currentTimeMillis());
		int toYear = todayTimeCalendar.get(Calendar.YEAR);
		int toMonth = todayTimeCalendar.get(Calendar.MONTH) + 1;
		int toDay = todayTimeCalendar.get(Calendar.DAY_OF_MONTH);
		int toHour = todayTimeCalendar.get(Calendar.HOUR_OF_DAY);
		int toMinute = todayTimeCalendar.get(Calendar.MINUTE);
		if (isCurrentYear(toYear, year)) {
			if (isCurrentMonth(toMonth, month)) {
				if (isCurrentDay(toDay, day)) {

					if (isCurrentHour(toHour, hour)) {
						if (isCurrentMinute(toMinute, minute)) {
							sb.append("刚刚");
						} else {
							sb.append(toMinute - minute).append("分前");
						}
					} else if (isCurrentHour(toHour, hour + 1)) {
						// For an old time of 10:50 seen at 11:05 this gives 5 + 60 - 50 = 15
						// minutes.
						sb.append(toMinute + 60 - minute).append("分前");
					} else {
						sb.append(toHour - hour).append("小时前");
					}
				} else {
					// A day-of-year gap of exactly one prints 昨天 (yesterday); any other gap prints
					// month and day.
					if ((todayTimeCalendar.get(Calendar.DAY_OF_YEAR) - oldTimeCalendar
							.get(Calendar.DAY_OF_YEAR)) == 1) {
						sb.append("昨天");
					} else {
						sb.append(month).append("月").append(day).append("日");
					}

				}
			} else {
				// The month changed but the year did not, so the last day of one month seen on the
				// first of the next still reads yesterday.
				if ((todayTimeCalendar.get(Calendar.DAY_OF_YEAR) - oldTimeCalendar
						.get(Calendar.DAY_OF_YEAR)) == 1) {
					sb.append("昨天");
				} else {
					sb.append(month).append("月").append(day).append("日");
				}

			}
		} else {
			// A different year always prints the full date, even one day after the turn of the
			// year.
			sb.append(year).append("年").append(month).append("月").append(day)
					.append("日");
		}
		return sb.toString();
	}

	/**
	 * Prefixes a 24-hour time with 今天 (today), 昨天 (yesterday), month and day, or the full date,
	 * using the same checks as getCommentTime. Hour and minute are zero-padded, so 7:05 prints
	 * 07:05, while month and day are not.
	 */
	public static String getLastUpdateTime(long messageDate) {

		StringBuffer sb = new StringBuffer();
		Calendar oldTimeCalendar = Calendar.getInstance();

		oldTimeCalendar.setTimeInMillis(messageDate);
		int year = oldTimeCalendar.get(Calendar.YEAR);
		int month = oldTimeCalendar.get(Calendar.MONTH) + 1;
		int day = oldTimeCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = oldTimeCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = oldTimeCalendar.get(Calendar.MINUTE);

		Calendar todayTimeCalendar = Calendar.getInstance();
		todayTimeCalendar.setTimeInMillis(System.currentTimeMillis());
		int toYear = todayTimeCalendar.get(Calendar.YEAR);
		int toMonth = todayTimeCalendar.get(Calendar.MONTH) + 1;
		int toDay = todayTimeCalendar.get(Calendar.DAY_OF_MONTH);
		if (isCurrentYear(toYear, year)) {
			if (isCurrentMonth(toMonth, month)) {
				if (isCurrentDay(toDay, day)) {
					// The four branches of each label differ only in prepending 0 to an hour or
					// minute below 10.
					if (hour > 9) {
						if (minute > 9) {
							sb.append("今天").append(" ").append(hour).append(":")
									.append(minute);
						} else {
							sb.append("今天").append(" ").append(hour).append(":")
									.append(0).append(minute);
						}
					} else {
						if (minute > 9) {
							sb.append("今天").append(" ").append(0).append(hour)
									.append(":").append(minute);
						} else {
							sb.append("今天").append(" ").append(0).append(hour)
									.append(":").append(0).append(minute);
						}
					}
				} else {
					if ((todayTimeCalendar.get(Calendar.DAY_OF_YEAR) - oldTimeCalendar
							.get(Calendar.DAY_OF_YEAR)) == 1) {
						if (hour > 9) {
							if (minute > 9) {
								sb.append("昨天").append(" ").append(hour)
										.append(":").append(minute);
							} else {
								sb.append("昨天").append(" ").append(hour)
										.append(":").append(0).append(minute);
							}
						} else {
							if (minute > 9) {
								sb.append("昨天").append(" ").append(0).append(hour)
										.append(":").append(minute);
							} else {
								sb.append("昨天").append(" ").append(0).append(hour)
										.append(":").append(0).append(minute);
							}
						}
					} else {
						if (hour > 9) {
							if (minute > 9) {
								sb.append(month).append("月").append(day).append("日")
										.append(" ").append(hour).append(":")
										.append(minute);
							} else {
								sb.append(month).append("月").append(day).append("日")
										.append(" ").append(hour).append(":")
										.append(0).append(minute);
							}
						} else {
							if (minute > 9) {
								sb.append(month).append("月").append(day).append("日")
										.append(" ").append(0).append(hour)
										.append(":").append(minute);
							} else {
								sb.append(month).append("月").append(day).append("日")
										.append(" ").append(0).append(hour)
										.append(":").append(0).append(minute);
							}
						}
					}

				}
			} else {
				if ((todayTimeCalendar.get(Calendar.DAY_OF_YEAR) - oldTimeCalendar
						.get(Calendar.DAY_OF_YEAR)) == 1) {
					if (hour > 9) {
						if (minute > 9) {
							sb.append("昨天").append(" ").append(hour).append(":")
									.append(minute);
						} else {
							sb.append("昨天").append(" ").append(hour).append(":")
									.append(0).append(minute);
						}
					} else {
						if (minute > 9) {
							sb.append("昨天").append(" ").append(0).append(hour)
									.append(":").append(minute);
						} else {
							sb.append("昨天").append(" ").append(0).append(hour)
									.append(":").append(0).append(minute);
						}
					}
				} else {
					if (hour > 9) {
						if (minute > 9) {
							sb.append(month).append("月").append(day).append("日")
									.append(" ").append(hour).append(":")
									.append(minute);
						} else {
							sb.append(month).append("月").append(day).append("日")
									.append(" ").append(hour).append(":")
									.append(0).append(minute);
						}
					} else {
						if (minute > 9) {
							sb.append(month).append("月").append(day).append("日")
									.append(" ").append(0).append(hour)
									.append(":").append(minute);
						} else {
							sb.append(month).append("月").append(day).append("日")
									.append(" ").append(0).append(hour)
									.append(":").append(0).append(minute);
						}
					}
				}
			}
		} else {
			if (hour > 9) {
				if (minute > 9) {
					sb.append(year).append("年").append(month).append("月").append(day)
							.append("日").append(" ").append(hour).append(":")
							.append(minute);
				} else {
					sb.append(year).append("年").append(month).append("月").append(day)
							.append("日").append(" ").append(hour).append(":")
							.append(0).append(minute);
				}
			} else {
				if (minute > 9) {
					sb.append(year).append("年").append(month).append("月").append(day)
							.append("日").append(" ").append(0).append(hour)
							.append(":").append(minute);
				} else {
					sb.append(year).append("年").append(month).append("月").append(day)
							.append("日").append(" ").append(0).append(hour)
							.append(":").append(0).append(minute);
				}
			}
		}
		return sb.toString();
	}
	/**
	 * After this reset, the next getMessageShowTime call compares against 0 and labels any
	 * timestamp more than two minutes past the epoch.
	 */
	public static void initDate(){
		frontMessageDate=0;
	}
	/**
	 * The reference moves only on labelled calls: messages at 0, 60, 120 and 180 seconds give a
	 * label, null, null (a gap of exactly 120000 is not greater) and a label. Synchronized so the
	 * check and update of frontMessageDate run as one step for callers of this method.
	 */
	public static synchronized String getMessageShowTime(long messageDate) {

		if(Math.abs(messageDate-frontMessageDate)>intervalDate){
			frontMessageDate=messageDate;
		} else {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Calendar oldTimeCalendar = Calendar.getInstance();

		oldTimeCalendar.setTimeInMillis(messageDate);
		int year = oldTimeCalendar.get(Calendar.YEAR);
		int month = oldTimeCalendar.get(Calendar.MONTH) + 1;
		int day = oldTimeCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = oldTimeCalendar.get(Calendar.HOUR_OF_DAY);
		// Minute is padded as a string, so minute 5 becomes 05.
		String minute = (oldTimeCalendar.get(Calendar.MINUTE) < 10 ? "0" : "") + oldTimeCalendar.get(Calendar.MINUTE);

		Calendar todayTimeCalendar = Calendar.getInstance();
		todayTimeCalendar.setTimeInMillis(System.currentTimeMillis());
		int toYear = todayTimeCalendar.get(Calendar.YEAR);
		int toMonth = todayTimeCalendar.get(Calendar.MONTH) + 1;
		int toDay = todayTimeCalendar.get(Calendar.DAY_OF_MONTH);
		if (isCurrentYear(toYear, year)) {
			if (isCurrentMonth(toMonth, month)) {
				if (isCurrentDay(toDay, day)) {

					// The hour is not zero-padded here, unlike getLastUpdateTime.
					sb.append("今天").append(" ").append(hour).append(":")
							.append(minute);

				} else {
					if ((todayTimeCalendar.get(Calendar.DAY_OF_YEAR) - oldTimeCalendar
							.get(Calendar.DAY_OF_YEAR)) == 1) {
						sb.append("昨天").append(" ").append(hour).append(":")
								.append(minute);
					} else {
						sb.append(month).append("月").append(day).append("日")
								.append(" ").append(hour).append(":")
								.append(minute);

					}

				}
			} else {
				if ((todayTimeCalendar.get(Calendar.DAY_OF_YEAR) - oldTimeCalendar
						.get(Calendar.DAY_OF_YEAR)) == 1) {

					sb.append("昨天").append(" ").append(hour).append(":")
							.append(minute);
				} else {
					sb.append(month).append("月").append(day).append("日")
							.append(" ").append(hour).append(":")
							.append(minute);
				}
			}
		} else {
			sb.append(year).append("年").append(month).append("月").append(day)
					.append("日").append(" ").append(hour).append(":")
					.append(minute);
		}

		return sb.toString();
	}
	
	/**
	 * Formats in the device's default time zone, without the year when time is true; an
	 * unparseable string comes back unchanged.
	 */
	public static String getTime(String dateString, boolean time) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Date d = null;
		try {
			d = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
			return dateString;
		}
		SimpleDateFormat ft = new SimpleDateFormat("yyyy年MM月dd日HH:mm");
		if (time) {
			ft = new SimpleDateFormat("MM月dd日HH:mm");
		}
		dateString = ft.format(d);
		
		return dateString;
	}
}
