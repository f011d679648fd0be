/*
 * Opens each game from the games page and plays it in SpielActivity through touches and frames
 * under a paused choreographer. oeffnen builds MainActivity on that page, taps a tile and builds
 * the activity it started. It then reads the view's private "spiel" field and seeds its randomness
 * with 7, so food and pieces repeat. Private fields are read and set by reflection to steer and
 * check the game state. Time only moves in 50 ms steps through frames, so each step advances the
 * game by a known amount.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import de.zalnevex.stubs.Geraet;

/** Die Spiele, gestartet von der Spiele-Seite, gespielt mit Beruehrungen und Frames. */
@RunWith(RobolectricTestRunner.class)
public class SpieleTest {

    private Application app;
    private ActivityController<SpielActivity> lauf;
    private SpielView spiel;

    @Before
    public void telefon() throws Exception {
        Geraet.einrichten();
        app = RuntimeEnvironment.getApplication();
        // While paused, frames are only delivered when the main looper's clock is moved forward.
        ShadowChoreographer.setPaused(true);   // Frames nur, wenn der Test die Uhr vorstellt
    }

    /** Oeffnet die Spiele-Seite, tippt die Kachel und startet die Activity, die sie verlangt. */
    private void oeffnen(int kachel) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("seite", "spiele")).setup().get();
        a.findViewById(kachel).performClick();
        lauf = Robolectric.buildActivity(SpielActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        spiel = (SpielView) ReflectionHelpers.getField(lauf.get(), "spiel");
        spiel.zufall.setSeed(7);
        // Two frames let the view lay out, so feld and the buttons have their sizes before the
        // first touch.
        frames(2);
    }

    /** Laesst {@code n} mal 50 ms vergehen, je ein Frame vom Choreographer. */
    private void frames(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void beruehren(int art, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events use the current uptime as down and event time; the x and y values are in
        // view pixels.
        spiel.dispatchTouchEvent(MotionEvent.obtain(t, t, art, x, y, 0));
    }

    private void tippen(float x, float y) {
        beruehren(MotionEvent.ACTION_DOWN, x, y);
        beruehren(MotionEvent.ACTION_UP, x, y);
    }

    private void knopf(int id) {
        // Taps the centre of every button with this id.
        for (SpielView.Knopf k : spiel.knoepfe) if (k.id == id) tippen(k.r.centerX(), k.r.centerY());
    }

    private int feld(String name) {
        return ReflectionHelpers.getField(spiel, name);
    }

    @Test
    public void lichtschlangeLenktIsstWaechstUndEndetAmRand() {
        oeffnen(R.id.spielLichtschlange);
        assertTrue(spiel instanceof Lichtschlange);
        RectF f = spiel.feld;
        tippen(f.centerX(), f.centerY());            // Tippen startet
        assertEquals(SpielView.LAEUFT, spiel.status);
        beruehren(MotionEvent.ACTION_DOWN, f.centerX(), f.centerY());
        // An 80 dp drag upward between down and up counts as a swipe upward.
        beruehren(MotionEvent.ACTION_UP, f.centerX(), f.centerY() - 80 * spiel.dp);   // nach oben wischen
                frames(4);
        // The direction change only shows after some frames have run.
        assertEquals(SpielView.HOCH, feld("richtung"));
        knopf(100);                                  // Pfeil nach rechts
        frames(4);
        assertEquals(SpielView.RECHTS, feld("richtung"));
        int[] sx = ReflectionHelpers.getField(spiel, "sx"), sy = ReflectionHelpers.getField(spiel, "sy");
        // Food is placed one cell to the right of the head, sx[0] and sy[0], straight in the path
        // after turning right.
        ReflectionHelpers.setField(spiel, "essenX", sx[0] + 1);
        ReflectionHelpers.setField(spiel, "essenY", sy[0]);
        frames(6);
        assertEquals(1, feld("gegessen"));
        // One piece of food eaten leaves the snake 5 long.
        assertEquals(5, feld("laenge"));
        // 60 frames running straight is enough to reach the edge and end the game.
        frames(60);                                  // geradeaus bis an den Rand
        assertEquals(SpielView.ENDE, spiel.status);
        // At game end the score is stored as the record.
        assertEquals(spiel.punkte, Bestenliste.rekord(app, "lichtschlange"));
        lauf.pause().stop().destroy();
        // A new games page reads the stored record and shows it formatted with SpielView.zahl.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("seite", "spiele")).setup().get();
        assertEquals(app.getString(R.string.spiel_rekord, SpielView.zahl(spiel.punkte)),
                ((TextView) a.findViewById(R.id.spielLichtschlangeRekord)).getText().toString());
    }

    @Test
    public void lichtbloeckeVerschiebenDrehenFallenUndReihenLoesen() {
        oeffnen(R.id.spielLichtbloecke);
        assertTrue(spiel instanceof Lichtbloecke);
        tippen(spiel.feld.centerX(), spiel.feld.centerY());
        int x = feld("fx");
        knopf(1);                                    // links
        assertEquals(x - 1, feld("fx"));
        int dreh = feld("dreh");
        knopf(3);                                    // drehen (der Beutel beginnt mit Samen 7 nicht mit O)
        // One turn raises the rotation by one, wrapping from 3 back to 0.
        assertEquals((dreh + 1) % 4, feld("dreh"));
        // Die unterste Reihe bis auf die Spalten fuellen, in die das Stueck faellt.
        int[][] raster = ReflectionHelpers.getField(spiel, "raster");
        // zellen holds the piece's cell offsets; unten is the lowest row offset among them.
        int[][] zellen = ReflectionHelpers.getField(spiel, "zellen");
        int unten = 0;
        for (int[] z : zellen) unten = Math.max(unten, z[1]);
        // Row 19 is filled as the bottom row, with holes left only where the piece's lowest cells
        // will land.
        java.util.Arrays.fill(raster[19], 1);
        for (int[] z : zellen) if (z[1] == unten) raster[19][feld("fx") + z[0]] = 0;
        // Button 5 drops the piece; it closes the holes, so exactly one line is cleared and at
        // least 100 points are scored.
        knopf(5);                                    // fallen lassen
        frames(10);
        assertEquals(1, feld("linien"));
        assertTrue(spiel.punkte >= 100);
        // At most 40 drops, each followed by one frame, until the stack reaches the top and the
        // game ends.
        for (int i = 0; i < 40 && spiel.status == SpielView.LAEUFT; i++) {
            knopf(5);
            frames(1);
        }
        assertEquals(SpielView.ENDE, spiel.status);   // bis oben gestapelt
        assertEquals(spiel.punkte, Bestenliste.rekord(app, "lichtbloecke"));
    }

    @Test
    public void verlassenPausiertUndStummBleibtStumm() {
        oeffnen(R.id.spielLichtschlange);
        tippen(spiel.feld.centerX(), spiel.feld.centerY());
        lauf.pause();
        // Pausing the activity pauses a running game.
        assertEquals(SpielView.PAUSE, spiel.status);
        lauf.resume();
        float dp = spiel.dp;
        // The speaker sits 88 dp from the right edge and 36 dp from the top.
        tippen(spiel.getWidth() - 88 * dp, 36 * dp);   // Lautsprecher in der Kopfzeile
        assertTrue(spiel.klang.istStumm());
        // A new Klang also reads as muted, so the setting is stored and outlives this game.
        assertTrue(new Klang(app).istStumm());          // so beginnt auch das naechste Spiel
    }
}
