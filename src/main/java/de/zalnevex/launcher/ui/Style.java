package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** Gemeinsame Masse und Hintergruende der Launcher-Oberflaeche, in der Palette der App. */
public final class Style {

    /** Kartenfarbe der Palette, ohne Deckkraft. */
    private static final int KARTE = 0x0D1A30;

    private Style() {
    }

    /** dp in Pixel. */
    public static float dp(Context c, float dp) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /** dp in ganze Pixel. */
    public static int dpi(Context c, float dp) {
        return Math.round(dp(c, dp));
    }

    /** Abgerundete Karte in der Kartenfarbe mit der Deckkraft {@code alpha} (0..255). */
    public static GradientDrawable card(Context c, float radiusDp, int alpha) {
        GradientDrawable d = new GradientDrawable();
        d.setColor((alpha << 24) | KARTE);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** Ganz abgerundeter Hintergrund mit duennem Rand. */
    public static GradientDrawable pill(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 999));
        d.setStroke(dpi(c, 1), stroke);
        return d;
    }
}
