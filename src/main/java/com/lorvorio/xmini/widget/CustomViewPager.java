package com.lorvorio.xmini.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager whose swiping can be turned off. While it is off the pager takes no swipe, its
 * children still get their taps, and the listener is told once per gesture that a swipe was
 * tried.
 */
public class CustomViewPager extends ViewPager {

    private boolean mScanScroll = true;
    private OnScrollListener mOnScrollListener;
    private int mTouchSlop;
    private float mDownX;
    /**
     * Set once the listener has been told about the current gesture.
     */
    private boolean mScrollTold;

    public CustomViewPager(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setScanScroll(boolean scanScroll) {
        mScanScroll = scanScroll;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mScanScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        checkSwipe(ev);
        return false;
    }

    /**
     * Reached only when no child took the touch. While swiping is off the pager still accepts the
     * down event, so that it sees the moves that follow, but it never moves its pages.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScanScroll) {
            return super.onTouchEvent(ev);
        }
        checkSwipe(ev);
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * A move farther sideways than the touch slop counts as a swipe.
     */
    private void checkSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mScrollTold = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrollTold && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mScrollTold = true;
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(ev);
                    }
                }
                break;
            default:
                break;
        }
    }

    public interface OnScrollListener {
        void onScroll(MotionEvent ev);
    }
}
