/*
 * Holds a start page and six sub-pages in one layout and switches between them only by visibility.
 * onCreate wires every tile and control once, then picks the first page from the string extra
 * seite. Every page switch and every return to the foreground calls auffrischen, which rereads all
 * status lines from their sources: design packages, location settings, the input method system,
 * launcher prefs and high scores. The location search and the location fix run on their own
 * threads and hand their results back through runOnUiThread. The field seite is the only
 * navigation state and decides what the back key does.
 */
package de.zalnevex.design;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import de.zalnevex.launcher.NachtLauncher;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.ui.Style;

/**
 * Die App selbst: eine Startseite mit je einer Kachel für Design, Widgets, Tastatur, Startbildschirm
 * und Spiele, dazu die Ortswahl für das Wetter. Zurück führt zur Startseite; das Extra
 * {@code seite} öffnet eine Seite direkt (das Wetter-Widget ohne Ort: {@code seite=ort}).
 */
public class MainActivity extends Activity {

    /**
     * Request codes: REQ_ORT tags the location permission request answered in
     * onRequestPermissionsResult, and REQ_ROLLE tags the home-role request answered in
     * onActivityResult.
     */
    private static final int REQ_ORT = 1, REQ_ROLLE = 2;

    /** Seiten nach ihrem Namen im Extra {@code seite}. */
    private static final String[] NAMEN = {"design", "widgets", "ort", "tastatur", "startbildschirm", "spiele"};
    /**
     * Parallel to NAMEN: the name at index i opens the page at the same index, so both arrays must
     * keep the same order and length; for example, seite=ort matches index 2 and opens
     * R.id.seiteOrt.
     */
    private static final int[] SEITEN = {R.id.seiteDesign, R.id.seiteWidgets, R.id.seiteOrt,
            R.id.seiteTastatur, R.id.seiteStartbildschirm, R.id.seiteSpiele};

    /**
     * The currently visible page; zeigen replaces it, and onBackPressed compares against it.
     */
    private int seite = R.id.seiteStart;
    /**
     * Kept as fields because ortSuchen, trefferZeigen, orten and onRequestPermissionsResult use
     * these views after ortBauen has looked them up.
     */
    private TextView ortStatus;
    private LinearLayout treffer;

    @Override
    protected void onCreate(Bundle zustand) {
        // The theme must be set before super.onCreate and setContentView, or the views are
        // inflated with the previous theme; for the same reason a design change calls recreate.
        setTheme(DesignPakete.aktiv(this).theme);
        super.onCreate(zustand);
        setContentView(R.layout.activity_main);
        // Each tile only switches the visible page; the pages' contents are built once by the
        // calls below.
        kachel(R.id.kachelDesign, R.id.seiteDesign);
        kachel(R.id.kachelWidgets, R.id.seiteWidgets);
        kachel(R.id.btnOrtSeite, R.id.seiteOrt);
        kachel(R.id.kachelTastatur, R.id.seiteTastatur);
        kachel(R.id.kachelStartbildschirm, R.id.seiteStartbildschirm);
        kachel(R.id.kachelSpiele, R.id.seiteSpiele);
        designBauen();
        ortBauen();
        tastaturBauen();
        startbildschirmBauen();
        spiel(R.id.spielLichtschlange, "lichtschlange");
        spiel(R.id.spielLichtbloecke, "lichtbloecke");
        // A missing or unknown name matches no entry, so seite stays at the start page.
        String name = getIntent().getStringExtra("seite");
        for (int i = 0; i < NAMEN.length; i++) if (NAMEN[i].equals(name)) seite = SEITEN[i];
        zeigen(seite);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return because settings, the default keyboard and the home role can
        // change in other apps while this activity is paused.
        auffrischen();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // From any sub-page, back first leads to the start page, and only from there does it leave
        // the activity.
        if (seite != R.id.seiteStart) zeigen(R.id.seiteStart);
        else super.onBackPressed();
    }

    private void kachel(int kachel, int ziel) {
        // The lambda captures ziel, so each tile keeps its own target.
        findViewById(kachel).setOnClickListener(v -> zeigen(ziel));
    }

    /** Zeigt eine Seite, blendet die übrigen aus und frischt die Anzeigen auf. */
    private void zeigen(int ziel) {
        seite = ziel;
        // The start page is not in SEITEN, so it is handled here on its own; the loop then hides
        // every sub-page except the target.
        findViewById(R.id.seiteStart).setVisibility(ziel == R.id.seiteStart ? View.VISIBLE : View.GONE);
        for (int s : SEITEN) findViewById(s).setVisibility(s == ziel ? View.VISIBLE : View.GONE);
        auffrischen();
    }

    private void text(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void hinweis(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    /** Alle Zustandszeilen neu: Design, Ort, Tastatur, Startbildschirm, Rekorde. */
    private void auffrischen() {
        // designBauen added the cards in the order of DesignPakete.ALLE, so child i belongs to
        // ALLE[i]. Only the card whose id equals the active package's id shows the active text.
        LinearLayout liste = findViewById(R.id.designListe);
        String aktiv = DesignPakete.aktiv(this).id;
        for (int i = 0; i < liste.getChildCount(); i++) {
            ((TextView) liste.getChildAt(i).findViewById(R.id.designStatus)).setText(
                    DesignPakete.ALLE[i].id.equals(aktiv) ? R.string.design_status_aktiv : R.string.design_status_waehlen);
        }

        String ort = Widgets.ortName(this);
        text(R.id.statusStandort, ort);
        SharedPreferences p = Widgets.prefs(this);
        // Three states: no location, an automatic location (name only), or a manually chosen place
        // shown with its stored coordinates from the widget preferences; a missing key reads as 0.
        text(R.id.ortAktuell, !Ortung.hatOrt(this) ? getString(R.string.ort_jetzt_keiner)
                : Ortung.automatisch(this) ? getString(R.string.ort_jetzt_auto, ort)
                : getString(R.string.ort_jetzt, ort,
                        Ortung.koordText(p.getFloat(Ortung.K_M_LAT, 0), p.getFloat(Ortung.K_M_LON, 0))));
        // One button toggles automatic mode, so its label names the opposite of the current state.
        text(R.id.btnOrtAuto, getString(Ortung.automatisch(this) ? R.string.btn_ort_auto_aus : R.string.btn_ort_auto));

        // Being chosen as the default input method takes precedence over merely being enabled; if
        // neither applies, the keyboard counts as off.
        text(R.id.statusTastatur, getString(tastaturGewaehlt() ? R.string.status_tastatur_gewaehlt
                : tastaturAn() ? R.string.status_tastatur_aktiv : R.string.status_tastatur_aus));
        Wortschatz w = Wortschatz.von(this);
        int n = w.anzahlGelernt();
        // While the vocabulary is still loading, a loading text replaces the count; otherwise n
        // picks the plural form and also fills in the number.
        text(R.id.statusGelernt, w.istGeladen()
                ? getResources().getQuantityString(R.plurals.status_gelernt, n, n)
                : getString(R.string.status_gelernt_laedt));

        String start = getString(NachtLauncher.isDefaultHome(this)
                ? R.string.start_status_aktiv : R.string.start_status_inaktiv);
        text(R.id.statusStartbildschirm, start);
        text(R.id.kachelStartStatus, start);
        // The button back to the previous home screen shows only while the launcher component is
        // enabled.
        findViewById(R.id.btnStartAlt).setVisibility(NachtLauncher.isEnabled(this) ? View.VISIBLE : View.GONE);
        // The radio buttons are set from the stored icon style on every refresh, so a change made
        // elsewhere shows up here.
        boolean zalnevex = new LauncherPrefs(this).zalnevexIcons();
        ((RadioButton) findViewById(zalnevex ? R.id.stilZalnevex : R.id.stilOriginal)).setChecked(true);

        text(R.id.spielLichtschlangeRekord, rekord("lichtschlange"));
        text(R.id.spielLichtbloeckeRekord, rekord("lichtbloecke"));
    }

    // --- Design -----------------------------------------------------------------------------

    private void designBauen() {
        LinearLayout liste = findViewById(R.id.designListe);
        for (DesignPaket d : DesignPakete.ALLE) {
            // Inflated with the list as parent but not attached, so the card gets layout params
            // fitting the list; addView below attaches it.
            View karte = LayoutInflater.from(this).inflate(R.layout.design_karte, liste, false);
            ((ImageView) karte.findViewById(R.id.designSymbol)).setImageResource(d.symbol);
            ((ImageView) karte.findViewById(R.id.designVorschau)).setImageResource(d.vorschau);
            ((TextView) karte.findViewById(R.id.designName)).setText(d.name);
            ((TextView) karte.findViewById(R.id.designText)).setText(d.beschreibung);
            // The click handler sits on each card's status text, not on the whole card.
            karte.findViewById(R.id.designStatus).setOnClickListener(v -> {
                // waehlen reports whether the package actually changed. Only then is the activity
                // recreated, so onCreate applies the new theme; otherwise only the status lines
                // are refreshed.
                boolean anders = DesignPakete.waehlen(this, d.id);
                hinweis(anders ? R.string.toast_design_gewechselt : R.string.toast_design_aktiv);
                if (anders) recreate();   // das Theme des neuen Pakets
                else auffrischen();
            });
            liste.addView(karte);
        }
    }

    // --- Ort für das Wetter -------------------------------------------------------------------

    private void ortBauen() {
        ortStatus = findViewById(R.id.ortSucheStatus);
        treffer = findViewById(R.id.ortTreffer);
        TextView suche = findViewById(R.id.ortSuche);
        // The button and the keyboard's search action both start the same search with the current
        // text.
        findViewById(R.id.btnOrtSuchen).setOnClickListener(v -> ortSuchen(suche.getText().toString()));
        suche.setOnEditorActionListener((v, aktion, e) -> {
            // Other editor actions return false, so the text field handles them itself.
            if (aktion != EditorInfo.IME_ACTION_SEARCH) return false;
            ortSuchen(suche.getText().toString());
            return true;
        });
        findViewById(R.id.btnOrtAuto).setOnClickListener(v -> {
            // Three cases: if automatic mode is on, it is switched off and the widgets redraw at
            // once; if it is off and permission is granted, locating starts; without permission,
            // the request is made first and onRequestPermissionsResult continues with orten.
            if (Ortung.automatisch(this)) {
                Ortung.automatischSetzen(this, false);
                Widgets.aktualisierenSenden(this);
                auffrischen();
            } else if (Ortung.erlaubt(this)) {
                orten();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_ORT);
            }
        });
    }

    /** Sucht im Hintergrund; die Treffer kommen als Zeilen in die Liste. */
    private void ortSuchen(String name) {
        // Old results are removed before the thread starts.
        ortStatus.setText(R.string.ort_sucht);
        treffer.removeAllViews();
        new Thread(() -> {
            // Ortung.suchen runs off the main thread. Its result, null on failure, goes back to
            // the main thread, the only thread that may touch views.
            List<Ortung.Treffer> liste = Ortung.suchen(this, name);
            runOnUiThread(() -> trefferZeigen(liste));
        }, "zalnevex-ortssuche").start();
    }

    private void trefferZeigen(List<Ortung.Treffer> liste) {
        // null means the search failed and an empty list means no match; in both cases no rows are
        // added.
        ortStatus.setText(liste == null ? R.string.ort_fehler
                : liste.isEmpty() ? R.string.ort_keine_treffer : R.string.ort_treffer);
        if (liste == null) return;
        for (Ortung.Treffer t : liste) {
            TextView zeile = new TextView(this, null, 0, R.style.NachtButton);
            // The second line is added only when zusatz is not empty.
            zeile.setText(t.zusatz.isEmpty() ? t.name : t.name + "\n" + t.zusatz);
            zeile.setOnClickListener(v -> {
                // Choosing a result stores it as the manual location, clears the list and has the
                // widgets redraw with the new place.
                Ortung.manuellSetzen(this, t);
                treffer.removeAllViews();
                ortStatus.setText(getString(R.string.ort_gewaehlt, t.name));
                Widgets.aktualisierenSenden(this);
                auffrischen();
            });
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, the row's own height.
            LinearLayout.LayoutParams abstand = new LinearLayout.LayoutParams(-1, -2);
            abstand.topMargin = Style.dpi(this, 10);   // wie NachtButton
            treffer.addView(zeile, abstand);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] rechte, int[] ergebnis) {
        super.onRequestPermissionsResult(req, rechte, ergebnis);
        if (req != REQ_ORT) return;
        // Only the first entry is checked because only ACCESS_COARSE_LOCATION is requested; an
        // empty result, as when the request is interrupted, counts as refused.
        if (ergebnis.length > 0 && ergebnis[0] == PackageManager.PERMISSION_GRANTED) orten();
        else ortStatus.setText(R.string.ort_hinweis_abgelehnt);
    }

    /** Schaltet die Automatik an und holt im Hintergrund einen frischen Standort. */
    private void orten() {
        // Automatic mode is switched on before any fix exists, so it stays on even if no location
        // is found.
        Ortung.automatischSetzen(this, true);
        ortStatus.setText(R.string.ort_ortet);
        new Thread(() -> {
            Location fix = Ortung.aktuell(this);
            // Only a real fix is stored; on null the previous place is kept and a message is
            // shown.
            if (fix != null) Widgets.standortMerken(this, fix);
            runOnUiThread(() -> {
                ortStatus.setText(fix == null ? getString(R.string.ort_nicht_gefunden) : "");
                Widgets.aktualisierenSenden(this);
                auffrischen();
            });
        }, "zalnevex-ortung").start();
    }

    // --- Tastatur -----------------------------------------------------------------------------

    private SharedPreferences tastatur() {
        return getSharedPreferences("tastatur", MODE_PRIVATE);
    }

    private String tastaturId() {
        // The input method id in the short package/class form, the same form the system uses in
        // the ids compared below.
        return new ComponentName(this, NachtTastatur.class).flattenToShortString();
    }

    private boolean tastaturAn() {
        // True when the keyboard is enabled in system settings, even if it is not the chosen one.
        for (InputMethodInfo i : getSystemService(InputMethodManager.class).getEnabledInputMethodList()) {
            if (i.getId().equals(tastaturId())) return true;
        }
        return false;
    }

    private boolean tastaturGewaehlt() {
        // Compared with the current default input method from the secure settings; a null setting
        // simply gives false.
        return tastaturId().equals(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD));
    }

    private void tastaturBauen() {
        findViewById(R.id.btnTastaturAktivieren).setOnClickListener(
                v -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        findViewById(R.id.btnTastaturWaehlen).setOnClickListener(v -> {
            // The system picker lists only enabled keyboards, so without an enabled keyboard a
            // hint is shown instead.
            if (tastaturAn()) getSystemService(InputMethodManager.class).showInputMethodPicker();
            else hinweis(R.string.toast_tastatur_erst_aktivieren);
        });
        CompoundButton auto = findViewById(R.id.schalterAutokorrektur);
        // Autocorrection defaults to on when nothing is stored.
        auto.setChecked(tastatur().getBoolean("autokorrektur", true));
        auto.setOnCheckedChangeListener((b, an) -> tastatur().edit().putBoolean("autokorrektur", an).apply());
        SeekBar hoehe = findViewById(R.id.tastaturHoehe);
        // The bar holds an offset from 80: progress 0..40 maps to 80..120 percent, so progress 25
        // stores 105.
        hoehe.setMax(40);   // 80..120 %
        hoehe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int wert, boolean vomNutzer) {
                // Saves on every change, including the call triggered by setProgress during setup
                // below.
                tastatur().edit().putInt("hoehe_prozent", 80 + wert).apply();
                text(R.id.tastaturHoeheText, getString(R.string.tastatur_hoehe, 80 + wert));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        // A stored value outside 80..120 is clamped; for example, 130 becomes 120 at progress 40.
        // The default 100 gives progress 20.
        int prozent = Math.max(80, Math.min(120, tastatur().getInt("hoehe_prozent", 100)));
        hoehe.setProgress(prozent - 80);
        text(R.id.tastaturHoeheText, getString(R.string.tastatur_hoehe, prozent));
        findViewById(R.id.btnGelerntLoeschen).setOnClickListener(v -> {
            // Clears the learned words; auffrischen then shows the new count.
            Wortschatz.von(this).vergessen();
            hinweis(R.string.toast_gelernt_geloescht);
            auffrischen();
        });
    }

    // --- Startbildschirm ----------------------------------------------------------------------

    private void startbildschirmBauen() {
        // REQ_ROLLE returns through onActivityResult.
        findViewById(R.id.btnStartFestlegen).setOnClickListener(
                v -> NachtLauncher.requestDefaultHome(this, REQ_ROLLE));
        findViewById(R.id.btnStartEinstellungen).setOnClickListener(v -> NachtLauncher.openSettings(this));
        findViewById(R.id.btnStartAlt).setOnClickListener(v -> {
            // Disables the launcher component, then calls goHome; auffrischen then hides this
            // button because the launcher is no longer enabled.
            NachtLauncher.setEnabled(this, false);
            NachtLauncher.goHome(this);
            auffrischen();
        });
        LauncherPrefs prefs = new LauncherPrefs(this);
        // The radio buttons only store the style; auffrischen sets their checked state from the
        // prefs.
        findViewById(R.id.stilZalnevex).setOnClickListener(v -> prefs.setIconStyle(LauncherPrefs.STYLE_ZALNEVEX));
        findViewById(R.id.stilOriginal).setOnClickListener(v -> prefs.setIconStyle(LauncherPrefs.STYLE_ORIGINAL));
    }

    @Override
    protected void onActivityResult(int req, int ergebnis, Intent daten) {
        super.onActivityResult(req, ergebnis, daten);
        if (req == REQ_ROLLE) {
            // Any result code is handled the same way; the actual role state is read again in
            // auffrischen.
            NachtLauncher.onRoleResult(this);
            auffrischen();
        }
    }

    // --- Spiele -------------------------------------------------------------------------------

    private void spiel(int kachel, String schluessel) {
        // The key passed in the extra selects the game in SpielActivity and is also the key rekord
        // uses for the high score.
        findViewById(kachel).setOnClickListener(v -> startActivity(
                new Intent(this, SpielActivity.class).putExtra(SpielActivity.EXTRA_SPIEL, schluessel)));
    }

    private String rekord(String schluessel) {
        int r = Bestenliste.rekord(this, schluessel);
        // A record of 0 or less counts as no record.
        return r > 0 ? getString(R.string.spiel_rekord, SpielView.zahl(r)) : getString(R.string.spiel_kein_rekord);
    }
}
