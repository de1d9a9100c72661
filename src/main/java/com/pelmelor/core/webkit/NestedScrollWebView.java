/*
 * WebView that passes vertical drags to a nested-scrolling parent and hides or shows a footer by
 * scroll direction. onTouchEvent works on a copy of each event. The parent gets first claim on
 * each move through dispatchNestedPreScroll, the WebView scrolls by the rest, and whatever it
 * could not scroll is offered back through dispatchNestedScroll. The parent may move this view
 * within the window mid-gesture, so nestedOffsetY sums that shift and adds it to every copied
 * event, which keeps the WebView's coordinates steady. onScrollChanged drives animateNavigation,
 * which does nothing until setFooterLayout has been called.
 */
package com.pelmelor.core.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * WebView that takes part in nested scrolling, so a CoordinatorLayout can scroll the toolbar away
 * with the page, and that slides the footer out while the page scrolls down and back in while it
 * scrolls up.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    private NestedScrollingChildHelper childHelper;
    /**
     * Reused out-arrays that the helper fills: scrollOffset with how far this view moved in the
     * window, scrollConsumed with what the parent took.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * lastY is the previous touch Y in this view's coordinates; nestedOffsetY is the total window
     * shift since ACTION_DOWN.
     */
    private int lastY;
    private int nestedOffsetY;

    private LinearLayout footerLayout;
    private boolean isNavigationShown = true;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        childHelper = new NestedScrollingChildHelper(this);
        // Must run after childHelper is created, because the override below delegates to it.
        setNestedScrollingEnabled(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void defaultSetting() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    public void setFooterLayout(LinearLayout footerLayout) {
        this.footerLayout = footerLayout;
    }

    /**
     * Slides the footer in (true) or out below the screen (false).
     */
    public void animateNavigation(boolean show) {
        // Returns early when no footer is set or the footer is already in the requested state, so
        // repeated scroll events do not restart the animation.
        if (footerLayout == null || isNavigationShown == show) {
            return;
        }
        isNavigationShown = show;
        // Translating by the footer's own height puts it just below its resting place; 0 brings it
        // back.
        footerLayout.animate().translationY(show ? 0 : footerLayout.getHeight()).setDuration(200);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new scroll top, and a larger value means the content moved up. For example,
        // going from 100 to 300 hides the footer, and going from 300 back to 100 shows it.
        if (t > oldt) {
            animateNavigation(false);
        } else if (t < oldt) {
            animateNavigation(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Works on a copy so offsetting it leaves the caller's event untouched; the copy is
        // recycled before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        event.offsetLocation(0, nestedOffsetY);
        boolean result;
        if (action == MotionEvent.ACTION_DOWN) {
            lastY = eventY;
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            result = super.onTouchEvent(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Positive when the finger moves up. Example: lastY 500 and eventY 480 give 20; if the
            // parent collapses a toolbar by 12, 8 remain for the page.
            int deltaY = lastY - eventY;
            if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                deltaY -= scrollConsumed[1];
                event.offsetLocation(0, -scrollOffset[1]);
                nestedOffsetY += scrollOffset[1];
            }
            lastY = eventY - scrollOffset[1];
            int oldScrollY = getScrollY();
            result = super.onTouchEvent(event);
            // What the WebView actually scrolled. The rest of deltaY, such as the part past the
            // page top, is offered to the parent as unconsumed.
            int scrolledY = getScrollY() - oldScrollY;
            if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, scrollOffset)) {
                event.offsetLocation(0, scrollOffset[1]);
                nestedOffsetY += scrollOffset[1];
                lastY -= scrollOffset[1];
            }
        } else {
            // Any action other than down and move, including up and cancel, ends the nested
            // scroll.
            stopNestedScroll();
            result = super.onTouchEvent(event);
        }
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
