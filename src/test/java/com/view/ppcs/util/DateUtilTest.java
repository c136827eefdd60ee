package com.view.ppcs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

/** Message times, file names and the cloud timeline go through DateUtil both ways. */
public class DateUtilTest {

    @Test
    public void parsesWhatItFormats() {
        String text = DateUtil.parseDateToStr(new Date(1720661400000L), "yyyy-MM-dd HH:mm:ss");
        Date date = DateUtil.parseStrToDate(text, "yyyy-MM-dd HH:mm:ss");
        assertEquals(1720661400000L, date.getTime());
        assertEquals(text, DateUtil.getDateToString(date.getTime(), "yyyy-MM-dd HH:mm:ss"));
    }
}
