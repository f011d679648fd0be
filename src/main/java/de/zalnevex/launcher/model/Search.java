package de.zalnevex.launcher.model;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Suchmatching fuer App-Listen. */
public final class Search {

    private Search() {
    }

    /** Normalisierung fuer die Suche: Akzente weg, lowercase, Leerraum an den Enden entfernt. */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        // NFD splits accented letters and the \p{M} pass drops the marks, so "é" becomes "e". ß is
        // replaced after lowercasing because it does not decompose.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                // deutsches Eszett ist kein Dekompositum - "straße" soll "strasse" treffen
                .replace("ß", "ss");
        return n.trim();
    }

    /** Locale-genauer alphabetischer Vergleich. */
    public static Collator collator() {
        Collator c = Collator.getInstance(Locale.getDefault());
        // SECONDARY strength ignores case differences but keeps accent differences.
        c.setStrength(Collator.SECONDARY);
        return c;
    }

    /** Parameter fuer {@link #filter(List, String, KeyFn)}. */
    public interface KeyFn<T> {

        String key(T item);
    }

    /** Filtert nach normalisierter Teilzeichenfolge; Matches am Wortanfang zuerst. */
    public static <T> List<T> filter(List<T> items, String query, KeyFn<T> keyOf) {
        String q = normalize(query);
        List<T> starts = new ArrayList<>();
        List<T> contains = new ArrayList<>();
        // An empty or all-blank query returns a copy of every item, in the original order.
        if (q.isEmpty()) {
            return new ArrayList<>(items);
        }
        for (T item : items) {
            String key = keyOf.key(item);
            // Only the query is normalized here, so keyOf must return an already normalized key,
            // for example AppInfo.searchKey. A null key would throw.
            if (key.startsWith(q) || key.contains(" " + q) || key.contains("-" + q)) {
                starts.add(item);
            } else if (key.contains(q)) {
                contains.add(item);
            }
        }
        // Word-start matches come first, then other matches, each group keeping the input order.
        starts.addAll(contains);
        return starts;
    }

    /** Parameter fuer {@link #sortByLabel(List, LabelFn)}. */
    public interface LabelFn<T> {

        String label(T item);
    }

    /** Sortiert eine Liste alphabetisch nach Label via locale-Collator. */
    public static <T> void sortByLabel(List<T> items, LabelFn<T> labelOf) {
        Collator collator = collator();
        // Collections.sort is stable, so items whose labels compare equal keep their relative
        // order.
        Collections.sort(items, (a, b) -> collator.compare(labelOf.label(a), labelOf.label(b)));
    }
}
