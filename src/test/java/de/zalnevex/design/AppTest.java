/*
 * Drives MainActivity under Robolectric through its pages: tile navigation and back, applying the
 * design package, searching and choosing a weather location, the location permission flow, the
 * keyboard page, learned words and choosing the home app. Before each test, Geraet is set up and a
 * fresh Wetterdienst is started. Its address is committed to the Widgets prefs under K_DIENST
 * before any activity is built, and it is stopped after the test. A test opens the activity with
 * an intent whose "seite" extra picks the first page shown. Small helpers then click views by id,
 * calling Geraet.laufen afterwards, and read TextView text for the checks.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.zalnevex.launcher.LauncherActivity;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.stubs.Geraet;
import de.zalnevex.stubs.Wetterdienst;

/** Die App: Startseite, Design, Ort fuer das Wetter, Tastatur und Startbildschirm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Geraet.Sender.class, Geraet.WidgetDienst.class, Geraet.WidgetHost.class})
public class AppTest {

    private Application app;
    private Wetterdienst dienst;
    // Set by starten; each call replaces it, so the helpers always act on the most recently built
    // activity.
    private MainActivity a;

    @Before
    public void telefon() throws Exception {
        // Runs first, before anything reads application state or the three Geraet shadows from the
        // Config are used.
        Geraet.einrichten();
        app = RuntimeEnvironment.getApplication();
        dienst = Wetterdienst.starten(0);
        // commit() writes synchronously, so the service address is in the prefs before starten
        // builds the activity.
        Widgets.prefs(app).edit().putString(Widgets.K_DIENST, dienst.adresse()).commit();
    }

    @After
    public void ende() {
        // An After method also runs when the test fails, so the service never outlives its test.
        dienst.stoppen();
    }

    private void starten(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // views are laid out before any check.
        a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private boolean sichtbar(int seite) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return a.findViewById(seite).getVisibility() == View.VISIBLE;
    }

    private void klick(int id) {
        a.findViewById(id).performClick();
        // Lets follow-up work run after the click before any check reads its result.
        Geraet.laufen(50);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void seitenOeffnenVonKachelnUndExtraZurueckZurStartseite() {
        starten(new Intent(app, MainActivity.class));
        assertTrue(sichtbar(R.id.seiteStart));
        // Pairs of tile id and page id. For each of the five, the click must show the page and
        // hide the start page, and back must return to the start page.
        int[][] wege = {{R.id.kachelDesign, R.id.seiteDesign}, {R.id.kachelWidgets, R.id.seiteWidgets},
                {R.id.kachelTastatur, R.id.seiteTastatur}, {R.id.kachelStartbildschirm, R.id.seiteStartbildschirm},
                {R.id.kachelSpiele, R.id.seiteSpiele}};
        for (int[] weg : wege) {
            klick(weg[0]);
            assertTrue(sichtbar(weg[1]));
            assertFalse(sichtbar(R.id.seiteStart));
            a.onBackPressed();
            assertTrue(sichtbar(R.id.seiteStart));
        }
        // The "ort" extra opens the location page directly, without going through a tile.
        starten(new Intent(app, MainActivity.class).putExtra("seite", "ort"));
        assertTrue(sichtbar(R.id.seiteOrt));
    }

    @Test
    public void designAnwendenSpeichertPaketUndSymbolpaket() {
        // A foreign icon pack is stored first, so the check at the end proves that applying the
        // design overwrites it with the app's own package name.
        new LauncherPrefs(app).raw().edit().putString(LauncherPrefs.KEY_ICON_PACK, "com.fremd.icons").commit();
        starten(new Intent(app, MainActivity.class).putExtra("seite", "design"));
        ViewGroup liste = a.findViewById(R.id.designListe);
        // findViewById on the list returns the first match, so this is the first design entry.
        assertEquals(app.getString(R.string.paket_zalnevex), ((TextView) liste.findViewById(R.id.designName)).getText());
        // Clicking the status view of that entry applies the design, shown by the toast and the
        // two stored values below.
        liste.findViewById(R.id.designStatus).performClick();
        assertEquals(app.getString(R.string.toast_design_aktiv), ShadowToast.getTextOfLatestToast());
        assertEquals("zalnevex", Widgets.prefs(app).getString(DesignPakete.K_PAKET, null));
        assertEquals(app.getPackageName(), new LauncherPrefs(app).iconPack());
    }

    private void suchen(String ort) {
        ((TextView) a.findViewById(R.id.ortSuche)).setText(ort);
        klick(R.id.btnOrtSuchen);
        // The search answer comes from the test service, so more time passes here than after a
        // plain click.
        Geraet.laufen(800);
    }

    @Test
    public void ortSuchenUndWaehlenZeigtIhnImWetterWidget() {
        // The widget id comes from a separate host with id 1 and is bound to WetterWidget, so the
        // widget manager shadow later holds a view to inspect.
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int widget = new AppWidgetHost(app, 1).allocateAppWidgetId();
        awm.bindAppWidgetIdIfAllowed(widget, new ComponentName(app, WetterWidget.class));
        starten(new Intent(app, MainActivity.class).putExtra("seite", "ort"));
        // No location has been chosen yet in these prefs.
        assertEquals(app.getString(R.string.ort_jetzt_keiner), text(R.id.ortAktuell));
        suchen("Ber");
        ViewGroup treffer = a.findViewById(R.id.ortTreffer);
        // "Ber" yields three results; each shows the place and, on a second line, its country.
        assertEquals(3, treffer.getChildCount());
        assertEquals("Berlin\nDeutschland", ((TextView) treffer.getChildAt(0)).getText().toString());
        // The second result row uses the same top margin as the search button.
        assertEquals(((ViewGroup.MarginLayoutParams) a.findViewById(R.id.btnOrtSuchen).getLayoutParams()).topMargin,
                ((ViewGroup.MarginLayoutParams) treffer.getChildAt(1).getLayoutParams()).topMargin);   // Abstand wie Knoepfe
        treffer.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.ort_gewaehlt, "Berlin"), text(R.id.ortSucheStatus));
        // Coordinates come with two decimals and a decimal comma, plus hemisphere letters: 52,52°
        // N, 13,41° O.
        assertEquals("Wetter für Berlin (52,52° N, 13,41° O)", text(R.id.ortAktuell));
        // Time for the weather widget to be updated after the choice; the check reads its w_ort
        // view through the manager shadow.
        Geraet.laufen(1500);
        TextView ort = shadowOf(awm).getViewFor(widget).findViewById(R.id.w_ort);
        assertEquals("Berlin · Bedeckt", ort.getText().toString());
    }

    @Test
    public void ortsucheOhneTrefferZuKurzOderOhneDienst() {
        starten(new Intent(app, MainActivity.class).putExtra("seite", "ort"));
        suchen("Xy");
        assertEquals(app.getString(R.string.ort_keine_treffer), text(R.id.ortSucheStatus));
        // The single letter "B" gets the same no-results text as a search without matches.
        suchen("B");
        assertEquals(app.getString(R.string.ort_keine_treffer), text(R.id.ortSucheStatus));
        // With the service stopped, the search ends in the error text instead.
        dienst.stoppen();
        suchen("Berlin");
        assertEquals(app.getString(R.string.ort_fehler), text(R.id.ortSucheStatus));
    }

    @Test
    public void standortNurMitErlaubnis() {
        starten(new Intent(app, MainActivity.class).putExtra("seite", "ort"));
        klick(R.id.btnOrtAuto);
        // Without the permission, the auto button only asks for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed back with the request code of that very request.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.ort_hinweis_abgelehnt), text(R.id.ortSucheStatus));
        // After a denial, automatic location stays off and a hint is shown.
        assertFalse(Ortung.automatisch(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location hier = new Location(LocationManager.NETWORK_PROVIDER);
        hier.setLatitude(48.137);
        hier.setLongitude(11.575);
        hier.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Every provider is switched off except the network provider, so only it can deliver the
        // fix.
        for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, hier);
        a.findViewById(R.id.btnOrtAuto).performClick();
        // Until a fix arrives, the status shows that locating is in progress.
        assertEquals(app.getString(R.string.ort_ortet), text(R.id.ortSucheStatus));
        shadowOf(lm).simulateLocation(hier);
        Geraet.laufen(500);
        assertTrue(Ortung.automatisch(app));
        // The raw 48.137 lies 0.003 from 48.14 and would fail this 0.001 tolerance, so the stored
        // latitude must be rounded to two places.
        assertEquals(48.14f, Widgets.prefs(app).getFloat(Widgets.K_LAT, 0), 0.001f);
        // Once automatic location is on, the same button offers switching it off, and the next
        // click does so.
        assertEquals(app.getString(R.string.btn_ort_auto_aus), text(R.id.btnOrtAuto));
        klick(R.id.btnOrtAuto);
        assertFalse(Ortung.automatisch(app));
    }

    @Test
    public void tastaturSeiteZeigtZustandUndSchreibtEinstellungen() throws Exception {
        starten(new Intent(app, MainActivity.class).putExtra("seite", "tastatur"));
        // Right after install the keyboard is neither enabled nor chosen. Choosing it first only
        // gives a toast, and activating it opens the system input method settings.
        assertEquals(app.getString(R.string.status_tastatur_aus), text(R.id.statusTastatur));
        klick(R.id.btnTastaturWaehlen);
        assertEquals(app.getString(R.string.toast_tastatur_erst_aktivieren), ShadowToast.getTextOfLatestToast());
        klick(R.id.btnTastaturAktivieren);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Das System liest die Eingabemethode aus dem Manifest und xml/methode; der Nutzer aktiviert sie.
        ResolveInfo dienstInfo = app.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod").setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        // Built from the app's own service, found by the android.view.InputMethod action with its
        // metadata, as the system would build it.
        InputMethodInfo ime = new InputMethodInfo(app, dienstInfo);
        assertEquals(app.getString(R.string.tastatur_subtyp), ime.getSubtypeAt(0).getDisplayName(app,
                app.getPackageName(), ime.getServiceInfo().applicationInfo).toString());
        // The page reads the keyboard state when it opens, so the test goes back and taps the tile
        // again after each change: enabled gives aktiv, default input method gives gewaehlt.
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(ime));
        a.onBackPressed();
        klick(R.id.kachelTastatur);
        assertEquals(app.getString(R.string.status_tastatur_aktiv), text(R.id.statusTastatur));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime.getId());
        a.onBackPressed();
        klick(R.id.kachelTastatur);
        assertEquals(app.getString(R.string.status_tastatur_gewaehlt), text(R.id.statusTastatur));

        ((CompoundButton) a.findViewById(R.id.schalterAutokorrektur)).setChecked(false);
        ((SeekBar) a.findViewById(R.id.tastaturHoehe)).setProgress(40);
        // Defaults are the opposite of the expected values, so the checks fail if nothing was
        // written to the "tastatur" prefs.
        assertFalse(app.getSharedPreferences("tastatur", 0).getBoolean("autokorrektur", true));
        // Slider progress 40 is stored as 120 percent, so the stored height is not the raw
        // progress.
        assertEquals(120, app.getSharedPreferences("tastatur", 0).getInt("hoehe_prozent", 0));
        assertEquals("Höhe: 120 %", text(R.id.tastaturHoeheText));
    }

    @Test
    public void gelernteWoerterZaehlenUndVergessen() {
        // Polls in 20 ms steps until the word list has loaded, because learning before that point
        // is not what the test checks.
        Wortschatz w = Wortschatz.von(app);
        while (!w.istGeladen()) Geraet.laufen(20);
        // One word learned with count 1 before the page opens gives the singular text; after
        // deleting, zero uses the plural form.
        w.lernen(null, "Quaxi", false, 1);
        starten(new Intent(app, MainActivity.class).putExtra("seite", "tastatur"));
        assertEquals("1 gelerntes Wort", text(R.id.statusGelernt));
        klick(R.id.btnGelerntLoeschen);
        assertEquals(0, w.anzahlGelernt());
        assertEquals("0 gelernte Wörter", text(R.id.statusGelernt));
        assertEquals(app.getString(R.string.toast_gelernt_geloescht), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startbildschirmFestlegenUndZurueck() {
        starten(new Intent(app, MainActivity.class).putExtra("seite", "startbildschirm"));
        ComponentName home = new ComponentName(app, LauncherActivity.class);
        assertEquals(app.getString(R.string.start_status_inaktiv), text(R.id.statusStartbildschirm));
        // The button for going back is hidden while this app is not the home app.
        assertEquals(View.GONE, a.findViewById(R.id.btnStartAlt).getVisibility());
        // The click enables LauncherActivity and asks for the home role through
        // startActivityForResult.
        klick(R.id.btnStartFestlegen);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(home));
        Intent rolle = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, rolle.getAction());
        // The role is granted in the shadow first, then RESULT_OK is delivered, so the page sees
        // it as held when it refreshes.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        shadowOf(a).receiveResult(rolle, android.app.Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.start_status_aktiv), text(R.id.statusStartbildschirm));

        // Choosing the original icon style is stored in LauncherPrefs.
        klick(R.id.stilOriginal);
        assertEquals(LauncherPrefs.STYLE_ORIGINAL, new LauncherPrefs(app).iconStyle());
        // Going back resets LauncherActivity to its default enabled state and starts a HOME
        // intent.
        klick(R.id.btnStartAlt);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(home));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
