package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.zalnevex.launcher.R;
import de.zalnevex.launcher.model.ItemInfo;

import java.util.List;

/**
 * Expanded folder overlay: a dimming scrim with a centred rounded card holding
 * the folder name as an inline editable title above the folder's apps in a
 * grid. Tapping the scrim closes the folder.
 *
 * The grid height hugs the content up to a MAXIMUM height; beyond that the
 * grid scrolls. The title is single-line.
 *
 * Rendering and interaction of the contained icons are delegated to the
 * callbacks.
 */
public final class FolderView extends FrameLayout {

    public interface Callbacks {
        void bindFolderChild(ItemInfo child, IconView v);
        void onFolderChildClick(ItemInfo child, IconView v);
        boolean onFolderChildLongClick(ItemInfo child, IconView v);
        /** Called when the folder starts closing. */
        void onFolderClosed(FolderView fv);
        /** Called when the folder was renamed, with the trimmed new name. */
        void onFolderRenamed(ItemInfo folder, String newTitle);
    }

    public final ItemInfo folder;
    private final Callbacks cb;
    private final LinearLayout card;
    private final EditText title;
    private final LinearLayout rowsBox;
    private boolean closing;

    public FolderView(Context c, ItemInfo folder, Callbacks cb) {
        super(c);
        this.folder = folder;
        this.cb = cb;

        // Dimming scrim.
        setBackgroundColor(0x99050A16);
        // The scrim consumes taps outside the card and closes the folder on tap.
        setClickable(true);
        setOnClickListener(v -> close());

        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Style.card(c, 28, 0xF2));
        card.setElevation(Style.dp(c, 16));
        int pad = Style.dpi(c, 16);
        card.setPadding(pad, pad, pad, pad);
        card.setClickable(true);                       // swallow taps inside the card

        LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = Style.dpi(c, 24);
        clp.setMargins(margin, margin, margin, margin);
        addView(card, clp);

        // Folder name, placed ABOVE the apps inside the card: a single-line
        // editable title. The done key hides the keyboard and drops focus.
        title = new EditText(c);
        title.setBackground(null);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xFF66D9E7);
        title.setHintTextColor(0xFF7F93AD);
        title.setHint(R.string.nll_folder_name_hint);
        title.setTextSize(20);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        title.setShadowLayer(Style.dp(c, 10), 0, 0, 0xFF66D9E7);
        title.setSingleLine(true);
        title.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        title.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // folder.title may be null. close compares the edited text against an empty string in that
        // case.
        title.setText(folder.title);
        title.setOnEditorActionListener((v, actionId, e) -> {
            // Every editor action is consumed and only hides the keyboard. The rename is applied
            // on close.
            hideKeyboard();
            title.clearFocus();
            return true;
        });
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));

        // A plain ScrollView holding the folder rows; setChildren adds the rows
        // explicitly and sizes the ScrollView.
        ScrollView sv = new ScrollView(c);
        sv.setVerticalScrollBarEnabled(false);
        rowsBox = new LinearLayout(c);
        rowsBox.setOrientation(LinearLayout.VERTICAL);
        sv.addView(rowsBox);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Style.dpi(c, 8);
        card.addView(sv, lp);
    }

    /**
     * Build the rows (near-square grid), one icon per cell, rows added
     * explicitly. Height hugs the content up to a maximum; beyond that the grid
     * scrolls inside the ScrollView.
     */
    public void setChildren(List<ItemInfo> kids, int iconSize, boolean showLabels) {
        rowsBox.removeAllViews();
        // Near-square column count: 2 up to 4 apps, 3 up to 9, otherwise 4.
        int cols = kids.size() <= 4 ? 2 : (kids.size() <= 9 ? 3 : 4);
        if (kids.size() > 16) cols = 4;
        // Label space is added to the icon. At density 2 with iconSize 120px and labels shown,
        // rowH is 192px.
        int rowH = Style.dpi(getContext(), showLabels ? 36 : 20) + iconSize;
        LinearLayout row = null;
        for (int i = 0; i < kids.size(); i++) {
            // i = 0 always creates the first row, so row is never null when used below.
            if (i % cols == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                rowsBox.addView(row, new LinearLayout.LayoutParams(-1, rowH));
            }
            ItemInfo child = kids.get(i);
            IconView iv = new IconView(getContext());
            iv.item = child;
            iv.setIconSize(iconSize);
            cb.bindFolderChild(child, iv);
            iv.setOnClickListener(v -> cb.onFolderChildClick(child, iv));
            iv.setOnLongClickListener(v -> cb.onFolderChildLongClick(child, iv));
            row.addView(iv, new LinearLayout.LayoutParams(0, rowH, 1));
        }
        // Equalize the last row's width with filler cells.
        if (row != null) {
            // Pads the last row so its cells keep the same width. 10 apps in 4 columns leave 2 in
            // the last row, giving fill 2. A full row gives 0.
            int fill = (cols - row.getChildCount() % cols) % cols;
            for (int f = 0; f < fill; f++) {
                row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, rowH, 1));
            }
        }
        // ScrollView height: up to 4 rows + half a row visible as a scroll cue,
        // otherwise wrap the content.
        ViewGroup.LayoutParams slp = ((View) rowsBox.getParent()).getLayoutParams();
        int rows = (kids.size() + cols - 1) / cols;
        // 17 apps in 4 columns make 5 rows, so the height becomes 4.5 × rowH. 16 apps make 4 rows
        // and wrap.
        slp.height = rows > 4 ? 4 * rowH + rowH / 2 : LayoutParams.WRAP_CONTENT;
        ((View) rowsBox.getParent()).setLayoutParams(slp);
    }

    /** Soft zoom-in from the given rect. */
    public void animateOpen(Rect from) {
        card.setAlpha(0f);
        card.setScaleX(0.6f);
        card.setScaleY(0.6f);
        setAlpha(0f);
        // Posted so the card has been laid out. With no rect, or a zero width, the pivot stays at
        // the card's centre.
        post(() -> {
            if (from != null && card.getWidth() > 0) {
                // Pivot toward the source rect for the expand effect.
                card.setPivotX(Math.max(0, Math.min(card.getWidth(), from.centerX() - card.getLeft())));
                card.setPivotY(Math.max(0, Math.min(card.getHeight(), from.centerY() - card.getTop())));
            }
            animate().alpha(1f).setDuration(160).start();
            card.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(200).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        });
    }

    /** Close the folder (animated). Idempotent. */
    public void close() {
        // close and closeNow share this flag, so only the first call renames and notifies.
        if (closing) return;
        closing = true;
        hideKeyboard();
        // Persist a renamed folder before leaving.
        String newTitle = title.getText().toString().trim();
        // Blank input on a null title is no change. Changing an existing title to whitespace
        // reports an empty name.
        if (!newTitle.equals(folder.title == null ? "" : folder.title)) {
            cb.onFolderRenamed(folder, newTitle);
        }
        // onFolderClosed runs below while this view is still attached. Removal happens only after
        // the fade.
        animate().alpha(0f).setDuration(140).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
        }).start();
        card.animate().scaleX(0.85f).scaleY(0.85f).setDuration(140).start();
        cb.onFolderClosed(this);
    }

    /** Close immediately without animation. */
    public void closeNow() {
        if (closing) return;
        closing = true;
        hideKeyboard();
        String newTitle = title.getText().toString().trim();
        if (!newTitle.equals(folder.title == null ? "" : folder.title)) {
            cb.onFolderRenamed(folder, newTitle);
        }
        // Hidden at once. The parent is captured before the callback, so removal is posted to that
        // same parent and happens after onFolderClosed returns.
        setVisibility(GONE);
        ViewGroup parent = (ViewGroup) getParent();
        cb.onFolderClosed(this);
        if (parent != null) parent.post(() -> parent.removeView(this));
    }

    public boolean isClosing() { return closing; }

    private void hideKeyboard() {
        InputMethodManager imm =
                getContext().getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
