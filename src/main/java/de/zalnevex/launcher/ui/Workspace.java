/*
 * Pages CellLayout children laid side by side, each the pager's full size, and moves between them
 * by changing scrollX. Horizontal drags are taken over from the children and followed directly. On
 * release, settle() picks a page from the fling velocity or the nearest position, and snapTo()
 * animates there through an OverScroller stepped in computeScroll(). onScrollChanged() reports the
 * fractional position on every scroll change, and onPageSettled fires when a snap finishes.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

/**
 * Horizontal pager of {@link CellLayout} pages. Owns only the swipe mechanics and page bookkeeping.
 * Paging triggers on release (fling velocity or half-page travel).
 */
public final class Workspace extends ViewGroup {

    /**
     * onPageSettled comes right away from a non-animated snapTo, or from computeScroll when an
     * animated snap ends.
     */
    public interface Listener {
        /** Continuous offset, as a fractional page position in [0..pageCount-1] and overall progress in [0..1]. */
        void onScroll(float pageOffset, float progress);
        void onPageSettled(int page);
    }

    private Listener listener;
    private final OverScroller scroller;
    private final int slop;
    private final int minFling;

    /**
     * Updated at the start of snapTo, so during an animation it already holds the destination
     * page.
     */
    private int current;

    private boolean dragging;
    private float downX, downY, lastX;
    private VelocityTracker vt;

    public Workspace(Context context) {
        super(context);
        scroller = new OverScroller(context, new DecelerateInterpolator(2.2f));
        ViewConfiguration vc = ViewConfiguration.get(context);
        slop = vc.getScaledTouchSlop();
        // A fling has to be four times the system minimum velocity to count.
        minFling = vc.getScaledMinimumFlingVelocity() * 4;
        setClipChildren(false);
        // With splitting off, a second finger cannot send a separate gesture to another page.
        setMotionEventSplittingEnabled(false);
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public int pageCount() { return getChildCount(); }
    public CellLayout page(int i) {
        return i < 0 || i >= getChildCount() ? null : (CellLayout) getChildAt(i);
    }
    public int currentPage() { return current; }
    public CellLayout currentLayout() { return page(current); }
    public boolean isScrolling() { return dragging || !scroller.isFinished(); }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        int h = MeasureSpec.getSize(hSpec);
        setMeasuredDimension(w, h);
        int cw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(cw, ch);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i spans x from i*w to (i+1)*w; with w=1080, page 2 covers 2160..3240.
            getChildAt(i).layout(i * w, 0, (i + 1) * w, h);
        }
        // After a size change with no running animation, scroll is pinned back to current * new
        // width, so the page stays aligned.
        if (changed && scroller.isFinished()) scrollTo(current * w, 0);
    }

    // ---- touch: horizontal swipes only; vertical belongs to the grid ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Velocity tracking starts with the first intercepted event, so the fling speed includes
        // movement from before the takeover.
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Touching a page while it is settling stops the animation and takes the gesture
                // at once.
                if (!scroller.isFinished()) { scroller.abortAnimation(); dragging = true; }
                else dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // This needs horizontal travel beyond slop and over 1.2 times the vertical travel;
                // for example, dx 30 and dy 20 passes because 30 > 24.
                if (!dragging && dx > slop && dx > dy * 1.2f && getChildCount() > 1) startDrag(ev);
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle(0f);
                dragging = false;
                recycle();
                break;
        }
        return dragging;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        lastX = ev.getX();
        // This keeps ancestors from taking the swipe once paging has begun.
        getParent().requestDisallowInterceptTouchEvent(true);
        // A page swipe is never a long-press: strip the press candidates the child grid may have
        // armed on touch-down.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).cancelLongPress();
        cancelChildLongPress(this);
    }

    /**
     * Walks the whole subtree depth-first, so nested views lose their pending long-press too.
     */
    private static void cancelChildLongPress(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            c.cancelLongPress();
            if (c instanceof ViewGroup) cancelChildLongPress((ViewGroup) c);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > slop
                    && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)
                    && getChildCount() > 1) startDrag(ev);
                if (dragging) {
                    // Moving the finger left gives a positive delta, which scrolls toward higher
                    // pages.
                    float dx = lastX - ev.getX();
                    lastX = ev.getX();
                    int maxScroll = (getChildCount() - 1) * getWidth();
                    float target = getScrollX() + dx;
                    // rubber-band past the ends instead of a hard stop
                    if (target < 0 || target > maxScroll) dx *= 0.35f;
                    scrollTo(Math.round(getScrollX() + dx), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The velocity is computed in pixels per second to match minFling.
                    vt.computeCurrentVelocity(1000);
                    settle(vt.getXVelocity());
                }
                dragging = false;
                recycle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle(0f);
                dragging = false;
                recycle();
                return true;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (vt == null) vt = VelocityTracker.obtain();
        vt.addMovement(ev);
    }

    private void recycle() {
        if (vt != null) { vt.recycle(); vt = null; }
    }

    /**
     * The position is in pages. A fast fling goes one page in its direction: at pos 1.3, a
     * leftward fling (negative velocity) goes to 2 and a rightward one to 1. A slower release
     * rounds, so 1.3 goes to 1 and 1.6 to 2.
     */
    private void settle(float velocityX) {
        int w = Math.max(1, getWidth());
        float pos = (float) getScrollX() / w;
        int target;
        if (Math.abs(velocityX) > minFling) {
            // Fling: follow its direction (fast enough to carry one page).
            target = velocityX < 0 ? (int) Math.floor(pos) + 1 : (int) Math.ceil(pos) - 1;
        } else {
            target = Math.round(pos);
        }
        snapTo(target, true);
    }

    public void snapTo(int page, boolean animate) {
        // The target is clamped to valid pages; with no children it becomes 0.
        int target = Math.max(0, Math.min(getChildCount() - 1, page));
        int w = getWidth();
        int dx = target * w - getScrollX();
        current = target;
        if (animate && w != 0) {
            // The duration is 180 ms plus 260 ms per page of distance, capped at 420. Half a page
            // takes 310 ms, and a full page hits the cap.
            int duration = (int) Math.min(420, 180 + 260f * Math.abs(dx) / Math.max(1, w));
            scroller.startScroll(getScrollX(), 0, dx, 0, duration);
            postInvalidateOnAnimation();
        } else {
            // With no animation or zero width, the pager jumps directly and notifies at once.
            scroller.abortAnimation();
            scrollTo(target * w, 0);
            if (listener != null) listener.onPageSettled(target);
        }
    }

    @Override
    public void computeScroll() {
        // Runs each frame while the scroller is active. The settled callback fires on the frame
        // where the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
            if (scroller.isFinished() && listener != null) listener.onPageSettled(current);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The page offset is clamped to [0, pageCount-1], and progress is offset divided by the
        // last index. With 3 pages, w=1000 and l=1500, progress is 0.75. A single page reports
        // 0.5, and rubber-band overshoot is clamped.
        if (listener != null && getWidth() != 0) {
            float posExact = (float) l / getWidth();
            int maxScroll = getChildCount() - 1;
            float progress = maxScroll <= 0 ? 0.5f : Math.max(0f, Math.min(1f, posExact / maxScroll));
            listener.onScroll(Math.max(0f, Math.min(maxScroll, posExact)), progress);
        }
    }

    /**
     * The step is relative to current, which is the last snap's destination even while it is still
     * animating.
     */
    public void scrollPageBy(int delta) { snapTo(current + delta, true); }
}
