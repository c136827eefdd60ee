/*
 * Puts one message with one picture into the message database, then opens the picture preview with
 * the extras MessageFragment passes. It confirms the delete in the dialog and checks three things:
 * the message is gone, MessageFragment.didDeleteMsg is set, and the preview is finishing. The
 * static flag is cleared before the activity is built, so a true value can come only from this
 * delete.
 */
package com.view.ppcs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.Adapter.LuMessageModel;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.R;
import com.view.ppcs.fragment.MessageFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Deleting from a message's picture preview removes the message and makes MessageFragment reload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuLocalImagePreviewActivityTest {

    @Test
    public void deleteRemovesTheShownMessage() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        String devid = "BHCC-000003-ABCDE";
        // The id 7 and the fileurl are repeated in the intent's fileidArray and dataArray below,
        // so the one picture shown belongs to this message.
        JSONObject json = new JSONObject().put("name", 3).put("deviceid", devid).put("createtime", "2024-07-11 09:30:00")
                .put("lat", 0.0).put("lon", 0.0).put("id", 7L)
                .put("list", new JSONArray().put(new JSONObject().put("fileurl", "/sdcard/none/7_0.png")));
        LuMessageSQLiteOpenHelper helper = LuMessageSQLiteOpenHelper.getInstance(ctx);
        helper.insertMessages(Collections.singletonList(new LuMessageModel(ctx, json, devid)));

        // As MessageFragment.itemClickedAction opens it.
        Intent intent = new Intent(ctx, LuLocalImagePreviewActivity.class);
        intent.putExtra("index", 0);
        intent.putStringArrayListExtra("dataArray", new ArrayList<>(Collections.singletonList("/sdcard/none/7_0.png")));
        intent.putStringArrayListExtra("fileidArray", new ArrayList<>(Collections.singletonList("7")));
        MessageFragment.didDeleteMsg = false;
        LuLocalImagePreviewActivity activity = Robolectric.buildActivity(LuLocalImagePreviewActivity.class, intent).setup().get();

        // right_tv opens a confirmation dialog. The latest dialog shown is taken to be it, and its
        // positive button confirms the delete.
        activity.findViewById(R.id.right_tv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work so anything the delete posts has happened before the
        // asserts.
        ShadowLooper.idleMainLooper();

        // A limit of 100 is far above the single inserted row, so a size of 0 means the row was
        // removed, not cut off by the limit.
        assertEquals(0, helper.queryMessageForDevid(devid, 100).size());
        assertTrue(MessageFragment.didDeleteMsg);
        assertTrue(activity.isFinishing());
    }
}
