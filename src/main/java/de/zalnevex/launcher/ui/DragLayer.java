package de.zalnevex.launcher.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Root container of the launcher. It does two jobs:
 *
 *  1) Owns the {@link DragController}: a long-press arms the pending drag but
 *     does not lift anything; once the finger actually moves, the armed drag is
 *     promoted while intercepting touch events from the child views.
 *  2) Detects the upward swipe gesture and forwards its progress to the host.
 */
public final class DragLayer extends FrameLayout {

    /** Callbacks for the swipe-up gesture. */
    public interface Host {
        boolean allowSwipeUp(float downX, float downY);
        void onSwipeUpStart();
        void onSwipeUpMove(float translationY);   // negative = being pulled up
        void onSwipeUpEnd(float yVelocity, boolean cancelled);
    }

    public final DragController drag;

    private Host host;
    private final int slop;
    private VelocityTracker vt;
    private final int[] tmpLoc = new int[2];
    private final int[] myLoc = new int[2];

    private boolean swipeCandidate;
    private boolean swiping;
    private float downX, downY;

    public float lastX, lastY;

    public DragLayer(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        drag = new DragController(this);
        // Without splitting, all pointers of a gesture go to the same target, so drag and swipe
        // only ever see one gesture stream.
        setMotionEventSplittingEnabled(false);
        setClipChildren(false);
    }

    public void setHost(Host h) { this.host = h; }

    /** Location of a descendant view in this layer's coordinate space. */
    public int[] locationOf(View v) {
        v.getLocationInWindow(tmpLoc);
        getLocationInWindow(myLoc);
        // Both window locations are subtracted to give layer-local coordinates. A new array is
        // returned each call because the scratch arrays are reused.
        return new int[]{tmpLoc[0] - myLoc[0], tmpLoc[1] - myLoc[1]};
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keep the finger position fresh for the drag controller.
        lastX = ev.getX();
        lastY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, every event is intercepted and routed to onTouchEvent. The children
        // receive ACTION_CANCEL when this happens.
        if (drag.isDragging()) return true;

        int action = ev.getActionMasked();
        if (drag.isArmed()) {
            // Long-press armed a drag. Only a real finger move may lift the
            // icon — until then the long-pressed view keeps the touch.
            if (action == MotionEvent.ACTION_MOVE
                    && drag.movedEnough(ev.getX(), ev.getY(), slop)) {
                drag.start();
                // If start bailed out (no handler, detached origin), this returns false and the
                // children keep the touch.
                return drag.isDragging();
            }
            // Finger lifted or cancelled WITHOUT moving: hand the gesture back
            // to the children.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Smaller moves and other actions leave the arm in place, so a later larger move
                // can still start the drag.
                drag.disarm();
            }
            return false;
        }
        return detectSwipe(ev);
    }

    private boolean detectSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // Eligibility is decided once per gesture, at the down position.
                swipeCandidate = host != null && host.allowSwipeUp(downX, downY);
                if (vt != null) vt.clear();
                track(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if (swipeCandidate && !swiping) {
                    float dy = ev.getY() - downY;
                    float dx = Math.abs(ev.getX() - downX);
                    // Intercept as soon as it is clearly an upward, vertical gesture.
                    if (dy < -slop && Math.abs(dy) > dx * 1.3f) {
                        swiping = true;
                        // Re-anchoring makes onSwipeUpMove start near 0 instead of jumping by the
                        // slop distance.
                        downY = ev.getY();   // re-anchor so the host tracks 1:1
                        host.onSwipeUpStart();
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        if (drag.isDragging()) {
            if (action == MotionEvent.ACTION_MOVE) {
                drag.move(ev.getX(), ev.getY());
            } else if (action == MotionEvent.ACTION_UP) {
                drag.drop(ev.getX(), ev.getY(), false);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                drag.drop(ev.getX(), ev.getY(), true);
            }
            return true;
        }

        // Not swiping yet: run swipe detection on events reaching the layer itself.
        if (!swiping) {
            boolean started = detectSwipe(ev);
            // A DOWN reaching the layer means no child took it. Claiming it only for a swipe
            // candidate makes the later MOVEs arrive here.
            if (action == MotionEvent.ACTION_DOWN) return swipeCandidate;
            if (!swiping) return started || swipeCandidate;
        }

        track(ev);
        if (action == MotionEvent.ACTION_MOVE) {
            host.onSwipeUpMove(ev.getY() - downY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float vel = 0;
            if (vt != null) {
                // 1000 gives pixels per second; upward flings are negative.
                vt.computeCurrentVelocity(1000);
                vel = vt.getYVelocity();
            }
            // Reset before the callback so the next gesture starts with detection.
            swiping = false;
            host.onSwipeUpEnd(vel, action == MotionEvent.ACTION_CANCEL);
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (vt == null) vt = VelocityTracker.obtain();
        vt.addMovement(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (vt != null) {
            // track() recreates the tracker lazily if the layer is attached again.
            vt.recycle();
            vt = null;
        }
    }
}
