/*
 * Runs a grid snake game on top of SpielView. schritt adds up frame time and calls tick once per
 * takt seconds. tick takes queued steering, moves the body, checks walls and the body for
 * collisions, and handles eating a light or a star. sx/sy hold each segment's current cell and
 * vx/vy its cell before the last move, so zeichneFeld can slide segments between ticks by
 * taktZeit/takt. zelle and the grid origin come only from feldGeaendert, and zeilen bounds both
 * placement and the wall check.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Lichtschlange: die Schlange sammelt Lichtpunkte auf einem Raster. Nach jeweils fünf Lichtern
 * erscheint kurzzeitig ein Stern, der Extrapunkte bringt.
 */
final class Lichtschlange extends SpielView {

    /**
     * Number of grid columns; the row count zeilen follows from the field height.
     */
    private static final int SP = 18;
    /** Obergrenze der Körperlänge. */
    private static final int MAX = 1000;

    /**
     * Parallel arrays indexed from head 0 to tail laenge-1, sized so the body can never exceed MAX
     * segments.
     */
    private final int[] sx = new int[MAX], sy = new int[MAX], vx = new int[MAX], vy = new int[MAX];
    /**
     * Holds up to two pending turns, so two quick presses within one tick both take effect on
     * successive moves.
     */
    private final int[] warteschlange = new int[2];
    private int wsAnzahl;
    /**
     * bonusX of -1 means no star is on the field.
     */
    private int laenge, richtung, essenX, essenY, bonusX = -1, bonusY;
    private float bonusZeit, essenPuls;
    private int gegessen;
    private float taktZeit, takt;
    /**
     * Set when something is eaten; the following tick then grows the snake by one instead of
     * moving the tail.
     */
    private boolean wachsen;

    private float zelle, ox, oy;
    private int zeilen = 26;
    private final RectF r = new RectF();

    Lichtschlange(Context c, Klang k) {
        super(c, k);
        // Ids are 100 plus a direction index, because knopf passes id - 100 to lenken;
        // knoepfeAnordnen positions them by this insertion order.
        knoepfe.add(new Knopf(103, "\u25b2", false));
        knoepfe.add(new Knopf(102, "\u25c0", false));
        knoepfe.add(new Knopf(100, "\u25b6", false));
        knoepfe.add(new Knopf(101, "\u25bc", false));
    }

    @Override String schluessel() { return "lichtschlange"; }
    @Override String titel() { return "Lichtschlange"; }
    @Override String steuerHinweis() {
        return "Wischen oder Pfeile: Richtung \u00e4ndern\nSammle Lichtpunkte, meide Rand und Schweif\n\u2726 Sterne bringen Extrapunkte";
    }
    @Override String info() { return "L\u00e4nge " + Math.max(laenge, 3) + " \u00b7 Tempo " + tempoStufe(); }

    private int tempoStufe() { return 1 + gegessen / 5; }

    @Override void knoepfeAnordnen(RectF b) {
        float s = Math.min(b.height() / 2.2f, b.width() / 4.4f);
        float cx = b.centerX(), cy = b.centerY();
        float r = s * 0.5f - dp * 3;
        // Order is top, left, right, bottom, matching the buttons' insertion order; the side
        // buttons (i 1 and 2) are drawn 1.25 times wider.
        float[][] pos = {{cx, cy - s * 0.55f}, {cx - s * 1.5f, cy}, {cx + s * 1.5f, cy}, {cx, cy + s * 0.55f}};
        for (int i = 0; i < 4; i++) {
            float x = pos[i][0], y = pos[i][1];
            float rr = (i == 1 || i == 2) ? r * 1.25f : r;
            knoepfe.get(i).r.set(x - rr, y - r, x + rr, y + r);
        }
    }

    @Override void feldGeaendert() {
        // Example with dp 1: a field 368 wide gives zelle (368-8)/18 = 20, and a height of 608
        // gives 600/20 = 30 rows; any leftover space is split evenly by ox and oy.
        zelle = (feld.width() - dp * 8) / (float) SP;
        zeilen = Math.max(12, (int) ((feld.height() - dp * 8) / zelle));
        ox = feld.left + (feld.width() - zelle * SP) / 2f;
        oy = feld.top + (feld.height() - zelle * zeilen) / 2f;
    }

    @Override void neuesSpiel() {
        laenge = 4;
        int cy = zeilen / 2;
        // Start body sits at columns 9, 8, 7, 6 of the middle row, with vx/vy equal to sx/sy so
        // the first frame shows no slide.
        for (int i = 0; i < laenge; i++) { sx[i] = vx[i] = 9 - i; sy[i] = vy[i] = cy; }
        richtung = RECHTS; wsAnzahl = 0; gegessen = 0; takt = 0.14f; taktZeit = 0; bonusX = -1; wachsen = false;
        essenSetzen();
    }

    private boolean belegt(int x, int y) {
        for (int i = 0; i < laenge; i++) if (sx[i] == x && sy[i] == y) return true;
        return false;
    }

    private void essenSetzen() {
        int x, y, t = 0;
        // Tries at most 500 random cells; after that the last try is used even if it is occupied.
        do { x = zufall.nextInt(SP); y = zufall.nextInt(zeilen); t++; }
        while ((belegt(x, y) || (x == bonusX && y == bonusY)) && t < 500);
        essenX = x; essenY = y;
    }

    @Override void schritt(float dt) {
        essenPuls += dt;
        // The star disappears once its countdown reaches zero.
        if (bonusX >= 0 && (bonusZeit -= dt) <= 0) bonusX = -1;
        taktZeit += dt;
        // Runs several ticks after a long frame, but stops as soon as a tick ends the game.
        while (taktZeit >= takt && status == LAEUFT) { taktZeit -= takt; tick(); }
    }

    private void tick() {
        if (wsAnzahl > 0) { richtung = warteschlange[0]; warteschlange[0] = warteschlange[1]; wsAnzahl--; }
        int kx = sx[0] + DX[richtung], ky = sy[0] + DY[richtung];
        boolean wuchs = wachsen;
        wachsen = false;
        // Without growth the tail cell is vacated this tick, so the last segment is left out of
        // the check; with laenge 4 only indices 0 to 2 are tested.
        int koerperKollision = laenge - (wuchs ? 0 : 1);
        boolean tot = kx < 0 || ky < 0 || kx >= SP || ky >= zeilen;
        for (int i = 0; i < koerperKollision && !tot; i++) if (sx[i] == kx && sy[i] == ky) tot = true;
        if (tot) {
            for (int i = 0; i < laenge; i++) {
                // Previous and current cells are made equal so the dead snake is drawn frozen in
                // place.
                vx[i] = sx[i]; vy[i] = sy[i];
                funken(mx(sx[i]), my(sy[i]), i == 0 ? 0xffffffff : AKZENT, 3, 120);
            }
            taktZeit = 0; spielVorbei(); return;
        }
        int neuLaenge = wuchs && laenge < MAX ? laenge + 1 : laenge;
        for (int i = 0; i < laenge; i++) { vx[i] = sx[i]; vy[i] = sy[i]; }
        // The new tail segment starts on the old tail's cell, which the shift below copies into
        // it, so it appears there without sliding.
        if (neuLaenge > laenge) { vx[neuLaenge - 1] = sx[neuLaenge - 2]; vy[neuLaenge - 1] = sy[neuLaenge - 2]; }
        for (int i = neuLaenge - 1; i > 0; i--) { sx[i] = sx[i - 1]; sy[i] = sy[i - 1]; }
        sx[0] = kx; sy[0] = ky; laenge = neuLaenge;
        if (kx == essenX && ky == essenY) {
            gegessen++;
            // gegessen is raised first, so the seventh light scores 10 * (1 + 7/5) = 20.
            punkte += 10 * tempoStufe();
            wachsen = true;
            klang.spielen(Klang.ESSEN);
            funken(mx(kx), my(ky), MINZE, 18, 140);
            haptik();
            // Each light shortens the tick by 0.0035 s; the 0.06 s floor is reached at the 23rd
            // light.
            takt = Math.max(0.06f, 0.14f - gegessen * 0.0035f);
            // The star is placed before the new light, so essenSetzen avoids the star's cell.
            if (gegessen % 5 == 0) { klang.spielen(Klang.STUFE); bonusSetzen(); }
            essenSetzen();
        } else if (kx == bonusX && ky == bonusY) {
            punkte += 50 * tempoStufe();
            wachsen = true;
            bonusX = -1;
            klang.spielen(Klang.BONUS);
            funken(mx(kx), my(ky), GOLD, 30, 180);
            wackeln(0.3f); haptik();
        }
    }

    private void bonusSetzen() {
        int x, y, t = 0;
        do { x = zufall.nextInt(SP); y = zufall.nextInt(zeilen); t++; }
        while ((belegt(x, y) || (x == essenX && y == essenY)) && t < 500);
        // A star stays for 6 seconds unless eaten.
        bonusX = x; bonusY = y; bonusZeit = 6.0f;
    }

    /**
     * Takes float grid coordinates so interpolated positions map to pixel centres too.
     */
    private float mx(float gx) { return ox + (gx + 0.5f) * zelle; }
    private float my(float gy) { return oy + (gy + 0.5f) * zelle; }

    private void lenken(int taste) {
        int bezug = wsAnzahl > 0 ? warteschlange[wsAnzahl - 1] : richtung;
        // The check is against the last queued turn, not just the current direction, so repeats
        // and reversals (taste + 2 mod 4) are dropped; a third turn is ignored while the queue is
        // full.
        if (taste == bezug || (taste + 2) % 4 == bezug) return;
        if (wsAnzahl < 2) warteschlange[wsAnzahl++] = taste;
    }

    @Override void knopf(int id) { lenken(id - 100); }

    @Override void wischen(int dir) { lenken(dir); }

    @Override void zeichneFeld(Canvas g) {
        float z = zelle;
        r.set(ox - dp * 5, oy - dp * 5, ox + SP * z + dp * 5, oy + zeilen * z + dp * 5);
        pFuell.setColor(0xb30d1a30);
        g.drawRoundRect(r, dp * 16, dp * 16, pFuell);
        g.drawRoundRect(r, dp * 16, dp * 16, linie(0x6666d9e7, dp * 1.4f));
        // Leitpunkte auf jedem Rasterfeld.
        pFuell.setColor(0x22a8bad3);
        for (int yy = 0; yy < zeilen; yy++)
            for (int xx = 0; xx < SP; xx++) g.drawCircle(mx(xx), my(yy), dp * 1.1f, pFuell);
        // Licht mit Herz.
        float puls = 0.75f + 0.25f * (float) Math.sin(essenPuls * 5);
        glow(g, mx(essenX), my(essenY), z * 1.6f * puls, MINZE, 0.8f);
        pFuell.setColor(0xffe8fff6);
        g.drawCircle(mx(essenX), my(essenY), z * 0.22f, pFuell);
        // In its last 1.5 s the star blinks, toggling every eighth of a second as (int)(bonusZeit
        // * 8) alternates between even and odd.
        if (bonusX >= 0 && (bonusZeit > 1.5f || (int) (bonusZeit * 8) % 2 == 0)) {
            stern(g, mx(bonusX), my(bonusY), z * 0.55f, essenPuls * 2);
        }
        if (status == START) return;
        // f is the fraction of the current tick that has passed; outside LAEUFT it is 1, so
        // segments are drawn at their current cells.
        float f = status == LAEUFT ? Math.min(1f, taktZeit / takt) : 1f;
        // Schlange von hinten nach vorn: der Kopf steht oben und leuchtet.
        for (int i = laenge - 1; i >= 0; i--) {
            float px = mx(vx[i] + (sx[i] - vx[i]) * f);
            float py = my(vy[i] + (sy[i] - vy[i]) * f);
            // lf runs from 1 at the head down toward 0 at the tail and scales colour, glow and
            // segment size.
            float lf = 1f - (float) i / Math.max(1, laenge);
            int farbe = mische(0xff2c6fa0, AKZENT, lf);
            if (i % 2 == 0) glow(g, px, py, z * 1.15f, AKZENT, 0.18f + lf * 0.25f);
            float seg = z * (0.36f + lf * 0.08f);
            pFuell.setColor(farbe);
            g.drawCircle(px, py, seg, pFuell);
            if (i > 0) {
                float nx = mx(vx[i - 1] + (sx[i - 1] - vx[i - 1]) * f);
                float ny = my(vy[i - 1] + (sy[i - 1] - vy[i - 1]) * f);
                g.drawLine(px, py, nx, ny, linie(farbe, seg * 1.6f));
            }
        }
        // Kopf mit Augen in Laufrichtung.
        float hx = mx(vx[0] + (sx[0] - vx[0]) * f), hy = my(vy[0] + (sy[0] - vy[0]) * f);
        glow(g, hx, hy, z * 2.2f, AKZENT, 0.7f);
        pFuell.setColor(0xffe6fbff);
        g.drawCircle(hx, hy, z * 0.44f, pFuell);
        float fx = DX[richtung], fy = DY[richtung];
        pFuell.setColor(0xff071425);
        float aa = z * 0.16f, off = z * 0.18f;
        // Eyes sit aa ahead along the heading and off to either side along its perpendicular (-fy,
        // fx).
        g.drawCircle(hx + fx * aa + (-fy) * off, hy + fy * aa + fx * off, z * 0.07f, pFuell);
        g.drawCircle(hx + fx * aa - (-fy) * off, hy + fy * aa - fx * off, z * 0.07f, pFuell);
    }

    private void stern(Canvas g, float cx, float cy, float gr, float drehung) {
        glow(g, cx, cy, gr * 3, GOLD, 0.8f);
        linie(0xfffff4d6, gr * 0.22f);
        // Four lines through the centre at 45-degree steps give eight rays, alternating long and
        // short.
        for (int i = 0; i < 4; i++) {
            double a = drehung + i * Math.PI / 4;
            float len = (i % 2 == 0 ? gr : gr * 0.6f);
            float ex = (float) Math.cos(a) * len, ey = (float) Math.sin(a) * len;
            g.drawLine(cx - ex, cy - ey, cx + ex, cy + ey, pLinie);
        }
    }
}
