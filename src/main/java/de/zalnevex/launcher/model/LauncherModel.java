/*
 * Holds the launcher's live state: the label-sorted list of launchable activities across all user
 * profiles, and one flat list of grid entries (apps, widgets, shortcuts, folders) spread over
 * desktop pages, the dock and folders. A single background thread queries package data and writes
 * the saved layout, and load and reloadApps post their results back to the main thread before
 * touching the lists. Package callbacks, profile broadcasts and preference changes lead to
 * reloadApps, which reconciles grid entries against what is installed and then notifies listeners.
 * Layout edits end in commit, which compacts pages, schedules a save 300 ms later and reports the
 * layout change; flush writes a pending save at once.
 */
package de.zalnevex.launcher.model;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import de.zalnevex.launcher.R;
import de.zalnevex.launcher.icons.IconCache;
import de.zalnevex.launcher.icons.IconFactory;
import de.zalnevex.launcher.icons.IconPack;
import de.zalnevex.launcher.widget.NachtWidgetHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Die Wahrheit der Oberfläche: installierte Apps (je Profil), das Raster,
 * Widgets, Ordner.
 *
 * <p>Ein Model für Workspace und App-Drawer. Änderungen aus den
 * Paketereignissen fließen zuerst hier ein; die Ansichten werden danach
 * benachrichtigt.
 *
 * <p>Speichern: Änderungen werden zusammengerechnet und nach kurzer Pause am
 * Stück geschrieben, nicht bei jedem Griff.
 */
public final class LauncherModel {

    private static final String TAG = "NllModel";

    /**
     * Process-wide singleton, created lazily by get.
     */
    private static LauncherModel sInstance;

    /**
     * Synchronized so two threads cannot create two models; it keeps the application context, so
     * the instance is not tied to whichever context the first caller passed.
     */
    public static synchronized LauncherModel get(Context c) {
        if (sInstance == null) sInstance = new LauncherModel(c.getApplicationContext());
        return sInstance;
    }

    // ── Grundausstattung ──────────────────────────────────────────────────

    public final Context ctx;
    public final LauncherApps launcherApps;
    public final UserManager userManager;
    public final LauncherPrefs prefs;
    public final IconCache icons = new IconCache();

    /**
     * Load results, reload results and the delayed saves are all posted to the main looper through
     * this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread only, so app queries, layout reads and layout writes run strictly in the order
     * they were submitted; the daemon flag lets the process end without waiting for it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            r -> { Thread t = new Thread(r, "nll-model"); t.setDaemon(true); return t; });

    // ── Zustand ───────────────────────────────────────────────────────────

    public final NachtWidgetHost widgetHost;

    /**
     * Built lazily by factory() and set back to null under the object lock whenever the icon size
     * or an icon preference changes.
     */
    private IconFactory factory;
    /**
     * Starts at 64 dp in pixels (at density 2.75 that is 176 px) until setIconSizePx reports the
     * measured size.
     */
    private int iconSizePx;

    /**
     * Becomes true once the first load has been applied on the main thread; reloads, reflows and
     * commits from package events wait for it.
     */
    private boolean loaded;
    /**
     * Set while the first load runs, so a second load call only queues its callback instead of
     * starting another query.
     */
    private boolean loading;

    /**
     * Always an unmodifiable list, replaced as a whole by setApps.
     */
    private List<AppInfo> apps = Collections.emptyList();
    /**
     * Keyed by AppInfo.key; app() looks entries up with ItemInfo.appKey(component, serial).
     */
    private final Map<String, AppInfo> appsByKey = new HashMap<>();
    /**
     * Every grid entry in one list; the container field says whether an entry sits on the desktop,
     * in the dock or in a folder (the folder's id).
     */
    private final List<ItemInfo> items = new ArrayList<>();
    /**
     * Cache from profile serial number to handle; it is a synchronized map so lookups from
     * different threads do not corrupt it, and profile broadcasts clear it.
     */
    private final Map<Long, UserHandle> users = Collections.synchronizedMap(new HashMap<>());
    /**
     * Next id to hand out; restored from the saved layout, reset to 1 by applyPlan, and saved with
     * the layout so ids stay unique across restarts.
     */
    private long nextId = 1;

    /**
     * Callbacks handed to load while the first load is still running.
     */
    private final List<Runnable> afterLoad = new ArrayList<>();

    private LauncherModel(Context ctx) {
        this.ctx = ctx;
        this.launcherApps = ctx.getSystemService(LauncherApps.class);
        this.userManager = ctx.getSystemService(UserManager.class);
        this.prefs = new LauncherPrefs(ctx);
        // The store field is declared further down; being final, it still has to be assigned here.
        this.store = new LayoutStore(ctx);
        this.widgetHost = new NachtWidgetHost(ctx);
        // 64 dp converted to pixels.
        this.iconSizePx = Math.round(64 * ctx.getResources().getDisplayMetrics().density);

        // Paketereignisse kommen als Callback des LauncherApps.
        launcherApps.registerCallback(packageCallback, main);
        // Schalteränderungen beobachten.
        prefs.raw().registerOnSharedPreferenceChangeListener(prefListener);
        // Profiländerungen kommen nicht über das Paket-Callback.
        IntentFilter uf = new IntentFilter();
        // Profile changes are not reported through the package callback, so these broadcasts are
        // handled separately.
        uf.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        uf.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        uf.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
        uf.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
        uf.addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED);
        BroadcastReceiver ur = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Cached serial-to-handle entries may no longer match the current profiles, so the
                // cache is dropped before the app list is fetched again.
                users.clear();
                reloadApps(null);
            }
        };
        // From API 33 the receiver is registered as not exported, so only system broadcasts and
        // this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(ur, uf, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(ur, uf);
        }
    }

    // ── Zuhörer ───────────────────────────────────────────────────────────

    public interface Listener {
        /** Die Appliste hat sich geändert (installiert, entfernt, Label). */
        void onAppsChanged();
        /** Das Raster hat sich geändert. */
        void onLayoutChanged();
        /** Das Aussehen hat sich geändert: Beschriftung, Rastermaß, Symbolquelle. */
        void onLookChanged();
    }

    /**
     * Notified in registration order; addListener ignores a listener that is already registered.
     */
    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    private void notifyApps() {
        // Each notify loops over a copy, so a listener may add or remove listeners inside its
        // callback without a ConcurrentModificationException.
        for (Listener l : new ArrayList<>(listeners)) l.onAppsChanged();
    }
    private void notifyLayout() {
        for (Listener l : new ArrayList<>(listeners)) l.onLayoutChanged();
    }
    private void notifyLook() {
        for (Listener l : new ArrayList<>(listeners)) l.onLookChanged();
    }

    public boolean isLoaded() { return loaded; }

    // ── Laden ─────────────────────────────────────────────────────────────

    /**
     * Lädt beim ersten Mal Apps und Raster. Der Rückruf läuft sofort, wenn
     * schon geladen ist, sonst nach dem Laden.
     */
    public void load(Runnable afterLoad) {
        // Once loaded, the callback runs at once on the calling thread.
        if (loaded) {
            if (afterLoad != null) afterLoad.run();
            return;
        }
        // The callback is queued before the loading check, so callers arriving during a running
        // load are still called when it ends.
        if (afterLoad != null) this.afterLoad.add(afterLoad);
        if (loading) return;
        loading = true;

        // The app query and the layout read run on the worker; a default plan is built only when
        // no saved layout exists.
        worker.execute(() -> {
            List<AppInfo> list = queryApps();
            LayoutCodec.Layout saved = store.read();
            List<Object[]> plan = (saved == null) ? planDefault(list) : null;
            // Everything that changes apps and items happens inside this main-thread post.
            main.post(() -> {
                setApps(list);
                if (saved != null) {
                    items.clear();
                    items.addAll(saved.items);
                    nextId = saved.nextId;
                    // Fixes entries whose apps changed or disappeared while the launcher was not
                    // running.
                    reconcile();
                    // A layout saved with other grid dimensions is reflowed to the current column
                    // and row counts.
                    if (saved.cols != prefs.cols() || saved.rows != prefs.rows()) {
                        Reflow.apply(items, prefs.cols(), prefs.rows());
                    }
                } else {
                    applyPlan(plan);
                }
                compactPages();
                // Set before the queued callbacks run, so a callback that calls load again runs
                // immediately instead of being queued.
                loaded = true;
                loading = false;
                // Saves the reconciled or freshly planned layout, so the default plan is stored on
                // first start.
                scheduleSave();
                // Copied and cleared before running, so the queue is empty even if a callback
                // throws partway through the others.
                List<Runnable> cbs = new ArrayList<>(this.afterLoad);
                this.afterLoad.clear();
                for (Runnable r : cbs) r.run();
                notifyApps();
                notifyLayout();
            });
        });
    }

    /** Liest alle Apps aller Profile, nach Name sortiert. */
    private List<AppInfo> queryApps() {
        List<AppInfo> out = new ArrayList<>();
        // Apps from any other profile are flagged when their AppInfo is built.
        UserHandle mine = Process.myUserHandle();
        for (UserHandle u : userManager.getUserProfiles()) {
            long serial = userManager.getSerialNumberForUser(u);
            try {
                // A null package lists every launchable activity of that profile.
                for (LauncherActivityInfo lai : launcherApps.getActivityList(null, u)) {
                    out.add(new AppInfo(lai, serial, !u.equals(mine)));
                }
            } catch (SecurityException se) {
                Log.w(TAG, "Profil nicht lesbar", se);
            }
        }
        // The label sort makes "first app of a package" in reconcile and planDefault mean first by
        // label.
        Search.sortByLabel(out, a -> a.label);
        return out;
    }

    private void setApps(List<AppInfo> list) {
        // Callers of apps() get a read-only view and cannot change the model's list.
        apps = Collections.unmodifiableList(list);
        appsByKey.clear();
        for (AppInfo a : list) appsByKey.put(a.key, a);
    }

    /**
     * Holt die App-Liste neu und gleicht den Raster-Bestand ab. Wird von den
     * Paketereignissen getrieben.
     */
    public void reloadApps(Consumer<List<AppInfo>> onApps) {
        // Queries on the worker, then applies the new list on the main thread.
        worker.execute(() -> {
            List<AppInfo> list = queryApps();
            main.post(() -> {
                // Old keys are captured before setApps replaces the map: old {A, B} and new {A, B,
                // C} gives added [C].
                Set<String> old = new HashSet<>(appsByKey.keySet());
                setApps(list);
                List<AppInfo> added = new ArrayList<>();
                for (AppInfo a : list) if (!old.contains(a.key)) added.add(a);
                // Before the first load finishes, only the app list is replaced; reconcile, the
                // callback, notifications and the save are all skipped.
                if (loaded) {
                    boolean changed = reconcile();
                    if (onApps != null) onApps.accept(added);
                    notifyApps();
                    // Gespeichert wird nur, wenn der Abgleich etwas geändert hat.
                    if (changed) commit();
                }
            });
        });
    }

    public List<AppInfo> apps() { return apps; }

    public AppInfo app(String component, long userSerial) {
        return appsByKey.get(ItemInfo.appKey(component, userSerial));
    }

    /**
     * A handle found for a serial is cached; a null result is not, so a later call asks the
     * UserManager again.
     */
    public UserHandle userFor(long serial) {
        UserHandle u = users.get(serial);
        if (u == null) {
            u = userManager.getUserForSerialNumber(serial);
            if (u != null) users.put(serial, u);
        }
        return u;
    }

    /**
     * Serial number of the profile this process runs in; planDefault and placeNewApps use it to
     * keep to the own profile.
     */
    public long mySerial() {
        return userManager.getSerialNumberForUser(Process.myUserHandle());
    }

    // ── Abgleich ──────────────────────────────────────────────────────────

    /**
     * Gleicht die App-Symbole mit dem ab, was installiert ist. Symbole, deren
     * Paket noch eine andere startbare Activity hat, werden umgehängt; nur
     * sicher deinstallierte Apps verlieren ihr Symbol.
     *
     * @return ob irgendetwas geändert wurde
     */
    private boolean reconcile() {
        // Runs on the main thread after apps and appsByKey have been replaced.
        boolean changed = false;
        // Iterates over a copy because removeInternal takes entries out of items.
        for (ItemInfo item : new ArrayList<>(items)) {
            if (item.type != ItemInfo.TYPE_APP) continue;
            // Component and profile still match a launchable activity, so the entry needs nothing.
            if (appsByKey.containsKey(ItemInfo.appKey(item.component, item.userSerial))) continue;

            // Gleiches Paket, andere Activity: den Zeiger still heilen.
            AppInfo p = null;
            // Takes the first activity by label of the same package in the same profile, for
            // example after an app renamed its launcher activity.
            for (AppInfo a : apps) {
                if (a.userSerial == item.userSerial
                        && a.packageName().equals(item.packageName)) { p = a; break; }
            }
            if (p != null) {
                item.component = p.componentString;
                changed = true;
                continue;
            }
            // The package is still installed but has no launchable activity, so the entry stays
            // and loadItemIcon shows a dimmed placeholder for it.
            if (isInstalled(item.packageName, item.userSerial)) continue;

            // Removes the entry; if it is a folder, its children go with it, and a widget releases
            // its id.
            removeInternal(item);
            changed = true;
        }
        return changed;
    }

    /** true = bestätigt installiert. Im Zweifel: behalten (niemand verliert grundlos eine App). */
    private boolean isInstalled(String pkg, long userSerial) {
        // An unknown profile or a null package counts as not installed.
        UserHandle u = userFor(userSerial);
        if (u == null || pkg == null) return false;
        try {
            // Throws NameNotFoundException when the package is not installed for that profile.
            launcherApps.getApplicationInfo(pkg, 0, u);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            // Any other failure counts as installed, so reconcile keeps the entry.
            return true;
        }
    }

    // ── Voreinstellung ────────────────────────────────────────────────────

    /**
     * Die Vorbelegung: Telefon, Nachrichten, Browser, Galerie, Kamera in der
     * ersten Liste; Kalender, Karten, Mail, Store, Einstellungen, Zalnevex,
     * Kontakte und Musik in der zweiten. Android liefert Klassen, keine Namen;
     * genau darum wird hier aufgelöst. Was nicht da ist, bleibt leer.
     */
    private List<Object[]> planDefault(List<AppInfo> all) {
        // Runs on the worker during load and resetLayout.
        PackageManager pm = ctx.getPackageManager();
        long mine = mySerial();
        // Nur Apps des eigenen Profils werden vorgeschlagen.
        Map<String, AppInfo> byPkg = new HashMap<>();
        for (AppInfo a : all) {
            // Only own-profile apps are considered; with the list sorted by label, each package
            // maps to its first activity by label.
            if (a.userSerial == mine && !byPkg.containsKey(a.packageName())) {
                byPkg.put(a.packageName(), a);
            }
        }

        // Zu jeder Klasse zählt zuerst die Vorgewählte, sonst eine System-App.
        List<String> dock = new ArrayList<>();
        // Slots keep a fixed order; a slot with nothing resolved holds null, and applyPlan later
        // skips it.
        dock.add(resolveKey(pm, byPkg, new Intent(Intent.ACTION_DIAL)));
        dock.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_MESSAGING)));
        // A plain https view intent is what resolves the browser.
        dock.add(resolveKey(pm, byPkg, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://"))));
        dock.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_GALLERY)));
        dock.add(resolveKey(pm, byPkg, new Intent(
                android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)));

        List<String> others = new ArrayList<>();
        others.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_CALENDAR)));
        others.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_MAPS)));
        others.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_EMAIL)));
        others.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_MARKET)));
        others.add(resolveKey(pm, byPkg, new Intent(
                android.provider.Settings.ACTION_SETTINGS)));
        // Zalnevex selbst.
        AppInfo self = byPkg.get(ctx.getPackageName());
        // The launcher's own entry, or null when it has no launchable activity in this profile.
        others.add(self == null ? null : self.key);
        others.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_CONTACTS)));
        others.add(resolveKey(pm, byPkg, category(Intent.CATEGORY_APP_MUSIC)));
        // Each plan entry is an Object array of app key, container, cell x and cell y, read in
        // that order by applyPlan.
        return DefaultLayoutPlanner.plan(dock, others, LauncherPrefs.DOCK_COLS,
                prefs.cols(), prefs.rows());
    }

    /**
     * MAIN intent with one category; this is how app categories such as gallery or maps are
     * resolved.
     */
    private static Intent category(String cat) {
        return new Intent(Intent.ACTION_MAIN).addCategory(cat);
    }

    /**
     * Löst einen Intent zum Schlüssel einer App auf: zuerst die Vorgewählte,
     * sonst eine System-App, sonst die erste passende.
     */
    private static String resolveKey(PackageManager pm, Map<String, AppInfo> byPkg, Intent i) {
        try {
            String pkg = null;
            // When no default app is chosen, resolveActivity returns the system chooser (package
            // "android" or a ResolverActivity); those are rejected, so only a real default that is
            // also an own-profile launchable app counts.
            ResolveInfo ri = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null
                    && !"android".equals(ri.activityInfo.packageName)
                    && !ri.activityInfo.name.endsWith("ResolverActivity")
                    && byPkg.containsKey(ri.activityInfo.packageName)) {
                pkg = ri.activityInfo.packageName;
            }
            if (pkg == null) {
                // Fallback: the first matching app is kept unless a system app appears, which wins
                // and ends the scan; matches [X, system Y, Z] give Y, and [X, Z] give X.
                for (ResolveInfo r : pm.queryIntentActivities(
                        i, PackageManager.MATCH_DEFAULT_ONLY)) {
                    if (r.activityInfo == null
                            || !byPkg.containsKey(r.activityInfo.packageName)) continue;
                    boolean sys = (r.activityInfo.applicationInfo.flags
                            & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
                    if (pkg == null || sys) pkg = r.activityInfo.packageName;
                    if (sys) break;
                }
            }
            // Maps the package back to the app key chosen in byPkg.
            AppInfo a = (pkg == null) ? null : byPkg.get(pkg);
            return a == null ? null : a.key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the whole grid, including widgets and folders, with the plan's app entries.
     */
    private void applyPlan(List<Object[]> plan) {
        items.clear();
        nextId = 1;
        // A null plan leaves an empty grid with ids starting again at 1.
        if (plan == null) return;
        for (Object[] p : plan) {
            // Plan entries whose key is null or not in the current app list are skipped.
            AppInfo a = appsByKey.get((String) p[0]);
            if (a == null) continue;
            ItemInfo it = createAppItem(a);
            it.container = (long) p[1];
            // All planned entries go on the first desktop page.
            it.screen = 0;
            it.cellX = (int) p[2];
            it.cellY = (int) p[3];
            items.add(it);
        }
    }

    /** „Raster zurücksetzen": ersetzt das Raster durch die Vorbelegung. */
    public void resetLayout() {
        // Widget-Nummern werden freigegeben, angepinnte Verknüpfungen gelöst.
        for (ItemInfo it : new ArrayList<>(items)) {
            // Widget ids are given back to the host before applyPlan drops the widget entries.
            if (it.type == ItemInfo.TYPE_WIDGET) {
                widgetHost.deleteAppWidgetId(it.appWidgetId);
            }
        }
        // Shortcut entries are removed at once and their pins released before the new plan
        // replaces the rest.
        unpinAllShortcuts();
        // The plan is built on the worker from a copy of the app list; the grid is replaced and
        // saved back on the main thread.
        worker.execute(() -> {
            List<Object[]> plan = planDefault(new ArrayList<>(apps));
            main.post(() -> { applyPlan(plan); commit(); });
        });
    }

    // ── Bestand auf dem Raster ────────────────────────────────────────────

    public List<ItemInfo> items() { return Collections.unmodifiableList(items); }

    /**
     * Linear scan over all entries; null when no entry has that id.
     */
    public ItemInfo findById(long id) {
        for (ItemInfo it : items) if (it.id == id) return it;
        return null;
    }

    /** Alle Einträge eines Behälters; auf dem Raster nur die der angegebenen Seite. */
    public List<ItemInfo> itemsIn(long container, int screen) {
        List<ItemInfo> out = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.container != container) continue;
            // Screen numbers only matter on the desktop; dock and folder queries ignore them.
            if (container == ItemInfo.CONTAINER_DESKTOP && it.screen != screen) continue;
            out.add(it);
        }
        return out;
    }

    /**
     * Children are the entries whose container equals the folder's id, ordered by rank.
     */
    public List<ItemInfo> folderChildren(long folderId) {
        List<ItemInfo> out = new ArrayList<>();
        for (ItemInfo it : items) if (it.container == folderId) out.add(it);
        out.sort(Comparator.comparingInt(a -> a.rank));
        return out;
    }

    /** Seitenzahl nach Bestand (es gibt immer mindestens eine). */
    public int pageCount() {
        // One more than the highest desktop screen index, at least 1: entries on screens 0 and 3
        // give 4.
        int n = 1;
        for (ItemInfo it : items) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP) n = Math.max(n, it.screen + 1);
        }
        return n;
    }

    /** Belegungskarte einer Seite samt Ausschlüssen. */
    public GridOccupancy occupancy(long container, int screen, ItemInfo exceptItem) {
        // The dock is a single row DOCK_COLS wide; every other container uses the current grid
        // size.
        GridOccupancy go = container == ItemInfo.CONTAINER_DOCK
                ? new GridOccupancy(LauncherPrefs.DOCK_COLS, 1)
                : new GridOccupancy(prefs.cols(), prefs.rows());
        for (ItemInfo it : itemsIn(container, screen)) {
            // Leaving out the item being moved stops its own cells from blocking its new position.
            if (exceptItem != null && it.id == exceptItem.id) continue;
            go.mark(it.cellX, it.cellY, it.spanX, it.spanY, true);
        }
        return go;
    }

    /** Freie Stelle suchen: vom Start weg durch alle Seiten, zuletzt an eine neue. */
    public int[] findSpot(int spanX, int spanY, int startPage) {
        // Searches pages starting at startPage and wrapping around; startPage must not be
        // negative, or the modulo gives a negative page.
        int pages = pageCount();
        for (int i = 0; i < pages; i++) {
            // With 3 pages and startPage 2 the order is 2, 0, 1.
            int p = (startPage + i) % pages;
            int[] cell = occupancy(ItemInfo.CONTAINER_DESKTOP, p, null).findFree(spanX, spanY);
            // When no existing page has room, the result is a new page at index pages, cell 0,0.
            if (cell != null) return new int[]{p, cell[0], cell[1]};
        }
        // Neue Seite am Ende.
        return new int[]{pages, 0, 0};
    }

    // ── Einträge anlegen ──────────────────────────────────────────────────

    public ItemInfo createAppItem(AppInfo app) {
        // Takes an id but does not add the entry to items; the caller sets its position and adds
        // it.
        ItemInfo it = new ItemInfo();
        it.id = nextId++;
        it.type = ItemInfo.TYPE_APP;
        it.component = app.componentString;
        it.packageName = app.packageName();
        it.userSerial = app.userSerial;
        return it;
    }

    /**
     * Built like createAppItem but also stores the widget id and span; the provider is stored as
     * package/class.
     */
    public ItemInfo createWidgetItem(int widgetId, ComponentName provider, long userSerial,
                                     int spanX, int spanY) {
        ItemInfo it = new ItemInfo();
        it.id = nextId++;
        it.type = ItemInfo.TYPE_WIDGET;
        it.appWidgetId = widgetId;
        it.component = provider.getPackageName() + '/' + provider.getClassName();
        it.packageName = provider.getPackageName();
        it.userSerial = userSerial;
        it.spanX = spanX;
        it.spanY = spanY;
        return it;
    }

    /**
     * Shortcut entries have no component; the serial comes from the shortcut's own user handle,
     * and the short label becomes the title.
     */
    public ItemInfo createShortcutItem(ShortcutInfo si) {
        ItemInfo it = new ItemInfo();
        it.id = nextId++;
        it.type = ItemInfo.TYPE_SHORTCUT;
        it.packageName = si.getPackage();
        it.shortcutId = si.getId();
        it.userSerial = userManager.getSerialNumberForUser(si.getUserHandle());
        CharSequence label = si.getShortLabel();
        it.title = label == null ? null : label.toString();
        return it;
    }

    /** Trägt einen Eintrag ein (Ziel über Container/Zelle des ItemInfo). */
    public void add(ItemInfo item) {
        // Entries without an id get a fresh one; an entry whose id is already in the list is not
        // added twice, which lets move and addToFolder call this for entries already on the grid.
        if (item.id <= 0) item.id = nextId++;
        if (findById(item.id) == null) items.add(item);
    }

    // ── Umziehen / Entfernen ──────────────────────────────────────────────

    public void move(ItemInfo item, long container, int screen, int cellX, int cellY) {
        // The old container is read before it is overwritten, so the folder the entry left can be
        // cleaned up.
        long old = item.container;
        item.container = container;
        // Screen only means something on the desktop, so it is 0 everywhere else.
        item.screen = container == ItemInfo.CONTAINER_DESKTOP ? screen : 0;
        item.cellX = cellX;
        item.cellY = cellY;
        add(item);
        // Only a non-negative old container is passed on; cleanupFolder looks it up as a folder id
        // and ignores ids that are not on the grid.
        if (old >= 0 && old != container) cleanupFolder(old);
    }

    /** Legt aus zwei Einträgen an gleicher Stelle einen Ordner an und ordnet beide ein. */
    public ItemInfo createFolder(ItemInfo a, ItemInfo b) {
        // The folder takes a's place; a and b become its children with ranks 0 and 1.
        ItemInfo folder = new ItemInfo();
        folder.id = nextId++;
        folder.type = ItemInfo.TYPE_FOLDER;
        folder.container = a.container;
        folder.screen = a.screen;
        folder.cellX = a.cellX;
        folder.cellY = a.cellY;
        // Default title from the app's string resources.
        folder.title = ctx.getString(R.string.nll_folder_default);
        items.add(folder);
        long bOld = b.container;
        a.container = folder.id;
        a.rank = 0;
        a.screen = 0;
        b.container = folder.id;
        b.rank = 1;
        b.screen = 0;
        // Only b passes through add; a keeps whatever list membership it already has.
        add(b);
        // If b came out of another folder, that folder may now be empty or down to one child.
        if (bOld >= 0 && bOld != folder.id) cleanupFolder(bOld);
        return folder;
    }

    public void addToFolder(ItemInfo folder, ItemInfo item) {
        long old = item.container;
        int rank = 0;
        // New rank is one past the highest existing rank: ranks 0, 1 and 4 give 5; an empty folder
        // gives 0.
        for (ItemInfo c : folderChildren(folder.id)) rank = Math.max(rank, c.rank + 1);
        item.container = folder.id;
        item.rank = rank;
        item.screen = 0;
        add(item);
        if (old >= 0 && old != folder.id) cleanupFolder(old);
    }

    /** Wirft einen Eintrag weg und gleicht bei Verknüpfungen die Anpinnungen ab. */
    public void remove(ItemInfo item) {
        // The container is read first because removal is followed by cleanup of the folder the
        // entry sat in.
        long old = item.container;
        removeInternal(item);
        if (old >= 0) cleanupFolder(old);
        if (item.type == ItemInfo.TYPE_SHORTCUT) {
            // Re-pins the package's remaining shortcut ids, so the removed shortcut is no longer
            // pinned.
            syncPinnedShortcuts(item.packageName, item.userSerial);
        }
    }

    /**
     * Removes without folder cleanup or shortcut syncing; callers that need those do them
     * afterwards.
     */
    private void removeInternal(ItemInfo item) {
        items.remove(item);
        if (item.type == ItemInfo.TYPE_FOLDER) {
            // Children still carry the folder's id as container, so folderChildren finds them
            // after the folder itself is gone.
            for (ItemInfo c : folderChildren(item.id)) items.remove(c);
        }
        if (item.type == ItemInfo.TYPE_WIDGET && item.appWidgetId >= 0) {
            // Failures while releasing the widget id are ignored, so the entry is removed either
            // way.
            try { widgetHost.deleteAppWidgetId(item.appWidgetId); } catch (Exception ignored) {}
        }
    }

    /** Räumt einen Ordner, der leer oder einzeln geworden ist, auf. */
    private void cleanupFolder(long folderId) {
        // Ids that are not on the grid, such as dock or desktop constants, return here with no
        // effect.
        ItemInfo folder = findById(folderId);
        if (folder == null) return;
        List<ItemInfo> kids = folderChildren(folderId);
        if (kids.isEmpty()) {
            items.remove(folder);
        } else if (kids.size() == 1) {
            // A single remaining child takes over the folder's container, screen and cell and
            // keeps its rank.
            ItemInfo only = kids.get(0);
            only.container = folder.container;
            only.screen = folder.screen;
            only.cellX = folder.cellX;
            only.cellY = folder.cellY;
            items.remove(folder);
        }
    }

    /** Setzt die Reihenfolge eines Ordners neu. */
    public void reorderFolder(long folderId, List<ItemInfo> ordered) {
        // Ranks follow list order: the first entry gets 0, the next 1, and so on.
        for (int i = 0; i < ordered.size(); i++) ordered.get(i).rank = i;
    }

    // ── Seiten ────────────────────────────────────────────────────────────

    /** Schließt Lücken unter den Bildschirmen: keine leeren Seiten zwischen belegten. */
    public void compactPages() {
        // Builds a table from old page index to new page index and applies it to every desktop
        // entry.
        int n = pageCount();
        int[] map = new int[n];
        boolean[] used = new boolean[n];
        for (ItemInfo it : items) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP) used[it.screen] = true;
        }
        int next = 0;
        for (int i = 0; i < n; i++) {
            // Each page maps to the number of kept pages before it; with used pages [yes, no, no,
            // yes], page 3 becomes 1.
            map[i] = next;
            // Page 0 always counts as kept, so an empty first page stays and later pages move down
            // to page 1 and up.
            if (used[i] || i == 0) next++;
        }
        for (ItemInfo it : items) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP) it.screen = map[it.screen];
        }
    }

    // ── Neuankömmlinge ────────────────────────────────────────────────────

    /** Setzt neue Apps des eigenen Profils an eine freie Stelle. */
    public void placeNewApps(List<AppInfo> added) {
        // Does nothing when the add-new-apps preference is off or nothing was added.
        if (!prefs.addNewApps() || added.isEmpty()) return;
        long mine = mySerial();
        // Schon vorhandene Apps nicht doppelt eintragen; der Schlüssel ist
        // Paket und Profil.
        Set<String> present = new HashSet<>();
        // Presence is checked by package and profile, so any activity of a package already on the
        // grid counts.
        for (ItemInfo it : items) {
            if (it.type == ItemInfo.TYPE_APP)
                present.add(it.packageName + '#' + it.userSerial);
        }
        boolean addedAny = false;
        for (AppInfo a : added) {
            if (a.userSerial != mine) continue;
            if (present.contains(a.packageName() + '#' + a.userSerial)) continue;
            // The launcher itself is never placed on its own grid.
            if (a.packageName().equals(ctx.getPackageName())) continue;
            addedAny = true;
            // Each search starts at page 0 and sees the entries added in earlier rounds, so two
            // new apps never get the same cell.
            int[] spot = findSpot(1, 1, 0);
            ItemInfo it = createAppItem(a);
            it.screen = spot[0];
            it.cellX = spot[1];
            it.cellY = spot[2];
            items.add(it);
            // Stops a second activity of the same package from being placed in the same pass.
            present.add(a.packageName() + '#' + a.userSerial);
        }
        if (addedAny) commit();
    }

    // ── Dauer-Verknüpfungen ───────────────────────────────────────────────

    /** Nimmt eine angepinnte Verknüpfung auf das Raster. */
    public void addPinnedShortcut(ShortcutInfo si) {
        // Wrapped in load, so a shortcut pinned before the model is ready is placed once loading
        // ends.
        load(() -> {
            ItemInfo it = createShortcutItem(si);
            int[] spot = findSpot(1, 1, 0);
            it.screen = spot[0];
            it.cellX = spot[1];
            it.cellY = spot[2];
            items.add(it);
            commit();
        });
    }

    /** Gleicht die angepinnten Verknüpfungen eines Pakets mit dem Raster ab. */
    public void syncPinnedShortcuts(String pkg, long userSerial) {
        // Builds the full list of this package's shortcut ids still on the grid; pinShortcuts
        // replaces the pinned set with that list, so an empty list unpins them all.
        UserHandle u = userFor(userSerial);
        if (u == null || pkg == null) return;
        List<String> ids = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.type == ItemInfo.TYPE_SHORTCUT
                    && pkg.equals(it.packageName)
                    && it.userSerial == userSerial) {
                ids.add(it.shortcutId);
            }
        }
        try {
            launcherApps.pinShortcuts(pkg, ids, u);
        } catch (Exception e) {
            // Failures are only logged; the grid stays as it is.
            Log.w(TAG, "pinShortcuts nicht erlaubt (kein Standard-Startbildschirm?)", e);
        }
    }

    /**
     * Removes every shortcut entry, then syncs pins once per package and profile pair, which
     * unpins all of them.
     */
    private void unpinAllShortcuts() {
        Set<String> done = new HashSet<>();
        List<ItemInfo> remove = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.type == ItemInfo.TYPE_SHORTCUT) remove.add(it);
        }
        items.removeAll(remove);
        for (ItemInfo it : remove) {
            if (done.add(it.packageName + '#' + it.userSerial)) {
                syncPinnedShortcuts(it.packageName, it.userSerial);
            }
        }
    }

    // ── Speichern ─────────────────────────────────────────────────────────

    /** Verdichtet die Seiten, plant das Speichern nach kurzer Pause und meldet das Raster. */
    public void commit() {
        // The order matters: pages are compacted before the snapshot for saving and before
        // listeners read the layout.
        compactPages();
        scheduleSave();
        notifyLayout();
    }

    private final LayoutStore store;
    /**
     * A single instance, so removeCallbacks in scheduleSave and flush can find the pending post.
     */
    private final Runnable saveRunnable = this::saveNow;

    private void scheduleSave() {
        // Each call restarts the 300 ms delay: three commits 100 ms apart lead to one save 300 ms
        // after the last.
        main.removeCallbacks(saveRunnable);
        main.postDelayed(saveRunnable, 300);
    }

    private void saveNow() {
        // The snapshot is taken on the main thread from copies, so the worker encodes fixed data
        // while the grid keeps changing.
        LayoutCodec.Layout l = new LayoutCodec.Layout();
        l.cols = prefs.cols();
        l.rows = prefs.rows();
        l.nextId = nextId;
        for (ItemInfo it : items) l.items.add(it.copy());
        worker.execute(() -> {
            try {
                // Encoding and write failures are logged; the layout in memory is unaffected.
                store.write(LayoutCodec.encode(l));
            } catch (Exception e) {
                Log.w(TAG, "Kodieren fehlgeschlagen", e);
            }
        });
    }

    /** Schreibt eine anstehende Speicherung sofort. */
    public void flush() {
        // Writes only when a save is actually pending, and cancels the delayed one so it does not
        // run a second time.
        if (main.hasCallbacks(saveRunnable)) {
            main.removeCallbacks(saveRunnable);
            saveNow();
        }
    }

    // ── Bilder ────────────────────────────────────────────────────────────

    /** Nennt die Größe, die die Ansicht gemessen hat; verwirft bei Änderung alle Bilder. */
    public void setIconSizePx(int px) {
        // Zero, negative or unchanged sizes leave the factory and cached icons alone.
        if (px <= 0 || px == iconSizePx) return;
        iconSizePx = px;
        // Cleared under the same lock that factory() holds, so no half-built factory is handed
        // out.
        synchronized (this) { factory = null; }
        // Cached bitmaps were drawn at the old size.
        icons.clear();
    }

    /**
     * Lazily built with the current icon size; an icon pack is loaded only when the launcher's own
     * icon style is on.
     */
    public synchronized IconFactory factory() {
        if (factory == null) {
            boolean zalnevex = prefs.zalnevexIcons();
            IconPack pack = zalnevex ? IconPack.load(ctx, prefs.iconPack()) : null;
            factory = new IconFactory(ctx, pack, zalnevex, iconSizePx);
        }
        return factory;
    }

    /** Lädt (und merkt) das Bild einer App. */
    public void loadAppIcon(AppInfo app, Consumer<Bitmap> setter) {
        // Cache key is "a:" plus the app key; invalidatePackage removes entries by the string ':'
        // + package + '/'.
        icons.load("a:" + app.key, () -> factory().forApp(app.info), setter);
    }

    /** Lädt (und merkt) das Tastenbild des Schubladen-Knopfs. */
    public void loadTray(Consumer<Bitmap> setter) {
        icons.load("tray", () -> factory().tray(), setter);
    }

    /** Tastenbild eines Eintrags: App-Symbol, Verknüpfung oder gedämpfter Platzhalter. */
    public void loadItemIcon(ItemInfo item, Consumer<Bitmap> setter) {
        // App entries whose app is missing get a dimmed tray image, cached under the component.
        if (item.type == ItemInfo.TYPE_APP) {
            AppInfo app = app(item.component, item.userSerial);
            if (app != null) { loadAppIcon(app, setter); return; }
            // Fehlende App: gedämpfter Platzhalter.
            icons.load("x:" + item.component, () -> {
                // The placeholder is the tray image passed through disabled().
                IconFactory f = factory();
                return f.disabled(f.tray());
            }, setter);
            return;
        }
        if (item.type == ItemInfo.TYPE_SHORTCUT) {
            final String pkg = item.packageName;
            final String sid = item.shortcutId;
            final long serial = item.userSerial;
            // The key begins with "s:" + package + "/", the string onShortcutsChanged passes to
            // icons.invalidate for that package.
            icons.load("s:" + pkg + '/' + sid + '#' + serial, () -> {
                // The shortcut is queried inside the loader, so the icon reflects the shortcut's
                // current state when it is built.
                ShortcutInfo si = queryShortcut(pkg, sid, serial);
                IconFactory f = factory();
                if (si == null) {
                    // Verknüpfung weg: gedämpfter Platzhalter.
                    return f.disabled(f.tray());
                }
                return f.forShortcut(launcherApps, si);
            }, setter);
        }
    }

    /** Liest eine Verknüpfung immer frisch (sie ist vergänglich). Null = weg. */
    public ShortcutInfo queryShortcut(String pkg, String sid, long userSerial) {
        // Null when the profile is unknown, the shortcut permission is missing, the query fails or
        // nothing matches.
        UserHandle u = userFor(userSerial);
        if (u == null || !hasShortcutPermission()) return null;
        try {
            LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
            q.setPackage(pkg);
            q.setShortcutIds(Collections.singletonList(sid));
            // Dynamic, pinned and manifest shortcuts all match, so a pinned shortcut the app no
            // longer publishes is still found.
            q.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
            List<ShortcutInfo> r = launcherApps.getShortcuts(q, u);
            if (r != null && !r.isEmpty()) return r.get(0);
        } catch (Exception ignored) {}
        return null;
    }

    /** Bis zu vier aktive Verknüpfungen einer App, Manifest-Verknüpfungen zuerst. */
    public List<ShortcutInfo> shortcutsFor(AppInfo app) {
        // Empty list when the permission is missing or the query throws.
        if (!hasShortcutPermission()) return Collections.emptyList();
        try {
            LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
            q.setPackage(app.packageName());
            q.setActivity(app.component);
            // Pinned-only shortcuts are not matched here; only what the app itself publishes for
            // this activity.
            q.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
            List<ShortcutInfo> r = launcherApps.getShortcuts(q, app.user);
            if (r == null) return Collections.emptyList();
            List<ShortcutInfo> out = new ArrayList<>();
            // Disabled shortcuts are dropped before sorting.
            for (ShortcutInfo s : r) if (s.isEnabled()) out.add(s);
            // Manifest shortcuts come first, then each group by rank: dynamic rank 0 and manifest
            // rank 2 give the manifest one first.
            out.sort(Comparator
                    .<ShortcutInfo>comparingInt(s -> s.isDeclaredInManifest() ? 0 : 1)
                    .thenComparingInt(ShortcutInfo::getRank));
            // A view of the first four entries of the sorted list.
            return out.size() > 4 ? out.subList(0, 4) : out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public boolean hasShortcutPermission() {
        try {
            // Any exception counts as no permission.
            return launcherApps.hasShortcutHostPermission();
        } catch (Exception e) {
            return false;
        }
    }

    // ── Schalter & Paketereignisse ────────────────────────────────────────

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (p, key) -> onPrefChanged(key);

    /**
     * Icon style or pack drop the factory and cached icons; labels only need a redraw; grid size
     * reflows the entries.
     */
    private void onPrefChanged(String key) {
        if (LauncherPrefs.KEY_ICON_STYLE.equals(key) || LauncherPrefs.KEY_ICON_PACK.equals(key)) {
            synchronized (this) { factory = null; }
            icons.clear();
            notifyLook();
        } else if (LauncherPrefs.KEY_LABELS.equals(key)) {
            notifyLook();
        } else if (LauncherPrefs.KEY_COLS.equals(key) || LauncherPrefs.KEY_ROWS.equals(key)) {
            // Before loading, a new grid size is ignored here; load reflows the saved layout
            // against the current size itself.
            if (loaded) {
                Reflow.apply(items, prefs.cols(), prefs.rows());
                commit();
                notifyLook();
            }
        }
    }

    /**
     * Registered with the main handler, so these callbacks run on the main thread alongside the
     * other grid changes.
     */
    private final LauncherApps.Callback packageCallback = new LauncherApps.Callback() {
        @Override public void onPackageRemoved(String pkg, UserHandle user) {
            // Cached icons of the package are dropped before anything is redrawn.
            invalidatePackage(pkg);
            // Entries are matched by package and by the profile serial of the reported user.
            long serial = userManager.getSerialNumberForUser(user);
            boolean any = false;
            for (ItemInfo it : new ArrayList<>(items)) {
                if (!pkg.equals(it.packageName)) continue;
                if (it.userSerial != serial) continue;
                // Schon mit einem Ordner zusammen ausgeräumt.
                if (!items.contains(it)) continue;
                long old = it.container;
                removeInternal(it);
                // Only entries that were inside a folder get folder cleanup.
                if (old >= 0) cleanupFolder(old);
                any = true;
            }
            // Removals made before loading ends are not saved from here.
            if (any && loaded) commit();
            // Reloading afterwards also lets reconcile catch entries whose package is gone.
            reloadApps(null);
        }

        @Override public void onPackageAdded(String pkg, UserHandle user) {
            invalidatePackage(pkg);
            // Newly seen apps are passed to placeNewApps once the reload is applied.
            reloadApps(added -> placeNewApps(added));
        }

        @Override public void onPackageChanged(String pkg, UserHandle user) {
            invalidatePackage(pkg);
            reloadApps(null);
            // Listeners are told at once, before the reload has been applied.
            if (loaded) notifyLayout();
        }

        @Override public void onPackagesAvailable(String[] pkgs, UserHandle user, boolean replacing) {
            for (String p : pkgs) invalidatePackage(p);
            reloadApps(null);
        }

        // Apps of packages that became unavailable drop out of the list on reload; cached icons
        // are kept.
        @Override public void onPackagesUnavailable(String[] pkgs, UserHandle user, boolean replacing) {
            reloadApps(null);
        }

        @Override public void onPackagesSuspended(String[] pkgs, UserHandle user) {
            reloadApps(null);
        }

        @Override public void onPackagesUnsuspended(String[] pkgs, UserHandle user) {
            reloadApps(null);
        }

        @Override public void onShortcutsChanged(String pkg, List<ShortcutInfo> shortcuts, UserHandle user) {
            // Drops the cached shortcut icons of this package; any redraw happens only once the
            // model is loaded.
            icons.invalidate("s:" + pkg + '/');
            if (loaded) notifyLayout();
        }
    };

    /**
     * The string ':' + package + '/' is what icons.invalidate gets for every package event that
     * changes icons.
     */
    private void invalidatePackage(String pkg) {
        icons.invalidate(':' + pkg + '/');
    }

}
