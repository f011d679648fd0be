/*
 * Checks the three home-screen widget providers WetterWidget, SpeicherWidget and ShazamWidget.
 * Each test places widgets as a launcher would, reads the rendered views through the shadow
 * AppWidgetManager, and taps views to capture the Intent they start. A Wetterdienst is started
 * before each test, its address is written to the widget settings under Widgets.K_DIENST, and it
 * is stopped after the test. The last test checks that AktualisierenJob is scheduled only while a
 * widget exists.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.StorageStatsManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.zalnevex.stubs.Geraet;
import de.zalnevex.stubs.Wetterdienst;

/** Die drei Widgets auf dem Startbildschirm und ihr Auffrischen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Geraet.Sender.class, Geraet.WidgetDienst.class, Geraet.WidgetHost.class})
public class WidgetsTest {

    private Application app;
    private AppWidgetManager awm;
    private Wetterdienst dienst;

    @Before
    public void telefon() throws Exception {
        Geraet.einrichten();
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        dienst = Wetterdienst.starten(0);
        // Written before any widget is placed, so the first update already sees the service
        // address.
        Widgets.prefs(app).edit().putString(Widgets.K_DIENST, dienst.adresse()).commit();
    }

    @After
    public void ende() {
        dienst.stoppen();
    }

    /** Legt ein Widget ab, wie es ein Startbildschirm tut: Nummer holen, binden, zeichnen lassen. */
    private int ablegen(Class<? extends AppWidgetProvider> widget) {
        // Host id 1; allocating and binding the id is what lets the provider draw into it.
        int id = new AppWidgetHost(app, 1).allocateAppWidgetId();
        awm.bindAppWidgetIdIfAllowed(id, new ComponentName(app, widget));
        Geraet.laufen(500);
        return id;
    }

    private String text(int widget, int view) {
        // getViewFor returns the view built from the widget's latest RemoteViews, so text reflects
        // the last update.
        return ((TextView) shadowOf(awm).getViewFor(widget).findViewById(view)).getText().toString();
    }

    private Intent tippen(int widget, int view) {
        shadowOf(awm).getViewFor(widget).findViewById(view).performClick();
        // performClick fires the view's click intent; the Intent comes from the application's
        // queue of started activities.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void wetterOhneOrtFuehrtZurOrtswahl() {
        int id = ablegen(WetterWidget.class);
        // Without a location the widget shows placeholder text and a prompt; a tap opens
        // MainActivity with extra "seite" set to "ort".
        assertEquals(app.getString(R.string.w_temp_leer), text(id, R.id.w_temp));
        assertEquals(app.getString(R.string.w_ort_waehlen), text(id, R.id.w_ort));
        Intent ziel = tippen(id, R.id.w_root);
        assertEquals(MainActivity.class.getName(), ziel.getComponent().getClassName());
        assertEquals("ort", ziel.getStringExtra("seite"));
    }

    @Test
    public void wetterDesGewaehltenOrtsBleibtOhneDienst() {
        // A location chosen by hand is stored before the widget is placed.
        Ortung.manuellSetzen(app, new Ortung.Treffer("Berlin", "Deutschland", 52.52, 13.41));
        int id = ablegen(WetterWidget.class);
        Widgets.aktualisierenSenden(app, WetterWidget.class);
        Geraet.laufen(1500);
        assertEquals("3°", text(id, R.id.w_temp));
        assertEquals("Berlin · Bedeckt", text(id, R.id.w_ort));
        View icon = shadowOf(awm).getViewFor(id).findViewById(R.id.w_icon);
        assertEquals(R.drawable.ic_wetter_bedeckt, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
        // With the service stopped, a new refresh keeps the last temperature instead of clearing
        // it.
        dienst.stoppen();
        Widgets.aktualisierenSenden(app, WetterWidget.class);
        Geraet.laufen(1500);
        assertEquals("3°", text(id, R.id.w_temp));
    }

    @Test
    public void speicherZeigtDieWerteDesGeraets() {
        // Free 16 GB of 64 GB: used 48 GB, 48/64 = 75 %, shown with a decimal comma.
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 16_000_000_000L, 64_000_000_000L);
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        // RAM: 8 << 30 total, 2 << 30 free, so 6 of 8 GB used, 75 %; the bar's progress 750 is
        // that share out of 1000.
        ram.totalMem = 8L << 30;
        ram.availMem = 2L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(ram);
        int id = ablegen(SpeicherWidget.class);
        assertEquals("48,0 / 64 GB · 75 %", text(id, R.id.s_speicher_wert));
        assertEquals("6,0 / 8 GB · 75 %", text(id, R.id.s_ram_wert));
        assertEquals(750, ((ProgressBar) shadowOf(awm).getViewFor(id).findViewById(R.id.s_ram_balken)).getProgress());
        // Tapping the storage widget opens the system settings.
        assertEquals(Settings.ACTION_SETTINGS, tippen(id, R.id.s_root).getAction());
    }

    @Test
    public void shazamOeffnetDieAppOderIhreStoreSeite() throws Exception {
        int id = ablegen(ShazamWidget.class);
        // Before the target package is installed, the button opens the app's store page by URL.
        assertEquals("https://play.google.com/store/apps/details?id=com.shazam.android",
                tippen(id, R.id.sz_knopf).getDataString());
        // After installing Ziele.SHAZAM and refreshing, the same button starts that package
        // directly.
        Geraet.installieren(Ziele.SHAZAM, "Shazam", null, false);
        Widgets.aktualisierenSenden(app, ShazamWidget.class);
        Geraet.laufen(500);
        assertEquals(Ziele.SHAZAM, tippen(id, R.id.sz_knopf).getComponent().getPackageName());
    }

    @Test
    public void zeitplanLaeuftSolangeEinWidgetLiegt() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        int id = ablegen(SpeicherWidget.class);
        // Placing the first widget schedules AktualisierenJob.
        assertEquals(AktualisierenJob.class.getName(),
                jobs.getAllPendingJobs().get(0).getService().getClassName());
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 32_000_000_000L, 64_000_000_000L);
        AktualisierenJob job = Robolectric.buildService(AktualisierenJob.class).create().get();
        // onStartJob returns true while a widget exists and refreshes it: 32 GB free of 64 GB
        // gives "32,0 / 64 GB · 50 %".
        assertTrue(job.onStartJob(null));
        Geraet.laufen(500);
        assertEquals("32,0 / 64 GB · 50 %", text(id, R.id.s_speicher_wert));
        // Deleting the last widget cancels the job; a late onStartJob then returns false.
        new AppWidgetHost(app, 1).deleteAppWidgetId(id);
        Geraet.laufen(200);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(job.onStartJob(null));
    }
}
