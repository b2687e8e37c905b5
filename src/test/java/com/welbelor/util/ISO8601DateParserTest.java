package com.welbelor.util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class ISO8601DateParserTest {
	// 2014-03-05T10:00:00Z
	private static final long MARCH_5_10H = 1394013600000L;

	@Test
	public void parsesUtcOffsetsAndFractions() throws ParseException {
		assertEquals(MARCH_5_10H, ISO8601DateParser.parse("2014-03-05T10:00:00Z").getTime());
		// -05:00 is five hours behind UTC, so 05:00 local is 10:00Z.
		assertEquals(MARCH_5_10H, ISO8601DateParser.parse("2014-03-05T05:00:00-05:00").getTime());
		assertEquals(MARCH_5_10H, ISO8601DateParser.parse("2014-03-05T11:00:00+0100").getTime());
		// ".5" is half a second (500 ms), not 5 ms.
		assertEquals(MARCH_5_10H + 500, ISO8601DateParser.parse("2014-03-05T10:00:00.5Z").getTime());
	}

	@Test
	public void toStringRoundTrips() throws ParseException {
		Date date = new Date(MARCH_5_10H + 123);
		// Output is always UTC with three fraction digits and a Z.
		assertEquals("2014-03-05T10:00:00.123Z", ISO8601DateParser.toString(date));
		assertEquals(date, ISO8601DateParser.parse(ISO8601DateParser.toString(date)));
	}

	@Test(expected = ParseException.class)
	public void rejectsOtherText() throws ParseException {
		ISO8601DateParser.parse("yesterday");
	}
}
