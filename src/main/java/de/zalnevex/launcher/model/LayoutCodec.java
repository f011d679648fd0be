/*
 * Converts the whole arrangement to and from one JSON string: a root object with version, grid
 * size, next free id and an items array holding one object per ItemInfo. encode writes optional
 * reference fields only when they are set. decode reads leniently: it skips items it cannot use,
 * raises negative positions and zero spans to valid minimums, and lifts nextId above the largest
 * id read, so new items get unused ids. LayoutStore supplies the text.
 */
package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kodiert und dekodiert die komplette Anordnung als ein JSON-Dokument. Die Struktur
 * spiegelt {@link ItemInfo} direkt; ein Versionsfeld wird mitgeschrieben.
 */
public final class LayoutCodec {

    /** Geparste Anordnung. */
    public static final class Layout {
        public int cols;
        public int rows;
        /**
         * The next id to hand to a new item; it starts at 1.
         */
        public long nextId = 1;
        public final List<ItemInfo> items = new ArrayList<>();
    }

    /**
     * Written into every document; decode does not read it.
     */
    public static final int VERSION = 1;

    private LayoutCodec() {
    }

    public static String encode(Layout layout) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", VERSION);
        root.put("cols", layout.cols);
        root.put("rows", layout.rows);
        root.put("nextId", layout.nextId);

        JSONArray items = new JSONArray();
        for (ItemInfo info : layout.items) {
            JSONObject o = new JSONObject();
            o.put("id", info.id);
            o.put("type", info.type);
            o.put("container", info.container);
            o.put("screen", info.screen);
            o.put("x", info.cellX);
            o.put("y", info.cellY);
            o.put("sx", info.spanX);
            o.put("sy", info.spanY);
            o.put("rank", info.rank);
            o.put("user", info.userSerial);
            // Null references are left out rather than written, and decode turns missing keys back
            // into null.
            if (info.component != null) {
                o.put("component", info.component);
            }
            if (info.packageName != null) {
                o.put("pkg", info.packageName);
            }
            if (info.shortcutId != null) {
                o.put("shortcut", info.shortcutId);
            }
            if (info.title != null) {
                o.put("title", info.title);
            }
            // -1 means no widget. Only ids of 0 or more are written, and decode defaults a missing
            // field to -1.
            if (info.appWidgetId >= 0) {
                o.put("widgetId", info.appWidgetId);
            }
            items.put(o);
        }
        root.put("items", items);
        return root.toString();
    }

    /**
     * Dekodiert eine Anordnung. Unbekannte oder unlesbare Eintraege werden uebersprungen,
     * ein komplett kaputtes JSON wirft eine Ausnahme.
     */
    public static Layout decode(String json) throws JSONException {
        // Throws only if the text is not a JSON object. Everything below uses opt getters, which
        // fall back to defaults.
        JSONObject root = new JSONObject(json);
        Layout layout = new Layout();
        // A missing grid size falls back to the preference defaults of 5x6.
        layout.cols = root.optInt("cols", LauncherPrefs.DEFAULT_COLS);
        layout.rows = root.optInt("rows", LauncherPrefs.DEFAULT_ROWS);
        layout.nextId = root.optLong("nextId", 1);

        JSONArray items = root.optJSONArray("items");
        long maxId = 0;
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                ItemInfo info = new ItemInfo();
                info.id = o.optLong("id", -1);
                info.type = o.optInt("type", -1);
                // Drops items whose id is missing or negative, or whose type lies outside 0..3
                // (TYPE_APP to TYPE_SHORTCUT).
                if (info.id < 0 || info.type < ItemInfo.TYPE_APP || info.type > ItemInfo.TYPE_SHORTCUT) {
                    continue;
                }
                info.container = o.optLong("container", ItemInfo.CONTAINER_DESKTOP);
                // Negative coordinates become 0 and spans below 1 become 1. Values beyond the grid
                // size are not limited here.
                info.screen = Math.max(0, o.optInt("screen", 0));
                info.cellX = Math.max(0, o.optInt("x", 0));
                info.cellY = Math.max(0, o.optInt("y", 0));
                info.spanX = Math.max(1, o.optInt("sx", 1));
                info.spanY = Math.max(1, o.optInt("sy", 1));
                info.rank = o.optInt("rank", 0);
                info.userSerial = o.optLong("user", 0);
                // The has() check keeps absent fields null, because optString would return an
                // empty string for them.
                info.component = o.has("component") ? o.optString("component") : null;
                info.packageName = o.has("pkg") ? o.optString("pkg") : null;
                info.shortcutId = o.has("shortcut") ? o.optString("shortcut") : null;
                info.title = o.has("title") ? o.optString("title") : null;
                info.appWidgetId = o.optInt("widgetId", -1);
                layout.items.add(info);
                maxId = Math.max(maxId, info.id);
            }
        }
        // A stored nextId of 3 with item ids 1 and 7 gives 8, so a lagging counter cannot reuse an
        // id.
        layout.nextId = Math.max(layout.nextId, maxId + 1);
        return layout;
    }
}
