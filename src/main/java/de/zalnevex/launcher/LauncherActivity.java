/*
 * Builds the whole home screen in code: a drag layer holds a column with the banner, the paged
 * workspace, the page dots and the dock row with its drawer button, plus a drop bar and an app
 * drawer that starts hidden. Data comes from the shared LauncherModel; its load callback and its
 * change callbacks rebuild the workspace and the drawer from scratch. Long presses arm a drag and
 * open a menu, drag callbacks pick and mark a target cell and turn pages at the edges, and drops
 * move, remove, uninstall or fold items into folders before committing. Adding a widget takes
 * several steps: allocate an id, bind it, optionally configure it, then place it, with the pending
 * fields holding state across activity results.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.model.Search;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.DragController;
import de.zalnevex.launcher.ui.DragLayer;
import de.zalnevex.launcher.ui.DropBar;
import de.zalnevex.launcher.ui.FolderView;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.launcher.ui.Style;
import de.zalnevex.launcher.ui.WidgetPicker;
import de.zalnevex.launcher.ui.Workspace;

/**
 * Der Startbildschirm: Seiten des Rasters, das Dock mit dem Schubladen-Knopf, die App-Schublade
 * mit Suche, Ordner, Widgets, die Menues und das Ziehen und Ablegen. Alles, was sich aendert, geht
 * durch das {@link LauncherModel}; die Ansichten werden aus ihm neu gebunden.
 */
public final class LauncherActivity extends Activity implements LauncherModel.Listener,
        DragLayer.Host, DragController.Handler, Workspace.Listener, FolderView.Callbacks,
        WidgetPicker.Callbacks {

    /**
     * Request codes that onActivityResult uses to tell apart the default-home role request, the
     * widget bind permission dialog and the widget's own configuration activity.
     */
    private static final int REQ_ROLE = 4301, REQ_BIND = 4302, REQ_CONFIG = 4303;

    private LauncherModel model;
    private LauncherPrefs prefs;

    private DragLayer layer;
    private Workspace workspace;
    private CellLayout dock;
    private TextView indicator;
    private LinearLayout banner;
    private DropBar dropBar;
    private LinearLayout drawer;
    private EditText search;
    private ScrollView drawerScroll;
    private LinearLayout drawerRows;
    private TextView noResults;

    private View menu;
    private FolderView folder;
    private WidgetPicker picker;
    /**
     * Edge length in pixels shared by every IconView, folder preview and drawer row height; it
     * starts at 48 dp and is replaced by measureIcons once the workspace has real dimensions.
     */
    private int iconPx;

    // Widget, das gerade gebunden oder eingerichtet wird.
    private int pendingId = -1;
    /**
     * Provider and {spanX, spanY} from the picker, kept from onWidgetPicked until widgetPlace; a
     * pendingId of -1 means no widget is in progress, and onActivityResult then drops bind and
     * configure results.
     */
    private AppWidgetProviderInfo pendingInfo;
    private int[] pendingSpan;

    // Ziehen: Ziel unter dem Finger und Seitenwechsel am Rand.
    private int hover;
    /**
     * The layout whose cells are currently highlighted, so unmark can clear it before the next
     * cell is marked.
     */
    private CellLayout marked;
    /**
     * Direction of the scheduled page turn during a drag: -1 left, 1 right, 0 none.
     */
    private int edgeDir;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The model is fetched first because prefs, icon loading, the widget host and all binding
        // below read from it.
        model = LauncherModel.get(this);
        prefs = model.prefs;
        iconPx = Style.dpi(this, 48);

        // The drag layer is the content root; making this activity its host and its drag handler
        // routes swipe-up and drag callbacks back here.
        layer = new DragLayer(this);
        layer.setHost(this);
        layer.drag.setHandler(this);

        LinearLayout home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setFitsSystemWindows(true);
        banner = buildBanner();
        home.addView(banner);
        workspace = new Workspace(this);
        workspace.setListener(this);
        // Each layout change re-derives the icon size from the workspace size; measureIcons
        // returns early when the size is unchanged, so its own rebinding does not loop.
        workspace.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> measureIcons(r - l, b - t));
        // Height 0 with weight 1 gives the workspace all the height left between the banner and
        // the page dots.
        home.addView(workspace, new LinearLayout.LayoutParams(-1, 0, 1f));
        indicator = new TextView(this);
        indicator.setGravity(Gravity.CENTER);
        indicator.setTextColor(0xFF9CCCF6);
        home.addView(indicator, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout dockRow = new LinearLayout(this);
        dockRow.setGravity(Gravity.CENTER_VERTICAL);
        // A one-row grid with DOCK_COLS columns; weight 1 lets it take the row's width beside the
        // fixed 52 dp drawer button.
        dock = new CellLayout(this, LauncherPrefs.DOCK_COLS, 1);
        dockRow.addView(dock, new LinearLayout.LayoutParams(0, Style.dpi(this, 84), 1f));
        TextView drawerButton = new TextView(this);   // die leere Kachel mit ihrem Wort
        drawerButton.setText(R.string.nll_open_drawer);
        drawerButton.setGravity(Gravity.CENTER);
        drawerButton.setTextColor(0xFFEDF5FF);
        drawerButton.setTextSize(11);
        drawerButton.setOnClickListener(v -> openDrawer());
        // The tray bitmap from the model becomes the button's background when the callback
        // delivers it.
        model.loadTray(b -> drawerButton.setBackground(new BitmapDrawable(getResources(), b)));
        dockRow.addView(drawerButton, new LinearLayout.LayoutParams(Style.dpi(this, 52), Style.dpi(this, 52)));
        home.addView(dockRow, new LinearLayout.LayoutParams(-1, -2));
        layer.addView(home, new FrameLayout.LayoutParams(-1, -1));

        dropBar = new DropBar(this);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        // The drop bar floats 36 dp below the top of the layer, over the home column; onDragStart
        // shows it and onDragEnd hides it.
        barLp.topMargin = Style.dpi(this, 36);
        layer.addView(dropBar, barLp);

        // Added after the home column and the drop bar, so the drawer covers both when it is
        // visible.
        drawer = buildDrawer();
        layer.addView(drawer, new FrameLayout.LayoutParams(-1, -1));
        setContentView(layer);

        // The listener is registered before loading starts; the load callback runs bindAll, and
        // bindWorkspace does nothing until the model reports it is loaded.
        model.addListener(this);
        model.load(this::bindAll);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The widget host listens for updates only between onStart and onStop.
        model.widgetHost.startListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        model.flush();
    }

    @Override
    protected void onStop() {
        super.onStop();
        model.widgetHost.stopListening();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the model no longer calls back into a destroyed
        // activity.
        model.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the memory-trim level on to the model's icon cache.
        model.icons.trim(level);
    }

    /** Home, waehrend der Startbildschirm zu sehen ist: alles Offene schliessen, zur ersten Seite. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a home intent resets the screen: all overlays close and the first page is shown;
        // other intents change nothing here.
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
            closeAll();
            workspace.snapTo(0, false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back never leaves the launcher, because super is not called; it only closes what is
        // open, and with nothing open it does nothing.
        closeAll();
    }

    /**
     * Each step is a no-op when its overlay is absent; closeDrawer returns early when the drawer
     * is hidden.
     */
    private void closeAll() {
        closeMenu();
        if (picker != null) picker.close();
        if (folder != null) folder.closeNow();
        closeDrawer();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The role result is handed to NachtLauncher and the banner is rechecked at once, so it
        // disappears if the launcher became default.
        if (req == REQ_ROLE) {
            NachtLauncher.onRoleResult(this);
            updateBanner();
        } else if (req == REQ_BIND || req == REQ_CONFIG) {
            // Widget flow: bind dialog OK goes on to configure, configure OK goes on to place, and
            // any non-OK result deletes the allocated id; results arriving with no widget pending
            // are ignored.
            if (pendingId < 0) return;
            if (res != RESULT_OK) widgetFailed();
            else if (req == REQ_BIND) widgetConfigure();
            else widgetPlace();
        }
    }

    private void toast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    // ── Binden ────────────────────────────────────────────────────────────

    @Override public void onAppsChanged() { bindAll(); }
    /**
     * Layout changes rebuild only the workspace, since the drawer lists apps and not placements;
     * app and look changes rebuild both.
     */
    @Override public void onLayoutChanged() { bindWorkspace(); }
    @Override public void onLookChanged() { bindAll(); }

    private void bindAll() {
        bindWorkspace();
        bindDrawer();
    }

    /** Die Symbolgroesse folgt der gemessenen Zelle; das Modell laedt die Bilder dann neu. */
    private void measureIcons(int w, int h) {
        // Example at 2 px per dp with 5 columns and 6 rows: a 1000×1200 workspace gives min(200,
        // 200 − 44) = 156, four fifths is 124, and the clamp to 24..60 dp (48..120 px) yields 120.
        int cell = Math.min(w / prefs.cols(), h / prefs.rows() - Style.dpi(this, 22));
        int px = Math.max(Style.dpi(this, 24), Math.min(Style.dpi(this, 60), cell * 4 / 5));
        // A zero width means the workspace has not been laid out yet; an unchanged size needs no
        // reload.
        if (w == 0 || px == iconPx) return;
        iconPx = px;
        model.setIconSizePx(px);
        // Posted so the rebuild runs after the current layout pass instead of changing the view
        // tree inside the layout-change callback.
        workspace.post(this::bindAll);
    }

    private CellLayout newPage() {
        CellLayout page = new CellLayout(this, prefs.cols(), prefs.rows());
        // A long press on free space of a page opens the wallpaper, widgets and settings menu.
        page.setOnLongClickListener(v -> {
            emptyMenu();
            return true;
        });
        return page;
    }

    private void bindWorkspace() {
        if (!model.isLoaded()) return;
        // The current page is read before the views are removed so it can be restored below; the
        // min() moves to the last page if the model now has fewer.
        int current = workspace.currentPage();
        workspace.removeAllViews();
        for (int p = 0; p < model.pageCount(); p++) {
            CellLayout page = newPage();
            for (ItemInfo it : model.itemsIn(ItemInfo.CONTAINER_DESKTOP, p)) {
                // Desktop items get their stored cell and span; the dock below uses only cellX and
                // always one cell in row 0.
                page.addView(itemView(it, DragController.SRC_WORKSPACE),
                        new CellLayout.LayoutParams(it.cellX, it.cellY, it.spanX, it.spanY));
            }
            workspace.addView(page);
        }
        dock.removeAllViews();
        for (ItemInfo it : model.itemsIn(ItemInfo.CONTAINER_DOCK, 0)) {
            dock.addView(itemView(it, DragController.SRC_DOCK), new CellLayout.LayoutParams(it.cellX, 0, 1, 1));
        }
        workspace.snapTo(Math.min(current, workspace.pageCount() - 1), false);
        // An open folder whose item has left the model closes; otherwise its children are rebound
        // so it shows the current contents.
        if (folder != null && model.findById(folder.folder.id) == null) folder.closeNow();
        else if (folder != null) folder.setChildren(model.folderChildren(folder.folder.id), iconPx, prefs.labels());
    }

    private View itemView(ItemInfo it, int source) {
        // Widgets get their own view; every other type becomes an IconView with click and
        // long-click handlers.
        if (it.type == ItemInfo.TYPE_WIDGET) return widgetView(it);
        IconView v = new IconView(this);
        bindIcon(it, v);
        v.setOnClickListener(x -> onItemClick(it, v));
        v.setOnLongClickListener(x -> onItemLongClick(v, it, appOf(it), source));
        return v;
    }

    private AppInfo appOf(ItemInfo it) {
        // Only app items map to an AppInfo; shortcuts, folders, widgets and null give null, which
        // leaves app-specific rows out of the menu.
        return it != null && it.type == ItemInfo.TYPE_APP ? model.app(it.component, it.userSerial) : null;
    }

    /** Symbol und Beschriftung eines Eintrags; ein Ordner zeigt bis zu vier seiner Apps. */
    private void bindIcon(ItemInfo it, IconView v) {
        v.item = it;
        v.setIconSize(iconPx);
        AppInfo app = appOf(it);
        // Label: the app's label, or its package name when the app is missing; folders and
        // shortcuts show their title.
        v.setLabel(it.type == ItemInfo.TYPE_APP ? (app != null ? app.label : it.packageName) : it.title,
                prefs.labels());
        if (it.type == ItemInfo.TYPE_FOLDER) {
            List<ItemInfo> kids = model.folderChildren(it.id);
            // At most the first four children are previewed, each into its own slot; slot is
            // copied to a final variable for the callback.
            for (int i = 0; i < Math.min(4, kids.size()); i++) {
                final int slot = i;
                model.loadItemIcon(kids.get(i), b -> v.setFolderIcon(slot, b));
            }
        } else {
            model.loadItemIcon(it, v::setIcon);
        }
    }

    /** Ein Widget ueber seine Zellen; ist sein Anbieter weg, ein Hinweis an seiner Stelle. */
    private View widgetView(ItemInfo it) {
        // Null info means the provider is no longer available; the placeholder card still fills
        // the cells and still opens the menu, so the entry can be removed.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(it.appWidgetId);
        View v;
        if (info == null) {
            TextView t = new TextView(this);
            t.setText(R.string.nll_widget_unavailable);
            t.setGravity(Gravity.CENTER);
            t.setTextColor(0xFFA8BAD3);
            t.setBackground(Style.card(this, 20, 0xB3));
            v = t;
        } else {
            v = model.widgetHost.createView(this, it.appWidgetId, info);
        }
        // The long press passes no AppInfo, so a widget's menu offers only removal.
        v.setOnLongClickListener(x -> onItemLongClick(x, it, null, DragController.SRC_WORKSPACE));
        return v;
    }

    private void updateIndicator(int page) {
        int n = workspace.pageCount();
        StringBuilder dots = new StringBuilder();
        // Example: three pages with page 1 current give "○ ● ○"; a single page shows no dots,
        // though the spoken description is still set.
        for (int i = 0; i < n; i++) dots.append(i == page ? "● " : "○ ");
        indicator.setText(n > 1 ? dots.toString().trim() : "");
        indicator.setContentDescription(getString(R.string.nll_page_desc, page + 1, n));
    }

    @Override
    public void onScroll(float pageOffset, float progress) {
        WallpaperManager wm = WallpaperManager.getInstance(this);
        int n = workspace.pageCount();
        if (layer.getWindowToken() == null) return;
        // With n pages each page is one wallpaper step: 5 pages give steps of 0.25; progress
        // drives the horizontal offset while the vertical stays centred. Nothing is done before
        // the layer has a window token.
        wm.setWallpaperOffsetSteps(n > 1 ? 1f / (n - 1) : 1f, 1f);
        wm.setWallpaperOffsets(layer.getWindowToken(), progress, 0.5f);
    }

    @Override
    public void onPageSettled(int page) {
        // The dots change only once a page has settled, not while scrolling.
        updateIndicator(page);
    }

    // ── Banner ────────────────────────────────────────────────────────────

    private LinearLayout buildBanner() {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(Style.card(this, 20, 0xE6));
        int p = Style.dpi(this, 16);
        b.setPadding(p, p, p, p);
        TextView text = new TextView(this);
        text.setText(R.string.nll_default_banner);
        text.setTextColor(0xFFEDF5FF);
        b.addView(text);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.END);
        TextView later = button(R.string.nll_default_banner_later, v -> {
            // "Later" stores the dismissal in prefs, so the banner stays hidden across restarts;
            // the other button requests the default-home role with REQ_ROLE.
            prefs.setBannerDismissed(true);
            updateBanner();
        });
        row.addView(later);
        row.addView(button(R.string.nll_default_banner_button,
                v -> NachtLauncher.requestDefaultHome(this, REQ_ROLE)));
        b.addView(row);
        return b;
    }

    private TextView button(int res, View.OnClickListener click) {
        TextView t = new TextView(this);
        t.setText(res);
        t.setTextColor(0xFF66D9E7);
        int p = Style.dpi(this, 12);
        t.setPadding(p, p, p, p);
        t.setOnClickListener(click);
        return t;
    }

    private void updateBanner() {
        // Shown only while the launcher is not the default home and the banner was not dismissed;
        // rechecked on every resume and after the role result.
        banner.setVisibility(!NachtLauncher.isDefaultHome(this) && !prefs.bannerDismissed()
                ? View.VISIBLE : View.GONE);
    }

    // ── Starten ───────────────────────────────────────────────────────────

    private void onItemClick(ItemInfo it, View v) {
        // Folders open, shortcuts and apps launch; widgets have no branch, so a click on one does
        // nothing here.
        if (it.type == ItemInfo.TYPE_FOLDER) {
            openFolder(it, v, false);
        } else if (it.type == ItemInfo.TYPE_SHORTCUT) {
            // The shortcut is queried from the system on every click, so a removed or disabled one
            // gets a toast instead of a launch.
            ShortcutInfo si = model.queryShortcut(it.packageName, it.shortcutId, it.userSerial);
            startShortcut(si, v);
        } else if (it.type == ItemInfo.TYPE_APP) {
            AppInfo app = appOf(it);
            if (app == null) toast(R.string.nll_app_unavailable);
            else startApp(app.component, app.user, v);
        }
    }

    /**
     * Bounds of the tapped view in screen coordinates, passed to the system as the launch source
     * bounds.
     */
    private Rect bounds(View v) {
        int[] o = new int[2];
        v.getLocationOnScreen(o);
        return new Rect(o[0], o[1], o[0] + v.getWidth(), o[1] + v.getHeight());
    }

    private void startApp(ComponentName cn, UserHandle user, View v) {
        // An app in a paused work profile is not started; the user gets a toast instead.
        if (model.userManager.isQuietModeEnabled(user)) {
            toast(R.string.nll_work_paused);
            return;
        }
        try {
            model.launcherApps.startMainActivity(cn, user, bounds(v), null);
        } catch (ActivityNotFoundException | SecurityException e) {
            toast(R.string.nll_app_unavailable);
        }
    }

    private void startShortcut(ShortcutInfo si, View v) {
        if (si == null || !si.isEnabled()) {
            toast(R.string.nll_shortcut_disabled);
            return;
        }
        try {
            model.launcherApps.startShortcut(si, bounds(v), null);
        } catch (ActivityNotFoundException | IllegalStateException | SecurityException e) {
            toast(R.string.nll_shortcut_disabled);
        }
    }

    /**
     * Uninstall is offered only for non-system apps other than this launcher itself; a null app
     * never qualifies.
     */
    private boolean canUninstall(AppInfo app) {
        return app != null && !app.packageName().equals(getPackageName())
                && (app.info.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    private void uninstall(AppInfo app) {
        // EXTRA_USER makes the uninstall dialog target the app in its own profile.
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.packageName(), null))
                .putExtra(Intent.EXTRA_USER, app.user));
    }

    /** Legt eine App an die erste freie Stelle ab der aktuellen Seite. */
    private void place(ItemInfo it) {
        // findSpot returns {screen, cellX, cellY}, searching from the current page; place adds the
        // item but does not commit, so every caller commits afterwards.
        int[] spot = model.findSpot(it.spanX, it.spanY, workspace.currentPage());
        it.screen = spot[0];
        it.cellX = spot[1];
        it.cellY = spot[2];
        model.add(it);
    }

    // ── Menues ────────────────────────────────────────────────────────────

    /** Ein Menue neben {@code anchor} (oder am Finger); ein Tippen daneben schliesst es. */
    private LinearLayout showMenu(View anchor) {
        // At most one menu exists; the full-screen scrim behind the card catches taps outside it
        // and closes the menu.
        closeMenu();
        FrameLayout scrim = new FrameLayout(this);
        scrim.setOnClickListener(v -> closeMenu());
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Style.card(this, 18, 0xF2));
        card.setElevation(Style.dp(this, 12));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Style.dpi(this, 240), -2);
        // Without an anchor the menu opens at the last touch point the layer recorded.
        int[] at = anchor != null ? layer.locationOf(anchor) : new int[]{(int) layer.lastX, (int) layer.lastY};
        int h = anchor != null ? anchor.getHeight() : 0;
        // The left edge is clamped so the 240 dp card stays on screen; an anchor ending below
        // mid-height puts the card 240 dp above its top, otherwise directly below it. Example:
        // layer height 2000, anchor top 1500 and height 150 give 1650 > 1000, so the card goes
        // above.
        lp.leftMargin = Math.max(0, Math.min(at[0], layer.getWidth() - lp.width));
        lp.topMargin = at[1] + h > layer.getHeight() / 2 ? Math.max(0, at[1] - Style.dpi(this, 240)) : at[1] + h;
        scrim.addView(card, lp);
        layer.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        menu = scrim;
        return card;
    }

    private TextView menuRow(LinearLayout card, CharSequence text, Runnable action) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFFEDF5FF);
        t.setTextSize(15);
        int p = Style.dpi(this, 14);
        t.setPadding(p, p, p, p);
        // The menu closes before the action runs, so an action that opens a folder, the picker or
        // another activity starts with no menu left over.
        t.setOnClickListener(v -> {
            closeMenu();
            action.run();
        });
        card.addView(t, new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    private void closeMenu() {
        if (menu == null) return;
        layer.removeView(menu);
        menu = null;
    }

    /** Lange gedrueckt auf freie Flaeche: Hintergrund, Widgets, Einstellungen. */
    private void emptyMenu() {
        // The empty-space menu has no anchor, so it opens where the finger was.
        LinearLayout card = showMenu(null);
        menuRow(card, getString(R.string.nll_menu_wallpaper), () -> {
            try {
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                        getString(R.string.nll_menu_wallpaper)));
            } catch (ActivityNotFoundException ignored) {
                // Kein Hintergrundwaehler auf diesem Geraet.
            }
        });
        // A null package gives the picker with no package filter from this menu.
        menuRow(card, getString(R.string.nll_menu_widgets), () -> openPicker(null));
        menuRow(card, getString(R.string.nll_menu_settings), () -> NachtLauncher.openSettings(this));
    }

    /**
     * Lange gedrueckt auf einen Eintrag: das Ziehen wird vorgemerkt und das Menue gezeigt; bewegt
     * sich der Finger, beginnt das Ziehen und das Menue schliesst.
     */
    private boolean onItemLongClick(View v, ItemInfo it, AppInfo app, int source) {
        // The drag is armed before the menu opens; onDragStart closes the menu if the finger
        // moves.
        layer.drag.arm(v, it, app, source);
        LinearLayout card = showMenu(v);
        // Rows depend on what was pressed: folders get rename; apps get their shortcuts, info,
        // uninstall if allowed, and "add to home" only from the drawer, where there is no item;
        // any item gets remove; apps with widget providers get "add widget".
        if (it != null && it.type == ItemInfo.TYPE_FOLDER) {
            menuRow(card, getString(R.string.nll_menu_rename), () -> openFolder(it, v, true));
        }
        if (app != null) {
            for (ShortcutInfo si : model.shortcutsFor(app)) shortcutRow(card, si, v);
            if (it == null) menuRow(card, getString(R.string.nll_menu_add_home), () -> {
                // A drawer app becomes a new item at the first free spot from the current page,
                // then the change is committed.
                place(model.createAppItem(app));
                model.commit();
            });
            menuRow(card, getString(R.string.nll_menu_app_info), () -> {
                try {
                    model.launcherApps.startAppDetailsActivity(app.component, app.user, bounds(v), null);
                } catch (ActivityNotFoundException | SecurityException e) {
                    toast(R.string.nll_app_unavailable);
                }
            });
            if (canUninstall(app)) menuRow(card, getString(R.string.nll_menu_uninstall), () -> uninstall(app));
        }
        if (it != null) menuRow(card, getString(R.string.nll_menu_remove), () -> {
            model.remove(it);
            model.commit();
        });
        if (app != null && !AppWidgetManager.getInstance(this)
                .getInstalledProvidersForPackage(app.packageName(), app.user).isEmpty()) {
            menuRow(card, getString(R.string.nll_menu_add_widget), () -> openPicker(app.packageName()));
        }
        return true;
    }

    /** Eine Verknuepfung der App: tippen startet sie, "+" heftet sie auf den Startbildschirm. */
    private void shortcutRow(LinearLayout card, ShortcutInfo si, View anchor) {
        // menuRow appends the row to the card, so it is taken out again and put into a horizontal
        // line with weight 1; the "+" is then added to that line with wrap-content size.
        TextView row = menuRow(card, si.getShortLabel(), () -> startShortcut(si, anchor));
        card.removeView(row);
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(row, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView pin = menuRow(line, "+", () -> {
            place(model.createShortcutItem(si));
            // After placing the new shortcut item, the model syncs the app's pinned shortcuts for
            // its package and user serial.
            model.syncPinnedShortcuts(si.getPackage(), model.userManager.getSerialNumberForUser(si.getUserHandle()));
            model.commit();
        });
        pin.setContentDescription(getString(R.string.nll_menu_add_home));
        pin.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        card.addView(line);
    }

    // ── Ordner ────────────────────────────────────────────────────────────

    private void openFolder(ItemInfo it, View from, boolean rename) {
        closeMenu();
        // Only one folder is open at a time; a previous one closes immediately.
        if (folder != null) folder.closeNow();
        folder = new FolderView(this, it, this);
        layer.addView(folder, new FrameLayout.LayoutParams(-1, -1));
        // Children are set before the opening animation, which grows from the pressed icon's
        // screen bounds.
        folder.setChildren(model.folderChildren(it.id), iconPx, prefs.labels());
        folder.animateOpen(bounds(from));
        if (rename) {
            // Der Titel steht als erstes in der Karte.
            View title = ((ViewGroup) folder.getChildAt(0)).getChildAt(0);
            // For renaming, the title field gets focus and the soft keyboard.
            title.requestFocus();
            getSystemService(InputMethodManager.class).showSoftInput(title, 0);
        }
    }

    @Override
    public void bindFolderChild(ItemInfo child, IconView v) {
        // Folder children are bound, clicked and long-pressed through the same code as desktop
        // icons; long presses use the folder drag source.
        bindIcon(child, v);
    }

    @Override
    public void onFolderChildClick(ItemInfo child, IconView v) {
        onItemClick(child, v);
    }

    @Override
    public boolean onFolderChildLongClick(ItemInfo child, IconView v) {
        return onItemLongClick(v, child, appOf(child), DragController.SRC_FOLDER);
    }

    @Override
    public void onFolderClosed(FolderView fv) {
        // Cleared only when the closing view is the current one, so a folder that closes after a
        // newer one opened does not drop the reference to the newer one.
        if (folder == fv) folder = null;
    }

    @Override
    public void onFolderRenamed(ItemInfo f, String newTitle) {
        // The title is changed on the item itself and then committed.
        f.title = newTitle;
        model.commit();
    }

    // ── Schublade ─────────────────────────────────────────────────────────

    private LinearLayout buildDrawer() {
        LinearLayout d = new LinearLayout(this);
        d.setOrientation(LinearLayout.VERTICAL);
        d.setBackgroundColor(0xF2090F20);   // nll_drawer_bg
        d.setFitsSystemWindows(true);
        // A clickable drawer consumes taps on its background, so they do not reach the workspace
        // beneath it.
        d.setClickable(true);
        d.setVisibility(View.GONE);
        search = new EditText(this);
        search.setHint(R.string.nll_search_hint);
        search.setSingleLine(true);
        search.setTextColor(0xFFEDF5FF);
        search.setHintTextColor(0xFF7F93AD);
        search.setBackgroundResource(R.drawable.nll_field);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit of the search text rebuilds the drawer list.
            @Override public void afterTextChanged(Editable s) { bindDrawer(); }
        });
        int m = Style.dpi(this, 16);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Style.dpi(this, 48));
        slp.setMargins(m, m, m, m / 2);
        d.addView(search, slp);
        noResults = new TextView(this);
        noResults.setText(R.string.nll_no_results);
        noResults.setTextColor(0xFFA8BAD3);
        noResults.setGravity(Gravity.CENTER);
        d.addView(noResults, new LinearLayout.LayoutParams(-1, -2));
        // Nach unten ziehen, wenn die Liste oben steht, schliesst die Schublade.
        float[] from = {Float.NaN};
        // from[0] holds the raw Y of the first move of the gesture, NaN meaning none; it is an
        // array so the lambda can change it. Example at 2 px per dp with the list at the top: from
        // 800 down to 1000 is 200 > 128, so the drawer closes and the event is consumed.
        View.OnTouchListener pull = (v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                from[0] = Float.NaN;
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (Float.isNaN(from[0])) from[0] = e.getRawY();
                if (drawerScroll.getScrollY() == 0 && e.getRawY() - from[0] > Style.dp(this, 64)) {
                    from[0] = Float.NaN;
                    closeDrawer();
                    return true;
                }
            }
            return false;
        };
        // Auch ueber den Symbolen: die Liste faengt das Ziehen sonst nur ab, wenn sie rollen kann.
        drawerScroll = new ScrollView(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                // Running the pull check while intercepting lets a downward pull that starts on an
                // icon close the drawer; returning true takes the gesture from the child.
                return pull.onTouch(this, e) || super.onInterceptTouchEvent(e);
            }
        };
        // The same listener handles touches that reach the scroll view itself.
        drawerScroll.setOnTouchListener(pull);
        drawerRows = new LinearLayout(this);
        drawerRows.setOrientation(LinearLayout.VERTICAL);
        drawerScroll.addView(drawerRows);
        d.addView(drawerScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        return d;
    }

    /** Die Apps der Schublade, gefiltert nach der Suche: Treffer am Wortanfang zuerst. */
    private void bindDrawer() {
        List<AppInfo> shown = Search.filter(model.apps(), search.getText().toString(), a -> a.searchKey);
        noResults.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        drawerRows.removeAllViews();
        int cols = prefs.cols();
        // Every row and icon cell is the icon size plus 36 dp tall.
        int rowH = iconPx + Style.dpi(this, 36);
        LinearLayout row = null;
        for (int i = 0; i < shown.size(); i++) {
            // A new row starts every cols apps: with 5 columns, 12 apps give rows of 5, 5 and 2.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                drawerRows.addView(row, new LinearLayout.LayoutParams(-1, rowH));
            }
            AppInfo app = shown.get(i);
            IconView v = new IconView(this);
            v.setIconSize(iconPx);
            v.setLabel(app.label, true);
            model.loadAppIcon(app, v::setIcon);
            v.setOnClickListener(x -> startApp(app.component, app.user, v));
            v.setOnLongClickListener(x -> onItemLongClick(v, null, app, DragController.SRC_DRAWER));
            row.addView(v, new LinearLayout.LayoutParams(0, rowH, 1f));
        }
        if (row != null) {
            // The last row is filled with empty weighted views, so its icons keep the width of the
            // full rows above.
            for (int f = row.getChildCount(); f < cols; f++) row.addView(new View(this), new LinearLayout.LayoutParams(0, rowH, 1f));
        }
    }

    private boolean drawerOpen() {
        return drawer.getVisibility() == View.VISIBLE;
    }

    private void openDrawer() {
        closeMenu();
        drawer.animate().cancel();
        // A drawer already visible, for example during a swipe up, keeps its current offset; a
        // hidden one starts a full layer height below and slides up.
        if (!drawerOpen()) drawer.setTranslationY(layer.getHeight());
        drawer.setVisibility(View.VISIBLE);
        drawer.animate().translationY(0).setDuration(220).start();
    }

    private void closeDrawer() {
        if (!drawerOpen()) return;
        // The keyboard goes away first; after the slide-out the drawer is hidden, the search
        // cleared, which rebinds the full list, and the list scrolled back to the top.
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(), 0);
        drawer.animate().translationY(layer.getHeight()).setDuration(200).withEndAction(() -> {
            drawer.setVisibility(View.GONE);
            search.setText("");
            drawerScroll.scrollTo(0, 0);
        }).start();
    }

    @Override
    public boolean allowSwipeUp(float downX, float downY) {
        // A swipe up opens the drawer only with nothing else open; the picker counts as closed
        // once it has removed itself from its parent, since it is not nulled.
        return !drawerOpen() && menu == null && folder == null && (picker == null || picker.getParent() == null);
    }

    @Override
    public void onSwipeUpStart() {
        drawer.animate().cancel();
        // The drawer starts fully below the screen; moves add the finger's negative offset: height
        // 2000 and a drag of −600 give 1400, never below 0.
        drawer.setTranslationY(layer.getHeight());
        drawer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSwipeUpMove(float translationY) {
        drawer.setTranslationY(Math.max(0, layer.getHeight() + translationY));
    }

    /** Offen bleibt sie bei schnellem Wischen nach oben oder nach mehr als einem Drittel des Wegs. */
    @Override
    public void onSwipeUpEnd(float yVelocity, boolean cancelled) {
        float fling = Style.dp(this, 500);
        // A fast downward fling always closes; otherwise the drawer opens on a fast upward fling
        // or when less than two thirds of the height remains below. Example, height 1800: offset
        // 1100 opens, 1300 closes.
        boolean open = !cancelled && yVelocity < fling
                && (yVelocity < -fling || drawer.getTranslationY() < layer.getHeight() * 2 / 3f);
        if (open) openDrawer();
        else closeDrawer();
    }

    // ── Widgets ───────────────────────────────────────────────────────────

    private void openPicker(String pkg) {
        // The picker is sized from the current page's cells and grid; pkg is null from the empty
        // menu and the app's package from the item menu.
        CellLayout page = workspace.currentLayout();
        picker = new WidgetPicker(this, model.icons, pkg, page.cellWidth(), page.cellHeight(),
                prefs.cols(), prefs.rows(), 0, this);
        layer.addView(picker, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public void onPickerClosed(WidgetPicker p) {
        // Der Waehler entfernt sich selbst; seine Spannen werden noch gebraucht.
    }

    @Override
    public void onWidgetPicked(AppWidgetProviderInfo info) {
        pendingInfo = info;
        // The spans are read from the picker while it still exists, which is why onPickerClosed
        // leaves the picker reference in place.
        pendingSpan = picker.spansFor(info);
        pendingId = model.widgetHost.allocateAppWidgetId();
        // If binding is allowed without asking, configuration follows at once; otherwise the
        // system bind dialog is started, including the provider's profile, and its result arrives
        // as REQ_BIND.
        if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(pendingId, info.provider, null)) {
            widgetConfigure();
            return;
        }
        try {
            startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.getProfile()), REQ_BIND);
        } catch (ActivityNotFoundException e) {
            widgetFailed();
        }
    }

    private void widgetConfigure() {
        // Widgets without a configuration activity are placed right away.
        if (pendingInfo.configure == null) {
            widgetPlace();
            return;
        }
        try {
            model.widgetHost.startAppWidgetConfigureActivityForResult(this, pendingId, 0, REQ_CONFIG, null);
        } catch (ActivityNotFoundException e) {
            widgetFailed();
        }
    }

    private void widgetFailed() {
        // The allocated id is given back to the host, and pendingId reset so later results are
        // ignored.
        model.widgetHost.deleteAppWidgetId(pendingId);
        pendingId = -1;
        toast(R.string.nll_widget_failed);
    }

    private void widgetPlace() {
        // The widget item carries its provider, the profile's user serial and the picker's spans;
        // place then finds room from the current page.
        ItemInfo it = model.createWidgetItem(pendingId, pendingInfo.provider,
                model.userManager.getSerialNumberForUser(pendingInfo.getProfile()), pendingSpan[0], pendingSpan[1]);
        pendingId = -1;
        place(it);
        model.commit();
    }

    // ── Ziehen und Ablegen ────────────────────────────────────────────────

    /** Ziel eines Ablegens: Behaelter, Seite, Zelle und die Ansicht, auf der es liegt. */
    private static final class Target {
        /**
         * container is the desktop or dock constant, screen the page (0 for the dock), cellX/cellY
         * the top-left cell, layout the grid the target lies on.
         */
        long container;
        int screen, cellX, cellY;
        CellLayout layout;
    }

    private boolean inside(View v, float x, float y) {
        int[] o = layer.locationOf(v);
        // Hit test in layer coordinates; the right and bottom edges lie outside.
        return x >= o[0] && y >= o[1] && x < o[0] + v.getWidth() && y < o[1] + v.getHeight();
    }

    /** Die Zelle unter der Mitte des Geistes: im Dock (nur Einzelzellen) oder auf der aktuellen Seite. */
    private Target target(DragController.DragInfo d, float x, float y) {
        // The container is chosen by the finger, the cell by the centre of the drag ghost.
        int sx = d.item != null ? d.item.spanX : 1, sy = d.item != null ? d.item.spanY : 1;
        float gx = layer.drag.dragLeft() + d.width / 2f, gy = layer.drag.dragTop() + d.height / 2f;
        Target t = new Target();
        if (inside(dock, x, y)) {
            // The dock accepts only 1×1 items.
            if (sx > 1 || sy > 1) return null;
            t.container = ItemInfo.CONTAINER_DOCK;
            t.layout = dock;
        } else if (inside(workspace, x, y)) {
            t.container = ItemInfo.CONTAINER_DESKTOP;
            t.screen = workspace.currentPage();
            t.layout = workspace.currentLayout();
            // For multi-cell items the centre is shifted to the middle of the top-left cell: a 2×2
            // item with 200 px cells moves 100 px left and up.
            gx -= (sx - 1) * t.layout.cellWidth() / 2f;
            gy -= (sy - 1) * t.layout.cellHeight() / 2f;
        } else {
            return null;
        }
        int[] o = layer.locationOf(t.layout);
        int[] cell = t.layout.cellAt(gx - o[0], gy - o[1]);
        // Clamped so the span fits: 5 columns, span 2 and cell 4 give cellX 3.
        t.cellX = Math.min(cell[0], t.layout.cols - sx);
        t.cellY = Math.min(cell[1], t.layout.rows - sy);
        return t;
    }

    /** Was auf der Zielzelle liegt, ausser dem gezogenen Eintrag selbst. */
    private ItemInfo occupant(Target t, ItemInfo except) {
        // Only the target's top-left cell is tested against each item's rectangle on that page or
        // the dock.
        for (ItemInfo it : model.itemsIn(t.container, t.screen)) {
            if (it == except) continue;
            if (t.cellX >= it.cellX && t.cellX < it.cellX + it.spanX
                    && t.cellY >= it.cellY && t.cellY < it.cellY + it.spanY) return it;
        }
        return null;
    }

    private void unmark() {
        // Marking a zero-size area clears the highlight.
        if (marked != null) marked.mark(0, 0, 0, 0);
        marked = null;
    }

    private final Runnable edgeTurn = () -> {
        // Hinter der letzten Seite wird eine leere angeboten.
        if (edgeDir > 0 && workspace.currentPage() == workspace.pageCount() - 1) {
            if (workspace.currentLayout().getChildCount() == 0) return;
            workspace.addView(newPage());
        }
        // edgeDir is reset after turning, so the next move that still sits at the edge schedules
        // another turn 600 ms later.
        workspace.scrollPageBy(edgeDir);
        edgeDir = 0;
    };

    private void edge(int dir) {
        // Repeated calls with the same direction keep the pending timer; any change cancels it,
        // and a non-zero direction starts a new 600 ms wait.
        if (dir == edgeDir) return;
        edgeDir = dir;
        layer.removeCallbacks(edgeTurn);
        if (dir != 0) layer.postDelayed(edgeTurn, 600);
    }

    private boolean inFolderCard(float x, float y) {
        // The folder's card is its first child, as openFolder also relies on.
        return folder != null && inside(folder.getChildAt(0), x, y);
    }

    @Override
    public void onDragStart(DragController.DragInfo d) {
        closeMenu();
        // A drag from the drawer hides it at once, without animation, and clears the search so the
        // home screen is free for the drop.
        if (d.source == DragController.SRC_DRAWER) {
            drawer.animate().cancel();
            drawer.setVisibility(View.GONE);
            search.setText("");
        }
        boolean home = d.source == DragController.SRC_WORKSPACE || d.source == DragController.SRC_DOCK;
        // The first flag is true only for workspace and dock sources; the second tells whether the
        // app, taken from the drag or from its item, can be uninstalled.
        dropBar.show(home, canUninstall(d.app != null ? d.app : appOf(d.item)));
    }

    @Override
    public void onDragMove(DragController.DragInfo d, float x, float y) {
        // The drop-bar hover is kept for onDrop; over the bar or the open folder card no cell is
        // marked and any edge turn is cancelled.
        hover = dropBar.hitTest(layer, x, y);
        dropBar.setHover(hover);
        unmark();
        if (hover != DropBar.NONE || inFolderCard(x, y)) {
            edge(0);
            return;
        }
        Target t = target(d, x, y);
        if (t != null) {
            int sx = d.item != null ? d.item.spanX : 1, sy = d.item != null ? d.item.spanY : 1;
            t.layout.mark(t.cellX, t.cellY, sx, sy);
            marked = t.layout;
        }
        float e = Style.dp(this, 20);
        // Page turns happen only over the desktop and within 20 dp of the left or right edge of
        // the layer.
        edge(t == null || t.container != ItemInfo.CONTAINER_DESKTOP ? 0 : x < e ? -1 : x > layer.getWidth() - e ? 1 : 0);
    }

    @Override
    public Rect onDrop(DragController.DragInfo d, float x, float y) {
        edge(0);
        unmark();
        // Removal needs an item, so a drawer app dropped on remove does nothing; removed is set on
        // the drag info before the item leaves the model.
        if (hover == DropBar.REMOVE && d.item != null) {
            d.removed = true;
            model.remove(d.item);
            model.commit();
            return null;
        }
        if (hover == DropBar.UNINSTALL) {
            uninstall(d.app != null ? d.app : appOf(d.item));
            return null;
        }
        // A folder child dropped inside the open card is reordered; dropped elsewhere, the folder
        // closes and the child goes through the normal drop below.
        if (d.source == DragController.SRC_FOLDER && folder != null) {
            if (inFolderCard(x, y)) {
                reorderFolder(d.item, x, y);
                return null;
            }
            folder.closeNow();
        }
        Target t = target(d, x, y);
        if (t == null) return null;
        // A drawer app has no item yet, so a new one is created for it.
        ItemInfo it = d.item != null ? d.item : model.createAppItem(d.app);
        ItemInfo other = occupant(t, it);
        // A single-cell item dropped on another joins an existing folder or forms a new folder
        // with it when both can; otherwise the drop is refused. Larger items need all their cells
        // free, ignoring their own old position.
        if (other != null && it.isSingleCell()) {
            if (other.type == ItemInfo.TYPE_FOLDER && it.canJoinFolder()) model.addToFolder(other, it);
            else if (other.canJoinFolder() && it.canJoinFolder()) model.createFolder(other, it);
            else return null;
        } else if (model.occupancy(t.container, t.screen, it).isFree(t.cellX, t.cellY, it.spanX, it.spanY)) {
            model.move(it, t.container, t.screen, t.cellX, t.cellY);
        } else {
            return null;
        }
        // The result is the final cell rectangle in layer coordinates; null is returned for every
        // drop that gives no cell.
        Rect r = new Rect();
        t.layout.cellRect(t.cellX, t.cellY, it.spanX, it.spanY, r);
        int[] o = layer.locationOf(t.layout);
        r.offset(o[0], o[1]);
        model.commit();
        return r;
    }

    /** Im offenen Ordner: das Kind an die Stelle des Kindes unter dem Finger. */
    private void reorderFolder(ItemInfo child, float x, float y) {
        // For a folder child, container is the folder's id. Example: [A, B, C, D] with A dropped
        // on C gives i = 2 and then [B, C, A, D].
        List<ItemInfo> kids = model.folderChildren(child.container);
        List<IconView> views = new ArrayList<>();
        collectIcons(folder, views);
        for (IconView v : views) {
            if (v.item == child || !inside(v, x, y)) continue;
            int i = kids.indexOf(v.item);   // vor dem Entfernen, sonst rueckt es nach vorn
            kids.remove(child);
            kids.add(i, child);
            break;
        }
        // With no other icon under the finger the order is unchanged but still written back and
        // committed.
        model.reorderFolder(child.container, kids);
        model.commit();   // bindWorkspace baut den offenen Ordner neu
    }

    /**
     * Depth-first search collecting every IconView inside the group.
     */
    private static void collectIcons(ViewGroup g, List<IconView> out) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof IconView) out.add((IconView) v);
            else if (v instanceof ViewGroup) collectIcons((ViewGroup) v, out);
        }
    }

    @Override
    public void onDragEnd(DragController.DragInfo d) {
        edge(0);
        unmark();
        dropBar.hide();
        // A page added by an edge turn but never used has no items in the model; rebuilding drops
        // it.
        if (workspace.pageCount() > model.pageCount()) bindWorkspace();
    }
}
