/*
 * Reads and writes launcher settings in a private SharedPreferences file, supplying defaults when
 * a key is missing. The grid size is clamped with WidgetSizes.clamp on both read and write, so
 * even an out-of-range stored value yields 4 to 6 columns and 5 to 7 rows. Setters use apply,
 * which updates memory at once and writes to disk asynchronously.
 */
package de.zalnevex.launcher.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-eigene Einstellungen, gespeichert in SharedPreferences.
 */
public final class LauncherPrefs {

    /** SharedPreferences-Datei. */
    public static final String FILE = "nll_prefs";

    public static final String KEY_COLS = "cols";
    public static final String KEY_ROWS = "rows";
    public static final String KEY_ICON_STYLE = "icon_style";
    public static final String KEY_LABELS = "labels";
    public static final String KEY_ADD_NEW = "add_new_apps";
    public static final String KEY_BANNER_DISMISSED = "banner_dismissed";
    public static final String KEY_ICON_PACK = "icon_pack";

    public static final String STYLE_ZALNEVEX = "zalnevex";
    public static final String STYLE_ORIGINAL = "original";

    /**
     * Grid bounds: a stored 9 columns reads back as 6, and a stored 3 reads back as 4.
     */
    public static final int DEFAULT_COLS = 5;
    public static final int DEFAULT_ROWS = 6;
    public static final int MIN_COLS = 4;
    public static final int MAX_COLS = 6;
    public static final int MIN_ROWS = 5;
    public static final int MAX_ROWS = 7;
    public static final int DOCK_COLS = 5;

    private final SharedPreferences prefs;
    /**
     * The default icon pack is the launcher's own package name, taken from the Context.
     */
    private final String defaultPack;

    public LauncherPrefs(Context context) {
        this.prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        this.defaultPack = context.getPackageName();
    }

    /** Die gesamten Einstellungen, z. B. fuer einen OnSharedPreferenceChangeListener. */
    public SharedPreferences raw() {
        return prefs;
    }

    public int cols() {
        // A missing key gives 5 columns; any stored value is then limited to 4..6.
        return WidgetSizes.clamp(prefs.getInt(KEY_COLS, DEFAULT_COLS), MIN_COLS, MAX_COLS);
    }

    public int rows() {
        return WidgetSizes.clamp(prefs.getInt(KEY_ROWS, DEFAULT_ROWS), MIN_ROWS, MAX_ROWS);
    }

    public String iconStyle() {
        // Unknown strings are returned unchanged; zalnevexIcons treats them as not "zalnevex".
        return prefs.getString(KEY_ICON_STYLE, STYLE_ZALNEVEX);
    }

    /** Ob der Icon-Stil "zalnevex" gewaehlt ist. */
    public boolean zalnevexIcons() {
        return STYLE_ZALNEVEX.equals(iconStyle());
    }

    public boolean labels() {
        return prefs.getBoolean(KEY_LABELS, true);
    }

    public boolean addNewApps() {
        return prefs.getBoolean(KEY_ADD_NEW, true);
    }

    public boolean bannerDismissed() {
        return prefs.getBoolean(KEY_BANNER_DISMISSED, false);
    }

    public String iconPack() {
        return prefs.getString(KEY_ICON_PACK, defaultPack);
    }

    public void setCols(int cols) {
        // Clamping before storing keeps the file itself within range.
        prefs.edit().putInt(KEY_COLS, WidgetSizes.clamp(cols, MIN_COLS, MAX_COLS)).apply();
    }

    public void setRows(int rows) {
        prefs.edit().putInt(KEY_ROWS, WidgetSizes.clamp(rows, MIN_ROWS, MAX_ROWS)).apply();
    }

    public void setIconStyle(String style) {
        // The style is stored without checking it against the two known styles.
        prefs.edit().putString(KEY_ICON_STYLE, style).apply();
    }

    public void setLabels(boolean v) {
        prefs.edit().putBoolean(KEY_LABELS, v).apply();
    }

    public void setAddNewApps(boolean v) {
        prefs.edit().putBoolean(KEY_ADD_NEW, v).apply();
    }

    public void setBannerDismissed(boolean v) {
        prefs.edit().putBoolean(KEY_BANNER_DISMISSED, v).apply();
    }
}
