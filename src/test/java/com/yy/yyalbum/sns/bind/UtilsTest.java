package com.yy.yyalbum.sns.bind;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

/** Token expiry times written with a trailing Z are UTC, whatever the phone's zone. */
public class UtilsTest {
    @Test
    public void aUtcTimeReadsTheSameInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            assertEquals(86400000L, Utils.dateFromString("1970-01-02T00:00:00.000Z").getTime());
            assertEquals("1970-01-02T00:00:00.000Z", Utils.stringFromDate(new Date(86400000L)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
