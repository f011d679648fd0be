/*
 * Mutable record of one placed element (app, shortcut, folder or widget), with its container,
 * page, cell, span and the references needed to resolve it. The type decides which reference
 * fields matter and which helper predicates hold. LayoutCodec writes and reads these fields one to
 * one.
 */
package de.zalnevex.launcher.model;

/**
 * Ein platzierbares Element mit Position, Spanne und Bezuegen.
 */
public final class ItemInfo {

    public static final int TYPE_APP = 0;
    public static final int TYPE_SHORTCUT = 3;
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_WIDGET = 2;

    /**
     * Desktop and dock are negative values; isInFolder reads any container of 0 or more as a
     * folder id.
     */
    public static final long CONTAINER_DESKTOP = -100L;
    public static final long CONTAINER_DOCK = -101L;

    public long id;
    public int type;
    public long container = CONTAINER_DESKTOP;   // CONTAINER_DESKTOP, CONTAINER_DOCK oder Folder-ID
    public int screen;                           // nur Desktop
    public int cellX;
    public int cellY;
    public int spanX = 1;
    public int spanY = 1;
    public int rank;                             // Folderordnung

    // Bezuege
    public String component;     // TYPE_APP / TYPE_WIDGET: "paket/klasse"
    public String packageName;   // TYPE_SHORTCUT
    public String shortcutId;    // TYPE_SHORTCUT
    public long userSerial;
    public String title;         // optional, Folder: der Name

    // Widget
    public int appWidgetId = -1;

    public boolean isSingleCell() {
        // Only widgets may span more than one cell.
        return type == TYPE_APP || type == TYPE_SHORTCUT || type == TYPE_FOLDER;
    }

    public boolean canJoinFolder() {
        // Folders and widgets cannot be put into a folder.
        return type == TYPE_APP || type == TYPE_SHORTCUT;
    }

    public boolean isInFolder() {
        return container >= 0;
    }

    /**
     * A field-by-field copy. A field added to the class must also be added here, or copies lose
     * it.
     */
    public ItemInfo copy() {
        ItemInfo i = new ItemInfo();
        i.id = id;
        i.type = type;
        i.container = container;
        i.screen = screen;
        i.cellX = cellX;
        i.cellY = cellY;
        i.spanX = spanX;
        i.spanY = spanY;
        i.rank = rank;
        i.component = component;
        i.packageName = packageName;
        i.shortcutId = shortcutId;
        i.userSerial = userSerial;
        i.title = title;
        i.appWidgetId = appWidgetId;
        return i;
    }

    /** Eindeutiger Schluessel einer App ueber Komponente + Profil. */
    public static String appKey(String component, long userSerial) {
        // appKey("a.b/a.b.Main", 0) yields "a.b/a.b.Main#0".
        return component + "#" + userSerial;
    }

    @Override
    public String toString() {
        return "Item{" + id + " t" + type + " c" + container + " s" + screen
                + " " + cellX + "," + cellY + " " + spanX + "x" + spanY + " " + component + "}";
    }
}
