package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Gemeinsame Basis der Widgets: Das Zeichnen läuft in einem Hintergrund-{@link Thread}, der Empfänger bleibt
 * per {@code goAsync()} aktiv, bis es fertig ist. Unterklassen überschreiben {@link #zeichnen}.
 */
abstract class BasisWidget extends AppWidgetProvider {

    abstract void zeichnen(Context ctx, AppWidgetManager mgr, int[] ids, boolean ausAktion);

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The schedule is started on every update as well as in onEnabled.
        Widgets.zeitplanStarten(ctx);
        imHintergrund(ctx, mgr, ids, false);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The custom refresh broadcast is handled here and never reaches super. ausAktion is true
        // only on this path.
        if (Widgets.ACTION_AKTUALISIEREN.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, getClass()));
            // If no widget of this class is pinned, no thread is started and goAsync is not used.
            if (ids.length > 0) imHintergrund(ctx, mgr, ids, true);
            return;
        }
        super.onReceive(ctx, intent);
    }

    @Override
    public void onEnabled(Context ctx) {
        Widgets.zeitplanStarten(ctx);
    }

    /** Beendet den Zeitplan nur, wenn kein Widget mehr angeheftet ist. */
    @Override
    public void onDisabled(Context ctx) {
        Widgets.zeitplanStoppenWennLeer(ctx);
    }

    /**
     * Zeichnet die Widgets in einem Hintergrund-{@link Thread}; {@code goAsync()} hält den Empfänger aktiv,
     * bis {@code zeichnen} fertig ist. Laufzeitfehler werden geschluckt, damit der Prozess nicht abstürzt.
     */
    private void imHintergrund(Context ctx, AppWidgetManager mgr, int[] ids, boolean ausAktion) {
        // The worker outlives onReceive, so it keeps the application context rather than the
        // receiver's.
        Context app = ctx.getApplicationContext();
        // goAsync must be called on the onReceive thread before returning. The finally block
        // always calls finish, otherwise the broadcast would stay pending.
        final BroadcastReceiver.PendingResult pend = goAsync();
        new Thread(() -> {
            try {
                zeichnen(app, mgr, ids, ausAktion);
            } catch (RuntimeException ignored) {
                // Fehler schlucken – der nächste Lauf zeichnet neu.
            } finally {
                pend.finish();
            }
        }, "zalnevex-widget").start();
    }
}
