/*
 * Provides a shared base for games drawn on one Android view, with a game field on top, a button
 * strip below and a header above. A Choreographer frame callback advances the time, the subclass
 * simulation, held-button repeats, particles, glow and shake, then invalidates so that onDraw
 * repaints everything. Touch input goes first to the header icons, then to the overlay while no
 * game is running, then to the buttons or to one swipe/drag/tap gesture that is forwarded to the
 * subclass hooks. The status field moves from START to LAEUFT through starten(), to PAUSE through
 * pausieren(), and to ENDE through spielVorbei(); overlayTipp() leads back into play. Subclasses
 * supply the rules, the layout and the drawing of the field through the abstract methods.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Gemeinsame Basis für die Spiele: Feld oben, Steuerknöpfe unten, Kopfzeile,
 * Partikel und Überlagerungen. Die Regeln und die Knöpfe liefern die
 * Unterklassen.
 */
abstract class SpielView extends View implements Choreographer.FrameCallback {

    /**
     * Direction indices into DX/DY, so that index d gives a unit grid step; for example RUNTER (1)
     * gives (0, 1), which points down because screen y grows downward.
     */
    static final int RECHTS = 0, RUNTER = 1, LINKS = 2, HOCH = 3;
    static final int[] DX = {1, 0, -1, 0};
    static final int[] DY = {0, 1, 0, -1};

    /**
     * Values for status; the overlay is drawn for every state except LAEUFT.
     */
    static final int START = 0, LAEUFT = 1, PAUSE = 2, ENDE = 3;

    // Palette.
    static final int NACHT = 0xFF090F20;
    static final int KARTE = 0xFF0D1A30;
    static final int AKZENT = 0xFF66D9E7;
    static final int AUF_AKZENT = 0xFF071425;
    static final int TEXT = 0xFFEDF5FF;
    static final int GEDAEMPFT = 0xFFA8BAD3;
    static final int TASTE = 0xFF142A44;
    static final int KORALLE = 0xFFFB7185;
    static final int GOLD = 0xFFFBBF24;
    static final int MINZE = 0xFF6EE7B7;
    static final int VIOLETT = 0xFFA78BFA;
    static final int HELLBLAU = 0xFF9CCCF6;
    static final int ROSA = 0xFFF472B6;

    /**
     * Unseeded, so particle directions and shake offsets differ on each run, unlike the star
     * pattern, which uses a fixed seed.
     */
    protected final Random zufall = new Random();
    /**
     * Walked in list order by the frame loop, by drawing and by hit testing, so the first
     * rectangle that matches wins a touch.
     */
    protected final List<Knopf> knoepfe = new ArrayList<>();

    /** Feld-Rechteck in Pixeln; gesetzt in aufteilen(). */
    protected final RectF feld = new RectF();
    /**
     * Bottom strip handed to knoepfeAnordnen(); feld ends 8 dp above its top.
     */
    protected final RectF steuerung = new RectF();

    /**
     * Display density; every size in this class is a dp value multiplied by it.
     */
    protected final float dp;

    /** Laufende Zeit in Sekunden, tickt in jedem Frame. */
    protected float zeit;
    protected int punkte;
    protected int status = START;

    /**
     * Cached best score, read in the constructor and refreshed after each game ends.
     */
    private int rekord;
    /**
     * Placement returned when the score is entered; reset to 0 by starten() and shown only when
     * above 0 and no new record was set.
     */
    private int platz;
    private boolean neuerRekord;

    /**
     * Guards against posting the frame callback twice, and makes a callback that is already queued
     * return at once after a stop.
     */
    private boolean laeuftSchleife;
    /**
     * 0 means no earlier frame, so the first frame after a start uses a fixed 1/60 s step.
     */
    private long letzterFrame;

    // Zustand der laufenden Wisch-/Ziehgeste.
    private int gestenZeiger = -1;
    /**
     * Start point (gx0, gy0) and latest point (gx, gy) of the gesture pointer; gestenZeiger is -1
     * for no gesture, -2 for an overlay tap waiting for ACTION_UP, or else the id of the pointer
     * being tracked.
     */
    private float gx0, gy0, gx, gy;
    /**
     * Event time of the gesture's down event in milliseconds, used to limit swipe duration.
     */
    private long gesteStart;
    /**
     * Set once ziehen() reports that it consumed the drag, which blocks horizontal swipes and taps
     * on release.
     */
    private boolean gesteGezogen;

    /** Einblend-Zeit für den Start-/Pausen-/Ende-Schleier. */
    private float overlayZeit;
    /**
     * Shake strength, decaying by 3 per second; the offset uses its square, so the shake fades out
     * quickly.
     */
    private float wackeln;
    /**
     * Insets at the top and bottom of the view, added around the header and the button strip.
     */
    private int obenRand, untenRand;

    // Partikel als parallele Arrays.
    private static final int MAX_P = 600;
    /**
     * Live particles occupy indices 0 to pAnzahl-1 with no gaps; removal swaps the last one into
     * the freed slot.
     */
    private int pAnzahl;
    private final float[] px = new float[MAX_P];
    private final float[] py = new float[MAX_P];
    private final float[] pvx = new float[MAX_P];
    private final float[] pvy = new float[MAX_P];
    private final float[] pLeben = new float[MAX_P];
    private final float[] pMax = new float[MAX_P];
    private final float[] pGroesse = new float[MAX_P];
    private final int[] pFarbe = new int[MAX_P];

    /**
     * Shared paints whose color, alpha, size and alignment are changed by every drawing routine,
     * so each routine sets what it needs before it draws.
     */
    protected final Paint pFuell = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint pLinie = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alpha is set before each bitmap draw, to 255 for the stars and to the strength for glow
     * sprites.
     */
    private final Paint pBild = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pHg = new Paint();
    /**
     * Scratch objects reused on every frame so that drawing allocates nothing.
     */
    private final Rect quelle = new Rect();
    private final RectF ziel = new RectF();
    private final RectF tmp = new RectF();
    private final Path symbolPfad = new Path();
    /**
     * Null until the first size change with a positive size, and skipped while null.
     */
    private Bitmap sterne;
    /** Leuchtsprite je Farbton, lazy erzeugt. */
    private final SparseArray<Bitmap> glowCache = new SparseArray<>();
    protected final Klang klang;

    private final Typeface fett = Typeface.create("sans-serif-medium", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface leicht = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * Reads the stored best score straight away, which means schluessel() runs on the subclass
     * before its own constructor body.
     */
    SpielView(Context c, Klang klang) {
        super(c);
        this.klang = klang;
        dp = c.getResources().getDisplayMetrics().density;
        pText.setTextAlign(Paint.Align.CENTER);
        pLinie.setStyle(Paint.Style.STROKE);
        pLinie.setStrokeCap(Paint.Cap.ROUND);
        pLinie.setStrokeJoin(Paint.Join.ROUND);
        setHapticFeedbackEnabled(true);
        rekord = Bestenliste.rekord(c, schluessel());
        setKeepScreenOn(true);
    }

    // ---- Rahmen-Schleife ---------------------------------------------

    void setRaender(int oben, int unten) {
        obenRand = oben;
        untenRand = unten;
        // Relayout happens only once the view has been measured; otherwise onSizeChanged will lay
        // it out later.
        if (getWidth() > 0) aufteilen(getWidth(), getHeight());
        invalidate();
    }

    void pausieren() {
        // Only a running game becomes paused, and the overlay fade restarts; in START or ENDE this
        // call only stops the loop.
        if (status == LAEUFT) { status = PAUSE; overlayZeit = 0f; }
        schleifeStopp();
        invalidate();
    }

    void fortsetzenSichtbar() { schleifeStart(); }

    void freigeben() { schleifeStopp(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schleifeStart();
    }

    @Override protected void onDetachedFromWindow() {
        // The loop stops before the view leaves the window, so no frame callback reaches a
        // detached view.
        schleifeStopp();
        super.onDetachedFromWindow();
    }

    private void schleifeStart() {
        // A second start while running would post a duplicate callback and double the update rate.
        if (laeuftSchleife) return;
        laeuftSchleife = true;
        // Forces a 1/60 s first step, so the time spent stopped is not counted as one huge frame.
        letzterFrame = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void schleifeStopp() {
        laeuftSchleife = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override public void doFrame(long t) {
        if (!laeuftSchleife) return;
        // t is in nanoseconds; the gap is capped at 0.05 s, so an 80 ms hitch still advances only
        // 0.05 s, which keeps the simulation steps bounded.
        float dt = letzterFrame == 0 ? 1f / 60f
                : Math.min((t - letzterFrame) / 1e9f, 0.05f);
        letzterFrame = t;
        // Guards against a negative step if the timestamps arrive out of order.
        dt = Math.max(0f, dt);

        overlayZeit += dt;
        zeit += dt;
        // Simulation and key repeat run only during play, while zeit and overlayZeit keep ticking
        // for animations.
        if (status == LAEUFT) {
            schritt(dt);
            knoepfeWiederholen(dt);
        }
        // Partikel laufen auch unter dem Start- und Ende-Schleier weiter,
        // nur in der Pause nicht.
        if (status != PAUSE) partikelSchritt(dt);
        for (Knopf k : knoepfe) {
            // A held button stays fully lit; once released, its glow fades from 1 to 0 in 0.2 s.
            k.leuchten = k.unten ? 1f : Math.max(0f, k.leuchten - dt * 5f);
        }
        wackeln = Math.max(0f, wackeln - dt * 3f);
        invalidate();
        // The callback is posted again every frame until schleifeStopp() clears laeuftSchleife.
        Choreographer.getInstance().postFrameCallback(this);
    }

    // ---- Ablauf -------------------------------------------------------

    abstract String schluessel();
    abstract String titel();
    abstract String info();
    abstract String steuerHinweis();

    /** Setzt ein neues Spiel auf; wird aus starten() aufgerufen. */
    abstract void neuesSpiel();

    /** Aktion des Knopfs {@code id}. */
    abstract void knopf(int id);

    /** Simulation um {@code dt} Sekunden vorrücken. */
    abstract void schritt(float dt);

    /** Zeichnet das Spielfeld; der Hintergrund ist schon da. */
    abstract void zeichneFeld(Canvas c);

    /** Legt die Knopf-Rechtecke im gegebenen Bereich fest. */
    abstract void knoepfeAnordnen(RectF bereich);

    protected void starten() {
        // Score, record flag, placement and all particles are reset before the subclass builds its
        // new game.
        punkte = 0; neuerRekord = false; platz = 0; pAnzahl = 0;
        neuesSpiel();
        status = LAEUFT;
        overlayZeit = 0f;
    }

    protected void spielVorbei() {
        // Repeated calls in the same game are ignored, so the score is entered only once.
        if (status == ENDE) return;
        status = ENDE;
        overlayZeit = 0f;
        // The old record is saved before the score is entered; for example, with alt 120 and
        // punkte 150, neuerRekord becomes true, while a score of 0 never counts.
        int alt = rekord;
        platz = Bestenliste.eintragen(getContext(), schluessel(), punkte);
        rekord = Bestenliste.rekord(getContext(), schluessel());
        neuerRekord = punkte > alt && punkte > 0;
        klang.spielen(Klang.VORBEI);
        wackeln(1f);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Releases every button so that held repeats and glows stop with the game.
        for (Knopf k : knoepfe) { k.unten = false; k.zeiger = -1; }
    }

    /**
     * Keeps the stronger of the current and the new shake instead of adding them.
     */
    protected void wackeln(float staerke) { wackeln = Math.max(wackeln, staerke); }

    protected void haptik() { performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); }

    /**
     * Lets the header show a running score as the record while it exceeds the stored one.
     */
    protected int rekordAnzeige() { return Math.max(rekord, punkte); }

    // ---- Geometrie ----------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        pHg.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFF0B1428, NACHT, 0xFF0F2238},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        sterneBauen(w, h);
        aufteilen(w, h);
    }

    private void aufteilen(int w, int h) {
        // Button strip height is 200 dp or 24 % of the height, whichever is smaller; for example,
        // dp 3 and h 2000 give min(600, 480) = 480 px.
        float knopfHoehe = Math.min(200 * dp, h * 0.24f);
        steuerung.set(12 * dp, h - untenRand - knopfHoehe,
                w - 12 * dp, h - untenRand - 10 * dp);
        // The field starts 70 dp below the top inset, leaving room for the header, and ends 8 dp
        // above the buttons.
        feld.set(10 * dp, obenRand + 70 * dp, w - 10 * dp, steuerung.top - 8 * dp);
        knoepfeAnordnen(steuerung);
        // Subclasses are told after the buttons are placed, so they see final rectangles.
        feldGeaendert();
    }

    /** Wird nach jeder Neuaufteilung von Feld und Steuerung aufgerufen. */
    void feldGeaendert() {}

    /**
     * Dekorative, statische Sterne, in halber Auflösung gerendert und beim
     * Zeichnen mit Bitmap-Filterung hochskaliert.
     */
    private void sterneBauen(int w, int h) {
        if (w <= 0 || h <= 0) return;
        // Half-size bitmap, at least 1×1, which is stretched over the full view when drawn.
        int bw = Math.max(1, w / 2), bh = Math.max(1, h / 2);
        sterne = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sterne);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fixed seed, so every rebuild after a resize produces the same star pattern.
        Random r = new Random(7);
        for (int i = 0; i < 90; i++) {
            float x = r.nextFloat() * bw, y = r.nextFloat() * bh;
            float gr = 0.4f + r.nextFloat() * 1.1f;
            // Alpha between 40 and 150, combined with one of two RGB values.
            int a = (int) (40 + r.nextFloat() * 110);
            p.setColor((a << 24) | (r.nextBoolean() ? 0x9CCCF6 : 0xEDF5FF));
            // The radius is halved to match the half-resolution bitmap.
            c.drawCircle(x, y, gr * dp / 2f, p);
        }
        // Zwei große, kaum sichtbare Farbtupfer für Tiefe.
        p.setShader(new RadialGradient(bw * .15f, bh * .2f, bw * .7f,
                0x2266D9E7, 0x0066D9E7, Shader.TileMode.CLAMP));
        // Each pass paints the whole bitmap with a radial gradient whose edge color is fully
        // transparent.
        c.drawRect(0, 0, bw, bh, p);
        p.setShader(new RadialGradient(bw * .9f, bh * .85f, bw * .8f,
                0x1A9CCCF6, 0x009CCCF6, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, bw, bh, p);
    }

    // ---- Zeichnen -----------------------------------------------------

    @Override
    protected void onDraw(Canvas c) { alles(c); }

    private void alles(Canvas c) {
        // Background gradient first, then the stars stretched to the full view.
        c.drawRect(0, 0, getWidth(), getHeight(), pHg);
        if (sterne != null) {
            quelle.set(0, 0, sterne.getWidth(), sterne.getHeight());
            ziel.set(0, 0, getWidth(), getHeight());
            pBild.setAlpha(255);
            c.drawBitmap(sterne, quelle, ziel, pBild);
        }
        // The shake translation covers only the field and the particles; the header, buttons and
        // overlay are drawn after the restore and stay still.
        int sicher = c.save();
        if (wackeln > 0f) {
            // For example, wackeln 1 and dp 3 give a = 18 px, so each axis moves by up to ±9 px.
            float a = wackeln * wackeln * 6f * dp;
            c.translate((zufall.nextFloat() - .5f) * a, (zufall.nextFloat() - .5f) * a);
        }
        zeichneFeld(c);
        partikelZeichnen(c);
        c.restoreToCount(sicher);
        kopfzeile(c);
        knoepfeZeichnen(c);
        overlay(c);
    }

    /**
     * The icon positions here must match the hit zones in kopfTippen().
     */
    private void kopfzeile(Canvas c) {
        float y = obenRand + 8 * dp, w = getWidth();
        pText.setTextAlign(Paint.Align.LEFT);
        pText.setTypeface(normal);
        pText.setTextSize(12 * dp);
        pText.setColor(GEDAEMPFT);
        // Title in upper case using German locale rules.
        c.drawText(titel().toUpperCase(Locale.GERMANY), 20 * dp, y + 14 * dp, pText);

        pText.setTypeface(fett);
        pText.setTextSize(30 * dp);
        pText.setColor(TEXT);
        // The shadow is cleared right after the score, so later text has no glow.
        pText.setShadowLayer(14 * dp, 0, 0, AKZENT);
        c.drawText(zahl(punkte), 20 * dp, y + 48 * dp, pText);
        pText.clearShadowLayer();

        pText.setTextAlign(Paint.Align.RIGHT);
        pText.setTypeface(normal);
        pText.setTextSize(12 * dp);
        pText.setColor(GEDAEMPFT);
        // Right-aligned column that ends 124 dp from the right edge, to the left of the two round
        // icons.
        float xr = w - 124 * dp;
        c.drawText("REKORD", xr, y + 14 * dp, pText);
        pText.setTypeface(fett);
        pText.setTextSize(18 * dp);
        pText.setColor(HELLBLAU);
        c.drawText(zahl(rekordAnzeige()), xr, y + 36 * dp, pText);
        pText.setTypeface(normal);
        pText.setTextSize(12 * dp);
        pText.setColor(AKZENT);
        c.drawText(info(), xr, y + 54 * dp, pText);
        // Resets the alignment to CENTER, which symbol(), the overlay and the button labels
        // assume.
        pText.setTextAlign(Paint.Align.CENTER);

        float d = 40 * dp, cy = y + 28 * dp;
        // Pause sits at w−38 dp and sound at w−88 dp, both centered 28 dp below the header top.
        float xPause = w - 38 * dp, xTon = w - 88 * dp;
        rundKnopf(c, xPause, cy, d / 2);
        rundKnopf(c, xTon, cy, d / 2);
        pFuell.setColor(HELLBLAU);
        // Shows two pause bars during play and a play triangle in every other state.
        if (status == LAEUFT) {
            float b = 2 * dp, s = 7 * dp;
            c.drawRoundRect(xPause - b * 3, cy - s, xPause - b, cy + s, b, b, pFuell);
            c.drawRoundRect(xPause + b, cy - s, xPause + b * 3, cy + s, b, b, pFuell);
        } else {
            symbol(c, "▶", xPause + 1.5f * dp, cy, 7 * dp, HELLBLAU, 0f);
        }
        // Lautsprecher, gezeichnet statt als Emoji, damit er die Farbe des Paints annimmt.
        pFuell.setColor(klang.istStumm() ? 0xFF7F93AD : HELLBLAU);
        float tx = xTon;
        c.drawRect(tx - 8 * dp, cy - 4 * dp, tx - 4 * dp, cy + 4 * dp, pFuell);
        // linie() returns the shared stroke paint, so the next two lines reuse its color and width
        // without setting them again.
        c.drawLine(tx - 4 * dp, cy - 4 * dp, tx + 2 * dp, cy - 9 * dp, linie(pFuell.getColor(), 2 * dp));
        c.drawLine(tx + 2 * dp, cy - 9 * dp, tx + 2 * dp, cy + 9 * dp, pLinie);
        c.drawLine(tx + 2 * dp, cy + 9 * dp, tx - 4 * dp, cy + 4 * dp, pLinie);
        if (klang.istStumm()) {
            c.drawLine(tx + 5 * dp, cy - 4 * dp, tx + 11 * dp, cy + 4 * dp, linie(KORALLE, 2 * dp));
            c.drawLine(tx + 11 * dp, cy - 4 * dp, tx + 5 * dp, cy + 4 * dp, pLinie);
        } else {
            // A 100° arc to the right of the speaker stands for sound; when muted, a cross is
            // drawn instead.
            c.drawArc(tx, cy - 6 * dp, tx + 10 * dp, cy + 6 * dp, -50, 100, false, pLinie);
        }
    }

    private void rundKnopf(Canvas c, float cx, float cy, float r) {
        pFuell.setColor(0xCC0D1A30);
        c.drawCircle(cx, cy, r, pFuell);
        c.drawCircle(cx, cy, r, linie(0x6666D9E7, 1.2f * dp));
    }

    /** Stellt den geteilten Strich-Stift ein und gibt ihn zurück. */
    protected Paint linie(int farbe, float dicke) {
        pLinie.setColor(farbe);
        pLinie.setStrokeWidth(dicke);
        return pLinie;
    }

    private void knoepfeZeichnen(Canvas c) {
        for (Knopf k : knoepfe) {
            float l = k.leuchten;
            if (l > 0f) {
                glow(c, k.r.centerX(), k.r.centerY(),
                        Math.max(k.r.width(), k.r.height()) * 0.85f, AKZENT, l * 0.45f);
            }
            // Blends the idle and the lit button color by the glow level, from 0 to 1.
            int innen = mische(TASTE, 0xFF2C4A66, l);
            pFuell.setColor(innen);
            float ecke = Math.min(k.r.width(), k.r.height()) * 0.32f;
            c.drawRoundRect(k.r, ecke, ecke, pFuell);
            c.drawRoundRect(k.r, ecke, ecke,
                    linie(argb(0.25f + l * 0.6f, 0x66D9E7), 1.5f * dp));
            // Label size is 20 % of the button height, capped at 14 dp; the ink switches once the
            // glow exceeds 0.3.
            symbol(c, k.label, k.r.centerX(), k.r.centerY(),
                    Math.min(k.r.height() * .2f, 14 * dp),
                    l > .3f ? TEXT : HELLBLAU, l);
        }
    }

    /**
     * Zeichnet ein Symbol in der Tinte; bekannte Zeichen als Pfad, alles
     * andere als Text. Der Leuchtkegel ist ein gecachter Sprite.
     */
    private void symbol(Canvas c, String zeichen, float x, float y,
                        float groesse, int tinte, float halo) {
        // Very faint halos are skipped to save a bitmap draw.
        if (halo > 0.05f) {
            glow(c, x, y, groesse * 3.2f, AKZENT, halo * 0.5f);
        }
        pFuell.setColor(tinte);
        symbolPfad.reset();
        // Listed glyphs are drawn as filled paths so they take the ink color; any other string
        // falls through to text.
        switch (zeichen) {
            case "▶":
                symbolPfad.moveTo(x + groesse, y);
                symbolPfad.lineTo(x - groesse * .8f, y - groesse);
                symbolPfad.lineTo(x - groesse * .8f, y + groesse);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "◀":
                symbolPfad.moveTo(x - groesse, y);
                symbolPfad.lineTo(x + groesse * .8f, y - groesse);
                symbolPfad.lineTo(x + groesse * .8f, y + groesse);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "▲":
                symbolPfad.moveTo(x, y - groesse);
                symbolPfad.lineTo(x + groesse, y + groesse * .8f);
                symbolPfad.lineTo(x - groesse, y + groesse * .8f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "▼":
                symbolPfad.moveTo(x, y + groesse);
                symbolPfad.lineTo(x + groesse, y - groesse * .8f);
                symbolPfad.lineTo(x - groesse, y - groesse * .8f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "⟳":
                c.drawArc(x - groesse, y - groesse, x + groesse, y + groesse,
                        -60, 290, false, linie(tinte, groesse * 0.28f));
                // The arrowhead sits at the arc's start angle of −60°, the same angle passed to
                // drawArc.
                float ex = x + groesse * (float) Math.cos(Math.toRadians(-60));
                float ey = y + groesse * (float) Math.sin(Math.toRadians(-60));
                symbolPfad.moveTo(ex + groesse * .5f, ey - groesse * .05f);
                symbolPfad.lineTo(ex - groesse * .35f, ey - groesse * .45f);
                symbolPfad.lineTo(ex - groesse * .2f, ey + groesse * .5f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "⤓":
                // Two stacked downward triangles over a thin bar; both triangles are added to one
                // path and filled together.
                symbolPfad.moveTo(x, y + groesse * .15f);
                symbolPfad.lineTo(x + groesse, y - groesse);
                symbolPfad.lineTo(x - groesse, y - groesse);
                symbolPfad.close();
                symbolPfad.moveTo(x, y + groesse * .85f);
                symbolPfad.lineTo(x + groesse, y - groesse * .3f);
                symbolPfad.lineTo(x - groesse, y - groesse * .3f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                c.drawRoundRect(x - groesse, y + groesse * 1.05f, x + groesse, y + groesse * 1.3f,
                        groesse * .12f, groesse * .12f, pFuell);
                break;
            default:
                // Text glyph at twice groesse; the baseline drops by 0.7 groesse to center it
                // vertically under CENTER alignment.
                pText.setTextSize(groesse * 2f);
                pText.setColor(tinte);
                c.drawText(zeichen, x, y + groesse * 0.7f, pText);
                break;
        }
    }

    /** Weicher Leuchtsprite fester Größe; Canvas skaliert ihn zum Zielrechteck. */
    protected void glow(Canvas c, float cx, float cy, float radius, int farbe, float staerke) {
        // The alpha is forced to opaque for the cache key, so colors that differ only in alpha
        // share one sprite.
        int k = 0xFF000000 | farbe;
        Bitmap b = glowCache.get(k);
        if (b == null) {
            // One 64×64 sprite per color, stretched to any radius at draw time with bitmap
            // filtering.
            int gr = 64;
            b = Bitmap.createBitmap(gr, gr, Bitmap.Config.ARGB_8888);
            Canvas h = new Canvas(b);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            int rgb = farbe & 0x00FFFFFF;
            p.setShader(new RadialGradient(gr / 2f, gr / 2f, gr / 2f,
                    new int[]{0xFF000000 | rgb, 0x66000000 | rgb, 0x18000000 | rgb, 0x00000000 | rgb},
                    new float[]{0f, 0.25f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            h.drawCircle(gr / 2f, gr / 2f, gr / 2f, p);
            glowCache.put(k, b);
        }
        quelle.set(0, 0, b.getWidth(), b.getHeight());
        ziel.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Strength is clamped to [0, 1] before it becomes alpha; for example, 0.45 gives 115.
        pBild.setAlpha(Math.round(Math.max(0f, Math.min(1f, staerke)) * 255));
        c.drawBitmap(b, quelle, ziel, pBild);
    }

    // ---- Partikel -----------------------------------------------------

    protected void funken(float cx, float cy, int farbe, int anzahl, float tempo) {
        // Stops once MAX_P particles are live, so any excess sparks are simply not created.
        for (int i = 0; i < anzahl && pAnzahl < MAX_P; i++) {
            int k = pAnzahl++;
            double a = zufall.nextDouble() * Math.PI * 2;
            // Speed is tempo dp per second times a factor from 0.3 to 1.3, in a random direction.
            float s = tempo * dp * (0.3f + zufall.nextFloat());
            px[k] = cx; py[k] = cy;
            pvx[k] = (float) Math.cos(a) * s;
            pvy[k] = (float) Math.sin(a) * s;
            // Remaining and total life start equal, between 0.35 and 0.85 s; their ratio drives
            // fade and shrink.
            pLeben[k] = pMax[k] = 0.35f + zufall.nextFloat() * 0.5f;
            pGroesse[k] = (1.2f + zufall.nextFloat() * 2.2f) * dp;
            pFarbe[k] = farbe;
        }
    }

    private void partikelSchritt(float dt) {
        for (int i = 0; i < pAnzahl; i++) {
            // A dead particle is replaced by the last live one, and i is decremented so the moved
            // particle is updated in this same pass.
            if ((pLeben[i] -= dt) <= 0) {
                pAnzahl--;
                px[i] = px[pAnzahl]; py[i] = py[pAnzahl];
                pvx[i] = pvx[pAnzahl]; pvy[i] = pvy[pAnzahl];
                pLeben[i] = pLeben[pAnzahl]; pMax[i] = pMax[pAnzahl];
                pGroesse[i] = pGroesse[pAnzahl]; pFarbe[i] = pFarbe[pAnzahl];
                i--;
                continue;
            }
            px[i] += pvx[i] * dt;
            py[i] += pvy[i] * dt;
            // Linear drag; for example, dt 0.05 keeps 89 % of the speed.
            pvx[i] *= 1f - dt * 2.2f;
            // Adds a downward pull of 60 dp/s² after the drag.
            pvy[i] = pvy[i] * (1f - dt * 2.2f) + 60 * dp * dt;
        }
    }

    private void partikelZeichnen(Canvas c) {
        for (int i = 0; i < pAnzahl; i++) {
            // Fraction of life left, falling from 1 to 0, which drives the glow strength, the core
            // alpha and a core size from full down to half.
            float t = pLeben[i] / pMax[i];
            // Leuchtsprite als Hof, darauf ein schrumpfender Kern.
            glow(c, px[i], py[i], pGroesse[i] * 4f, pFarbe[i], t * 0.6f);
            pFuell.setColor(pFarbe[i]);
            pFuell.setAlpha(Math.round(255 * t));
            c.drawCircle(px[i], py[i], pGroesse[i] * (0.5f + t * 0.5f), pFuell);
        }
        // Restores full alpha because pFuell is shared with the other drawing routines.
        pFuell.setAlpha(255);
    }

    // ---- Überlagerung -------------------------------------------------

    private void overlay(Canvas c) {
        if (status == LAEUFT) return;
        // The overlay fades in over 0.25 s after each status change, because overlayZeit is reset
        // at each one.
        float a = Math.min(1f, overlayZeit * 4f);
        pFuell.setColor(argb(0.55f * a, 0x050A16));
        c.drawRect(0, 0, getWidth(), getHeight(), pFuell);

        float mitteX = getWidth() / 2f;
        float breite = getWidth();
        float w = Math.min(breite - 48 * dp, 340 * dp);
        float mitte = (feld.top + feld.bottom) / 2f;
        // The pause card is shorter because it shows no hints and no leaderboard.
        float h = (status == PAUSE ? 170 : 300) * dp;
        tmp.set(mitteX - w / 2, mitte - h / 2, mitteX + w / 2, mitte + h / 2);
        glow(c, mitteX, tmp.top + 30 * dp, w * .6f, AKZENT, a * 0.22f);
        pFuell.setColor(argb(0.92f * a, 0x0D1A30));
        c.drawRoundRect(tmp, 24 * dp, 24 * dp, pFuell);
        c.drawRoundRect(tmp, 24 * dp, 24 * dp, linie(argb(0.35f * a, 0x66D9E7), 1.2f * dp));

        float y = tmp.top + 52 * dp;
        String titelZeile = status == START ? titel()
                : status == PAUSE ? "Pause" : "Spiel vorbei";
        pText.setTypeface(leicht);
        pText.setTextSize(32 * dp);
        pText.setColor(TEXT);
        pText.setAlpha(Math.round(a * 255));
        pText.setShadowLayer(18 * dp, 0, 0, AKZENT);
        c.drawText(titelZeile, mitteX, y, pText);
        pText.clearShadowLayer();

        pText.setTypeface(normal);
        pText.setTextSize(14 * dp);
        if (status == START) {
            pText.setColor(GEDAEMPFT);
            float zeile = y + 34 * dp;
            // Control hints are split on newlines and drawn one line every 21 dp, followed by the
            // leaderboard.
            for (String l : steuerHinweis().split("\n")) {
                c.drawText(l, mitteX, zeile, pText);
                zeile += 21 * dp;
            }
            bestenliste(c, mitteX, zeile + 8 * dp);
        } else if (status == ENDE) {
            y += 46 * dp;
            pText.setTypeface(fett);
            pText.setTextSize(40 * dp);
            pText.setColor(AKZENT);
            pText.setShadowLayer(16 * dp, 0, 0, AKZENT);
            c.drawText(zahl(punkte), mitteX, y, pText);
            pText.clearShadowLayer();
            pText.setTypeface(normal);
            pText.setTextSize(14 * dp);
            y += 28 * dp;
            pText.setColor(neuerRekord ? GOLD : GEDAEMPFT);
            // A new record takes precedence, then the placement if above 0, else the stored
            // record.
            String zeile = neuerRekord ? "✦ Neuer Rekord! ✦"
                    : platz > 0 ? "Platz " + platz + " in deiner Bestenliste"
                    : "Rekord: " + zahl(rekord);
            c.drawText(zeile, mitteX, y, pText);
            bestenliste(c, mitteX, y + 22 * dp);
        }

        pText.setTypeface(fett);
        pText.setTextSize(15 * dp);
        // Pulses between 0.2 and 1.0 at 4 rad/s, scaled by the fade-in.
        float puls = 0.6f + (float) Math.sin(overlayZeit * 4) * 0.4f;
        pText.setColor(argb(a * puls, 0x66D9E7));
        c.drawText(status == PAUSE ? "Tippen zum Weiterspielen"
                : status == START ? "Tippen zum Starten" : "Tippen für neue Runde",
                mitteX, tmp.bottom - 24 * dp, pText);
        // Resets the text alpha, which setColor on later use would also overwrite.
        pText.setAlpha(255);
    }

    /**
     * Shows at most the first five entries, separated by three spaces; draws nothing for an empty
     * list.
     */
    private void bestenliste(Canvas c, float cx, float y) {
        List<Integer> l = Bestenliste.lesen(getContext(), schluessel());
        if (l.isEmpty()) return;
        pText.setTextSize(12 * dp);
        pText.setColor(0xFF7F93AD);
        c.drawText("BESTENLISTE", cx, y + 10 * dp, pText);
        pText.setTextSize(14 * dp);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(5, l.size()); i++) {
            if (i > 0) sb.append("   ");
            sb.append(zahl(l.get(i)));
        }
        pText.setColor(HELLBLAU);
        c.drawText(sb.toString(), cx, y + 32 * dp, pText);
    }

    // ---- Hilfen -------------------------------------------------------

    static String zahl(int n) {
        return String.format(Locale.GERMANY, "%,d", n);
    }

    /**
     * Clamps alpha to [0, 1] and replaces the alpha byte; for example, 0.5 gives Math.round(127.5)
     * = 128.
     */
    static int argb(float a, int farbe) {
        int al = Math.round(Math.max(0f, Math.min(1f, a)) * 255);
        return (al << 24) | (farbe & 0x00FFFFFF);
    }

    /**
     * Linear blend per RGB channel with t clamped to [0, 1]; the result is always opaque, whatever
     * the input alphas.
     */
    static int mische(int von, int nach, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((von >> 16) & 0xFF) + (((nach >> 16) & 0xFF) - ((von >> 16) & 0xFF)) * t);
        int g = Math.round(((von >> 8) & 0xFF) + (((nach >> 8) & 0xFF) - ((von >> 8) & 0xFF)) * t);
        int b = Math.round((von & 0xFF) + ((nach & 0xFF) - (von & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // ---- Eingabe ------------------------------------------------------

    static final class Knopf {
        final int id;
        final String label;
        final boolean wiederholen;
        final RectF r = new RectF();
        int zeiger = -1;
        boolean unten;
        float leuchten;
        float wartezeit;
        Knopf(int id, String label, boolean wiederholen) {
            this.id = id; this.label = label; this.wiederholen = wiederholen;
        }
    }

    /**
     * Each button accepts touches up to 4 dp outside its rectangle; overlapping buttons go to the
     * earlier one in the list.
     */
    private Knopf knopfBei(float x, float y) {
        for (Knopf k : knoepfe) {
            if (x >= k.r.left - dp * 4 && x <= k.r.right + dp * 4
                    && y >= k.r.top - dp * 4 && y <= k.r.bottom + dp * 4) return k;
        }
        return null;
    }

    /** Gehaltene Knöpfe mit Wiederholung lösen alle 0,07 s erneut aus. */
    private void knoepfeWiederholen(float dt) {
        for (Knopf k : knoepfe) {
            if (!k.unten || !k.wiederholen) continue;
            k.wartezeit -= dt;
            if (k.wartezeit <= 0f) {
                k.wartezeit += 0.07f;
                knopf(k.id);
            }
        }
    }

    // Mehrere Finger gleichzeitig: jeder gedrückte Knopf merkt sich seinen eigenen Zeiger.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int art = e.getActionMasked();
        int idx = e.getActionIndex();
        int zeiger = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);

        switch (art) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Header icons take priority in every state.
                if (kopfTippen(x, y)) return true;
                if (status != LAEUFT) {
                    // Start/Weiter erst beim Loslassen (siehe ACTION_UP).
                    if (art == MotionEvent.ACTION_DOWN) gestenZeiger = -2;
                    return true;
                }
                Knopf k = knopfBei(x, y);
                if (k != null) {
                    // Fires once at once and records the pointer, so only that finger's release
                    // frees the button.
                    k.unten = true; k.zeiger = zeiger; k.wartezeit = 0.22f;
                    haptik(); knopf(k.id);
                } else if (gestenZeiger < 0) {
                    gestenZeiger = zeiger;
                    gx0 = gx = x; gy0 = gy = y;
                    gesteGezogen = false;
                    gesteStart = e.getEventTime();
                    gesteBeginnt();
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (status == LAEUFT && gestenZeiger >= 0) {
                    int i = e.findPointerIndex(gestenZeiger);
                    // The gesture pointer may be gone from this event, in which case it is
                    // skipped.
                    if (i < 0) return true;
                    gx = e.getX(i); gy = e.getY(i);
                    if (ziehen(gx - gx0, gy - gy0)) gesteGezogen = true;
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                for (Knopf kk : knoepfe) {
                    // CANCEL releases every button, not only the one owned by the reported
                    // pointer.
                    if (kk.zeiger == zeiger || art == MotionEvent.ACTION_CANCEL) {
                        kk.unten = false; kk.zeiger = -1;
                    }
                }
                // Completes an overlay tap armed on ACTION_DOWN.
                if (gestenZeiger == -2 && art == MotionEvent.ACTION_UP) {
                    gestenZeiger = -1;
                    overlayTipp();
                    performClick();
                    return true;
                }
                if (zeiger == gestenZeiger && art != MotionEvent.ACTION_CANCEL && status == LAEUFT) {
                    float dx = x - gx0, dy = y - gy0;
                    float dist = (float) Math.hypot(dx, dy);
                    long dauer = e.getEventTime() - gesteStart;
                    // A swipe needs more than 28 dp in under 600 ms and is refused if a drag was
                    // consumed and the motion is mainly horizontal; for example, dx 40 dp, dy 10
                    // dp, 300 ms without a drag gives RECHTS.
                    if (dist > 28 * dp && dauer < 600
                            && !(gesteGezogen && Math.abs(dx) > Math.abs(dy))) {
                        int r = Math.abs(dx) > Math.abs(dy)
                                ? (dx > 0 ? RECHTS : LINKS) : (dy > 0 ? RUNTER : HOCH);
                        wischen(r);
                    } else if (dist < 14 * dp && !gesteGezogen) {
                        tippen(x, y);
                    }
                }
                // Gesture tracking ends on its own pointer's release and on any final UP or
                // CANCEL.
                if (zeiger == gestenZeiger || art == MotionEvent.ACTION_UP
                        || art == MotionEvent.ACTION_CANCEL) gestenZeiger = -1;
                if (art == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Hit zones mirror kopfTippen's drawing layout: pause ±26 dp and sound ±24 dp horizontally,
     * ±28 dp vertically around the icon row.
     */
    private boolean kopfTippen(float x, float y) {
        float oben = obenRand + 8 * dp;
        float cy = oben + 28 * dp;
        float w = getWidth();
        if (Math.abs(y - cy) > 28 * dp) return false;
        if (Math.abs(x - (w - 38 * dp)) < 26 * dp) {
            haptik();
            // Pauses during play, otherwise acts like an overlay tap; the loop is restarted
            // because pausieren() stops it.
            if (status == LAEUFT) pausieren(); else overlayTipp();
            schleifeStart();
            return true;
        }
        if (Math.abs(x - (w - 88 * dp)) < 24 * dp) {
            haptik();
            klang.umschalten();
            klang.spielen(Klang.TICK);
            return true;
        }
        return false;
    }

    /**
     * Optional gesture hooks; ziehen() returns true when it consumed the drag.
     */
    void tippen(float x, float y) {}
    void gesteBeginnt() {}
    boolean ziehen(float dx, float dy) { return false; }
    void wischen(int richtung) {}

    private void overlayTipp() {
        // Resume keeps the game; taps on the end screen within its first 0.6 s do not start a new
        // round.
        if (status == PAUSE) status = LAEUFT;
        else if (status == START || (status == ENDE && overlayZeit > 0.6f)) starten();
        schleifeStart();
    }
}
