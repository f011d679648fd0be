package de.zalnevex.launcher.model;

/**
 * Widget-Dimensionslogik: Spanne aus Groesse und Rasterzellgroesse berechnen und
 * begrenzen. Reine Java-Logik ohne Android-Referenzen.
 */
public final class WidgetSizes {

    private WidgetSizes() {
    }

    /**
     * Gibt die Anzahl der Rasterzellen zurueck, die ein Widget fuer eine gegebene
     * Rasterzellgroesse belegt.
     *
     * <p>0,98 als Toleranz: ein Widget mit weniger als etwa 2 % Ueberhang faellt
     * nicht in die naechste Spanne.
     *
     * @param sizePx   Groesse des Widgets in Pixeln (Breite oder Hoehe).
     * @param cellPx   Rasterzellgroesse in derselben Achse.
     * @param maxCells hartes Maximum fuer diese Achse.
     * @return Spanne in Zellen, mindestens 1.
     */
    public static int span(int sizePx, int cellPx, int maxCells) {
        // A non-positive cell size would mean dividing by zero, so such a cell counts as one.
        if (cellPx <= 0) {
            return 1;
        }
        // The 0.98 factor absorbs a small overhang. A 202 px widget in 100 px cells gives 197.96 /
        // 100, rounded up to 2 cells rather than 3.
        int cells = (int) Math.ceil(sizePx * 0.98f / cellPx);
        // A maxCells below 1 is treated as 1, so the result is never 0.
        return clamp(cells, 1, Math.max(1, maxCells));
    }

    /**
     * Begrenzt {@code value} auf den Bereich {@code [lo, hi]}.
     */
    public static int clamp(int value, int lo, int hi) {
        // If lo > hi, the result is lo.
        return Math.max(lo, Math.min(hi, value));
    }
}
