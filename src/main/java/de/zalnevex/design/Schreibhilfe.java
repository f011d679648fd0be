package de.zalnevex.design;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Nachtlichts "Schreibhilfe": die besten Wörter, während getippt wird –
 * entweder das aktuelle Wort vervollständigen, den Tippfehler korrigieren
 * oder das nächste Wort vorhersagen.
 *
 * Drei Quellen:
 *
 * 1. Ein gepacktes Wörterbuch mit Häufigkeiten und Bigrammen.
 * 2. Was der Anwender selbst getippt oder angenommen hat (gelernt,
 *    gelerntBi), mit Obergrenzen.
 * 3. Die Nachbarschaft beim Tippfehler (Tastaturreihen +
 *    Umlaute/Akzente + Bigrammhäufigkeit).
 *
 * Abfragen und Lernen sind synchronized.
 */
final class Schreibhilfe {

    /** Anfangs-Token für Vorschläge am Satzanfang. */
    static final String SATZANFANG = "<s>";

    /** Obergrenzen für gelernte Wörter und Wortpaare. */
    static final int MAX_WOERTER = 5000;
    static final int MAX_PAARE = 10000;

    /** Ab so vielen Zählungen gilt ein gelerntes Wort als bekannt. */
    static final int BEKANNT_AB = 3;

    private static final Locale DE = Locale.GERMANY;

    // ── Tastaturlayout für Ersetzungskosten ────────────────────────────
    private static final String[] REIHEN = {
        "qwertzuiopü", "asdfghjklöä", "yxcvbnm"
    };
    /**
     * The bottom row is shifted right by 1.35 key widths, which decides which keys nachbar treats
     * as diagonal neighbours.
     */
    private static final float[] VERSATZ = {0f, 0f, 1.35f};
    private static final HashMap<Character, float[]> LAGE = new HashMap<>();
    static {
        for (int z = 0; z < REIHEN.length; z++)
            for (int i = 0; i < REIHEN[z].length(); i++)
                LAGE.put(REIHEN[z].charAt(i),
                         new float[]{VERSATZ[z] + i, z});
    }

    // ── Datenbestand (nach dem Laden unveränderlich) ───────────────────
    /** Alle Formen, nach Kleinschreibung sortiert, in einem Block;
     *  Form f ist zeichen[anfang[f]..anfang[f+1]). */
    private char[] zeichen = new char[0];
    /**
     * Holds anzahl + 1 offsets, so the last form's end is always available; an empty dictionary
     * needs only the single 0.
     */
    private int[] anfang = new int[1];
    private byte[] haeufigkeit = new byte[0];
    private int anzahl;

    private int[] startZiel = new int[0];
    private int[] startSc = new int[0];

    /** Bigramme: FormID → Folgeformen, nach FormID sortiert;
     *  biVon[i] gehört zum Bereich [biAnf[i], biAnf[i+1]). */
    private int[] biVon = new int[0], biAnf = {0};
    private int[] biZiel = new int[0];
    private int[] biSc = new int[0];

    // ── Selbst gelernt (wächst) ────────────────────────────────────────
    /** Unigramm: gelernte Form → Zähler. */
    final HashMap<String, Integer> gelernt = new HashMap<>();
    /** Bigramm: "vorher\tnachher" → Zähler. */
    final HashMap<String, Integer> gelerntBi = new HashMap<>();

    /** Das gepackte Wörterbuch lesen. */
    static Schreibhilfe laden(InputStream in) throws IOException {
        Schreibhilfe s = new Schreibhilfe();
        try (DataInputStream d = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(in, 65536), 65536))) {
            if (d.readInt() != 0x4E4C5742) // "NLWB"
                throw new IOException("kein Zalnevex-Wörterbuch");

            int n = d.readInt();
            // Zeichen hinterher packen (tatsächliche Summe kennen wir erst am Ende)
            char[] roh = new char[n * 12];
            int[] starts = new int[n + 1];
            byte[] freq = new byte[n];
            byte[] buf = new byte[256];
            int summe = 0;
            for (int i = 0; i < n; i++) {
                // The length byte counts UTF-8 bytes (0..255), so buf always fits. The decoded
                // word can hold fewer chars than that.
                int len = d.readUnsignedByte();
                d.readFully(buf, 0, len);
                String wort = new String(buf, 0, len, StandardCharsets.UTF_8);
                if (wort.length() + summe > roh.length)
                    roh = Arrays.copyOf(roh, roh.length * 3 / 2 + wort.length());
                wort.getChars(0, wort.length(), roh, summe);
                starts[i] = summe;
                summe += wort.length();
                // Stored as a signed byte; freq() reads it back as 0..255.
                freq[i] = d.readByte();
            }
            starts[n] = summe;
            s.zeichen = Arrays.copyOf(roh, summe);
            s.anfang = starts;
            s.haeufigkeit = freq;
            s.anzahl = n;

            int mBi = d.readInt();

            int mStart = d.readUnsignedByte();
            s.startZiel = new int[mStart];
            s.startSc = new int[mStart];
            for (int i = 0; i < mStart; i++) {
                s.startZiel[i] = varint(d);
                s.startSc[i] = d.readUnsignedByte();
            }

            int[] biVon = new int[mBi];
            int[] biAnf = new int[mBi + 1];
            int kap = mBi * 8;
            int[] biZiel = new int[kap];
            int[] biSc = new int[kap];
            int gesamt = 0, vonId = 0;
            for (int i = 0; i < mBi; i++) {
                // Source IDs are stored as differences, so biVon comes out ascending.
                // bigrammBereich relies on that for Arrays.binarySearch.
                vonId += varint(d);
                biVon[i] = vonId;
                biAnf[i] = gesamt;
                int m = d.readUnsignedByte();
                if (gesamt + m > biZiel.length) {
                    biZiel = Arrays.copyOf(biZiel, Math.max(biZiel.length * 2, gesamt + m));
                    biSc = Arrays.copyOf(biSc, biZiel.length);
                }
                for (int j = 0; j < m; j++) {
                    biZiel[gesamt] = varint(d);
                    biSc[gesamt] = d.readUnsignedByte();
                    gesamt++;
                }
            }
            // End sentinel so that biAnf[i + 1] exists for the last source.
            biAnf[mBi] = gesamt;
            s.biVon = biVon;
            s.biAnf = biAnf;
            s.biZiel = Arrays.copyOf(biZiel, gesamt);
            s.biSc = Arrays.copyOf(biSc, gesamt);
        }
        return s;
    }

    /** Ohne Bestand: nur das, was man selbst tippt. */
    static Schreibhilfe leer() {
        return new Schreibhilfe();
    }

    /**
     * Little-endian groups of 7 bits; a set high bit means another byte follows. Example: bytes
     * 0x96 0x01 give 0x16 | (1 << 7) = 150.
     */
    private static int varint(DataInputStream d) throws IOException {
        int wert = 0, shift = 0, b;
        do {
            b = d.readUnsignedByte();
            wert |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return wert;
    }

    int groesse() { return anzahl; }

    // ── Bestandssuche ──────────────────────────────────────────────────

    private int laenge(int id) { return anfang[id + 1] - anfang[id]; }

    private String form(int id) { return new String(zeichen, anfang[id], laenge(id)); }

    private int freq(int id) { return haeufigkeit[id] & 0xff; }

    /** Vergleicht den Anfang der Form (kleingeschrieben) mit der
     *  kleingeschriebenen Anfrage; 0, wenn die Form damit beginnt. */
    private int vergleich(int id, String wort) {
        // Compares only up to the query's length. A form that ends early sorts before the query:
        // "Haus" against "haust" gives -1.
        int a = anfang[id], len = laenge(id);
        for (int i = 0; i < wort.length(); i++) {
            if (i == len) return -1;
            char c = Character.toLowerCase(zeichen[a + i]);
            char w = wort.charAt(i);
            if (c != w) return c - w;
        }
        return 0;
    }

    /** Bereich aller Formen, die mit <code>kl</code> beginnen. */
    private int[] bereich(String kl) {
        // Lower bound: the first form whose lowercased start is not below kl. This requires the
        // forms to be sorted by their lowercase spelling.
        int lo = 0, hi = anzahl;
        while (lo < hi) {
            int m = (lo + hi) >>> 1;
            if (vergleich(m, kl) < 0) lo = m + 1; else hi = m;
        }
        int a = lo;
        hi = anzahl;
        // Upper bound: the first form past all those starting with kl. An empty kl matches every
        // form and yields [0, anzahl).
        while (lo < hi) {
            int m = (lo + hi) >>> 1;
            if (vergleich(m, kl) <= 0) lo = m + 1; else hi = m;
        }
        return new int[]{a, lo};
    }

    // ── Öffentliche Abfragen ───────────────────────────────────────────

    /** Kennt Zalnevex dieses Wort? Großschreibung ist egal; gelernte
     *  Wörter zählen erst ab BEKANNT_AB. */
    boolean bekannt(String wort) {
        String kl = wort.toLowerCase(DE);
        if (!genau(kl).isEmpty()) return true;
        for (Map.Entry<String, Integer> e : gelernt.entrySet())
            if (e.getValue() >= BEKANNT_AB
                    && e.getKey().equalsIgnoreCase(wort)) return true;
        return false;
    }

    /** Tastaturnachbarn? */
    static boolean nachbar(char a, char b) {
        float[] la = LAGE.get(a), lb = LAGE.get(b);
        if (la == null || lb == null || a == b) return false;
        float dx = Math.abs(la[0] - lb[0]), dy = Math.abs(la[1] - lb[1]);
        if (dy == 0) return dx <= 1.01f;
        return dy == 1 && dx <= 0.9f;
    }

    /** Ersetzungskosten: Umlaut ≈ Basisbuchstabe (billig), Nachbartaste
     *  billig, sonst voll. */
    private static float ersetzen(char a, char b) {
        if (a == b) return 0f;
        if (ohneUmlaut(a) == ohneUmlaut(b)) return 0.3f;
        if (nachbar(a, b)) return 0.6f;
        return 1.0f;
    }

    /** Arbeitsmatrix für die Distanzberechnung (Wörter bis 40 Zeichen). */
    private final float[][] matrix = new float[42][42];
    private final HashMap<String, int[]> biCache;

    /** Levenshtein-Distanz mit Tippfehlergewichten.
     *  Liefert 99, sobald eine ganze Zeile über der Schwelle liegt
     *  (Frühabbruch für die Wörterbuchsuche) oder ein Wort zu lang ist. */
    private float distanz(String kl, char[] quelle, int ab, int len, float schwelle) {
        int n = kl.length();
        if (n > 40 || len > 40) return 99f;
        // Row 0 is the cost of leaving out j letters of the form (0.9 each). Column 0 is the cost
        // of i extra typed letters (0.85 each).
        for (int j = 0; j <= len; j++) matrix[0][j] = j * 0.9f;
        for (int i = 1; i <= n; i++) {
            char a = kl.charAt(i - 1);
            float[] zeile = matrix[i];
            float zeilenMin = i * 0.85f;
            zeile[0] = zeilenMin;
            for (int j = 1; j <= len; j++) {
                char b = Character.toLowerCase(quelle[ab + j - 1]);
                float wert = matrix[i - 1][j - 1] + ersetzen(a, b);
                // Zusätzlich getippter Buchstabe: billig bei Doppelung oder Nachbartaste.
                float extraKosten;
                // An extra typed letter costs 0.5 when it repeats or neighbours the previously
                // typed letter. Otherwise it costs 0.6 if it equals or neighbours the form's
                // letter, and 0.85 if not.
                if (i >= 2 && (kl.charAt(i - 2) == a || nachbar(kl.charAt(i - 2), a)))
                    extraKosten = 0.5f;
                else
                    extraKosten = a != b && !nachbar(a, b) ? 0.85f : 0.6f;
                wert = Math.min(wert, matrix[i - 1][j] + extraKosten);
                // Ausgelassener Buchstabe: billig bei Doppelbuchstaben.
                float fehltKosten = j >= 2 && Character.toLowerCase(quelle[ab + j - 2]) == b ? 0.45f : 0.9f;
                wert = Math.min(wert, matrix[i][j - 1] + fehltKosten);
                // Vertauschte Nachbarbuchstaben.
                if (i >= 2 && j >= 2 && a == Character.toLowerCase(quelle[ab + j - 2])
                        && kl.charAt(i - 2) == b)
                    wert = Math.min(wert, matrix[i - 2][j - 2] + 0.6f);
                if (i >= 2) {
                    char vor = kl.charAt(i - 2);
                    // "ss" für "ß", "ae"/"oe"/"ue" für Umlaute.
                    if (b == 'ß' && vor == 's' && a == 's')
                        wert = Math.min(wert, matrix[i - 2][j - 1] + 0.05f);
                    if (a == 'e' && (b == 'ä' && vor == 'a'
                            || b == 'ö' && vor == 'o'
                            || b == 'ü' && vor == 'u'))
                        wert = Math.min(wert, matrix[i - 2][j - 1] + 0.02f);
                }
                matrix[i][j] = wert;
                if (wert < zeilenMin) zeilenMin = wert;
            }
            // Every cost is non-negative, so no later cell can fall below this row's minimum. Once
            // the whole row exceeds the threshold, the result can only be larger, and 99 lies
            // above any threshold maxDistanz gives (at most 1.6 + 0.6).
            if (zeilenMin > schwelle) return 99f;
        }
        return matrix[n][len];
    }

    private float distanz(String kl, String form, float schwelle) {
        return distanz(kl, form.toCharArray(), 0, form.length(), schwelle);
    }

    private static char ohneUmlaut(char c) {
        switch (c) {
            case 'ä': return 'a';
            case 'ö': return 'o';
            case 'ü': return 'u';
            case 'à': case 'á': case 'â': return 'a';
            case 'è': case 'é': case 'ê': return 'e';
            case 'ß': return 's';
            default:  return c;
        }
    }

    Schreibhilfe() {
        biCache = new HashMap<>();
    }

    // ── Vorschläge ─────────────────────────────────────────────────────

    /** Was Zalnevex dem Editor reicht. */
    static final class Ergebnis {
        /** Drei Plätze; in der Mitte (Index 1) steht die Korrektur oder
         *  der beste Vorschlag. */
        final String[] plaetze = new String[3];
        /** Das aktuelle Wort, für das dieser Vorschlag gilt. */
        String wort = "";
        /** Was davor stand, als der Vorschlag berechnet wurde. */
        String kontext;
        /** Bis zu sechs Vorschläge, die besten zuerst. */
        final List<String> rangliste = new ArrayList<>();
        /** Die Korrektur in der Schreibweise, wie sie angezeigt wird.
         *  Null → keine Korrektur. */
        String korrektur;
    }

    /**
     * Vorschläge für <code>eingabe</code> nach <code>vorher</code>
     * (null = ohne Kontext). Leere Eingabe → Folgewörter.
     *
     * @param grossUebernehmen bei leerer Eingabe: Vorschläge mit großem
     *        Anfangsbuchstaben schreiben.
     */
    synchronized Ergebnis vorschlagen(String vorher, String eingabe,
                                      boolean grossUebernehmen) {
        Ergebnis erg = new Ergebnis();
        erg.wort = eingabe;
        erg.kontext = vorher;

        List<Kandidat> kands;
        if (eingabe.isEmpty())
            kands = vorhersagen(vorher);
        else
            kands = kandidaten(vorher, eingabe, erg);

        kands.sort((a, b) -> Float.compare(b.punkte, a.punkte));
        List<String> formen = new ArrayList<>();
        for (Kandidat k : kands) {
            String text = anzeigen(k.form, eingabe, grossUebernehmen);
            // Several forms can display identically after anzeigen adjusts case, so duplicates are
            // removed by their displayed text.
            if (!formen.contains(text)) formen.add(text);
            if (formen.size() >= 6) break;
        }
        erg.rangliste.addAll(formen);
        if (erg.korrektur != null)
            erg.korrektur = anzeigen(erg.korrektur, eingabe, grossUebernehmen);

        if (eingabe.isEmpty()) {
            if (formen.size() > 0) erg.plaetze[1] = formen.get(0);
            if (formen.size() > 1) erg.plaetze[0] = formen.get(1);
            if (formen.size() > 2) erg.plaetze[2] = formen.get(2);
            return erg;
        }

        // Mitte: die Korrektur oder der beste Vorschlag.
        String mitte = erg.korrektur;
        if (mitte == null && !formen.isEmpty()) mitte = formen.get(0);
        erg.plaetze[1] = mitte;

        // Links und rechts: die übrigen Vorschläge.
        List<String> r = new ArrayList<>();
        for (String v : formen) if (!v.equals(mitte)) r.add(v);
        // When the middle differs from what was typed, the typed text goes on the left so it can
        // be kept. It is removed from the rest so it cannot also appear on the right.
        if (mitte != null && !mitte.equals(eingabe)) {
            // Weicht die Mitte vom Getippten ab, steht das Getippte links.
            erg.plaetze[0] = eingabe;
            r.remove(eingabe);
        } else if (!r.isEmpty()) {
            erg.plaetze[0] = r.remove(0);
        }
        if (!r.isEmpty()) erg.plaetze[2] = r.get(0);
        // Without a correction or any candidate, the typed text itself fills the middle.
        if (mitte == null) erg.plaetze[1] = eingabe;
        return erg;
    }

    /** Der Vorschlag so geschrieben, wie er ins Eingabefeld gehört:
     *  ein ganz groß getipptes Wort (z.B. WLAN) bleibt ganz groß; sonst
     *  folgt der Anfangsbuchstabe dem getippten. */
    static String anzeigen(String vorschlag, String eingabe, boolean grossUebernehmen) {
        if (vorschlag.isEmpty()) return vorschlag;
        // Counts as all caps only with more than one character and at least one cased letter, so
        // "A" or "12" keep normal handling.
        if (eingabe.length() > 1
            && eingabe.equals(eingabe.toUpperCase(DE))
            && !eingabe.equals(eingabe.toLowerCase(DE)))
            return vorschlag.toUpperCase(DE);
        boolean gross = !eingabe.isEmpty() ? Character.isUpperCase(eingabe.charAt(0))
                                           : grossUebernehmen;
        if (!gross) return vorschlag;
        return Character.toUpperCase(vorschlag.charAt(0)) + vorschlag.substring(1);
    }

    private static final class Kandidat {
        final String form, klein;
        float punkte, dist;
        boolean korrektur;
        Kandidat(String form, float punkte) {
            this.form = form;
            this.klein = form.toLowerCase(DE);
            this.punkte = punkte;
        }
    }

    // ── Folgewörter ─────────────────────────────────────────────────────

    private List<Kandidat> vorhersagen(String vorher) {
        HashMap<String, Kandidat> tab = new HashMap<>();
        if (vorher == null) return new ArrayList<>();

        if (SATZANFANG.equals(vorher)) {
            for (int i = 0; i < startZiel.length; i++) {
                String f = form(startZiel[i]);
                // Base 30 plus up to 30 from the stored score (0..255) plus up to 51 from
                // frequency.
                tab.put(f, new Kandidat(f, 30f + startSc[i] * 30f / 255f
                        + freq(startZiel[i]) * 0.2f + lernBonus(f)));
            }
        } else {
            int[] bi = bigrammBereich(vorher);
            if (bi != null) {
                for (int t = bi[0]; t < bi[1]; t++) {
                    String f = form(biZiel[t]);
                    tab.put(f, new Kandidat(f, 30f + biSc[t] * 30f / 255f
                            + freq(biZiel[t]) * 0.2f + lernBonus(f)));
                }
            }
        }
        // Selbst getippte Folgen zählen ab zweimal erlebt.
        String praefix = vorher + "\t";
        for (Map.Entry<String, Integer> e : gelerntBi.entrySet()) {
            if (!e.getKey().startsWith(praefix)) continue;
            if (e.getValue() < 2) continue;
            String danach = e.getKey().substring(praefix.length());
            Kandidat k = tab.get(danach);
            // Example: a pair seen 4 times adds 60 + 2 · 15 = 90, on top of any dictionary score.
            float punkte = 60f + log2f(e.getValue()) * 15f;
            if (k == null) tab.put(danach, new Kandidat(danach, punkte + lernBonus(danach)));
            else k.punkte += punkte;
        }
        return new ArrayList<>(tab.values());
    }

    // ── Vervollständigungen und Korrekturen ─────────────────────────────

    private List<Kandidat> kandidaten(String vorher, String eingabe,
                                      Ergebnis erg) {
        String kl = eingabe.toLowerCase(DE);
        HashMap<String, Kandidat> tab = new HashMap<>();

        // 1. Vervollständigungen aus dem Bestand.
        int[] b = bereich(kl);
        boolean exaktVorhanden = false;
        for (int i = b[0]; i < b[1]; i++) {
            int f = freq(i);
            // Forms with frequency 0 are never offered, but they still count as an exact match of
            // the typed word.
            if (f == 0) {
                if (laenge(i) == kl.length()) exaktVorhanden = true;
                continue;
            }
            int zus = laenge(i) - kl.length();
            float punkte;
            if (zus == 0) {
                punkte = f + 25f;
                exaktVorhanden = true;
            } else {
                // Each extra character costs 2.5, capped at 8 characters. Example: freq 100 with 3
                // extra letters gives 92.5.
                punkte = f - Math.min(zus, 8) * 2.5f;
            }
            // Weak completions are dropped only when the prefix matches more than 50 forms; small
            // ranges keep every entry.
            if (punkte < 20f && b[1] - b[0] > 50) continue;
            String form = form(i);
            punkte += lernBonus(form) + kontextBonus(vorher, form, i);
            nehmen(tab, new Kandidat(form, punkte));
        }
        // Selbst Gelerntes, das noch nicht im Bestand steht.
        for (Map.Entry<String, Integer> e : gelernt.entrySet()) {
            String form = e.getKey();
            if (!form.toLowerCase(DE).startsWith(kl)) continue;
            if (index(form) >= 0) continue;
            if (e.getValue() < 2 && form.length() != kl.length()) continue;
            // Count 1 gives 55 and count 8 gives 100. Forms learned only once are offered only
            // when they match the typed length.
            float punkte = 55f + log2f(e.getValue()) * 15f
                    + kontextBonus(vorher, form, -1);
            // Genau das getippte Wort bekommt einen Zuschlag.
            if (form.length() == kl.length()) {
                punkte += 25f;
                if (e.getValue() >= BEKANNT_AB) exaktVorhanden = true;
            }
            nehmen(tab, new Kandidat(form, punkte));
        }

        // 2. Großschreibung: steht das Wort im Bestand nur großgeschrieben,
        //    wird die große Form als Korrektur vorgeschlagen.
        List<Integer> gross = genau(kl);
        // genau returns every case variant. If any of them starts lowercase, the typed lowercase
        // word is already correct.
        if (!gross.isEmpty() && Character.isLowerCase(eingabe.charAt(0))) {
            boolean sauber = false;
            int groß = -1;
            for (int id : gross) {
                if (Character.isLowerCase(zeichen[anfang[id]])) sauber = true;
                else if (freq(id) > 0 && (groß < 0 || freq(id) > freq(groß)))
                    groß = id;
            }
            // The correction is skipped when the user has typed this exact lowercase spelling at
            // least BEKANNT_AB times.
            if (!sauber && groß >= 0 && !istGelernt(eingabe)) {
                erg.korrektur = form(groß);
            }
        }

        // 3. Tippfehlerkorrekturen: ab zwei Buchstaben, bei bekanntem
        //    Wort erst ab drei.
        if (kl.length() >= (exaktVorhanden ? 3 : 2)) {
            Kandidat beste = null, zweite = null;
            for (Kandidat k : korrekturen(vorher, kl)) {
                // Ist das Getippte bekannt, werden Korrekturen abgewertet.
                if (exaktVorhanden) k.punkte -= 30f;
                nehmen(tab, k);
                if (beste == null || k.punkte > beste.punkte) {
                    zweite = beste; beste = k;
                } else if (zweite == null || k.punkte > zweite.punkte) {
                    zweite = k;
                }
            }
            // Ein bekanntes Wort wird nicht automatisch korrigiert.
            if (!exaktVorhanden && beste != null && kl.length() >= 3
                && erg.korrektur == null
                && sicher(kl, beste, zweite)) {
                erg.korrektur = beste.form;
            }
        }
        // Die Korrektur steht immer ganz oben in der Rangliste.
        if (erg.korrektur != null) {
            Kandidat k = tab.get(erg.korrektur);
            if (k == null) {
                k = new Kandidat(erg.korrektur, 0f);
                tab.put(erg.korrektur, k);
            }
            // The +1000 lifts the correction above every ordinary score. It may be a
            // capitalization correction that had no candidate yet.
            k.punkte += 1000f;
        }
        return new ArrayList<>(tab.values());
    }

    private boolean istGelernt(String wort) {
        Integer c = gelernt.get(wort);
        return c != null && c >= BEKANNT_AB;
    }

    /** Ist die Korrektur sicher genug, um sie vorzuschlagen?
     *  Hürden: Distanz, Punkte, Abstand vom zweiten, keine Ziffern. */
    private boolean sicher(String kl, Kandidat beste, Kandidat zweite) {
        if (beste.dist > maxDistanz(kl.length())) return false;
        if (beste.punkte < 45f) return false;
        // Zwei verschiedene Wörter mit ähnlichen Punkten: nicht eindeutig.
        if (zweite != null && !zweite.klein.equals(beste.klein)
            && beste.punkte - zweite.punkte < 12f) return false;
        // Eingaben mit Ziffern werden nicht korrigiert.
        for (int i = 0; i < kl.length(); i++)
            if (Character.isDigit(kl.charAt(i))) return false;
        return true;
    }

    private static void nehmen(HashMap<String, Kandidat> tab, Kandidat k) {
        Kandidat vorhanden = tab.get(k.form);
        if (vorhanden == null || vorhanden.punkte < k.punkte) tab.put(k.form, k);
    }

    /** Alle Wörter innerhalb der Distanzgrenze. Gesucht wird nur unter
     *  Wörtern, die mit dem ersten Buchstaben, einer Nachbartaste davon,
     *  dem zweiten Buchstaben oder dem passenden Umlaut beginnen, ähnlich
     *  lang und ausreichend häufig sind; dazu gelernte Wörter. */
    private List<Kandidat> korrekturen(String vorher, String kl) {
        List<Kandidat> ergebnis = new ArrayList<>();
        // The search runs 0.6 beyond the auto-correction limit. These wider matches appear in the
        // list, but sicher still rejects them as an automatic correction.
        float schwelle = maxDistanz(kl.length()) + 0.6f;

        // Mögliche Anfangsbuchstaben.
        StringBuilder anfaenge = new StringBuilder();
        char erster = kl.charAt(0);
        anfaenge.append(erster);
        for (Map.Entry<Character, float[]> e : LAGE.entrySet())
            if (nachbar(erster, e.getKey())) anfaenge.append(e.getKey());
        // The second letter is added as a start so that swapped or missing first letters are
        // found, e.g. "ebn" for "neben".
        if (kl.length() > 1 && anfaenge.indexOf(String.valueOf(kl.charAt(1))) < 0)
            anfaenge.append(kl.charAt(1));
        // Umlaut am Wortanfang ohne Pünktchen getippt.
        if (erster == 'a') anfaenge.append('ä');
        if (erster == 'o') anfaenge.append('ö');
        if (erster == 'u') anfaenge.append('ü');

        for (int g = 0; g < anfaenge.length(); g++) {
            char z = anfaenge.charAt(g);
            int[] b = bereich(String.valueOf(z));
            for (int i = b[0]; i < b[1]; i++) {
                int f = freq(i);
                if (f < 25) continue;          // seltene Wörter lenken allzu oft ab
                int len = laenge(i);
                if (Math.abs(len - kl.length()) > 2) continue;
                float dist = distanz(kl, zeichen, anfang[i], len, schwelle);
                // An exact match is a completion, not a correction, and is scored in kandidaten.
                if (dist > schwelle || dist == 0f) continue;
                String form = form(i);
                // Near-exact spellings such as "ae" for "ä" (distance 0.02) score like a hit.
                // Otherwise each distance unit costs 60: freq 120 at distance 1.0 gives 60.
                float punkte = dist < 0.1f ? f + 20f : f - dist * 60f;
                punkte = punkte + lernBonus(form) + kontextBonus(vorher, form, i);
                Kandidat k = new Kandidat(form, punkte);
                k.dist = dist;
                k.korrektur = true;
                ergebnis.add(k);
            }
        }
        // Selbst Gelerntes ebenfalls prüfen.
        for (Map.Entry<String, Integer> e : gelernt.entrySet()) {
            if (e.getValue() < BEKANNT_AB) continue;  // selten Gelerntes lenkt ab
            if (index(e.getKey()) >= 0) continue;
            float dist = distanz(kl, e.getKey().toLowerCase(DE), schwelle);
            if (dist > schwelle || dist == 0f) continue;
            Kandidat k = new Kandidat(e.getKey(),
                    60f + log2f(e.getValue()) * 15f - dist * 60f);
            k.dist = dist;
            k.korrektur = true;
            ergebnis.add(k);
        }
        return ergebnis;
    }

    // ── Bigramme ────────────────────────────────────────────────────────

    /** Wie oft <code>ziel</code> nach <code>vorher</code> folgte
     *  (0..255, höher ist wahrscheinlicher). */
    private int bigramm(String vorher, int ziel) {
        if (ziel < 0) return 0;
        int[] b = bigrammBereich(vorher);
        if (b == null) return 0;
        for (int i = b[0]; i < b[1]; i++)
            if (biZiel[i] == ziel) return biSc[i];
        return 0;
    }

    /** Bereich der Folgeformen zu <code>wort</code> in biZiel/biSc,
     *  null wenn keine. Ergebnisse werden zwischengespeichert. */
    private int[] bigrammBereich(String wort) {
        // Not cached. Callers loop over the empty range -1..-1, and vorhersagen uses the start
        // list instead.
        if (SATZANFANG.equals(wort)) return new int[]{-1, -1};
        int[] b = biCache.get(wort);
        // An empty array marks a cached "no bigrams", so a null from the map means "not cached
        // yet".
        if (b != null) return b.length == 0 ? null : b;
        b = new int[0];

        int id = -1, bestFreq = -1;
        for (int i : genau(wort)) // häufigste Schreibvariante
            if (freq(i) > bestFreq) { bestFreq = freq(i); id = i; }
        if (id >= 0) {
            id = Arrays.binarySearch(biVon, id);
            if (id < 0) // häufigste Variante ohne Bigramme: andere versuchen
                for (int i : genau(wort))
                    if (id < 0 || freq(i) > bestFreq)
                        { id = Arrays.binarySearch(biVon, i); }
            if (id >= 0) b = new int[]{biAnf[id], biAnf[id + 1]};
        }
        // The whole cache is dropped above 200 entries to bound its size. Entries come only from
        // the bigram data fixed at load time.
        if (biCache.size() > 200) biCache.clear();
        biCache.put(wort, b);
        return b.length == 0 ? null : b;
    }

    /** Bonus aus Bestands-Bigramm und selbst gelernter Wortfolge. */
    private float kontextBonus(String vorher, String form, int id) {
        float bonus = 0f;
        if (vorher == null) return 0f;
        int bi = bigramm(vorher, id);
        // A dictionary bigram adds 22 plus up to 30 from its score. A learned pair adds 40 + 15 ·
        // log2(count), e.g. 40 for a count of 1.
        if (bi > 0) bonus += bi * 30f / 255f + 22f;
        Integer c = gelerntBi.get(vorher + "\t" + form);
        return c != null ? bonus + (log2f(c) * 15f + 40f) : bonus;
    }

    private static float log2f(float x) { return (float) (Math.log(x) / Math.log(2)); }

    private float lernBonus(String form) {
        Integer c = gelernt.get(form);
        // Example: count 1 gives 12 and count 3 gives 24. Unlearned forms get 0.
        return c == null ? 0f : log2f(c + 1) * 12f;
    }

    /**
     * Exakte Trefferliste zum Klein-Key.
     * @return Liste mit Index
     */
    private List<Integer> genau(String kl) {
        List<Integer> treffer = new ArrayList<>(3);
        int[] b = bereich(kl);
        for (int i = b[0]; i < b[1]; i++)
            if (laenge(i) == kl.length()) treffer.add(i);
        return treffer;
    }

    // ── Verwalten ──────────────────────────────────────────────────────

    /** Index der Form genau in dieser Schreibweise, sonst -1. */
    private int index(String wort) {
        // Matches only this exact spelling, unlike genau, which ignores case.
        for (int id : genau(wort.toLowerCase(DE)))
            if (wort.contentEquals(new StringBuilder().append(zeichen, anfang[id], laenge(id))))
                return id;
        return -1;
    }

    /**
     * Ein getipptes Wort lernen (nur Buchstaben, Bindestrich, Apostroph;
     * 2 bis 30 Zeichen).
     *
     * @param satzanfang am Satzanfang großgeschrieben: die kleine Form
     *        lernen, wenn sie bekannt ist
     * @param mal um wie viel gezählt wird
     */
    synchronized void lernen(String vorher, String wort, boolean satzanfang, int mal) {
        if (wort == null || wort.length() < 2 || wort.length() > 30) return;
        for (int i = 0; i < wort.length(); i++) {
            char c = wort.charAt(i);
            if (!Character.isLetter(c) && c != '-' && c != '\'') return;
        }
        if (satzanfang && Character.isUpperCase(wort.charAt(0))) {
            String klein = Character.toLowerCase(wort.charAt(0)) + wort.substring(1);
            // A capital letter caused only by the sentence start is dropped when the lowercase
            // form is known.
            if (index(klein) >= 0 || gelernt.containsKey(klein)) wort = klein;
        }
        // Ganz groß getippt: die übliche Schreibweise aus dem Bestand lernen.
        if (wort.length() > 1 && wort.equals(wort.toUpperCase(DE))) {
            int id = bestIndex(wort.toLowerCase(DE));
            if (id >= 0) wort = form(id);
        }
        hochzaehlen(gelernt, wort, mal, MAX_WOERTER);
        if (vorher != null) hochzaehlen(gelerntBi, vorher + "\t" + wort, mal, MAX_PAARE);
    }

    private int bestIndex(String kl) {
        int id = -1;
        for (int i : genau(kl))
            if (id < 0 || freq(i) > freq(id)) id = i;
        return id;
    }

    /**
     * Zähler erhöhen (höchstens 9999). Wird die Tabelle zu groß, werden
     * die Einträge mit den kleinsten Zählern gelöscht, bis sie wieder
     * unter 90 % von {@code maxGroesse} liegt.
     */
    private static void hochzaehlen(HashMap<String, Integer> tab, String schl,
                                    int n, int maxGroesse) {
        Integer alt = tab.get(schl);
        tab.put(schl, Math.min(9999, (alt == null ? 0 : alt) + n));

        // Eviction happens only when a new key pushes the table over the limit. The floor rises 1,
        // 2, 3, … until at most 90 % remain (4500 of 5000). The key just added can itself be
        // removed when its count is at or below the floor.
        if (alt == null && tab.size() > maxGroesse) {
            // Schwelle schrittweise anheben, bis genug gelöscht ist.
            for (int boden = 1; tab.size() > maxGroesse * 9 / 10; boden++) {
                for (Iterator<Map.Entry<String, Integer>> it = tab.entrySet().iterator();
                     it.hasNext(); ) {
                    if (it.next().getValue() <= boden) it.remove();
                }
            }
        }
    }

    /** Alles Gelernte vergessen. */
    synchronized void vergessen() {
        gelernt.clear();
        gelerntBi.clear();
    }

    /** Einen angenommenen Vorschlag lernen. */
    synchronized void behalten(String kontext, String form) {
        Integer alt = gelernt.get(form);
        // So weit hochzählen, dass das Wort danach als bekannt gilt.
        lernen(kontext, form, false, Math.max(1, BEKANNT_AB - (alt == null ? 0 : alt)));
    }

    /** Erlaubte Tippfehlerdistanz je nach Wortlänge. */
    static float maxDistanz(int len) {
        if (len <= 4) return 0.65f;
        if (len <= 7) return 1.05f;
        return 1.6f;
    }
}
