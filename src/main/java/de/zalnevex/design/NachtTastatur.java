/*
 * Implements an Android input method that turns the key callbacks from its view into edits on the
 * current input connection and feeds each finished word into a word store. Typed characters, the
 * delete key, Enter and picked suggestions each read the text before the cursor to find the
 * current word and the word before it (the context), then learn, correct or restore words. After
 * each selection change, aktualisieren recomputes shift and posts a suggestion request to a
 * background thread; the result returns on the main thread and is dropped if a newer request was
 * made. The fields letztes, korrGetippt and letztesLeer carry state between keystrokes: the last
 * suggestion result, the last auto-correction that can be undone, and the time of the last space.
 * onCreate must run before any input so that the word store and the worker thread exist.
 */
package de.zalnevex.design;

import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

/**
 * Receives every key action from the view through the Hoerer callbacks and owns all edits made to
 * the input connection.
 */
public class NachtTastatur extends InputMethodService implements TastaturView.Hoerer {

    /**
     * Null until onCreateInputView runs, so the lifecycle callbacks and aktualisieren check it
     * before use.
     */
    private TastaturView ansicht;

    /**
     * Handler on the worker thread that computes suggestions; it is created in onCreate and its
     * thread is quit in onDestroy.
     */
    private Handler arbeit;
    private HandlerThread arbeiter;
    /**
     * Main-thread handler that runs the delete repeat and delivers suggestion results back to the
     * view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Wortschatz wortschatz;

    /**
     * Counter raised on every aktualisieren call; a background result is applied only while its
     * captured number still equals this field.
     */
    private int auftrag;
    private Schreibhilfe.Ergebnis letztes; // letzter Vorschlag (für schnelles Lernen bei Leerzeichen)
    private String paketId;

    /**
     * Flags recomputed from the field's input type in onStartInputView; autokorrektur is reread
     * from the preferences at that point.
     */
    private boolean vorschlaegeErlaubt;
    private boolean autokorrektur = true;
    private boolean autoGross;
    private boolean passwort;

    // letzte Auto-Korrektur, falls sofort zurückgenommen wird
    private String korrGetippt, korrNeu, korrKontext;

    private int enterAktion = EditorInfo.IME_ACTION_NONE;
    private boolean enterAlsZeilenumbruch = true;

    /**
     * Zero means there is no pending first space, so the 450 ms double-space check cannot match.
     */
    private long letztesLeer; // für den Doppel-Leertaste-Shortcut
    private int loeschZaehler;
    /**
     * Each run deletes once and schedules the next run. Runs 1 to 25 delete single characters 50
     * ms apart; from run 26 on they delete whole words 70 ms apart. With the first run at 400 ms,
     * run 26 happens at 400 + 25 × 50 = 1650 ms after the press.
     */
    private final Runnable loeschWiederholung = new Runnable() {
        @Override public void run() {
            loeschZaehler++;
            loeschen(loeschZaehler > 25);
            handler.postDelayed(this, loeschZaehler > 25 ? 70 : 50);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wortschatz = Wortschatz.von(this);
        // Suggestions are computed on this separate looper so the main thread stays free while a
        // key is pressed.
        arbeiter = new HandlerThread("Zalnevex-Vorschlaege");
        arbeiter.start();
        arbeit = new Handler(arbeiter.getLooper());
    }

    @Override
    public void onDestroy() {
        // Drops pending delete repeats and queued result deliveries; quitSafely lets the worker
        // finish the messages already due before it stops.
        handler.removeCallbacksAndMessages(null);
        if (arbeiter != null) arbeiter.quitSafely();
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        // Remembers the active design id so that onStartInputView can tell when the design has
        // changed and the view must be rebuilt.
        paketId = DesignPakete.aktiv(this).id;
        ansicht = new TastaturView(this, this);
        // Passes the bottom navigation-bar inset to the view as bottom padding and returns the
        // insets unchanged.
        ansicht.setOnApplyWindowInsetsListener((v, insets) -> {
            // unterer Abstand (Navigationsleiste) aus den Insets
            int unten;
            // From API 30 the typed insets API is used; older versions fall back to the deprecated
            // system-window inset.
            if (Build.VERSION.SDK_INT >= 30) {
                unten = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                //noinspection deprecation
                unten = insets.getSystemWindowInsetBottom();
            }
            ansicht.setUnterRand(unten);
            return insets;
        });
        return ansicht;
    }

    @Override
    public void onStartInputView(EditorInfo eingabe, boolean neustart) {
        super.onStartInputView(eingabe, neustart);
        // Nothing can be configured before the view exists.
        if (ansicht == null) return;

        // Design zwischendurch gewechselt → Tastatur neu bauen
        if (!DesignPakete.aktiv(this).id.equals(paketId)) {
            // A new view replaces the old one, which then shows the current design.
            setInputView(onCreateInputView());
        }
        ansicht.hoeheAktualisieren();

        SharedPreferences prefs = getSharedPreferences("tastatur", MODE_PRIVATE);
        autokorrektur = prefs.getBoolean("autokorrektur", true);

        // Worked example: inputType TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD gives art
        // TYPE_CLASS_TEXT and var TYPE_TEXT_VARIATION_PASSWORD, so passwort becomes true and both
        // suggestions and auto-capitals are turned off.
        int art = eingabe.inputType & InputType.TYPE_MASK_CLASS;
        int var = eingabe.inputType & InputType.TYPE_MASK_VARIATION;
        passwort = (art == InputType.TYPE_CLASS_TEXT && (var == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (art == InputType.TYPE_CLASS_NUMBER && var == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        boolean ohneVorschlaege = (eingabe.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0;
        boolean kein = var == InputType.TYPE_TEXT_VARIATION_URI || var == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || var == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;

        // Suggestions are given only for plain text that is not a password, URI or e-mail field.
        // The no-suggestions flag is ignored when the variation is 0, so a normal text field with
        // that flag still gets suggestions.
        vorschlaegeErlaubt = art == InputType.TYPE_CLASS_TEXT && !passwort && !kein
                && (!ohneVorschlaege || var == 0);
        autoGross = art == InputType.TYPE_CLASS_TEXT && !passwort && !kein;

        ansicht.setVorschlaegeAn(vorschlaegeErlaubt);
        // Number, phone and date fields open on the symbol layout.
        if (art == InputType.TYPE_CLASS_NUMBER || art == InputType.TYPE_CLASS_PHONE || art == InputType.TYPE_CLASS_DATETIME) {
            ansicht.zeigeSymbole();
        } else {
            ansicht.zeigeBuchstaben();
        }

        // Enter-Taste wie vom Feld verlangen
        int aktion = eingabe.imeOptions & EditorInfo.IME_MASK_ACTION;
        // Enter inserts a newline when the field forbids an editor action or names none or an
        // unspecified one; otherwise Enter performs the field's action.
        enterAlsZeilenumbruch = (eingabe.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                || aktion == EditorInfo.IME_ACTION_NONE || aktion == EditorInfo.IME_ACTION_UNSPECIFIED;
        enterAktion = aktion;
        // The return-arrow glyph is the default label. Each known action replaces it with a
        // resource string, and a field-supplied label of up to 8 characters wins over both. The
        // second setEnter argument is true whenever the label is not the arrow.
        String beschriftung = "\u21B5";
        if (!enterAlsZeilenumbruch) {
            switch (aktion) {
                case EditorInfo.IME_ACTION_SEARCH: beschriftung = getString(R.string.ime_suchen); break;
                case EditorInfo.IME_ACTION_GO: beschriftung = getString(R.string.ime_los); break;
                case EditorInfo.IME_ACTION_SEND: beschriftung = getString(R.string.ime_senden); break;
                case EditorInfo.IME_ACTION_NEXT: beschriftung = getString(R.string.ime_weiter); break;
                case EditorInfo.IME_ACTION_DONE: beschriftung = getString(R.string.ime_fertig); break;
                case EditorInfo.IME_ACTION_PREVIOUS: beschriftung = getString(R.string.ime_zurueck); break;
                default: break;
            }
        }
        if (eingabe.actionLabel != null && !enterAlsZeilenumbruch && eingabe.actionLabel.length() <= 8) {
            beschriftung = eingabe.actionLabel.toString();
        }
        ansicht.setEnter(beschriftung, !"\u21B5".equals(beschriftung));

        // Resets per-field state so that a double space, an undo or a cached suggestion never
        // carries over into another field.
        letztesLeer = 0;
        korrGetippt = null;
        letztes = null;
        aktualisieren();
    }

    @Override public void onFinishInputView(boolean beendet) {
        super.onFinishInputView(beendet);
        // Stops the delete repeat when the view hides, because loeschenEnde may not arrive after
        // that.
        handler.removeCallbacks(loeschWiederholung);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candStart, int candEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candStart, candEnd);
        // Any cursor or text change refreshes shift and the suggestion bar.
        aktualisieren();
    }

    // --- Eingabe ---

    @Override
    public void zeichen(String zeichen) {
        InputConnection con = getCurrentInputConnection();
        if (con == null) return;

        if (" ".equals(zeichen)) {
            // Zweimal Leertaste kurz hintereinander → "Wort. " (Punkt + Leerzeichen)
            long jetzt = System.currentTimeMillis();
            CharSequence davor = con.getTextBeforeCursor(2, 0);
            // Matches only when autoGross is on, the last space was under 450 ms ago, and the two
            // characters before the cursor are a letter or digit followed by a space. Example:
            // after typing "Haus " a quick second space gives "Haus. ".
            if (autoGross && jetzt - letztesLeer < 450L && davor != null && davor.length() == 2
                    && davor.charAt(1) == ' ' && Character.isLetterOrDigit(davor.charAt(0))) {
                con.beginBatchEdit();
                con.deleteSurroundingText(1, 0);      // das eben getippte Leerzeichen weg
                con.commitText(". ", 1);              // durch "Punkt + Leerzeichen" ersetzen
                con.endBatchEdit();
                // Reset so that a third quick space inserts a plain space instead of another
                // period.
                letztesLeer = 0;
                return;
            }
            letztesLeer = jetzt;
            // Leerzeichen beendet das Wort – ggf. automatisch korrigieren
            if (vorschlaegeErlaubt && leertasteMitKorrektur(con)) return;
        } else {
            letztesLeer = 0;
            // Satzzeichen, das ein Wort beendet → das Wort davor als beendet lernen
            if (vorschlaegeErlaubt && zeichen.length() == 1 && ".,!?;:".contains(zeichen)) {
                wortFertig(con, 1);
            }
        }
        // Clears the undo state, so a delete after other input removes characters normally.
        korrGetippt = null;
        con.commitText(zeichen, 1);
    }

    /**
     * Wird beim Leertasten-Druck aufgerufen, das Wort VOR dem Cursor ist gerade beendet.
     * Lernt das Wort und – falls gewünscht und sicher – korrigiert es mit einem Leerzeichen.
     * Gibt true zurück, wenn selbst eingefügt wurde (das Leerzeichen dann NICHT mehr nötig).
     */
    private boolean leertasteMitKorrektur(InputConnection con) {
        // Reuses letztes when it was computed for the same word and context; otherwise vorschlagen
        // runs synchronously here. The store learns the correction in place of the typed word, and
        // the saved korr* fields let a following delete restore the typed word.
        String wort = aktuellesWort(con);
        korrGetippt = null;
        if (wort.isEmpty()) return false;
        String kontext = kontext(con, wort.length());
        Schreibhilfe.Ergebnis erg = letztes;
        if (erg == null || !wort.equals(erg.wort) || !same(kontext, erg.kontext)) {
            erg = wortschatz.hilfe().vorschlagen(kontext, wort, istGross());
        }
        boolean satzanfang = Schreibhilfe.SATZANFANG.equals(kontext);
        if (autokorrektur && erg.korrektur != null && !erg.korrektur.equals(wort)) {
            con.beginBatchEdit();
            con.deleteSurroundingText(wort.length(), 0);
            con.commitText(erg.korrektur + " ", 1);   // korrigiertes Wort + Leerzeichen
            con.endBatchEdit();
            korrGetippt = wort;
            korrNeu = erg.korrektur;
            korrKontext = kontext;
            wortschatz.lernen(kontext, erg.korrektur, satzanfang, 1);
            return true;
        }
        wortschatz.lernen(kontext, wort, satzanfang, 1);
        return false;
    }

    /**
     * Null-safe equality in which two nulls count as equal, since kontext can return null.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Lernt das Wort vor dem Cursor mit der Stufe quelle. */
    private void wortFertig(InputConnection con, int quelle) {
        // The quelle level is 1 for words ended by typing and 2 when a suggestion replaces a word.
        String wort = aktuellesWort(con);
        if (wort.isEmpty()) return;
        String kontext = kontext(con, wort.length());
        wortschatz.lernen(kontext, wort, Schreibhilfe.SATZANFANG.equals(kontext), quelle);
    }

    /**
     * Direkt nach einer Auto-Korrektur: Lösch-Taste nimmt die Korrektur zurück und stellt
     * das getippte Wort wieder her. true, wenn das passiert ist.
     */
    private boolean korrekturZuruecknehmen(InputConnection con) {
        // Clears the undo state before checking, so each correction can be undone only once.
        // Example: "Hsus" corrected to "Haus" leaves "Haus " before the cursor, which is replaced
        // by "Hsus" without a trailing space.
        if (korrGetippt == null) return false;
        String muster = korrNeu + " ";
        CharSequence davor = con.getTextBeforeCursor(muster.length(), 0);
        String alt = korrGetippt;
        korrGetippt = null;
        if (davor == null || !muster.contentEquals(davor)) return false; // Cursor wurde inzwischen bewegt
        con.beginBatchEdit();
        con.deleteSurroundingText(muster.length(), 0);
        con.commitText(alt, 1);
        con.endBatchEdit();
        wortschatz.behalten(korrKontext, alt); // Original war richtig → behalten
        return true;
    }

    @Override
    public void sonder(int taste) {
        InputConnection con = getCurrentInputConnection();
        // This key opens the system input-method picker and works even without an input
        // connection.
        if (taste == -80) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showInputMethodPicker();
            return;
        }
        if (con == null) return;
        if (taste == TastaturView.K_DEL) {
            loeschen(false);
        } else if (taste == TastaturView.K_ENTER) {
            // Enter ends the current word: it drops the undo state and learns the word before
            // either adding a newline or running the editor action.
            korrGetippt = null;
            // Enter = Wortende
            if (vorschlaegeErlaubt) wortFertig(con, 1);
            if (enterAlsZeilenumbruch) con.commitText("\n", 1);
            else con.performEditorAction(enterAktion);
        }
    }

    @Override
    public void loeschenStart() {
        // An undone correction consumes the press and schedules no repeat, so holding delete does
        // not go on deleting afterwards.
        loeschZaehler = 0;
        // direkt nach einer Auto-Korrektur erst mal DIE KORREKTUR zurücknehmen
        InputConnection con = getCurrentInputConnection();
        if (con != null && korrekturZuruecknehmen(con)) return;
        loeschen(false);
        // The first repeat starts 400 ms after the press.
        handler.postDelayed(loeschWiederholung, 400);
    }

    @Override public void loeschenEnde() {
        handler.removeCallbacks(loeschWiederholung);
    }

    private void loeschen(boolean wortweise) {
        InputConnection con = getCurrentInputConnection();
        if (con == null) return;
        if (!TextUtils.isEmpty(con.getSelectedText(0))) {
            // Committing empty text replaces the selection, which deletes it.
            con.commitText("", 1);
            return;
        }
        if (wortweise) {
            // ganzes Wort löschen (langer Druck)
            CharSequence davor = con.getTextBeforeCursor(40, 0);
            if (davor != null && davor.length() > 0) {
                int i = davor.length();
                while (i > 0 && Character.isWhitespace(davor.charAt(i - 1))) i--;
                while (i > 0 && !Character.isWhitespace(davor.charAt(i - 1))) i--;
                con.deleteSurroundingText(Math.max(1, davor.length() - i), 0);
                return;
            }
        }
        // Emoji (Ersatzpaar) komplett löschen, keinen halben Surrogat-Rest lassen
        CharSequence davor = con.getTextBeforeCursor(2, 0);
        // A surrogate pair before the cursor is removed whole so that no half emoji is left.
        if (davor != null && davor.length() == 2 && Character.isSurrogatePair(davor.charAt(0), davor.charAt(1))) {
            con.deleteSurroundingText(2, 0);
        } else if (davor != null && davor.length() > 0) {
            con.deleteSurroundingText(1, 0);
        } else {
            // With no text before the cursor, a DEL key event is sent so the field can handle the
            // delete itself.
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }

    @Override
    public void vorschlag(String wort) {
        InputConnection con = getCurrentInputConnection();
        if (con == null) return;
        String aktuell = aktuellesWort(con);
        String kontext = kontext(con, aktuell.length());
        // Replaces the partial word with the chosen word plus a space. Choosing the word already
        // typed only keeps it; choosing a different word is learned with level 2.
        korrGetippt = null; // Nutzer-Wahl ist endgültig (kein Fehler zum zurücknehmen)
        con.beginBatchEdit();
        if (!aktuell.isEmpty()) con.deleteSurroundingText(aktuell.length(), 0);
        con.commitText(wort + " ", 1);
        con.endBatchEdit();
        // Vorschlag übernommen → behalten; ersetzt er ein anderes Wort → lernen
        if (wort.equals(aktuell)) {
            wortschatz.behalten(kontext, wort);
        } else {
            wortschatz.lernen(kontext, wort, Schreibhilfe.SATZANFANG.equals(kontext), 2);
        }
        letztesLeer = 0; // kein "Wort. "-Shortcut direkt nach Vorschlag-Übernahme
    }

    // --- Wortkontext ---

    /** Das unvollständige Wort direkt vor dem Cursor. */
    private String aktuellesWort(InputConnection con) {
        // Scans back over letters and hyphens within the last 40 characters. Example: "Guten Mor"
        // gives "Mor"; a digit or a space stops the scan.
        CharSequence davor = con.getTextBeforeCursor(40, 0);
        if (davor == null) return "";
        int i = davor.length();
        while (i > 0 && (Character.isLetter(davor.charAt(i - 1)) || davor.charAt(i - 1) == '-')) i--;
        return davor.subSequence(i, davor.length()).toString();
    }

    /** Letztes vollständiges Wort vor dem aktuellen (kleingeschrieben), null = nichts zählen. */
    private String kontext(InputConnection con, int wortLaenge) {
        // Example: "Guten Mor" with length 3 starts at i = 6, skips the space to 5, finds the
        // letter 'n' and scans back to 0, giving "guten". If only the word itself remains, it
        // counts as sentence start when fewer than 80 characters came back, since that is the
        // field start; a full 80-character window is treated as unknown and gives null. Text
        // ending in '.', '!', '?' or a newline also gives the sentence start; any other non-letter
        // gives null.
        CharSequence davor = con.getTextBeforeCursor(80, 0);
        if (davor == null) return null;
        int i = davor.length() - wortLaenge;
        while (i > 0 && davor.charAt(i - 1) == ' ') i--;
        if (i <= 0) return davor.length() < 80 ? Schreibhilfe.SATZANFANG : null;
        char z = davor.charAt(i - 1);
        if (z == '.' || z == '!' || z == '?' || z == '\n') return Schreibhilfe.SATZANFANG;
        if (!Character.isLetter(z)) return null;
        int j = i;
        while (j > 0 && (Character.isLetter(davor.charAt(j - 1)) || davor.charAt(j - 1) == '-')) j--;
        return davor.subSequence(j, i).toString().toLowerCase(Locale.GERMANY);
    }

    /** Soll an der Cursorposition groß geschrieben werden (Satzanfang / Feldanfang)? */
    private boolean istGross() {
        // Relies on the field's cursor caps mode and is always false for password, URI and e-mail
        // fields.
        InputConnection con = getCurrentInputConnection();
        EditorInfo info = getCurrentInputEditorInfo();
        return autoGross && con != null && info != null
                && con.getCursorCapsMode(info.inputType) != 0;
    }

    private void aktualisieren() {
        if (ansicht == null) return;
        InputConnection con = getCurrentInputConnection();
        if (con == null) return;

        // SHIFT an Cursorposition nachziehen (automatische Großschreibung)
        EditorInfo info = getCurrentInputEditorInfo();
        // Shift follows the field's caps mode at the cursor, so it turns on by itself at a
        // sentence start.
        if (autoGross && info != null) {
            int caps = con.getCursorCapsMode(info.inputType);
            ansicht.setShift(caps != 0);
        } else {
            ansicht.setShift(false);
        }

        if (!vorschlaegeErlaubt) {
            letztes = null;
            ansicht.setVorschlaege(null, false);
            return;
        }
        // Bei Textmarkierung keine Vorschlagsleiste
        if (!TextUtils.isEmpty(con.getSelectedText(0))) {
            ansicht.setVorschlaege(null, false);
            return;
        }

        // The word, context and caps state are read here on the main thread, and only these values
        // and the Schreibhilfe instance are passed to the worker.
        String wort = aktuellesWort(con);
        String kontext = kontext(con, wort.length());
        boolean gross = istGross();
        int a = ++auftrag;
        // Schreibhilfe für den Hintergrund-Thread
        Schreibhilfe hilfe = wortschatz.hilfe();
        // Drops requests that are still queued; a request already running is discarded later by
        // the auftrag check.
        arbeit.removeCallbacksAndMessages(null);
        arbeit.post(() -> {
            Schreibhilfe.Ergebnis ergebnis = hilfe.vorschlagen(kontext, wort, gross);
            handler.post(() -> {
                if (a != auftrag || ansicht == null) return; // veraltete Berechnung verwerfen
                letztes = ergebnis;
                // The second argument is true when the first suggestion will be applied as an
                // auto-correction on the next space.
                ansicht.setVorschlaege(ergebnis.plaetze,
                        autokorrektur && ergebnis.korrektur != null && !ergebnis.korrektur.equals(wort));
            });
        });
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Always returns false, so the keyboard never takes over the screen, even in landscape.
        return false; // nie Vollbild
    }
}
