package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Der Wortschatz der Tastatur: laedt das Woerterbuch aus den Assets im Hintergrund
 * und speichert Gelerntes verzoegert in {@code gelernt_v2.tsv}.
 */
final class Wortschatz {

    private static final String ALTE_PREFS = "tastatur_woerter";   // alte Ablage des Gelernten
    private static final String DATEI = "gelernt_v2.tsv";

    private static Wortschatz einzig;

    private final Context app;

    // Bis das Woerterbuch geladen ist, sammelt eine leere Schreibhilfe das Gelernte.
    private volatile Schreibhilfe hilfe = Schreibhilfe.leer();
    private volatile boolean geladen;

    private boolean speichernGeplant;

    private Wortschatz(Context app) {
        this.app = app;
        Thread loader = new Thread(this::laden, "Zalnevex-Woerterbuch");
        loader.setPriority(4);
        loader.start();
    }

    static synchronized Wortschatz von(Context context) {
        if (einzig == null) {
            // The singleton keeps the application context, so it holds no Activity alive.
            einzig = new Wortschatz(context.getApplicationContext());
        }
        return einzig;
    }

    private void laden() {
        Schreibhilfe neu;
        try {
            neu = Schreibhilfe.laden(app.getAssets().open("woerterbuch_de.nlw"));
        } catch (IOException | RuntimeException e) {
            // ohne Woerterbuch geht es mit einer leeren Schreibhilfe weiter
            neu = Schreibhilfe.leer();
        }
        // schon vor dem Laden Gelerntes wird uebernommen, dann kommt die Datei dazu;
        // bis zum Wechsel lernt und vergisst niemand in der alten Schreibhilfe
        synchronized (this) {
            // Lock order is this, then the new, then the old Schreibhilfe. lernen, behalten and
            // vergessen hold this, so nothing can be learned into the old Schreibhilfe between the
            // copy and the switch.
            synchronized (neu) {
                synchronized (hilfe) {
                    // Counts learned before loading go in first. gelerntLesen then adds the file
                    // counts with merge, so a word learned 2 times before loading and stored with
                    // 5 ends at 7.
                    neu.gelernt.putAll(hilfe.gelernt);
                    neu.gelerntBi.putAll(hilfe.gelerntBi);
                }
                gelerntLesen(neu);
            }
            hilfe = neu;
        }
        geladen = true;
    }

    boolean istGeladen() {
        return geladen;
    }

    /** Die aktuelle Schreibhilfe; vor dem Laden eine leere. */
    Schreibhilfe hilfe() {
        return hilfe;
    }

    private void gelerntLesen(Schreibhilfe ziel) {
        File datei = new File(app.getFilesDir(), DATEI);
        if (datei.exists()) {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(datei), StandardCharsets.UTF_8))) {
                String zeile;
                while ((zeile = r.readLine()) != null) {
                    // w\tWort\tAnzahl oder p\tWort\tWort\tAnzahl
                    String[] feld = zeile.split("\t");
                    try {
                        if (feld.length == 3 && "w".equals(feld[0])) {
                            ziel.gelernt.merge(feld[1], Integer.parseInt(feld[2]),
                                    Integer::sum);
                        } else if (feld.length == 4 && "p".equals(feld[0])) {
                            // The pair key is both words joined by a tab, so writing it back gives
                            // the four-field p line again.
                            ziel.gelerntBi.merge(feld[1] + '\t' + feld[2],
                                    Integer.parseInt(feld[3]), Integer::sum);
                        }
                        // fremde Zeilen werden uebersprungen
                    } catch (NumberFormatException zerbrochen) {
                        // Zeile mit kaputtem Zaehler wird uebersprungen
                    }
                }
            } catch (IOException ignoriert) {
                // unlesbare Datei: es bleibt beim bisher Gelernten
            }
        }
        // Woerter aus den alten Prefs werden uebernommen; geleert werden die Prefs, wenn die Datei steht.
        SharedPreferences alt = app.getSharedPreferences(ALTE_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> uebrig = alt.getAll();
        if (!uebrig.isEmpty()) {
            for (Map.Entry<String, ?> e : uebrig.entrySet()) {
                // Only Integer values are taken; entries of other types are skipped.
                if (e.getValue() instanceof Integer) {
                    ziel.gelernt.merge(e.getKey(), (Integer) e.getValue(), Integer::sum);
                }
            }
            // The learned words now need to reach the file. speichern takes the lock on this
            // again, which is reentrant here.
            speichern();
        }
    }

    /** Gibt das Gelernte an die Schreibhilfe weiter und plant das Speichern. */
    synchronized void lernen(String vorher, String wort, boolean satzanfang, int mal) {
        hilfe.lernen(vorher, wort, satzanfang, mal);
        speichern();
    }

    synchronized void behalten(String kontext, String form) {
        hilfe.behalten(kontext, form);
        speichern();
    }

    synchronized void vergessen() {
        hilfe.vergessen();
        app.getSharedPreferences(ALTE_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        new File(app.getFilesDir(), DATEI).delete();
    }

    int anzahlGelernt() {
        return hilfe.gelernt.size();
    }

    /**
     * Calls within the 4 seconds after the first one share a single write. The flag is reset
     * before the writer thread starts, so a later call plans a new write.
     */
    private synchronized void speichern() {
        if (speichernGeplant) {
            return;
        }
        speichernGeplant = true;
        // Posting to the main looper works from any calling thread, including the loader thread,
        // which has no looper of its own.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (Wortschatz.this) {
                speichernGeplant = false;
            }
            new Thread(this::schreiben, "Zalnevex-Lernen").start();
        }, 4000L);
    }

    private void schreiben() {
        Schreibhilfe d = this.hilfe;
        Map<String, Integer> woerter;
        Map<String, Integer> paare;
        // The maps are copied under the Schreibhilfe's lock and written without it, so learning is
        // not blocked by file I/O.
        synchronized (d) {
            woerter = new HashMap<>(d.gelernt);
            paare = new HashMap<>(d.gelerntBi);
        }
        File datei = new File(app.getFilesDir(), DATEI);
        File vorlaeufig = new File(app.getFilesDir(), DATEI + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(vorlaeufig),
                StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Integer> e : woerter.entrySet()) {
                w.write("w\t" + e.getKey() + '\t' + e.getValue() + '\n');
            }
            for (Map.Entry<String, Integer> e : paare.entrySet()) {
                w.write("p\t" + e.getKey() + '\t' + e.getValue() + '\n');
            }
        } catch (IOException ignoriert) {
            return; // die alte Datei bleibt, wenn die neue nicht ganz geschrieben ist
        }
        // The old prefs are cleared only once the rename succeeded and loading is done, because by
        // then their words have been merged and written to the file. commit runs synchronously,
        // which is fine on this background thread.
        if (vorlaeufig.renameTo(datei) && geladen) {
            app.getSharedPreferences(ALTE_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}
