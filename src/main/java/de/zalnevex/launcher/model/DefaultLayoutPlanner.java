package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reine Planung der Standard-Anordnung: die Dock-Kandidaten landen auf ihren festen
 * Plaetzen, alles uebrige fuellt das Raster von der untersten Zeile an in Lesereihenfolge auf.
 *
 * <p>Liefert Zeilen-Arrays der Form:
 *
 * <pre>{componentString(String), container(long), x(int), y(int)}</pre>
 */
public final class DefaultLayoutPlanner {

    private DefaultLayoutPlanner() {
    }

    /**
     * @param dockCandidates componentStrings fuer das Dock (in ihrer Reihenfolge)
     * @param others         componentStrings aller uebrigen Apps
     * @param dockSlots      wie viele Dockplaetze es gibt
     * @param cols           Spalten des Rasters
     * @param rows           Zeilen des Rasters
     */
    public static List<Object[]> plan(List<String> dockCandidates, List<String> others,
            int dockSlots, int cols, int rows) {
        List<Object[]> out = new ArrayList<>();
        Set<String> used = new LinkedHashSet<>();

        int d = 0;
        for (String c : dockCandidates) {
            // Null and repeated candidates are skipped. Candidates that find no free dock slot are
            // not marked as used, so they can still reach the grid if they also appear in others.
            if (c == null || used.contains(c) || d >= dockSlots) {
                continue;
            }
            used.add(c);
            out.add(new Object[]{c, ItemInfo.CONTAINER_DOCK, d, 0});
            d++;
        }

        List<String> rest = new ArrayList<>();
        for (String c : others) {
            // Apps already placed in the dock, and repeats within others, are dropped here. Each
            // component therefore appears at most once in the result.
            if (c != null && !used.contains(c)) {
                used.add(c);
                rest.add(c);
            }
        }

        // von der untersten Zeile an in Lesereihenfolge auffuellen
        int idx = 0;
        // Fills from the bottom row upward, left to right within a row. With 5 columns, 6 rows and
        // 7 apps, the first five go to y=5, x=0..4, and the next two to y=4, x=0..1. Apps beyond
        // cols*rows are left out.
        for (int gy = rows - 1; gy >= 0 && idx < rest.size(); gy--) {
            for (int gx = 0; gx < cols && idx < rest.size(); gx++, idx++) {
                out.add(new Object[]{rest.get(idx), ItemInfo.CONTAINER_DESKTOP, gx, gy});
            }
        }
        return out;
    }
}
