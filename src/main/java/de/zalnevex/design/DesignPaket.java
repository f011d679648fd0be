package de.zalnevex.design;

/**
 * Ein Design-Paket: Name, Beschreibung, Symbole, Theme, Bilder, Videos, Tastaturfarben und optional ein
 * Symbolpaket für den Launcher.
 */
final class DesignPaket {

    /** Farben der Tastatur für dieses Paket. */
    static final class TastaturFarben {
        /**
         * All colours are ARGB ints, e.g. 0xFF142A44 with full alpha.
         */
        final int taste;      // Taste, normale Taste
        final int sonder;     // Sondertasten
        final int space;      // Leertaste
        final int akzent;     // Akzentfarbe
        final int text;       // Beschriftung der Tasten
        final int sondertext; // Beschriftung der Sondertasten
        final int aufAkzent;  // Text auf der Akzentfarbe
        final int gedrueckt;  // gedrückte Taste
        final int vorschlag;  // Vorschläge
        final int hgOben; final int hgUnten;   // Hintergrundverlauf oben/unten

        /**
         * The parameter order matches the field order. DesignPakete passes the eleven colours
         * positionally, so reordering here silently swaps colours.
         */
        TastaturFarben(int taste, int sonder, int space, int akzent, int text, int sondertext,
                       int aufAkzent, int gedrueckt, int vorschlag, int hgOben, int hgUnten) {
            this.taste = taste; this.sonder = sonder; this.space = space; this.akzent = akzent;
            this.text = text; this.sondertext = sondertext; this.aufAkzent = aufAkzent;
            this.gedrueckt = gedrueckt; this.vorschlag = vorschlag; this.hgOben = hgOben; this.hgUnten = hgUnten;
        }
    }

    final String id;
    /**
     * name, beschreibung, symbol, vorschau and theme are resource IDs (R.string, R.drawable,
     * R.style in DesignPakete).
     */
    final int name;         // String-Ressource
    final int beschreibung;
    final int symbol;
    final int vorschau;     // Vorschaubild
    final int theme;
    /**
     * File names such as "home.png" and "lock.png", not resource IDs.
     */
    final String bildHome;
    final String bildSperre;
    final Videos.Wahl[] videosNormal;
    final Videos.Wahl[] videosLaden;
    final TastaturFarben tastatur;
    final String iconPaket; // Paketname des Symbolpakets, oder null für das eigene Paket

    DesignPaket(String id, int name, int beschreibung, int symbol, int vorschau, int theme, String bildHome, String bildSperre,
                Videos.Wahl[] videosNormal, Videos.Wahl[] videosLaden, TastaturFarben tastatur, String iconPaket) {
        this.id = id; this.name = name; this.beschreibung = beschreibung; this.symbol = symbol;
        // Arrays are kept as passed, so every package using Videos.NORMAL shares that same array.
        this.theme = theme; this.vorschau = vorschau; this.bildHome = bildHome; this.bildSperre = bildSperre; this.videosNormal = videosNormal; this.videosLaden = videosLaden; this.tastatur = tastatur; this.iconPaket = iconPaket;
    }
}
