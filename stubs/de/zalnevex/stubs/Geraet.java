/*
 * Robolectric shadows plus setup helpers that together act as the phone. einrichten fills the
 * package manager, LauncherApps, the widget manager and the role manager. The nested shadows share
 * static state: shortcuts, allocated widget ids, host views and the last RemoteViews per id.
 * WidgetDienst.updateAppWidget hands views to WidgetHost on the main looper, and the Resetters
 * clear this state.
 */
package de.zalnevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPinItemRequest;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN, kein Test: spielt unter Robolectric das Telefon, auf dem die App laeuft. Es installiert ein
 * paar Beispiel-Apps (mit den Absichten, die die Vorbelegung des Startbildschirms aufloest), meldet die
 * drei Widget-Anbieter dieser App an und tut, was das System fuer einen Startbildschirm tut: Activities
 * und Verknuepfungen starten, Widget-Nummern vergeben und freigeben, gebundene Widgets aktualisieren
 * lassen und ihre Ansichten an den Host liefern. Tests und der Start ({@link Start}) benutzen es mit
 * {@code @Config(shadows = {Geraet.Sender.class, Geraet.Starter.class, Geraet.WidgetDienst.class,
 * Geraet.WidgetHost.class, Geraet.Hintergrund.class})}.
 */
public final class Geraet {

    /** Beispiel-Apps: Paket, Name und die Absicht, fuer die sie zustaendig sind. */
    private static final String[][] APPS = {
            {"com.beispiel.telefon", "Telefon", Intent.ACTION_DIAL},
            {"com.beispiel.nachrichten", "Nachrichten", Intent.CATEGORY_APP_MESSAGING},
            {"com.beispiel.browser", "Browser", "https"},
            {"com.beispiel.galerie", "Galerie", Intent.CATEGORY_APP_GALLERY},
            {"com.beispiel.kamera", "Kamera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA},
            {"com.beispiel.kalender", "Kalender", Intent.CATEGORY_APP_CALENDAR},
            {"com.beispiel.karten", "Karten", Intent.CATEGORY_APP_MAPS},
            {"com.beispiel.mail", "Mail", Intent.CATEGORY_APP_EMAIL},
            {"com.beispiel.einstellungen", "Einstellungen", Settings.ACTION_SETTINGS},
            {"com.beispiel.kontakte", "Kontakte", Intent.CATEGORY_APP_CONTACTS},
            {"com.beispiel.musik", "Musik", Intent.CATEGORY_APP_MUSIC},
            {"com.beispiel.einkauf", "Einkaufsliste", null},
            {"com.beispiel.rechner", "Rechner", null},
    };

    private static final String[] WIDGETS = {
            "de.zalnevex.design.WetterWidget", "de.zalnevex.design.SpeicherWidget", "de.zalnevex.design.ShazamWidget"};

    private Geraet() {
    }

    /**
     * Richtet das Telefon ein und startet den Prozess der App frisch: Apps, diese App im Starter, ihre
     * Widgets und die Rolle Startbildschirm.
     */
    public static void einrichten() throws PackageManager.NameNotFoundException {
        neuerProzess();
        Application app = RuntimeEnvironment.getApplication();
        for (String[] a : APPS) installieren(a[0], a[1], filter(a[2]), a[2] != null);
        ActivityInfo main = app.getPackageManager().getActivityInfo(
                new ComponentName(app, "de.zalnevex.design.MainActivity"), 0);
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), starterEintrag(main));
        shadowOf(app.getSystemService(LauncherApps.class)).addApplicationInfo(Process.myUserHandle(), app.getPackageName(),
                app.getApplicationInfo());
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        for (String w : WIDGETS) {
            AppWidgetProviderInfo info = anbieter(new ComponentName(app, w));
            shadowOf(awm).addInstalledProvider(info);
            shadowOf(awm).addInstalledProvidersForProfile(Process.myUserHandle(), info);
        }
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
    }

    /** Der Prozess der App endet: was er im Speicher hielt (Modell, Wortschatz), ist weg. */
    public static void neuerProzess() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Geraet.class.getClassLoader(),
                "de.zalnevex.launcher.model.LauncherModel"), "sInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Geraet.class.getClassLoader(),
                "de.zalnevex.design.Wortschatz"), "einzig", null);
    }

    /** Laesst Zeit vergehen: der Hauptthread arbeitet ab, was Hintergrund-Threads ihm schicken. */
    public static void laufen(long ms) {
        long ende = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < ende);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntentFilter filter(String absicht) {
        if (absicht == null) return null;
        IntentFilter f = new IntentFilter(absicht.startsWith("android.intent.category.") ? Intent.ACTION_MAIN
                : "https".equals(absicht) ? Intent.ACTION_VIEW : absicht);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (absicht.startsWith("android.intent.category.")) f.addCategory(absicht);
        if ("https".equals(absicht)) f.addDataScheme("https");
        return f;
    }

    /** Installiert eine App mit einer Start-Activity; {@code system}: vorinstalliert, nicht deinstallierbar. */
    public static LauncherActivityInfo installieren(String paket, String name, IntentFilter filter, boolean system) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = paket;
        ai.nonLocalizedLabel = name;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = paket;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(paket, paket + ".Start");
        ActivityInfo act = shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        act.nonLocalizedLabel = name;
        act.exported = true;
        IntentFilter start = new IntentFilter(Intent.ACTION_MAIN);
        start.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, start);
        if (filter != null) shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        LauncherActivityInfo lai = starterEintrag(act);
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), lai);
        shadowOf(app.getSystemService(LauncherApps.class)).addApplicationInfo(Process.myUserHandle(), paket, ai);
        return lai;
    }

    private static LauncherActivityInfo starterEintrag(ActivityInfo act) {
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(
                        act, new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())));
    }

    /** Liest die Widget-Beschreibung eines Empfaengers aus seinen Metadaten, wie es das System tut. */
    public static AppWidgetProviderInfo anbieter(ComponentName cn) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo ri = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = cn;
            info.providerInfo = ri;
            try (XmlResourceParser xp = ri.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                while (xp.next() != XmlResourceParser.START_TAG) { }
                TypedArray a = app.getResources().obtainAttributes(xp, new int[]{android.R.attr.minWidth,
                        android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.previewImage,
                        android.R.attr.widgetCategory, android.R.attr.resizeMode, android.R.attr.configure});
                info.minWidth = a.getDimensionPixelSize(0, 0);
                info.minHeight = a.getDimensionPixelSize(1, 0);
                info.initialLayout = a.getResourceId(2, 0);
                info.previewImage = a.getResourceId(3, 0);
                info.widgetCategory = a.getInt(4, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
                info.resizeMode = a.getInt(5, 0);
                String konf = a.getString(6);
                if (konf != null) info.configure = new ComponentName(cn.getPackageName(), konf);
                a.recycle();
            }
            return info;
        } catch (Exception e) {
            throw new IllegalStateException("Widget-Beschreibung unlesbar: " + cn, e);
        }
    }

    /** Eine App bittet, eine Verknuepfung anzuheften: der Intent, den das System dem Startbildschirm schickt. */
    public static Intent anheftAnfrage(ShortcutInfo si) {
        IPinItemRequest anfrage = new IPinItemRequest.Stub() {
            @Override public boolean isValid() { return true; }
            @Override public boolean accept(Bundle optionen) {   // das System heftet sie dem Startbildschirm an
                si.addFlags(ShortcutInfo.FLAG_PINNED);
                if (!Starter.verknuepfungen.contains(si)) Starter.verknuepfungen.add(si);
                return true;
            }
            @Override public ShortcutInfo getShortcutInfo() { return si; }
            @Override public AppWidgetProviderInfo getAppWidgetProviderInfo() { return null; }
            @Override public Bundle getExtras() { return null; }
        };
        return new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .setClassName(RuntimeEnvironment.getApplication(), "de.zalnevex.launcher.PinRequestActivity")
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                        new LauncherApps.PinItemRequest(anfrage, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
    }

    private static void starten(Intent i) {
        RuntimeEnvironment.getApplication().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Der Hintergrund des Telefons: merkt sich, wie weit der Startbildschirm ihn verschiebt. (Robolectrics
     * eigener Schatten laedt auf SDK 35 eine Klasse von SDK 36 und bricht ab.)
     */
    @Implements(WallpaperManager.class)
    public static class Hintergrund {

        /** Zuletzt gesetzter waagrechter Versatz, 0..1. */
        public static float versatz;

        @Resetter
        public static void zuruecksetzen() {
            versatz = 0;
        }

        /**
         * Builds a new WallpaperManager on every call instead of returning the context's system
         * service as Android does.
         */
        @Implementation
        protected static WallpaperManager getInstance(Context c) {
            return ReflectionHelpers.callConstructor(WallpaperManager.class);
        }

        /**
         * Only the horizontal offset is kept; y and the window token are ignored, whereas Android
         * passes the offsets on to the window manager for that window.
         */
        @Implementation
        protected void setWallpaperOffsets(IBinder fenster, float x, float y) {
            versatz = x;
        }

        /**
         * Empty body: the steps are dropped, whereas Android's WallpaperManager keeps them for
         * later offset calls.
         */
        @Implementation
        protected void setWallpaperOffsetSteps(float x, float y) {
        }
    }

    /** Eine Sendung mit genanntem Empfaenger stellt das System nur diesem zu, auch ohne passenden Filter. */
    @Implements(className = "android.app.ContextImpl")
    public static class Sender extends ShadowContextImpl {

        /**
         * An explicit broadcast reaches at most one receiver, one registered at runtime whose
         * class name matches, and is dropped silently when there is none; Android would also
         * deliver it to a receiver declared in the manifest.
         */
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            ComponentName an = intent.getComponent();
            if (an == null) {
                super.sendBroadcast(intent);
                return;
            }
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                BroadcastReceiver r = w.broadcastReceiver;
                if (!r.getClass().getName().equals(an.getClassName())) continue;
                new Handler(Looper.getMainLooper()).post(() -> {
                    r.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                            ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                            ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false)));
                    r.onReceive(w.context, intent);
                });
                return;
            }
        }
    }

    /**
     * Das System startet, was der Startbildschirm ueber LauncherApps startet, und fuehrt die
     * Verknuepfungen der Apps (veroeffentlicht oder angeheftet), wie es der ShortcutService tut.
     */
    @Implements(LauncherApps.class)
    public static class Starter extends ShadowLauncherApps {

        private static final List<ShortcutInfo> verknuepfungen = new ArrayList<>();

        @Resetter
        public static void zuruecksetzen() {
            ShadowLauncherApps.reset();
            verknuepfungen.clear();
        }

        /** Eine App veroeffentlicht eine Verknuepfung. */
        public static void veroeffentlichen(ShortcutInfo si) {
            si.addFlags(ShortcutInfo.FLAG_DYNAMIC);
            verknuepfungen.add(si);
        }

        /**
         * Only the dynamic and pinned match flags are honoured; manifest shortcuts and the
         * changedSince value of the query are not, unlike Android's LauncherApps.
         */
        @Implementation
        @Override
        protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery q, UserHandle user) {
            String paket = ReflectionHelpers.getField(q, "mPackage");
            List<String> ids = ReflectionHelpers.getField(q, "mShortcutIds");
            ComponentName activity = ReflectionHelpers.getField(q, "mActivity");
            int art = ReflectionHelpers.getField(q, "mQueryFlags");
            List<ShortcutInfo> treffer = new ArrayList<>();
            for (ShortcutInfo si : verknuepfungen) {
                boolean passt = (art & LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC) != 0 && si.isDynamic()
                        || (art & LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED) != 0 && si.isPinned();
                if (passt && (paket == null || paket.equals(si.getPackage()))
                        && (ids == null || ids.contains(si.getId()))
                        && (activity == null || activity.equals(si.getActivity()))) treffer.add(si);
            }
            return treffer;
        }

        @Implementation
        @Override
        protected void pinShortcuts(String paket, List<String> ids, UserHandle user) {
            for (ShortcutInfo si : verknuepfungen) {
                if (!paket.equals(si.getPackage())) continue;
                if (ids.contains(si.getId())) si.addFlags(ShortcutInfo.FLAG_PINNED);
                else si.clearFlags(ShortcutInfo.FLAG_PINNED);
            }
        }

        @Implementation
        protected void startMainActivity(ComponentName cn, UserHandle user, Rect quelle, Bundle optionen) {
            boolean da = false;
            for (LauncherActivityInfo i : getActivityList(cn.getPackageName(), user)) {
                da |= i.getComponentName().equals(cn);
            }
            if (!da) throw new ActivityNotFoundException(cn.flattenToShortString());
            starten(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn));
        }

        @Implementation
        protected void startShortcut(ShortcutInfo si, Rect quelle, Bundle optionen) {
            starten(new Intent(si.getIntent()));
        }

        @Implementation
        protected void startAppDetailsActivity(ComponentName cn, UserHandle user, Rect quelle, Bundle optionen) {
            starten(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", cn.getPackageName(), null)));
        }
    }

    /**
     * Der Widget-Dienst: bindet nur mit Erlaubnis, laesst den Anbieter ein neu gebundenes Widget zeichnen
     * und liefert jede Aktualisierung an die Ansichten des Hosts (auf dem Hauptthread, wie das System).
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetDienst extends ShadowAppWidgetManager {

        private static boolean erlaubt = true;
        private static final Map<Integer, RemoteViews> zuletzt = new HashMap<>();

        @Resetter
        public static void zuruecksetzen() {
            ShadowAppWidgetManager.reset();
            erlaubt = true;
            zuletzt.clear();
        }

        @Override
        public void setAllowedToBindAppWidgets(boolean ja) {
            super.setAllowedToBindAppWidgets(ja);
            erlaubt = ja;
        }

        /**
         * Only an update broadcast follows the bind; Android also sends ACTION_APPWIDGET_ENABLED
         * when a provider's first widget is bound.
         */
        @Implementation
        @Override
        protected boolean bindAppWidgetIdIfAllowed(int id, ComponentName anbieter, Bundle optionen) {
            if (!erlaubt) return false;
            bindAppWidgetId(id, anbieter, optionen);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(anbieter).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            return true;
        }

        /** Die zuletzt gesendete Ansicht des Widgets, sonst null. */
        static RemoteViews letzte(int id) {
            synchronized (zuletzt) {
                return zuletzt.get(id);
            }
        }

        /** Wie beim System kommt die Ansicht auf dem Hauptthread an, egal von welchem Thread sie kam. */
        @Implementation
        @Override
        protected void updateAppWidget(int id, RemoteViews views) {
            synchronized (zuletzt) {
                zuletzt.put(id, views);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                super.updateAppWidget(id, views);
                AppWidgetHostView hv = WidgetHost.ansichten.get(id);
                if (hv != null) WidgetHost.zeigen(hv, views);
            });
        }
    }

    /** Der Host: fuehrt Buch ueber vergebene Nummern und bekommt die letzte Ansicht jedes Widgets. */
    @Implements(AppWidgetHost.class)
    public static class WidgetHost extends ShadowAppWidgetHost {

        static final Map<Integer, AppWidgetHostView> ansichten = new HashMap<>();
        private static final Set<Integer> vergeben = new LinkedHashSet<>();
        private static int naechste = 1;

        @Resetter
        public static void zuruecksetzen() {
            ansichten.clear();
            vergeben.clear();
            naechste = 1;
        }

        /** Die vergebenen und nicht freigegebenen Nummern. */
        public static List<Integer> nummern() {
            return new ArrayList<>(vergeben);
        }

        @Implementation
        @Override
        protected int allocateAppWidgetId() {
            vergeben.add(naechste);
            return naechste++;
        }

        /** Gibt die Nummer frei; war es das letzte Widget seines Anbieters, erfaehrt der es auch. */
        @Implementation
        protected void deleteAppWidgetId(int id) {
            vergeben.remove(id);
            ansichten.remove(id);
            Application app = RuntimeEnvironment.getApplication();
            AppWidgetManager awm = AppWidgetManager.getInstance(app);
            Map<Integer, Object> infos = ReflectionHelpers.getField(Shadow.extract(awm), "widgetInfos");
            Object weg = infos.remove(id);
            if (weg == null) return;
            ComponentName anbieter = ReflectionHelpers.getField(weg, "providerComponent");
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(anbieter)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            if (awm.getAppWidgetIds(anbieter).length == 0) {
                app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(anbieter));
            }
        }

        @Implementation
        @Override
        protected AppWidgetHostView createView(Context c, int id, AppWidgetProviderInfo info) {
            AppWidgetHostView hv = super.createView(c, id, info);
            ansichten.put(id, hv);
            RemoteViews v = WidgetDienst.letzte(id);
            if (v != null) zeigen(hv, v);
            hv.addOnLayoutChangeListener((x, l, o, r, u, al, ao, ar, au) -> {
                RemoteViews letzte = WidgetDienst.letzte(id);
                if (letzte != null && (r - l != ar - al || u - o != au - ao)) hv.post(() -> zeigen(hv, letzte));
            });
            return hv;
        }

        /**
         * Baut die Ansicht auf wie der Host des Systems: von Layouts je Groesse das, das zur Groesse des
         * Widgets passt; aendert sie sich, von neuem (oben). Robolectrics Schatten kennt keine Layouts je Groesse.
         */
        static void zeigen(AppWidgetHostView hv, RemoteViews v) {
            float d = hv.getResources().getDisplayMetrics().density;
            hv.removeAllViews();
            hv.addView(v.apply(hv.getContext(), hv, null, new SizeF(hv.getWidth() / d, hv.getHeight() / d)));
        }
    }
}
