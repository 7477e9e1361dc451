/*
 * Installs effect packs shipped in the app's assets and reports progress through
 * assets/effect-bundle/state.json under app storage. prepare must run first: it loads and checks
 * embedded-effects/catalog.json and writes the initial state. catalog and copy read from that
 * catalog, while start launches a background install loop and stop cancels it. All static fields
 * are guarded by the class lock, and the generation counter lets stop make an older worker's
 * progress callback throw and its state writes be skipped.
 */
package org.rendador.FreeKill;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CounterEmbeddedPacks {
    private static final String PREFIX = "embedded-effects/";
    private static ExecutorService worker;
    private static Context context;
    private static Path root;
    private static JSONObject catalog;
    /**
     * Incremented by start and stop; a worker compares its captured value with this field to learn
     * whether it has been superseded.
     */
    private static int generation;

    /**
     * Clearing catalog first means a missing or invalid catalog makes catalog return null and start
     * do nothing. When the assets hold no catalog.json, any old state file is deleted.
     */
    static synchronized void prepare(Activity activity) {
        context = activity.getApplicationContext();
        catalog = null;
        try {
            File base = context.getExternalFilesDir(null);
            if (base == null) base = context.getFilesDir();
            root = base.getCanonicalFile().toPath();
            String[] entries = context.getAssets().list("embedded-effects");
            if (entries == null || !Arrays.asList(entries).contains("catalog.json")) {
                Files.deleteIfExists(BundledPackInstaller.safe(root, "assets/effect-bundle/state.json"));
                return;
            }
            try (InputStream input = context.getAssets().open(PREFIX + "catalog.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    output.write(buffer, 0, count);
                    // The size is checked after each chunk, so reading stops once more than
                    // 524,288 bytes have been read.
                    if (output.size() > 512 * 1024) throw new IOException("Catalog too large");
                }
                JSONObject loaded = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                BundledPackInstaller.validate(loaded);
                catalog = loaded;
            }
            state("preparing", "正在准备内置特效", 0, 3);
        } catch (Exception exception) {
            Log.e("EmbeddedPacks", "Cannot prepare effects", exception);
            try {
                state("error", "内置资源校验失败，请重新安装完整体验版。", 0, 3);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each entry is re-parsed from its text, so callers get independent copies without "files" and
     * with "bundled" set to true.
     */
    static JSONArray catalog() throws Exception {
        synchronized (CounterEmbeddedPacks.class) {
            if (catalog == null) return null;
            JSONArray packs = new JSONArray();
            JSONArray source = catalog.getJSONArray("packs");
            for (int index = 0; index < source.length(); ++index) {
                JSONObject element = new JSONObject(source.getJSONObject(index).toString());
                element.remove("files");
                element.put("bundled", true);
                packs.put(element);
            }
            return packs;
        }
    }

    /**
     * The search does not stop at the first hit, so with duplicate ids the last matching entry is
     * used.
     */
    static synchronized void copy(JSONObject request, Path target) throws Exception {
        if (catalog == null) throw new IOException("Embedded catalog unavailable");
        JSONObject found = null;
        JSONArray packs = catalog.getJSONArray("packs");
        for (int index = 0; index < packs.length(); ++index) {
            if (packs.getJSONObject(index).getString("id").equals(request.getString("id"))) {
                found = packs.getJSONObject(index);
            }
        }
        if (found == null) throw new IOException("Unknown embedded resource");
        BundledPackInstaller.copyVerified(name -> context.getAssets().open(PREFIX + name), found, target);
    }

    /**
     * Every caller holds the class lock, so writes to the state file never interleave.
     */
    private static void state(String value, String message, int completed, int total) throws Exception {
        BundledPackInstaller.writeJson(BundledPackInstaller.safe(
                root, "assets/effect-bundle/state.json"), new JSONObject()
                .put("required", true).put("state", value).put("title", message)
                .put("completed", completed).put("total", total));
    }

    static synchronized void start() {
        if (catalog == null || worker != null) return;
        // The worker captures snapshots of root, catalog and context, so a later prepare does not
        // change a run already under way.
        int current = ++generation;
        Path targetRoot = root;
        JSONObject source = catalog;
        Context appContext = context;
        worker = Executors.newSingleThreadExecutor();
        worker.submit(() -> {
            // Each pass installs everything. On success it writes "ready" and ends; on failure it
            // writes "error" and waits for a retry request.
            while (!Thread.currentThread().isInterrupted()) try {
                BundledPackInstaller.install(targetRoot, source,
                        name -> appContext.getAssets().open(PREFIX + name),
                        CounterResourcePacks::extract,
                        (stage, completed, total) -> {
                    synchronized (CounterEmbeddedPacks.class) {
                        // A stale worker aborts the install by throwing here; the catch block then
                        // sees the generation mismatch and returns without writing state.
                        if (current != generation) throw new InterruptedIOException();
                        state("preparing", stage, completed, total);
                    }
                });
                synchronized (CounterEmbeddedPacks.class) {
                    if (current == generation) state("ready", "内置特效已就绪", 3, 3);
                }
                return;
            } catch (Exception exception) {
                Log.e("EmbeddedPacks", "Resource preparation failed", exception);
                synchronized (CounterEmbeddedPacks.class) {
                    if (current != generation) return;
                    try {
                        state("error", "资源准备未完成，请确认存储空间后重试。", 0, 3);
                    } catch (Exception ignored) {
                    }
                }
                try {
                    // Polls every 500 ms for retry.json, without following links, then deletes it
                    // and loops. An interrupt from shutdownNow makes sleep throw, which ends the
                    // worker.
                    Path retry = BundledPackInstaller.safe(targetRoot, "assets/effect-bundle/retry.json");
                    while (!Files.exists(retry, LinkOption.NOFOLLOW_LINKS)) Thread.sleep(500);
                    Files.delete(retry);
                } catch (Exception ignored) {
                    return;
                }
            }
        });
        // The task runs on; the thread ends once it returns.
        worker.shutdown();
    }

    /**
     * Incrementing generation makes a running worker's next callback abort, and clearing worker
     * lets a later start create a fresh one.
     */
    static synchronized void stop() {
        ++generation;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }
}
