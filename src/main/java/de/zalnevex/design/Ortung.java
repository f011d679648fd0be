/*
 * Resolves the place the widget shows from three sources kept in the widget preferences: the
 * device's own location, a place the user picked, or the fixed default `Ausgabe.STANDARD_ORT`.
 * `modus` reads the stored mode and derives one from the older `Widgets.K_STANDORT` switch when
 * none is stored. `automatischSetzen` and `manuellSetzen` write the mode together with that switch
 * and set `Widgets.K_W_ZEIT` to 0. `koordinaten` tries the sources in order (device location,
 * picked place, default) and rounds the result to two decimals, while `hatOrt` answers the same
 * question without touching the location service. `aktuell` blocks while it asks providers for a
 * fresh fix, and `suchen` turns a typed name into `Treffer` candidates for `manuellSetzen`.
 */
package de.zalnevex.design;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Der Standort fuer das Widget: automatisch ermittelt, manuell gewaehlt
 * oder der feste Standard-Ort (STANDARD_ORT).
 */
final class Ortung {

    /** Schluessel in den Widget-Einstellungen. */
    static final String K_MODUS = "ortModus";
    /**
     * Whether `K_M_LAT` is present is the only test for "a place was picked", in
     * `automatischSetzen`, `hatOrt` and `koordinaten` alike.
     */
    static final String K_M_LAT = "mLat";
    static final String K_M_LON = "mLon";
    static final String K_M_NAME = "mName";

    /**
     * Any stored string other than these three skips both the device and the picked-place branches
     * of `koordinaten`, leaving only the default.
     */
    static final String MODUS_AUTO = "auto";
    static final String MODUS_STANDARD = "standard";
    static final String MODUS_MANUELL = "manuell";

    private Ortung() {}

    /**
     * Every location read in this class is gated on the coarse permission alone.
     */
    static boolean erlaubt(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Welcher Modus gilt. Ohne gesetzten Modus entscheidet der Schalter "standortAn". */
    static String modus(Context context) {
        SharedPreferences prefs = Widgets.prefs(context);
        String gesetzt = prefs.getString(K_MODUS, null);
        if (gesetzt != null) return gesetzt;
        // With no stored mode, `true` maps to auto, and `false` or a missing switch maps to
        // standard.
        return prefs.getBoolean(Widgets.K_STANDORT, false) ? MODUS_AUTO : MODUS_STANDARD;
    }

    /** Folgt das Widget dem Standort. Die Erlaubnis wird dabei immer gleich mitgeprueft. */
    static boolean automatisch(Context context) {
        // A stored auto mode still gives false once the permission has been revoked.
        return MODUS_AUTO.equals(modus(context)) && erlaubt(context);
    }

    /** Schaltet die Automatik, ohne einen gewaehlten Ort anzutasten. */
    static void automatischSetzen(Context context, boolean an) {
        // All changes go through one editor and are committed together by `apply()`, which writes
        // asynchronously.
        SharedPreferences.Editor e = Widgets.prefs(context).edit()
                .putBoolean(Widgets.K_STANDORT, an)
                .putLong(Widgets.K_W_ZEIT, 0);
        // The test below reads the stored preferences, not the edits still pending in `e`.
        if (an) {
            e.putString(K_MODUS, MODUS_AUTO);
        } else {
            // Ohne gemerkten Ort gilt der Standard.
            e.putString(K_MODUS, Widgets.prefs(context).contains(K_M_LAT)
                    ? MODUS_MANUELL : MODUS_STANDARD);
        }
        e.apply();
    }

    /** Merkt einen gewaehlten Ort und schaltet die Automatik aus. */
    static void manuellSetzen(Context context, Treffer town) {
        // Coordinates are rounded before the float cast, so 52.5163 is stored as 52.52; `zusatz`
        // is not stored.
        Widgets.prefs(context).edit()
                .putString(K_MODUS, MODUS_MANUELL)
                .putBoolean(Widgets.K_STANDORT, false)
                .putFloat(K_M_LAT, (float) runden(town.lat))
                .putFloat(K_M_LON, (float) runden(town.lon))
                .putString(K_M_NAME, town.name)
                .putLong(Widgets.K_W_ZEIT, 0)
                .apply();
    }

    /**
     * Mirrors the order used by `koordinaten` but queries no provider, so it is cheap enough to
     * call before deciding whether to show anything.
     */
    static boolean hatOrt(Context ctx) {
        SharedPreferences p = Widgets.prefs(ctx);
        String modus = modus(ctx);
        // Der genaue Standort zaehlt nur, solange die Erlaubnis noch besteht;
        // wird sie entzogen, faellt das Widget auf den gewaehlten Ort zurueck.
        if (MODUS_AUTO.equals(modus) && erlaubt(ctx)
                && p.contains(Widgets.K_LAT)) return true;
        // This also accepts a picked place in auto mode, even when the permission is missing.
        if (!MODUS_STANDARD.equals(modus) && p.contains(K_M_LAT)) return true;
        // Auto mode with permission counts as having a place even before any fix has been saved.
        return Ausgabe.STANDARD_ORT != null
                || MODUS_AUTO.equals(modus) && erlaubt(ctx);
    }

    /**
     * Koordinaten des Ortes, bereits auf zwei Nachkommastellen gerundet;
     * null, wenn es keinen Ort gibt.
     */
    static double[] koordinaten(Context ctx) {
        SharedPreferences p = Widgets.prefs(ctx);
        String modus = modus(ctx);
        if (MODUS_AUTO.equals(modus) && erlaubt(ctx)) {
            // The last known fix is passed to `Widgets.standortMerken` before `K_LAT` and `K_LON`
            // are read, and both keys must exist for them to be used.
            Location letzter = letzterStandort(ctx);
            if (letzter != null) Widgets.standortMerken(ctx, letzter);
            if (p.contains(Widgets.K_LAT) && p.contains(Widgets.K_LON))
                return new double[]{runden(p.getFloat(Widgets.K_LAT, 0)),
                        runden(p.getFloat(Widgets.K_LON, 0))};
        }
        // Auto mode reaches this branch when the permission is missing or no coordinates are
        // stored, so it falls back to the picked place.
        if ((MODUS_MANUELL.equals(modus) || MODUS_AUTO.equals(modus))
                && p.contains(K_M_LAT))
            return new double[]{runden(p.getFloat(K_M_LAT, 0)),
                    runden(p.getFloat(K_M_LON, 0))};
        if (Ausgabe.STANDARD_ORT != null)
            return new double[]{runden(Ausgabe.STANDARD_ORT[0]), runden(Ausgabe.STANDARD_ORT[1])};
        // This null happens only with no default and no usable stored place.
        return null;
    }

    /**
     * Rounds half up: 8.6749 becomes 867.49, which rounds to 867 and gives 8.67; -0.125 becomes
     * -12.5, which `Math.round` turns into -12, giving -0.12.
     */
    static double runden(double grad) {
        return Math.round(grad * 100) / 100.0;
    }

    /** Der juengste vorhandene Fix, ganz ohne den Empfaenger zu wecken. */
    static Location letzterStandort(Context ctx) {
        if (!erlaubt(ctx)) return null;
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        if (lm == null) return null;
        Location neueste = null;
        try {
            // Only enabled providers are read, and the fix with the latest `getTime()` wins.
            for (String name : lm.getProviders(true)) {
                Location fix = lm.getLastKnownLocation(name);
                if (fix != null && (neueste == null
                        || fix.getTime() > neueste.getTime()))
                    neueste = fix;
            }
        } catch (SecurityException | IllegalArgumentException ignoriert) {
            // Any exception discards the fixes already collected.
            return null;
        }
        return neueste;
    }

    /**
     * Ein frischer Fix. Der Netzwerkfix wird vor GPS versucht; gelingt keiner,
     * gilt der juengste bekannte.
     */
    static Location aktuell(Context ctx) {
        if (!erlaubt(ctx)) return null;
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        if (lm == null) return null;
        List<String> anbieter = new ArrayList<>();
        // The fused provider constant exists from API 31 on; the order tried is fused, then
        // network, then GPS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            anbieter.add(LocationManager.FUSED_PROVIDER);
        anbieter.add(LocationManager.NETWORK_PROVIDER);
        anbieter.add(LocationManager.GPS_PROVIDER);
        for (String name : anbieter) {
            try {
                // Providers that are absent or switched off are skipped rather than asked.
                if (!lm.getAllProviders().contains(name)) continue;
                if (!lm.isProviderEnabled(name)) continue;
            } catch (IllegalArgumentException ignoriert) { continue; }
            // Each call blocks for up to 8 or 12 seconds, so a full pass can block the calling
            // thread for up to 28 seconds.
            Location fix = einmal(lm, name, name.equals(LocationManager.GPS_PROVIDER) ? 12 : 8);
            if (fix != null) return fix;
        }
        return letzterStandort(ctx);
    }

    private static Location einmal(LocationManager lm, String provider, int sekunden) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AtomicReference<Location> fix = new AtomicReference<>();
            CountDownLatch warten = new CountDownLatch(1);
            CancellationSignal abbruch = new CancellationSignal();
            try {
                // `Runnable::run` runs the callback on whatever thread delivers it, and the
                // `AtomicReference` and latch hand the result to the waiting thread; the delivered
                // location may be null.
                lm.getCurrentLocation(provider, abbruch,
                        Runnable::run, neu -> {
                            fix.set(neu);
                            warten.countDown();
                        });
                // On timeout the request is cancelled so that no late callback arrives.
                if (!warten.await(sekunden, TimeUnit.SECONDS)) {
                    abbruch.cancel();
                    return null;
                }
            } catch (SecurityException | IllegalArgumentException ignoriert) {
                return null;
            } catch (InterruptedException ignoriert) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return null;
            }
            return fix.get();
        }
        // Below API 30 there is no one-shot request, so only the provider's cached fix is
        // returned.
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException ignoriert) {
            return null;
        }
    }

    /** Ein Treffer der Ortssuche. */
    static final class Treffer {
        final String name;
        /**
         * Region and country text built by `suchen`, which may be empty; `lat` and `lon` are kept
         * unrounded as the service returned them.
         */
        final String zusatz;
        final double lat;
        final double lon;

        Treffer(String name, String zusatz, double lat, double lon) {
            this.name = name;
            this.zusatz = zusatz;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * Fragt die Open-Meteo-Geocoding-API. Liefert bei einem Fehlschlag null,
     * bei weniger als zwei Zeichen eine leere Liste.
     */
    static List<Treffer> suchen(Context context, String name) {
        String gesucht = name.trim();
        List<Treffer> treffer = new ArrayList<>();
        // Names shorter than two characters after trimming give an empty list without any network
        // call.
        if (gesucht.length() < 2) return treffer;
        HttpURLConnection conn = null;
        try {
            // Asks for up to 8 results with German names, and the encoding turns "Bad Tölz" into
            // "Bad+T%C3%B6lz".
            URL url = URI.create(Widgets.dienst(context, "geocoding-api.open-meteo.com") + "/v1/search"
                    + "?count=8&language=de&format=json"
                    + "&name=" + URLEncoder.encode(gesucht, StandardCharsets.UTF_8.name()))
                    .toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // A status other than 200 gives null, which callers can tell apart from an empty list
            // meaning "nothing found".
            if (conn.getResponseCode() != 200) return null;

            String antwort;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] puffer = new byte[4096];
                int n; // Antwort auf 256 KiB begrenzt
                // The size is checked before each write, so up to 4095 bytes past 256 KiB can be
                // kept; a cut-off body then fails to parse and the method returns null.
                while ((n = in.read(puffer)) > 0 && out.size() < 256 * 1024)
                    out.write(puffer, 0, n);
                antwort = out.toString(StandardCharsets.UTF_8.name());
            }

            JSONArray results = new JSONObject(antwort).optJSONArray("results");
            // A response without a `results` array means no hits and returns an empty list.
            if (results == null) return treffer; // kein Treffer ist eine Antwort
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                StringBuilder zusatz = new StringBuilder();
                String region = r.optString("admin1", "");
                String land = r.optString("country", "");
                // The region is dropped when it equals the place name, so
                // Berlin/Berlin/Deutschland gives "Deutschland" and München/Bayern/Deutschland
                // gives "Bayern, Deutschland".
                if (!region.isEmpty() && !region.equals(r.optString("name")))
                    zusatz.append(region);
                if (!land.isEmpty()) {
                    if (zusatz.length() > 0) zusatz.append(", ");
                    zusatz.append(land);
                }
                // A hit missing its name or coordinates throws `JSONException`, and the whole
                // search then returns null.
                treffer.add(new Treffer(r.getString("name"), zusatz.toString(),
                        r.getDouble("latitude"), r.getDouble("longitude")));
            }
            return treffer;
        } catch (IOException | JSONException | RuntimeException e) {
            return null; // Netz weg, API-Fehler, Antwort in anderer Form
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) conn.disconnect();
        }
    }

    /** Koordinaten als deutscher Text. */
    static String koordText(double lat, double lon) {
        // German locale gives decimal commas and O for east: (48.137, -11.576) becomes "48,14° N,
        // 11,58° W".
        return String.format(Locale.GERMANY, "%.2f° %s, %.2f° %s",
                Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "O");
    }

}
