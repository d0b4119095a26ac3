/*
 * Tests the static helpers of Utils that read server date strings as instants, show instants in a
 * garage's zone, round and measure times, format numbers and hash text. Each test runs with the
 * JVM default zone set to Asia/Kolkata, and that zone is restored afterwards. A helper that
 * quietly uses the device zone therefore gives a different result. The at helper builds local
 * December 2016 times for the rounding and range tests.
 */
package com.mitetro.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Date, time-zone and number-formatting rules of Utils, plus the request-signing MD5. */
@RunWith(RobolectricTestRunner.class)
public class UtilsDateTest {

    /**
     * The server's date pattern; its strings are read as UTC.
     */
    private static final String SERVER = "dd/MM/yyyy HH:mm:ss";
    private static final String NEW_YORK = "America/New_York";

    /**
     * The zone in force before each test, put back in tearDown so later test classes keep their
     * own default.
     */
    private TimeZone deviceZone;

    /** A device zone that is neither UTC nor the garage's, so a helper using the wrong zone shows. */
    @Before
    public void setUp() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void timestampIsInSeconds() {
        // The call is bounded by whole seconds taken before and after it, so no fixed value is
        // needed.
        long before = System.currentTimeMillis() / 1000;
        long now = Utils.getTimestamp();
        assertTrue(now >= before && now <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void serverDateIsReadAsUtcSecondsPaddedOrNot() {
        // 5 March 2016 09:07:00 UTC is 1457168820 seconds since the epoch. Read in the Kolkata
        // zone, the same text would be 5.5 hours earlier.
        assertEquals(1457168820L, (long) Utils.getTimestamp("05/03/2016 09:07:00"));
        // MessagesChatList builds "d/M/yyyy H:m:00" without zero padding.
        assertEquals(1457168820L, (long) Utils.getTimestamp("5/3/2016 9:7:00"));
    }

    @Test
    public void utcServerDateIsShownInTheGarageZone() {
        // 14:00 UTC on 5 March 2016 is 1457186400000 ms. New York is on standard time then
        // (UTC-5), so it shows 09:00.
        Date winter = Utils.getDateUTCtoTimeZone("05/03/2016 14:00:00", NEW_YORK, SERVER);
        assertEquals(1457186400000L, winter.getTime());
        assertEquals("05/03/2016 09:00", Utils.dateToStringTimezone(winter, "dd/MM/yyyy HH:mm", NEW_YORK));
        // In July New York is on daylight time (UTC-4), so the same 14:00 UTC shows as 10:00; a
        // fixed offset would fail one of the two cases.
        Date summer = Utils.getDateUTCtoTimeZone("05/07/2016 14:00:00", NEW_YORK, SERVER);
        assertEquals("05/07/2016 10:00", Utils.dateToStringTimezone(summer, "dd/MM/yyyy HH:mm", NEW_YORK));
    }

    @Test
    public void zoneDateIsReadAsTheSameInstantAsItsUtcForm() {
        // 09:00 in New York on 5 March is 14:00 UTC, the same instant the reverse helper gives for
        // that UTC text.
        Date local = Utils.getDateTimeZoneToUTC("05/03/2016 09:00:00", NEW_YORK, SERVER);
        assertEquals(Utils.getDateUTCtoTimeZone("05/03/2016 14:00:00", NEW_YORK, SERVER), local);
        assertEquals("05/03/2016 14:00:00", Utils.dateToStringTimezone(local, SERVER, "UTC"));
    }

    @Test
    public void roundsToTheNearestQuarterHourWithZeroSeconds() {
        // 7:29 is nearer 0 than 15, and 7:31 is nearer 15; the seconds count toward the distance
        // and are then set to zero.
        assertEquals(at(31, 10, 0, 0), Utils.getNearestDateMin15Sec0Date(at(31, 10, 7, 29)));
        assertEquals(at(31, 10, 15, 0), Utils.getNearestDateMin15Sec0Date(at(31, 10, 7, 31)));
        // Carries into the next hour and day.
        assertEquals(at(32, 0, 0, 0), Utils.getNearestDateMin15Sec0Date(at(31, 23, 53, 10)));
    }

    @Test
    public void rangeIsADurationLeavingOutZeroParts() {
        Date start = at(31, 10, 0, 0);
        // 51 hours is 2 days 3 hours. The zero minutes part is left out, and a part equal to 1
        // takes the singular, as in the case after next.
        assertEquals("2 days 3 hours", Utils.dateRangeAsString(new Date(start.getTime() + 51 * 3600000L), start));
        assertEquals("45 minutes", Utils.dateRangeAsString(new Date(start.getTime() + 45 * 60000L), start));
        // Here the later date comes first. 5 March 10:00 to 6 March 11:01 is 25 hours 1 minute,
        // that is 1 day 1 hour 1 minute.
        assertEquals("1 day 1 hour 1 minute",
                Utils.dateRangeAsString("06/03/2016 11:01:00", "05/03/2016 10:00:00", SERVER));
        // The 12-hour pattern of FilterAvailableDialog keeps AM/PM apart.
        assertEquals("2 hours 30 minutes", Utils.dateRangeAsString(new Date(start.getTime() + 210 * 60000L),
                new Date(start.getTime() + 60 * 60000L), "MM/dd/yyyy hh:mm:ss a"));
    }

    @Test
    public void customTimePickerTextRoundTripsMinutes() {
        // 1530 minutes is 1 day (1440) plus 1 hour plus 30 minutes, written as days:hours:minutes.
        // Converting the three parts back must give 1530.
        String text = Utils.minutesToCustomTimePicker(1530);
        assertEquals("1:1:30", text);
        String[] parts = text.split(":");
        assertEquals(1530, Utils.customTimePickerTominutes(Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
    }

    @Test
    public void numbersArePaddedButNeverCut() {
        // Pads on the left up to the given width; a number already wider keeps all its digits.
        assertEquals("005", Utils.fillZero(5, 3));
        assertEquals("2016", Utils.fillZero(2016, 2));
        // numericNormalize gives a single-digit number two digits.
        assertEquals("07", Utils.numericNormalize(7));
    }

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        // The first case is the well-known digest of abc. The second input is one non-ASCII
        // character, so it checks that the text is hashed as its UTF-8 bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5("abc"));
        assertEquals("94e9342ecbb1458b6043ecd3bfcbc192", Utils.MD5("\u00f1"));
    }

    /** A time in December 2016 in the device zone (day 32 is 1 January 2017). */
    private static Date at(int day, int hour, int minute, int second) {
        // clear drops the fields, such as milliseconds, that getInstance fills from the current
        // time, so equal arguments give equal Dates. Day 32 rolls over into January because
        // Calendar is lenient by default.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2016, Calendar.DECEMBER, day, hour, minute, second);
        return cal.getTime();
    }
}
