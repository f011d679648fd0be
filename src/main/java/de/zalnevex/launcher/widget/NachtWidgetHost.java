package de.zalnevex.launcher.widget;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/** Der AppWidgetHost des Launchers mit eigener Host-ID. */
public final class NachtWidgetHost extends AppWidgetHost {

    public static final int HOST_ID = 0x4E4C;

    public NachtWidgetHost(Context c) {
        super(c, HOST_ID);
    }
}
