/*
 * Gives the app's working folders, plain file helpers, video facts and first frames read with
 * jcodec, and intents that hand files to other apps. The folder getters build the path and create
 * the directory on each call, so callers get a path they can write into. isVideo and isImage check
 * file extensions; saveFileToDCIMCamera uses isVideo to choose the MIME type and the MediaStore
 * collection. The video readers close their channel in finally and return 0 or null instead of
 * throwing.
 */
package com.view.ppcs.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's folders (all under UiUtil.getCacheRootPath, each ending in a separator so a file name
 * can be appended), plain file operations, video facts read with jcodec, and handing files to
 * other apps.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * These are compared against the lowercased name's ending, so they must stay lowercase and
     * include the dot.
     */
    private static final String[] g_videoExts = {".mp4", ".mov", ".3gp", ".avi", ".mkv", ".ts", ".h264", ".h265"};
    private static final String[] g_imageExts = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp"};

    public static String getThumbnailPath(Context context) {
        return folder(context, "Thumbnail");
    }

    public static String getVideoPath(Context context) {
        return folder(context, "Video");
    }

    public static String getPhotoPath(Context context) {
        return folder(context, "Photo");
    }

    /**
     * Holds downloads that are not finished yet.
     */
    public static String getTemplPath(Context context) {
        return folder(context, "Temp");
    }

    private static String folder(Context context, String name) {
        // The folder name is appended directly to the root path, so the root must end with a
        // separator for the result to be a subfolder.
        String path = UiUtil.getCacheRootPath(context) + name + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            // The path is returned whether or not mkdirs succeeds.
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Creates the file, and its folder if needed. An existing file is left as it is.
     */
    public static void createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // createNewFile returns false and changes nothing when the file already exists.
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "create file failed " + path, e);
        }
    }

    /**
     * A null path or a missing file is ignored.
     */
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The size in bytes, 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * The part after the last '/', e.g. "/a/b/c.mp4" gives "c.mp4".
     */
    public static String lastPathComponent(String path) {
        // With no '/', lastIndexOf gives -1 and the whole string comes back: "c.mp4" gives
        // "c.mp4".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isVideo(String nameOrUrl) {
        return hasExtension(nameOrUrl, g_videoExts);
    }

    public static boolean isImage(String nameOrUrl) {
        return hasExtension(nameOrUrl, g_imageExts);
    }

    /**
     * A url's query ("?...") is not part of its name.
     */
    private static boolean hasExtension(String nameOrUrl, String[] exts) {
        if (nameOrUrl == null) {
            return false;
        }
        // Lowercasing with Locale.US avoids locale rules such as the Turkish dotless i that would
        // change letters in an extension.
        String name = nameOrUrl.toLowerCase(Locale.US);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        for (String ext : exts) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The video's length in whole seconds, 0 when it cannot be read.
     */
    public static int getLocalVideoDuration(String path) {
        SeekableByteChannel channel = null;
        try {
            channel = NIOUtils.readableChannel(new File(path));
            // Only MP4-family containers can be demuxed; anything else throws and is reported as
            // 0.
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            DemuxerTrack track = demuxer.getVideoTrack();
            if (track == null) {
                return 0;
            }
            // getTotalDuration is in seconds as a double, so 12.6 rounds to 13.
            return (int) Math.round(track.getMeta().getTotalDuration());
        } catch (Exception e) {
            Log.e(TAG, "read duration failed " + path, e);
            return 0;
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    /**
     * The first frame of the video, or null when it cannot be decoded.
     */
    public static Bitmap getMp4Bitmap(String path) {
        SeekableByteChannel channel = null;
        try {
            channel = NIOUtils.readableChannel(new File(path));
            // The frame comes back in the decoder's own color space, often a YUV format rather
            // than RGB.
            Picture picture = FrameGrab.createFrameGrab(channel).getNativeFrame();
            if (picture == null) {
                return null;
            }
            Picture rgb = picture;
            if (picture.getColor() != ColorSpace.RGB) {
                rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
                ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
                // The crop is copied over so that the coded padding, such as 1088 rows for a
                // 1080-row picture, is left out below.
                rgb.setCrop(picture.getCrop());
            }
            int width = rgb.getCroppedWidth();
            int height = rgb.getCroppedHeight();
            // The RGB picture is one packed plane with 3 bytes per pixel across the full coded
            // width, so a 1920-wide frame has rows of 5760 bytes.
            int stride = rgb.getWidth() * 3;
            int left = rgb.getCrop() == null ? 0 : rgb.getCrop().getX();
            int top = rgb.getCrop() == null ? 0 : rgb.getCrop().getY();
            byte[] data = rgb.getPlaneData(0);
            int[] pixels = new int[width * height];
            // jcodec keeps each sample as (value - 128), in R, G, B order.
            for (int y = 0; y < height; y++) {
                // Jumps to the crop's first pixel in row y: with top 0 and left 0, row 2 starts at
                // byte 11520.
                int off = (y + top) * stride + left * 3;
                for (int x = 0; x < width; x++) {
                    // A stored -128 becomes 0 and a stored 127 becomes 255.
                    int r = data[off] + 128;
                    int g = data[off + 1] + 128;
                    int b = data[off + 2] + 128;
                    // Packs the pixel as opaque ARGB, with the alpha byte fixed at 0xff.
                    pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                    off += 3;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException | JCodecException | RuntimeException e) {
            Log.e(TAG, "read first frame failed " + path, e);
            return null;
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    /**
     * Opens the video in the phone's own player.
     */
    public static void playVideoBySystem(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
        // NEW_TASK lets a context that is not an activity start the player.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareImages(Context context, ArrayList<String> paths, String title) {
        shareFiles(context, paths, title, "image/*");
    }

    public static void shareVideos(Context context, ArrayList<String> paths, String title) {
        shareFiles(context, paths, title, "video/*");
    }

    private static void shareFiles(Context context, ArrayList<String> paths, String title, String type) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(type);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The chooser shows the user the list of apps that accept the type, under the given title.
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Copies the picture or video into the phone's DCIM/Camera album, where the gallery shows it.
     */
    public static void saveFileToDCIMCamera(Context context, File file) throws IOException {
        boolean video = isVideo(file.getName());
        // From Android Q on, the copy goes through MediaStore with RELATIVE_PATH; older versions
        // write into the public DCIM folder directly and then ask the media scanner to index the
        // file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            // The type depends only on isVideo, so every file that is not a video is entered as
            // image/jpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("no album entry for " + file.getName());
            }
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("cannot write album entry for " + file.getName());
            }
            // copy closes both streams.
            copy(new FileInputStream(file), out);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File target = new File(dir, file.getName());
            // A file of the same name already in the album is overwritten.
            copy(new FileInputStream(file), new FileOutputStream(target));
            String[] paths = {target.getAbsolutePath()};
            // The scan adds the new file to the media database so that the gallery lists it.
            MediaScannerConnection.scanFile(context, paths, null, null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[64 * 1024];
            int len;
            // read returns -1 at the end of the stream; the loop also stops on 0, which a
            // non-empty buffer does not return.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when a read or write fails, the input first.
            in.close();
            out.close();
        }
    }
}
