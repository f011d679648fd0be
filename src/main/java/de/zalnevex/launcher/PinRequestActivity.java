/*
 * Handles a shortcut pin request delivered by intent, then finishes without showing a screen of
 * its own. A valid shortcut request is accepted, handed to LauncherModel and confirmed with a
 * short toast.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Bundle;
import android.widget.Toast;

import de.zalnevex.launcher.model.LauncherModel;

/**
 * Nimmt Anfragen zum Anheften von Shortcuts an und legt sie im Modell ab.
 */
public final class PinRequestActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            LauncherApps la = getSystemService(LauncherApps.class);
            LauncherApps.PinItemRequest req = la.getPinItemRequest(getIntent());
            // Widget requests and invalid requests fall through to finish() without being
            // accepted.
            if (req != null && req.isValid() && req.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
                ShortcutInfo si = req.getShortcutInfo();
                // The shortcut reaches the model only if accept() returned true.
                if (si != null && req.accept()) {
                    LauncherModel.get(this).addPinnedShortcut(si);
                    Toast.makeText(this, R.string.nll_pin_added, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {
            // Kaputter Anfrage-Intent -> leise verschwinden.
        }
        finish();
    }
}
