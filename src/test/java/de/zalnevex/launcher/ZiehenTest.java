/*
 * Robolectric tests that work the launcher with simulated fingers through the Startbildschirm
 * helper, sending touch events to its drag layer and then checking the visible views, the launcher
 * model and the intents the activity started. The drawer test swipes the drawer open and shut and
 * types into its search field. The drag tests always call anheben before ablegen: the first leaves
 * a drag pending under the finger and the second moves the finger and releases it. One test
 * restarts the launcher to check that a folder built by dragging survives a new process.
 */
package de.zalnevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.ui.DropBar;
import de.zalnevex.launcher.ui.FolderView;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.stubs.Geraet;

/** Die App-Schublade mit Suche und das Ziehen und Ablegen auf dem Startbildschirm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Geraet.Sender.class, Geraet.Starter.class, Geraet.WidgetDienst.class, Geraet.WidgetHost.class,
        Geraet.Hintergrund.class})
public class ZiehenTest {

    private Application app;
    // Reassigned by the restart test, because neustart returns a new helper bound to a new
    // activity; later calls must go through the new one.
    private Startbildschirm s;

    @Before
    public void telefon() throws Exception {
        // Runs before the helper is built, since the Startbildschirm constructor already creates
        // and starts the activity.
        Geraet.einrichten();
        app = RuntimeEnvironment.getApplication();
        s = new Startbildschirm();
    }

    private View drawer() {
        // The drawer is a private field of the activity, so a rename shows up only when the test
        // runs, not at compile time.
        return ReflectionHelpers.getField(s.a, "drawer");
    }

    /** Die Beschriftungen der Apps in der Schublade, in ihrer Reihenfolge. */
    private List<String> schublade() {
        List<String> namen = new ArrayList<>();
        sammeln(ReflectionHelpers.getField(s.a, "drawerRows"), namen);
        return namen;
    }

    // Walks depth-first in child order, so the list follows the layout order. Unlike finde it
    // ignores visibility, so hidden icons below drawerRows count as well.
    private static void sammeln(View v, List<String> namen) {
        if (v instanceof IconView) namen.add(String.valueOf(((IconView) v).getLabel()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            sammeln(((ViewGroup) v).getChildAt(i), namen);
        }
    }

    // One gesture with a shared down time: DOWN at vonY, five MOVEs spaced evenly 10 ms apart,
    // then UP at bisY after 60 ms. From 600 to 100 the moves land at 500, 400, 300, 200 and 100.
    // The 400 ms afterwards let an opening or closing finish before callers check the drawer.
    private void wischen(float x, float vonY, float bisY) {
        long t = SystemClock.uptimeMillis();
        s.layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, vonY, 0));
        for (int i = 1; i <= 5; i++) {
            s.layer.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x,
                    vonY + (bisY - vonY) * i / 5, 0));
        }
        s.layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, bisY, 0));
        Geraet.laufen(400);
    }

    @Test
    public void schubladeOeffnetSuchtUndSchliesst() {
        float x = s.layer.getWidth() / 2f;
        // An upward swipe from 60 % to 10 % of the height opens the drawer, for example from 1200
        // to 200 on a 2000 px layer.
        wischen(x, s.layer.getHeight() * 0.6f, s.layer.getHeight() * 0.1f);
        assertEquals(View.VISIBLE, drawer().getVisibility());
        assertEquals(0f, drawer().getTranslationY(), 0.5f);
        EditText suche = ReflectionHelpers.getField(s.a, "search");
        suche.setText("ka");
        // The expected order puts labels that start with the query ahead of the one that only
        // contains it.
        assertEquals(List.of("Kalender", "Kamera", "Karten", "Einkaufsliste"), schublade());
        suche.setText("xyz");
        assertTrue(schublade().isEmpty());
        assertEquals(View.VISIBLE, s.finde(drawer(), app.getString(R.string.nll_no_results)).getVisibility());
        // Clearing the query brings back the full list, so Rechner can be found and tapped; the
        // launch is read from the shadow's next started intent.
        suche.setText("");
        s.tippen(s.finde(drawer(), "Rechner"));
        assertEquals("com.beispiel.rechner", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        s.a.onBackPressed();
        Geraet.laufen(400);
        assertEquals(View.GONE, drawer().getVisibility());
        // Nach unten ziehen schliesst sie auch, wenn der Finger auf einem Symbol beginnt.
        wischen(x, s.layer.getHeight() * 0.6f, s.layer.getHeight() * 0.1f);
        float[] rechner = s.mitte(s.finde(drawer(), "Rechner"));
        // The downward swipe starts on an icon and runs 20 % of the height, so a tap on Rechner
        // must not win over the close gesture.
        wischen(rechner[0], rechner[1], rechner[1] + s.layer.getHeight() * 0.2f);
        assertEquals(View.GONE, drawer().getVisibility());
    }

    @Test
    public void ziehenVerschiebtMachtOrdnerUndFuegtHinzu() {
        s.anheben(s.icon("Kalender"));
        s.ablegen(s.zelle(2, 1));
        assertEquals(2, s.item("Kalender").cellX);
        assertEquals(1, s.item("Kalender").cellY);
        s.anheben(s.icon("Karten"));
        // Dropping one icon on another's centre creates a folder under the default label.
        s.ablegen(s.mitte(s.icon("Kalender")));
        ItemInfo ordner = s.item(app.getString(R.string.nll_folder_default));
        assertEquals(ItemInfo.TYPE_FOLDER, ordner.type);
        assertEquals(2, s.model().folderChildren(ordner.id).size());
        s.anheben(s.icon("Telefon"));                         // aus dem Dock
        s.ablegen(s.mitte(s.icon(app.getString(R.string.nll_folder_default))));
        assertEquals(3, s.model().folderChildren(ordner.id).size());
        s = s.neustart();
        // Items are looked up again by label, because the ItemInfo objects from before the restart
        // belong to the old model.
        assertEquals(3, s.model().folderChildren(s.item(app.getString(R.string.nll_folder_default)).id).size());
    }

    @Test
    public void amRechtenRandWirdHinterDerLetztenEineNeueSeiteAngeboten() {
        s.anheben(s.icon("Kalender"));
        // Holding 4 px inside the right edge for 1200 ms pages forward; halten draws every 50 ms
        // so the page scroll keeps advancing.
        s.halten(new float[]{s.layer.getWidth() - 4, s.zelle(0, 1)[1]}, 1200);
        assertEquals(1, s.workspace().currentPage());
        assertEquals(1f, Geraet.Hintergrund.versatz, 0.01f);   // der Hintergrund folgt den Seiten
        s.ablegen(s.zelle(1, 1));
        assertEquals(1, s.item("Kalender").screen);
        assertEquals(2, s.model().pageCount());
    }

    @Test
    public void entfernenUndDeinstallieren() {
        s.anheben(s.icon("Musik"));
        DropBar bar = ReflectionHelpers.getField(s.a, "dropBar");
        assertNull(s.finde(bar, app.getString(R.string.nll_drop_uninstall)));   // vorinstalliert
        // Dropping on the remove target takes the icon off the home screen.
        s.ablegen(s.mitte(s.finde(bar, app.getString(R.string.nll_drop_remove))));
        assertNull(s.icon("Musik"));
        // Eine App, die sich deinstallieren laesst, kommt aus der Schublade auf den Startbildschirm.
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_open_drawer)));
        s.anheben(s.finde(drawer(), "Einkaufsliste"));
        // Lifting an app out of the drawer hides the drawer, so the drop lands on the workspace.
        assertEquals(View.GONE, drawer().getVisibility());
        s.ablegen(s.zelle(1, 1));
        ItemInfo neu = s.item("Einkaufsliste");
        assertEquals(1, neu.cellX);
        s.anheben(s.icon("Einkaufsliste"));
        s.ablegen(s.mitte(s.finde(bar, app.getString(R.string.nll_drop_uninstall))));
        Intent weg = shadowOf(s.a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, weg.getAction());
        // Uninstalling starts ACTION_DELETE with a package: URI for the app's package.
        assertEquals("package:com.beispiel.einkauf", weg.getDataString());
        assertNotNull(s.icon("Einkaufsliste"));               // geht erst mit dem Paket
    }

    @Test
    public void kindAusOrdnerZiehenLoestIhnAuf() {
        // The folder is built straight in the model and committed, and 200 ms then pass so the
        // screen can show it.
        s.model().createFolder(s.item("Kontakte"), s.item("Musik"));
        s.model().commit();
        Geraet.laufen(200);
        s.tippen(s.icon(app.getString(R.string.nll_folder_default)));
        FolderView fv = ReflectionHelpers.getField(s.a, "folder");
        s.anheben(s.finde(fv, "Musik"));
        // With only two children, dragging one out dissolves the folder and the other child
        // returns to the desktop.
        s.ablegen(s.zelle(3, 0));
        assertNull(s.icon(app.getString(R.string.nll_folder_default)));
        assertEquals(ItemInfo.CONTAINER_DESKTOP, s.item("Kontakte").container);
        assertEquals(3, s.item("Musik").cellX);
        assertEquals(0, s.item("Musik").cellY);
    }

    @Test
    public void imOrdnerNimmtDasKindDenPlatzUnterDemFinger() {
        ItemInfo kalender = s.item("Kalender"), karten = s.item("Karten"), mail = s.item("Mail");
        s.model().addToFolder(s.model().createFolder(kalender, karten), mail);
        s.model().commit();
        Geraet.laufen(200);
        s.tippen(s.icon(app.getString(R.string.nll_folder_default)));
        FolderView fv = ReflectionHelpers.getField(s.a, "folder");
        s.anheben(s.finde(fv, "Kalender"));                  // nach hinten
        s.ablegen(s.mitte(s.finde(fv, "Mail")));
        // kalender.container serves as the folder id. Kalender takes Mail's place and the others
        // move up: [kalender, karten, mail] becomes [karten, mail, kalender].
        assertEquals(List.of(karten, mail, kalender), s.model().folderChildren(kalender.container));
        s.anheben(s.finde(fv, "Kalender"));                  // nach vorn
        s.ablegen(s.mitte(s.finde(fv, "Karten")));
        assertEquals(List.of(kalender, karten, mail), s.model().folderChildren(kalender.container));
        s.langDruecken(s.finde(fv, "Mail"));                 // entfernt: der offene Ordner zeigt es nicht mehr
        // Letting go on the same spot ends the pending drag without moving, and the menu from the
        // long press stays open for the tap that follows.
        s.ablegen(s.mitte(s.finde(fv, "Mail")));
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_menu_remove)));
        assertNull(s.finde(fv, "Mail"));
        assertNotNull(s.finde(fv, "Karten"));
    }
}
