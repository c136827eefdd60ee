/*
 * Runs queryMsgFromMsgid against a local MessageServer and checks what lands in the message
 * database. It checks the newest-first page and the older page fetched from the oldest stored
 * msgid. It also checks that a message deleted locally is not stored again when fetched once more.
 * Each test starts from an emptied MessageModel table.
 */
package com.view.ppcs.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.view.ppcs.AppApplication;
import com.view.ppcs.standin.MessageServer;
import com.view.ppcs.util.LuHttpUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * The message list's data path: LuHttpUtil fetches pages from the message server stand-in into the
 * message database, which MessageFragment reads back page by page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuMessageSQLiteOpenHelperTest {
    private static final String DEVID = "BHCC-000001-ABCDE";
    private MessageServer mServer;
    private LuMessageSQLiteOpenHelper mHelper;

    @Before
    public void setUp() throws Exception {
        // With a plain Application configured nothing else sets appContext, and both the helper
        // and queryMsgFromMsgid read it.
        AppApplication.appContext = RuntimeEnvironment.getApplication();
        mServer = new MessageServer(0);
        LuHttpUtil._msg_server_address = mServer.getBaseUrl();
        mHelper = LuMessageSQLiteOpenHelper.getInstance(AppApplication.appContext);
        // getInstance hands back a shared helper whose rows would outlive a test, so the table is
        // emptied to make counts start from zero.
        mHelper.getWritableDatabase().delete("MessageModel", null, null);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Cleared so later tests use the device's own address again.
        LuHttpUtil._msg_server_address = null;
    }

    @Test
    public void pagesGoFromNewestToOlderThanTheLastShown() {
        for (int i = 0; i < 150; i++) {
            // In this test the msgids run from 1 to 150, as the asserts below rely on.
            mServer.addMessage(DEVID, 3, 1);
        }

        JSONArray newest = LuHttpUtil.queryMsgFromMsgid(0L, 3, "123456", DEVID, "http://203.0.113.10:8765/4gcardv/");
        // Type 3 from msgid 0 returns the newest 100 of 150, so the stored first page runs from
        // 150 down to 51, newest first.
        assertEquals(100, newest.length());
        List<LuMessageModel> first = mHelper.queryMessageForDevid(DEVID, LuMessageModel.g_server_msg_query_max_count);
        assertEquals(100, first.size());
        assertEquals(150, first.get(0).msgid);
        assertEquals(51, first.get(99).msgid);
        assertEquals(1, first.get(0).picArr.size());

        // MessageFragment.loadMoreOldMessage: ask the server for what is older than the oldest stored.
        long oldest = mHelper.lastMessageForDevid(DEVID);
        // The oldest stored msgid is 51, the lower end of the first page.
        assertEquals(51, oldest);
        JSONArray older = LuHttpUtil.queryMsgFromMsgid(oldest, 1, "123456", DEVID, "http://203.0.113.10:8765/4gcardv/");
        // Type 1 from 51 returns the 50 older messages, msgids 50 down to 1, so all 150 are now
        // stored.
        assertEquals(50, older.length());
        assertEquals(50, mHelper.msgCountForDevid(DEVID, 51));

        // Paging from 51 reads the 50 older rows back, newest first, from 50 down to 1.
        List<LuMessageModel> page = mHelper.queryMsgForDevid(DEVID, LuMessageModel.g_server_msg_query_max_count, 51);
        assertEquals(50, page.size());
        assertEquals(50, page.get(0).msgid);
        assertEquals(1, page.get(49).msgid);
    }

    @Test
    public void deletedMessageStaysDeletedAfterReload() {
        for (int i = 0; i < 3; i++) {
            mServer.addMessage(DEVID, 3, 1);
        }
        LuHttpUtil.queryMsgFromMsgid(0L, 3, "123456", DEVID, "http://203.0.113.10:8765/4gcardv/");
        List<LuMessageModel> before = mHelper.queryMessageForDevid(DEVID, 100);
        LuMessageModel deleted = before.get(0);
        // Deletes the newest of the three from the database only.
        mHelper.deleteMessages(Collections.singletonList(deleted));

        // The server still has it: a pull-to-refresh fetches it again.
        LuHttpUtil.queryMsgFromMsgid(0L, 3, "123456", DEVID, "http://203.0.113.10:8765/4gcardv/");
        List<LuMessageModel> after = mHelper.queryMessageForDevid(DEVID, 100);
        // The refetch returns all three, yet only two are stored, because the deleted msgid is not
        // inserted again.
        assertEquals(2, after.size());
        for (LuMessageModel model : after) {
            assertFalse(model.msgid == deleted.msgid);
        }
    }
}
