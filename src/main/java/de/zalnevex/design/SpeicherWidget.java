/*
 * Storage and memory widget; all drawing goes to Widgets.speicherZeichnen, and the ausAktion flag
 * is not used.
 */
package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/** Homescreen-Widget mit Fest- und Arbeitsspeicher. */
public class SpeicherWidget extends BasisWidget {

    @Override
    void zeichnen(Context c, AppWidgetManager wm, int[] ids, boolean ausAktion) {
        Widgets.speicherZeichnen(c, wm, ids);
    }
}
