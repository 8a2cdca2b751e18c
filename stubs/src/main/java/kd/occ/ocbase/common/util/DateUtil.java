/*
 * Replacement of the base library's DateUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Date helpers in the system time zone; "now" is the host's ({@link TimeServiceHelper#now()}).
 */
public class DateUtil {

	/** A date as a local date-time; null for null. */
	public static LocalDateTime date2Local(Date date) {
		return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	/**
	 * Parses a date text with a pattern, for example "2024-1-31 00:00:00" with
	 * "yyyy-MM-dd HH:mm:ss".
	 *
	 * @param text    the text
	 * @param pattern the SimpleDateFormat pattern
	 * @return the date
	 */
	public static Date formatDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date of pattern " + pattern + ": " + text, e);
		}
	}

	/** A date as "yyyy-MM-dd HH:mm:ss". */
	public static String getDateTimeFormat(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** Today at 00:00. */
	public static Date getNowDate() {
		LocalDate today = date2Local(TimeServiceHelper.now()).toLocalDate();
		return Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
