/*
 * Checks Schreibhilfe corrections and next-word suggestions against the bundled dictionary, loaded
 * fresh for each test. korrektur reads only the correction, which is null when a word is left as
 * typed.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Die Regeln der Schreibhilfe mit dem mitgelieferten Woerterbuch. */
public class SchreibhilfeTest {

    private Schreibhilfe hilfe;

    @Before
    public void laden() throws IOException {
        // The path is relative to the working directory, so the test must run from the module
        // directory.
        hilfe = Schreibhilfe.laden(new FileInputStream("src/main/assets/woerterbuch_de.nlw"));
    }

    private String korrektur(String vorher, String wort) {
        return hilfe.vorschlagen(vorher, wort, false).korrektur;
    }

    @Test
    public void bekannteWoerterUndZiffernBleiben() {
        assertNull(korrektur(null, "haben"));
        // A word containing a digit gets no correction, even though it is close to a known word.
        assertNull(korrektur(null, "hallp1"));
    }

    @Test
    public void umlauteScharfesSUndGrossschreibung() {
        assertEquals("Straße", korrektur(null, "strasse"));
        assertEquals("Grüße", korrektur(null, "gruesse"));
        assertEquals("HALLO", korrektur(null, "HALLP"));   // ganz gross bleibt ganz gross
        // Lowercase "haus" is corrected because the dictionary holds only the capitalised form.
        assertEquals("Haus", korrektur(null, "haus"));     // nur gross im Bestand
    }

    @Test
    public void folgewoerterNachKontextUndSatzanfang() {
        // Slot 1 of plaetze holds the likeliest follower, after a context word or at sentence
        // start.
        assertEquals("morgen", hilfe.vorschlagen("guten", "", false).plaetze[1]);
        assertEquals("Das", hilfe.vorschlagen(Schreibhilfe.SATZANFANG, "", true).plaetze[1]);
    }

    @Test
    public void oftGelerntesGiltAlsBekanntUndVergessenLoeschtEs() {
        assertEquals("hallo", korrektur(null, "hallp"));
        // Learning a word with a count of BEKANNT_AB makes it known, and vergessen drops what was
        // learned.
        hilfe.lernen(null, "hallp", false, Schreibhilfe.BEKANNT_AB);
        assertNull(korrektur(null, "hallp"));
        hilfe.vergessen();
        assertEquals("hallo", korrektur(null, "hallp"));
    }
}
