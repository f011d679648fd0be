/*
 * Keeps the layout JSON in a file in the app's private files directory through AtomicFile, so a
 * write either fully replaces the old content or leaves it intact. read decodes the text with
 * LayoutCodec and returns null both for a missing file and for an unreadable one. write expects
 * text already produced by LayoutCodec.encode.
 */
package de.zalnevex.launcher.model;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Haelt die Anordnung als JSON in einer App-eigenen Datei. {@link AtomicFile} schuetzt
 * vor halb geschriebenen Dateien beim Absturz.
 */
public final class LayoutStore {

    public static final String FILE_NAME = "nll_layout.json";
    private static final String TAG = "NllLayoutStore";

    private final AtomicFile file;

    public LayoutStore(Context context) {
        this.file = new AtomicFile(new File(context.getFilesDir(), FILE_NAME));
    }

    /** Die gespeicherte Anordnung oder null, wenn noch keine existiert bzw. sie kaputt ist. */
    public LayoutCodec.Layout read() {
        try (FileInputStream in = file.openRead()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 16 KB chunks into a growing buffer; a read returning 0 or -1 ends the loop.
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return LayoutCodec.decode(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Anordnung unlesbar, beginne neu", e);
            return null;
        }
    }

    public void write(String json) {
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            // finishWrite commits the new content. On an IOException, failWrite discards the
            // partial write and the previous file stays in place.
            file.finishWrite(out);
        } catch (IOException e) {
            Log.w(TAG, "Speichern fehlgeschlagen", e);
            if (out != null) {
                file.failWrite(out);
            }
        }
    }

    /** Loescht die Datei. */
    public void delete() {
        file.delete();
    }
}
