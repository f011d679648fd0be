package de.zalnevex.design;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Liefert zu symbolischen Zielen (Wetter, Uhr, Kalender, Geraetewartung, Shazam)
 * einen startbaren Intent.
 */
final class Ziele {

    private Ziele() {}

    /** Intent nur, wenn er sich aufloesen laesst und aufrufbar ist: nicht exportierte
     *  fremde Komponenten und fehlende Berechtigungen ergeben null. */
    private static Intent pruefen(Context c, Intent i) {
        ResolveInfo r = c.getPackageManager().resolveActivity(i, 0);
        if (r == null || r.activityInfo == null) {
            return null;
        }
        ActivityInfo a = r.activityInfo;
        // The own package is exempt from the export check, since its own activities can be started
        // even when not exported.
        if (!c.getPackageName().equals(a.packageName) && !a.exported) {
            return null;
        }
        if (a.permission != null && c.checkSelfPermission(a.permission) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Every accepted intent gets NEW_TASK so it can be started from a non-Activity context.
        // addFlags changes and returns the passed intent itself.
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Startet die App ueber ihren Launcher-Intent. */
    static Intent appStart(Context c, String paket) {
        Intent start = c.getPackageManager().getLaunchIntentForPackage(paket);
        // getLaunchIntentForPackage gives null when the package is missing or has no launcher
        // activity.
        return start == null ? null : pruefen(c, start);
    }

    /** Wetter-Apps in der Reihenfolge, in der sie versucht werden. */
    private static final String[] WETTER_APPS = {
            "com.sec.android.daemonapp",
            "com.google.android.apps.weather",
            "de.wetteronline.wetterapp",
            "com.wetter.androidclient",
            "com.weather.Weather",
            "com.accuweather.android",
            "de.dwd.warnapp",
    };

    /** Erst Samsung Wetter direkt, dann eine bekannte Wetter-App, sonst die Store-Seite. */
    static Intent wetter(Context c) {
        Intent m = pruefen(c, new Intent("com.samsung.android.weather.intent.action.internal.APP")
                .setComponent(new ComponentName(SAMSUNG_WETTER,
                        "com.sec.android.daemonapp.app.MainActivity")));
        if (m != null) {
            return m;
        }
        Intent d = pruefen(c, new Intent("com.samsung.android.weather.intent.action.DETAIL")
                .setPackage(SAMSUNG_WETTER));
        if (d != null) {
            return d;
        }
        // The first list entry is the Samsung Wetter package itself, so its launcher intent is
        // tried only after the two explicit Samsung intents.
        for (String paket : WETTER_APPS) {
            Intent w = appStart(c, paket);
            if (w != null) {
                return w;
            }
        }
        // storeSeite always returns an intent, so wetter never returns null. hersteller is true
        // here, so the Galaxy Store is tried first.
        return storeSeite(c, SAMSUNG_WETTER, true);
    }

    static final String SAMSUNG_WETTER = "com.sec.android.daemonapp";
    static final String SAMSUNG_UHR = "com.sec.android.app.clockpackage";

    /**
     * Geraetewartung: je Paket erst das Dashboard, dann die alten Dashboard-Activities,
     * dann der Launcher-Intent; sonst Speicher- bzw. allgemeine Einstellungen.
     */
    static final String GERAETEWARTUNG = "com.samsung.android.lool";
    private static final String[] GERAETEWARTUNG_PAKETE = {
            "com.samsung.android.lool",
            "com.samsung.android.sm",
    };
    private static final String[] GERAETEWARTUNG_ALT = {
            "com.samsung.android.sm.ui.dashboard.SmartManagerDashBoardActivity",
            "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity",
    };
    static Intent geraetewartung(Context c) {
        for (String paket : GERAETEWARTUNG_PAKETE) {
            // Per package the order is the explicit ScoreBoardActivity, then any dashboard
            // activity of the package, then the old dashboard classes, then the launcher intent.
            // Only after all of these fail does the next package start.
            Intent ds = pruefen(c, new Intent("com.samsung.android.sm.ACTION_DASHBOARD")
                    .setComponent(new ComponentName(paket,
                            "com.samsung.android.sm.score.ui.ScoreBoardActivity")));
            if (ds != null) {
                return ds;
            }
            ds = pruefen(c, new Intent("com.samsung.android.sm.ACTION_DASHBOARD").setPackage(paket));
            if (ds != null) {
                return ds;
            }
            for (String klasse : GERAETEWARTUNG_ALT) {
                Intent alt = pruefen(c, new Intent(Intent.ACTION_MAIN)
                        .setComponent(new ComponentName(paket, klasse)));
                if (alt != null) {
                    return alt;
                }
            }
            Intent w = appStart(c, paket);
            if (w != null) {
                return w;
            }
        }
        // sonst die Speicher-Einstellungen, zuletzt die allgemeinen Einstellungen
        Intent s = pruefen(c, new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        if (s != null) {
            return s;
        }
        // This last fallback is not checked with pruefen, so geraetewartung never returns null.
        return new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    static final String SHAZAM = "com.shazam.android";
    static final String SHAZAM_ENCORE = "com.shazam.encore.android";
    static final String SHAZAM_JETZT = "shazam://starttagging?origin=appshortcuts";
    static final String SHAZAM_AKTION = "com.shazam.android.intent.actions.START_TAGGING";

    /** Je Shazam-Paket erst die direkte Erkennung, dann die Erkennungs-Aktion, dann der
     *  Launcher-Intent; sonst die Play-Store-Seite. */
    static Intent shazam(Context c) {
        String[] paket = {SHAZAM, SHAZAM_ENCORE};
        for (String p : paket) {
            // Each Shazam package gets all three attempts before the next package is tried.
            Intent s = pruefen(c, new Intent(Intent.ACTION_VIEW, Uri.parse(SHAZAM_JETZT))
                    .setPackage(p));
            if (s != null) {
                return s;
            }
            s = pruefen(c, new Intent(SHAZAM_AKTION).setPackage(p));
            if (s != null) {
                return s;
            }
            Intent a = appStart(c, p);
            if (a != null) {
                return a;
            }
        }
        // hersteller is false, so only the Play Store is tried; shazam never returns null.
        return storeSeite(c, SHAZAM, false);
    }

    /**
     * Store-Seite des Pakets: bei {@code hersteller} erst der Galaxy Store, dann
     * {@code market://}, zuletzt die Web-Seite des jeweiligen Stores.
     */
    static Intent storeSeite(Context c, String paket, boolean hersteller) {
        if (hersteller) {
            Intent s = pruefen(c, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("samsungapps://ProductDetail/" + paket)));
            if (s != null) {
                return s;
            }
        }
        Intent m = pruefen(c, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + paket)));
        if (m != null) {
            return m;
        }
        String url = hersteller
                ? "https://galaxystore.samsung.com/detail/" + paket
                : "https://play.google.com/store/apps/details?id=" + paket;
        // The web page is not checked with pruefen and is always returned, so storeSeite never
        // yields null.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Erst die Samsung-Uhr, sonst die System-Aktion fuer die Wecker. */
    static Intent uhr(Context c) {
        Intent s = appStart(c, SAMSUNG_UHR);
        if (s != null) {
            return s;
        }
        // uhr may return null when neither the Samsung clock nor an alarm handler resolves.
        return pruefen(c, new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS));
    }

    /** Erst der Kalender an der aktuellen Zeit, sonst eine bekannte Kalender-App. */
    static Intent kalender(Context c) {
        long jetzt = System.currentTimeMillis();
        // The path ends with the current time in milliseconds since the epoch, so the calendar
        // opens at the present moment.
        Uri heute = Uri.parse("content://com.android.calendar/time/" + jetzt);
        Intent kalender = pruefen(c, new Intent(Intent.ACTION_VIEW, heute));
        if (kalender != null) {
            return kalender;
        }
        for (String paket : KALENDER_APPS) {
            Intent k = appStart(c, paket);
            if (k != null) {
                return k;
            }
        }
        // kalender returns null when neither the time view nor a listed app resolves.
        return null;
    }

    /** Kalender-Apps in der Reihenfolge, in der sie versucht werden. */
    private static final String[] KALENDER_APPS = {
            "com.samsung.android.calendar",
            "com.google.android.calendar",
    };

}
