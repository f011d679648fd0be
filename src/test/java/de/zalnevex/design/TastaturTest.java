/*
 * Drives the NachtTastatur input method under Robolectric by pressing keys with touch events and
 * checking what lands in a real EditText. oeffnen builds the field with a given input type and IME
 * action, starts the service, binds its input connection to the field and waits until the
 * Wortschatz dictionary reports it is loaded. taste, tippen and vorschlaege all use the fields
 * oeffnen sets, so every test calls oeffnen first. Key positions come from the view's "aktiv"
 * rows, read by reflection. The last two storage tests restart the process with
 * Geraet.neuerProzess to check that learned words are read back.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.zalnevex.stubs.Geraet;

/** Die Tastatur als Eingabemethode: Tasten der Ansicht schreiben in das Feld der App. */
@RunWith(RobolectricTestRunner.class)
public class TastaturTest {

    /**
     * Set by oeffnen and replaced on each call; they are null until then.
     */
    private NachtTastatur ime;
    private TastaturView ansicht;
    private EditText feld;

    @Before
    public void telefon() throws Exception {
        Geraet.einrichten();
    }

    /** Startet die Tastatur fuer ein Feld der Art {@code art} und wartet auf das Woerterbuch. */
    private void oeffnen(int art, int optionen) {
        Application app = RuntimeEnvironment.getApplication();
        feld = new EditText(app);
        feld.setInputType(art);
        feld.setImeOptions(optionen);
        // The EditorInfo starts empty; feld.onCreateInputConnection fills it with the field's
        // input type and IME options, so the keyboard sees art and optionen only through this
        // object.
        EditorInfo info = new EditorInfo();
        // The calls that follow come in the order an input method sees them: input connection
        // first, then the input view, then onStartInputView with the same EditorInfo.
        ime = Robolectric.buildService(NachtTastatur.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(feld.onCreateInputConnection(info), info);
        ansicht = (TastaturView) ime.onCreateInputView();
        ime.onStartInputView(info, false);
        // Im Fenster der Eingabemethode; hier haelt eine leere Activity das Fenster.
        Robolectric.setupActivity(Activity.class).setContentView(ansicht);
        while (!Wortschatz.von(app).istGeladen()) Geraet.laufen(20);
        // One more pause after loading so the view settles before the first key is looked up.
        Geraet.laufen(50);
    }

    /** Die Taste mit dieser Beschriftung auf der sichtbaren Seite. */
    private RectF taste(String label) {
        // Searches every row of the visible page and returns the rectangle r of the first key
        // whose label matches. A missing key throws AssertionError, so a wrong page fails the test
        // with the label in the message.
        for (List<?> reihe : (List<?>[]) ReflectionHelpers.getField(ansicht, "aktiv")) {
            for (Object t : reihe) {
                if (label.equals(ReflectionHelpers.getField(t, "label"))) return ReflectionHelpers.getField(t, "r");
            }
        }
        throw new AssertionError("keine Taste " + label);
    }

    private void beruehren(int art, float x, float y) {
        // Down and up events share one timestamp with metaState 0; tests that need a long press
        // advance the looper clock between them instead.
        long t = SystemClock.uptimeMillis();
        ansicht.dispatchTouchEvent(MotionEvent.obtain(t, t, art, x, y, 0));
    }

    /** Tippt die Tasten nacheinander; {@code haltenMs} > 0 haelt jede so lange. */
    private void tippen(long haltenMs, String... labels) {
        for (String l : labels) {
            RectF r = taste(l);
            beruehren(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
            // idleFor moves the main looper clock forward while the finger is down, so long-press
            // timers fire before the up event (500 ms in the tests).
            if (haltenMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(haltenMs));
            beruehren(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        }
        // Die Auswahl aendert sich: das meldet das System der Eingabemethode.
        int ende = feld.getText().length();
        // Reports the cursor at the end of the text with no composing region (-1, -1), as the
        // system would after the edits.
        ime.onUpdateSelection(0, 0, ende, ende, -1, -1);
        Geraet.laufen(50);
    }

    private String text() {
        return feld.getText().toString();
    }

    @Test
    public void buchstabenUmschaltSymboleUndEmojiErreichenDasFeld() {
        // CAP_SENTENCES makes the first letter upper case, so typing h-a-l-l-o gives "Hallo".
        oeffnen(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_NONE);
        tippen(0, "h", "a", "l", "l", "o");
        assertEquals("Hallo", text());   // Satzanfang: Umschalt ist an
        // Shift tapped twice locks it, so both a and b come out upper case.
        tippen(0, "⇧", "⇧", "a", "b");    // Doppeltipp: Feststelltaste
        assertEquals("HalloAB", text());
        // Traced: ⇧ releases the lock, "!#1" opens symbols for "@", "1/2" and "2/2" move between
        // symbol pages for "$" and "€", "ABC" returns to letters. The lower-case "x" shows the
        // lock was released.
        tippen(0, "⇧", "!#1", "@", "1/2", "$", "2/2", "€", "ABC", "x");
        assertEquals("HalloAB@$€x", text());
    }

    @Test
    public void emojiLangdruckLoeschenUndEnter() {
        oeffnen(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE);
        // The emoji key is read from the field emojiR because it is not found through the "aktiv"
        // rows; tapping it switches the visible page so the emoji labels can be found.
        RectF emoji = ReflectionHelpers.getField(ansicht, "emojiR");
        beruehren(MotionEvent.ACTION_DOWN, emoji.centerX(), emoji.centerY());
        beruehren(MotionEvent.ACTION_UP, emoji.centerX(), emoji.centerY());
        tippen(0, "\ud83d\ude00", "\ud83d\udd25");
        assertEquals("\ud83d\ude00\ud83d\udd25", text());
        // Each emoji here is a surrogate pair of two chars, so one ⌫ has to remove both.
        tippen(0, "⌫");                  // ein Emoji auf einmal
        assertEquals("\ud83d\ude00", text());
        tippen(0, "ABC");
        tippen(500, "s");                // Langdruck: das Hinweiszeichen
        // In a multi-line field ↵ inserts a newline instead of firing an action; "Lumen Tasten" is
        // the space bar's label.
        tippen(0, "↵", "a", "Lumen Tasten", "Lumen Tasten");
        // Traced: first emoji, "@" from the long press on s, newline, "a", then two spaces turned
        // into ". ".
        assertEquals("\ud83d\ude00@\na. ", text());   // doppelte Leertaste: Punkt
    }

    /** Ein zweiter Finger auf ⌫, waehrend die Langdruck-Leiste offen ist: beide Tasten enden. */
    @Test
    public void zweiterFingerBeiOffenerLangdruckLeiste() {
        oeffnen(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        tippen(0, "a", "b");
        RectF s = taste("s"), del = taste("⌫");
        beruehren(MotionEvent.ACTION_DOWN, s.centerX(), s.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two pointers: pointer 0 stays on s, pointer 1 (id 1) goes on ⌫.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = s.centerX(); c[0].y = s.centerY(); c[1].x = del.centerX(); c[1].y = del.centerY();
        long t = SystemClock.uptimeMillis();
        for (int art : new int[] {MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
            // The action is combined with pointer index 1 shifted by ACTION_POINTER_INDEX_SHIFT,
            // so the down and the up both refer to the second finger.
            ansicht.dispatchTouchEvent(MotionEvent.obtain(t, t, art | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    2, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0));
        }
        beruehren(MotionEvent.ACTION_UP, s.centerX(), s.centerY());
        // Two seconds would be enough for a held ⌫ to repeat, so unchanged text shows the delete
        // key was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ab", text());      // Zeichen der Leiste, dann ein Loeschen, kein Weiterloeschen
        // Every key on the visible page is checked for its "unten" flag, so no key stays drawn as
        // pressed.
        for (List<?> reihe : (List<?>[]) ReflectionHelpers.getField(ansicht, "aktiv")) {
            for (Object taste : reihe) assertFalse((Boolean) ReflectionHelpers.getField(taste, "unten"));
        }
    }

    @Test
    public void enterLoestDieAktionDesFeldesAus() {
        oeffnen(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        // One-element array so the lambda can write into it; -1 means the listener never ran.
        int[] aktion = {-1};
        feld.setOnEditorActionListener((v, a, e) -> {
            aktion[0] = a;
            return true;
        });
        // With IME_ACTION_SEARCH, ↵ fires the field's action and inserts nothing, so the text
        // stays empty.
        tippen(0, "↵");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, aktion[0]);
        assertEquals("", text());
    }

    private String[] vorschlaege() {
        // The suggestion strip is read by reflection; tests check slot 1.
        return ReflectionHelpers.getField(ansicht, "vorschlaege");
    }

    @Test
    public void vorschlagUndKorrekturMitRuecknahme() {
        oeffnen(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_NONE);
        tippen(0, "h", "a", "l");
        // After "Hal" with sentence capitalisation, slot 1 holds "Hallo".
        assertEquals("Hallo", vorschlaege()[1]);
        // The mistyped word "Hallp" is committed by the space bar and replaced with "Hallo ".
        tippen(0, "l", "p", "Lumen Tasten");
        assertEquals("Hallo ", text());    // Tippfehler korrigiert
        tippen(0, "⌫");
        // Traced: "Hallo " (6 chars) becomes "Hallp" (5 chars), so the undo also drops the space
        // that triggered the correction.
        assertEquals("Hallp", text());     // Loeschen gleich danach nimmt die Korrektur zurueck
    }

    @Test
    public void ohneAutokorrekturBleibtDasGetippte() {
        // Written with commit before oeffnen, so the setting is stored when the keyboard starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("tastatur", 0).edit()
                .putBoolean("autokorrektur", false).commit();
        oeffnen(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_NONE);
        tippen(0, "h", "a", "l", "l", "p", "Lumen Tasten");
        assertEquals("Hallp ", text());
    }

    @Test
    public void passwortOhneVorschlaegeZahlenfeldMitSymbolen() {
        oeffnen(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_NONE);
        tippen(0, "h", "a", "l");
        // A password field gets no suggestion in slot 1.
        assertNull(vorschlaege()[1]);
        // Calling oeffnen again builds a new field and a new service for the number field.
        oeffnen(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_NONE);
        // taste throws if the key is missing, so finding "ABC" proves the symbol page opened for a
        // number field.
        taste("ABC");                    // die Symbolseite ist offen
        tippen(0, "4", "2");
        assertEquals("42", text());
    }

    @Test
    public void gelerntesWirdGespeichertUndNeuGelesen() {
        oeffnen(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // "quaxi" is not in the dictionary; committing it with the space bar makes it a learned
        // word.
        tippen(0, "q", "u", "a", "x", "i", "Lumen Tasten");
        // The clock is advanced five seconds so a delayed save can run before the process is
        // replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Geraet.laufen(300);
        Geraet.neuerProzess();
        Wortschatz neu = Wortschatz.von(RuntimeEnvironment.getApplication());
        while (!neu.istGeladen()) Geraet.laufen(20);
        // The new process reads the learned word back with a count of 1.
        assertEquals(Integer.valueOf(1), neu.hilfe().gelernt.get("quaxi"));
    }

    /** Die alte Ablage bleibt, bis die Datei steht: ein Ende des Prozesses davor verliert nichts. */
    @Test
    public void alteAblageWirdUebernommen() {
        Application app = RuntimeEnvironment.getApplication();
        // A word with count 3 is seeded in the old SharedPreferences store "tastatur_woerter".
        app.getSharedPreferences("tastatur_woerter", 0).edit().putInt("quaxo", 3).commit();
        // Three starts: start 0 ends before any save, start 1 still finds the word and is given
        // time to save, start 2 finds it again. Afterwards the old store must be empty.
        for (int start = 0; start < 3; start++) {
            Geraet.neuerProzess();
            Wortschatz w = Wortschatz.von(app);
            while (!w.istGeladen()) Geraet.laufen(20);
            assertEquals(Integer.valueOf(3), w.hilfe().gelernt.get("quaxo"));
            if (start == 1) {            // der erste Prozess endete vor dem Speichern, dieser speichert
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                Geraet.laufen(300);
            }
        }
        assertTrue(app.getSharedPreferences("tastatur_woerter", 0).getAll().isEmpty());
    }

    @Test
    public void hoeheFolgtDerEinstellung() {
        oeffnen(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // Height at the default setting, as measured by the activity layout in oeffnen.
        int normal = ansicht.getMeasuredHeight();
        RuntimeEnvironment.getApplication().getSharedPreferences("tastatur", 0).edit()
                .putInt("hoehe_prozent", 120).commit();
        // onStartInputView is called again so the keyboard reads the changed setting.
        ime.onStartInputView(new EditorInfo(), false);
        // Width is fixed at 1080 px and height left UNSPECIFIED, so the view reports the height it
        // wants.
        ansicht.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(ansicht.getMeasuredHeight() > normal);
    }
}
