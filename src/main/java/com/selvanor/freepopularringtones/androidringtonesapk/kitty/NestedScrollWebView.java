/*
 * WebView that acts as a nested scrolling child, so a parent can consume vertical drags before and
 * after the page scrolls. Every NestedScrollingChild method delegates to a
 * NestedScrollingChildHelper created in the constructors, using the touch scroll type where a type
 * is passed. onTouchEvent starts a nested scroll on down, splits each move between the parent and
 * the WebView, and stops it on up, cancel or a pointer going down or up.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Out-parameters reused for the helper; index 1 receives the view's vertical movement in the
     * window.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Index 1 receives how much of the vertical delta the parent consumed before the WebView
     * scrolls.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Y of the previous event in view coordinates, corrected for how far the view itself moved in
     * the window.
     */
    private int lastTouchY;
    /**
     * Total window offset caused by the parent during the current gesture, reset on each down and
     * added to incoming events.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper nestedScrollHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        int y;

        // Copy passed to the WebView on moves and shifted by the offsets reported in this event;
        // it is recycled before returning on every path.
        MotionEvent copyEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        y = (int) event.getY();
        // y was read before this shift, so deltas below use the raw position.
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive deltaY means the finger moved up, which asks the content to scroll
                // down.
                int deltaY = lastTouchY - y;
                // The parent gets the first claim, and what it consumed is taken out of deltaY.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    copyEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the window offset keeps the next delta relative to where the view
                // now sits.
                lastTouchY = y - scrollOffset[1];
                // Scroll cannot go above 0, and the rest is passed to the parent as unconsumed;
                // for example scrollY 30 and deltaY -50 give newScrollY 0, dyConsumed -30 and
                // dyUnconsumed -20.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    copyEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Only the offset-corrected copy reaches the WebView on a move.
                result = super.onTouchEvent(copyEvent);
                break;
            // A second pointer ends the nested scroll just as lifting the finger does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            // Other actions return false without reaching the WebView.
            default:
                break;
        }
        copyEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
