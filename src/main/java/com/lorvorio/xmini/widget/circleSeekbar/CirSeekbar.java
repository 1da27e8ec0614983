/*
 * Draws a circular percentage control: two stacked filled discs forming a ring, a centered percent
 * label, a marker bitmap on a circle of radius outerRadius, and tick lines outside the ring.
 * onMeasure derives the center and radii from the smaller side and places the marker from
 * progress, while onDraw only paints from the stored marker point, label and paints. A drag inside
 * a band around the circle becomes an angle measured clockwise from the bottom, pinned at 0 or 360
 * instead of wrapping, and goes to setAngle, which sets percent and progress and notifies the
 * listener. setProgress called from code takes the reverse path, from progress to percent, angle
 * and marker point.
 */
package com.lorvorio.xmini.widget.circleSeekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.utils.ScreenUtils;

public class CirSeekbar extends View {

    private Context mContext;
    private Paint paint = null;
    private Paint dialPaint = null;
    private Paint innerPaint;
    private Paint circleRound;

    private Paint circleRound2;
    private Paint textPaint;
    private RectF rect = new RectF();
    private RectF rectBg= new RectF();
    /**
     * Label drawn at the center; setProgress and setProgressPercent(true, ...) rewrite it from
     * progressPercent with a percent sign.
     */
    private String centerText = "0%";
    private int angle = 0;
    private int startAngle = 270;
    /**
     * Ring thickness in pixels (1 dp); it is read only in onMeasure, where innerRadius is
     * outerRadius minus this value.
     */
    private int barWidth = ScreenUtils.dip2px(XminiApplication.getContext(),1);
    private int maxProgress = 100;
    private int progress;

    /**
     * Touch tolerance in pixels on both sides of the ring: a move counts when its distance from
     * the center lies between innerRadius - adjustmentFactor and outerRadius + adjustmentFactor.
     */
    private float adjustmentFactor = 100;
    private int progressPercent;
    /**
     * Set true by the first in-band move and cleared only by a move outside the band; while it is
     * true, setProgress leaves angle, lastangle and the marker as they are.
     */
    private boolean isDragging = false;

    /**
     * Center of the marker bitmap in view pixels; getXFromAngle and getYFromAngle shift it by half
     * the bitmap size to get the draw origin.
     */
    private float markPointX, markPointY;
    /**
     * No-op default, so setProgress can notify without a null check until a real listener is set.
     */
    private OnSeekChangeListener mListener = new OnSeekChangeListener() {
        @Override
        public void onProgressChange(CirSeekbar view, int newProgress) {
        }
    };

    /**
     * Geometry cached by onMeasure and read by onDraw and moved, all zero before the first measure
     * pass; dx and dy hold the marker's top-left and are set in onDraw.
     */
    private float outerRadius, innerRadius, cx, cy, dx, dy, startPointX, startPointY, left, top,
            right, bottom,bgLeft,bgTop,bgRight,bgBottom;
    private int width, height;
    /**
     * Last accepted touch angle in degrees, measured clockwise from the bottom and kept in 0..360;
     * the drag clamp compares each new touch with it, and setProgressPercent(boolean, int) resyncs
     * it as percent * 3.6.
     */
    int lastangle = 0;


    private int mArcColor, mBgColor, mTextColor, mLineColor;

    /**
     * Degrees between the touch math's zero at the top of the circle and the control's zero at the
     * bottom; it is subtracted to get progress angles and added back for drawing.
     */
    int angleOffset = 180;

    private Bitmap progressMark;
    /**
     * Tick layout: up to mDialCount + 1 lines spaced mDialAngle degrees apart, so the defaults
     * give lines at 0, 36, ... 360 degrees.
     */
    private int mDialCount = 10, mDialAngle = 36;
    /**
     * Pulled in from both ends of each tick, making it 4 px shorter than the 10 dp span it is
     * drawn across.
     */
    private float halfDialWidth = 2;

    public CirSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        //AttributeSet为布局文件配置的属性集
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleSeekBar);
        // Indices are positions in the CircleSeekBar styleable array; index 2 is not read, and
        // each color falls back to white.
        mBgColor = ta.getColor(0, Color.WHITE);
        mArcColor = ta.getColor(1, Color.WHITE);
        mTextColor = mArcColor;
        mLineColor = ta.getColor(3, Color.WHITE);
        //通过recycle()方法来标记ta可以重用
        ta.recycle();

        // init must run after the colors are read so the paints pick them up; the other two
        // constructors leave every color at 0, which Android treats as fully transparent, until
        // setBgColor is called.
        init();
    }


    public CirSeekbar(Context context) {
        super(context);
        mContext = context;
        init();

    }

    public CirSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;


        init();
    }

    public void init() {
        // The bitmap's width and height are later used to center it on markPointX and markPointY.
        progressMark = BitmapFactory
                .decodeResource(mContext.getResources(), R.mipmap.circle_point);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialPaint.setStrokeWidth(3);
        dialPaint.setColor(mLineColor);

        innerPaint = new Paint();
        // These paints keep the default fill style, so drawCircle with circleRound and
        // circleRound2 draws solid discs; the stroke widths set below do not change filled shapes.
        circleRound = new Paint();
        circleRound2 = new Paint();
        textPaint = new Paint();
        innerPaint.setColor(mBgColor);
        circleRound.setColor(mArcColor);
        circleRound2.setColor(mBgColor);
        textPaint.setColor(mTextColor);
        innerPaint.setAntiAlias(true);
        circleRound.setAntiAlias(true);
        circleRound2.setAntiAlias(true);

        circleRound2.setStrokeWidth(5);
        circleRound.setStrokeWidth(5);
        innerPaint.setStrokeWidth(5);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(ScreenUtils.dip2px(XminiApplication.getContext(),18));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // The radius comes from the smaller side so the circle fits both dimensions.
        int min = height;
        if (width > height) {
            min = height;
        } else {
            min = width;
        }
        // Integer division happens before the conversion to float, so an odd width of 301 gives cx
        // 150.0.
        cx = width / 2;
        cy = height / 2;
        // Integer arithmetic runs left to right: min 500 gives 250 * 80 / 200 = 100, so the radius
        // is about a fifth of the smaller side.
        outerRadius = min / 2 * 80/ 200;
        innerRadius = outerRadius - barWidth;
        left = cx - outerRadius;// calculate left bound of our rect
        right = cx + outerRadius;// calculate right bound of our rect
        top = cy - outerRadius;// calculate top bound of our rect
        bottom = cy + outerRadius;// calculate bottom bound of our rect

        bgLeft = cx - innerRadius;// calculate left bound of our rect
        bgRight = cx + innerRadius;// calculate right bound of our rect
        bgTop = cy - innerRadius;// calculate top bound of our rect
        bgBottom = cy + innerRadius;// calculate bottom bound of our rect
        // The marker can only be placed once cx, cy and outerRadius are known. It is placed by
        // percent of maxProgress.
        startPointX = getXByProgress(progress * 100 / maxProgress);
        startPointY = getYByProgress(progress * 100 / maxProgress);
        markPointX = startPointX;
        markPointY = startPointY;
        rect.set(left, top, right, bottom); // assigning values to rect
        rectBg.set(bgLeft,bgTop,bgRight,bgBottom);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Disc in the arc color, then a smaller disc in the background color on top, leaving a 5
        // dp ring between innerRadius + 10 dp and innerRadius + 15 dp; swapping the two calls
        // would hide the ring.
        canvas.drawCircle(cx, cy, (innerRadius+ ScreenUtils.dip2px(XminiApplication.getContext(),15)), circleRound);//外圈
        canvas.drawCircle(cx, cy, (innerRadius + ScreenUtils.dip2px(XminiApplication.getContext(),10)), circleRound2);//内圈
        // Centered alignment already centers the label on cx horizontally; the 5 dp downward shift
        // lowers the baseline so the text sits near the vertical middle.
        int offSetY = ScreenUtils.dip2px(XminiApplication.getContext(),5);
        canvas.drawText(centerText, cx, cy + offSetY, textPaint); //百分比
        // The marker's top-left is recomputed on every draw, so changing markPointX or markPointY
        // and calling invalidate is enough to move it.
        dx = getXFromAngle();
        dy = getYFromAngle();
        drawMarkerAtProgress(canvas);
        // Ticks go last because editCanvas translates and rotates the canvas without restoring it.
        editCanvas(canvas);

        super.onDraw(canvas);
    }

    // 画刻度
    private void editCanvas(Canvas canvas) {
        int paddingStart = Compat.getPaddingStart(this);
        int paddingEnd = Compat.getPaddingEnd(this);
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();
        // Moves the origin to the center of the padded content area, which with no padding matches
        // (cx, cy) to within half a pixel.
        canvas.translate(
                paddingStart
                        + (getMeasuredWidth() - paddingStart - paddingEnd) * 0.5f,
                paddingTop
                        + (getMeasuredHeight() - paddingTop - paddingBottom) * 0.5f);
        // Each pass draws one vertical tick below the origin, between innerRadius + 20 dp and
        // innerRadius + 30 dp, just outside the 15 dp ring, then rotates mDialAngle degrees for
        // the next one.
        for (int i = 0; i <= mDialCount && mDialAngle * i <= 360; i++) {
            canvas.drawLine(0, innerRadius+ ScreenUtils.dip2px(XminiApplication.getContext(),30)-halfDialWidth , 0,
                    innerRadius + ScreenUtils.dip2px(XminiApplication.getContext(),20)+halfDialWidth, dialPaint);
            canvas.rotate(mDialAngle);
        }
    }


    /**
     * Draws at the top-left computed in onDraw, so the marker appears wherever markPointX and
     * markPointY last put it.
     */
    public void drawMarkerAtProgress(Canvas canvas) {
        canvas.drawBitmap(progressMark, dx, dy, null);
    }

    public float getXFromAngle() {
        // Integer half size, so a 25 px bitmap is shifted 12 px and centered to within one pixel.
        int size = progressMark.getWidth();
        return markPointX - size / 2;
    }

    public float getYFromAngle() {
        int size = progressMark.getHeight();
        return markPointY - size / 2;
    }

    /**
     * Degrees clockwise from the bottom, set by setAngle during a drag or by setProgress from the
     * percent.
     */
    public int getAngle() {
        return angle;
    }

    /**
     * touchAngle already includes angleOffset. Example: 270 gives angle 90, 25 percent, and
     * progress 25 when max is 100.
     */
    public void setAngle(int touchAngle) {
        angle = touchAngle - angleOffset;

        float percent = angle / 360f * 100;
        float newProgress = percent / 100 * getMaxProgress();

        // Both values are rounded separately: with max 60, an angle of 100 gives percent 28
        // (27.78) and progress 17 (16.67).
        setProgressPercent(Math.round(percent));
        setProgress(Math.round(newProgress));
    }

    public void setOnSeekBarChangeListener(OnSeekChangeListener onSeekBarChangeListener) {
        // Must be non-null, because setProgress calls it without a check.
        mListener = onSeekBarChangeListener;

    }

    public OnSeekChangeListener getSeekBarChangeListener() {
        return mListener;

    }

    /**
     * Called by setProgress after every progress change, from a drag or from code, with the
     * rounded progress value.
     */
    public interface OnSeekChangeListener {
        void onProgressChange(CirSeekbar circularSeekBar, int newProgress);
    }

    public int getBarWidth() {
        return barWidth;
    }

    /**
     * Takes effect only at the next onMeasure, where innerRadius is derived; nothing is redrawn or
     * laid out again here.
     */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }


    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        // Only redraws, so the marker, percent and label keep their values until the next
        // setProgress or drag; the value must stay nonzero because setProgress and onMeasure
        // divide by it.
        this.maxProgress = maxProgress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * maxProgress must be nonzero. Example: progress 30 of 60 gives 50 percent and 180 degrees.
     * Set from code (no drag), it also moves the marker; setAngle is not called, since it calls
     * this method again.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (!isDragging) {
            int newPercent = (this.progress * 100) / maxProgress;
            int newAngle = (newPercent * 360) / 100;
            angle = newAngle;
            // Passing true moves the marker to the new percent, resyncs lastangle and redraws.
            setProgressPercent(true, newPercent);
        }
        // Runs on both paths; during a drag, setAngle has just set progressPercent.
        centerText = progressPercent + "%";
        mListener.onProgressChange(this, this.getProgress());

    }

    public int getProgressPercent() {
        return progressPercent;
    }

    /**
     * Stores the percent and redraws but leaves the label, marker and lastangle as they are;
     * setAngle uses it during a drag, after moved has already placed the marker.
     */
    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
        invalidate();
    }

    public void setProgressPercent(boolean isRefresh,int progressPercent) {
        this.progressPercent = progressPercent;
        // Converts percent to degrees, so 50 gives 180, and the next drag is clamped relative to
        // the shown position.
        lastangle = (int) (progressPercent*3.6);
        if (isRefresh){
            // Recomputed from the percent, so a progress set from code puts the marker on the
            // matching point of the circle.
            markPointX = getXByProgress(progressPercent);
            markPointY = getYByProgress(progressPercent);
            centerText = progressPercent + "%";
            invalidate();
        }

    }

    /**
     * Replaces the paint colors set by the constructor and init until the next call; the label
     * shares the arc color.
     */
    public void setBgColor(int lineColor,int arcColor,int bgColor) {

        dialPaint.setColor(lineColor);
        circleRound.setColor(arcColor);
        circleRound2.setColor(bgColor);
        textPaint.setColor(arcColor);
        invalidate();
    }

    // On Touch event for the circle
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Always false, so the band test in moved never rejects a touch for being a release.
        boolean up = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                moved(x, y, up);
                break;
            case MotionEvent.ACTION_UP:
                Log.d("omg12", "up");
                break;
        }
        // Returning true for every action, including ACTION_DOWN, makes Android deliver the rest
        // of the gesture's MOVE events to this view.
        return true;
    }

    private void moved(float x, float y, boolean up) {
        // Distance from the center of the wheel in pixels
        float distance = (float) Math.sqrt(Math.pow((x - cx), 2) + Math.pow((y - cy), 2));

        // Touches outside the band around the ring clear isDragging and only trigger a redraw.
        if ((distance < outerRadius + adjustmentFactor && distance > innerRadius - adjustmentFactor)
                && up == false) {
            // Calculate the angle in degrees
            float newAngle = (float) (Math.toDegrees(Math.atan2(x - cx, cy - y)) + 360) % 360;
            if (newAngle < 0) {
                newAngle = (float) (newAngle + 2 * Math.PI);
            }
            // atan2(x - cx, cy - y) measures clockwise from the top, so a touch right of center
            // gives 90 and one straight below gives 180; subtracting angleOffset and wrapping
            // moves the zero to the bottom, where that lower touch becomes 0.
            int touchAngle = Math.round(newAngle);
            touchAngle -= angleOffset;
            if (touchAngle < 0) {
                touchAngle += 360;
            }
            int diff;
            // Example: lastangle 350 and touchAngle 5 give diff -345, so the touch is pinned at
            // 360; lastangle 10 and touchAngle 355 pin it at 0; a wrapping touch while already
            // pinned at that end is ignored.
            diff = touchAngle - lastangle;
            // Clamp at the ends instead of jumping across the start point
            if (Math.abs(diff) > 180) {
                if (touchAngle < 180 && lastangle != 360) {
                    touchAngle = 360;
                } else if (touchAngle > 180 && lastangle != 0) {
                    touchAngle = 0;
                } else {
                    return;
                }
            }
            // Stored in the bottom-based frame; angleOffset is added back because the marker
            // formulas and setAngle expect the top-based angle.
            lastangle = touchAngle;
            touchAngle += angleOffset;

            isDragging = true;
            // Places the marker on the circle of radius outerRadius at that top-based angle, the
            // same point getXByProgress and getYByProgress give for the same percent.
            markPointX = (float) (cx + outerRadius * Math.sin(Math.toRadians(touchAngle)));
            markPointY = (float) (cy - outerRadius * Math.cos(Math.toRadians(touchAngle)));


            setAngle(touchAngle);
            invalidate();
        } else {

            isDragging = false;
            invalidate();
        }
    }

    /**
     * Maps a percent from 0 to 100 to a point on the outerRadius circle: 0 is straight below the
     * center and the angle grows clockwise on screen, so 25 gives (cx - outerRadius, cy).
     */
    public float getXByProgress(int progress) {
        float angle = (float) (2 * Math.PI * progress / 100);

        return (float) (cx - outerRadius * Math.sin(angle));
    }

    /**
     * Y partner of getXByProgress: 0 gives cy + outerRadius and 50 gives cy - outerRadius, the
     * top.
     */
    public float getYByProgress(int progress) {
        float angle = (float) (2 * Math.PI * progress / 100);
        return (float) (cy + outerRadius * Math.cos(angle));
    }

    /**
     * Stores progress only, with no redraw, listener call or label change; the marker moves to it
     * at the next onMeasure, which places the marker from progress.
     */
    public void setMarkPointXY(int progress) {

        this.progress = progress;
    }


    public float getAdjustmentFactor() {
        return adjustmentFactor;
    }

    /**
     * Example: with outerRadius 100 and innerRadius 97, the default 100 accepts any move from -3
     * to 200 px from the center, which in practice means everything within 200 px.
     */
    public void setAdjustmentFactor(float adjustmentFactor) {
        this.adjustmentFactor = adjustmentFactor;
    }


}
