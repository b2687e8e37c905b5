package com.welbelor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 date-times as the API sends and takes them, e.g. "2014-03-05T10:00:00Z",
 * "2014-03-05T10:00:00.123-05:00" or "2014-03-05T10:00:00+0100".
 */
public class ISO8601DateParser {

	/**
	 * Groups: 1 to 3 are the date, 4 and 5 hour and minute, 6 seconds, 7 the fraction, 8 the zone.
	 * A space may stand for T, and whitespace may precede the zone.
	 */
	private static final Pattern FORMAT = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	/**
	 * Seconds, fraction and zone are optional; a time without a zone is taken as UTC.
	 */
	public static Date parse(String text) throws ParseException {
		Matcher m = FORMAT.matcher(text.trim());
		if (!m.matches()) {
			throw new ParseException("Not an ISO 8601 date-time: " + text, 0);
		}
		String zone = m.group(8);
		// Zones become ±HH:MM for the GMT zone id: "+01" gives "+01:00", "+0100" gives "+01:00".
		if (zone == null || zone.equals("Z")) {
			zone = "+00:00";
		} else if (zone.length() == 3) {
			zone += ":00";
		} else if (zone.indexOf(':') < 0) {
			zone = zone.substring(0, 3) + ":" + zone.substring(3);
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT" + zone), Locale.US);
		// Clearing drops the current time's milliseconds, so a time without a fraction has 0 ms.
		c.clear();
		// Calendar months count from 0, hence the minus one.
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		if (m.group(7) != null) {
			// The fraction is read as milliseconds: ".5" is 500, ".123456" is 123.
			c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
		}
		return c.getTime();
	}

	/**
	 * UTC with milliseconds, e.g. "2014-03-05T10:00:00.123Z", so parse gives back the same Date.
	 */
	public static String toString(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
