package de.zalnevex.launcher.icons;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * LRU-Cache fuer Icons, laedt auf Hintergrund-Threads und liefert die
 * Ergebnisse auf dem Main-Thread aus.
 */
public final class IconCache {

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The map and generation are unsynchronized and are changed in callbacks posted to the main
     * looper. Therefore load and clear must run on the main thread.
     */
    private final Map<String, List<Consumer<Bitmap>>> pending = new HashMap<>();
    private int generation;

    public IconCache() {
        // Budget 1/10 des Heaps, maximal 24 MB
        int max = (int) Math.min(Runtime.getRuntime().maxMemory() / 10, 24 * 1024 * 1024);
        cache = new LruCache<String, Bitmap>(max) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are measured in bytes, which matches the byte budget above.
                return value.getAllocationByteCount();
            }
        };
        // Two daemon threads. The priority is set inside the thread because setThreadPriority
        // affects the calling thread.
        pool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "nll-icons");
            t.setDaemon(true);
            return t;
        });
    }

    /** Synchrone Abfrage, null wenn noch nicht im Cache */
    public Bitmap getCached(String key) {
        return cache.get(key);
    }

    /**
     * Cache-Treffer wird sofort geliefert; sonst laedt der Loader im Hintergrund.
     * Gleichzeitige Anfragen fuer denselben Schluessel teilen sich einen Ladevorgang.
     * Schlaegt das Laden fehl, wird kein Ergebnis geliefert.
     */
    public void load(String key, Callable<Bitmap> loader, Consumer<Bitmap> result) {
        Bitmap hit = cache.get(key);
        if (hit != null) {
            result.accept(hit);
            return;
        }
        List<Consumer<Bitmap>> waiters = pending.get(key);
        if (waiters != null) {
            waiters.add(result);
            return;
        }
        waiters = new ArrayList<>();
        waiters.add(result);
        pending.put(key, waiters);

        // The generation is captured now, so results started before a clear() are dropped when
        // they arrive.
        final int gen = generation;
        pool.execute(() -> {
            Bitmap b = null;
            try {
                b = loader.call();
            } catch (Throwable ignored) {
                // Fehler beim Laden: kein Ergebnis
            }
            final Bitmap out = b;
            main.post(() -> {
                if (gen != generation) return; // altes Paket: die Wartenden gehoeren dem neuen Ladevorgang
                // On failure the waiters are removed without a callback, so a later load for the
                // key starts a new attempt.
                List<Consumer<Bitmap>> all = pending.remove(key);
                if (out != null) cache.put(key, out);
                if (all != null && out != null) {
                    for (Consumer<Bitmap> c : all) c.accept(out);
                }
            });
        });
    }

    /** Icon-Paket gewechselt: alles neu laden */
    public void clear() {
        generation++;
        pending.clear();
        cache.evictAll();
    }

    /** Ein Paket wurde neu installiert: dessen Eintraege raus */
    public void invalidate(String packageName) {
        // Iterating a snapshot allows removal during the loop. This is a substring match, so keys
        // that merely contain this package name are dropped as well. Loads already in flight are
        // not affected.
        for (String k : cache.snapshot().keySet()) {
            if (k.contains(packageName)) cache.remove(k);
        }
    }

    /**
     * Reagiert auf ComponentCallbacks2.onTrimMemory: ab BACKGROUND wird der Cache
     * halbiert, bei COMPLETE ganz geleert.
     *
     * @param level ComponentCallbacks2.TRIM_MEMORY_*
     */
    public void trim(int level) {
        // The TRIM_MEMORY_* levels grow with severity, so ">=" covers BACKGROUND and every level
        // above it. trimToSize leaves maxSize unchanged, so the cache can grow back, for example
        // from 12 MB to 24 MB.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            cache.trimToSize(cache.maxSize() / 2);
        }
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            cache.evictAll();
        }
    }
}
