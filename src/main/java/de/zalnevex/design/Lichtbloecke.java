/*
 * A falling-block game on a 10 by 20 grid: each piece comes from a shuffled bag of seven shapes,
 * falls faster at each level, can be moved, rotated or dropped by buttons and gestures, and locks
 * after a half-second grace period on the ground. Locking looks for full rows, which flash for
 * 0.28 s while schritt only counts down; then reihenEntfernen compacts the grid and spawns the
 * next piece. raster stores form+1 per cell, so zero means empty. zellen holds the active piece's
 * current rotation, which passt, einrasten and drawing all read. zeichneFeld draws the grid,
 * locked blocks, a ghost outline at the landing spot, the piece and a sidebar.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Arrays;

/** Fallende Bloecke: verschieben, drehen und volle Reihen entfernen. */
final class Lichtbloecke extends SpielView {
    /**
     * B is the column count and H the row count; raster is indexed [row][column].
     */
    private static final int B = 10, H = 20;
    /**
     * IDs passed back to knopf(); the order of the adds in the constructor, not these values,
     * decides screen position.
     */
    private static final int K_LINKS = 1, K_RECHTS = 2, K_DREHEN = 3, K_RUNTER = 4, K_FALLEN = 5;

    // je vier Zellen in 4x4-Koordinaten: I, O, T, S, Z, J, L
    private static final int[][][] FORMEN = {
        {{0,1},{1,1},{2,1},{3,1}}, {{0,0},{1,0},{0,1},{1,1}}, {{1,0},{0,1},{1,1},{2,1}},
        {{1,0},{2,0},{0,1},{1,1}}, {{0,0},{1,0},{1,1},{2,1}}, {{0,0},{0,1},{1,1},{2,1}},
        {{2,0},{0,1},{1,1},{2,1}}};
    /**
     * Edge length of each shape's bounding box, used as the rotation size in berechne and for
     * centering the spawn column.
     */
    private static final int[] GROESSE = {4, 2, 3, 3, 3, 3, 3};
    /**
     * Indexed by form; since raster holds form+1, a cell's colour is FARBEN[raster[y][x] - 1].
     */
    private static final int[] FARBEN = {AKZENT, GOLD, VIOLETT, MINZE, KORALLE, HELLBLAU, ROSA};

    private final int[][] raster = new int[H][B];
    /**
     * beutelPos 7 means the bag is used up, so the first draw shuffles a fresh one.
     */
    private final int[] beutel = new int[7];
    private int beutelPos = 7;

    /**
     * dreh is the rotation 0..3; fx and fy place the shape box on the grid, and fy may be negative
     * so cells can sit above the top row.
     */
    private int form, naechste, dreh, fx, fy;
    private final int[][] zellen = new int[4][2];  // aktuelle Drehung der aktiven Form
    private final int[][] probe = new int[4][2];   // Zwischenspeicher fuer das Drehen
    /**
     * fallZeit collects seconds toward the next gravity step; sperrZeit counts time spent resting
     * on something.
     */
    private float fallZeit, sperrZeit;

    private int linien, stufe = 1;
    /**
     * While blitz is above zero, full rows flash and gravity, moves and rotation pause.
     */
    private float blitz;
    private float einrastLeuchten;
    /**
     * Set by einrasten, read by drawing and by reihenEntfernen, which clears it.
     */
    private final boolean[] volleReihe = new boolean[H];

    private float ox, oy, zelle;
    /**
     * Column steps already applied during the current drag.
     */
    private float ziehenRest;
    private final RectF r = new RectF();

    Lichtbloecke(Context c, Klang k) {
        super(c, k);
        // knoepfeAnordnen places buttons by list index, so this order is their left-to-right
        // order.
        knoepfe.add(new Knopf(K_LINKS, "◀", true));
        knoepfe.add(new Knopf(K_DREHEN, "⟳", false));
        knoepfe.add(new Knopf(K_RUNTER, "▼", true));
        knoepfe.add(new Knopf(K_FALLEN, "⤓", false));
        knoepfe.add(new Knopf(K_RECHTS, "▶", true));
    }

    String schluessel() { return "lichtbloecke"; }
    String titel() { return "Lichtblöcke"; }
    String steuerHinweis() { return "Ziehen: verschieben · Tippen: drehen\nNach unten wischen: fallen lassen\nVolle Reihen lösen sich in Licht auf"; }
    String info() { return "Stufe " + stufe + " · " + linien + " Reihen"; }

    @Override void knoepfeAnordnen(RectF f) {
        // Each button gets a fifth of the strip with 5 dp margins; height is 62% of the strip but
        // at most 86 dp, centred vertically.
        float b = f.width() / 5f, h = Math.min(f.height() * 0.62f, 86 * dp), y = f.centerY() - h / 2f;
        for (int i = 0; i < 5; i++)
            knoepfe.get(i).r.set(f.left + i * b + 5 * dp, y, f.left + (i + 1) * b - 5 * dp, y + h);
    }

    @Override void feldGeaendert() {
        // sb reserves width for the sidebar to the right of the grid.
        float sb = 92 * dp;
        // Largest square cell that fits 10 columns beside the sidebar and 20 rows; e.g. a 400 by
        // 800 field with dp 1 gives min((400-92-12)/10, 792/20) = min(29.6, 39.6) = 29.6.
        zelle = Math.min((feld.width() - sb - 12 * dp) / B, (feld.height() - 8 * dp) / H);
        ox = feld.left + (feld.width() - sb - zelle * B) / 2f;
        oy = feld.top + (feld.height() - zelle * H) / 2f;
    }

    @Override void neuesSpiel() {
        for (int[] zeile : raster) Arrays.fill(zeile, 0);
        // Resetting beutelPos to 7 makes the new game start with a fresh shuffle.
        beutelPos = 7; linien = 0; stufe = 1; blitz = 0;
        // The preview is drawn first because neueForm promotes naechste to form.
        naechste = ausBeutel();
        neueForm();
    }

    private int ausBeutel() {
        // Each run of seven draws yields every shape exactly once.
        if (beutelPos >= 7) { // fairer 7er-Beutel
            beutelPos = 0;
            for (int i = 0; i < 7; i++) beutel[i] = i;
            // Fisher-Yates shuffle: position i swaps with a random index in 0..i.
            for (int i = 6; i > 0; i--) {
                int j = zufall.nextInt(i + 1), t = beutel[i];
                beutel[i] = beutel[j]; beutel[j] = t;
            }
        }
        return beutel[beutelPos++];
    }

    private void neueForm() {
        form = naechste; naechste = ausBeutel(); dreh = 0;
        fx = (B - GROESSE[form]) / 2; fy = form == 0 ? -1 : 0;
        fallZeit = sperrZeit = 0;
        berechne(form, 0, zellen);
        if (!passt(zellen, fx, fy)) spielVorbei();
    }

    /**
     * Turns the base cells dreh quarter turns inside an n by n box, mapping (x, y) to (n-1-y, x)
     * each time; e.g. the T cell (1,0) with n 3 becomes (2,1). Writes into ziel so no arrays are
     * created.
     */
    private static void berechne(int form, int dreh, int[][] ziel) {
        int n = GROESSE[form];
        for (int i = 0; i < 4; i++) {
            int x = FORMEN[form][i][0], y = FORMEN[form][i][1];
            for (int k = 0; k < dreh; k++) { int t = x; x = n - 1 - y; y = t; }
            ziel[i][0] = x; ziel[i][1] = y;
        }
    }

    /**
     * Rows above the top (y < 0) count as free, so a piece may stick out above the grid; only
     * walls, floor and locked cells block.
     */
    private boolean passt(int[][] zs, int dx, int dy) {
        for (int[] z : zs) {
            int x = z[0] + dx, y = z[1] + dy;
            if (x < 0 || x >= B || y >= H) return false;
            if (y >= 0 && raster[y][x] != 0) return false;
        }
        return true;
    }

    /**
     * Seconds per row: 0.8 at level 1, times 0.85 per level, never below 0.05; level 3 gives 0.8 *
     * 0.7225 = 0.578.
     */
    private float schwerkraft() { return (float) Math.max(0.05, 0.8 * Math.pow(0.85, stufe - 1)); }

    @Override void schritt(float dt) {
        // The landing glow fades out in a quarter second.
        einrastLeuchten = Math.max(0, einrastLeuchten - 4 * dt);
        if (blitz > 0) {
            // Nothing else moves until the flash ends; then the rows go and the next piece spawns.
            if ((blitz -= dt) <= 0) reihenEntfernen();
            return;
        }
        fallZeit += dt;
        // While resting, gravity does nothing and the lock timer runs instead.
        if (!passt(zellen, fx, fy + 1)) {
            sperrZeit += dt;
            if (sperrZeit >= 0.5f) einrasten(); // Schonfrist
        } else {
            sperrZeit = 0;
            float tempo = schwerkraft();
            // A long frame can drop several rows at once, stopping at the first obstacle.
            while (fallZeit >= tempo && passt(zellen, fx, fy + 1)) { fallZeit -= tempo; fy++; }
            if (fallZeit >= tempo) fallZeit = 0; // am Boden: keine Fallzeit aufsparen
        }
    }

    private boolean bewegen(int dx) {
        // Returning false lets ziehen stop stepping at a wall.
        if (blitz > 0 || status != LAEUFT || !passt(zellen, fx + dx, fy)) return false;
        fx += dx;
        // A move while resting cuts the lock timer to at most 0.25 s, so at least 0.25 s remain
        // before locking.
        if (!passt(zellen, fx, fy + 1)) sperrZeit = Math.min(sperrZeit, 0.25f);
        klang.spielen(Klang.TICK);
        return true;
    }

    private void drehen() {
        if (blitz > 0 || form == 1) return; // O braucht kein Drehen
        // The rotated shape is tried at each offset in turn and the first fit wins; offsets reach
        // two columns sideways and one row up.
        int neu = (dreh + 1) % 4;
        berechne(form, neu, probe);
        // leichte Wandtritte statt harter Wand
        int[][] versuche = {{0,0},{-1,0},{1,0},{0,-1},{-2,0},{2,0},{-1,-1},{1,-1}};
        for (int[] vs : versuche) {
            if (passt(probe, fx + vs[0], fy + vs[1])) {
                fx += vs[0]; fy += vs[1]; dreh = neu;
                // zellen is only overwritten on success, so a failed rotation leaves the piece
                // unchanged.
                for (int i = 0; i < 4; i++) { zellen[i][0] = probe[i][0]; zellen[i][1] = probe[i][1]; }
                if (!passt(zellen, fx, fy + 1)) sperrZeit = Math.min(sperrZeit, 0.25f);
                klang.spielen(Klang.DREH);
                return;
            }
        }
    }

    /**
     * Hard drop: 2 points per row fallen, sparks on every second row of the path, then an
     * immediate lock with no grace period.
     */
    private void fallenLassen() {
        if (blitz > 0) return;
        int y0 = fy;
        while (passt(zellen, fx, fy + 1)) fy++;
        punkte += (fy - y0) * 2;
        for (int[] z : zellen) {
            float px = ox + (fx + z[0] + 0.5f) * zelle;
            for (int y = y0; y <= fy; y += 2)
                funken(px, oy + (y + z[1] + 0.5f) * zelle, FARBEN[form], 1, 30);
        }
        wackeln(0.35f);
        einrasten();
    }

    private void einrasten() {
        boolean ueberlauf = false;
        for (int[] z : zellen) {
            int x = fx + z[0], y = fy + z[1];
            // Cells inside the grid are still written before the game ends on a cell above the
            // top.
            if (y < 0) ueberlauf = true;
            else raster[y][x] = form + 1;
        }
        klang.spielen(Klang.LANDEN);
        einrastLeuchten = 1;
        if (ueberlauf) { spielVorbei(); return; }

        int geloest = 0;
        // Each full row is marked for drawing and removal and sparks in its cells' colours.
        for (int y = 0; y < H; y++) {
            boolean voll = true;
            for (int x = 0; x < B; x++) if (raster[y][x] == 0) { voll = false; break; }
            volleReihe[y] = voll;
            if (voll) {
                geloest++;
                for (int x = 0; x < B; x++)
                    funken(ox + (x + 0.5f) * zelle, oy + (y + 0.5f) * zelle,
                           FARBEN[raster[y][x] - 1], 4, 160);
            }
        }
        // Without full rows the next piece spawns at once; with them, spawning waits for
        // reihenEntfernen after the flash.
        if (geloest > 0) {
            // Rows are cleared after every lock, so only rows the piece touched can be full, at
            // most four. The score is 100, 300, 500 or 800 times the level, e.g. 2 rows at level 3
            // give 900.
            punkte += new int[]{0, 100, 300, 500, 800}[geloest] * stufe;
            linien += geloest; blitz = 0.28f;
            klang.spielen(Klang.LINIE);
            wackeln(0.25f + geloest * 0.15f); haptik();
            // The level rises every 10 rows: 0-9 rows is level 1, 10-19 level 2.
            int neu = linien / 10 + 1;
            if (neu > stufe) { stufe = neu; klang.spielen(Klang.STUFE); }
        } else neueForm();
    }

    private void reihenEntfernen() {
        // dst is the next row to fill from the bottom; non-full rows are copied down to it and
        // full rows are skipped. E.g. with only row 19 full, row 18 moves to 19, down to row 0
        // moving to 1, then row 0 is cleared.
        int dst = H - 1;
        for (int y = H - 1; y >= 0; y--) {
            if (!volleReihe[y]) {
                if (dst != y) System.arraycopy(raster[y], 0, raster[dst], 0, B);
                dst--;
            }
        }
        while (dst >= 0) Arrays.fill(raster[dst--], 0);
        Arrays.fill(volleReihe, false);
        blitz = 0; neueForm();
    }

    @Override void knopf(int id) {
        switch (id) {
            case K_LINKS -> bewegen(-1);
            case K_RECHTS -> bewegen(1);
            case K_DREHEN -> drehen();
            case K_FALLEN -> fallenLassen();
            // Soft drop: one row and one point, and the gravity timer restarts so the next
            // automatic fall waits a full interval.
            case K_RUNTER -> {
                if (blitz <= 0 && passt(zellen, fx, fy + 1)) { fy++; punkte++; fallZeit = 0; }
            }
        }
    }

    @Override void tippen(float px, float py) { drehen(); }

    @Override void wischen(int richtung) {
        if (richtung == RUNTER) fallenLassen();      // nach unten
        else if (richtung == HOCH) drehen();
    }

    @Override boolean ziehen(float dx, float dy) {
        // A mostly vertical drag beyond 10 dp is left to swipe handling.
        if (Math.abs(dx) < Math.abs(dy) && Math.abs(dy) > 10 * dp) return false; // fester Wisch
        // One column per 0.9 cell of drag, but never less than 18 dp.
        float schritt = Math.max(zelle * 0.9f, 18 * dp);
        // Columns relative to the drag start, truncated toward zero; e.g. dx -50 with a 25 step
        // gives -2.
        int ziel = (int) (dx / schritt);
        int zuvor = Math.round(ziehenRest);
        while (zuvor < ziel && bewegen(1)) zuvor++;
        while (zuvor > ziel && bewegen(-1)) zuvor--;
        // Stored even when a wall stopped the piece, so blocked steps are not retried on the next
        // drag event.
        ziehenRest = ziel;
        return Math.abs(dx) > schritt * 0.6f;
    }

    /**
     * Every gesture counts columns from zero again.
     */
    @Override void gesteBeginnt() { ziehenRest = 0; }

    @Override void zeichneFeld(Canvas c) {
        float bw = zelle * B, bh = zelle * H;
        r.set(ox - 6 * dp, oy - 6 * dp, ox + bw + 6 * dp, oy + bh + 6 * dp);
        glow(c, r.centerX(), r.centerY(), bh * 0.7f, FARBEN[0], 0.08f);
        pFuell.setColor(0xB30D1A30);
        c.drawRoundRect(r, 14 * dp, 14 * dp, pFuell);
        c.drawRoundRect(r, 14 * dp, 14 * dp, linie(0x5566D9E7, 1.2f * dp));

        linie(0x14A8BAD3, 1f);
        for (int x = 1; x < B; x++) c.drawLine(ox + x * zelle, oy, ox + x * zelle, oy + bh, pLinie);
        for (int y = 1; y < H; y++) c.drawLine(ox, oy + y * zelle, ox + bw, oy + y * zelle, pLinie);

        // blenden falls from 1 to 0 as the flash runs, shifting full rows from white to their
        // colour while the block shrinks from full size to 0.2.
        float blenden = blitz > 0 ? blitz / 0.28f : 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < B; x++) {
            if (raster[y][x] == 0) continue;
            if (volleReihe[y] && blitz > 0) {
                int neu = mische(FARBEN[raster[y][x] - 1], 0xFFFFFFFF, blenden);
                block(c, x, y, neu, 1f, 1 - (1 - blenden) * 0.8f, true);
            } else block(c, x, y, FARBEN[raster[y][x] - 1], 0.95f, 1f, false);
        }

        // The piece and its ghost are hidden before the start and during the flash.
        if (status != START && blitz <= 0) {
            // The ghost finds its landing row the same way a hard drop does and is drawn as an
            // outline only.
            int gx = fx, gy = fy;
            while (passt(zellen, gx, gy + 1)) gy++;
            linie(argb(0.45f, FARBEN[form]), 1.4f * dp);
            for (int[] z : zellen) if (z[1] + gy >= 0) {
                r.set(ox + (fx + z[0]) * zelle + 3 * dp, oy + (gy + z[1]) * zelle + 3 * dp,
                      ox + (fx + z[0] + 1) * zelle - 3 * dp, oy + (gy + z[1] + 1) * zelle - 3 * dp);
                c.drawRoundRect(r, 5 * dp, 5 * dp, pLinie);
            }
            for (int[] z : zellen) if (fy + z[1] >= 0) block(c, fx + z[0], fy + z[1], FARBEN[form], 1f, 1f, true);
        }
        seitenleiste(c, ox + bw + 18 * dp, oy);
    }

    /**
     * Draws one cell as a rounded square scaled by kleiner: dimmed fill, coloured edge and a
     * lighter inner square, plus a glow when hell is set. It reuses the shared rect r.
     */
    private void block(Canvas c, int x, int y, int farbe, float alpha, float kleiner, boolean hell) {
        float cx = ox + (x + 0.5f) * zelle, cy = oy + (y + 0.5f) * zelle;
        float s = zelle * 0.5f * kleiner - 1.5f * dp;
        if (hell) glow(c, cx, cy, zelle * 1.3f, farbe, alpha * 0.5f);
        r.set(cx - s, cy - s, cx + s, cy + s);
        pFuell.setColor(argb(0.85f * alpha, mische(farbe, KARTE, 0.45f)));
        c.drawRoundRect(r, 5 * dp, 5 * dp, pFuell);
        c.drawRoundRect(r, 5 * dp, 5 * dp, linie(argb(alpha, farbe), 1.6f * dp));
        float e = s * 0.42f;
        pFuell.setColor(argb(0.9f * alpha, mische(farbe, 0xFFFFFFFF, 0.35f)));
        r.set(cx - e, cy - e, cx + e, cy + e);
        c.drawRoundRect(r, 3 * dp, 3 * dp, pFuell);
    }

    private void seitenleiste(Canvas c, float x, float y) {
        float b = 80 * dp;
        r.set(x, y, x + b, y + 96 * dp);
        pFuell.setColor(0xB30D1A30);
        c.drawRoundRect(r, 14 * dp, 14 * dp, pFuell);
        c.drawRoundRect(r, 14 * dp, 14 * dp, linie(0x4066D9E7, 1 * dp));

        // naechstes Stueck
        pText.setTypeface(Typeface.DEFAULT);
        pText.setTextSize(11 * dp); pText.setColor(GEDAEMPFT);
        c.drawText("ALS NÄCHSTES", r.centerX(), y + 18 * dp, pText);
        float feinheit = 15 * dp;
        int n = GROESSE[naechste];
        int minX = 9, maxX = -9, minY = 9, maxY = -9;
        for (int[] z : FORMEN[naechste]) {
            minX = Math.min(minX, z[0]); maxX = Math.max(maxX, z[0]);
            minY = Math.min(minY, z[1]); maxY = Math.max(maxY, z[1]);
        }
        float px = r.centerX() - (maxX - minX + 1) * feinheit / 2f;
        // One-row shapes move down half a cell to line up with two-row shapes.
        float py = y + 30 * dp + (2 - (maxY - minY + 1)) * feinheit / 2f + 10 * dp;
        if (n > 0) glow(c, r.centerX(), py + feinheit, 40 * dp, FARBEN[naechste], 0.3f);
        for (int[] z : FORMEN[naechste]) {
            float fxp = px + (z[0] - minX) * feinheit, fyp = py + (z[1] - minY) * feinheit;
            r.set(fxp + 1.5f * dp, fyp + 1.5f * dp, fxp + feinheit - 1.5f * dp, fyp + feinheit - 1.5f * dp);
            pFuell.setColor(mische(FARBEN[naechste], KARTE, 0.4f));
            c.drawRoundRect(r, 3 * dp, 3 * dp, pFuell);
            c.drawRoundRect(r, 3 * dp, 3 * dp, linie(FARBEN[naechste], 1.3f * dp));
        }

        // Level and row counters sit below the preview, 128 dp under the sidebar top.
        y += 128 * dp;
        pText.setTextSize(11 * dp); pText.setColor(GEDAEMPFT);
        c.drawText("STUFE", x + b / 2f, y, pText);
        pText.setTextSize(26 * dp); pText.setColor(AKZENT);
        c.drawText(String.valueOf(stufe), x + b / 2f, y + 30 * dp, pText);
        pText.setTextSize(11 * dp); pText.setColor(GEDAEMPFT);
        c.drawText("REIHEN", x + b / 2f, y + 62 * dp, pText);
        pText.setTextSize(22 * dp); pText.setColor(HELLBLAU);
        c.drawText(String.valueOf(linien), x + b / 2f, y + 90 * dp, pText);
    }
}
