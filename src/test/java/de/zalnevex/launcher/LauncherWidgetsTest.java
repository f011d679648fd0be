/*
 * Tests widgets hosted on the launcher's workspace and the long-press app menu. widgetWaehlen
 * follows the user's path: long press on empty space, release, open the widget picker, then tap
 * the row for a widget name, which binds and places the widget. widget() then finds the resulting
 * item in the model, and Geraet.WidgetHost.nummern() must be empty after a widget is removed or a
 * bind is refused. The last test walks the app menu: published shortcuts, pinning one to the home
 * screen, app info and uninstall.
 */
package de.zalnevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.stubs.Geraet;

/** Widgets auf dem Startbildschirm, das App-Menue mit Verknuepfungen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Geraet.Sender.class, Geraet.Starter.class, Geraet.WidgetDienst.class, Geraet.WidgetHost.class,
        Geraet.Hintergrund.class})
public class LauncherWidgetsTest {

    private Application app;
    private Startbildschirm s;

    @Before
    public void telefon() throws Exception {
        Geraet.einrichten();
        app = RuntimeEnvironment.getApplication();
        s = new Startbildschirm();
    }

    /** Menue der freien Flaeche, dann im Waehler das Widget, dessen Zeile mit diesem Namen beginnt. */
    private void widgetWaehlen(String name) {
        s.langDruecken(s.workspace().currentLayout());
        s.ablegen(s.mitte(s.workspace().currentLayout()));
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_menu_widgets)));
        Geraet.laufen(500);
        // The picker must list the design app's name before any of its widgets are looked up.
        assertNotNull(s.finde(ReflectionHelpers.getField(s.a, "picker"), app.getString(de.zalnevex.design.R.string.app_name)));
        // The name is matched with " (" after it, so a longer label that merely starts with the
        // same name does not match.
        View zeile = zeile(s.layer, name + " (");
        assertNotNull(name, zeile);
        // The tap goes to the row's parent view, not to the text view itself.
        s.tippen((View) zeile.getParent());
        Geraet.laufen(800);
    }

    // Depth-first search in child order; returns the first TextView whose text starts with anfang,
    // or null.
    private static View zeile(View v, String anfang) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(anfang)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = zeile(((ViewGroup) v).getChildAt(i), anfang);
            if (f != null) return f;
        }
        return null;
    }

    private ItemInfo widget() {
        // Returns the first widget item in the model, or null when there is none.
        for (ItemInfo it : s.model().items()) if (it.type == ItemInfo.TYPE_WIDGET) return it;
        return null;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // ein Telefon, auf dem der Waehler alle drei zeigt
    public void wetterWidgetLiegtUeberSeinenZellenUndZeichnet() {
        widgetWaehlen(app.getString(de.zalnevex.design.R.string.widget_wetter_name));
        ItemInfo it = widget();
        // The weather widget spans more than one column.
        assertTrue(it.spanX > 1);
        // The host view is the last child added to the widget's page; its id and span must match
        // the model item.
        AppWidgetHostView hv = (AppWidgetHostView) s.workspace().page(it.screen).getChildAt(
                s.workspace().page(it.screen).getChildCount() - 1);
        assertEquals(it.appWidgetId, hv.getAppWidgetId());
        assertEquals(it.spanX, ((CellLayout.LayoutParams) hv.getLayoutParams()).spanX);
        TextView temp = hv.findViewById(de.zalnevex.design.R.id.w_temp);
        assertEquals(app.getString(de.zalnevex.design.R.string.w_temp_leer), temp.getText().toString());
        View inhalt = hv.getChildAt(0);                // das ganze Layout passt hinein
        // A height spec of 0 is UNSPECIFIED, so the layout reports its natural height, which must
        // fit inside the host view.
        inhalt.measure(View.MeasureSpec.makeMeasureSpec(inhalt.getWidth(), View.MeasureSpec.EXACTLY), 0);
        assertTrue(inhalt.getMeasuredHeight() <= hv.getHeight());
        int[] o = s.layer.locationOf(hv);
        // A point 2 px inside the host view's bottom-left corner, in layer coordinates.
        float[] rand = {o[0] + 2, o[1] + hv.getHeight() - 2};
        inhalt.setClickable(false);                            // wie ein Widget ohne Klick-Ziel: kurz tippen
        long t = SystemClock.uptimeMillis();
        s.layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rand[0], rand[1], 0));
        s.layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rand[0], rand[1], 0));
        // The up event comes 50 ms after the down; a further second lets any long-press timer run,
        // and no remove menu may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(s.finde(s.layer, app.getString(R.string.nll_menu_remove)));   // kein Menue

        // The widget is lifted and dropped on the remove target, which deletes the item and frees
        // its host id.
        s.anheben(hv);                                 // Widgets entfernt man durch Ziehen
        s.ablegen(s.mitte(s.finde(s.layer, app.getString(R.string.nll_drop_remove))));
        assertNull(widget());
        assertTrue(Geraet.WidgetHost.nummern().isEmpty());
    }

    @Test
    public void abgelehntesBindenHinterlaesstNichts() {
        // With binding refused, choosing a widget starts ACTION_APPWIDGET_BIND for a result,
        // naming the provider.
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(false);
        widgetWaehlen(app.getString(de.zalnevex.design.R.string.widget_shazam_name));
        Intent binden = shadowOf(s.a).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, binden.getAction());
        assertEquals(new ComponentName(app, "de.zalnevex.design.ShazamWidget"),
                binden.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // A cancelled result shows the failure toast and leaves no item and no allocated id.
        shadowOf(s.a).receiveResult(binden, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.nll_widget_failed), ShadowToast.getTextOfLatestToast());
        assertNull(widget());
        assertTrue(Geraet.WidgetHost.nummern().isEmpty());
    }

    @Test
    public void gespeichertesWidgetOhneAnbieterZeigtHinweis() {
        // A widget item with id 77 for a provider that does not exist; after commit the page shows
        // the unavailable notice in its place.
        ItemInfo it = s.model().createWidgetItem(77, new ComponentName("com.weg", "com.weg.Widget"), 0, 2, 1);
        s.model().add(it);
        s.model().commit();
        Geraet.laufen(200);
        assertNotNull(s.finde(s.layer, app.getString(R.string.nll_widget_unavailable)));
    }

    @Test
    public void appMenueMitVerknuepfungenInfoUndDeinstallieren() {
        LauncherApps la = app.getSystemService(LauncherApps.class);
        shadowOf(la).setHasShortcutHostPermission(true);
        ComponentName mail = new ComponentName("com.beispiel.mail", "com.beispiel.mail.Start");
        ShortcutInfo neu = new ShortcutInfo.Builder(app, "neu").setShortLabel("Neue Mail").setActivity(mail)
                .setIntent(new Intent(Intent.ACTION_SENDTO).setPackage("com.beispiel.mail")).build();
        // The package is set before publishing, so the shortcut is listed for the Mail app.
        ReflectionHelpers.setField(neu, "mPackageName", "com.beispiel.mail");   // von der Mail-App
        Geraet.Starter.veroeffentlichen(neu);
        // Long press on Mail and release opens its menu, which lists the published shortcut;
        // tapping it starts the ACTION_SENDTO intent.
        s.langDruecken(s.icon("Mail"));
        s.ablegen(s.mitte(s.icon("Mail")));
        s.tippen(s.finde(s.layer, "Neue Mail"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        s.langDruecken(s.icon("Mail"));
        s.ablegen(s.mitte(s.icon("Mail")));
        // The menu's add-home entry pins the shortcut as a TYPE_SHORTCUT item.
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_menu_add_home)));   // "+" der Verknuepfung
        assertEquals(ItemInfo.TYPE_SHORTCUT, s.item("Neue Mail").type);

        s.langDruecken(s.icon("Mail"));
        s.ablegen(s.mitte(s.icon("Mail")));
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_menu_app_info)));
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // App info opens the details settings with a "package:" URI for the app.
        assertEquals("package:com.beispiel.mail", info.getDataString());
        assertNull(s.finde(s.layer, app.getString(R.string.nll_menu_uninstall)));   // vorinstalliert
        // Back closes the menu before the drawer is opened.
        s.a.onBackPressed();

        s.tippen(s.finde(s.layer, app.getString(R.string.nll_open_drawer)));
        // Einkaufsliste is found in the drawer; its menu has an uninstall entry, which starts
        // ACTION_DELETE.
        View einkauf = s.finde(ReflectionHelpers.getField(s.a, "drawer"), "Einkaufsliste");
        s.langDruecken(einkauf);
        s.ablegen(s.mitte(einkauf));
        s.tippen(s.finde(s.layer, app.getString(R.string.nll_menu_uninstall)));
        assertEquals(Intent.ACTION_DELETE, shadowOf(s.a).getNextStartedActivity().getAction());
    }
}
