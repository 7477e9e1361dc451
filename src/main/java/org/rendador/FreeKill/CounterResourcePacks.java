/*
 * Runs a background worker that handles resource pack requests written as small JSON files under
 * assets/resource-pack-download in each storage root, and answers each one in reply.json. A
 * request can list the catalog, uninstall a pack directory under resource_pak, or install a
 * catalog pack through ResourcePackInstaller, which reports progress to progress.json. An install
 * request is copied to active.json before work starts and is deleted only after its reply is
 * written, so an interrupted install is picked up again on a later poll. catalog reads through the
 * static context, which start sets, and extract unpacks an archive under fixed count, name and
 * size limits.
 */
package org.rendador.FreeKill;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CounterResourcePacks {
    private static final String HOST =
            System.getProperty("freekill.resource.host", "https://resources.example");
    private static final String CATALOG = HOST + "/catalog.json";
    private static final long MAX_ARCHIVE = 192L << 20;
    /**
     * Total unpacked budget for one extract call: 256 << 20 = 268,435,456 bytes, shared by all
     * entries.
     */
    private static final long MAX_UNPACKED = 256L << 20;
    /**
     * Catalog bodies are capped at 64 << 10 = 65,536 bytes, both from the network and from the
     * assets.
     */
    private static final int MAX_CATALOG = 64 << 10;
    /**
     * Application context set by start; catalog opens the fallback catalog asset through it.
     */
    private static Context context;
    /**
     * Non-null while polling; start returns early when it is set, so only one schedule exists.
     */
    private static ScheduledExecutorService worker;
    /**
     * Held by each run of process, so a run that stop leaves blocked in a network read ends
     * before a later worker's run begins.
     */
    private static final Object PASS = new Object();

    private CounterResourcePacks() {
    }

    /**
     * Each run starts 400 ms after the previous one ends, so a long install delays every later
     * poll. The external root is handled before the internal one.
     */
    static synchronized void start(Activity activity) {
        if (worker != null) {
            return;
        }
        context = activity.getApplicationContext();
        File external = activity.getExternalFilesDir(null);
        Path files = activity.getFilesDir().toPath();
        worker = Executors.newSingleThreadScheduledExecutor();
        // Each run holds PASS, so two runs never touch the same request, active or reply files at
        // once.
        worker.scheduleWithFixedDelay(() -> {
            for (Path root : external == null
                    ? new Path[]{files}
                    : new Path[]{external.toPath(), files}) {
                try {
                    synchronized (PASS) {
                        process(root);
                    }
                } catch (Exception error) {
                    Log.w("ResourcePacks", "Resource package request failed", error);
                }
            }
        }, 0, 400, TimeUnit.MILLISECONDS);
    }

    static synchronized void stop() {
        if (worker != null) {
            // shutdownNow interrupts a running task; copy and the error path in process both check
            // the interrupt flag.
            worker.shutdownNow();
            worker = null;
        }
    }

    // Handles one pending request file; an install request is kept in active.json until it finishes.
    private static void process(Path files) throws Exception {
        Path state = files.resolve("assets/resource-pack-download");
        // Each listed directory is moved once into state/retired; it is skipped when a quarantine
        // copy already exists, so earlier moves are never overwritten.
        String[] retired = {
                "轻特效v1-20261119-1",
                "轻特效v1-20261119-2",
                "轻特效v1-20261120-3"
        };
        for (String name : retired) {
            Path legacy = files.resolve("resource_pak").resolve(name);
            Path quarantine = state.resolve("retired").resolve(name);
            // NOFOLLOW_LINKS means a symbolic link with a listed name is not moved.
            if (Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(quarantine)) {
                Files.createDirectories(quarantine.getParent());
                Files.move(legacy, quarantine);
            }
        }
        Path request = state.resolve("request.json");
        Path active = state.resolve("active.json");
        // A pending active.json is taken before request.json, so an unfinished install is resumed
        // before any new request is read.
        Path claimed = Files.isRegularFile(active, LinkOption.NOFOLLOW_LINKS)
                ? active
                : request;
        // Missing files and files over 1024 bytes are not read, and nothing is replied for them.
        if (!Files.isRegularFile(claimed, LinkOption.NOFOLLOW_LINKS)
                || Files.size(claimed) > 1024) {
            return;
        }
        final JSONObject parsed;
        try {
            parsed = new JSONObject(new String(
                    Files.readAllBytes(claimed), StandardCharsets.UTF_8));
        } catch (JSONException error) {
            return;
        }
        String id = parsed.optString("id");
        String operation = parsed.optString("operation");
        // Ids may hold only digits, underscore and hyphen, 1 to 48 characters: "1700_2" passes,
        // while "abc" or a missing id is deleted without a reply. The id is echoed into reply.json
        // and progress.json.
        if (!id.matches("[0-9_-]{1,48}")) {
            Files.deleteIfExists(claimed);
            return;
        }
        // The install request is saved to active.json before request.json is deleted, so at least
        // one copy exists between the two steps.
        if (operation.equals("install")) {
            BundledPackInstaller.writeJson(active, parsed);
        }
        if (claimed.equals(request)) {
            Files.deleteIfExists(request);
        }
        // The reply starts with ok false; ok becomes true only when the chosen branch finishes
        // without throwing.
        JSONObject reply = new JSONObject()
                .put("id", id).put("operation", operation).put("ok", false);
        try {
            if (operation.equals("catalog")) {
                reply.put("packs", catalog());
            } else if (operation.equals("uninstall")) {
                uninstall(files, parsed.getString("pack"));
                reply.put("pack", parsed.getString("pack"));
            } else if (operation.equals("install")) {
                // The pack is looked up in a freshly built catalog, so only listed packs can be
                // installed, and the bundled flag comes from catalog.
                JSONArray available = catalog();
                JSONObject selected = find(available, parsed.getString("pack"));
                // Each progress callback overwrites progress.json with the request id, the stage,
                // done and total counts, and the part index and count.
                ResourcePackInstaller installer = new ResourcePackInstaller(
                        files, HOST, id, (stage, done, total, part, parts) ->
                        BundledPackInstaller.writeJson(
                                state.resolve("progress.json"),
                                new JSONObject().put("id", id).put("stage", stage)
                                        .put("done", done).put("total", total)
                                        .put("part", part).put("parts", parts)));
                // Packs marked bundled get a copier that takes the archive from
                // CounterEmbeddedPacks; other packs pass null.
                installer.install(selected, selected.optBoolean("bundled", false)
                        ? (pack, target) -> CounterEmbeddedPacks.copy(selected, target)
                        : null);
                reply.put("pack", selected.getString("id"));
            } else {
                throw new IOException("Invalid request");
            }
            reply.put("ok", true);
        } catch (ResourcePackInstaller.Cancelled cancelled) {
            // A cancelled install is reported with cancelled true and ok still false.
            reply.put("cancelled", true).put("error", cancelled.getMessage());
        } catch (Exception error) {
            // When the worker was interrupted by stop, no reply is written and active.json stays,
            // so the install runs again after the next start.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            reply.put("error", "资源包请求失败：" + error.getMessage());
            Log.w("ResourcePacks", "Resource request failed", error);
        }
        // A reply is written for success and failure alike; for installs active.json is removed
        // only afterwards.
        BundledPackInstaller.writeJson(state.resolve("reply.json"), reply);
        if (operation.equals("install")) {
            Files.deleteIfExists(active);
        }
    }

    /**
     * Fetches the remote catalog; any failure, including failed validation, switches to the
     * catalog shipped in the assets. The chosen document is validated again, and single-part packs
     * whose id and hash match an embedded pack gain bundled true.
     */
    static JSONArray catalog() throws Exception {
        JSONObject document;
        try {
            HttpsURLConnection connection = connect(CATALOG);
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                copy(in, out, MAX_CATALOG);
                document = new JSONObject(new String(
                        out.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
            // The result is discarded here; this call only makes an invalid remote catalog fall
            // through to the asset copy.
            ResourcePackInstaller.validate(document);
        } catch (Exception error) {
            // Fall back to the catalog shipped in the assets.
            try (InputStream in = context.getAssets()
                         .open("res/card-counter/resource-catalog.json");
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                copy(in, out, MAX_CATALOG);
                document = new JSONObject(new String(
                        out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        JSONArray packs = ResourcePackInstaller.validate(document);
        JSONArray bundled = CounterEmbeddedPacks.catalog();
        if (bundled != null) {
            // Single-part packs whose archive matches an embedded copy are marked as bundled.
            for (int index = 0; index < packs.length(); index += 1) {
                JSONObject pack = packs.getJSONObject(index);
                JSONArray parts = pack.getJSONArray("parts");
                // Packs with more than one part are never marked bundled.
                if (parts.length() != 1) {
                    continue;
                }
                for (int bundledIndex = 0;
                     bundledIndex < bundled.length();
                     bundledIndex += 1) {
                    JSONObject local = bundled.getJSONObject(bundledIndex);
                    // Both the id and the sole part's sha256 must match. A pack with a matching id
                    // but a different hash stays a download.
                    if (local.getString("id").equals(pack.getString("id"))
                            && local.getString("sha256").equals(
                            parts.getJSONObject(0).getString("sha256"))) {
                        pack.put("bundled", true);
                    }
                }
            }
        }
        return packs;
    }

    /**
     * Linear search by id. The IOException for an unknown id reaches process, which reports it as
     * an error reply.
     */
    private static JSONObject find(JSONArray packs, String id) throws Exception {
        for (int index = 0; index < packs.length(); index += 1) {
            JSONObject pack = packs.getJSONObject(index);
            if (pack.getString("id").equals(id)) {
                return pack;
            }
        }
        throw new IOException("Resource pack unavailable");
    }

    /**
     * Deletes resource_pak/<id> after checking the name, the directory position and the client
     * config. A pack that is already absent counts as success.
     */
    private static void uninstall(Path files, String id) throws Exception {
        // Allowed names: ASCII letters, digits, underscore, hyphen and Han characters, 1 to 64
        // long. Dots and slashes are excluded.
        if (!id.matches("[A-Za-z0-9_\\-\\p{IsHan}]{1,64}")) {
            throw new IOException("Invalid resource pack name");
        }
        Path root = files
                .resolve("resource_pak")
                .toAbsolutePath()
                .normalize();
        Path target = root.resolve(id).normalize();
        // The parent check keeps the target a direct child of resource_pak, and a symbolic link at
        // the target is refused.
        if (!root.equals(target.getParent())
                || Files.isSymbolicLink(target)) {
            throw new IOException("Invalid resource pack directory");
        }
        // A pack listed in enabledResourcePacks of the client config must be disabled first;
        // without a config file, or without that key, deletion goes ahead.
        Path config = files.resolve("freekill.client.config.json");
        if (Files.isRegularFile(config)) {
            JSONObject clientConfig = new JSONObject(new String(
                    Files.readAllBytes(config), StandardCharsets.UTF_8));
            JSONArray enabled = clientConfig.optJSONArray("enabledResourcePacks");
            if (enabled != null) {
                for (int index = 0; index < enabled.length(); index += 1) {
                    if (id.equals(enabled.getString(index))) {
                        throw new IOException("Disable the resource pack before deleting it");
                    }
                }
            }
        }
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Delete children before their directories.
        try (Stream<Path> stream = Files.walk(target)) {
            for (Path path : (Iterable<Path>)
                    stream.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /**
     * Unpacks at most 2048 entries, allowing only icon.png at the top level and listed media or
     * data types under packages/. At least one packages/ file is required. CREATE_NEW makes an
     * entry fail if its file already exists in output.
     */
    static void extract(Path archive, Path output) throws IOException {
        int packageFiles = 0;
        long limit = MAX_UNPACKED;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            if (zip.size() > 2048) {
                throw new IOException("Too many resource files");
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (name.length() > 320
                        || !name.matches("[\\p{L}\\p{N}_ ./-]+")
                        || !name.matches("(?i)(icon\\.png|packages/.+"
                        + "\\.(png|jpe?g|webp|gif|mp4|webm|ogg|wav|mp3|atlas|skel|json))")) {
                    throw new IOException("Unsupported resource file");
                }
                // The -1 limit keeps trailing empty segments, so "packages/a//b.png" and names
                // that end in a slash are rejected, as are segments starting with a dot such as
                // "..".
                for (String segment : name.split("/", -1)) {
                    if (segment.isEmpty() || segment.startsWith(".")) {
                        throw new IOException("Invalid resource path");
                    }
                }
                Path target = output.resolve(name).normalize();
                // The normalized target must stay under output.
                if (!target.startsWith(output)) {
                    throw new IOException("Invalid resource path");
                }
                Files.createDirectories(target.getParent());
                // The remaining unpacked budget is shared by all entries.
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = Files.newOutputStream(
                             target, StandardOpenOption.CREATE_NEW)) {
                    // copy receives the remaining budget and the bytes written are subtracted:
                    // after 200 MiB, the next entries may add only 56 MiB in total.
                    limit -= copy(in, out, limit);
                }
                // Only packages/ entries count, so an archive holding just icon.png is rejected.
                if (name.startsWith("packages/")) {
                    packageFiles += 1;
                }
            }
        }
        if (packageFiles == 0) {
            throw new IOException("Empty resource pack");
        }
    }

    /**
     * Opens an HTTPS GET with a 12 s connect timeout and an 18 s read timeout. Redirects are not
     * followed, so a 3xx answer fails the same way as any other non-200 status.
     */
    private static HttpsURLConnection connect(String url) throws IOException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "FreeKill Resource Download");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Resource endpoint unavailable");
        }
        return connection;
    }

    /**
     * Returns the number of bytes copied. The limit is checked before each write, so at most limit
     * bytes reach out: with 65,536, a 65,537-byte body throws. The same throw happens once the
     * thread is interrupted.
     */
    private static long copy(InputStream in, OutputStream out, long limit)
            throws IOException {
        byte[] buffer = new byte[16384];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            total += count;
            if (total > limit || Thread.currentThread().isInterrupted()) {
                throw new IOException("Resource transfer stopped");
            }
            out.write(buffer, 0, count);
        }
        return total;
    }
}
