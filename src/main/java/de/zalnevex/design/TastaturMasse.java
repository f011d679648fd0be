package de.zalnevex.design;

/**
 * Masse der Tastatur auf der Referenzzeichnung: 1080 px breit, 23 px Rand links und rechts,
 * gezeichnet fuer 420 dpi. {@link TastaturView} rechnet sie auf die echte Breite um.
 */
final class TastaturMasse {

    private static final float BREITE = 1080f, RAND = 23f;
    /** Pixel je dp der Referenzzeichnung (420 dpi). */
    private static final float PX_JE_DP = 2.625f;

    private TastaturMasse() {}

    /** Linke Kante der Spalte, wenn slotzahl Tasten der Breite slot die Reihe mit gleichen Luecken fuellen. */
    static float raster(int spalte, int slotzahl, float slot) {
        float luecke = (BREITE - 2 * RAND - slotzahl * slot) / (slotzahl - 1);
        return RAND + spalte * (slot + luecke);
    }

    /** {links, rechts} ueber die Spalten von..bis im 11er-Raster der Buchstaben. */
    private static float[] spalten(int von, int bis) {
        return new float[]{raster(von, 11, 81f), raster(bis, 11, 81f) + 81f};
    }

    /** Umschalt und Loeschen links und rechts der sieben Buchstaben (Spalten 2..8) der dritten Reihe. */
    static final float[] UMSCHALT = spalten(0, 1);
    static final float[] LOESCHEN = spalten(9, 10);

    /** Unterste Reihe: Modus | , | Leertaste | . | Enter. */
    static final float[][] UNTEN = {spalten(0, 1), spalten(2, 2), spalten(3, 7), spalten(8, 8), spalten(9, 10)};

    /** Eine Laenge der Referenzzeichnung in dp. */
    static float dp(float px) {
        return px / PX_JE_DP;
    }
}
