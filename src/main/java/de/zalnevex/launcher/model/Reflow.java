package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Reflow-Logik: Items, deren Platz frei ist, bleiben unangetastet; ueberlappende Kacheln
 * werden in Listenreihenfolge umgesetzt - zuerst auf der bisherigen Seite dem Wunschfeld
 * am naechsten, sonst an die erste freie Stelle einer der folgenden Seiten; bei Bedarf
 * auf eine neue Seite.
 */
public final class Reflow {

    private Reflow() {
    }

    /**
     * Konsolidiert alle Desktop-Items in-place fuer ein Raster von {@code cols} x {@code rows}.
     */
    public static void apply(List<ItemInfo> items, int cols, int rows) {
        // The page count is the highest desktop screen + 1, and at least one page always exists.
        // Screens are assumed non-negative, which decode guarantees.
        int pages = 0;
        for (ItemInfo item : items) {
            if (item.container == ItemInfo.CONTAINER_DESKTOP) {
                pages = Math.max(pages, item.screen + 1);
            }
        }
        List<GridOccupancy> occupancies = new ArrayList<>();
        for (int i = 0; i < Math.max(1, pages); i++) {
            occupancies.add(new GridOccupancy(cols, rows));
        }

        List<ItemInfo> toPlace = new ArrayList<>();
        for (ItemInfo item : items) {
            if (item.container != ItemInfo.CONTAINER_DESKTOP) {
                continue;
            }
            // Spans are clamped to the grid so that every item fits at least on an empty page.
            item.spanX = Math.min(item.spanX, cols);
            item.spanY = Math.min(item.spanY, rows);
            GridOccupancy page = occupancies.get(item.screen);
            // First come, first served in list order. An earlier item keeps its place, and a later
            // one overlapping it is moved.
            if (page.isFree(item.cellX, item.cellY, item.spanX, item.spanY)) {
                page.mark(item.cellX, item.cellY, item.spanX, item.spanY, true);
            } else {
                toPlace.add(item);
            }
        }

        for (ItemInfo item : toPlace) {
            boolean placed = false;
            // Only the item's own page and later pages are tried, never earlier ones.
            for (int p = item.screen; p < occupancies.size() && !placed; p++) {
                GridOccupancy page = occupancies.get(p);
                // The wish position is pulled back to where the span still fits, so an item near
                // the right or bottom edge searches around a reachable cell.
                int[] spot = p == item.screen
                        ? page.findNearest(Math.min(item.cellX, cols - item.spanX),
                        Math.min(item.cellY, rows - item.spanY), item.spanX, item.spanY)
                        : page.findFree(item.spanX, item.spanY);
                if (spot != null) {
                    item.screen = p;
                    item.cellX = spot[0];
                    item.cellY = spot[1];
                    page.mark(spot[0], spot[1], item.spanX, item.spanY, true);
                    placed = true;
                }
            }
            // A fresh page at 0,0 always has room, because spans were clamped to cols x rows
            // above.
            if (!placed) {
                GridOccupancy fresh = new GridOccupancy(cols, rows);
                occupancies.add(fresh);
                item.screen = occupancies.size() - 1;
                item.cellX = 0;
                item.cellY = 0;
                fresh.mark(0, 0, item.spanX, item.spanY, true);
            }
        }
    }
}
