/*
 * Draws every home-screen widget of the app from values kept in one shared preferences store and
 * sets their tap targets. alleAktualisieren draws storage, data, tap-button and weather widgets in
 * that order, with weather last because it may go to the network. Weather is drawn from the stored
 * result first, and reloaded from the forecast service only when forced, stale or timestamped in
 * the future. The weather result, the rounded position and the looked-up place name are written to
 * the shared store, so every widget and the app read the same values. A persisted periodic job
 * refreshes the widgets, and each clickable element gets a request code built from its widget id
 * and a slot number.
 */
package de.zalnevex.design;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.StorageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bildschirm-Widgets: Wetter, Datum &amp; Uhr, Geräteverwaltung, Shazam, Datenverbrauch.
 *
 * <p>Hier liegt die Mechanik: Wetterdaten holen, alle Widgets zusammen zeichnen, Berechtigungen
 * und Klickziele. Die Klickziele kommen aus {@link Ziele}.</p>
 */
final class Widgets {

    /** Gemeinsamer Speicher — App und Widgets lesen dieselben Einstellungen. */
    static final String PREFS = "zalnevex";

    /** Standard-Zyklustag des Mobilfunkvertrags. */
    static final int TAG_STANDARD = 1;
    /** Datenlimit des Vertrags ab Werk, in GB. */
    static final float LIMIT_STANDARD = 75f;

    // Schlüssel in den gemeinsamen Einstellungen.
    static final String K_LAT = "lat";
    static final String K_LIMIT = "datenLimitGb";
    static final String K_LON = "lon";
    static final String K_ORT = "ort";
    /**
     * Coordinates where the name in K_ORT was looked up; standortMerken measures the distance from
     * them to decide whether to look the name up again.
     */
    static final String K_ORT_LAT = "ortLat";
    static final String K_ORT_LON = "ortLon";
    static final String K_STANDORT = "standortAn";
    static final String K_TAG = "zyklusTag";
    /**
     * The K_W_ entries are written together by wetterLaden and read by wetterViews. K_W_ZEIT holds
     * the fetch time in epoch milliseconds for the age check.
     */
    static final String K_W_CODE = "wCode";
    static final String K_W_TAG = "wTag";
    static final String K_W_TEMP = "wTemp";
    static final String K_W_ZEIT = "wZeit";
    /** Adresse des Wetterdienstes fuer Vorhersage und Ortssuche; ohne Eintrag die Hosts von Open-Meteo. */
    static final String K_DIENST = "wetterDienst";

    /** Wie oft das Hintergrundwerk die Widgets auffrischt. */
    private static final long HALBE_STUNDE = 30 * 60_000L;
    /** Wetter darf so alt sein, ohne dass ein Widget von sich aus neu lädt. */
    private static final long WETTER_MIN_ALTER = 25 * 60_000L;
    /**
     * The same id is used to look up, schedule and cancel the periodic job, so all three calls
     * always refer to one job.
     */
    private static final int JOB_PERIODISCH = 4711;

    private static final int SZ_KARTE_DP = 100;

    /**
     * Broadcast by aktualisierenSenden to each widget provider class to ask it to redraw.
     */
    static final String ACTION_AKTUALISIEREN = "de.zalnevex.design.action.AKTUALISIEREN";

    // Deutsches Format für Zahlen und Ortsnamen.
    static final Locale DE = Locale.GERMANY;

    /**
     * Only static members, so no instances.
     */
    private Widgets() { }

    // --- Speicher ---------------------------------------------------------------------------

    /** Alle von Widgets und App gemeinsam gelesenen Einstellungen stehen in einem Speicher. */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Basisadresse des Wetterdienstes, sonst der angegebene Open-Meteo-Host. */
    static String dienst(Context c, String host) {
        return prefs(c).getString(K_DIENST, "https://" + host);
    }

    // --- alle Widgets auf einmal ------------------------------------------------------------

    /** Ob überhaupt ein Widget auf dem Schreibtisch liegt. */
    static boolean irgendeinWidget(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // Returns on the first provider class that has at least one placed widget id.
        for (Class<?> w : PROVIDER) {
            if (mgr.getAppWidgetIds(new ComponentName(c, w)).length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * wetterSofort is passed through to wetterZeichnen and forces a network load regardless of the
     * age of the stored weather.
     */
    static void alleAktualisieren(Context c, boolean wetterSofort) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] wetter = mgr.getAppWidgetIds(new ComponentName(c, WetterWidget.class));
        int[] speicher = mgr.getAppWidgetIds(new ComponentName(c, SpeicherWidget.class));
        if (speicher.length > 0) {
            speicherZeichnen(c, mgr, speicher);
        }
        // Called without an id check here, unlike the other widget kinds.
        Ausgabe.datenZeichnen(c, mgr);
        int[] shazam = mgr.getAppWidgetIds(new ComponentName(c, ShazamWidget.class));
        if (shazam.length > 0) {
            shazamZeichnen(c, mgr, shazam);
        }
        // Wetter zuletzt, weil es womöglich erst aus dem Netz geladen wird.
        if (wetter.length > 0) {
            wetterZeichnen(c, mgr, wetter, wetterSofort);
        }
    }

    static void aktualisierenSenden(Context c) {
        // Sends one broadcast per provider class in PROVIDER.
        for (Class<?> w : PROVIDER) {
            aktualisierenSenden(c, w);
        }
    }

    /** Schickt der Widget-Klasse die Aufforderung zum Aktualisieren. */
    static void aktualisierenSenden(Context c, Class<?> klasse) {
        c.sendBroadcast(new Intent(c, klasse).setAction(ACTION_AKTUALISIEREN));
    }

    /**
     * Filled once from Ausgabe.widgets() when the class is initialised; irgendeinWidget and
     * aktualisierenSenden both iterate it.
     */
    private static final Class<?>[] PROVIDER = Ausgabe.widgets();

    // --- periodische Aktualisierung ----------------------------------------------------------

    /** Plant das periodische Auffrischen der Widgets im Hintergrund. */
    static void zeitplanStarten(Context c) {
        JobScheduler sched = c.getSystemService(JobScheduler.class);
        // A pending job with this id means it is already scheduled, so scheduling is skipped and
        // the running period is kept.
        if (sched == null || sched.getPendingJob(JOB_PERIODISCH) != null) {
            return;   // schon geplant — nicht bei jedem Start neu einplanen
        }
        // Runs every 30 minutes with a 10-minute flex window at the end of each period, and
        // setPersisted keeps the job across reboots.
        JobInfo job = new JobInfo.Builder(JOB_PERIODISCH, new ComponentName(c, AktualisierenJob.class))
                .setPeriodic(HALBE_STUNDE, 10 * 60_000L)
                .setPersisted(true)
                .build();
        sched.schedule(job);
    }

    /** Stoppt das Hintergrundwerk, sobald kein Widget mehr liegt. */
    static void zeitplanStoppenWennLeer(Context c) {
        // The job is cancelled only when no provider class has a placed widget left.
        if (irgendeinWidget(c)) {
            return;
        }
        JobScheduler sched = c.getSystemService(JobScheduler.class);
        if (sched != null) {
            sched.cancel(JOB_PERIODISCH);
        }
    }

    // --- Klicks ------------------------------------------------------------------------------

    /** Jedes klickbare Element trägt seinen eigenen Zielcode, dadurch bleibt das Ziel erhalten. */
    private static final int SLOT_WETTER = 1, SLOT_UHR = 2, SLOT_DATUM = 3, SLOT_SPEICHER = 4,
            SLOT_OPTIMIEREN = 5, SLOT_SPEICHER_WERTE = 6, SLOT_SHAZAM = 8;
    static final int SLOT_DATEN = 7;

    static int code(int appWidgetId, int slot) {
        // Slots are 1 to 8, all below 16, so every pair of widget id and slot gives a distinct
        // code. For example, id 5 and slot 3 give 83.
        return appWidgetId * 16 + slot;
    }

    static PendingIntent oeffnenPI(Context c, Intent ziel, int code) {
        // The request code keeps one PendingIntent per element apart from the others.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code, and
        // FLAG_IMMUTABLE stops the receiving side from changing it.
        return PendingIntent.getActivity(c, code, ziel,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Intent appIntent(Context c) {
        return new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static void anwenden(AppWidgetManager mgr, int[] ids, RemoteViews basis, Klicks klicks) {
        for (int id : ids) {
            // Each widget id gets its own copy, so the click targets set for one id never end up
            // in the base view or in another widget.
            RemoteViews views = new RemoteViews(basis);
            klicks.setzen(views, id);
            mgr.updateAppWidget(id, views);
        }
    }

    /** Setzt für jede benötigte Widget-ID die Klickziele in eine Kopie der Grundansicht. */
    interface Klicks {
        /**
         * Called once for each widget id, with that id's copy of the base view.
         */
        void setzen(RemoteViews views, int appWidgetId);
    }

    // --- Wetter ------------------------------------------------------------------------------

    static void wetterZeichnen(Context c, AppWidgetManager mgr, int[] ids, boolean sofort) {
        // Erst das Gespeicherte zeigen, dann ggf. nachladen — schlägt das fehl, bleibt es stehen.
        wetterAnwenden(c, mgr, ids);
        // Without a stored time the default 0 gives a huge age, so the first call always loads. A
        // negative age, after the clock was set back, also forces a load.
        long alter = System.currentTimeMillis() - prefs(c).getLong(K_W_ZEIT, 0);
        // For example, weather fetched 20 minutes ago gives 1,200,000 ms, which is not above
        // 1,500,000, so without sofort nothing is loaded.
        if (sofort || alter > WETTER_MIN_ALTER || alter < 0) {
            // Redraws only after a successful load; on failure the weather already drawn stays.
            if (wetterLaden(c)) {
                wetterAnwenden(c, mgr, ids);
            }
        }
    }

    private static RemoteViews wetterViews(Context c) {
        SharedPreferences p = prefs(c);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_wetter);
        String ort = ortName(c);
        // Before the first successful load only the placeholder temperature and the place name are
        // set, and no icon.
        if (!p.contains(K_W_CODE)) {
            v.setTextViewText(R.id.w_temp, c.getString(R.string.w_temp_leer));
            v.setTextViewText(R.id.w_ort, ort);
            return v;
        }
        int code = p.getInt(K_W_CODE, -1);
        boolean tag = p.getBoolean(K_W_TAG, true);
        // Math.round rounds half up: 2.5 becomes 3 and -0.4 becomes 0.
        int temp = Math.round(p.getFloat(K_W_TEMP, 0));
        v.setTextViewText(R.id.w_temp, c.getString(R.string.w_temp, temp));
        v.setImageViewResource(R.id.w_icon, wetterIcon(code, tag));
        v.setTextViewText(R.id.w_ort,
                c.getString(R.string.w_ort_zustand, ort, c.getString(wetterText(code))));
        return v;
    }

    private static void wetterAnwenden(Context c, AppWidgetManager mgr, int[] ids) {
        // Ohne Ort führt das Tippen in die App zur Ortswahl, sonst zum Wetter.
        Intent ziel = !Ortung.hatOrt(c) ? appIntent(c).putExtra("seite", "ort") : Ziele.wetter(c);
        Intent uhr = Ziele.uhr(c);
        Intent kalender = Ziele.kalender(c);
        anwenden(mgr, ids, wetterViews(c), (v, id) -> {
            // Root, icon, temperature and place all use one PendingIntent.
            PendingIntent klick = oeffnenPI(c, ziel, code(id, SLOT_WETTER));
            v.setOnClickPendingIntent(R.id.w_root, klick);
            v.setOnClickPendingIntent(R.id.w_icon, klick);
            v.setOnClickPendingIntent(R.id.w_temp, klick);
            v.setOnClickPendingIntent(R.id.w_ort, klick);
            // When Ziele.uhr or Ziele.kalender returns null, clock and date fall back to the
            // weather target.
            v.setOnClickPendingIntent(R.id.w_uhr,
                    uhr != null ? oeffnenPI(c, uhr, code(id, SLOT_UHR)) : klick);
            v.setOnClickPendingIntent(R.id.w_datum,
                    kalender != null ? oeffnenPI(c, kalender, code(id, SLOT_DATUM)) : klick);
        });
    }

    /**
     * Der Name des Standorts für das Widget, je nach gewähltem Ortsmodus.
     */
    static String ortName(Context c) {
        SharedPreferences p = prefs(c);

        // Automatischer Standort: den nachgeschlagenen Ortsnamen zeigen, sonst „hier".
        String modus = Ortung.modus(c);
        // The looked-up name is used only in automatic mode with location permission; an empty
        // name counts as missing.
        if (Ortung.MODUS_AUTO.equals(modus) && Ortung.erlaubt(c)) {
            String gesucht = p.getString(K_ORT, null);
            if (gesucht != null && !gesucht.isEmpty()) {
                return gesucht;
            }
            return c.getString(R.string.w_ort_hier);
        }

        // Von Hand gewählter Ort.
        if (!Ortung.MODUS_STANDARD.equals(modus)) {
            String wahl = p.getString(Ortung.K_M_NAME, null);
            if (wahl != null && !wahl.isEmpty()) {
                return wahl;
            }
        }
        // Ohne Standardort muss der Nutzer erst einen Ort wählen.
        if (Ausgabe.STANDARD_ORT == null) {
            return c.getString(R.string.w_ort_waehlen);
        }
        return c.getString(R.string.w_ort_standard);
    }

    /**
     * Maps a stored weather code to a text resource by ranges: 63 gives rain, 85 and 86 give snow
     * like 71 to 77, and -1, 4 or any other uncovered value gives the unknown text.
     */
    static int wetterText(int code) {
        if (code == 0)                           return R.string.wz_klar;
        if (code == 1)                           return R.string.wz_heiter;
        if (code == 2)                           return R.string.wz_wolkig;
        if (code == 3)                           return R.string.wz_bedeckt;
        if (code == 45 || code == 48)            return R.string.wz_nebel;
        if (code >= 51 && code <= 57)            return R.string.wz_niesel;
        if (code >= 61 && code <= 67)            return R.string.wz_regen;
        if (code >= 71 && code <= 77)            return R.string.wz_schnee;
        if (code >= 80 && code <= 82)            return R.string.wz_schauer;
        if (code == 85 || code == 86)            return R.string.wz_schnee;
        if (code >= 95 && code <= 99)            return R.string.wz_gewitter;
        return R.string.wz_unbekannt;
    }

    /**
     * Only codes 0, 1 and 2 depend on the day flag. Code 3 and every code not covered above get
     * the overcast icon, and code 81 gets the rain icon like 51 to 67.
     */
    static int wetterIcon(int code, boolean tag) {
        if (code == 0)                           return tag ? R.drawable.ic_wetter_klar_tag : R.drawable.ic_wetter_klar_nacht;
        if (code == 1 || code == 2)              return tag ? R.drawable.ic_wetter_wolkig_tag : R.drawable.ic_wetter_wolkig_nacht;
        if (code == 45 || code == 48)            return R.drawable.ic_wetter_nebel;
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82))
                                                 return R.drawable.ic_wetter_regen;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86)
                                                 return R.drawable.ic_wetter_schnee;
        if (code >= 95 && code <= 99)            return R.drawable.ic_wetter_gewitter;
        return R.drawable.ic_wetter_bedeckt;
    }

    /**
     * Fragt Temperatur und Wetterlage beim offenen Wetterdienst Open-Meteo an — ohne
     * Anmeldung. Das Ergebnis wird gespeichert und von allen Wetter-Widgets gemeinsam genutzt.
     */
    static boolean wetterLaden(Context c) {
        // Without coordinates nothing is requested and the stored weather stays unchanged.
        double[] standort = koordinaten(c);
        if (standort == null) {
            return false;
        }
        // Locale.US forces a decimal point in the query, and two decimals round the position:
        // 52.5167 is sent as 52.52.
        String url = dienst(c, "api.open-meteo.com") + String.format(Locale.US,
                "/v1/forecast?latitude=%.2f&longitude=%.2f"
                + "&current=temperature_2m,weather_code,is_day&timezone=auto",
                standort[0], standort[1]);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            // Connecting and reading each give up after 8 seconds, and the IOException ends in the
            // false branch.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "Zalnevex-Widget/1.3");
            // Any status other than 200 returns false without touching the stored values.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            String json;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Höchstens etwa 64 KB lesen.
                for (int n; (n = in.read(buf)) > 0 && out.size() < 65536; ) {
                    out.write(buf, 0, n);
                }
                json = out.toString(StandardCharsets.UTF_8.name());
            }
            // A missing "current" object or field throws JSONException, which the catch turns into
            // false.
            JSONObject current = new JSONObject(json).getJSONObject("current");
            // All four values are written in one edit, so the timestamp only ever moves forward
            // together with a complete result.
            prefs(c).edit()
                    .putFloat(K_W_TEMP, (float) current.getDouble("temperature_2m"))
                    .putInt(K_W_CODE, current.getInt("weather_code"))
                    .putBoolean(K_W_TAG, current.optInt("is_day", 1) == 1)
                    .putLong(K_W_ZEIT, System.currentTimeMillis())
                    .apply();
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        } finally {
            // Runs on every exit path, including the early returns above.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Koordinaten nach der gewählten Quelle, siehe {@link Ortung#koordinaten}.
     */
    static double[] koordinaten(Context c) {
        return Ortung.koordinaten(c);
    }

    /** Der letzte bekannte Standort. */
    static Location letzterStandort(Context c) {
        return Ortung.letzterStandort(c);
    }

    /**
     * Hält den gemerkten Standort aktuell. Der Ort-Name wird nur nachgeschlagen, wenn man sich
     * weit genug vom zuletzt benannten Ort entfernt hat.
     */
    static void standortMerken(Context c, Location loc) {
        SharedPreferences p = prefs(c);
        // The rounded position is stored on every call, even when the place name is kept.
        p.edit().putFloat(K_LAT, (float) Ortung.runden(loc.getLatitude()))
                  .putFloat(K_LON, (float) Ortung.runden(loc.getLongitude()))
                  .apply();

        float[] weg = new float[1];
        // Unter 1500 m vom benannten Ort bleibt der Name stehen.
        boolean near = p.contains(K_ORT) && p.contains(K_ORT_LAT);
        if (near) {
            // For example, 1,200 m from the named point keeps the name, and 2,000 m triggers a new
            // lookup.
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                    p.getFloat(K_ORT_LAT, 0), p.getFloat(K_ORT_LON, 0), weg);
            near = weg[0] < 1500;
        }
        if (near) {
            return;
        }
        // May block for up to 6 seconds on newer Android versions; a null result leaves the old
        // name and its coordinates stored.
        String name = ortSuchen(c, loc.getLatitude(), loc.getLongitude());
        if (name != null) {
            // The unrounded coordinates are stored with the name and serve as the reference point
            // for the next distance check.
            p.edit().putString(K_ORT, name)
                    .putFloat(K_ORT_LAT, (float) loc.getLatitude())
                    .putFloat(K_ORT_LON, (float) loc.getLongitude())
                    .apply();
        }
    }

    private static String ortSuchen(Context c, double lat, double lon) {
        // Without a geocoder backend on the device, no name is returned.
        if (!Geocoder.isPresent()) {
            return null;
        }
        Geocoder gc = new Geocoder(c, DE);
        try {
            List<Address> treffer;
            // From API 33 the lookup is asynchronous. The latch makes this thread wait for either
            // callback, and onError leaves the reference null.
            if (Build.VERSION.SDK_INT >= 33) {
                AtomicReference<List<Address>> erg = new AtomicReference<>();
                CountDownLatch warten = new CountDownLatch(1);
                gc.getFromLocation(lat, lon, 1, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> adressen) {
                        erg.set(adressen);
                        warten.countDown();
                    }
                    @Override public void onError(String fehler) {
                        warten.countDown();
                    }
                });
                // When the 6 seconds pass without a callback, the lookup counts as failed.
                treffer = warten.await(6, TimeUnit.SECONDS) ? erg.get() : null;
            } else {
                treffer = geocodeAlt(gc, lat, lon);
            }
            if (treffer == null || treffer.isEmpty()) {
                return null;
            }
            Address a = treffer.get(0);
            String stadt = a.getLocality();
            String bezirk = a.getSubLocality();
            // A locality "Berlin" with sublocality "Mitte" gives "Berlin-Mitte". Otherwise the
            // locality, then the sublocality, then the sub-admin area is used, which may still be
            // null.
            if (stadt != null && bezirk != null && !bezirk.equals(stadt)) {
                return stadt + "-" + bezirk;
            }
            return stadt != null ? stadt : bezirk != null ? bezirk : a.getSubAdminArea();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Synchrone Ortssuche für Android vor Version 13. */
    @SuppressWarnings("deprecation")
    private static List<Address> geocodeAlt(Geocoder gc, double lat, double lon) throws IOException {
        // Blocking variant, deprecated from API 33 and used only on older versions.
        return gc.getFromLocation(lat, lon, 1);
    }

    // --- Speicherwerkzeug --------------------------------------------------------------------

    /** Zeichnet Fest- und Arbeitsspeicher in die Speicher-Widgets. */
    static void speicherZeichnen(Context c, AppWidgetManager mgr, int[] ids) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_speicher);

        long gesamt, frei;
        try {
            // If the stats manager is missing (NullPointerException) or the call fails, the catch
            // falls back to StatFs on the data directory.
            StorageStatsManager sm = c.getSystemService(StorageStatsManager.class);
            gesamt = sm.getTotalBytes(StorageManager.UUID_DEFAULT);
            frei = sm.getFreeBytes(StorageManager.UUID_DEFAULT);
        } catch (IOException | RuntimeException e) {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            gesamt = fs.getTotalBytes();
            frei = fs.getAvailableBytes();
        }
        // Clamped so that free space above the total never shows as negative use.
        long belegt = Math.max(0, gesamt - frei);
        // For 64e9 bytes total and 16e9 free, 48e9 are used, which gives 75 percent.
        int prozent = gesamt > 0 ? (int) Math.round(belegt * 100.0 / gesamt) : 0;
        v.setTextViewText(R.id.s_speicher_wert,
                c.getString(R.string.s_wert, zahl(belegt / 1e9, 1), ganz(gesamt / 1e9), prozent));
        v.setProgressBar(R.id.s_speicher_balken, 1000, balken(belegt, gesamt), false);

        ActivityManager am = c.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long ram = Math.max(0, mi.totalMem - mi.availMem);
        // Total RAM is rounded up to whole units, so 7.6 is shown as 8.
        double ramGb = Math.ceil(mi.totalMem / 1073741824.0);
        int ramProzent = mi.totalMem > 0 ? (int) Math.round(ram * 100.0 / mi.totalMem) : 0;
        v.setTextViewText(R.id.s_ram_wert,
                c.getString(R.string.s_wert, zahl(ram / 1073741824.0, 1), ganz(ramGb), ramProzent));
        v.setProgressBar(R.id.s_ram_balken, 1000, balken(ram, mi.totalMem), false);

        Intent ziel = Ziele.geraetewartung(c);
        // All three elements open the same target but use different slots, so each keeps its own
        // PendingIntent.
        anwenden(mgr, ids, v, (x, id) -> {
            x.setOnClickPendingIntent(R.id.s_root, oeffnenPI(c, ziel, code(id, SLOT_SPEICHER)));
            x.setOnClickPendingIntent(R.id.s_werte, oeffnenPI(c, ziel, code(id, SLOT_SPEICHER_WERTE)));
            x.setOnClickPendingIntent(R.id.s_optimieren, oeffnenPI(c, ziel, code(id, SLOT_OPTIMIEREN)));
        });
    }

    /**
     * Ob die App die Erlaubnis „Nutzungsdaten" hat.
     */
    static boolean nutzungErlaubt(Context c) {
        AppOpsManager aom = c.getSystemService(AppOpsManager.class);
        // Without the service, the permission counts as not granted.
        if (aom == null) {
            return false;
        }
        int modus = aom.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), c.getPackageName());
        // In default mode the app op decides nothing, so the result of the manifest permission
        // check is used.
        if (modus == AppOpsManager.MODE_DEFAULT) {
            return c.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return modus == AppOpsManager.MODE_ALLOWED;
    }

    /** Füllstand in Tausendsteln; ein belegter Wert zeigt mindestens 30, damit er sichtbar bleibt. */
    static int balken(long teil, long ganz) {
        // Zero or negative values give an empty bar, which also prevents division by zero.
        if (ganz <= 0 || teil <= 0) {
            return 0;
        }
        // 5 of 1000 rounds to 5 and is raised to 30, and a part larger than the whole is capped at
        // 1000.
        int tausendstel = (int) Math.min(1000, Math.round(teil * 1000.0 / ganz));
        return Math.max(tausendstel, 30);
    }

    static String zahl(double wert, int kommastellen) {
        // German locale gives a decimal comma: 12.34 with one decimal becomes "12,3".
        return String.format(DE, "%." + kommastellen + "f", wert);
    }

    static String ganz(double wert) {
        // Rounds half up to a whole number, so 63.9 becomes "64".
        return String.format(DE, "%d", Math.round(wert));
    }

    static String zahlFlex(double wert) {
        // German grouping with at most two decimals: 1234.5 becomes "1.234,5".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(DE)).format(wert);
    }

    // --- Shazam ------------------------------------------------------------------------------

    /**
     * Setzt in jedem Shazam-Widget das passende Layout und das Ziel des Tippens.
     */
    static void shazamZeichnen(Context c, AppWidgetManager mgr, int[] ids) {
        Intent ziel = Ziele.shazam(c);
        for (int id : ids) {
            // The click target is built per widget id and shared by every layout of that widget.
            PendingIntent klick = oeffnenPI(c, ziel, code(id, SLOT_SHAZAM));
            RemoteViews v;
            // From API 31 the map keys are sizes in dp, and the launcher shows the layout that
            // fits the current widget size.
            if (Build.VERSION.SDK_INT >= 31) {
                // Ab Android 12 wählt der Schreibtisch selbst das Layout, das zur Größe passt.
                Map<SizeF, RemoteViews> groessen = new HashMap<>();
                groessen.put(new SizeF(40f, 40f), shazamLayout(c, R.layout.widget_shazam_klein, klick));
                groessen.put(new SizeF(100f, 40f), shazamLayout(c, R.layout.widget_shazam_zeile, klick));
                groessen.put(new SizeF(100f, 100f), shazamLayout(c, R.layout.widget_shazam, klick));
                v = new RemoteViews(groessen);
            } else {
                // Ältere Versionen: Layout nach der gemeldeten Größe wählen.
                Bundle opt = mgr.getAppWidgetOptions(id);
                // Defaults of 100 apply when the launcher reports no size. A width of 80 gives the
                // small layout, and width 120 with height 60 gives the row layout.
                int b = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
                int h = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
                v = shazamLayout(c, b < 100 ? R.layout.widget_shazam_klein
                        : h < 100 ? R.layout.widget_shazam_zeile : R.layout.widget_shazam, klick);
            }
            // Each widget is updated on its own, because its PendingIntent carries its own request
            // code.
            mgr.updateAppWidget(id, v);
        }
    }

    private static RemoteViews shazamLayout(Context c, int layout, PendingIntent klick) {
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);
        // Root and button both fire the same intent, so a tap anywhere on the widget opens the
        // target.
        v.setOnClickPendingIntent(R.id.sz_root, klick);
        v.setOnClickPendingIntent(R.id.sz_knopf, klick);
        return v;
    }

}
