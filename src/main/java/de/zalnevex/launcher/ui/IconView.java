/*
 * Draws either one icon bitmap or, for a folder item, a rounded card with up to four small bitmaps
 * in a 2x2 grid, optionally with a one-line label underneath. Icon and label are centred together
 * as one block, and getIconRect is the single place that computes the icon's position, used by
 * onDraw and by callers needing the icon bounds. Setters that change the size call requestLayout
 * as well as invalidate.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import de.zalnevex.launcher.model.ItemInfo;

/**
 * Ein Eintrag auf dem Raster, im Dock, in einem Ordner oder in der Schublade: das Symbol und
 * darunter die Beschriftung. Ein Ordner zeigt auf einer Karte bis zu vier seiner Apps.
 */
public final class IconView extends View {

    /** Der Eintrag; null fuer eine App der Schublade. */
    public ItemInfo item;

    private Bitmap icon;
    /**
     * Folder contents by slot: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
     */
    private final Bitmap[] inhalt = new Bitmap[4];
    private String label;
    private int iconSize;
    private final TextPaint pText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBild = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pKarte = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect rect = new Rect();
    private final RectF karte = new RectF();

    public IconView(Context c) {
        super(c);
        iconSize = Style.dpi(c, 48);
        pText.setColor(0xFFEDF5FF);
        pText.setTextSize(Style.dp(c, 12));
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setShadowLayer(Style.dp(c, 3), 0, 0, 0xCC050A16);
        pKarte.setColor(0xCC142A44);
    }

    public void setIcon(Bitmap b) {
        icon = b;
        invalidate();
    }

    /** Ordner: das Symbol der i-ten App (0..3). */
    public void setFolderIcon(int i, Bitmap b) {
        // Slots from 4 upward are ignored.
        if (i < inhalt.length) inhalt[i] = b;
        invalidate();
    }

    /** Beschriftung; ohne {@code zeigen} nur als Beschreibung fuer die Bedienhilfen. */
    public void setLabel(CharSequence text, boolean zeigen) {
        // The content description always receives the text, even when the label is hidden, so
        // getLabel works in both cases.
        label = zeigen && text != null ? text.toString() : null;
        setContentDescription(text);
        requestLayout();
        invalidate();
    }

    public CharSequence getLabel() {
        return getContentDescription();
    }

    public void setIconSize(int px) {
        iconSize = px;
        requestLayout();
        invalidate();
    }

    public int getIconSize() {
        return iconSize;
    }

    private int textHoehe() {
        // Space under the icon is 1.5 text sizes, or none without a shown label; for example, 12
        // dp text at density 2 is 24 px, giving 36 px.
        return label == null ? 0 : Math.round(pText.getTextSize() * 1.5f);
    }

    /** Lage des Symbols in dieser Ansicht: mittig, darunter die Beschriftung. */
    public void getIconRect(Rect out) {
        // Centres icon plus label height; the top is clamped to 0 when the view is shorter than
        // both. Example: height 150, icon 96, text 36 gives top (150-132)/2 = 9.
        int top = Math.max(0, (getHeight() - iconSize - textHoehe()) / 2);
        int left = (getWidth() - iconSize) / 2;
        out.set(left, top, left + iconSize, top + iconSize);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // resolveSize follows an exact or upper bound from the parent; otherwise the view asks for
        // icon plus label height.
        setMeasuredDimension(resolveSize(iconSize, wSpec), resolveSize(iconSize + textHoehe(), hSpec));
    }

    @Override
    protected void onDraw(Canvas c) {
        getIconRect(rect);
        // A folder draws from inhalt and ignores icon.
        if (item != null && item.type == ItemInfo.TYPE_FOLDER) {
            karte.set(rect);
            c.drawRoundRect(karte, iconSize * 0.24f, iconSize * 0.24f, pKarte);
            int halb = iconSize / 2, rand = iconSize / 10;
            for (int i = 0; i < inhalt.length; i++) {
                if (inhalt[i] == null) continue;
                // i%2 picks the column and i/2 the row; for example, i=3 sits at bottom right, at
                // (left+halb, top+halb).
                int x = rect.left + (i % 2) * halb, y = rect.top + (i / 2) * halb;
                // Each small icon is inset by rand on its outer edges and by rand/2 towards the
                // middle; with iconSize 96, halb is 48 and rand 9, so the first icon spans 9 to
                // 43.5.
                karte.set(x + rand, y + rand, x + halb - rand / 2f, y + halb - rand / 2f);
                c.drawBitmap(inhalt[i], null, karte, pBild);
            }
        } else if (icon != null) {
            c.drawBitmap(icon, null, rect, pBild);
        }
        if (label != null) {
            // Cut with an ellipsis to the view width minus 4 dp.
            CharSequence kurz = TextUtils.ellipsize(label, pText, getWidth() - Style.dp(getContext(), 4),
                    TextUtils.TruncateAt.END);
            // The paint is centre-aligned, so x is the view's middle; the baseline lies 1.3 text
            // sizes below the icon.
            c.drawText(kurz, 0, kurz.length(), getWidth() / 2f, rect.bottom + pText.getTextSize() * 1.3f, pText);
        }
    }
}
