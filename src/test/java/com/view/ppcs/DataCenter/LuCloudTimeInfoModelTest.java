/*
 * Checks that LuCloudTimeInfoModel.init turns the clock strings of a JSON recording into seconds
 * since midnight and a dated start string, and that it keeps the millisecond timestamp as the
 * start time.
 */
package com.view.ppcs.DataCenter;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The cloud timeline places each recording by the seconds of the day that init reads. */
public class LuCloudTimeInfoModelTest {

    private static LuCloudTimeInfoModel parse(String begin, String end) throws Exception {
        JSONObject obj = new JSONObject()
                .put("time_begin", begin).put("time_end", end)
                .put("timestamp_begin", 1700000000000L).put("timestamp_end", 1700000060000L);
        LuCloudTimeInfoModel model = new LuCloudTimeInfoModel();
        model.init(obj, "2024-07-11");
        return model;
    }

    @Test
    public void readsSecondsOfTheDay() throws Exception {
        LuCloudTimeInfoModel model = parse("01:02:03", "01:03:04");
        // 01:02:03 gives 1*3600 + 2*60 + 3 = 3723, and the end 01:03:04 gives 3784.
        assertEquals(3723, model.startSecond);
        assertEquals(3784, model.endSecond);
        assertEquals("2024-07-11 01:02:03", model.startTimeStr);
        assertEquals(1700000000000L, model.startTime.getTime());
    }

    @Test
    public void startAfterEndMovesToMidnight() throws Exception {
        // 23:59:00 comes after 00:01:00, so the start is moved to 0 while the end stays at 60.
        LuCloudTimeInfoModel model = parse("23:59:00", "00:01:00");
        assertEquals(0, model.startSecond);
        assertEquals(60, model.endSecond);
        assertEquals("2024-07-11 00:00:00", model.startTimeStr);
    }
}
