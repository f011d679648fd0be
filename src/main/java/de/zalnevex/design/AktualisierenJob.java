package de.zalnevex.design;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Aktualisiert alle angehefteten Widgets in einem Hintergrund-{@link Thread} und meldet den Job über
 * {@code jobFinished()} als beendet. Gibt es kein Widget mehr, wird der Zeitplan beendet.
 */
public class AktualisierenJob extends JobService {

    /**
     * Kept so onStopJob can interrupt the running worker. It is volatile so onStopJob sees the
     * thread started last.
     */
    private volatile Thread arbeit;

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!Widgets.irgendeinWidget(this)) {
            // Kein Widget mehr – die Wiederholung beenden, damit sie nicht weiterläuft.
            Widgets.zeitplanStoppenWennLeer(this);
            return false;
        }
        arbeit = new Thread(() -> {
            try {
                Widgets.alleAktualisieren(getApplicationContext(), false);
            } catch (RuntimeException ignored) {
            } finally {
                // Job immer als beendet melden, ohne erneuten Versuch.
                jobFinished(params, false);
            }
        }, "zalnevex-job");
        arbeit.start();
        return true;   // Arbeit geschieht in fremdem Thread; onStopJob begrenzt uns.
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread arbeit = this.arbeit;
        if (arbeit != null) arbeit.interrupt();
        // false means a stopped run is not rescheduled. The worker's finally block still calls
        // jobFinished after the interrupt.
        return false;
    }
}
