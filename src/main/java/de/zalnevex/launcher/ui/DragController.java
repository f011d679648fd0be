package de.zalnevex.launcher.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.ItemInfo;

/**
 * Self-built drag-and-drop controller. NO system DragAndDrop, NO drag shadow.
 *
 * Lifecycle:
 *   1. {@link #arm(View, ItemInfo, AppInfo, int)} only RECORDS what would be
 *      dragged (the touched view, its ItemInfo, the AppInfo and the source) and
 *      remembers the armed finger position in DragLayer's coordinates. It does
 *      NOT create a ghost or hide anything — that happens only if the finger
 *      actually moves (see {@link #movedEnough}).
 *   2. Once the finger exceeds touch slop, DragLayer calls {@link #start()}:
 *      now the ghost is built from the armed view and the source hidden.
 *   3. Every move → {@link #move(float, float)} repositions the ghost; the
 *      controller asks the handler to update the target/insertion indicator.
 *   4. Finger RELEASE = drop: the ghost animates onto the resolved cell (or back
 *      to its origin when no valid cell was found).
 *   5. REMOVE zones: the handler can flag the drag as "removed" → the ghost
 *      shrink-fades instead of returning home.
 *
 * Coordinates are always in DragLayer space.
 */
public final class DragController {

    /** Source categories for the handler to commit the right model operation. */
    public static final int SRC_WORKSPACE = 0;
    public static final int SRC_DOCK = 1;
    public static final int SRC_DRAWER = 2;
    public static final int SRC_FOLDER = 3;

    /** Describes one drag. */
    public static final class DragInfo {
        public ItemInfo item;          // null for a new item
        public AppInfo app;
        public int source;
        public View origin;            // the view being dragged
        public final Rect originRect = new Rect(); // origin bounds in DragLayer space
        public int width, height;      // ghost size
        public float offsetX, offsetY; // finger offset within the ghost
        public boolean isNew;          // no original item
        public boolean removed;        // set by handler when dropped on a remove target
    }

    public interface Handler {
        /** A drag actually began (the finger started moving, not just long-pressed). */
        void onDragStart(DragInfo info);
        /** Ghost moved; handler updates the drop-target / insertion indicator. */
        void onDragMove(DragInfo info, float x, float y);
        /**
         * Finger released. Return the target rect (DragLayer space) to animate
         * the ghost toward, or null to return it to its origin.
         */
        Rect onDrop(DragInfo info, float x, float y);
        /** Drag finished. Handler clears indicators. */
        void onDragEnd(DragInfo info);
    }

    private final DragLayer layer;
    private Handler handler;

    private DragInfo active;
    private ImageView ghost;

    // Armed drag: recorded on long-press, promoted to active on first movement.
    private DragInfo armed;
    private float armX, armY;

    public DragController(DragLayer layer) { this.layer = layer; }
    public void setHandler(Handler h) { this.handler = h; }

    /**
     * Record a pending drag. NO ghost yet — see {@link #movedEnough}.
     */
    public void arm(View origin, ItemInfo item, AppInfo app, int source) {
        DragInfo d = new DragInfo();
        d.origin = origin;
        d.item = item;
        d.app = app;
        d.source = source;
        // A null item marks a new item: its origin stays visible during the drag, and with no
        // target it fades out instead of flying home.
        d.isNew = (item == null);
        armed = d;
        // DragLayer refreshes lastX/lastY on every touch event before dispatch, so this is the
        // latest finger position in layer space. movedEnough and the finger offset are both
        // measured from it.
        armX = layer.lastX;
        armY = layer.lastY;
    }

    public boolean isArmed() { return armed != null; }

    /** Drop a pending arm. */
    public void disarm() { armed = null; }

    public boolean isDragging() { return active != null; }
    public DragInfo active() { return active; }

    /** True once the finger has moved farther than {@code slop} from the armed position. */
    public boolean movedEnough(float x, float y, int slop) {
        // Strictly greater than slop. With slop 8, a move of (6, 6) covers about 8.49 and counts.
        return Math.hypot(x - armX, y - armY) > slop;
    }

    /**
     * Promote the armed drag to a real drag: build the ghost from the live view
     * and hide the source. Called by DragLayer on movement.
     */
    public void start() {
        DragInfo d = armed;
        // The arm is consumed before any early return, so each arm can start at most once. If
        // start bails out, active stays null and DragLayer hands the gesture back to the children.
        armed = null;
        if (d == null || handler == null || d.origin == null || !d.origin.isAttachedToWindow()) return;

        // Capture the touched view as a bitmap and build the ghost ImageView.
        Rect originInWindow = new Rect();
        Bitmap bmp;
        if (d.origin instanceof IconView) {
            IconView iv = (IconView) d.origin;
            // The icon rect is used as view-local: the canvas is shifted by its top-left here, and
            // the rect is offset by the view's layer position below.
            iv.getIconRect(originInWindow);
            // Capture at exactly the icon's own size — no label area.
            int side = Math.max(1, iv.getIconSize());
            bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas bc = new Canvas(bmp);
            bc.translate(-originInWindow.left, -originInWindow.top);
            final float sx = iv.getScaleX(), sy = iv.getScaleY();
            iv.setScaleX(1f); iv.setScaleY(1f);   // current scale must not shrink the ghost
            // The pressed state is cleared so the pressed look is not baked into the ghost. It is
            // not restored afterwards.
            iv.setPressed(false);
            iv.draw(bc);
            iv.setScaleX(sx); iv.setScaleY(sy);
        } else {
            // Other views are captured whole, at their own size, from their top-left corner.
            originInWindow.set(0, 0, d.origin.getWidth(), d.origin.getHeight());
            bmp = Bitmap.createBitmap(Math.max(1, originInWindow.width()),
                    Math.max(1, originInWindow.height()), Bitmap.Config.ARGB_8888);
            d.origin.draw(new Canvas(bmp));
        }

        int[] o = layer.locationOf(d.origin);
        // The rect is now in layer space. originRect is the return-home target used by drop.
        originInWindow.offset(o[0], o[1]);
        d.originRect.set(originInWindow);
        d.width = originInWindow.width();
        d.height = originInWindow.height();
        // The offset keeps the finger on the same spot of the ghost. If armed at (130, 410) with
        // the origin at (100, 380), the offset is (30, 30), and a finger at (200, 500) puts the
        // ghost at (170, 470).
        d.offsetX = armX - originInWindow.left;
        d.offsetY = armY - originInWindow.top;

        ghost = new ImageView(layer.getContext());
        ghost.setImageBitmap(bmp);
        ghost.setLayoutParams(new FrameLayout.LayoutParams(d.width, d.height));
        ghost.setX(originInWindow.left);
        ghost.setY(originInWindow.top);
        ghost.setElevation(Style.dp(layer.getContext(), 12));
        layer.addView(ghost);

        // Lift animation: slightly larger + lighter translucency.
        ghost.animate().scaleX(1.12f).scaleY(1.12f).alpha(0.92f)
                .setDuration(140).start();

        d.origin.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Hide source until the drop resolves — except new items and folder
        // children, which stay visible underneath the ghost.
        if (!d.isNew && d.source != SRC_FOLDER) d.origin.setVisibility(View.INVISIBLE);

        // active is set before onDragStart so the handler already sees isDragging(). The immediate
        // move gives the handler its first onDragMove at the current finger position.
        active = d;
        handler.onDragStart(d);
        move(layer.lastX, layer.lastY);
    }

    public void move(float x, float y) {
        DragInfo d = active;
        if (d == null) return;
        // ghost is non-null whenever active is set, because start sets both and drop clears both
        // together.
        ghost.setX(x - d.offsetX);
        ghost.setY(y - d.offsetY);
        handler.onDragMove(d, x, y);
    }

    /** Current left edge of the flying ghost (DragLayer space). */
    public float dragLeft() { return ghost == null ? 0 : ghost.getX(); }
    /** Current top edge of the flying ghost (DragLayer space). */
    public float dragTop() { return ghost == null ? 0 : ghost.getY(); }

    public void drop(float x, float y, boolean cancelled) {
        DragInfo d = active;
        if (d == null) return;

        // A cancelled drop never consults the handler, so the ghost either goes home or fades.
        Rect target = cancelled ? null : handler.onDrop(d, x, y);
        final ImageView g = ghost;
        final View origin = d.origin;

        // Runs after the animation, when the fields are already cleared, so it works only on the
        // captured ghost and origin. Making the origin visible again is harmless for new items and
        // folder children, which were never hidden.
        Runnable cleanup = () -> {
            ViewGroup p = (ViewGroup) g.getParent();
            if (p != null) p.removeView(g);
            if (origin != null) origin.setVisibility(View.VISIBLE);
        };

        // Cleared before the animation ends, so a new drag can start while this ghost is still
        // flying.
        active = null;
        ghost = null;
        handler.onDragEnd(d);

        // removed takes precedence over any rect returned by onDrop.
        if (d.removed) {
            // Dropped on a REMOVE / UNINSTALL target → pop away and dissolve.
            g.animate().scaleX(0.3f).scaleY(0.3f).alpha(0f)
                    .setDuration(180)
                    .withEndAction(cleanup).start();
            return;
        }

        if (target != null) {
            // Snap into the resolved cell.
            float s = Math.min(target.width() / (float) Math.max(1, d.width),
                               target.height() / (float) Math.max(1, d.height));
            // Centres the unscaled bounds on the target. Scaling about the centre pivot then keeps
            // the ghost centred.
            float tx = target.left + (target.width() - d.width) / 2f;
            float ty = target.top + (target.height() - d.height) / 2f;
            g.animate().x(tx).y(ty).scaleX(s).scaleY(s).alpha(1f)
                    .setDuration(170).withEndAction(cleanup).start();
        } else if (!d.isNew && origin != null && origin.isAttachedToWindow()) {
            // Return home to the original cell.
            g.animate().x(d.originRect.left).y(d.originRect.top)
                    .scaleX(1f).scaleY(1f)
                    .setDuration(220).withEndAction(cleanup).start();
        } else {
            // No target and nowhere to return to: just fade out.
            g.animate().alpha(0f).setDuration(150).withEndAction(cleanup).start();
        }
    }
}
