/*
 * Encodes a short MP4 into the app's video folder with jcodec. It then builds an album entry for
 * the clip the way a finished recording is stored. The test checks that the entry reports the
 * clip's length and a JPEG thumbnail taken from its first frame. Native graphics mode is used so
 * the thumbnail decodes to real pixels whose colour can be checked.
 */
package com.view.ppcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.view.ppcs.DataCenter.LuLocalFileModel;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A recording saved to the album gets its length and a thumbnail of its first frame from FileUtil.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUtilTest {

    @Test
    public void albumVideoGetsItsLengthAndFirstFrame() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        // The clip is written straight into the folder FileUtil reports for videos, so the album
        // model reads it from where the app keeps recordings.
        String path = FileUtil.getVideoPath(ctx) + "record.mp4";
        // 10 red frames at 5 fps: two seconds.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(path), 5);
        for (int i = 0; i < 10; i++) {
            // Each frame gets a fresh 64x48 picture; the thumbnail is later expected to keep this
            // 64-pixel width.
            Picture pic = Picture.create(64, 48, ColorSpace.RGB);
            byte[] data = pic.getPlaneData(0);
            // RGB plane data holds three interleaved bytes per pixel, so each step of 3 fills one
            // pixel.
            for (int p = 0; p < data.length; p += 3) {
                // jcodec keeps 8-bit samples as signed bytes offset by 128, so 127 is full
                // intensity and -128 is none, giving pure red.
                data[p] = 127;
                data[p + 1] = -128;
                data[p + 2] = -128;
            }
            encoder.encodeNativeFrame(pic);
        }
        // finish writes out the container, so the file holds ten frames at 5 fps and has a
        // readable length.
        encoder.finish();

        // As VideoActivity stores a finished recording.
        String key = String.format("%d_%d_%s", 1, FileUtil.getFileSize(path), FileUtil.lastPathComponent(path));
        LuLocalFileModel model = new LuLocalFileModel(ctx, path, "B000001ABCDE", LuLocalFileModel.LuLocalFileType_video, key);
        assertEquals("00:02", model.videoDuration);
        assertTrue(model.previewPath.startsWith(FileUtil.getThumbnailPath(ctx)));
        byte[] jpeg = Files.readAllBytes(new File(model.previewPath).toPath());
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, thumb.getWidth());
        // The centre pixel is sampled. Lossy encoding shifts the colour, so the check allows a
        // margin instead of exact red, and on failure the message prints the actual RGB values.
        int color = thumb.getPixel(32, 24);
        assertTrue(Arrays.toString(new int[]{Color.red(color), Color.green(color), Color.blue(color)}),
                Color.red(color) > 180 && Color.green(color) < 80 && Color.blue(color) < 80);
    }
}
