package de.zalnevex.launcher;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

/**
 * Zentrale Helfer rund um die Startflaeche: Aktivierung der HOME-Activity,
 * Standardstarter-Rolle und die passenden Einstellungsseiten.
 */
public final class NachtLauncher {

    private NachtLauncher() {
    }

    /** Die HOME-Activity dieses Launchers. */
    public static ComponentName homeComponent(Context c) {
        return new ComponentName(c, LauncherActivity.class);
    }

    /** true nur, wenn die HOME-Activity ausdruecklich aktiviert ist. */
    public static boolean isEnabled(Context c) {
        // Only an explicit ENABLED counts. The DEFAULT state returns false even when the manifest
        // itself enables the activity.
        return c.getPackageManager().getComponentEnabledSetting(homeComponent(c))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /** Aktiviert die HOME-Activity oder setzt sie auf den Manifest-Standard zurueck. */
    public static void setEnabled(Context c, boolean enabled) {
        c.getPackageManager().setComponentEnabledSetting(homeComponent(c),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Wir sind Standardstarter? Wo verfuegbar ueber die HOME-Rolle, sonst ueber
     * die Aufloesung des HOME-Intents.
     */
    public static boolean isDefaultHome(Context c) {
        RoleManager rm = c.getSystemService(RoleManager.class);
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
            return rm.isRoleHeld(RoleManager.ROLE_HOME);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = c.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // If no default is set, resolveActivity returns the system chooser from another package,
        // so this yields false.
        return ri != null && ri.activityInfo != null
                && c.getPackageName().equals(ri.activityInfo.packageName);
    }

    /**
     * Aktiviert zuerst die Startflaeche, danach startet der Rollendialog. Damit
     * ist sie schon waehlbar, bevor die Rolle erteilt ist.
     */
    public static void requestDefaultHome(Activity a, int requestCode) {
        // Enable first so the activity is already a candidate when the role dialog lists the home
        // apps.
        setEnabled(a, true);
        RoleManager rm = a.getSystemService(RoleManager.class);
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
            if (!rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                try {
                    a.startActivityForResult(
                            rm.createRequestRoleIntent(RoleManager.ROLE_HOME), requestCode);
                    // The settings fallback below is skipped here. The outcome arrives in
                    // onActivityResult under requestCode.
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // Dieses ROM bietet den Rollendialog nicht an -> Auffangnetz unten.
                }
            }
        }
        // Rolle gehalten oder nicht anforderbar: notfalls in die Systemeinstellungen.
        if (!isDefaultHome(a)) {
            openHomeSettings(a);
        }
    }

    /** Nach dem Rollendialog: nicht Standard geworden -> Systemeinstellungen oeffnen. */
    public static void onRoleResult(Activity a) {
        if (!isDefaultHome(a)) {
            openHomeSettings(a);
        }
    }

    /** Probiert der Reihe nach die passenden Einstellungsseiten, die erste vorhandene gewinnt. */
    public static void openHomeSettings(Context c) {
        // Ordered from most specific to most general. The first page that resolves is opened and
        // the rest are skipped. If none resolves, nothing happens.
        Intent[] tries = new Intent[] {
                new Intent(Settings.ACTION_HOME_SETTINGS),
                new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS),
        };
        for (Intent t : tries) {
            try {
                // This is needed because c may be a non-Activity context.
                t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(t);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Naechster Versuch.
            }
        }
    }

    /** Oeffnet die Launcher-Einstellungen. */
    public static void openSettings(Context c) {
        Intent i = new Intent(c, LauncherSettingsActivity.class);
        // Only non-Activity contexts need a new task. Started from an Activity, the settings join
        // that activity's task.
        if (!(c instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(i);
    }

    /** Startet den aktuellen Standardstarter. */
    public static void goHome(Context c) {
        // NEW_TASK is always set, so this works from any context, including services.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(home);
        } catch (ActivityNotFoundException ignored) {
            // Kein Starter faengt das auf.
        }
    }

}
