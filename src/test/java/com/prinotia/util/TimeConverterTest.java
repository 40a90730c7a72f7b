/*
 * Checks TimeConverter.easyString on past timestamps just under each unit boundary. For example,
 * one second short of an hour gives 59 minutes, so each case shows the count dropping to the next
 * smaller unit.
 */
package com.prinotia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeConverterTest {

    private static String ago(long millis) {
        return TimeConverter.easyString(System.currentTimeMillis() - millis);
    }

    @Test
    public void easyStringNamesTheLargestWholeUnit() {
        assertEquals("刚刚", ago(59 * TimeConverter.SEC));
        assertEquals("1分钟前", ago(TimeConverter.MIN));
        assertEquals("59分钟前", ago(TimeConverter.HOUR - TimeConverter.SEC));
        assertEquals("23小时前", ago(TimeConverter.DAY - TimeConverter.SEC));
        assertEquals("29天前", ago(TimeConverter.MONTH - TimeConverter.SEC));
        assertEquals("12个月前", ago(TimeConverter.YEAR - TimeConverter.SEC));
        assertEquals("2年前", ago(2 * TimeConverter.YEAR));
    }
}
