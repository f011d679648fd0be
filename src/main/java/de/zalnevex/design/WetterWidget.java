package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/** Homescreen-Widget mit Wetter, Uhr und Datum; eine Aktualisierung per Aktion laedt das Wetter sofort. */
public class WetterWidget extends BasisWidget {

    @Override
    void zeichnen(Context c, AppWidgetManager wm, int[] ids, boolean ausAktion) {
        Widgets.wetterZeichnen(c, wm, ids, ausAktion);
    }
}
