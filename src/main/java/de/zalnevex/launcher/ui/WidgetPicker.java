/*
 * Shows a bottom sheet over a translucent scrim that lists home-screen widget providers from every
 * user profile, optionally limited to one package, grouped into labelled sections with a preview
 * card per widget. The constructor builds the views, then load() collects and sorts providers on a
 * shared background thread and posts the flat row list back to the main thread. The adapter
 * renders that list as section headers and clickable cards whose previews are produced through
 * IconCache. Picking a card or tapping the scrim goes through close(), which reports to Callbacks
 * and removes the view after a fade.
 */
package de.zalnevex.launcher.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalnevex.launcher.R;
import de.zalnevex.launcher.icons.IconCache;
import de.zalnevex.launcher.model.Search;
import de.zalnevex.launcher.model.WidgetSizes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bottom sheet listing installed widgets, grouped by provider app, with previews. It is a plain View
 * layered over the launcher and reports the picked widget through {@link Callbacks#onWidgetPicked}.
 */
public final class WidgetPicker extends FrameLayout {

    /**
     * close() calls onPickerClosed synchronously, before the fade ends. A card click runs close()
     * first, so onPickerClosed arrives before onWidgetPicked.
     */
    public interface Callbacks {
        void onWidgetPicked(AppWidgetProviderInfo info);
        void onPickerClosed(WidgetPicker picker);
    }

    // one shared background worker for the process
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private final Callbacks cb;
    private final IconCache cache;
    private final int cellW, cellH, cols, rowsMax;

    private final LinearLayout sheet;
    private final ListView list;
    private final ProgressBar progress;
    private final TextView empty;

    /**
     * Changed only inside the runnable posted to the main looper, so the adapter always reads it
     * on the UI thread.
     */
    private final List<Object> rows = new ArrayList<>(); // Header section | AppWidgetProviderInfo
    /**
     * Set once by close(); it makes close() run only once and makes card clicks during the fade do
     * nothing.
     */
    private boolean closing;

    /**
     * A null filterPackage lists every package; otherwise only providers from that package are
     * shown.
     */
    public WidgetPicker(Context context, IconCache cache, String filterPackage,
                        int cellW, int cellH, int cols, int rowsMax, int bottomInset, Callbacks cb) {
        super(context);
        this.cb = cb;
        this.cache = cache;
        this.cellW = cellW;
        this.cellH = cellH;
        this.cols = cols;
        this.rowsMax = rowsMax;

        setBackgroundColor(0x99050A16); // translucent scrim
        setClickable(true);
        setOnClickListener(v -> close()); // tap outside the sheet = dismiss

        // ---- the sheet ----
        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(Style.card(context, 28f, 0xF8));
        sheet.setClickable(true); // swallow taps so they never reach the scrim
        sheet.setElevation(Style.dp(context, 16f));
        int pad = Style.dpi(context, 16f);
        // bottomInset is added to the bottom padding only, which moves the list content above the
        // inset area.
        sheet.setPadding(pad, pad, pad, pad + bottomInset);

        // The sheet takes 72% of the display height; for example, 2400 px gives 1728 px.
        int sheetH = (int) (getResources().getDisplayMetrics().heightPixels * 0.72f);
        LayoutParams slp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sheetH, Gravity.BOTTOM);
        // The negative bottom margin lets the sheet reach 24dp past the bottom edge of the picker
        // frame.
        slp.setMargins(Style.dpi(context, 6f), 0, Style.dpi(context, 6f), -Style.dpi(context, 24f));
        addView(sheet, slp);

        // grabber pill
        View grabber = new View(context);
        grabber.setBackground(Style.pill(context, 0x8066D9E7, 0x66D9E7));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(Style.dpi(context, 40f), Style.dpi(context, 4f));
        glp.gravity = Gravity.CENTER_HORIZONTAL;
        glp.bottomMargin = Style.dpi(context, 12f);
        sheet.addView(grabber, glp);

        TextView title = new TextView(context);
        title.setText(R.string.nll_widget_picker_title);
        title.setTextColor(0xFF66D9E7);
        title.setTextSize(15f);
        title.setAllCaps(true);
        title.setLetterSpacing(0.08f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(Style.dpi(context, 4f), 0, 0, Style.dpi(context, 8f));
        sheet.addView(title);

        FrameLayout body = new FrameLayout(context);
        // Zero height with weight 1 gives the body all the height left after the grabber and the
        // title.
        sheet.addView(body, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        list = new ListView(context);
        list.setDivider(null);
        list.setSelector(new android.graphics.drawable.ColorDrawable(0));
        list.setVerticalScrollBarEnabled(false);
        // adapter is a field initializer, so it is already assigned when the constructor body runs
        // here.
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        body.addView(list);

        // The spinner stays visible until load() posts its result; empty stays hidden until then.
        progress = new ProgressBar(context);
        body.addView(progress, new FrameLayout.LayoutParams(
            Style.dpi(context, 40f), Style.dpi(context, 40f), Gravity.CENTER));

        empty = new TextView(context);
        empty.setText(R.string.nll_widget_none);
        empty.setTextColor(0xFFA8BAD3);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(GONE);
        body.addView(empty, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The posted result touches list, progress and empty, so the load starts only after all
        // three exist.
        load(filterPackage);

        // enter motion: sheet slides in from below
        sheet.setTranslationY(sheetH);
        sheet.animate().translationY(0f).setDuration(240)
            .setInterpolator(new android.view.animation.DecelerateInterpolator(2f)).start();
    }

    private void load(String filterPackage) {
        final Context appCtx = getContext().getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // All provider, profile and label queries run on BG; the UI is touched only through the
        // main Handler.
        BG.execute(() -> {
            AppWidgetManager wm = AppWidgetManager.getInstance(appCtx);
            UserManager um = appCtx.getSystemService(UserManager.class);
            LauncherApps la = appCtx.getSystemService(LauncherApps.class);

            // group by owning package and profile, preserving provider info
            java.util.Map<String, List<AppWidgetProviderInfo>> groups = new java.util.LinkedHashMap<>();
            java.util.Map<String, String> groupLabel = new java.util.LinkedHashMap<>();
            for (UserHandle user : um.getUserProfiles()) {
                List<AppWidgetProviderInfo> avail;
                // If a profile's providers cannot be read, that profile is skipped instead of
                // aborting the whole load.
                try { avail = wm.getInstalledProvidersForProfile(user); } catch (Exception e) { continue; }
                for (AppWidgetProviderInfo info : avail) {
                    String pkg = info.provider.getPackageName();
                    if (filterPackage != null && !filterPackage.equals(pkg)) continue;
                    // home-screen widgets only
                    if ((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == 0) continue;
                    // skip widgets their provider hides from pickers
                    if ((info.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) != 0) continue;
                    // Keying by package and user hash gives the same app separate sections in
                    // different profiles.
                    String key = pkg + '#' + user.hashCode();
                    if (!groups.containsKey(key)) {
                        groups.put(key, new ArrayList<>());
                        // The label falls back to the package name if the application lookup
                        // throws.
                        String label = pkg;
                        try { label = la.getApplicationInfo(pkg, 0, user)
                            .loadLabel(appCtx.getPackageManager()).toString(); } catch (Exception ignored) { }
                        groupLabel.put(key, label);
                    }
                    groups.get(key).add(info);
                }
            }
            // Sections are ordered by their looked-up labels, then each section's widgets by their
            // own labels. The output is flat: a Header followed by that group's providers.
            List<String> keys = new ArrayList<>(groups.keySet());
            Search.sortByLabel(keys, groupLabel::get); // alphabetical sections
            List<Object> out = new ArrayList<>();
            for (String k : keys) {
                out.add(new Header(groupLabel.get(k)));
                List<AppWidgetProviderInfo> widgets = groups.get(k);
                Search.sortByLabel(widgets, w -> String.valueOf(w.loadLabel(appCtx.getPackageManager())));
                out.addAll(widgets);
            }
            // The rows are replaced in one main-thread step. empty becomes visible only when
            // nothing passed the filters.
            main.post(() -> {
                rows.clear();
                rows.addAll(out);
                progress.setVisibility(GONE);
                empty.setVisibility(rows.isEmpty() ? VISIBLE : GONE);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int p) { return rows.get(p); }
        @Override public long getItemId(int p) { return p; }
        // Two view types make ListView hand header views back only to headers and card views only
        // to cards, which keeps the instanceof reuse checks consistent.
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int p) { return rows.get(p) instanceof Header ? 0 : 1; }
        // Headers are disabled, so the list treats them as non-clickable.
        @Override public boolean isEnabled(int p) { return !(rows.get(p) instanceof Header); }

        @Override
        public View getView(int p, View reuse, ViewGroup parent) {
            Context c = parent.getContext();
            Object row = rows.get(p);

            if (row instanceof Header) {
                TextView h = reuse instanceof TextView ? (TextView) reuse : new TextView(c);
                h.setText(((Header) row).label);
                h.setTextColor(0xFFEDF5FF);
                h.setTextSize(16f);
                h.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                h.setPadding(Style.dpi(c, 4f), Style.dpi(c, 18f), 0, Style.dpi(c, 6f));
                return h;
            }

            AppWidgetProviderInfo info = (AppWidgetProviderInfo) row;
            LinearLayout card;
            ImageView preview;
            TextView caption;
            // A reused card is read by child position: 0 is the preview and 1 is the caption, as
            // built in the else branch.
            if (reuse instanceof LinearLayout) {
                card = (LinearLayout) reuse;
                preview = (ImageView) card.getChildAt(0);
                caption = (TextView) card.getChildAt(1);
            } else {
                card = new LinearLayout(c);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackgroundResource(R.drawable.nll_row);
                int pad = Style.dpi(c, 10f);
                card.setPadding(pad, pad, pad, pad);
                preview = new ImageView(c);
                preview.setScaleType(ImageView.ScaleType.FIT_START);
                preview.setAdjustViewBounds(true);
                preview.setMaxHeight(Style.dpi(c, 140f));
                card.addView(preview, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                caption = new TextView(c);
                caption.setTextColor(0xFFA8BAD3);
                caption.setTextSize(13f);
                caption.setPadding(0, Style.dpi(c, 6f), 0, 0);
                card.addView(caption);
            }

            int[] span = spansFor(info);
            caption.setText(c.getString(R.string.nll_widget_label,
                info.loadLabel(c.getPackageManager()), span[0], span[1]));

            // The token joins the provider component and the profile hash. It is both the cache
            // key and the card tag.
            final String token = "wp:" + info.provider.flattenToString() + '#' + info.getProfile().hashCode();
            card.setTag(token);
            // The view first gets whatever the cache returns for this token right now; the
            // asynchronous load below may replace it.
            preview.setImageBitmap(cache.getCached(token));
            final int density = c.getResources().getDisplayMetrics().densityDpi;
            final int maxW = Style.dpi(c, 300f);
            final LinearLayout cardRef = card;
            final ImageView previewRef = preview;
            // The card may have been recycled for another row before the bitmap arrives. The
            // callback applies it only if the card's tag still equals this token.
            cache.load(token,
                () -> preview(c, info, density, maxW),
                bm -> {
                    if (token.equals(cardRef.getTag())) previewRef.setImageBitmap(bm);
                });

            // A click during the fade is ignored. Otherwise the picker closes first and then
            // reports the chosen provider.
            card.setOnClickListener(v -> {
                if (closing) return;
                close();
                cb.onWidgetPicked(info);
            });
            return card;
        }
    };

    /**
     * The planned widget footprint, cell-snapped and clamped to this device's grid (API 31 span hints
     * used when present).
     */
    public int[] spansFor(AppWidgetProviderInfo info) {
        // Spans come from the provider's minimum size measured against the cell size and limited
        // by cols or rowsMax. On API 31+, a positive target cell count overrides that span, kept
        // between 1 and the grid limit.
        int spanX = WidgetSizes.span(info.minWidth, cellW, cols);
        int spanY = WidgetSizes.span(info.minHeight, cellH, rowsMax);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (info.targetCellWidth > 0) spanX = WidgetSizes.clamp(info.targetCellWidth, 1, cols);
            if (info.targetCellHeight > 0) spanY = WidgetSizes.clamp(info.targetCellHeight, 1, rowsMax);
        }
        return new int[] { spanX, spanY };
    }

    /**
     * The fade runs 160 ms and then detaches the view from any parent it still has; the callback
     * fires right away.
     */
    public void close() {
        if (closing) return;
        closing = true;
        animate().alpha(0f).setDuration(160).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
        }).start();
        cb.onPickerClosed(this);
    }

    /**
     * Marks a section title row in rows; every other row is an AppWidgetProviderInfo.
     */
    private static final class Header {
        final String label;
        Header(String label) { this.label = label; }
    }

    /**
     * Uses the preview image, falls back to the icon, and returns null when neither loads. Images
     * wider than maxWidth are scaled down with their aspect ratio kept, and never scaled up. For
     * example, 600x300 with maxWidth 450 gives scale 0.75 and a 450x225 bitmap. Non-positive
     * intrinsic sizes become 1.
     */
    private static Bitmap preview(Context c, AppWidgetProviderInfo info, int density, int maxWidth) {
        Drawable d = info.loadPreviewImage(c, density);
        if (d == null) d = info.loadIcon(c, density);
        if (d == null) return null;
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        float scale = Math.min(1f, maxWidth / (float) w);
        w = Math.max(1, Math.round(w * scale));
        h = Math.max(1, Math.round(h * scale));
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bm));
        return bm;
    }
}
