/*
 * Routes both the regular redraw hook and option changes, such as a widget resize, to the one
 * shared drawing routine in Widgets.
 */
package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

/** Homescreen-Widget für Shazam; wird bei geänderten Widget-Optionen neu gezeichnet. */
public class ShazamWidget extends BasisWidget {

    /**
     * ausAktion is ignored here, so every redraw draws the same way.
     */
    @Override
    void zeichnen(Context c, AppWidgetManager wm, int[] ids, boolean ausAktion) {
        Widgets.shazamZeichnen(c, wm, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager wm,
                                            int id, Bundle optionen) {
        // Only the widget whose options changed is redrawn, wrapped in a one-element id array.
        Widgets.shazamZeichnen(c, wm, new int[]{id});
    }
}
