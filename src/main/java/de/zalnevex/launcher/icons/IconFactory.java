/*
 * Turns app icons, shortcut icons and optional icon-pack drawables into square ARGB bitmaps of
 * size pixels. In the zalnevex mode, forApp prefers the pack's mapped drawable. Otherwise the
 * delivered icon is scaled onto a tray (a pack iconback or builtInTray), with an optional iconupon
 * overlay. In the other mode icons are drawn as delivered. App icons, and shortcut icons that
 * exist, pass through badge for other profiles. The density is read once in the constructor and
 * used for every drawable lookup.
 */
package de.zalnevex.launcher.icons;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/**
 * Erzeugt Icons einheitlicher Groesse.
 *
 * In der Zalnevex-Darstellung kommen Icons aus dem Icon-Paket oder liegen auf
 * einer Kachel ({@link IconPack#back}). In der Original-Darstellung zeichnen
 * wir sie wie geliefert.
 */
public final class IconFactory {

    private final Context ctx;
    public final int size;
    private final IconPack pack;
    private final boolean zalnevex;
    private final int density;

    public IconFactory(Context ctx, IconPack pack, boolean zalnevex, int size) {
        this.ctx = ctx.getApplicationContext();
        this.pack = pack;
        this.zalnevex = zalnevex;
        this.size = size;
        // Captured once, so later display density changes are not picked up by this instance.
        this.density = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public boolean isZalnevex() {
        return zalnevex;
    }

    /**
     * Icon einer App: in der Zalnevex-Darstellung bevorzugt aus dem Icon-Paket,
     * sonst das gelieferte Icon (dort auf der Kachel).
     */
    public Bitmap forApp(LauncherActivityInfo info) {
        String pkg = info.getComponentName().getPackageName();
        String act = info.getComponentName().getClassName();

        Bitmap bmp = null;
        // A pack hit is drawn full size without a tray. Only misses go through onTray below.
        if (zalnevex && pack != null) {
            Drawable d = pack.iconFor(pkg, act, density);
            if (d != null) bmp = draw(d);
        }
        if (bmp == null) {
            Drawable d = info.getIcon(density);
            // Using the package name as the tray seed gives all activities of one app the same
            // iconback image.
            bmp = zalnevex ? onTray(d, pkg) : draw(d);
        }
        return badge(bmp, info.getUser());
    }

    /** App-Shortcut; ohne Icon nur die leere Kachel */
    public Bitmap forShortcut(LauncherApps la, ShortcutInfo si) {
        Drawable d = null;
        // Any exception from the lookup is treated like a missing icon. That case returns the
        // plain tray, which is not badged.
        try { d = la.getShortcutIconDrawable(si, density); } catch (Exception ignored) { }
        if (d == null) return tray();
        Bitmap base = zalnevex ? onTray(d, si.getPackage()) : draw(d);
        return badge(base, si.getUserHandle());
    }

    /** Kachel ohne Vordergrund */
    public Bitmap tray() {
        if (zalnevex && pack != null) {
            // A fixed empty seed always selects the same iconback image, so blank trays look
            // alike.
            Drawable d = pack.back("", density);
            if (d != null) return draw(d);
        }
        return builtInTray();
    }

    private Bitmap onTray(Drawable foreground, String pkg) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // builtInTray is the fallback when there is no pack, the pack lists no iconback, or the
        // named drawable cannot be found.
        Drawable back = pack != null ? pack.back(pkg, density) : null;
        if (back != null) {
            back.setBounds(0, 0, size, size);
            back.draw(c);
        } else {
            // Kein Kachel-Bild im Paket: eingebaute Kachel.
            c.drawBitmap(builtInTray(), 0, 0, null);
        }
        // The pack scale is used only if it lies in (0, 1], otherwise 0.62. Example: size 96 with
        // 0.62 gives iw = round(59.52) = 60 and off = 18, so the foreground spans 18..78.
        float scale = pack != null && pack.index.scale > 0 && pack.index.scale <= 1
                ? pack.index.scale : 0.62f;
        int iw = Math.round(size * scale);
        int off = (size - iw) / 2;
        if (foreground != null) {
            foreground.setBounds(off, off, off + iw, off + iw);
            foreground.draw(c);
        }
        // The overlay is drawn last and across the whole tile, so it covers the foreground.
        Drawable upon = pack != null ? pack.upon(density) : null;
        if (upon != null) {
            upon.setBounds(0, 0, size, size);
            upon.draw(c);
        }
        return out;
    }

    private Bitmap draw(Drawable d) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A null drawable yields a fully transparent bitmap of the full size instead of null.
        if (d == null) return out;
        Canvas c = new Canvas(out);
        d.setBounds(0, 0, size, size);
        d.draw(c);
        return out;
    }

    /** Icons aus einem anderen Profil (z. B. Arbeitsprofil) bekommen das Profil-Abzeichen. */
    private Bitmap badge(Bitmap b, UserHandle user) {
        // Same-profile icons are returned unchanged. Others are badged by PackageManager and
        // redrawn at size, since the badged drawable need not match it.
        if (user == null || user.equals(android.os.Process.myUserHandle())) return b;
        Drawable d = new BitmapDrawable(ctx.getResources(), b);
        Drawable badged = ctx.getPackageManager().getUserBadgedIcon(d, user);
        return draw(badged);
    }

    /** Eingebaute Kachel: abgerundetes Rechteck mit Verlauf, Glanzlicht und Rand. */
    public Bitmap builtInTray() {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // Example for size 96: pad 3.84, so the rectangle spans 3.84..92.16, with a corner radius
        // of 23.04.
        float pad = size * 0.04f;
        RectF r = new RectF(pad, pad, size - pad, size - pad);
        float rad = size * 0.24f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Layering order: a vertical gradient fill, then a translucent radial glow centred near
        // the top right, then the outline stroke.
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                0xFF1C4562, 0xFF0B1528, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, p);
        p.setShader(new RadialGradient(size * 0.8f, size * 0.15f, size * 0.7f,
                0x3366D9E7, 0x0066D9E7, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        // The stroke is floored at 1 px so small tiles keep a visible edge. Size 48 gives 0.576,
        // which becomes 1.
        p.setStrokeWidth(Math.max(1f, size * 0.012f));
        p.setColor(0x6066D9E7);   // Rand bei ~37 % Deckkraft
        c.drawRoundRect(r, rad, rad, p);
        return out;
    }

    /** Abgedunkelte Variante fuer deaktivierte Icons. */
    public Bitmap disabled(Bitmap src) {
        // The mutable copy leaves src untouched. SRC_ATOP tints only pixels that src already
        // covers, at alpha 150 of 255.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        Paint p = new Paint();
        p.setColor(Color.argb(150, 9, 15, 32));
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        c.drawRect(0, 0, out.getWidth(), out.getHeight(), p);
        return out;
    }
}
