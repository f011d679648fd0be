package de.zalnevex.launcher;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.DragLayer;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.launcher.ui.Workspace;
import de.zalnevex.stubs.Geraet;

/** Testhilfe: der Startbildschirm auf dem Telefon, mit Fingern bedient. */
final class Startbildschirm {

    final ActivityController<LauncherActivity> lauf;
    final LauncherActivity a;
    final DragLayer layer;

    Startbildschirm() {
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                new ComponentName(RuntimeEnvironment.getApplication(), LauncherActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        lauf = Robolectric.buildActivity(LauncherActivity.class).setup();
        a = lauf.get();
        layer = ReflectionHelpers.getField(a, "layer");
        while (!model().isLoaded()) Geraet.laufen(50);
        Geraet.laufen(300);
    }

    LauncherModel model() {
        return LauncherModel.get(a);
    }

    Workspace workspace() {
        return ReflectionHelpers.getField(a, "workspace");
    }

    CellLayout dock() {
        return ReflectionHelpers.getField(a, "dock");
    }

    /** Das Modell-Element mit dieser Beschriftung auf Raster oder Dock. */
    ItemInfo item(String label) {
        IconView v = icon(label);
        // Unlike icon, this fails the test when the label is missing.
        assertNotNull(label, v);
        return v.item;
    }

    /** Die sichtbare Ansicht mit dieser Beschriftung (Symbol) oder diesem Text, sonst null. */
    IconView icon(String label) {
        View v = finde(layer, label);
        // A match that is not an icon, such as a plain text, yields null.
        return v instanceof IconView ? (IconView) v : null;
    }

    View finde(View v, String text) {
        return finde(v, text, null);
    }

    private static View finde(View v, String text, View ohne) {
        // Invisible views are skipped with all their children, and so is the view given as ohne.
        if (v.getVisibility() != View.VISIBLE || v == ohne) return null;
        // A missing description becomes "null", so a search for the text "null" also matches views
        // without one.
        if (text.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            // Children are searched last to first, so a view drawn on top, such as an open menu,
            // is found before what lies under it.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = finde(((ViewGroup) v).getChildAt(i), text, ohne);
                if (f != null) return f;
            }
        }
        return null;
    }

    void tippen(View v) {
        v.performClick();
        Geraet.laufen(100);
    }

    /** Mitte einer Ansicht in Koordinaten des DragLayers. */
    float[] mitte(View v) {
        int[] o = layer.locationOf(v);
        return new float[]{o[0] + v.getWidth() / 2f, o[1] + v.getHeight() / 2f};
    }

    /** Mitte der Zelle (x, y) der aktuellen Seite. */
    float[] zelle(int x, int y) {
        CellLayout p = workspace().currentLayout();
        int[] o = layer.locationOf(p);
        // With cellWidth 100, column 1 has its centre 150 px from the page's left edge.
        return new float[]{o[0] + (x + 0.5f) * p.cellWidth(), o[1] + (y + 0.5f) * p.cellHeight()};
    }

    private long unten;

    private void finger(int art, float[] p) {
        // Every event of one gesture uses the down time set by langDruecken; before the first
        // press it is 0.
        layer.dispatchTouchEvent(MotionEvent.obtain(unten, SystemClock.uptimeMillis(), art, p[0], p[1], 0));
    }

    /** Lange druecken; danach ist das Menue offen und ein Ziehen vorgemerkt. */
    void langDruecken(View v) {
        float[] p = mitte(v);
        unten = SystemClock.uptimeMillis();
        finger(MotionEvent.ACTION_DOWN, p);
        // Idles 200 ms past the long press timeout so the long press has surely fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
    }

    /** Lange druecken und ein Stueck bewegen: das Symbol haengt am Finger. */
    void anheben(View v) {
        langDruecken(v);
        float[] p = mitte(v);
        // Moves 30 px right and down so the press turns into a drag.
        finger(MotionEvent.ACTION_MOVE, new float[]{p[0] + 30, p[1] + 30});
        Geraet.laufen(100);
    }

    /** Den Finger nach p fuehren und dort {@code ms} halten. */
    void halten(float[] p, long ms) {
        finger(MotionEvent.ACTION_MOVE, p);
        Canvas bild = new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs in 50 ms steps, so ms is rounded up: 120 ms gives three steps, 150 ms in all.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layer.draw(bild);   // der Bildschirm zeichnet, Bildlauf-Animationen laufen weiter
        }
    }

    /** Den Finger nach p fuehren und loslassen. */
    void ablegen(float[] p) {
        finger(MotionEvent.ACTION_MOVE, p);
        Geraet.laufen(50);
        // A second move at the same point, just before the finger lifts.
        finger(MotionEvent.ACTION_MOVE, p);
        finger(MotionEvent.ACTION_UP, p);
        Geraet.laufen(500);
    }

    /** Der Startbildschirm haelt an, der Prozess endet, und alles beginnt von vorn. */
    Startbildschirm neustart() {
        // The activity runs its full teardown; only what is stored survives into the new start.
        lauf.pause().stop().destroy();
        Geraet.laufen(200);   // das Raster ist geschrieben
        Geraet.neuerProzess();
        return new Startbildschirm();
    }
}
