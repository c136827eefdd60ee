/*
 * A horizontally scrolling time ruler for one day of recordings. A HorizontalScrollView holds a
 * content layout whose width is one day in pixels plus the screen width, and the scroll offset
 * maps to a second of the day through hSpace (pixels per tick) and scaleLevel (minutes per tick).
 * Every scroll change goes through scrollViewDidScroll, which recomputes index and pushes the
 * offset and scale into the RuleView for redrawing. Touch events track finger state and two-finger
 * pinches that change hSpace. Because no end-of-fling event is used, mUIHandler polls every 100 ms
 * and ends the scroll after 200 ms without movement once the finger is up.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCloudTimeInfoModel;
import com.view.ppcs.R;
import com.view.ppcs.util.DisplayUtil;
import com.view.ppcs.util.LuUtils;

import java.util.List;

public class LuRecordControlRulerView extends LuBasicView implements View.OnScrollChangeListener, View.OnTouchListener {
    private static final String TAG = "LuRecordControlRulerView";

    /**
     * What-codes for the messages handled by mUIHandler.
     */
    private static final int g_msg_update_content_offset = 1;
    private static final int g_msg_update_content_size = 2;
    private static final int g_msg_resize_content_size = 3;
    private static final int g_msg_check_scroll_end = 4;

    /**
     * beginScroll fires once when a drag sets isScrolling, updateScrollDirection fires on each
     * scroll step while scrolling, and didEndScrollWithSecond reports the second under the ruler
     * when a scroll ends or a record list is set.
     */
    public interface LuRecordControlRulerViewCallback {
        public void beginScroll();
        public void didEndScrollWithSecond(int currentSecond);
        public void updateScrollDirection(boolean scroll_forward);
    }

    /**
     * Minutes per ruler tick; scaleLevel holds one of these and divides every conversion between
     * offset and seconds.
     */
    private static final int HWScaleLevel_1Min = 1;
    private static final int HWScaleLevel_6Min = 6;
    private static final int HWScaleLevel_12Min = 12;
    /**
     * Limits on hSpace during a pinch; a move that would leave this range is consumed without
     * changing anything.
     */
    private static final float _min_horizontal_space = 3;
    private static final float _max_horizontal_space = 25f;
    private static final float _temp_horizontal_space = 4f;
    private static final float _default_horizontal_space = 18f;

    /**
     * hSpace at pinch start; each pinch move adds the change in finger spacing to it.
     */
    private float lasthSpace;
    /**
     * Finger spacing measured when the second finger went down.
     */
    private float basePinScale;

    private HorizontalScrollView mScrollView = null;
    private RelativeLayout mScrollViewContentLayout = null;
    private RuleView mRulerView = null;
    private TextView mTimeTextView = null;
    private int scaleLevel = HWScaleLevel_1Min;
    // Read by updateCurrentSecond and the playback screen from other threads.
    public volatile boolean isScrolling = false;
    /**
     * Minute of the day under the ruler when the pinch began, so resizing after a zoom scrolls
     * back to the same time; it stays 0 until the first pinch.
     */
    private float lastMinutes = 0;
    /**
     * Second last set from outside or at the end of a scroll; a configuration change scrolls back
     * to it.
     */
    private int currentSecond = 0;
    /**
     * Second of the day at the current scroll offset, clamped to 86400 by scrollViewDidScroll.
     */
    private int index = 0;
    /**
     * Guards the check-and-set of isScrolling and the updates to currentSecond coming from other
     * threads.
     */
    private Object scrollLock = new Object();
    /**
     * Time of the last scroll change during a touch or fling; the end-of-scroll poll measures idle
     * time from it.
     */
    private long mLastScrollTime = System.currentTimeMillis();
    /**
     * True while no finger is down: set on the final ACTION_UP, cleared on ACTION_DOWN.
     */
    private boolean isTouchCanceled = true;
    /**
     * True while the end-of-scroll poll is running.
     */
    private boolean isDoingScroll = false;
    /**
     * True during a two-finger pinch, when scroll changes are not treated as a drag.
     */
    private boolean isMultiTouch = false;

    private Context m_context = null;
    private LuRecordControlRulerViewCallback mInterface = null;


    public LuRecordControlRulerView(Context context) {
        super(context);
        Init(context);
    }

    public LuRecordControlRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init(context);

    }

    public LuRecordControlRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Init(context);
    }

    /**
     * The time label stays hidden until a drag begins. The first resize is posted with a 1000 ms
     * delay instead of running here, so it runs after construction has finished.
     */
    private void Init(Context context) {
        m_context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_record_control_ruler, this, true);
        mScrollView = view.findViewById(R.id.horizontal_scrollview);
        mScrollViewContentLayout = view.findViewById(R.id.content_layout);
        mRulerView = view.findViewById(R.id.rulerview);
        mTimeTextView = view.findViewById(R.id.time_textview);
        mTimeTextView.setVisibility(View.GONE);

        mRulerView.hSpace = _default_horizontal_space;
        mRulerView.minutesPerSpace = scaleLevel;
        mScrollView.setOnScrollChangeListener(this);
        mScrollView.setOnTouchListener(this);

        mUIHandler.sendEmptyMessageDelayed(g_msg_resize_content_size, 1000);
    }

    /**
     * The screen width changes the content width, so it is recomputed. doScrollEnd clears
     * isScrolling first, otherwise updateCurrentSecond would return without scrolling back to
     * currentSecond.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resizeContentSize();
        doScrollEnd();
        updateCurrentSecond(currentSecond);

    }

    public void setInterface( LuRecordControlRulerViewCallback inter ){
        mInterface = inter;
    }

    /**
     * A currentSecond of -1 starts at the first record's start second. The setScrollX calls reach
     * onScrollChange, which recomputes index before tellDelegateEndScroll reports it. An empty
     * list resets the label and offset and reports nothing.
     */
    public void setRecordInfoArr(List<LuCloudTimeInfoModel> arr, int currentSecond){
        mRulerView.setRecordInfoArr(arr);
        if (arr.size() > 0) {
            LuCloudTimeInfoModel model = arr.get(0);
            int second = currentSecond!=-1 ? currentSecond : model.startSecond;
            // For example, second 3600 at level 1 with hSpace 18 gives 3600/60/1*18 = 1080 pixels.
            float contentOffset = second/60.0f/scaleLevel * mRulerView.hSpace;
            if (contentOffset == 0) {
                // Scrolling to where the view already is reports no change, so the index is also
                // computed directly.
                mScrollView.setScrollX(0);
                scrollViewDidScroll();
            }
            else {
                mScrollView.setScrollX((int)contentOffset);
            }

            mTimeTextView.setText(LuUtils.timeFormatFromSecond(second));

            tellDelegateEndScroll();
        }
        else {//清空
            mTimeTextView.setText(LuUtils.timeFormatFromSecond(0));
            mScrollView.setScrollX(0);
        }
    }

    /**
     * Rounds the width of a full day up to whole pixels and derives hSpace back from it. For
     * example, hSpace 4.33 at level 6 gives 1039.2, rounded to 1040, giving hSpace 4.3333. Adding
     * the screen width makes the scroll range 0..dayWidth, so the whole day can be scrolled to the
     * left edge.
     */
    private void resizeContentSize(){//保持水平滑动范围不改变，通过改变刻度间隙控制拉伸范围
        float dayWidth = (float)Math.ceil(mRulerView.hSpace*24*60/scaleLevel);
        mRulerView.hSpace = dayWidth * scaleLevel/( 24*60 );
        float width = dayWidth + DisplayUtil.widthPixels(m_context);
        ViewGroup.LayoutParams lp = mScrollViewContentLayout.getLayoutParams();
        lp.width = (int)width;
        mScrollViewContentLayout.setLayoutParams(lp);

        // Restores the minute saved at pinch start; before any pinch lastMinutes is 0, so this
        // scrolls to the start of the day.
        float contentOffset = lastMinutes / scaleLevel * mRulerView.hSpace;
        mScrollView.scrollTo((int)contentOffset, 0);

        // Called directly because scrollTo to an unchanged offset raises no scroll change, and the
        // ruler still needs the new spacing.
        scrollViewDidScroll();
    }

    /**
     * Skipped while the user is scrolling, so an outside position cannot override a drag.
     * Otherwise the offset is computed here and applied by mUIHandler. For example, second 7200
     * with hSpace 18 at level 6 gives 7200*18/360 = 400 pixels.
     */
    public void updateCurrentSecond(int second){
        if (isScrolling) {
            return;
        }

        synchronized (scrollLock) {
            currentSecond = second;
            float offx = currentSecond*mRulerView.hSpace/(60 * scaleLevel);
            Message msg = new Message();
            msg.what = g_msg_update_content_offset;
            msg.arg1 = (int)offx;
            msg.arg2 = currentSecond;
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Takes index, the second at the current offset, as the new currentSecond before reporting it.
     */
    private void tellDelegateEndScroll(){
        Log.i(TAG, ".......end scroll.......");
        currentSecond = index;
        if (mInterface != null) {
            mInterface.didEndScrollWithSecond(index);
        }
    }

    private void doScrollEnd(){
        mTimeTextView.setVisibility(View.GONE);
        isScrolling = false;
    }

    /**
     * Runs once per gesture: it shows the time label, starts the 100 ms end-of-scroll poll and
     * notifies the callback.
     */
    private void scrollViewWillBeginDragging(){
        synchronized (scrollLock) {
            if (!isScrolling) {
                Log.i(TAG, "begin scroll.......");
                isScrolling = true;
                isDoingScroll = true;
                mTimeTextView.setVisibility(VISIBLE);
                mUIHandler.sendEmptyMessageDelayed(g_msg_check_scroll_end, 100);
                if (mInterface != null) {
                    mInterface.beginScroll();
                }
            }
        }
    }

    /**
     * Converts the offset to seconds as ceil(offset * scaleLevel * 60 / hSpace); for example 1080
     * px at level 1 with hSpace 18 gives 3600. The direction compares the new offset with the
     * ruler's previous offset before that is overwritten, and the ruler stores the offset negated.
     */
    private void scrollViewDidScroll(){
        float contentOffset = mScrollView.getScrollX();
        index = (int)Math.ceil(contentOffset * scaleLevel * 60f /mRulerView.hSpace);
        // at most one day in seconds
        if (index > 86400) {
            index = 86400;
        }

        Log.i(TAG, "contentOffset " + contentOffset + " " + "index is " + index);
        boolean is_scroll_forward = Math.abs(mRulerView.offset) < contentOffset;
        mRulerView.offset = -contentOffset;
        mRulerView.isScale = false;
        mRulerView.offsetIndex = index/60;
        mRulerView.minutesPerSpace = scaleLevel;
        mRulerView.invalidate();
        if (isScrolling) {
            mTimeTextView.setText(LuUtils.timeFormatFromSecond(index ));
            if (mInterface != null) {
                mInterface.updateScrollDirection(is_scroll_forward);
            }
        }
    }

    /**
     * Reports the end only when a drag was in progress, so resizes and outside updates never call
     * didEndScrollWithSecond.
     */
    private void scrollViewDidEndDecelerating(){
        if (isScrolling) {
            tellDelegateEndScroll();
        }
        doScrollEnd();
    }

    /**
     * Steps 1 to 6 to 12 minutes when growing and 12 to 6 to 1 otherwise. It returns false and
     * leaves scaleLevel unchanged at either end.
     */
    private boolean enableChangeScaleLevelAsGrowup(boolean isGrowup){
        boolean ret = false;
        if (isGrowup) {//当前级别扩大
            if (scaleLevel == HWScaleLevel_1Min) {
                scaleLevel = HWScaleLevel_6Min;
                ret = true;
            }
            else if (scaleLevel == HWScaleLevel_6Min) {
                scaleLevel = HWScaleLevel_12Min;
                ret = true;
            }
        }
        else {//当前级别缩小
            if (scaleLevel == HWScaleLevel_12Min) {
                scaleLevel = HWScaleLevel_6Min;
                ret = true;
            }
            else if (scaleLevel == HWScaleLevel_6Min) {
                scaleLevel = HWScaleLevel_1Min;
                ret = true;
            }
        }

        return ret;
    }

    //region listener
    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // A change counts as user scrolling only while a finger is down or the poll is still
        // running. Changes during a pinch are skipped because resizeContentSize redraws the ruler
        // itself. All other changes come from code and only redraw.
        if (!isTouchCanceled || isDoingScroll) {
            if (isMultiTouch) {
                return;
            }
            mLastScrollTime = System.currentTimeMillis();//scrollView还可以正常拖动,即使手指抬起
            if (!isScrolling) {
                scrollViewWillBeginDragging();
            }
            else if (!isDoingScroll) {
                // The finger rested long enough for polling to stop; moving again re-arms it, so
                // a fling after the lift still ends where it stops.
                isDoingScroll = true;
                mUIHandler.sendEmptyMessageDelayed(g_msg_check_scroll_end, 100);
            }
            scrollViewDidScroll();
        }
        else {//静态
            scrollViewDidScroll();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int fingerCount = event.getPointerCount();
        int action = event.getAction()&MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:{
                if (fingerCount == 2) {
                    isMultiTouch = true;
                    lasthSpace = mRulerView.hSpace;
                    basePinScale = spacing(event);
                    // For example, offset -1080 at level 1 with hSpace 18 gives 60 minutes.
                    lastMinutes = Math.abs(mRulerView.offset) * scaleLevel / mRulerView.hSpace;
                    Log.i(TAG, "缩放前在第 "+lastMinutes*60+" 秒");
                    mRulerView.isScale = true;
                    return true;
                }
                else {
                    isMultiTouch = false;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {

                if (isMultiTouch && fingerCount >= 2) {
                    float dist = spacing(event);
                    // For example, lasthSpace 18 with the spacing going from 2.0 to 3.5 gives
                    // 19.5.
                    float hSpace = lasthSpace + (dist - basePinScale);
                    Log.i(TAG,"newDist - this.basePinScale = "+(dist - basePinScale));
                    Log.e(TAG,"scalelevel = " +scaleLevel + " lastspace = "+lasthSpace + " tempGap = " + hSpace);
                    if (hSpace > _max_horizontal_space) {
                        return true;
                    }
                    else if (hSpace < _min_horizontal_space) {
                        return true;
                    }
                    mRulerView.hSpace = hSpace;
                    mRulerView.offsetIndex = index/60;
                    mRulerView.minutesPerSpace = scaleLevel;
                    mRulerView.offset = mScrollView.getScrollX();//下次标尺会改变偏移
                    resizeContentSize();
                    return true;
                }

            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // A finger lifted while another stays down does not end the touch.
                isTouchCanceled = action == MotionEvent.ACTION_UP;
                // With no poll running, the scroll ends on lift and any queued poll is dropped.
                // While a poll is running, the poll decides when the scroll ends.
                if (!isDoingScroll) {
                    scrollViewDidEndDecelerating();
                    mUIHandler.removeMessages(g_msg_check_scroll_end);
                }

                // Ending a pinch clears the scroll state and recomputes the content width for the
                // final hSpace.
                if (isMultiTouch) {
                    mRulerView.isScale = false;
                    doScrollEnd();
                    resizeContentSize();
                }
                isMultiTouch = false;
            }
            break;
            case MotionEvent.ACTION_DOWN:
                isTouchCanceled = false;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that built the
     * view. It also applies the offsets queued by updateCurrentSecond.
     */
    Handler mUIHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case g_msg_update_content_offset:
                    if (msg.arg2 >= 0) {
                        mTimeTextView.setText(LuUtils.timeFormatFromSecond(msg.arg2));
                    }
                    mScrollView.scrollTo(msg.arg1,0);//滑动scrollView会触发变化，引起rulerview变化
                    break;
                case g_msg_update_content_size: {

                    ViewGroup.LayoutParams lp = mScrollViewContentLayout.getLayoutParams();
                    lp.width = msg.arg1;
                    mScrollViewContentLayout.setLayoutParams(lp);
                }
                break;
                case g_msg_resize_content_size:{
                    resizeContentSize();
                }
                    break;
                case g_msg_check_scroll_end:{
                    long lastScrollTimer = System.currentTimeMillis() - mLastScrollTime;//时间长短
                    // After 200 ms idle the poll stops. If a finger is still down, the scroll does
                    // not end yet: onScrollChange restarts the poll on the next movement, and
                    // ACTION_UP ends the scroll because isDoingScroll is now false.
                    if (lastScrollTimer >= 200) {//滑动已停止
                        isDoingScroll = false;
                        if (!isDoingScroll && isTouchCanceled) {//还算正常静止
                            scrollViewDidEndDecelerating();
                            mUIHandler.removeMessages(g_msg_check_scroll_end);
                        }
                    }
                    else {
                        mUIHandler.sendEmptyMessageDelayed(g_msg_check_scroll_end,100);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    //endregion

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y) / 100f;
    }

}
