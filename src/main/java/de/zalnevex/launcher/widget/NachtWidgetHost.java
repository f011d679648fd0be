package de.zalnevex.launcher.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Der AppWidgetHost des Launchers mit eigener Host-ID. Seine Widget-Ansichten erkennen das lange
 * Druecken auch dann, wenn der Inhalt des Widgets selbst anklickbar ist: so laesst sich jedes Widget ziehen.
 */
public final class NachtWidgetHost extends AppWidgetHost {

    public static final int HOST_ID = 0x4E4C;

    public NachtWidgetHost(Context c) {
        super(c, HOST_ID);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context c, int id, AppWidgetProviderInfo info) {
        return new AppWidgetHostView(c) {
            private final Runnable lang = this::performLongClick;
            private final int slop = ViewConfiguration.get(c).getScaledTouchSlop();
            private float x, y;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                // A down schedules a long click after the system long-press timeout and keeps its
                // position. Any later event other than a move, or a move farther than touch slop,
                // cancels it, including up and cancel.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = e.getX();
                    y = e.getY();
                    postDelayed(lang, ViewConfiguration.getLongPressTimeout());
                } else if (e.getActionMasked() != MotionEvent.ACTION_MOVE
                        || Math.hypot(e.getX() - x, e.getY() - y) > slop) {
                    removeCallbacks(lang);
                }
                // Never intercepts, so the widget's own children still receive every event.
                return false;
            }

            // Nimmt kein Kind den Druck, kommen die weiteren Ereignisse nur hierher.
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // The down already reached onInterceptTouchEvent before any child saw it. Passing
                // it again would schedule a second long click.
                if (e.getActionMasked() != MotionEvent.ACTION_DOWN) onInterceptTouchEvent(e);
                return super.onTouchEvent(e);
            }
        };
    }
}
