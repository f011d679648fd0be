/*
 * Builds the launcher settings screen in code: a scroll view holding a title, a status card about
 * the default home role, and sections for icon look, grid size and layout. Each control writes its
 * new value straight to the LauncherPrefs object taken from LauncherModel, so no separate save
 * step exists. The status card is emptied and rebuilt in onResume and again when the role request
 * returns in onActivityResult, so it shows the current default-home state whenever the screen
 * comes back. Private helpers create the styled views; stepper keeps its current value in a
 * one-element array that its click listeners share.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.ui.Style;

/** Einstellungen des Launchers. */
public final class LauncherSettingsActivity extends Activity {

    /**
     * Request code handed to requestDefaultHome and matched in onActivityResult; results for any
     * other code leave the status card as it is.
     */
    private static final int REQ_ROLE = 4201;
    private LauncherPrefs prefs;
    private LinearLayout statusBox;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Every control below reads its starting value from this object and writes changes back to
        // it.
        prefs = LauncherModel.get(this).prefs;

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Startwerte; ab Android R setzt der Insets-Listener die Abstaende neu.
        int p = Style.dpi(this, 20);
        // The bottom padding is doubled, so with p at 20 dp the bottom gets 40 dp and the other
        // sides 20 dp.
        body.setPadding(p, p, p, p * 2);
        scroll.addView(body);
        setContentView(scroll);

        // Ab Android R liegt der Inhalt unter den Systemleisten; deren Insets kommen
        // zum Innenabstand dazu.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            scroll.setOnApplyWindowInsetsListener((v, insets) -> {
                android.graphics.Insets bars = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars());
                // Padding is recomputed from the base value p each time rather than added to the
                // current padding, so repeated inset dispatches never stack up; with p = 55 px and
                // a 24 px status bar the top padding becomes 79 px.
                body.setPadding(p + bars.left, p + bars.top,
                        p + bars.right, p * 2 + bars.bottom);
                return insets;
            });
        }

        TextView title = new TextView(this);
        title.setText(R.string.nll_settings_title);
        title.setTextColor(0xFFEDF5FF);
        title.setTextSize(28);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL));
        title.setShadowLayer(Style.dp(this, 14), 0, 0, 0xFF66D9E7);
        body.addView(title);

        // Kept in a field because renderStatus removes and re-adds its children on every resume
        // and after the role result.
        statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setBackground(Style.card(this, 20, 217));
        statusBox.setPadding(p, p, p, p);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(-1, -2);
        statusLp.topMargin = Style.dpi(this, 20);
        body.addView(statusBox, statusLp);

        section(body, R.string.nll_section_look);
        RadioGroup rg = new RadioGroup(this);
        RadioButton night = radio(R.string.nll_icons_zalnevex);
        RadioButton orig = radio(R.string.nll_icons_original);
        rg.addView(night); rg.addView(orig);
        (prefs.zalnevexIcons() ? night : orig).setChecked(true);
        // Only the night button's generated id maps to the Zalnevex style; any other checked id
        // saves the original style.
        rg.setOnCheckedChangeListener((g, id) -> prefs.setIconStyle(
                id == night.getId() ? LauncherPrefs.STYLE_ZALNEVEX : LauncherPrefs.STYLE_ORIGINAL));
        body.addView(rg);

        body.addView(toggle(R.string.nll_show_labels, prefs.labels(),
                (b, on) -> prefs.setLabels(on)));

        section(body, R.string.nll_section_grid);
        body.addView(stepper(R.string.nll_columns, prefs.cols(),
                LauncherPrefs.MIN_COLS, LauncherPrefs.MAX_COLS, prefs::setCols));
        body.addView(stepper(R.string.nll_rows, prefs.rows(),
                LauncherPrefs.MIN_ROWS, LauncherPrefs.MAX_ROWS, prefs::setRows));

        section(body, R.string.nll_section_layout);
        body.addView(toggle(R.string.nll_add_new_apps, prefs.addNewApps(),
                (b, on) -> prefs.setAddNewApps(on)));
        TextView reset = secondaryButton(R.string.nll_reset_layout);
        // The layout is reset only after the user confirms; the cancel button has no listener and
        // just closes the dialog.
        reset.setOnClickListener(v -> new android.app.AlertDialog.Builder(this, R.style.nll_Dialog)
                .setMessage(R.string.nll_reset_confirm)
                .setPositiveButton(R.string.nll_yes, (d, w) -> LauncherModel.get(this).resetLayout())
                .setNegativeButton(R.string.nll_cancel, null).show());
        body.addView(reset);
    }

    @Override
    protected void onResume() {
        super.onResume();
        renderStatus();
    }

    @Override
    protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ROLE) {
            // Passes the role result on first, so isDefaultHome in the following renderStatus
            // reports the state after the request.
            NachtLauncher.onRoleResult(this);
            renderStatus();
        }
    }

    /**
     * Zeigt, ob der Launcher die Standard-Startseite ist; wenn nicht, eine Schaltflaeche
     * dafuer samt Hinweis.
     */
    private void renderStatus() {
        statusBox.removeAllViews();
        // This single flag decides whether the action line is a plain status label or a clickable
        // primary button with the hint below it.
        boolean def = NachtLauncher.isDefaultHome(this);

        TextView action = new TextView(this);
        action.setTextColor(def ? 0xFF66D9E7 : 0xFFEDF5FF);
        action.setTextSize(17);
        action.setText(def ? R.string.nll_is_default : R.string.nll_set_default);
        if (!def) {
            action.setTextColor(0xFF071425);
            action.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            action.setGravity(android.view.Gravity.CENTER);
            action.setBackgroundResource(R.drawable.nll_btn_primary);
            action.setMinHeight(Style.dpi(this, 56));
            action.setOnClickListener(v -> NachtLauncher.requestDefaultHome(this, REQ_ROLE));
        }
        statusBox.addView(action, new LinearLayout.LayoutParams(-1, -2));

        TextView why = new TextView(this);
        why.setText(R.string.nll_set_default_hint);
        why.setTextColor(0xFFA8BAD3);
        why.setTextSize(13);
        why.setPadding(0, Style.dpi(this, 10), 0, 0);
        // The hint view is always created but added only when the launcher is not the default
        // home.
        if (!def) {
            statusBox.addView(why);
        }

        // Fuehrt zu den System-Einstellungen, in denen die Startseite gewaehlt wird.
        TextView back = new TextView(this);
        back.setText(R.string.nll_change_default);
        back.setTextColor(0xFF9CCCF6);
        back.setTextSize(14);
        back.setPadding(0, Style.dpi(this, 14), 0, Style.dpi(this, 4));
        back.setOnClickListener(v -> NachtLauncher.openHomeSettings(this));
        statusBox.addView(back);
    }

    private void section(LinearLayout body, int res) {
        TextView h = new TextView(this);
        h.setText(res);
        h.setTextColor(0xFF66D9E7);
        h.setTextSize(15);
        h.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        h.setLetterSpacing(0.08f);
        h.setAllCaps(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Style.dpi(this, 32);
        lp.bottomMargin = Style.dpi(this, 8);
        body.addView(h, lp);
    }

    private RadioButton radio(int res) {
        RadioButton r = new RadioButton(this);
        r.setId(android.view.View.generateViewId());
        r.setText(res);
        r.setTextColor(0xFFEDF5FF);
        r.setTextSize(16);
        r.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFF66D9E7));
        r.setMinHeight(Style.dpi(this, 52));
        return r;
    }

    private android.view.View toggle(int res, boolean on,
            android.widget.CompoundButton.OnCheckedChangeListener cb) {
        Switch s = new Switch(this);
        s.setText(res);
        s.setTextColor(0xFFEDF5FF);
        s.setTextSize(16);
        // The checked state is set before the listener is attached at the end, so the initial
        // value never fires the callback.
        s.setChecked(on);
        s.setMinHeight(Style.dpi(this, 56));
        s.setThumbTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xFF66D9E7, 0xFF7F93AD}));
        s.setTrackTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0x8066D9E7, 0x407F93AD}));
        s.setOnCheckedChangeListener(cb);
        return s;
    }

    /** Nimmt den neuen Wert eines Steppers entgegen. */
    private interface IntSetter { void set(int v); }

    private android.view.View stepper(int labelRes, int value, int min, int max, IntSetter setter) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Style.dpi(this, 56));
        TextView label = new TextView(this);
        label.setTextColor(0xFFEDF5FF);
        label.setTextSize(16);
        label.setText(getString(labelRes, value));
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        // A one-element array lets both lambdas change the current value, since captured locals
        // must be effectively final.
        final int[] v = {value};
        TextView minus = roundButton("−"), plus = roundButton("+");
        Runnable refresh = () -> {
            label.setText(getString(labelRes, v[0]));
            // Dims a button at its bound; with min 3 and max 6, a value of 3 shows minus at 0.35
            // alpha and plus fully opaque.
            minus.setAlpha(v[0] > min ? 1f : 0.35f);
            plus.setAlpha(v[0] >= max ? 0.35f : 1f);
        };
        // The bound is checked before the pre-decrement or pre-increment, so the setter receives
        // only values inside min..max when starting in range; the label and alpha are refreshed
        // after the setter runs.
        minus.setOnClickListener(x -> { if (v[0] > min) { setter.set(--v[0]); refresh.run(); } });
        plus.setOnClickListener(x -> { if (v[0] < max) { setter.set(++v[0]); refresh.run(); } });
        // Runs once at build time so the label text and button alpha match the starting value
        // before any click.
        refresh.run();
        int s = Style.dpi(this, 44);
        row.addView(minus, new LinearLayout.LayoutParams(s, s));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(s, s);
        gap.leftMargin = Style.dpi(this, 12);
        row.addView(plus, gap);
        return row;
    }

    private TextView roundButton(String glyph) {
        TextView b = new TextView(this);
        b.setText(glyph);
        b.setGravity(android.view.Gravity.CENTER);
        b.setTextColor(0xFF66D9E7);
        b.setTextSize(22);
        b.setBackground(Style.pill(this, 0xFF0B1629, 0x8066D9E7));
        // The glyph doubles as the content description, so screen readers announce the plus or
        // minus sign of each button.
        b.setContentDescription(glyph);
        return b;
    }

    private TextView secondaryButton(int res) {
        TextView b = new TextView(this);
        b.setText(res);
        b.setGravity(android.view.Gravity.CENTER);
        b.setTextColor(0xFFEDF5FF);
        b.setTextSize(16);
        b.setMinHeight(Style.dpi(this, 52));
        b.setBackground(Style.pill(this, 0xD90D1A30, 0x8066D9E7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Style.dpi(this, 12);
        b.setLayoutParams(lp);
        return b;
    }
}
