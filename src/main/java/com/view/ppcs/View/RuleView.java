/*
 * Draws a horizontal one-day time ruler: a colored band for each recorded interval, clock labels
 * every 30 ticks, tick marks along the edges and a marker line at the horizontal center. onDraw
 * calls clearView, then initData to cache the canvas, paint and size, then doDraw. doDraw paints
 * the record bands first, then labels, then ticks, with isScale choosing between the two tick
 * layouts, and the center line last so it sits on top. Callers steer the view through the public
 * fields offset, hSpace, minutesPerSpace, offsetIndex and isScale; each tick is hSpace pixels wide
 * and stands for minutesPerSpace minutes.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.view.ppcs.DataCenter.LuCloudTimeInfoModel;
import com.view.ppcs.R;
import com.view.ppcs.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class RuleView extends View {
    public int mViewWidth;
    public int mViewHeight;

    /**
     * Tick heights are given for a 1280-pixel-tall screen and rescaled in the constructor, so on a
     * 1920-pixel screen the short tick becomes 14 * 1920 / 1280 = 21 px.
     */
    private float _min_line_height = 14;
    private float _middle_line_height = 19;
    private float _max_line_height = 25;
    private float _day_line_height = 40;

    private static final float _line_width = 0.8f;
    private static final String _line_color = "#A9A9A9";
    private static final float _max_line_base_space_num = 30;
    private static final float _middle_line_base_space_num = 5;
    public float hSpace = 5; //刻度间隔
    /**
     * Horizontal shift in pixels; second 0 of the day is drawn at offset + mViewWidth / 2, so
     * offset 0 puts midnight under the center line.
     */
    public float offset = 0;
    public boolean isScale = false;

    private Paint mPaint;
    private Canvas mCanvas;

    public int offsetIndex = 0; // 左右平移距离应该占用的刻度数
    /**
     * With the default 24 minutes per tick and a label every 30 ticks, adjacent labels are 720
     * minutes (12 hours) apart.
     */
    public int minutesPerSpace = 24; // 每个刻度代表的分钟数

    public static final int _minutes_for_one_day = 1440;
    private int screenHeight;

    private List<LuCloudTimeInfoModel> recordInfoArr = new ArrayList<>();

    public RuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenHeight = DisplayUtil.heightPixels(context);
        _min_line_height = _min_line_height * screenHeight / 1280;
        _middle_line_height = _middle_line_height * screenHeight / 1280;
        _max_line_height = _max_line_height * screenHeight / 1280;
        _day_line_height = _day_line_height * screenHeight / 1280;
        m_clearPaint = new Paint();
        // The transfer mode keeps the destination pixels as they are, and clearView draws with
        // this paint.
        m_clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));

        m_middleLineColor = getResources().getColor(R.color.theamColor);
        m_RuleDegColor = getResources().getColor(R.color.ruler_line_view);
    }

    private Paint m_clearPaint;

    /**
     * The list is kept by reference and must not be null, since fillRecordStateInfo iterates it on
     * every draw.
     */
    public void setRecordInfoArr(List<LuCloudTimeInfoModel> recordInfoArr) {
        this.recordInfoArr = recordInfoArr;
        invalidate();
    }

    private int m_middleLineColor;
    private int m_RuleDegColor;

    private void clearView(Canvas canvas) {
        canvas.drawPaint(m_clearPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clearView(canvas);
        // initData must run before doDraw, because it sets mCanvas and mPaint, which every drawing
        // helper uses.
        initData(canvas);
        doDraw();
        super.onDraw(canvas);
    }

    private void initData(Canvas canvas){
        this.mCanvas = canvas;
        if (mPaint == null)
            mPaint = new Paint();
        if (mViewHeight != getHeight() || mViewWidth != getWidth()) {
            mViewHeight = getHeight();
            mViewWidth = getWidth();
        }
    }


    public void doDraw() {

        // Only every 30th index draws a label; with a 1080 px view and hSpace 5 this gives 266
        // indices and 9 label calls (0, 30, …, 240).
        int horizontalLineNumber = (int) ((mViewWidth / hSpace) + 50);
        fillRecordStateInfo();
        //绘制滚动的时间
        for (int i = 0; i < horizontalLineNumber; i++) {
            if (i % 30 == 0) {
                mPaint.setColor(Color.parseColor(_line_color));
                mPaint.setStrokeWidth(_line_width);
                drawScrollTimeText(i);
            }
        }
        if (isScale){
            drawSplitLineFromCenter();
        }else {
            drawSplitLineFromBaseLine();
        }
        drawCenterBaseLine();
    }

    private void fillRecordStateInfo() {
        // Pixels per second: hSpace 5 and 24 minutes per tick give 5 / 1440 px, so a full day of
        // 86400 s spans 300 px, which is 60 ticks.
        float lineSpace = hSpace / (minutesPerSpace * 60);
        for (LuCloudTimeInfoModel timeInfoModel : recordInfoArr) {
            float startX = offset + timeInfoModel.startSecond * lineSpace + mViewWidth / 2;
            int endSecond = timeInfoModel.endSecond;
            // An end past the end of the day, or an end before the start, is clamped to 86400
            // seconds, so a band never runs past midnight.
            if (endSecond > _minutes_for_one_day * 60 || timeInfoModel.startSecond > timeInfoModel.endSecond) {
                endSecond = _minutes_for_one_day * 60;
            }
            float itemWidth = (endSecond - timeInfoModel.startSecond) * lineSpace;
            // Bands lying wholly left or right of the view are skipped.
            if (startX + itemWidth < 0 || startX > mViewWidth)
                continue;
            if (timeInfoModel.recType == LuCloudTimeInfoModel.LuRecordStreamType_motion_alarm) {
                mPaint.setColor(Color.parseColor(LuCloudTimeInfoModel._motion_alarm_record_color));
            } else if (timeInfoModel.recType == LuCloudTimeInfoModel.LuRecordStreamType_audio_alarm) {
                mPaint.setColor(Color.parseColor(LuCloudTimeInfoModel._audio_alarm_record_color));
            } else {
                mPaint.setColor(Color.parseColor(LuCloudTimeInfoModel._normal_record_color));
            }
            // The band is widened by the line width on each side, so it also covers the tick
            // strokes at its edges.
            float recordLeft = (startX - _line_width);
            float recordRight = recordLeft + itemWidth + (_line_width * 2);
            mCanvas.drawRect(recordLeft, 0f, recordRight, mViewHeight + 0f, mPaint);
        }
    }

    private String drawScrollTimeText(int index) {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(screenHeight * 18 / 1280);
        mPaint.setColor(Color.parseColor(_line_color));

        // Pixel distance between two labels, which is 30 ticks.
        float timeInterval = _max_line_base_space_num * hSpace;
        float offsetWithoutSign = Math.abs(offset) - mViewWidth / 2;
        // Counts the whole label intervals covered by the part of the shift beyond half the view.
        // For example, with offset -450, width 1080 and hSpace 5, offsetWithoutSign is -90 and the
        // index is 0, which becomes -1 below, giving startX = -60.
        int intervalIndex = (int) (offsetWithoutSign / timeInterval);//刻度序号
        float startX;
        if (offset < 0) {
            intervalIndex -= 1;
            startX = intervalIndex * timeInterval - offsetWithoutSign;
        } else {
            startX = offsetWithoutSign + mViewWidth - intervalIndex * timeInterval;
        }
        float x = startX;
        // Right end of the day in view coordinates before the shift (1440 / 24 * 5 + 540 = 840 in
        // the example). The division is an integer division.
        float totalDayWidth = _minutes_for_one_day / minutesPerSpace * hSpace + mViewWidth / 2;

        String text;
        if (offset >= 0) {
            // For offset >= 0, labels step leftwards and the label index counts down; for a
            // negative offset, they step rightwards and count up.
            text = timeStringFromIndex(0, -(intervalIndex + index / (int) _max_line_base_space_num));
            x -= (index * hSpace);
        } else {
            text = timeStringFromIndex(0, intervalIndex + index / (int) _max_line_base_space_num);
            x += (index * hSpace);
        }

        // Labels left of the day start (offset + width/2) or more than 10 px beyond the day end
        // are not drawn, but their text is still returned. In the example, index 0 lands at x =
        // -60 < 90 and is skipped, while index 30 lands at x = 90 and reads "00:00".
        if (x < offset + mViewWidth / 2 || Math.abs(offset) + x > totalDayWidth + 10)
            return text;
        // When the shift exceeds half the view width, a label reading "00:00" is shown as "24:00".
        if (text.equals("00:00") && Math.abs(offset) > mViewWidth / 2) {
            text = "24:00";
        }
        Rect rect = new Rect();
        mPaint.getTextBounds(text, 0, 0, rect);
        // The text baseline sits the middle tick height plus 20 px above the bottom edge.
        mCanvas.drawText(text, x - rect.width() / 2, mViewHeight - _middle_line_height - 20, mPaint);

        // Day boundaries get an extra full-height tick rising from the bottom edge, 2 px left of
        // the label center.
        if (text.equals("00:00") || text.equals("24:00")) {
            mPaint.setColor(Color.parseColor(_line_color));
            mCanvas.drawLine(x - 2, mViewHeight, x - 2, mViewHeight - _max_line_height, mPaint);
        }

        return text;
    }

    private String timeStringFromIndex(int startMinutes, int indexOffset) {
        // Each index step moves 30 ticks, that is 30 * minutesPerSpace minutes, taken modulo one
        // day. For index -1 with 24-minute ticks, (1440 - 720) % 1440 = 720, giving "12:00".
        int timeMinutes = ((_minutes_for_one_day + startMinutes) +
                indexOffset * (int) _max_line_base_space_num * minutesPerSpace) %
                _minutes_for_one_day;
        // Java's % keeps the sign of the dividend, so a large negative index can leave a negative
        // remainder, which is folded back into 0..1439 here.
        if (timeMinutes < 0) {
            timeMinutes += _minutes_for_one_day;
        }
        int hour = timeMinutes / 60;
        int minutes = timeMinutes % 60;
        return String.format("%02d:%02d", hour, minutes);
    }

    private void drawSplitLineFromCenter() {// 中间往两边画分隔线

        // Ticks spread outward from the center. Right-side ticks are drawn on both the top and
        // bottom edges, and left-side ticks only on the bottom edge.
        int horizontalLineNumber = (int) ((mViewWidth / hSpace));
        int startIndexFromLeft = offsetIndex / minutesPerSpace;
        // Fraction of a tick by which offsetIndex is out of step with the grid. For example,
        // offsetIndex 30 with 24-minute ticks gives startIndexFromLeft 1 and remainder 6/24 =
        // 0.25, so the right ticks start 0.25 * hSpace right of the center.
        float remainderProgress = (float) (Math.abs(offsetIndex) % minutesPerSpace) / minutesPerSpace;

        for (int i = 0; i < horizontalLineNumber; i++) {
            float lineRightX = ((remainderProgress > 0 && offset < 0 ? 1.0f - remainderProgress : remainderProgress) + i)
                    * hSpace + mViewWidth / 2;
            float lineLeftX = mViewWidth / 2 - (i + remainderProgress) * hSpace;
            float totalDayWidth = _minutes_for_one_day / minutesPerSpace * hSpace + mViewWidth / 2;
            float lineHeight;

            if (Math.abs(offset) + lineRightX <= totalDayWidth) {
                // The index is bumped by one when a positive offsetIndex falls between ticks, so
                // that the major and middle tick pattern stays tied to whole ticks.
                int lineIndexFromLeft = startIndexFromLeft + i + ((offsetIndex > 0) ? (Math.abs(offsetIndex) % minutesPerSpace != 0 ? 1 : 0) : 0);
                // Multiples of 30 get the tall tick, multiples of 5 the middle tick, and all
                // others the short tick.
                if (lineIndexFromLeft % _max_line_base_space_num == 0) {
                    lineHeight = _max_line_height;
                } else if (lineIndexFromLeft % _middle_line_base_space_num == 0) {
                    lineHeight = _middle_line_height;
                } else {
                    lineHeight = _min_line_height;
                }
                mCanvas.drawLine(lineRightX, 0f, lineRightX, lineHeight,
                        mPaint);
                lineHeight = lineIndexFromLeft % _max_line_base_space_num == 0 ?
                        _max_line_height : (lineIndexFromLeft % _middle_line_base_space_num == 0 ?
                        _middle_line_height : _min_line_height);
                mCanvas.drawLine(lineRightX, mViewHeight, lineRightX, mViewHeight - lineHeight, mPaint);
            }
            if (Math.abs(offset) / 60 + lineLeftX <= mViewWidth / 2) {
                int lineIndexFromRight = (int) (i + (_max_line_base_space_num - startIndexFromLeft) + ((offsetIndex < 0) ? (Math.abs(offsetIndex) % minutesPerSpace != 0 ? 1 : 0) : 0));
                lineHeight = lineIndexFromRight % _max_line_base_space_num == 0 ?
                        _max_line_height : (lineIndexFromRight % _middle_line_base_space_num == 0 ?
                        _middle_line_height : _min_line_height);
                mCanvas.drawLine(lineLeftX, mViewHeight, lineLeftX, mViewHeight - lineHeight, mPaint);
            }

        }
    }

    private void drawSplitLineFromBaseLine() {

        int horizontalLineNumber = (int) ((mViewWidth / hSpace) + 50);
        int viewCenterPoint = mViewWidth / 2;
        // View position of the day start. When it lies outside the view, the code below moves it
        // by a whole number of label intervals, so that ticks with i % 30 == 0 still fall on the
        // same grid.
        float centerLineX = viewCenterPoint + offset;
        float timeInterval = _max_line_base_space_num * hSpace;
        int quotient = (int) (centerLineX / mViewWidth);
        if (centerLineX > mViewWidth) {
            float tempRemainder = centerLineX - mViewWidth;
            if (tempRemainder == 0) {
                centerLineX = 0;
            } else {
                float x;
                if (tempRemainder > timeInterval) {
                    // Example: width 1080, hSpace 5, offset 700 gives centerLineX 1240 and
                    // remainder 160, so x = 940, which reduces to 40, and centerLineX becomes
                    // -110. That is 1240 - 9 * 150, so the major ticks stay aligned.
                    x = mViewWidth - (timeInterval - (tempRemainder - (int) (tempRemainder / timeInterval) * timeInterval));
                } else {
                    x = mViewWidth - (timeInterval - tempRemainder) / (centerLineX > mViewWidth * 2 ? 2 : 1);
                }
                x = x - (int) (x / timeInterval) * timeInterval;
                if (x < timeInterval) {
                    centerLineX = x - timeInterval;
                }
            }
        } else if (centerLineX < 0) {
            int absQuotient = Math.abs(quotient);
            if (centerLineX == 0) {
                centerLineX = mViewWidth;
            } else {
                float shiftedX;
                if (Math.abs(centerLineX) > timeInterval) {
                    shiftedX = (int) (Math.abs(centerLineX) / timeInterval) * timeInterval + centerLineX + timeInterval;
                } else {
                    shiftedX = (centerLineX + timeInterval) / (absQuotient >= 1 ? 2 : 1);
                }
                float x = mViewWidth - shiftedX;
                x = x - (int) (x / timeInterval) * timeInterval;

                if (x < timeInterval) {
                    centerLineX = mViewWidth + timeInterval - x;
                }
            }
        }
        for (int i = 0; i < horizontalLineNumber; i++) {
            float lineRightX = centerLineX + i * hSpace;
            float lineLeftX = centerLineX - hSpace * i;

            float totalDayWidth = _minutes_for_one_day / minutesPerSpace * hSpace + mViewWidth / 2;

            float lineHeight;
            // Right ticks are drawn only if they fall before the day's right end once the shift is
            // added back.
            if (centerLineX < mViewWidth && Math.abs(offset) + lineRightX <= totalDayWidth) {
                lineHeight = i % _max_line_base_space_num == 0 ?
                        _max_line_height : (i % _middle_line_base_space_num == 0 ?
                        _middle_line_height : _min_line_height);
                mCanvas.drawLine(lineRightX, mViewHeight, lineRightX, mViewHeight - lineHeight, mPaint);
            }
            // 一天的最左端对应的偏移量
            float oldMaxCenterXValue = -(_minutes_for_one_day / minutesPerSpace * hSpace - mViewWidth / 2);
            boolean isNeedDraw = offset >= oldMaxCenterXValue
                    || hSpace * i > centerLineX - mViewWidth + oldMaxCenterXValue - offset;

            // Left ticks are drawn only when offset < -viewCenterPoint, which means the day start
            // (centerLineX) is left of the view, and only where isNeedDraw allows.
            if ((offset < -viewCenterPoint && lineLeftX < centerLineX) && isNeedDraw) {
                lineHeight = i % _max_line_base_space_num == 0 ?
                        _max_line_height : (i % _middle_line_base_space_num == 0 ?
                        _middle_line_height : _min_line_height);
                mCanvas.drawLine(lineLeftX, mViewHeight, lineLeftX, mViewHeight - lineHeight, mPaint);
            }

        }
    }

    private void drawCenterBaseLine() {
        // draw center line
        mPaint.setColor(m_middleLineColor);

        mPaint.setStrokeWidth(2);
        // The center marker is drawn after everything else so it sits on top of the bands and
        // ticks. The two lines below then draw the top and bottom borders.
        mCanvas.drawLine(mViewWidth / 2, 0, mViewWidth / 2, mViewHeight, mPaint);
        mCanvas.save();

        // draw light degree line
        mPaint.setColor(m_RuleDegColor);
        mPaint.setStrokeWidth(2);
        mCanvas.drawLine(0, 0, mViewWidth, 0, mPaint);
        mCanvas.drawLine(0, mViewHeight, mViewWidth, mViewHeight, mPaint);
        mCanvas.save();
    }
}
