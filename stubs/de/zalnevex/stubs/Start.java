package de.zalnevex.stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * STAND-IN, kein Test: startet die App unter Robolectric auf dem Telefon aus {@link Geraet}. Oeffnet
 * {@code de.zalnevex.design.MainActivity} oder die mit {@code -Dactivity=...} genannte Activity
 * (z. B. {@code de.zalnevex.launcher.LauncherActivity}), gibt die Texte auf dem Bildschirm aus und
 * schreibt ein Bild des Bildschirms nach {@code target/start.png}.
 *
 * <p>Aufruf: {@code mvn -q test -Dtest=Start [-Dactivity=de.zalnevex.launcher.LauncherActivity]}
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Geraet.Sender.class, Geraet.Starter.class, Geraet.WidgetDienst.class, Geraet.WidgetHost.class,
        Geraet.Hintergrund.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void starten() throws Exception {
        Geraet.einrichten();
        String name = System.getProperty("activity", "de.zalnevex.design.MainActivity");
        Class<? extends Activity> klasse = Class.forName(name).asSubclass(Activity.class);
        // Der Startbildschirm ist ab Werk aus; wer ihn startet, hat ihn eingeschaltet.
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                new ComponentName(RuntimeEnvironment.getApplication(), klasse),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Activity a = Robolectric.buildActivity(klasse).setup().get();
        Geraet.laufen(1500);
        View inhalt = a.findViewById(android.R.id.content);
        System.out.println("== " + name);
        texte(inhalt);
        Bitmap bild = Bitmap.createBitmap(inhalt.getWidth(), inhalt.getHeight(), Bitmap.Config.ARGB_8888);
        inhalt.draw(new Canvas(bild));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bild.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Bild: " + png.getAbsolutePath());
    }

    /** Gibt die sichtbaren Texte aus; Ansichten ohne Text mit ihrer Beschreibung in Klammern. */
    private static void texte(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        } else if (!(v instanceof TextView) && v.getContentDescription() != null) {
            System.out.println("[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texte(((ViewGroup) v).getChildAt(i));
        }
    }
}
