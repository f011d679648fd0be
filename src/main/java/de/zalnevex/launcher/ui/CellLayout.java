/*
 * Divides its full measured size into cols by rows equal cells and places each child exactly over
 * the cells named in its LayoutParams. onMeasure sizes each child to span times cell size,
 * onLayout places it through cellRect, and cellAt maps a point back to a cell, clamped into the
 * grid. During a drag, mark stores a target rectangle that onDraw outlines. Every child must carry
 * CellLayout.LayoutParams, since measuring and layout cast to that type.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Eine Seite des Rasters (oder das Dock): legt die Kinder nach Zelle und Spanne aus, rechnet
 * Punkte in Zellen um und markiert beim Ziehen das Ziel.
 */
public final class CellLayout extends ViewGroup {

    /** Zelle und Spanne eines Kindes. */
    public static final class LayoutParams extends ViewGroup.LayoutParams {
        public final int cellX, cellY, spanX, spanY;

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.spanX = spanX;
            this.spanY = spanY;
        }
    }

    /**
     * Fixed at construction. Cell sizes use integer division, so a few pixels at the right and
     * bottom stay unused; for example, 1000 px over 6 columns gives 166 px cells and 4 spare px.
     */
    public final int cols, rows;
    private final Rect marke = new Rect();
    private final RectF tmp = new RectF();
    private final Paint pMarke = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CellLayout(Context c, int cols, int rows) {
        super(c);
        this.cols = cols;
        this.rows = rows;
        // A ViewGroup skips onDraw by default; this enables it for the drag marker.
        setWillNotDraw(false);
        // Lets children draw beyond their cell bounds.
        setClipChildren(false);
        pMarke.setStyle(Paint.Style.STROKE);
        pMarke.setStrokeWidth(Style.dp(c, 1.5f));
        pMarke.setColor(0xAA66D9E7);
    }

    public int cellWidth() {
        return getMeasuredWidth() / cols;
    }

    public int cellHeight() {
        return getMeasuredHeight() / rows;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        // Takes the size from the parent's specs and ignores their mode.
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            v.measure(MeasureSpec.makeMeasureSpec(lp.spanX * (w / cols), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.spanY * (h / rows), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect z = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            cellRect(lp.cellX, lp.cellY, lp.spanX, lp.spanY, z);
            v.layout(z.left, z.top, z.right, z.bottom);
        }
    }

    /** Die Zelle unter einem Punkt dieser Seite, auf das Raster begrenzt: {x, y}. */
    public int[] cellAt(float x, float y) {
        // Math.max guards against division by zero before the first measure. Example: x 350 with
        // 166 px cells gives column 2, and a point left of the page is clamped to column 0.
        int cw = Math.max(1, cellWidth()), ch = Math.max(1, cellHeight());
        return new int[]{Math.max(0, Math.min(cols - 1, (int) Math.floor(x / cw))),
                Math.max(0, Math.min(rows - 1, (int) Math.floor(y / ch)))};
    }

    /** Rechteck der Zellen in Koordinaten dieser Seite. */
    public void cellRect(int x, int y, int spanX, int spanY, Rect out) {
        int cw = cellWidth(), ch = cellHeight();
        // Pure cell arithmetic without bounds checks; for example, cell (1,2) spanning 2x1 with
        // 166x200 px cells gives left 166, top 400, right 498, bottom 600.
        out.set(x * cw, y * ch, (x + spanX) * cw, (y + spanY) * ch);
    }

    /** Markiert das Ziel des Ziehens; spanX 0 loescht die Markierung. */
    public void mark(int x, int y, int spanX, int spanY) {
        if (spanX == 0) marke.setEmpty();
        else cellRect(x, y, spanX, spanY, marke);
        // Invalidates in both cases so that an old outline disappears too.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (marke.isEmpty()) return;
        float r = Style.dp(getContext(), 14);
        tmp.set(marke);
        // The outline is inset by 4 dp on each side, so markers of neighbouring cells do not
        // touch.
        tmp.inset(Style.dp(getContext(), 4), Style.dp(getContext(), 4));
        c.drawRoundRect(tmp, r, r, pMarke);
    }
}
