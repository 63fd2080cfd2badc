/*
 * Checks two custom views. measure builds an AspectRatioImageView with the given adjust attribute
 * and a 100x50 bitmap, a 2:1 ratio, and measures it with an exact width and an at-most height, so
 * the results show how each adjust value derives the size. The second test puts a
 * NestedScrollWebView inside ScrollingParent, feeds it a down and a move event, and reads the dy
 * values the parent recorded from onNestedScroll.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int[] measure(String adjust, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void imageViewSizeFollowsItsDrawableRatio() {
        // "width": the exact width of 300 stays and the height is 300 / 2 = 150, within the 1000
        // limit.
        assertArrayEquals(new int[] {300, 150}, measure("width", 300, 1000));
        // "width|height": 300 / 2 = 150 exceeds the 80 limit, so the height becomes 80 and the
        // width 80 * 2 = 160.
        assertArrayEquals(new int[] {160, 80}, measure("width|height", 300, 80));
    }

    /** A parent that takes part in vertical nested scrolling and records what its child reports. */
    static class ScrollingParent extends FrameLayout {
        /**
         * MIN_VALUE shows that onNestedScroll never ran, so a 0 asserted later is a real report.
         */
        int consumed = Integer.MIN_VALUE;
        int unconsumed = Integer.MIN_VALUE;

        ScrollingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts only when the vertical bit is set; returning false would stop the child from
            // dispatching nested scrolls to this parent.
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumed = dyConsumed;
            unconsumed = dyUnconsumed;
        }
    }

    @Test
    public void webViewHandsAVerticalDragToItsNestedScrollingParent() {
        ScrollingParent parent = new ScrollingParent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // Dragging down at the top: the web view cannot scroll, so all 12 pixels go to the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 112, 0));
        assertEquals(0, parent.consumed);
        // dy is the old y minus the new y, 100 - 112 = -12, and the web view consumes none of it.
        assertEquals(-12, parent.unconsumed);
    }
}
