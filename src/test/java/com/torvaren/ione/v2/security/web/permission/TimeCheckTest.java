/*
 * Calls timeCheck/isTimeStampValid without a session, sending millisecond timestamps as strings.
 * The current time passes, a time one day earlier (86400000 ms) fails, a non-numeric string yields
 * false instead of an error, and an empty string is rejected with an error message.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.torvaren.ione.v2.security.web.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeCheckTest {

    @Test
    public void timestampInsideTheWindowIsValid() {
        long now = System.currentTimeMillis();
        assertEquals(Boolean.TRUE, TestServer.call(null, "timeCheck/isTimeStampValid", String.valueOf(now)).result(Boolean.class));
        assertEquals(Boolean.FALSE, TestServer.call(null, "timeCheck/isTimeStampValid", String.valueOf(now - 86400000L)).result(Boolean.class));
        assertEquals(Boolean.FALSE, TestServer.call(null, "timeCheck/isTimeStampValid", "12a").result(Boolean.class));
        assertEquals("{timeStamp} can not be empty !", TestServer.call(null, "timeCheck/isTimeStampValid", "").error());
    }
}
