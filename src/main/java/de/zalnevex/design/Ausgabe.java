package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * Einstellungen dieser Ausgabe: welche Widgets sie anbietet und ob es ein Daten-Widget gibt.
 */
final class Ausgabe {

    /** In dieser Ausgabe gibt es kein Daten-Widget. */
    static final boolean DATEN_WIDGET = false;

    /** Kein vorgegebener Standard-Ort. */
    static final double[] STANDARD_ORT = null;

    private Ausgabe() {}

    /**
     * Returns a new array on each call, so a caller changing it cannot alter the widget set for
     * other callers.
     */
    static Class<?>[] widgets() { return new Class<?>[]{WetterWidget.class, SpeicherWidget.class, ShazamWidget.class}; }

    /** Ohne Daten-Widget gibt es nichts abzurufen. */
    static void datenAktualisieren(Context ctx) {
    }

    /** Ohne Daten-Widget gibt es nichts zu zeichnen. */
    static void datenZeichnen(Context ctx, AppWidgetManager awm) {
    }
}
