/*
 * Tests the launcher through the Startbildschirm helper: the default layout on first start, saving
 * and reading back after neustart, launching apps and shortcuts, folders, added and removed
 * packages, the default-home banner, the settings screen, the icon loader, and the home and
 * long-press behaviour. Layout changes made through the model are saved by commit and checked
 * after neustart, which returns a new Startbildschirm. Taps, long presses and drops go through the
 * helper's tippen, langDruecken and ablegen, with views found by their text.
 */
package de.zalnevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.FolderView;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.stubs.Geraet;

/** Der Startbildschirm: Vorbelegung, Starten, Ordner, neue Apps, Banner und Einstellungen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Geraet.Sender.class, Geraet.Starter.class, Geraet.WidgetDienst.class, Geraet.WidgetHost.class,
        Geraet.Hintergrund.class})
public class LauncherTest {

    private Application app;
    private Startbildschirm s;

    @Before
    public void telefon() throws Exception {
        Geraet.einrichten();
        app = RuntimeEnvironment.getApplication();
        s = new Startbildschirm();
    }

    @Test
    public void ersterStartLegtVorbelegungAnZweiterZeigtDasGespeicherte() {
        // On first start the dock holds these five apps in order; cellX equals the index.
        String[] dock = {"Telefon", "Nachrichten", "Browser", "Galerie", "Kamera"};
        for (int i = 0; i < dock.length; i++) {
            ItemInfo it = s.item(dock[i]);
            assertEquals(ItemInfo.CONTAINER_DOCK, it.container);
            assertEquals(i, it.cellX);
        }
        ItemInfo kalender = s.item("Kalender");
        assertEquals(ItemInfo.CONTAINER_DESKTOP, kalender.container);
        // Kalender sits in the bottom row and Kontakte in the row above it.
        assertEquals(LauncherPrefs.DEFAULT_ROWS - 1, kalender.cellY);
        assertEquals(LauncherPrefs.DEFAULT_ROWS - 2, s.item("Kontakte").cellY);
        // The move must be committed before neustart; after the restart Kalender reads cellX 2 and
        // cellY 1.
        s.model().move(kalender, ItemInfo.CONTAINER_DESKTOP, 0, 2, 1);
        s.model().commit();
        s = s.neustart();
        assertEquals(2, s.item("Kalender").cellX);
        assertEquals(1, s.item("Kalender").cellY);
    }

    @Test
    public void tippenStartetDieAppEineFehlendeMeldetSich() {
        s.tippen(s.icon("Kamera"));
        assertEquals("com.beispiel.kamera", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        ItemInfo weg = s.item("Musik");
        // The item's component is changed in memory to a package that is not installed, so the tap
        // shows the unavailable toast instead of starting anything.
        weg.component = "com.beispiel.weg/.Start";
        s.tippen(s.icon("Musik"));
        assertEquals(app.getString(R.string.nll_app_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ordnerOeffnetStartetUndBehaeltNeuenNamen() {
        LauncherModel m = s.model();
        // A folder made from two items gets the default name and is saved by commit.
        m.createFolder(s.item("Kontakte"), s.item("Musik"));
        m.commit();
        Geraet.laufen(200);
        IconView ordner = s.icon(app.getString(R.string.nll_folder_default));
        s.tippen(ordner);
        // The "folder" field is set once the folder is open.
        FolderView fv = ReflectionHelpers.getField(s.a, "folder");
        assertNotNull(fv);
        s.tippen(s.finde(fv, "Musik"));
        assertEquals("com.beispiel.musik", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        ((EditText) s.finde(fv, app.getString(R.string.nll_folder_default))).setText("Freizeit");
        fv.close();
        Geraet.laufen(300);
        s = s.neustart();
        assertNotNull(s.icon("Freizeit"));
    }

    @Test
    public void neueAppKommtAufDenErstenFreienPlatzDeinstallierteGeht() {
        // Installing a package and sending the added notification puts its icon at the first free
        // cell, here 0,0.
        Geraet.installieren("com.beispiel.wetter", "Wetter", null, false);
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageAdded("com.beispiel.wetter");
        Geraet.laufen(500);
        ItemInfo neu = s.item("Wetter");
        assertEquals(0, neu.cellX);
        assertEquals(0, neu.cellY);
        // Removing the package removes its icon again.
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageRemoved("com.beispiel.wetter");
        Geraet.laufen(500);
        assertNull(s.icon("Wetter"));
    }

    @Test
    public void angehefteteVerknuepfungErscheint() {
        // Shortcut host permission is granted so the pin request can be accepted.
        shadowOf(app.getSystemService(LauncherApps.class)).setHasShortcutHostPermission(true);
        ShortcutInfo si = new ShortcutInfo.Builder(app, "neu").setShortLabel("Neue Notiz")
                .setIntent(new Intent(Intent.ACTION_VIEW).setPackage("com.beispiel.notiz")).build();
        // PinRequestActivity handles a pin request for the shortcut; success shows the pin-added
        // toast and adds a TYPE_SHORTCUT item.
        Robolectric.buildActivity(PinRequestActivity.class, Geraet.anheftAnfrage(si)).setup();
        Geraet.laufen(500);
        assertEquals(app.getString(R.string.nll_pin_added), ShadowToast.getTextOfLatestToast());
        assertEquals(ItemInfo.TYPE_SHORTCUT, s.item("Neue Notiz").type);
        s.tippen(s.icon("Neue Notiz"));                    // angeheftet, ohne dass die App sie veroeffentlicht hat
        assertEquals("com.beispiel.notiz", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void bannerBisStandardOderSpaeter() {
        // The banner shows on first start; its button asks for the home role with a
        // startActivityForResult.
        View banner = ReflectionHelpers.getField(s.a, "banner");
        assertEquals(View.VISIBLE, banner.getVisibility());
        s.tippen(s.finde(banner, app.getString(R.string.nll_default_banner_button)));
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(s.a).getNextStartedActivityForResult().intent.getAction());
        // "Later" hides the banner and saves the dismissal in the preferences.
        s.tippen(s.finde(banner, app.getString(R.string.nll_default_banner_later)));
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(s.model().prefs.bannerDismissed());
    }

    @Test
    public void einstellungenAendernDenStartbildschirm() {
        LauncherSettingsActivity e = Robolectric.setupActivity(LauncherSettingsActivity.class);
        View seite = e.getWindow().getDecorView();
        // Kalender's bitmap is kept so it can be compared after switching to the original icons.
        Bitmap kachel = ReflectionHelpers.getField(s.icon("Kalender"), "icon");   // nicht im Symbolpaket
        s.tippen(s.finde(seite, app.getString(R.string.nll_icons_original)));
        assertFalse(s.model().factory().isZalnevex());
        // Switching to the original icons changes the icon factory and redraws Kalender with
        // different pixels.
        assertFalse(kachel.sameAs(ReflectionHelpers.getField(s.icon("Kalender"), "icon")));
        // Turning labels off clears the icon's label field.
        s.tippen(s.finde(seite, app.getString(R.string.nll_show_labels)));
        assertNull(ReflectionHelpers.getField(s.icon("Kamera"), "label"));
        // "+" adds one row, so page 0 has DEFAULT_ROWS + 1 rows.
        s.tippen(s.finde(seite, "+"));           // eine Zeile mehr
        assertEquals(LauncherPrefs.DEFAULT_ROWS + 1, ((CellLayout) s.workspace().page(0)).rows);
        // This setting turns off adding new apps, so the package installed next gets no icon.
        s.tippen(s.finde(seite, app.getString(R.string.nll_add_new_apps)));
        Geraet.installieren("com.beispiel.wetter", "Wetter", null, false);
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageAdded("com.beispiel.wetter");
        Geraet.laufen(500);
        assertNull(s.icon("Wetter"));
        // Kalender is moved to 0,0, then resetLayout places the defaults again using the new row
        // count, so Kalender goes back to the bottom row, index DEFAULT_ROWS.
        s.model().move(s.item("Kalender"), ItemInfo.CONTAINER_DESKTOP, 0, 0, 0);
        s.model().resetLayout();
        Geraet.laufen(500);
        assertEquals(LauncherPrefs.DEFAULT_ROWS, s.item("Kalender").cellY);   // unterste der nun 7 Zeilen
        s.tippen(s.finde(seite, app.getString(R.string.nll_set_default)));
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(e).getNextStartedActivityForResult().intent.getAction());
    }

    /** Wechselt das Symbolpaket, waehrend ein Bild laedt, bekommt die neue Anfrage das neue Bild. */
    @Test
    public void paketwechselWaehrendDesLadens() {
        // Two loads for the same key "k": the first blocks on altFertig, the cache is cleared, the
        // second blocks on neuFertig. The old load is released first, so an old result arriving
        // late must not reach the new callback.
        CountDownLatch altFertig = new CountDownLatch(1), neuFertig = new CountDownLatch(1);
        Bitmap alt = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), neu = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        List<Bitmap> geliefert = new ArrayList<>();
        s.model().icons.load("k", () -> { altFertig.await(); return alt; }, b -> { });
        s.model().icons.clear();
        s.model().icons.load("k", () -> { neuFertig.await(); return neu; }, geliefert::add);
        altFertig.countDown();
        Geraet.laufen(200);
        neuFertig.countDown();
        Geraet.laufen(200);
        // Only the new bitmap is delivered, and only once.
        assertEquals(List.of(neu), geliefert);
    }

    @Test
    public void homeSchliesstDieSchubladeUndGehtZurErstenSeite() {
        // Opens the app drawer, then delivers a HOME intent through newIntent, which closes the
        // drawer and goes back to page 0.
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_open_drawer)));
        View drawer = ReflectionHelpers.getField(s.a, "drawer");
        assertEquals(View.VISIBLE, drawer.getVisibility());
        s.lauf.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        Geraet.laufen(400);
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals(0, s.workspace().currentPage());
    }

    @Test
    public void langDruckAufFreieFlaecheZeigtDasMenue() {
        // Long press on empty space, then release at its centre, leaves the menu open; its
        // settings entry starts LauncherSettingsActivity.
        s.langDruecken(s.workspace().currentLayout());
        s.ablegen(s.mitte(s.workspace().currentLayout()));
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_menu_settings)));
        assertEquals(LauncherSettingsActivity.class.getName(),
                shadowOf(s.a).getNextStartedActivity().getComponent().getClassName());
        s.langDruecken(s.workspace().currentLayout());
        s.ablegen(s.mitte(s.workspace().currentLayout()));
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_menu_wallpaper)));
        // The wallpaper entry starts a chooser whose EXTRA_INTENT carries ACTION_SET_WALLPAPER.
        Intent waehler = shadowOf(s.a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) waehler.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
