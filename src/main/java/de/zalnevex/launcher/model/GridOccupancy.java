/*
 * Tracks which cells of one grid page are taken in a column-major boolean array, and finds free
 * rectangles for items spanning several cells. Callers mark occupied areas with mark, then query
 * isFree, findFree or findNearest. The search methods do not mark the spot they return, so the
 * caller must mark it before the next search.
 */
package de.zalnevex.launcher.model;

/**
 * Belegungslogik eines Rasters (reine Java-Logik ohne Android). Wird fuer die
 * Konsolidierung und fuer Auto-Platzierung gebraucht.
 */
public final class GridOccupancy {

    public final int cols;
    public final int rows;
    private final boolean[][] cells;

    public GridOccupancy(int cols, int rows) {
        // Sizes below 1 are raised to 1, so the array and the loops are never empty.
        this.cols = Math.max(1, cols);
        this.rows = Math.max(1, rows);
        this.cells = new boolean[this.cols][this.rows];
    }

    public void mark(int x, int y, int sx, int sy, boolean used) {
        // The rectangle is clipped to the grid, so an area lying partly outside marks only its
        // inside cells instead of throwing.
        for (int ix = Math.max(0, x); ix < Math.min(cols, x + sx); ix++) {
            for (int iy = Math.max(0, y); iy < Math.min(rows, y + sy); iy++) {
                cells[ix][iy] = used;
            }
        }
    }

    public boolean isUsed(int x, int y) {
        return x >= 0 && y >= 0 && x < cols && y < rows && cells[x][y];
    }

    public boolean fits(int x, int y, int sx, int sy) {
        // Checks bounds only; occupancy is checked by isFree.
        return x >= 0 && y >= 0 && sx >= 1 && sy >= 1 && x + sx <= cols && y + sy <= rows;
    }

    public boolean isFree(int x, int y, int sx, int sy) {
        if (!fits(x, y, sx, sy)) {
            return false;
        }
        for (int ix = x; ix < x + sx; ix++) {
            for (int iy = y; iy < y + sy; iy++) {
                if (cells[ix][iy]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Erster freier Platz in Lesereihenfolge - null, wenn kein Platz ist.
     *
     * @return {x, y} oder null
     */
    public int[] findFree(int sx, int sy) {
        // Scans rows top to bottom and columns left to right. The loop bounds skip origins where
        // the span would overflow: a 2x2 item on a 5x6 grid tries x 0..3 and y 0..4.
        for (int iy = 0; iy + sy <= rows; iy++) {
            for (int ix = 0; ix + sx <= cols; ix++) {
                if (isFree(ix, iy, sx, sy)) {
                    return new int[]{ix, iy};
                }
            }
        }
        return null;
    }

    /**
     * Freier Platz, der dem Wunschfeld (fx, fy) am naechsten liegt - Euklidischer Abstand.
     *
     * @return {x, y} oder null
     */
    public int[] findNearest(float fx, float fy, int sx, int sy) {
        int[] best = null;
        float bestDist = Float.MAX_VALUE;
        for (int iy = 0; iy + sy <= rows; iy++) {
            for (int ix = 0; ix + sx <= cols; ix++) {
                if (!isFree(ix, iy, sx, sy)) {
                    continue;
                }
                float dx = ix - fx;
                float dy = iy - fy;
                // The squared distance is enough for comparing. Strict less-than keeps the first
                // of equally near spots in reading order.
                float d = dx * dx + dy * dy;
                if (d < bestDist) {
                    bestDist = d;
                    best = new int[]{ix, iy};
                }
            }
        }
        return best;
    }

    /**
     * Counts cells, not items, so a 2x2 widget adds 4.
     */
    public int usedCount() {
        int n = 0;
        for (boolean[] column : cells) {
            for (boolean c : column) {
                if (c) {
                    n++;
                }
            }
        }
        return n;
    }
}
