package de.zalnevex.design;

import android.content.Context;

import de.zalnevex.launcher.model.LauncherPrefs;

/** Die verfügbaren Design-Pakete und die Auswahl des aktiven Pakets. */
final class DesignPakete {

    private DesignPakete() {}

    /**
     * Must be declared before ALLE. Static initialisers run in textual order, so ALLE would
     * otherwise hold null.
     */
    static final DesignPaket ZALNEVEX = new DesignPaket("zalnevex",
            R.string.paket_zalnevex, R.string.paket_zalnevex_text,
            R.drawable.de_zalnevex_design, R.drawable.vorschau_bild, R.style.Theme_Zalnevex,
            "home.png", "lock.png",
            Videos.NORMAL, Videos.LADEN,
            new DesignPaket.TastaturFarben(0xFF142A44, 0xFF0D1A30, 0xFF1A3350, 0xFF66D9E7,
                    0xFFEDF5FF, 0xFF9CCCF6, 0xFF071425, 0xFF2C4A66, 0xFFC3D1E5,
                    0xFF0D1A30, 0xFF090F20),
            null);   // Kein eigenes Symbolpaket – nutzt das der App

    /** Alle Pakete. */
    static final DesignPaket[] ALLE = {ZALNEVEX};

    /** Das Standardpaket. */
    static DesignPaket standard() { return ALLE[0]; }

    /** Paket mit dieser ID. {@code null}, wenn es keines gibt. */
    static DesignPaket finden(String id) {
        if (id != null) for (DesignPaket d : ALLE) if (d.id.equals(id)) return d;
        return null;
    }

    /**
     * Das aktive Paket aus {@code Widgets.prefs}, sonst {@link #standard}.
     */
    static DesignPaket aktiv(Context ctx) {
        // A missing or unknown stored ID falls back to the standard package.
        DesignPaket d = finden(Widgets.prefs(ctx).getString(K_PAKET, null));
        return d != null ? d : standard();
    }

    /** Schlüssel des aktiven Pakets in {@link Widgets#prefs}. */
    static final String K_PAKET = "designPaket";

    /**
     * Wählt ein Paket, setzt dessen Symbolpaket und aktualisiert die Widgets, wenn sich das Paket geändert hat.
     *
     * @return {@code true}, wenn sich das Paket geändert hat.
     */
    static boolean waehlen(Context ctx, String id) {
        DesignPaket neu = finden(id);
        // An unknown ID changes nothing, not even the icon pack.
        if (neu == null) return false;
        // Compared before the write, so anders reflects the previous choice.
        boolean anders = !neu.id.equals(aktiv(ctx).id);
        Widgets.prefs(ctx).edit().putString(K_PAKET, neu.id).apply();
        // Symbolpaket des Pakets setzen (s. {@link DesignPaket#iconPaket}).
        LauncherPrefs lau = new LauncherPrefs(ctx);
        // A null iconPaket selects the app's own package as icon pack.
        String icon = neu.iconPaket != null ? neu.iconPaket : ctx.getPackageName();
        // Written only when it differs from the current setting.
        if (!icon.equals(lau.iconPack())) lau.raw().edit().putString(LauncherPrefs.KEY_ICON_PACK, icon).apply();
        // Widgets are refreshed only on a real change and only if at least one is pinned.
        if (anders && Widgets.irgendeinWidget(ctx)) Widgets.aktualisierenSenden(ctx);
        return anders;
    }
}
