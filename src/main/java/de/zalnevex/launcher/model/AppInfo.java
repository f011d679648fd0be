/*
 * Wraps one launcher activity for one user profile and computes its display label, a normalized
 * search key and a unique key once, at construction.
 */
package de.zalnevex.launcher.model;

import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.os.UserHandle;

/** Unveraenderliche Beschreibung einer installierten App (ein Eintrag pro Profil). */
public final class AppInfo {

    public final String key;            // "component#userSerial"
    public final String componentString;
    public final String label;
    public final String searchKey;      // normalisiert, fuer die Suche
    public final UserHandle user;
    public final long userSerial;
    public final boolean work;
    public final ComponentName component;
    public final LauncherActivityInfo info;

    public AppInfo(LauncherActivityInfo info, long serial, boolean work) {
        this.info = info;
        this.component = info.getComponentName();
        this.componentString = component.getPackageName() + "/" + component.getClassName();
        this.user = info.getUser();
        this.userSerial = serial;
        this.work = work;
        CharSequence l = info.getLabel();
        // A null label falls back to the package name; any other label is trimmed before it is
        // normalized into searchKey.
        this.label = l == null ? component.getPackageName() : l.toString().trim();
        this.searchKey = Search.normalize(label);
        // For example, component "a.b/a.b.Main" with serial 10 gives "a.b/a.b.Main#10", so the
        // same app in a second profile gets a different key.
        this.key = ItemInfo.appKey(componentString, serial);
    }

    public String packageName() {
        return component.getPackageName();
    }
}
