package de.zalnevex.design;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Eine kleine Bestenliste (die besten Punktzahlen), geteilt von allen Spielen. */
final class Bestenliste {
    private static final String PREFS = "spiele";
    private Bestenliste() {}

    /** Alle gespeicherten Einträge für ein Spiel, absteigend. */
    static List<Integer> lesen(Context ctx, String game) {
        // Stored as comma-separated numbers under "<game>_top". A missing key gives an empty list.
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(game + "_top", "");
        List<Integer> list = new ArrayList<>();
        for (String s : raw.split(",")) {
            // Empty or unparsable pieces are skipped instead of failing the whole list.
            try { if (!s.isEmpty()) list.add(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
        }
        return list;
    }

    /** Bestwert (0, wenn noch keiner). */
    static int rekord(Context ctx, String game) {
        List<Integer> l = lesen(ctx, game);
        // Relies on eintragen storing the list in descending order.
        return l.isEmpty() ? 0 : l.get(0);
    }

    /** Trage einen Wert ein (Top 5). Gibt den Rang zurück (1 = neuer Rekord), 0 wenn kein Listenplatz. */
    static int eintragen(Context ctx, String game, int value) {
        // Zero and negative scores never enter the list.
        if (value <= 0) return 0;
        List<Integer> list = lesen(ctx, game);
        list.add(value);
        list.sort(Collections.reverseOrder());
        while (list.size() > 5) list.remove(list.size() - 1);
        StringBuilder raw = new StringBuilder();
        for (int v : list) { if (raw.length() > 0) raw.append(','); raw.append(v); }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(game + "_top", raw.toString()).apply();
        // indexOf finds the first equal value, so a tie reports the better rank. Example:
        // [50,40,30,20,10] plus 10 gives rank 5. Plus 5, the value is trimmed away and the rank is
        // 0.
        int idx = list.indexOf(value);
        return idx < 0 ? 0 : idx + 1;
    }
}
