package de.zalnevex.design;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.WindowInsets;

/**
 * Zeigt ein Spiel bildschirmfüllend; welches, sagt sein Schlüssel im Intent ({@link #EXTRA_SPIEL}).
 * Pausiert das Spiel mit der Activity und gibt Ansicht und Klänge am Ende frei.
 */
public class SpielActivity extends Activity {

    static final String EXTRA_SPIEL = "spiel";

    private Klang klang;
    private SpielView spiel;

    @Override
    protected void onCreate(Bundle zustand) {
        super.onCreate(zustand);
        klang = new Klang(this);
        spiel = "lichtbloecke".equals(getIntent().getStringExtra(EXTRA_SPIEL))
                ? new Lichtbloecke(this, klang) : new Lichtschlange(this, klang);
        // Die Systemleisten liegen über dem Spiel; ihre Höhen werden zu Rändern.
        spiel.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets leisten = insets.getInsets(WindowInsets.Type.systemBars());
            spiel.setRaender(leisten.top, leisten.bottom);
            return insets;
        });
        setContentView(spiel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        spiel.fortsetzenSichtbar();
    }

    @Override
    protected void onPause() {
        spiel.pausieren();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        spiel.freigeben();
        klang.freigeben();
        super.onDestroy();
    }
}
