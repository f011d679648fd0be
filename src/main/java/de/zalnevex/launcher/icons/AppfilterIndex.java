/*
 * Indexes an icon pack's appfilter entries. add parses each component string and stores the
 * drawable under its exact package/class key, and also under the bare package when that package
 * has no entry yet. resolve tries the exact key first and then the package fallback. The public
 * fields hold the iconback, iconupon, iconmask and scale values that the parser fills in.
 */
package de.zalnevex.launcher.icons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** appfilter.xml eines Icon-Pakets */
public final class AppfilterIndex {

    /** ComponentInfo{pkg/cls} -> drawable */
    private final Map<String, String> byComponent = new HashMap<>();
    /** Paketname -> drawable (Fallback, wenn keine Komponente traf) */
    private final Map<String, String> byPackage = new HashMap<>();
    public final List<String> iconBacks = new ArrayList<>();
    public String iconUpon;
    public String iconMask;
    public float scale = 1f;

    /**
     * Example: "ComponentInfo{com.a/.Main}" is cut to "com.a/.Main", giving pkg "com.a" and cls
     * ".Main", which expands to "com.a.Main". Text with no class part returns {pkg, null}, and
     * empty text or text containing a space returns null.
     */
    public static String[] parseComponent(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        int lb = s.indexOf('{');
        int rb = s.lastIndexOf('}');
        // If the closing brace is missing or comes before the opening one, everything after '{' is
        // kept.
        if (lb >= 0) s = s.substring(lb + 1, rb > lb ? rb : s.length());
        int slash = s.indexOf('/');
        if (slash <= 0) {
            // Nur Paketname, ohne Klasse
            return s.isEmpty() || s.contains(" ") ? null : new String[]{s, null};
        }
        String pkg = s.substring(0, slash).trim();
        String cls = s.substring(slash + 1).trim();
        if (pkg.isEmpty()) return null;
        if (cls.isEmpty()) return new String[]{pkg, null};
        if (cls.startsWith(".")) cls = pkg + cls;
        return new String[]{pkg, cls};
    }

    public void add(String component, String drawable) {
        if (drawable == null || drawable.isEmpty()) return;
        String[] pc = parseComponent(component);
        if (pc == null) return;
        if (pc[1] != null) byComponent.put(pc[0] + "/" + pc[1], drawable);
        // The first drawable seen for a package stays its fallback. Exact component keys are
        // overwritten by later duplicates.
        if (!byPackage.containsKey(pc[0])) byPackage.put(pc[0], drawable);
    }

    /** null = Paket nicht im Index -> Original-Icon */
    public String resolve(String pkg, String cls) {
        if (pkg == null) return null;
        if (cls != null) {
            String hit = byComponent.get(pkg + "/" + cls);
            if (hit != null) return hit;
        }
        return byPackage.get(pkg);
    }

    /**
     * Counts only exact component entries. Bare package entries are counted by packageCount.
     */
    public int size() {
        return byComponent.size();
    }

    public int packageCount() {
        return byPackage.size();
    }
}
