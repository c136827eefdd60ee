/*
 * Takes media objects from a network thread and hands video to a decode thread and audio to an
 * audio thread, each with its own queue. The decode thread turns H.264 into a new RGB bitmap that
 * onDraw stretches over the whole view. The audio thread turns G.711 or PCM into an AudioTrack
 * stream. initMediaDecoder must run before pushMediaData, or pushed objects are dropped;
 * deinitMediaDecoder stops both threads and may save the last picture as a JPEG. Recording shares
 * mRecordLock: live frames are written on the pushing thread, playback frames on the decode
 * thread.
 */
package com.view.ppcs.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.View.LuBasicView;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 视频显示
 * Decodes the H.264 frames pushed to it (jcodec, pure Java) and draws each picture, plays the
 * audio packets while listening, records the received H.264 into a .mov file, captures the
 * microphone for talk, and reports taps and swipes. H.265 frames cannot be decoded and are not
 * drawn.
 */
public class LuDisplayManager extends LuBasicView {

    /** 背景色：白色或黑色 */
    public static boolean isWhiteBackground = false;

    /** 停止解码时最后一帧画面写到这里，作为设备列表的缩略图 */
    public String previewPath = null;

    /** 回放模式下按时间戳播放并报告缓冲时长 */
    public boolean isPlaybackMode = false;

    //滑动方向，作为 SetPtz 的 value 发给设备，0 表示停止
    private static final int g_swipe_up = 1;
    private static final int g_swipe_down = 2;
    private static final int g_swipe_left = 3;
    private static final int g_swipe_right = 4;

    //对讲采集：8000Hz 16bit 单声道，每次 40ms
    private static final int g_talk_samplerate = 8000;
    /**
     * 8000 samples/s × 0.04 s = 320 samples, × 2 bytes per 16-bit sample = 640 bytes.
     */
    private static final int g_talk_chunk_size = 640;

    /**
     * Volatile because the worker threads read it. Every user copies it to a local before the null
     * check, so it cannot become null between the check and the call.
     */
    private volatile LuDisplayManagerCallback mInterface = null;
    private Handler mMainHandler = null;
    private ProgressBar mLoadingView = null;
    private GestureDetector mGestureDetector = null;
    private Paint mPaint = null;
    private Rect mDstRect = new Rect();

    /**
     * Guards mBitmap, which the decode thread writes while onDraw and snapsot read it.
     */
    private final Object mBitmapLock = new Object();
    private Bitmap mBitmap = null;                       //当前显示的画面

    private LuDecodeThread mDecodeThread = null;
    private LuAudioThread mAudioThread = null;
    private LuPCMRecordThread mPCMRecordThread = null;

    private volatile boolean isPauseDecode = false;
    private volatile boolean isAnimalShowing = false;
    /**
     * In playback mode the buffered time is this value minus the timestamp being shown.
     */
    private volatile long mLastQueuedTimestamp = 0;      //最后进入队列的视频时间戳

    /**
     * The audio thread plays nothing until initListenDecoder sets a rate; destroyDisplayManager
     * puts it back to 0.
     */
    private volatile int mListenSamplerate = 0;          //0 表示未初始化监听解码
    private volatile boolean isEnableDecodeAudio = true;

    //录像
    private final Object mRecordLock = new Object();
    /**
     * Non-null while a recording is requested. The file itself is opened only when the first key
     * frame arrives.
     */
    private String mRecordPath = null;
    private SeekableByteChannel mRecordChannel = null;
    private MP4Muxer mRecordMuxer = null;
    private MuxerTrack mRecordTrack = null;
    /**
     * One frame is held back because its duration is known only once the next frame's pts arrives.
     */
    private Packet mRecordPending = null;
    private boolean isRecordByTimestamp = false;
    private long mRecordFirstTime = 0;
    /**
     * -1 lets the first frame's pts of 0 pass the strictly-increasing check. 40 is the duration
     * given to the last frame when only one frame was written.
     */
    private long mRecordLastPts = -1;
    private long mRecordLastDuration = 40;
    private long mRecordFrameNo = 0;
    /**
     * Once the file is open, any write error makes stopRecord delete the file and report failure.
     */
    private boolean isRecordError = false;

    public LuDisplayManager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Clears the will-not-draw flag so onDraw runs; view groups set that flag by default.
        setWillNotDraw(false);
        mMainHandler = new Handler(Looper.getMainLooper());
        // Bitmap filtering smooths the scaling, since every frame is stretched to the view size.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mLoadingView = new ProgressBar(context);
        mLoadingView.setIndeterminate(true);
        mLoadingView.setVisibility(GONE);
        addView(mLoadingView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LuDisplayManagerCallback callback = mInterface;
                if (callback != null) {
                    callback.didSingleTapDisplayView();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                int direction;
                // The larger axis decides the direction, and a tie counts as vertical. Example: dx
                // 120, dy -40 gives right (4); dx 10, dy -90 gives up (1).
                if (Math.abs(dx) > Math.abs(dy)) {
                    direction = dx > 0 ? g_swipe_right : g_swipe_left;
                } else {
                    direction = dy > 0 ? g_swipe_down : g_swipe_up;
                }
                Log.d(TAG, "swipe direction " + direction);
                LuDisplayManagerCallback callback = mInterface;
                if (callback != null) {
                    callback.onSwipeOnDisplay(direction);
                }
                return true;
            }
        });
    }

    public void setInterface(LuDisplayManagerCallback callback) {
        mInterface = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background shows on its own only when no frame is set, for example after
        // clearDisplay.
        canvas.drawColor(isWhiteBackground ? Color.WHITE : Color.BLACK);
        synchronized (mBitmapLock) {
            if (mBitmap != null) {
                // The frame is stretched to the full view; the aspect ratio is not kept.
                mDstRect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(mBitmap, null, mDstRect, mPaint);
            }
        }
    }

    /*************************** 解码 ***************************/

    public void initMediaDecoder(String devid) {
        Log.d(TAG, "initMediaDecoder " + devid);
        // Stopping the old threads first means a repeat call starts over with empty queues.
        stopDecodeThreads();
        isPauseDecode = false;
        // Reset so the buffered estimate does not use a timestamp from the previous stream.
        mLastQueuedTimestamp = 0;
        mDecodeThread = new LuDecodeThread();
        mDecodeThread.start();
        mAudioThread = new LuAudioThread();
        mAudioThread.start();
    }

    public void deinitMediaDecoder() {
        Log.d(TAG, "deinitMediaDecoder");
        stopDecodeThreads();
        // The snapshot is taken after the threads stop, so the bitmap no longer changes under it.
        if (previewPath != null) {
            snapsot(previewPath);
        }
    }

    public void destroyDisplayManager() {
        deinitMediaDecoder();
        stopPCMRecord();
        stopRecord();
        mListenSamplerate = 0;
    }

    private void stopDecodeThreads() {
        if (mDecodeThread != null) {
            mDecodeThread.exit();
            mDecodeThread = null;
        }
        if (mAudioThread != null) {
            mAudioThread.exit();
            mAudioThread = null;
        }
    }

    /** 网络线程调用：视频进解码队列（直播时先写录像），音频进音频队列 */
    public void pushMediaData(LuMediaObject obj) {
        if (obj == null) {
            return;
        }
        if (obj.isVideo) {
            // Zero-length objects skip recording and the timestamp update, but are still queued so
            // the decode thread passes them to the callback.
            if (obj.length > 0) {
                // 回放时数据比画面来得快，录像在显示时才写
                if (!isPlaybackMode && obj.videoType == LuMediaObject.LuVideoType.LuVideoType_H264) {
                    writeRecordFrame(obj);
                }
                mLastQueuedTimestamp = obj.timestamp;
            }
            // Read into a local because stopDecodeThreads may null the field from another thread.
            // With no thread running, the object is dropped.
            LuDecodeThread decodeThread = mDecodeThread;
            if (decodeThread != null) {
                decodeThread.push(obj);
            }
        } else {
            LuAudioThread audioThread = mAudioThread;
            if (audioThread != null) {
                audioThread.push(obj);
            }
        }
    }

    /** codecIdx 0 G711A, 1 PCMA, 2 AAC, 3 G711U；解码按每个包自带的类型 */
    public void initListenDecoder(int sampleRateHz, int codecIdx) {
        Log.d(TAG, "initListenDecoder " + sampleRateHz + " codec " + codecIdx);
        // Only the rate is kept, and a rate of 0 or less becomes 8000. codecIdx is only logged.
        mListenSamplerate = sampleRateHz > 0 ? sampleRateHz : 8000;
    }

    public void enableDecodeAudio(boolean enable) {
        isEnableDecodeAudio = enable;
    }

    public void pauseDecode(boolean pause) {
        // Both threads stop taking work in waitWhilePaused while their queues keep filling.
        isPauseDecode = pause;
    }

    /*************************** 显示 ***************************/

    public void startAnimal(boolean show) {
        // The flag is set at once and the view is updated on the main thread. The runnable reads
        // the flag when it runs, so the latest call wins.
        isAnimalShowing = show;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mLoadingView.bringToFront();
                mLoadingView.setVisibility(isAnimalShowing ? VISIBLE : GONE);
            }
        });
    }

    public void clearDisplay() {
        synchronized (mBitmapLock) {
            mBitmap = null;
        }
        postInvalidate();
    }

    private void showPicture(Bitmap bitmap) {
        //第一帧画面出来时隐藏加载动画
        if (isAnimalShowing) {
            // Runs on the decode thread; startAnimal posts the change to the main thread.
            startAnimal(false);
        }
        synchronized (mBitmapLock) {
            // toBitmap creates a new Bitmap for every frame, so the old one is simply replaced,
            // never drawn into.
            mBitmap = bitmap;
        }
        postInvalidate();
    }

    private void runOnMain(Runnable runnable) {
        // Runs the change inline on the main thread; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /** 把当前显示的画面存为 JPEG，成功返回 0 */
    public int snapsot(String path) {
        Bitmap bitmap;
        synchronized (mBitmapLock) {
            // Only the reference is taken under the lock; compression happens outside it, on the
            // frame shown at that moment.
            bitmap = mBitmap;
        }
        if (bitmap == null || path == null) {
            return -1;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // JPEG at quality 90. A false return from compress gives -1 even though the file was
            // created.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            return ok ? 0 : -1;
        } catch (IOException e) {
            Log.e(TAG, "snapshot failed " + path, e);
            return -1;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*************************** 录像 ***************************/

    public void startRecord(String path) {
        synchronized (mRecordLock) {
            // A second start while recording is ignored. The file is not opened here.
            if (mRecordPath != null) {
                return;
            }
            Log.d(TAG, "startRecord " + path);
            mRecordPath = path;
            mRecordTrack = null;
            mRecordPending = null;
            mRecordLastPts = -1;
            mRecordLastDuration = 40;
            mRecordFrameNo = 0;
            isRecordError = false;
        }
    }

    public void stopRecord() {
        final String path;
        final int ret;
        synchronized (mRecordLock) {
            if (mRecordPath == null) {
                return;
            }
            path = mRecordPath;
            int result = -1;
            // Without a track no key frame arrived and nothing was written, so the result stays
            // -1.
            if (mRecordTrack != null) {
                try {
                    if (mRecordPending != null) {
                        // The held-back last frame reuses the previous frame gap as its duration.
                        mRecordPending.setDuration(mRecordLastDuration);
                        mRecordTrack.addFrame(mRecordPending);
                    }
                    mRecordMuxer.finish();
                    // A write error flagged earlier still fails the recording, even if finish
                    // succeeds.
                    if (!isRecordError) {
                        result = 0;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "finish record failed", e);
                }
                NIOUtils.closeQuietly(mRecordChannel);
            }
            if (result < 0) {
                // A failed or empty recording leaves no file behind.
                new File(path).delete();
            }
            ret = result;
            mRecordPath = null;
            mRecordChannel = null;
            mRecordMuxer = null;
            mRecordTrack = null;
            mRecordPending = null;
        }
        Log.d(TAG, "stopRecord " + path + " ret " + ret);
        // The callback is posted to the main thread after the lock is released.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                LuDisplayManagerCallback callback = mInterface;
                if (callback != null) {
                    callback.didEndRecord(ret, path);
                }
            }
        });
    }

    //录像从第一个关键帧开始
    private void writeRecordFrame(LuMediaObject obj) {
        // Called on the network thread in live mode and on the decode thread in playback mode.
        synchronized (mRecordLock) {
            if (mRecordPath == null || isRecordError) {
                return;
            }
            // The packet gets its own copy of the bytes, because it may sit pending until the next
            // frame arrives.
            byte[] frame = new byte[obj.length];
            System.arraycopy(obj.mediadata, 0, frame, 0, obj.length);
            try {
                if (mRecordTrack == null) {
                    // Frames before the first key frame are dropped, so the file starts decodable.
                    if (!obj.isKeyFrame()) {
                        return;
                    }
                    // The parser reads a clone, so the bytes written to the file are not the
                    // buffer it read.
                    VideoCodecMeta meta = new H264Decoder().getCodecMeta(ByteBuffer.wrap(frame.clone()));
                    mRecordChannel = NIOUtils.writableChannel(new File(mRecordPath));
                    mRecordMuxer = MP4Muxer.createMP4Muxer(mRecordChannel, Brand.MOV);
                    mRecordTrack = mRecordMuxer.addVideoTrack(Codec.H264, meta);
                    // The stream's timestamps are used when the first key frame carries a positive
                    // one; otherwise wall-clock time is used.
                    isRecordByTimestamp = obj.timestamp > 0;
                    mRecordFirstTime = isRecordByTimestamp ? obj.timestamp : System.currentTimeMillis();
                }
                // Gives pts in ms since the first frame. Example: first ts 5000 gives 0, then 5040
                // gives 40; a repeated 5040 becomes 41 so pts keeps rising.
                long pts = (isRecordByTimestamp ? obj.timestamp : System.currentTimeMillis()) - mRecordFirstTime;
                if (pts <= mRecordLastPts) {
                    pts = mRecordLastPts + 1;
                }
                // Timescale 1000 makes pts and duration milliseconds. The duration is set when the
                // next frame arrives.
                Packet packet = Packet.createPacket(ByteBuffer.wrap(frame), pts, 1000, 0, mRecordFrameNo++,
                        obj.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
                if (mRecordPending != null) {
                    // The pending frame lasts until the new one starts. Example: pts 40 then 80
                    // gives a duration of 40.
                    mRecordLastDuration = pts - mRecordLastPts;
                    mRecordPending.setDuration(mRecordLastDuration);
                    mRecordTrack.addFrame(mRecordPending);
                }
                mRecordPending = packet;
                mRecordLastPts = pts;
            } catch (Exception e) {
                // 写文件失败或者关键帧里没有 SPS
                Log.e(TAG, "record frame failed", e);
                // An error before the track exists, such as a key frame without SPS, leaves the
                // flag clear, so the next key frame tries again.
                if (mRecordTrack != null) {
                    isRecordError = true;
                }
            }
        }
    }

    /*************************** 对讲 ***************************/

    public void startPCMRecord() {
        // Only one capture thread at a time; a second call does nothing.
        if (mPCMRecordThread != null) {
            return;
        }
        mPCMRecordThread = new LuPCMRecordThread();
        mPCMRecordThread.start();
    }

    public void stopPCMRecord() {
        if (mPCMRecordThread != null) {
            // Only sets a flag. The thread ends after its current read and releases the
            // AudioRecord itself.
            mPCMRecordThread.exit();
            mPCMRecordThread = null;
        }
    }

    /*************************** 线程 ***************************/

    //解码线程的公共部分：按顺序取帧，暂停时等待，退出时清空队列
    private abstract class LuMediaThread extends Thread {
        /**
         * Unbounded, so push never blocks the network thread.
         */
        protected final LinkedBlockingQueue<LuMediaObject> mQueue = new LinkedBlockingQueue<LuMediaObject>();
        protected volatile boolean isRunning = true;

        void push(LuMediaObject obj) {
            mQueue.offer(obj);
        }

        void exit() {
            isRunning = false;
            // The interrupt wakes a thread blocked in poll or sleep so it sees isRunning at once.
            interrupt();
        }

        //处理一帧并回调；返回 false 表示线程要退出
        abstract boolean handle(LuMediaObject obj);

        void onPaused() {
        }

        void onExit() {
        }

        @Override
        public void run() {
            while (isRunning) {
                LuMediaObject obj;
                try {
                    // A 100 ms poll means isRunning is checked at least that often when no data
                    // comes.
                    obj = mQueue.poll(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (obj == null) {
                    continue;
                }
                // An object already taken waits here until the pause ends. Exiting during the
                // pause drops it unhandled.
                if (!waitWhilePaused() || !handle(obj)) {
                    break;
                }
            }
            onExit();
            // Objects left in the queue are dropped without reaching the callback.
            mQueue.clear();
            Log.d(TAG, getClass().getSimpleName() + " exit");
        }

        //暂停时等待；返回 false 表示线程要退出
        boolean waitWhilePaused() {
            if (!isPauseDecode) {
                return isRunning;
            }
            while (isPauseDecode && isRunning) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            // onPaused runs only after an actual pause, not on every call.
            onPaused();
            return isRunning;
        }
    }

    //视频解码线程：按顺序解码显示，回放模式按时间戳控制节奏
    private class LuDecodeThread extends LuMediaThread {
        private H264Decoder mDecoder = null;
        private byte[][] mDecodeBuffer = null;
        private int mPictureWidth = 0;
        private int mPictureHeight = 0;
        private Picture mRgbPicture = null;
        private Transform mTransform = null;
        private ColorSpace mTransformColor = null;
        /**
         * -1 means playback timing has no anchor yet.
         */
        private long mAnchorWall = -1;
        private long mAnchorTimestamp = 0;

        @Override
        boolean handle(LuMediaObject obj) {
            if (obj.length > 0) {
                // pace returns false only when the thread is exiting or interrupted, which ends
                // the loop.
                if (isPlaybackMode && !pace(obj.timestamp)) {
                    return false;
                }
                if (obj.videoType == LuMediaObject.LuVideoType.LuVideoType_H264) {
                    if (isPlaybackMode) {
                        // In playback mode recording happens here, at display speed, instead of in
                        // pushMediaData.
                        writeRecordFrame(obj);
                    }
                    decodeAndShow(obj);
                } else {
                    Log.d(TAG, "video type " + obj.videoType + " is not decoded");
                }
            }
            // Checked after decoding, so a frame finished during exit is not reported.
            if (!isRunning) {
                return false;
            }
            LuDisplayManagerCallback callback = mInterface;
            if (callback != null) {
                callback.handleMediaData(obj);
                if (isPlaybackMode && obj.length > 0) {
                    // Example: queued up to 12000 and showing 10500 gives 1500 ms buffered. A
                    // negative result is clamped to 0.
                    int buffered = (int) Math.max(0, mLastQueuedTimestamp - obj.timestamp);
                    callback.didDisplayTimestamp(obj.timestamp, buffered);
                }
            }
            return true;
        }

        //暂停后重新计时
        @Override
        void onPaused() {
            mAnchorWall = -1;
        }

        //按时间戳等待到该帧的显示时刻；时间戳回退或者向前跳过一秒以上（拖动进度、录像间隔）时重新计时
        private boolean pace(long timestamp) {
            long now = System.nanoTime() / 1000000;
            // The first frame, or a timestamp that went backwards, sets a new anchor and is shown
            // at once.
            if (mAnchorWall < 0 || timestamp < mAnchorTimestamp) {
                mAnchorWall = now;
                mAnchorTimestamp = timestamp;
                return true;
            }
            // Delay is the frame's due wall time minus now. Example: anchor wall 1000, anchor ts
            // 50000, frame ts 50040, now 1010 gives 30 ms.
            long delay = mAnchorWall + (timestamp - mAnchorTimestamp) - now;
            if (delay > 1000 || delay < -1000) {
                mAnchorWall = now;
                mAnchorTimestamp = timestamp;
                return true;
            }
            while (delay > 0 && isRunning) {
                try {
                    // Sleeps in steps of at most 20 ms, so exit and pause are noticed quickly.
                    Thread.sleep(Math.min(delay, 20));
                } catch (InterruptedException e) {
                    return false;
                }
                if (isPauseDecode) {
                    if (!waitWhilePaused()) {
                        return false;
                    }
                    // After a pause, timing restarts from this frame, which is shown at once.
                    mAnchorWall = System.nanoTime() / 1000000;
                    mAnchorTimestamp = timestamp;
                    return true;
                }
                delay = mAnchorWall + (timestamp - mAnchorTimestamp) - System.nanoTime() / 1000000;
            }
            return isRunning;
        }

        private void decodeAndShow(LuMediaObject obj) {
            try {
                // If the SPS cannot be read, the decoder stays null and frames are skipped until a
                // key frame parses.
                if (obj.isKeyFrame() || mDecoder == null) {
                    prepareDecoder(obj);
                }
                if (mDecoder == null) {
                    return;
                }
                Picture picture = mDecoder.decodeFrame(ByteBuffer.wrap(obj.mediadata, 0, obj.length), mDecodeBuffer);
                if (picture == null) {
                    return;
                }
                showPicture(toBitmap(picture));
            } catch (Throwable e) {
                Log.e(TAG, "decode frame failed: " + e.toString());
            }
        }

        //关键帧里的 SPS 给出画面大小，大小变化时重建解码器
        private void prepareDecoder(LuMediaObject obj) {
            Size size;
            try {
                VideoCodecMeta meta = new H264Decoder().getCodecMeta(ByteBuffer.wrap(obj.mediadata, 0, obj.length));
                size = meta == null ? null : meta.getSize();
            } catch (Throwable e) {
                size = null;
            }
            if (size == null) {
                return;
            }
            // Rounds up to whole 16-pixel macroblocks. Example: 1920x1080 becomes 1920x1088.
            int width = (size.getWidth() + 15) & ~15;
            int height = (size.getHeight() + 15) & ~15;
            // A new decoder is made only when the size changes; otherwise it is kept across key
            // frames.
            if (mDecoder == null || width != mPictureWidth || height != mPictureHeight) {
                mDecoder = new H264Decoder();
                mDecodeBuffer = Picture.create(width, height, ColorSpace.YUV420).getData();
                mPictureWidth = width;
                mPictureHeight = height;
            }
        }

        private Bitmap toBitmap(Picture picture) {
            // The RGB picture and colour transform are reused while size and colour space stay the
            // same.
            if (mRgbPicture == null || mRgbPicture.getWidth() != picture.getWidth() || mRgbPicture.getHeight() != picture.getHeight()) {
                mRgbPicture = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
            }
            if (mTransform == null || mTransformColor != picture.getColor()) {
                mTransform = ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB);
                mTransformColor = picture.getColor();
            }
            mTransform.transform(picture, mRgbPicture);

            int left = 0;
            int top = 0;
            int width = picture.getWidth();
            int height = picture.getHeight();
            org.jcodec.common.model.Rect crop = picture.getCrop();
            // The crop trims the macroblock padding. Example: 1088 decoded rows are cut back to
            // 1080.
            if (crop != null) {
                left = crop.getX();
                top = crop.getY();
                width = crop.getWidth();
                height = crop.getHeight();
            }
            // jcodec 的像素是有符号字节，值减去了 128
            byte[] rgb = mRgbPicture.getPlaneData(0);
            // Packed RGB, 3 bytes per pixel in a single plane.
            int stride = mRgbPicture.getWidth() * 3;
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                int src = (top + y) * stride + left * 3;
                int dst = y * width;
                for (int x = 0; x < width; x++, src += 3) {
                    // Example: a stored -128 becomes 0, and 127 becomes 255.
                    int r = rgb[src] + 128;
                    int g = rgb[src + 1] + 128;
                    int b = rgb[src + 2] + 128;
                    argb[dst + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    //音频线程：G711A/G711U 解码为 16bit PCM，PCM 直接播放
    private class LuAudioThread extends LuMediaThread {
        private AudioTrack mAudioTrack = null;
        private int mTrackSamplerate = 0;

        @Override
        boolean handle(LuMediaObject obj) {
            // The rate is read once per packet, so a change applies from the next packet.
            int samplerate = mListenSamplerate;
            // Packets that are not played are still reported to the callback.
            if (samplerate > 0 && isEnableDecodeAudio && obj.length > 0) {
                byte[] pcm = decodeAudio(obj);
                if (pcm != null) {
                    play(pcm, samplerate);
                }
            }
            LuDisplayManagerCallback callback = mInterface;
            if (callback != null) {
                callback.handleMediaData(obj);
            }
            return true;
        }

        @Override
        void onExit() {
            releaseTrack();
        }

        private void play(byte[] pcm, int samplerate) {
            // The track is rebuilt whenever the listen rate changes.
            if (mAudioTrack == null || mTrackSamplerate != samplerate) {
                releaseTrack();
                int minSize = AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Example: at 8000 Hz this is 8000 bytes, or 4000 16-bit samples, which is 0.5 s.
                int bufferSize = Math.max(minSize, samplerate);     //至少半秒
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                // A track that fails to initialise is released and this packet is dropped. The
                // next packet tries again.
                if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioTrack init failed " + samplerate);
                    releaseTrack();
                    return;
                }
                mTrackSamplerate = samplerate;
                mAudioTrack.play();
            }
            // In stream mode write blocks while the buffer is full, which paces this thread to
            // playback speed.
            mAudioTrack.write(pcm, 0, pcm.length);
        }

        private void releaseTrack() {
            if (mAudioTrack != null) {
                try {
                    mAudioTrack.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mAudioTrack.release();
                mAudioTrack = null;
                mTrackSamplerate = 0;
            }
        }
    }

    //AAC 等其他格式不解码
    private static byte[] decodeAudio(LuMediaObject obj) {
        if (obj.audioType == LuMediaObject.LuAudioType.LuAudioType_PCM) {
            // The PCM buffer is passed through unchanged.
            return obj.mediadata;
        }
        boolean isAlaw = obj.audioType == LuMediaObject.LuAudioType.LuAudioType_G711A;
        if (!isAlaw && obj.audioType != LuMediaObject.LuAudioType.LuAudioType_G711U) {
            return null;
        }
        // Each 8-bit sample becomes two bytes of little-endian 16-bit PCM, so 160 input bytes give
        // 320.
        byte[] pcm = new byte[obj.length * 2];
        for (int i = 0; i < obj.length; i++) {
            int sample = isAlaw ? alaw2linear(obj.mediadata[i]) : ulaw2linear(obj.mediadata[i]);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    //G.711 A-law 转 16bit 线性
    private static int alaw2linear(byte aVal) {
        // XOR with 0x55 undoes the A-law bit inversion. Example: 0xD5 gives a = 0x80, segment 0, t
        // = 8, sign set, result 8.
        int a = (aVal ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            // Segments 1 and up add the implied leading bit 0x100 and a half step of 8, then shift
            // by the segment.
            t += 0x108;
            if (seg > 1) {
                t <<= seg - 1;
            }
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    //G.711 u-law 转 16bit 线性
    private static int ulaw2linear(byte uVal) {
        // u-law bytes are stored inverted and biased by 0x84. Example: 0xFF gives u = 0, t = 0x84,
        // result 0.
        int u = ~uVal & 0xFF;
        int t = ((u & 0x0F) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (u & 0x80) != 0 ? (0x84 - t) : (t - 0x84);
    }

    //麦克风采集线程
    private class LuPCMRecordThread extends Thread {
        private volatile boolean isRunning = true;

        void exit() {
            isRunning = false;
        }

        @Override
        public void run() {
            int minSize = AudioRecord.getMinBufferSize(g_talk_samplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord;
            try {
                // The buffer holds at least four chunks, 2560 bytes, so a late read does not lose
                // audio at once.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, g_talk_samplerate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, g_talk_chunk_size * 4));
            } catch (Exception e) {
                Log.e(TAG, "AudioRecord create failed", e);
                return;
            }
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord init failed");
                audioRecord.release();
                return;
            }
            audioRecord.startRecording();
            byte[] buffer = new byte[g_talk_chunk_size];
            while (isRunning) {
                int readLen = audioRecord.read(buffer, 0, buffer.length);
                // A negative result is an error code, which ends the capture.
                if (readLen < 0) {
                    Log.e(TAG, "AudioRecord read error " + readLen);
                    break;
                }
                if (readLen == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                LuDisplayManagerCallback callback = mInterface;
                if (callback != null && isRunning) {
                    // The callback gets its own copy, because buffer is overwritten by the next
                    // read.
                    byte[] data = new byte[readLen];
                    System.arraycopy(buffer, 0, data, 0, readLen);
                    callback.didEncodeAudio(data);
                }
            }
            // Stop and release run on this thread, after the loop sees the exit flag.
            audioRecord.stop();
            audioRecord.release();
            Log.d(TAG, "pcm record thread exit");
        }
    }

    /**
     * 显示回调
     */
    public interface LuDisplayManagerCallback {
        /** 每个对象显示（播放）后回调，包括长度为 0 的结束标记 */
        void handleMediaData(LuMediaObject obj);

        /** 回放模式下每显示一帧回调一次：时间戳和已缓冲的毫秒数，任意线程 */
        void didDisplayTimestamp(long timestampMs, int bufferedMs);

        /** 麦克风采集的 8000Hz 16bit 单声道 PCM，采集线程 */
        void didEncodeAudio(byte[] data);

        /** 录像结束，主线程；ret >= 0 为成功 */
        void didEndRecord(int ret, String path);

        void didSingleTapDisplayView();

        /**
         * direction is one of g_swipe_up, g_swipe_down, g_swipe_left or g_swipe_right.
         */
        void onSwipeOnDisplay(int direction);
    }
}
