/*
 * Drop targets as a horizontal bar of two pill labels whose zone codes are NONE, REMOVE and
 * UNINSTALL. show picks which pills are visible, resets the highlight and slides the bar in.
 * hitTest maps a DragLayer point to the zone under it, and setHover restyles the pills to mark
 * that zone. hitTest reports NONE while the bar is not VISIBLE, so it only finds zones after show
 * has made at least one pill visible.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalnevex.launcher.R;

/**
 * Remove / Uninstall drop targets shown at the top while an icon is being
 * dragged.
 */
public final class DropBar extends LinearLayout {

    public static final int NONE = 0;
    public static final int REMOVE = 1;
    public static final int UNINSTALL = 2;

    private final TextView remove;
    private final TextView uninstall;
    /**
     * Last zone given to setHover; repeated calls with the same zone return early, so the
     * backgrounds are rebuilt and the haptic tick fires only when the zone changes.
     */
    private int hover = NONE;

    public DropBar(Context c) {
        super(c);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        remove = pill(c, R.string.nll_drop_remove);
        uninstall = pill(c, R.string.nll_drop_uninstall);

        // Zero width with weight 1 shares the row equally between visible pills; a GONE pill takes
        // no space, so a lone pill fills the bar.
        LayoutParams lp = new LayoutParams(0,
                Style.dpi(c, 46), 1f);
        int m = Style.dpi(c, 8);
        lp.setMargins(m, 0, m, 0);
        addView(remove, lp);
        addView(uninstall, new LayoutParams(lp));

        setVisibility(GONE);
    }

    private TextView pill(Context c, int textRes) {
        TextView t = new TextView(c);
        t.setText(textRes);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xFFEDF5FF);
        t.setTextSize(15);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setBackground(Style.pill(c, 0xD90D1A30, 0x6066D9E7));
        return t;
    }

    /** Slide the bar in, showing only the allowed pills. */
    public void show(boolean allowRemove, boolean allowUninstall) {
        remove.setVisibility(allowRemove ? View.VISIBLE : View.GONE);
        uninstall.setVisibility(allowUninstall ? View.VISIBLE : View.GONE);
        // Reset before the early return so a highlight from an earlier drag never carries over.
        setHover(NONE);
        if (!allowRemove && !allowUninstall) {
            // Nothing to offer — stay hidden entirely.
            return;
        }
        setVisibility(VISIBLE);
        setAlpha(0f);
        setTranslationY(-Style.dp(getContext(), 16));
        animate().alpha(1f).translationY(0f).setDuration(160).start();
    }

    /** Fade the bar out. */
    public void hide() {
        setHover(NONE);
        animate().alpha(0f).setDuration(120)
                .withEndAction(() -> setVisibility(GONE))
                .start();
    }

    /**
     * Hit-test a point (DragLayer coordinates) against the two zones, with a
     * forgiving halo so the finger doesn't need to be pixel-accurate.
     */
    public int hitTest(DragLayer layer, float x, float y) {
        // Checks the bar first, so a GONE pill inside a hidden bar is never hit.
        if (getVisibility() != VISIBLE) return NONE;
        if (hit(layer, remove, x, y)) return REMOVE;
        if (hit(layer, uninstall, x, y)) return UNINSTALL;
        return NONE;
    }

    private static boolean hit(DragLayer layer, View v, float x, float y) {
        if (v.getVisibility() != VISIBLE) return false;
        int[] loc = layer.locationOf(v);
        int halo = Style.dpi(v.getContext(), 12);
        // The halo is 12dp at the sides and bottom and three times that above, e.g. a 200x46 pill
        // at (100,50) with a 12-pixel halo accepts x 88..311 and y 14..107.
        Rect r = new Rect(loc[0] - halo, loc[1] - halo * 3, loc[0] + v.getWidth() + halo,
                loc[1] + v.getHeight() + halo);
        return r.contains((int) x, (int) y);
    }

    public void setHover(int zone) {
        if (hover == zone) return;
        hover = zone;
        Context c = getContext();
        remove.setBackground(Style.pill(c,
                zone == REMOVE ? 0xFF1E4D66 : 0xD90D1A30,
                zone == REMOVE ? 0xFF66D9E7 : 0x6066D9E7));
        uninstall.setBackground(Style.pill(c,
                zone == UNINSTALL ? 0xFF4A2234 : 0xD90D1A30,
                zone == UNINSTALL ? 0xFFFF8FA3 : 0x6066D9E7));
        // Ticks only when entering a zone, not when hover clears.
        if (zone != NONE) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }
}
