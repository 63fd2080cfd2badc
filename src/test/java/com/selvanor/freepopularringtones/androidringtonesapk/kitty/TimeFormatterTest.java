/*
 * Checks that TimeFormatter turns milliseconds into m:ss, or h:mm:ss from one hour on, dropping
 * partial seconds.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesThenHoursAndClampsNegative() {
        assertEquals("0:00", TimeFormatter.format(-1500));
        // 65999 ms is 65 whole seconds, which is 1 minute 5 seconds.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:07", TimeFormatter.format(3607000));
    }
}
