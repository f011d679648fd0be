/*
 * Draws a soft keyboard as one custom View and turns touches into callbacks on a Hoerer. The
 * constructor builds four pages (letters, two symbol pages and emojis). Each page is an array of
 * five rows of Taste objects whose horizontal spans are given in a 1080-unit reference grid.
 * alleAnordnen scales every page to the real width whenever the size or layout changes, so a page
 * switch only swaps the active array. onTouchEvent sends touches either to the suggestion strip at
 * the top or to druecken and loslassen, which track the single current key, post the long-press
 * runnable and finally call ausloesen to emit text, special codes, page changes or shift changes.
 * Drawing reads the same shared state (shift, caps, layoutNr, aktuelle, langTaste) and keeps
 * requesting frames while released keys' glow fades.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Gezeichnete Tastatur (QWERTZ) mit zwei Symbolseiten und einer Emoji-Seite.
 * Caps-Lock per Doppeltipp auf Umschalt.
 */
final class TastaturView extends View {

    /**
     * Callbacks for everything the keyboard produces. zeichen receives the finished text, already
     * uppercased when shift applies, so the receiver never looks at shift itself.
     */
    interface Hoerer {
        void zeichen(String s);
        /**
         * In the shown layouts only K_ENTER reaches this through the default branch of ausloesen,
         * plus -80 from a long press on the space bar.
         */
        void sonder(int code);
        /**
         * loeschenStart is called when the delete key goes down and loeschenEnde when it is
         * released or the touch is cancelled, so the receiver can repeat deletion in between.
         */
        void loeschenStart();
        void loeschenEnde();
        /** Ein Vorschlag aus der Leiste wurde angetippt. */
        void vorschlag(String wort);
    }

    /* Sonder-codes der Taste (0 = Buchstabe) */
    static final int K_SHIFT = -1;
    /**
     * All special codes are negative because 0 marks a character key; ausloesen, zeichneTaste and
     * vektorSymbol all dispatch on these values.
     */
    static final int K_DEL = -2, K_ENTER = -3, K_SYM = -4, K_ABC = -5, K_SYM2 = -6;
    static final int K_EMOJI = -7;
    static final int K_SPACE = -8;

    /**
     * Entries are separated by single spaces and split in the constructor, which consumes 40 of
     * them in order: 10 + 11 + 11 + 7, plus one on the shift position. Fewer entries would throw
     * during construction.
     */
    private static final String EMOJIS = "\ud83d\ude00 \ud83d\ude02 \ud83e\udd70 \ud83d\ude0d \ud83d\ude18 \ud83d\ude0a \ud83d\ude09 \ud83d\ude0e \ud83e\udd14 \ud83d\ude05 \ud83d\ude2d \ud83d\ude22 \ud83d\ude21 \ud83e\udd73 \ud83d\ude34 \ud83d\ude48 \ud83d\udc4d \ud83d\udc4e \ud83d\udc4f \ud83d\ude4f \ud83d\udcaa \ud83d\udc4b \ud83e\udd1d \u270c\ufe0f \u2764\ufe0f \ud83d\udc99 \ud83d\udc9c \ud83d\udd25 \u2728 \u2b50 \ud83c\udf19 \u2600\ufe0f \ud83c\udf89 \ud83c\udf81 \ud83c\udf55 \u2615 \ud83c\udf7a \ud83d\ude97 \ud83c\udfe0 \ud83d\udcf1 \u2705 \u274c \u26a1 \ud83d\udca1 \ud83c\udfae \ud83c\udfb5 \ud83d\udca4 \ud83e\udd17";

    /* Farben aus dem aktiven Designpaket. */
    private final int FARBE_TASTE, FARBE_SONDER, FARBE_SPACE, FARBE_AKZENT, FARBE_TEXT,
            FARBE_SONDERTEXT, FARBE_AUF_AKZENT, FARBE_GEDRUECKT, FARBE_VOR, FARBE_HG_OBEN, FARBE_HG_UNTEN;

    /**
     * Screen density factor; every size written as "x * dp" is converted from density-independent
     * units to pixels through it.
     */
    private final float dp;
    private final Hoerer hoerer;

    /* Vorschlagsleiste: bis zu drei Vorschläge. Ohne Vorschlag steht ein dezenter Schriftzug in der Leiste. */
    private final String[] vorschlaege = new String[3];
    /**
     * Touch and draw areas of the three suggestion slots, filled by alleAnordnen; vorschlagIndex
     * tests x against them.
     */
    private final RectF[] vorschlagR = {new RectF(), new RectF(), new RectF()};
    /**
     * Slot index held since ACTION_DOWN, or -1. The suggestion is only committed on release over
     * the same slot.
     */
    private int vorschlagGedrueckt = -1;
    /**
     * While false, setVorschlaege stores only nulls, so the strip shows the placeholder text.
     */
    private boolean vorschlaegeAn = true;
    private boolean mitteFett;
    /** Höhenfaktor aus SharedPreferences "tastatur", Schlüssel hoehe_prozent (80–120 %). */
    private float hoeheFaktor = 1f;
    /** Emoji-Taste: öffnet Emoji-Seite und kehrt mit ABC zurück. */
    private final RectF emojiR = new RectF();
    /**
     * Set when a touch starts left of the first suggestion slot; the page toggle happens on
     * release.
     */
    private boolean emojiGedrueckt;

    /**
     * Indices into layouts; they must match the order in which the constructor adds the pages.
     */
    private static final int L_BUCHSTABEN = 0, L_SYMBOLE = 1, L_SYMBOLE2 = 2, L_EMOJI = 3;
    /**
     * One entry per page, each an array of five rows: number or first row, two middle rows, the
     * shift row and the bottom row.
     */
    private final List<List<Taste>[]> layouts = new ArrayList<>();
    /**
     * The page that is drawn and hit-tested. It is changed only together with layoutNr in wechsel.
     */
    private List<Taste>[] aktiv;
    private int layoutNr = L_BUCHSTABEN;

    /**
     * shift is one-shot and is cleared by nachZeichen after a typed character. caps stays on until
     * the shift key is tapped again.
     */
    private boolean shift, caps;
    /**
     * Uptime of the last shift tap, used to detect a double tap within 350 ms.
     */
    private long letzterShift;

    private String enterLabel = "↵";
    /**
     * Chooses between drawing the vector return arrow and drawing enterLabel as text at a smaller
     * size.
     */
    private boolean enterAktion; // Enter zeigt sein Label statt des Pfeilsymbols

    private final Paint pHg = new Paint();
    private final Paint pTaste = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRahmen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pKlein = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pVor = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Typeface vorNormal, vorFett;
    /**
     * Scratch rectangle reused during drawing so onDraw does not allocate one per key.
     */
    private final RectF tmp = new RectF();
    private final RectF blase = new RectF();

    /**
     * Posted by druecken and removed in loslassen, so it runs only if the finger stays down past
     * the delay.
     */
    private final Runnable langDruck = this::langDruckStart;

    /* ---- Modell ---- */

    private static final class Taste {
        final String text;   // was gedrueckt einzeln getippt wird
        final String label;  // was drauf steht
        final String[] extra;// Langdruck
        final String hinweis; // klein oben rechts (z. B. + oder !)
        final int code;      // 0 = Buchstabe, sonst K_*
        final float breite;
        final RectF r = new RectF();   // sichtbare Taste
        final RectF ber = new RectF(); // Treffer (lückenlos)
        /**
         * Left and right edge in the 1080-unit reference grid; anordnen multiplies them by the
         * width scale k to get pixels.
         */
        float refL, refR;    // Referenz-Raster
        /**
         * True while a finger holds the key; the glow is then at full strength.
         */
        boolean unten;
        /**
         * Uptime timestamps in ms. losgelassen stays 0 until the first release, which zeichneTaste
         * uses to suppress glow on untouched keys.
         */
        long gedrueckt, losgelassen;

        Taste(String text, String label, int code, float breite, String[] extra, String hinweis) {
            this.text = text; this.label = label; this.code = code; this.breite = breite;
            this.extra = extra; this.hinweis = hinweis;
        }
    }

    /**
     * Plain character key: it types and shows the same text, is one unit wide and has no
     * long-press extras.
     */
    private static Taste b(String zeichen) {
        return new Taste(zeichen, zeichen, 0, 1f, null, null);
    }
    /**
     * An empty extras list becomes null, so druecken posts no long-press timer for such a key.
     */
    private static Taste b(String zeichen, String hinw, String... extra) {
        return new Taste(zeichen, zeichen, 0, 1f, extra.length == 0 ? null : extra, hinw);
    }
    /**
     * Special key with no text; ausloesen never reads text for nonzero codes.
     */
    private static Taste s(String label, int code, float breite) {
        return new Taste(null, label, code, breite, null, null);
    }

    /** Referenz-Verteilung einer Reihe im Raster, beginnend bei Spalte spalten. */
    private static void raster(List<Taste> reihe, int slotzahl, float slot, int spalten) {
        // Places key i in grid column spalten + i. Each key is exactly one slot wide, and
        // TastaturMasse.raster supplies the left edge.
        for (int i = 0; i < reihe.size(); i++) {
            Taste t = reihe.get(i);
            t.refL = TastaturMasse.raster(spalten + i, slotzahl, slot);
            t.refR = t.refL + slot;
        }
    }
    /**
     * Gives a key a fixed reference span taken as [left, right] from the array, instead of a grid
     * column.
     */
    private static Taste feld(Taste t, float[] r) { t.refL = r[0]; t.refR = r[1]; return t; }

    /** Zahlenreihe mit Langdruck-Extras. */
    private static List<Taste> reiheZ() {
        List<Taste> r = new ArrayList<>();
        for (String z : new String[]{"1","2","3","4","5","6","7","8","9","0"})
            r.add(b(z, null, ziffExtra(z)));
        // The number row uses 10 slots of 89 reference units, while letter rows use 11 slots of
        // 81.
        raster(r, 10, 89f, 0);
        return r;
    }
    /** Dritte Reihe: Umschalt-Taste links, Löschen rechts. */
    private static List<Taste> reiheY(Taste shiftOben, List<Taste> mitte) {
        // The middle keys start at column 2 of the 11-column grid, which leaves the left part free
        // for the shift key span.
        raster(mitte, 11, 81f, 2);
        List<Taste> r = new ArrayList<>();
        r.add(feld(shiftOben, TastaturMasse.UMSCHALT));
        r.addAll(mitte);
        r.add(feld(s("⌫", K_DEL, 1f), TastaturMasse.LOESCHEN));
        return r;
    }

    /** Zeichenreihe, optional mit Hinweis-Zeichen klein oben rechts. */
    private static List<Taste> reiheZs(String[] zeichen, String[] hint, int slot, float breite) {
        // When hint is not null it must be at least as long as zeichen; each hint is shown small
        // and also becomes the first long-press choice.
        List<Taste> r = new ArrayList<>();
        for (int i = 0; i < zeichen.length; i++)
            r.add(b(zeichen[i], hint != null ? hint[i] : null,
                    buchstabenExtra(zeichen[i], hint != null ? hint[i] : null)));
        raster(r, slot, breite, 0);
        return r;
    }

    /** Langdruck-Zeichen je Zeichen; ein Hinweis-Zeichen kommt vorne dazu. */
    private static String[] buchstabenExtra(String zeichen, String hint) {
        String[] dyn;
        switch (zeichen) {
            case "ä": dyn = new String[]{"a", "à", "á"}; break;
            case "ö": dyn = new String[]{"o", "ó", "ò"}; break;
            case "ü": dyn = new String[]{"u", "ú", "ù"}; break;
            case "a": dyn = new String[]{"ä","à","á","â","æ","å"}; break;
            case "o": dyn = new String[]{"ö","ó","ò","ô","ø"}; break;
            case "u": dyn = new String[]{"ü","ú","ù","û"}; break;
            case "e": dyn = new String[]{"é","è","ê","ë","€"}; break;
            case "i": dyn = new String[]{"í","ì","î","ï"}; break;
            case "n": dyn = new String[]{"ñ","ń"}; break;
            case "c": dyn = new String[]{"ç","č"}; break;
            case "s": dyn = new String[]{"ß","š","$"}; break;
            case "l": dyn = new String[]{"ł"}; break;
            case "z": dyn = new String[]{"ž"}; break;
            case "y": dyn = new String[]{"ý"}; break;
            default: dyn = symExtra(zeichen); break;
        }
        // The hint is put in front, so it is the preselected choice (langWahl starts at 0). For
        // example "e" with hint "=" gives {"=", "é", "è", "ê", "ë", "€"}.
        if (hint == null) return dyn;
        String[] ergebnis = new String[dyn.length + 1];
        ergebnis[0] = hint;
        System.arraycopy(dyn, 0, ergebnis, 1, dyn.length);
        return ergebnis;
    }

    /**
     * Digits 4 to 9 get an empty array, which b turns into null, so they have no long press.
     */
    private static String[] ziffExtra(String zahl) {
        switch (zahl) {
            case "0": return new String[]{ "°", "∅" };
            case "1": return new String[]{ "¹", "½", "⅓", "¼" };
            case "2": return new String[]{ "²", "⅔" };
            case "3": return new String[]{ "³", "¾" };
            default: return new String[0];
        }
    }

    private static String[] symExtra(String zeichen) {
        switch (zeichen) {
            case "!": return new String[]{"¡"};
            case "?": return new String[]{"¿"};
            case "€": return new String[]{"$","£","¥","¢"};
            case "-": return new String[]{"–","—","_"}; // Halbgeviertstrich / Geviertstrich / Unterstrich
            case "'": return new String[]{"‚","‘","’"}; // einfache deutsch/englische Anführungszeichen
            case "\"": return new String[]{"„","“","”","«","»"};
            case "%": return new String[]{"‰"};
            default:  return new String[0];
        }
    }

    /** Unterste Zeile: Modus | "," | Leertaste | "." | Enter. */
    private static List<Taste> reiheU(String modusLabel, int modusCode) {
        // Each of the five bottom keys takes its span from the matching entry of
        // TastaturMasse.UNTEN, from left to right.
        float[][] r = TastaturMasse.UNTEN;
        List<Taste> u = new ArrayList<>();
        u.add(feld(s(modusLabel, modusCode, 1f), r[0]));
        u.add(feld(b(",", null, ";", ":", "-", "'"), r[1]));
        // The space bar's label is a fixed wordmark string drawn small and muted in zeichneTaste.
        u.add(feld(s("Lumen Tasten", K_SPACE, 1f), r[2]));
        u.add(feld(b(".", null, "…", "!", "?", "@", "/"), r[3]));
        u.add(feld(s("↵", K_ENTER, 1f), r[4]));
        return u;
    }

    /* ---- Konstruktion ---- */

    TastaturView(Context c, Hoerer hoerer) {
        super(c);
        this.hoerer = hoerer;
        // The colours are copied into final fields once, so a design change only takes effect in a
        // newly created view.
        DesignPaket.TastaturFarben f = DesignPakete.aktiv(c).tastatur;
        FARBE_TASTE = f.taste;
        FARBE_SONDER = f.sonder;
        FARBE_SPACE = f.space;
        FARBE_AKZENT = f.akzent;
        FARBE_TEXT = f.text;
        FARBE_SONDERTEXT = f.sondertext;
        FARBE_AUF_AKZENT = f.aufAkzent;
        FARBE_GEDRUECKT = f.gedrueckt;
        FARBE_VOR = f.vorschlag;
        FARBE_HG_OBEN = f.hgOben;
        FARBE_HG_UNTEN = f.hgUnten;
        dp = c.getResources().getDisplayMetrics().density;

        // The size fields depend on getContext(), which is usable only after super(c). They must
        // be set before the first onMeasure.
        masseSetzen();

        Typeface um = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        pText.setTypeface(um);
        pText.setTextAlign(Paint.Align.CENTER);
        pKlein.setTextAlign(Paint.Align.CENTER);
        pKlein.setTextSize(10f * dp);
        pKlein.setColor(FARBE_SONDERTEXT);

        vorNormal = um;
        vorFett = Typeface.create("sans-serif", Typeface.BOLD);
        pVor.setTypeface(um);
        pVor.setTextAlign(Paint.Align.CENTER);
        pVor.setTextSize(16f * dp);

        // pSymbol is declared further down, but field initializers run before the constructor
        // body, so it is already created here.
        pSymbol.setStrokeCap(Paint.Cap.ROUND);
        pSymbol.setStrokeJoin(Paint.Join.ROUND);
        pRahmen.setStyle(Paint.Style.STROKE);
        pRahmen.setStrokeWidth(1.5f * dp);

        setHapticFeedbackEnabled(true);

        /* Buchstabenseite */
        List<Taste> z = reiheZ();
        // Each top-row letter is paired with the hint at the same index, so both arrays hold 11
        // entries.
        List<Taste> r1 = reiheZs(new String[]{"q","w","e","r","t","z","u","i","o","p","ü"},
                new String[]{"+","×","÷","=","/","_","<",">","[","]","~"}, 11, 81f);
        List<Taste> r2 = reiheZs(new String[]{"a","s","d","f","g","h","j","k","l","ö","ä"},
                new String[]{"!","@","#","€","%","^","&","*","(",")","`"}, 11, 81f);
        List<Taste> r3 = reiheZs(new String[]{"y","x","c","v","b","n","m"},
                new String[]{"-","'","\"",":",";",",","?"}, 11, 81f);
        // The shift key object is created here and placed with the UMSCHALT span by reiheY.
        List<Taste> r4 = reiheY(s("⇧", K_SHIFT, 1f), r3);

        // Generic arrays cannot be created directly, so a raw List[] is used. The page order here
        // defines L_BUCHSTABEN = 0 and so on.
        layouts.add(new List[]{z, r1, r2, r4, reiheU("!#1", K_SYM)});

        /* Symbolseite 1 */
        List<Taste> sz = reiheZs(new String[]{"@","#","€","%","&","-","+","(",")","/"}, null, 10, 89f);
        List<Taste> sr1 = reiheZs(new String[]{"*","\"","'",":",";","!","?","_","=","\\"}, null, 10, 89f);
        // Code K_SYM2 on "1/2" opens symbol page 2, and "2/2" there carries K_SYM to return, so
        // the two keys toggle between both pages.
        List<Taste> sr2 = reiheY(s("1/2", K_SYM2, 1f),
                reiheZs(new String[]{",",".","~","<",">","[","]"}, null, 11, 81f));
        // A fresh number row is built for every page, so press and glow state stored in the Taste
        // objects is not shared across pages.
        layouts.add(new List[]{reiheZ(), sz, sr1, sr2, reiheU("ABC", K_ABC)});

        /* Symbolseite 2 */
        List<Taste> tz = reiheZs(new String[]{"£","¥","$","¢","°","§","×","÷","π","√"}, null, 10, 89f);
        List<Taste> tr1 = reiheZs(new String[]{"{","}","|","•","^","`","©","®","™","✓"}, null, 10, 89f);
        List<Taste> tr2 = reiheY(s("2/2", K_SYM, 1f),
                reiheZs(new String[]{"…","¶","∆","‰","¬","¤","¿"}, null, 11, 81f));
        layouts.add(new List[]{reiheZ(), tz, tr1, tr2, reiheU("ABC", K_ABC)});

        /* Emoji-Seite: 10 + 11 + 11 + 7 Emojis, ein weiteres auf dem Platz der Umschalt-Taste. */
        String[] emojis = EMOJIS.split(" ");
        List<Taste> emoji = new ArrayList<>();
        List<Taste> emojiZ2 = new ArrayList<>();
        List<Taste> emojiZ3 = new ArrayList<>();
        List<Taste> emojiU = new ArrayList<>();
        int i = 0;
        for (int k = 0; k < 10; k++) emoji.add(b(emojis[i++]));
        raster(emoji, 10, 89f, 0);
        for (int k = 0; k < 11; k++) emojiZ2.add(b(emojis[i++]));
        raster(emojiZ2, 11, 81f, 0);
        for (int k = 0; k < 11; k++) emojiZ3.add(b(emojis[i++]));
        raster(emojiZ3, 11, 81f, 0);
        for (int k = 0; k < 7; k++) emojiU.add(b(emojis[i++]));
        // The emoji on the shift position is an ordinary code-0 key that reiheY places with the
        // UMSCHALT span, so it types instead of toggling shift.
        List<Taste> emojiYU = reiheY(b(emojis[i]), emojiU);
        layouts.add(new List[]{emoji, emojiZ2, emojiZ3, emojiYU, reiheU("ABC", K_ABC)});

        aktiv = layouts.get(L_BUCHSTABEN);
    }

    /* ---- Seiten ---- */

    void zeigeBuchstaben() { wechsel(L_BUCHSTABEN); }
    void zeigeSymbole() { wechsel(L_SYMBOLE); }

    /**
     * All pages were laid out together in alleAnordnen, so switching only replaces aktiv and
     * redraws; the view height stays the same.
     */
    private void wechsel(int s) {
        layoutNr = s;
        aktiv = layouts.get(layoutNr);
        requestLayout();
        invalidate();
    }

    /**
     * Ignored while caps lock is on, so an external shift update cannot switch caps lock off.
     */
    void setShift(boolean an) {
        if (caps) return;
        if (shift != an) { shift = an; invalidate(); }
    }

    /**
     * True for one-shot shift and for caps lock; every uppercase decision goes through this.
     */
    boolean isShift() { return shift || caps; }

    void setEnter(String label, boolean aktionsfarbe) {
        enterLabel = label; enterAktion = aktionsfarbe; invalidate();
    }

    /** Vorschläge an/aus. Beim Ausschalten verschwinden gespeicherte Vorschläge sofort aus der Leiste. */
    void setVorschlaegeAn(boolean an) {
        vorschlaegeAn = an;
        if (!an) Arrays.fill(vorschlaege, null);
        invalidate();
    }

    /** Setzt bis zu drei Vorschläge in die Leiste (Mitte fett, wenn gewünscht). */
    void setVorschlaege(String[] v, boolean mitteIstFett) {
        // Copies at most three entries; missing entries, a null array or disabled suggestions all
        // leave null slots.
        for (int i = 0; i < 3; i++) vorschlaege[i] = vorschlaegeAn && v != null && i < v.length ? v[i] : null;
        // Bold applies only if the middle slot actually holds a word.
        mitteFett = mitteIstFett && vorschlaege[1] != null;
        invalidate();
    }

    private boolean keineVorschlaege() {
        return vorschlaege[0] == null && vorschlaege[1] == null && vorschlaege[2] == null;
    }

    /** Rand unten. */
    private int unterRand;

    /**
     * Extra pixel padding added under the keys in onMeasure; relayout is requested only when the
     * value changes.
     */
    void setUnterRand(int px) {
        if (unterRand != px) { unterRand = px; requestLayout(); }
    }

    /* ---- Maße ---- */

    private float leiste, obenAbstand, tasteH, zahlenH, luecke, untenAbstand, radius, rand;

    private void masseSetzen() {
        SharedPreferences p = getContext().getSharedPreferences("tastatur", Context.MODE_PRIVATE);
        // The stored percentage is clamped to 80..120, so 150 becomes 120 (factor 1.2) and 70
        // becomes 80 (factor 0.8).
        int pr = Math.max(80, Math.min(120, p.getInt("hoehe_prozent", 100)));
        float f = pr / 100f;
        hoeheFaktor = f;
        // The suggestion strip and the corner radius are not scaled by the height factor; only the
        // key rows and gaps are.
        leiste = TastaturMasse.dp(132f) * dp;
        obenAbstand = TastaturMasse.dp(22f) * dp * f;
        zahlenH = TastaturMasse.dp(96f) * dp * f;
        tasteH = TastaturMasse.dp(116f) * dp * f;
        luecke = TastaturMasse.dp(34f) * dp * f;
        untenAbstand = TastaturMasse.dp(31f) * dp * f;
        radius = 6f * dp;
    }

    /** Übernimmt einen geänderten Höhen-Prozentwert sofort in dieselbe Live-Tastatur. */
    void hoeheAktualisieren() {
        // The new factor is compared with the old one so an unchanged preference causes no
        // relayout.
        float vorher = hoeheFaktor;
        masseSetzen();
        if (vorher != hoeheFaktor) { requestLayout(); invalidate(); }
    }

    /**
     * Five rows (number row plus four key rows) need four gaps: one after the number row and three
     * between the rest.
     */
    private float gesamtHoehe() {
        return leiste + obenAbstand
                + zahlenH + luecke
                + tasteH * 4 + luecke * 3 // buchstabe, buchstabe, shift, untere
                + untenAbstand;
    }

    /**
     * The width is taken from the spec as given; the height is always computed from the row sizes
     * plus the bottom padding.
     */
    @Override protected void onMeasure(int bw, int bh) {
        setMeasuredDimension(View.MeasureSpec.getSize(bw),
                Math.round(gesamtHoehe() + unterRand));
    }

    /**
     * The background gradient spans the full new height, so it must be rebuilt on every size
     * change before the keys are rearranged.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Hintergrund-Verlauf
        pHg.setShader(new LinearGradient(0, 0, 0, h, FARBE_HG_OBEN, FARBE_HG_UNTEN, Shader.TileMode.CLAMP));
        alleAnordnen(w, h);
    }

    private void alleAnordnen(int w, int h) {
        // Gemeinsame Skala: das 1080er Referenzraster (TastaturMasse) auf die echte Breite umrechnen.
        float k = w / 1080f;
        rand = 23f * k;
        for (List<Taste>[] sc : layouts) anordnen(sc, w, h, k);
        // Vorschlagsleiste: Emoji-Knopf links, danach drei Wortfelder.
        float emojiGroesse = 96f * k;
        float emojiMitte = 118f * k;
        // The emoji button diameter is 96 reference units, capped at three quarters of the strip
        // height, and it is centred at x = 118 units.
        float emojiSicher = Math.min(emojiGroesse, leiste * .75f);
        emojiR.set(emojiMitte - emojiSicher / 2f, leiste / 2f - emojiSicher / 2f,
                emojiMitte + emojiSicher / 2f, leiste / 2f + emojiSicher / 2f);
        // The suggestion slots start after the uncapped button size plus 8 dp, regardless of the
        // cap applied just above.
        float kLeft = emojiMitte + emojiGroesse / 2f + 8f * dp;
        // The remaining width up to the right margin is split into three equal slots.
        float cw = (w - rand - kLeft) / 3f;
        for (int i = 0; i < 3; i++) vorschlagR[i].set(kLeft + i * cw, 0, kLeft + (i + 1) * cw, leiste);
    }

    /** w = echte View-Breite (für volle Reihen), k = echte Pixel pro Raster-Ref. */
    private void anordnen(List<Taste>[] scene, int w, int h, float k) {
        // Rows are stacked from just below the strip. The visible key keeps its grid size, while
        // the hit area is widened to close gaps so every point maps to a key.
        float y = leiste + obenAbstand;
        for (int zi = 0; zi < scene.length; zi++) {
            List<Taste> reihe = scene[zi];
            float hz = zi == 0 ? zahlenH : tasteH;
            // Hit areas of the first row reach up to the strip and those of the last row down to
            // the view bottom, including the extra bottom padding. Other rows split the gap
            // halfway.
            float eTop = zi == 0 ? leiste : y - luecke / 2f;
            float eBot = zi == scene.length - 1 ? h : y + hz + luecke / 2f;
            for (int i = 0; i < reihe.size(); i++) {
                Taste t = reihe.get(i);
                // Sichtbarer Knopf: exakt im Referenzraster
                t.r.set(t.refL * k, y, t.refR * k, y + hz);
                // Treffer: Randspalten bis Bildschirmkante und bis Zeilenrand
                float l = i == 0 ? 0f : (reihe.get(i - 1).refR + t.refL) / 2f * k;
                // A neighbour boundary lies midway between the two reference edges; if one key
                // ends at 80 and the next starts at 90, both hit areas meet at 85·k. The outer
                // keys extend to the screen edges.
                float rr = i == reihe.size() - 1 ? w : (t.refR + reihe.get(i + 1).refL) / 2f * k;
                t.ber.set(l, eTop, rr, eBot);
            }
            // Advances by the row height plus the gap; the number row uses its own height.
            y += hz + luecke;
        }
    }

    @Override protected void onLayout(boolean ae, int l, int t, int r, int bo) {
        super.onLayout(ae, l, t, r, bo);
        // onSizeChanged also lays out; this second pass covers position changes that keep the
        // size.
        if (ae) alleAnordnen(r - l, bo - t);
    }

    /* ---- Zeichnen ---- */

    @Override protected void onDraw(Canvas c) {
        zeichne(c);
    }

    private void zeichne(Canvas c) {
        long jetzt = SystemClock.uptimeMillis();
        c.drawRect(0, 0, getWidth(), getHeight(), pHg);

        // Vorschlagsleiste
        zeichneLeiste(c);

        // Reihenfolge = Schichtung: Glow unter den Tasten, Taste unter Beschriftung, Blase ganz oben
        boolean animiert = false;
        // Every key is drawn. animiert becomes true if any key is still fading after release.
        for (List<Taste> reihe : aktiv) for (Taste t : reihe) animiert |= zeichneTaste(c, t, jetzt);
        // The preview bubble appears only for a held character key, and not while the long-press
        // strip is open or on the emoji page.
        if (aktuelle != null && aktuelle.code == 0 && langTaste == null && layoutNr != L_EMOJI) {
            zeichneBlase(c, aktuelle);
        }
        if (langTaste != null) zeichneLang(c);

        // Schedules the next frame only while some glow is fading, so an idle keyboard stops
        // redrawing.
        if (animiert) postInvalidateOnAnimation();
    }

    /** Vorschlagsleiste mit Emoji-Knopf, Trennern und Vorschlägen. */
    private void zeichneLeiste(Canvas c) {
        pRahmen.setColor(0x3366D9E7);
        c.drawLine(rand, leiste - 0.5f, getWidth() - rand, leiste - 0.5f, pRahmen);

        zeichneEmojiKnopf(c);
        // With no suggestion in any slot, a wordmark is centred across all three slots instead of
        // the slots and dividers.
        if (keineVorschlaege()) {
            pVor.setTypeface(vorNormal);
            pVor.setColor(0x667F93AD);
            pVor.setTextSize(13f * dp);
            c.drawText("Lumen Tasten", (vorschlagR[0].left + vorschlagR[2].right)/2f,
                    leiste/2f + 4.5f*dp, pVor);
            return;
        }
        pVor.setTextSize(16f * dp);
        for (int i = 0; i < 3; i++) {
            RectF kapsel = vorschlagR[i];
            // Dividers are drawn at the left edge of slots 1 and 2 even if a slot is empty, and
            // the empty slot is then skipped.
            if (i > 0) {
                pRahmen.setColor(0x262C4A66);
                c.drawLine(kapsel.left, kapsel.top + 12f*dp, kapsel.left,
                        kapsel.bottom - 12f*dp, pRahmen);
            }
            if (vorschlaege[i] == null) continue;
            if (vorschlagGedrueckt == i) {
                pTaste.setColor(0x332C4A66);
                c.drawRoundRect(kapsel.left + 2f*dp, kapsel.top + 5f*dp,
                        kapsel.right - 2f*dp, kapsel.bottom - 5f*dp, radius, radius, pTaste);
            }
            pVor.setTypeface(i == 1 && mitteFett ? vorFett : vorNormal);
            // The middle slot is drawn in the accent colour, the side slots in the suggestion
            // colour.
            pVor.setColor(i == 1 ? FARBE_AKZENT : FARBE_VOR);
            // The word is shortened to the slot width minus 12 dp of padding.
            c.drawText(kuerzen(vorschlaege[i], kapsel.width() - 12f*dp),
                    kapsel.centerX(), kapsel.centerY() + 5.5f*dp, pVor);
        }
    }

    private void zeichneEmojiKnopf(Canvas c) {
        float cx = emojiR.centerX(), cy = emojiR.centerY(), r = emojiR.width()/2f;
        pTaste.setColor(emojiGedrueckt || layoutNr == L_EMOJI ? FARBE_GEDRUECKT : FARBE_SONDER);
        c.drawCircle(cx, cy, r, pTaste);
        pRahmen.setColor(0x3366D9E7);
        c.drawCircle(cx, cy, r, pRahmen);
        pSymbol.setStyle(Paint.Style.STROKE);
        pSymbol.setStrokeWidth(1.8f * dp);
        pSymbol.setColor(layoutNr == L_EMOJI ? FARBE_AKZENT : FARBE_SONDERTEXT);
        // On the emoji page the button shows "ABC" instead of the face, since releasing it there
        // returns to the letters.
        if (layoutNr == L_EMOJI) {
            pText.setTextSize(13f * dp);
            pText.setColor(FARBE_AKZENT);
            c.drawText("ABC", cx, cy + 4.5f*dp, pText);
            return;
        }
        // The face is drawn at 48 % of the button radius: an outline circle, a smile arc and two
        // filled eyes.
        r *= .48f;
        c.drawCircle(cx, cy, r, pSymbol);
        c.drawArc(cx-r*.55f, cy-r*.35f, cx+r*.55f, cy+r*.6f, 20, 140, false, pSymbol);
        pSymbol.setStyle(Paint.Style.FILL);
        c.drawCircle(cx-r*.35f, cy-r*.25f, 1.3f*dp, pSymbol);
        c.drawCircle(cx+r*.35f, cy-r*.25f, 1.3f*dp, pSymbol);
    }

    private String kuerzen(String text, float breite) {
        // Drops characters from the end until the text plus "…" fits, keeping at least one
        // character. A word that is too wide by two characters loses about three characters,
        // because the ellipsis also needs room.
        if (pVor.measureText(text) <= breite) return text;
        while (text.length() > 1 && pVor.measureText(text + "…") > breite)
            text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    /* ---- eine Taste ---- */

    // Zeichnet eine Taste; liefert true, solange ihr Leuchten nach dem Loslassen noch abklingt.
    private boolean zeichneTaste(Canvas c, Taste t, long jetzt) {
        // Glow is 1 while the key is held, then falls linearly to 0 over 220 ms; 110 ms after
        // release it is 0.5.
        float glow = t.unten ? 1f : Math.max(0f, 1f - (jetzt - t.losgelassen) / 220f);
        // A key that was never released has losgelassen 0, which would otherwise give a large
        // elapsed time but is made explicit here.
        if (t.losgelassen == 0 && !t.unten) glow = 0f;

        // Enter always uses the accent fill and never blends toward the pressed colour. Shift uses
        // the pressed colour while shift or caps is active.
        boolean knopfArt = t.code == K_ENTER;
        boolean knopfArtShift = t.code == K_SHIFT && (shift || caps);

        int grund;
        if (knopfArt) grund = FARBE_AKZENT;
        else if (t.code == K_SPACE) grund = FARBE_SPACE;
        else if (t.code != 0) grund = knopfArtShift ? FARBE_GEDRUECKT : FARBE_SONDER;
        else grund = FARBE_TASTE;

        // weiches Lichtfeld rund um die Taste
        if (glow > 0f) {
            float pad = 10f * dp;
            // A new radial gradient is built each frame because its alpha depends on the current
            // glow value.
            int mitte = argbAlpha(0.55f * glow, 0x66D9E7);
            pGlow.setShader(new RadialGradient(t.r.centerX(), t.r.centerY(),
                    Math.max(t.r.width(), t.r.height()) * .9f, mitte, argbAlpha(0f, 0x66D9E7), Shader.TileMode.CLAMP));
            tmp.set(t.r.left - pad, t.r.top - pad, t.r.right + pad, t.r.bottom + pad);
            c.drawRoundRect(tmp, radius * 2, radius * 2, pGlow);
        }

        // Taste selbst; beim Leuchten zur Gedrückt-Farbe gemischt (außer Enter).
        int farbeTaste = grund;
        // Blends toward the pressed colour in proportion to the glow, so the key fades back over
        // the same 220 ms.
        if (glow > 0f && !knopfArt) farbeTaste = mische(farbeTaste, FARBE_GEDRUECKT, glow);
        pTaste.setColor(farbeTaste);
        c.drawRoundRect(t.r, radius, radius, pTaste);

        // kein Rand um die Enter-Taste
        pRahmen.setColor(knopfArt ? 0 : argbAlpha(0.10f + glow * .6f, 0x66D9E7));
        c.drawRoundRect(t.r, radius, radius, pRahmen);

        // Beschriftung; Umschalt, Löschen und Enter werden als Vektorsymbole gezeichnet.
        String label = t.label;
        int farbeText = FARBE_TEXT;
        float textKb = 22f*dp;
        if (t.code == 0) {
            // Uppercase is shown only on the letters page; symbol and emoji labels stay as they
            // are.
            if (isShift() && layoutNr == L_BUCHSTABEN) label = gross(label);
            if (layoutNr == L_EMOJI) textKb = 24f*dp;
        } else {
            farbeText = FARBE_SONDERTEXT;
            // Every code not listed below (ABC and the two page keys) uses 15 dp text.
            switch (t.code) {
                case K_ABC: case K_SYM: case K_SYM2: default: textKb = 15f*dp; break; // Wortmarke ABC
                case K_SHIFT:
                    farbeText = (shift || caps) ? FARBE_AKZENT : FARBE_SONDERTEXT;
                    textKb = 21f*dp; label = caps ? "⇪" : "⇧"; break;
                case K_ENTER:
                    farbeText = FARBE_AUF_AKZENT; label = enterLabel;
                    textKb = enterAktion ? 15f*dp : 21f*dp; break;
                case K_SPACE:
                    farbeText = 0x997F93AD; textKb = 13f*dp; break;
                case K_EMOJI: textKb = 20f*dp; break;
                case K_DEL: textKb = 20f*dp; break;
            }
        }
        pText.setColor(farbeText);
        pText.setTextSize(textKb);
        // Only character keys get a glow-scaled text shadow, and only above 5 % glow.
        if (glow > 0.05f && t.code == 0) {
            pText.setShadowLayer(10f * dp * glow, 0, 0, FARBE_AKZENT);
        } else pText.clearShadowLayer();

        // The 0.36 × text size offset moves the baseline down so the label sits roughly centred in
        // the key.
        if (!vektorSymbol(c, t, farbeText)) {
            c.drawText(label, t.r.centerX(), t.r.centerY() + textKb * 0.36f, pText);
        }
        pText.clearShadowLayer();

        // kleines Hinweis-Zeichen oben rechts
        if (t.hinweis != null && layoutNr == L_BUCHSTABEN) {
            // Hints are shown only on the letters page, placed 7 dp from the right edge and 12 dp
            // below the top.
            c.drawText(t.hinweis, t.r.right - 7f*dp, t.r.top + 12f*dp, pKlein);
        }

        // True only while fading after release, which tells zeichne to request another frame.
        return glow > 0f && !t.unten;
    }

    private final Path pfad = new Path();
    /** Zeichnet Umschalt, Löschen und Enter als Vektoren; false, wenn die Taste stattdessen Text bekommt. */
    private boolean vektorSymbol(Canvas c, Taste t, int farbe) {
        // Shift, delete and Enter get paths sized relative to m; a false return tells zeichneTaste
        // to draw the label text instead.
        float cx = t.r.centerX(), cy = t.r.centerY();
        float m = 8.5f * dp; // Symbolgröße
        pfad.reset();
        pSymbol.setColor(farbe);
        pSymbol.setStrokeWidth(1.8f * dp);
        switch (t.code) {
            case K_SHIFT: { // ⇧ — Pfeil, gefüllt bei Shift, Strich darunter bei Caps
                pfad.moveTo(cx, cy - m);
                pfad.lineTo(cx + m, cy + .05f*m);
                pfad.lineTo(cx + .45f*m, cy + .05f*m);
                pfad.lineTo(cx + .45f*m, cy + .75f*m);
                pfad.lineTo(cx - .45f*m, cy + .75f*m);
                pfad.lineTo(cx - .45f*m, cy + .05f*m);
                pfad.lineTo(cx - m, cy + .05f*m);
                pfad.close();
                // The arrow is filled while shift or caps is active; caps also adds a bar
                // underneath.
                pSymbol.setStyle(shift || caps ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                c.drawPath(pfad, pSymbol);
                if (caps) {
                    pSymbol.setStyle(Paint.Style.STROKE);
                    c.drawLine(cx - .55f*m, cy + 1.15f*m, cx + .55f*m, cy + 1.15f*m, pSymbol);
                }
                return true;
            }
            case K_DEL: { // ⌫ — Umriss mit X
                pfad.moveTo(cx - 1.15f*m, cy);
                pfad.lineTo(cx - .5f*m, cy - .75f*m);
                pfad.lineTo(cx + 1.1f*m, cy - .75f*m);
                pfad.lineTo(cx + 1.1f*m, cy + .75f*m);
                pfad.lineTo(cx - .5f*m, cy + .75f*m);
                pfad.close();
                pSymbol.setStyle(Paint.Style.STROKE);
                c.drawPath(pfad, pSymbol);
                float w = .3f*m;
                c.drawLine(cx + w - w, cy - w, cx + w + w, cy + w, pSymbol);
                c.drawLine(cx + w - w, cy + w, cx + w + w, cy - w, pSymbol);
                return true;
            }
            case K_ENTER: { // ⏎-Pfeil, solange Enter kein Aktions-Label zeigt
                // With an action label, Enter falls back to text drawing in zeichneTaste.
                if (enterAktion) return false;
                pSymbol.setStyle(Paint.Style.STROKE);
                pSymbol.setStrokeWidth(2.2f*dp);
                pfad.moveTo(cx + m, cy - .75f*m);
                pfad.lineTo(cx + m, cy + .25f*m);
                pfad.lineTo(cx - m, cy + .25f*m);
                c.drawPath(pfad, pSymbol);
                pfad.reset();
                pfad.moveTo(cx - .5f*m, cy - .25f*m);
                pfad.lineTo(cx - m, cy + .25f*m);
                pfad.lineTo(cx - .5f*m, cy + .75f*m);
                c.drawPath(pfad, pSymbol);
                return true;
            }
            default: return false;
        }
    }
    /**
     * Shared by vektorSymbol and the emoji button, which set its style and width themselves before
     * each use.
     */
    private final Paint pSymbol = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Großes aufsteigendes Zeichen über dem Finger. */
    private void zeichneBlase(Canvas c, Taste t) {
        // The bubble is 1.25 × key width and 1.35 × key height, and its bottom sits one key height
        // plus 4 dp above the key's bottom edge.
        float bw = t.r.width() * 1.25f;
        float bh = tasteH * 1.35f;
        blase.set(t.r.centerX() - bw/2f, t.r.bottom - tasteH - bh - 4*dp,
                t.r.centerX() + bw/2f, t.r.bottom - tasteH - 4*dp);
        // The bubble is shifted inward to stay within the side margins and below the top edge; the
        // key's own position is not changed.
        if (blase.left < rand) blase.offset(rand - blase.left, 0);
        if (blase.right > getWidth() - rand) blase.offset(getWidth() - rand - blase.right, 0);
        if (blase.top < 0) blase.offset(0, -blase.top);

        pGlow.setShader(new RadialGradient(blase.centerX(), blase.centerY(), bh,
                argbAlpha(0.5f, 0x66D9E7), argbAlpha(0.0f, 0x66D9E7), Shader.TileMode.CLAMP));
        c.drawRoundRect(blase.left - 12*dp, blase.top - 12*dp, blase.right + 12*dp, blase.bottom + 12*dp,
                radius * 2, radius * 2, pGlow);
        pTaste.setColor(0xFF1A3350);
        c.drawRoundRect(blase, radius * 1.3f, radius * 1.3f, pTaste);
        pRahmen.setColor(0xCC66D9E7);
        c.drawRoundRect(blase, radius * 1.3f, radius * 1.3f, pRahmen);

        // Shows the same uppercase form that ausloesen will send.
        String z = isShift() && layoutNr == L_BUCHSTABEN ? gross(t.label) : t.label;
        pText.setColor(FARBE_TEXT);
        pText.setTextSize(30f*dp);
        pText.setShadowLayer(12f*dp, 0, 0, FARBE_AKZENT);
        c.drawText(z, blase.centerX(), blase.centerY() + 11*dp, pText);
        pText.clearShadowLayer();
    }

    /* ---- Langdruck-Leiste ---- */

    private Taste langTaste;
    /**
     * Index of the highlighted choice in langTaste.extra, kept in step with langR by position.
     */
    private int langWahl;
    /**
     * One rectangle per extra of the long-pressed key, rebuilt in langDruckStart.
     */
    private final List<RectF> langR = new ArrayList<>();

    private void zeichneLang(Canvas c) {
        // langR is never empty here, because langDruckStart sets langTaste only for keys with at
        // least one extra.
        RectF links = langR.get(0), rechts = langR.get(langR.size() - 1);
        tmp.set(links.left - 4*dp, links.top - 4*dp, rechts.right + 4*dp, rechts.bottom + 4*dp);
        pGlow.setShader(new RadialGradient(tmp.centerX(), tmp.centerY(), tmp.width(),
                argbAlpha(0.35f, 0x66D9E7), argbAlpha(0f, 0x66D9E7), Shader.TileMode.CLAMP));
        c.drawRoundRect(tmp.left - 14*dp, tmp.top - 14*dp, tmp.right + 14*dp, tmp.bottom + 14*dp,
                radius * 2, radius * 2, pGlow);
        pTaste.setColor(0xFF1A3350);
        c.drawRoundRect(tmp, radius * 1.3f, radius * 1.3f, pTaste);
        pRahmen.setColor(0xCC66D9E7);
        c.drawRoundRect(tmp, radius * 1.3f, radius * 1.3f, pRahmen);

        pText.setTextSize(22f*dp);
        for (int i = 0; i < langR.size(); i++) {
            RectF r = langR.get(i);
            // Choices are shown uppercased whenever shift or caps is active.
            String z = isShift() ? gross(langTaste.extra[i]) : langTaste.extra[i];
            if (i == langWahl) {
                pTaste.setColor(FARBE_AKZENT);
                c.drawRoundRect(r, radius, radius, pTaste);
                pText.setColor(FARBE_AUF_AKZENT);
            } else pText.setColor(FARBE_TEXT);
            c.drawText(z, r.centerX(), r.centerY() + 8*dp, pText);
        }
    }

    /* ---- Helfer ---- */

    private static String gross(String z) {
        // Special case for ß, because toUpperCase turns it into "SS".
        if ("ß".equals(z)) return "ẞ";
        return z.toUpperCase(Locale.GERMANY);
    }

    private static int argbAlpha(float a, int rgb) {
        // Alpha is clamped to 0..1 and scaled to a byte; for example 0.5 gives round(127.5) = 128.
        // The byte is combined with the 24-bit colour.
        int v = Math.round(Math.max(0f, Math.min(1f, a)) * 255);
        return (v << 24) | rgb;
    }

    private static int mische(int a, int b, float anteil) {
        // Linear blend of each RGB channel; the alpha of both inputs is ignored and the result is
        // opaque. For a channel going from 0 to 255 with anteil 0.5, round(127.5) = 128.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * anteil);
        int g = Math.round(ag + (bg - ag) * anteil);
        int bl = Math.round(ab + (bb - ab) * anteil);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /* ---- Berühren ---- */

    private Taste aktuelle;

    private Taste finde(float x, float y) {
        // Touches in the strip never hit a key. Otherwise an exact hit is returned, and failing
        // that the key whose hit area is nearest by squared distance.
        if (y < leiste) return null;
        Taste best = null;
        float bestD = Float.MAX_VALUE;
        for (List<Taste> reihe : aktiv) for (Taste t : reihe) {
            // Empty hit areas exist before the first layout and are skipped, so finde then returns
            // null.
            if (t.ber.isEmpty()) continue;
            if (t.ber.contains(x, y)) return t;
            float dx = Math.max(0, Math.max(t.ber.left - x, x - t.ber.right));
            float dy = Math.max(0, Math.max(t.ber.top - y, y - t.ber.bottom));
            float d = dx*dx + dy*dy;
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Leiste: Emoji oder ein Vorschlag; Vorschläge werden erst beim Loslassen übernommen.
                if (y < leiste) {
                    if (x < vorschlagR[0].left) { emojiGedrueckt = true; haptik(); }
                    else vorschlagGedrueckt = vorschlagIndex(x);
                    invalidate();
                    return true;
                }
                druecken(finde(x, y));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (langTaste != null) {
                    // The x of the last pointer selects a choice, with one gap width of tolerance
                    // on each side. Outside all choices the current choice stays.
                    float zeigerX = e.getX(e.getPointerCount() - 1);
                    for (int i = 0; i < langR.size(); i++) {
                        RectF r = langR.get(i);
                        if (zeigerX >= r.left - luecke && zeigerX <= r.right + luecke) {
                            if (langWahl != i) { langWahl = i; invalidate(); }
                            break;
                        }
                    }
                    return true;
                }
                // Ordinary moves do nothing: the key chosen at touch-down stays the current key
                // even if the finger slides away.
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears both strip presses and releases the key without emitting anything.
                vorschlagGedrueckt = -1; emojiGedrueckt = false; loslassen(false); return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zweiter Finger: bestehenden Druck auslösen und beenden
                if (aktuelle != null) loslassen(true);
                int i2 = e.getActionIndex();
                druecken(finde(e.getX(i2), e.getY(i2)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Emoji-Knopf: Loslassen in seiner Nähe wechselt zwischen Emoji- und Buchstabenseite
                if (emojiGedrueckt) {
                    emojiGedrueckt = false;
                    // The release counts if it is within 1.3 strip heights from the top and no
                    // more than 8 dp right of the first slot; elsewhere the press is dropped.
                    if (y < leiste * 1.3f && x < vorschlagR[0].left + 8f*dp) {
                        wechsel(layoutNr == L_EMOJI ? L_BUCHSTABEN : L_EMOJI);
                    }
                    invalidate();
                    return true;
                }
                // Leiste: tippen = übernehmen, wegwischen = abbrechen
                if (vorschlagGedrueckt >= 0) {
                    int nun = vorschlagIndex(x);
                    // Sliding into another slot or out of the strip cancels; only a release in the
                    // pressed slot commits it, and only if that slot holds a word.
                    int gewaehlt = nun == vorschlagGedrueckt ? vorschlagGedrueckt : -1;
                    vorschlagGedrueckt = -1;
                    String wort = vorschlagFuer(gewaehlt);
                    if (wort != null) { haptik(); hoerer.vorschlag(wort); }
                    invalidate();
                    return true;
                }
                // A normal release commits the current key; performClick is called only for the
                // final finger.
                loslassen(true);
                if (e.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
        }
        return true;
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    /** In welchem Feld steht der Finger in der Vorschlagsleiste? */
    private int vorschlagIndex(float x) {
        for (int i = 0; i < 3; i++)
            if (x >= vorschlagR[i].left && x < vorschlagR[i].right) return i;
        return -1;
    }

    private String vorschlagFuer(int index) {
        // -1 and out-of-range indices give null, so the caller can skip without checking.
        if (index < 0) return null;
        return index < 3 ? vorschlaege[index] : null;
    }

    private void druecken(Taste t) {
        // A null key (a touch before layout) is ignored.
        if (t == null) return;
        aktuelle = t;
        t.unten = true;
        t.gedrueckt = SystemClock.uptimeMillis();
        haptik();
        if (t.code == K_DEL) hoerer.loeschenStart();
        // Keys with extras open their strip after 380 ms. Space has no extras, so only its own 600
        // ms timer is posted.
        if (t.extra != null) postDelayed(langDruck, 380);
        // Langdruck auf die Leertaste (nicht auf der Emoji-Seite)
        if (t.code == K_SPACE && layoutNr != L_EMOJI) postDelayed(langDruck, 600);
        invalidate();
    }

    private void loslassen(boolean gueltig) {
        // Removing the runnable first keeps a pending long press from firing after release.
        removeCallbacks(langDruck);
        Taste t = aktuelle;
        aktuelle = null;
        // Returns early if nothing is held, for example after a space long press has already
        // cleared aktuelle.
        if (t == null) return;
        t.unten = false;
        t.losgelassen = SystemClock.uptimeMillis();

        // When the long-press strip is open, only the selected extra is sent and the key's own
        // text is dropped; releasing after a cancel sends nothing.
        if (langTaste != null) {
            if (gueltig && langWahl >= 0) {
                String z = langTaste.extra[langWahl];
                hoerer.zeichen(isShift() && layoutNr == L_BUCHSTABEN ? gross(z) : z);
                nachZeichen();
            }
            langTaste = null;
            invalidate();
            return;
        }

        // Delete is closed here even when gueltig is false, so a cancel still ends repeated
        // deletion.
        if (t.code == K_DEL) hoerer.loeschenEnde();
        if (gueltig) ausloesen(t);
        invalidate();
    }

    private void langDruckStart() {
        Taste t = aktuelle;
        if (t == null) return;
        // The space long press fires code -80 and ends the press at once, so the following release
        // sends no space.
        if (t.code == K_SPACE) { // Langdruck auf die Leertaste
            aktuelle = null; t.unten = false;
            t.losgelassen = SystemClock.uptimeMillis();
            hoerer.sonder(-80); // Sondercode für Langdruck der Leertaste
            invalidate();
            return;
        }
        // Keys with no extras get no strip and remain a normal press.
        if (t.extra == null || t.extra.length == 0) return;
        langTaste = t;
        langR.clear();
        // Each choice is at most one key wide and at most width / (n + 1); for example 4 extras on
        // a 1000 px view cap at 200 px.
        float bw = Math.min(t.r.width(), getWidth() / (float)(t.extra.length + 1));
        float gesamt = bw * t.extra.length;
        // The row is centred on the first choice and clamped so it stays between the side margins.
        float links = Math.max(rand, Math.min(t.r.centerX() - bw/2f, getWidth() - rand - gesamt));
        // Leiste über der Taste, nicht über den oberen Rand hinaus
        float oben = Math.max(2*dp, t.r.top - tasteH - 8*dp);
        for (int i = 0; i < t.extra.length; i++) {
            langR.add(new RectF(links + i*bw + 2*dp, oben, links + (i+1)*bw - 2*dp, oben + tasteH));
        }
        // The first choice starts selected, so lifting without moving types it.
        langWahl = 0;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    private void ausloesen(Taste t) {
        switch (t.code) {
            case 0:
                String z = t.text;
                // Only letters-page characters are uppercased; the one-shot shift is then cleared
                // by nachZeichen.
                if (layoutNr == L_BUCHSTABEN && isShift()) z = gross(z);
                hoerer.zeichen(z);
                nachZeichen();
                break;
            case K_SPACE:
                hoerer.zeichen(" ");
                break;
            case K_SHIFT:
                long jetzt = SystemClock.uptimeMillis();
                // Any tap while caps is on clears both flags. A second tap within 350 ms of an
                // earlier tap that turned shift on turns caps on; otherwise shift toggles. For
                // example taps at 0 and 200 ms give caps, and taps at 0 and 500 ms turn shift on
                // and off.
                if (caps) { caps = false; shift = false; }
                else if (shift && jetzt - letzterShift < 350) { caps = true; }
                else { shift = !shift; }
                letzterShift = jetzt;
                break;
            case K_SYM: wechsel(L_SYMBOLE); break;
            case K_SYM2: wechsel(L_SYMBOLE2); break;
            case K_ABC: wechsel(L_BUCHSTABEN); break;
            case K_EMOJI: wechsel(L_EMOJI); break;
            // Delete emits nothing on release; the receiver already handles it through
            // loeschenStart and loeschenEnde.
            case K_DEL: break;
            default: hoerer.sonder(t.code);
        }
    }

    private void nachZeichen() {
        // Clears one-shot shift after a character; caps lock is kept.
        if (shift && !caps) shift = false;
    }

    private void haptik() {
        // Uses the view's own haptic setting, which the constructor enabled.
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }
}
