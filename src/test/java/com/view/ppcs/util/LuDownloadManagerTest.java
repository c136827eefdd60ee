/*
 * Serves one random 300 KiB clip from a loopback HTTP server and drives the shared
 * LuDownloadManager against it. A plain download must end in the target file and a database
 * record. A download cancelled mid-transfer must leave nothing behind. Two streamed downloads hand
 * their bytes to a player callback. States the manager reports through its callback are collected
 * in a list that the tests poll, and a latch lets one request stall after its first part so a
 * cancel can land while the transfer is open.
 */
package com.view.ppcs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Cloud files fetched over HTTP from a loopback server, to a file or to a player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuDownloadManagerTest {

    private final byte[] clip = new byte[300 * 1024];
    /**
     * Stays shut until the test or tearDown releases it; requests with a query wait on it before
     * sending their second part.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written from the manager's threads and read by the test thread, hence a thread-safe list.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private Context context;
    private HttpServer server;
    private LuDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Seeded with 7 so every run serves the same bytes.
        new Random(7).nextBytes(clip);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip", exchange -> {
            // The full length is announced up front. The first 40960 bytes are then flushed, so
            // the client sees data and can report downloading while the rest is still held back.
            exchange.sendResponseHeaders(200, clip.length);
            OutputStream out = exchange.getResponseBody();
            out.write(clip, 0, 40960);
            out.flush();
            if (exchange.getRequestURI().getQuery() != null) { // "?slow": the rest waits
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            out.write(clip, 40960, clip.length - 40960);
            out.close();
        });
        server.start();
        // The manager is a shared instance, so tearDown cancels its downloads and removes the
        // callback to keep one test's work from reaching the next.
        manager = LuDownloadManager.getInstance(context);
        manager.setInterface(new LuDevFileManager.LuDevFileManagerCallback() {
            public void updateDownloadState(int state, float progress, String fileID, int position) {
                states.add(state);
            }
        });
    }

    @After
    public void tearDown() {
        manager.cancelAllDownload();
        manager.setInterface(null);
        // Releasing the latch lets any stalled handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private LuDevFileManager.LuDevFileModel cloudFile(int id, String query) throws Exception {
        // Begin and end times step by 60 s per id with 30 s between them, so id 1 gives 1700000060
        // to 1700000090 and each file is distinct.
        JSONObject json = new JSONObject().put("file_id", id).put("file_size", clip.length)
                .put("file_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/clip" + query)
                .put("timestamp_begin", 1700000000L + id * 60).put("timestamp_end", 1700000030L + id * 60);
        LuDevFileManager.LuDevFileModel model = new LuDevFileManager.LuDevFileModel();
        model.initWithCloudRulerJson(context, json, "9123456ABCDE");
        return model;
    }

    /**
     * Polls at most 250 times 20 ms, about 5 s, and returns quietly on timeout, so the assertions
     * that follow report the failure.
     */
    private void waitForState(int state) throws InterruptedException {
        for (int i = 0; i < 250 && !states.contains(state); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void finishedFileIsRenamedAndRecordedAsCloudFile() throws Exception {
        LuDevFileManager.LuDevFileModel model = cloudFile(1, "");
        manager.download(model);
        waitForState(LuDevFileManager.LuDownloadState_succeed);

        assertArrayEquals(clip, Files.readAllBytes(new File(model.targetPath).toPath()));
        assertFalse(new File(model.tempPath).exists());
        // A finished cloud download is expected to be stored with file type 2.
        assertEquals(2, LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(model.fileID).filetype);
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        LuDevFileManager.LuDevFileModel model = cloudFile(2, "?slow");
        manager.download(model);
        // Waiting for downloading makes sure the cancel hits an open transfer, not one that has
        // yet to start.
        waitForState(LuDevFileManager.LuDownloadState_downloading);
        manager.cancel(model);
        // The stalled response is let go only after the cancel, and the sleep gives the manager's
        // thread time to act on the cancel and clean up.
        release.countDown();
        Thread.sleep(300);

        assertEquals(LuDevFileManager.LuDownloadState_none, model.downloadState);
        assertFalse(new File(model.tempPath).exists());
        assertFalse(new File(model.targetPath).exists());
        assertNull(LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(model.fileID));
    }

    @Test
    public void streamGoesToThePlayerUntilItRefuses() throws Exception {
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        final List<Boolean> ends = new CopyOnWriteArrayList<>();
        LuDevFileManager.LuDevFileModel whole = cloudFile(3, "");
        whole.mInterface = (data, length, didFinish) -> {
            if (didFinish) {
                ends.add(true);
            } else {
                got.write(data, 0, length);
            }
            return true;
        };
        LuDevFileManager.LuDevFileModel refused = cloudFile(4, "");
        // Refuses the first chunk; ends must then hold a single false, so no further data or
        // finish call reaches this player.
        refused.mInterface = (data, length, didFinish) -> {
            ends.add(false);
            return false;
        };
        manager.download(refused);
        manager.download(whole);
        for (int i = 0; i < 250 && !ends.contains(true); i++) {
            Thread.sleep(20);
        }

        assertArrayEquals(clip, got.toByteArray());
        // This order relies on refused being started first, so its refusal is recorded before
        // whole finishes.
        assertEquals("[false, true]", ends.toString());
        assertFalse(new File(whole.targetPath).exists());
        // Streamed downloads leave no target file and send nothing to the manager's state
        // callback.
        assertTrue(states.isEmpty());
    }
}
