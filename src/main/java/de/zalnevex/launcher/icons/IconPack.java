/*
 * Opens an icon pack's resources and fills an AppfilterIndex from them. Its own package uses the
 * app's resources and any other package goes through PackageManager. The index is read from
 * res/xml/appfilter, or from assets/appfilter.xml when no such resource exists. load returns null
 * instead of throwing when the package is missing, the file is unreadable, or no item entry was
 * usable. The returned instance resolves drawable names from the index against those resources at
 * the requested density, and picks iconback images stably per seed.
 */
package de.zalnevex.launcher.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Ein geladenes Icon-Paket: sein appfilter-Index und Zugriff auf seine Drawables.
 */
public final class IconPack {

    private static final String TAG = "NllIconPack";

    public final String packageName;
    public final AppfilterIndex index;
    private final Resources res;

    private IconPack(String pkg, Resources res, AppfilterIndex index) {
        this.packageName = pkg;
        this.res = res;
        this.index = index;
    }

    /** null wenn nicht installiert oder kein appfilter */
    public static IconPack load(Context ctx, String packageName) {
        try {
            Resources r;
            // Lets this app act as an icon pack for itself without a PackageManager lookup.
            if (packageName.equals(ctx.getPackageName())) {
                r = ctx.getResources();
            } else {
                r = ctx.getPackageManager().getResourcesForApplication(packageName);
            }
            AppfilterIndex index = new AppfilterIndex();
            // An id of 0 means there is no compiled xml resource of that name, so the assets copy
            // is tried instead.
            int id = r.getIdentifier("appfilter", "xml", packageName);
            if (id != 0) {
                try (XmlResourceParser xp = r.getXml(id)) {
                    parse(xp, index);
                }
            } else {
                // Failures on the assets path return null at once without logging. Failures on the
                // compiled-xml path reach the generic catch below, which logs a warning.
                try (InputStream in = r.getAssets().open("appfilter.xml")) {
                    XmlPullParser xp = XmlPullParserFactory.newInstance().newPullParser();
                    xp.setInput(in, "UTF-8");
                    parse(xp, index);
                } catch (Exception e) {
                    return null;
                }
            }
            // A pack that declares only iconback, iconupon or scale, with no usable item, is
            // rejected here.
            if (index.size() == 0 && index.packageCount() == 0) return null;
            return new IconPack(packageName, r, index);
        } catch (PackageManager.NameNotFoundException nnf) {
            return null;
        } catch (Exception e) {
            // Kaputter appfilter: Originalicons verwenden
            Log.w(TAG, "Iconpack " + packageName + " unlesbar", e);
            return null;
        }
    }

    /**
     * Walks every pull-parser event up to END_DOCUMENT and acts on start tags only. Unknown tags
     * are skipped. Several iconback tags accumulate, while a later iconmask or iconupon tag
     * replaces the earlier value.
     */
    private static void parse(XmlPullParser xp, AppfilterIndex index) throws Exception {
        int ev = xp.getEventType();
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = xp.getName();
                if ("item".equals(tag)) {
                    index.add(xp.getAttributeValue(null, "component"),
                            xp.getAttributeValue(null, "drawable"));
                } else if ("iconback".equals(tag)) {
                    for (int i = 0; i < xp.getAttributeCount(); i++) {
                        // Every attribute whose name starts with "img" adds one candidate, in
                        // attribute order. For example, img1 and img2 give two iconback choices.
                        if (xp.getAttributeName(i).startsWith("img")) {
                            index.iconBacks.add(xp.getAttributeValue(i));
                        }
                    }
                } else if ("iconmask".equals(tag)) {
                    index.iconMask = xp.getAttributeValue(null, "img1");
                } else if ("iconupon".equals(tag)) {
                    index.iconUpon = xp.getAttributeValue(null, "img1");
                } else if ("scale".equals(tag)) {
                    try {
                        // A missing factor makes parseFloat throw NullPointerException, and a
                        // malformed one throws NumberFormatException. Both reset the scale to 1.
                        index.scale = Float.parseFloat(xp.getAttributeValue(null, "factor"));
                    } catch (Exception e) {
                        index.scale = 1f;
                    }
                }
            }
            ev = xp.next();
        }
    }

    /** Drawable aus dem Paket in der gewuenschten Dichte, null wenn es fehlt */
    public Drawable drawable(String name, int density) {
        if (name == null) return null;
        // Drawables are looked up by name. An id of 0 means the pack has no drawable with that
        // name.
        int id = res.getIdentifier(name, "drawable", packageName);
        if (id == 0) return null;
        try {
            return res.getDrawableForDensity(id, density, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public Drawable iconFor(String pkg, String cls, int density) {
        return drawable(index.resolve(pkg, cls), density);
    }

    /** Waehlt ueber den Hash des Seeds eines der iconback-Bilder, stabil je Seed */
    public Drawable back(String seed, int density) {
        if (index.iconBacks.isEmpty()) return null;
        // floorMod keeps the index non-negative for negative hash codes. Example: hash -7 with
        // three images gives index 2.
        int i = Math.floorMod(seed == null ? 0 : seed.hashCode(), index.iconBacks.size());
        return drawable(index.iconBacks.get(i), density);
    }

    public Drawable upon(int density) {
        return drawable(index.iconUpon, density);
    }

    public Drawable mask(int density) {
        return drawable(index.iconMask, density);
    }
}
