/*
 * Polls each app files root every 250 ms for a JSON request listing package names and source URLs,
 * and applies it to local Git repositories and the packages database. For each new request it
 * validates every entry and rewrites the origin url in each existing packages/<name>/.git/config,
 * keeping a one-time backup of the first original. It then sets url rows in packages.db inside one
 * transaction and writes reply.json with ok, changed or error. The SHA-256 of the request bytes is
 * remembered per root, so an unchanged request is not answered twice; start begins polling and
 * stop ends it.
 */
package org.rendador.FreeKill;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CounterPackageSources {
    /**
     * Maps a root path to the Base64 SHA-256 of the last request answered there; it is read and
     * written only inside process, which each worker runs holding this map's lock, so a pass that
     * stop leaves running never overlaps the next worker's.
     */
    private static final Map<String, String> completed = new HashMap<>();
    private static ScheduledExecutorService worker;

    private CounterPackageSources() {}

    /**
     * Stops any running worker first, even when the package name then fails to match and nothing
     * new is scheduled; otherwise one daemon thread runs process for the external dir (when
     * present) and the internal dir, starting at once and waiting 250 ms after each pass ends.
     */
    public static synchronized void start(Activity activity) {
        stop();
        if (!"com.cui.freekill.ds".equals(activity.getPackageName())) return;
        // The LinkedHashSet keeps the external root first and drops a duplicate root.
        Set<File> roots = new LinkedHashSet<>();
        File external = activity.getExternalFilesDir(null);
        if (external != null) roots.add(external);
        roots.add(activity.getFilesDir());
        worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PackageSources");
            thread.setDaemon(true);
            return thread;
        });
        worker.scheduleWithFixedDelay(() -> {
            for (File root : roots) {
                // Each root fails on its own: the exception is logged and later roots and passes
                // still run, since an exception escaping the task would cancel all further
                // scheduled runs.
                try {
                    synchronized (completed) {
                        process(root.getCanonicalFile());
                    }
                } catch (Exception error) {
                    Log.e("PackageSources", "Source synchronization stopped; resources retained", error);
                }
            }
        }, 0, 250, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown lets a pass already running finish but allows no further runs; clearing the field
     * lets start create a new executor.
     */
    public static synchronized void stop() {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    /**
     * Rejects a path that is not strictly below root (root itself fails because of the separator
     * suffix), whose canonical form differs from its absolute form, as any symlink or .. segment
     * makes it, or that is itself a symbolic link.
     */
    private static void requireWithin(File file, File root) throws Exception {
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)
                || !file.getCanonicalFile().equals(file.getAbsoluteFile())
                || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Invalid synchronization path");
        }
    }

    /**
     * Reads in 4 KiB chunks and throws once the total would pass 256 KiB: 64 full chunks (262,144
     * bytes) are allowed, and a 65th chunk would make 266,240 and fails.
     */
    private static byte[] read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 256 * 1024) throw new IOException("Source metadata too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Writes a sibling name.source-new, fsyncs it, reads it back to compare, then renames it over
     * the target so readers see either the old or the new content; a leftover .source-new is
     * truncated and reused.
     */
    private static void writeAtomic(File file, byte[] bytes, File root) throws Exception {
        requireWithin(file, root);
        File replacement = new File(file.getParentFile(), file.getName() + ".source-new");
        requireWithin(replacement, root);
        try (FileOutputStream output = new FileOutputStream(replacement)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (!Arrays.equals(read(replacement), bytes)) throw new IOException("Source metadata verification failed");
        Os.rename(replacement.getAbsolutePath(), file.getAbsolutePath());
    }

    /**
     * Replaces the first url line inside the [remote "origin"] section with one tab-indented url =
     * sourceUrl and drops later url lines there. A section without url gets one at its end; with
     * no such section, a new one with url and the default fetch refspec is appended. Output uses
     * CRLF if the input has any CRLF, else LF, and ends with one newline.
     */
    public static String rewrite(String configText, String sourceUrl) throws IOException {
        String newline = configText.contains("\r\n") ? "\r\n" : "\n";
        List<String> output = new ArrayList<>();
        String normalized = configText.replace("\r\n", "\n");
        // One trailing newline is dropped before splitting and limit -1 keeps empty lines, so
        // "a\n\n" splits to ["a", ""] and joins back to "a\n\n".
        String[] lines = (normalized.endsWith("\n") ? normalized.substring(0, normalized.length() - 1) : normalized)
                .split("\n", -1);
        boolean inside = false;
        boolean rewritten = false;
        boolean found = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // A line starting with [ closes the current section, so an origin section that had no
            // url gets its url line before the next header; headers match case-insensitively, with
            // optional spaces and a trailing # or ; comment.
            if (trimmed.startsWith("[")) {
                if (inside && !rewritten) output.add("\turl = " + sourceUrl);
                inside = trimmed.matches("(?i)\\[\\s*remote\\s+\"origin\"\\s*\\]\\s*([#;].*)?");
                if (inside) {
                    // A second origin header makes the target ambiguous, so the whole request
                    // fails before any file is written.
                    if (found) throw new IOException("Duplicate Git origin section");
                    found = true;
                    rewritten = false;
                }
            }
            // Only url keys inside origin match; "pushurl = x" does not, since url must be the
            // first word.
            if (inside && line.matches("(?i)\\s*url\\s*=.*")) {
                if (!rewritten) {
                    output.add("\turl = " + sourceUrl);
                    rewritten = true;
                }
                continue;
            }
            output.add(line);
        }
        if (inside && !rewritten) output.add("\turl = " + sourceUrl);
        if (!found) {
            output.add("[remote \"origin\"]");
            output.add("\turl = " + sourceUrl);
            output.add("\tfetch = +refs/heads/*:refs/remotes/origin/*");
        }
        return String.join(newline, output) + newline;
    }

    /**
     * The name must be 1 to 128 letters, digits, _ or -, so it stays one path segment. The value
     * must be 1 to 2048 printable non-space ASCII characters forming an http or https URI with a
     * host, no user info and no fragment, and no quote or backslash, which lets it sit unescaped
     * in a Git config line.
     */
    private static void validate(String name, String value) throws Exception {
        if (!name.matches("[A-Za-z0-9_-]{1,128}") || value.length() > 2048
                || !value.matches("[\\x21-\\x7e]+")) throw new IOException("Invalid server package metadata");
        URI uri = new URI(value);
        if ((!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))
                || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null
                || value.contains("\"") || value.contains("\\")) {
            throw new IOException("Invalid package source URL");
        }
    }

    private static void process(File root) throws Exception {
        File request = new File(root, "assets/package-sync/request.json");
        if (!request.isFile()) return;
        requireWithin(request, root);
        byte[] requestBytes = read(request);
        String marker = root.getPath();
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(requestBytes));
        // The hash is recorded only after a reply is written, so a request that fails before its
        // reply (bad JSON, missing or bad id) is read and rejected again on every pass.
        if (hash.equals(completed.get(marker))) return;

        JSONObject parsed = new JSONObject(new String(requestBytes, "UTF-8"));
        String id = parsed.getString("id");
        if (!id.matches("[A-Za-z0-9_-]{1,96}")) throw new IOException("Invalid request id");
        // The result starts as a failure and becomes ok only if every step in the try completes.
        JSONObject result = new JSONObject().put("id", id).put("ok", false);
        try {
            JSONArray packages = parsed.getJSONArray("packages");
            if (packages.length() > 512) throw new IOException("Too many package sources");
            Map<String, String> sources = new LinkedHashMap<>();
            // All configs are read and rewritten in memory first, so an invalid or duplicate entry
            // fails the request before any file is touched; configs whose bytes would not change
            // stay out of both maps.
            Map<File, byte[]> before = new LinkedHashMap<>();
            Map<File, byte[]> after = new LinkedHashMap<>();
            for (int i = 0; i < packages.length(); i++) {
                JSONObject item = packages.getJSONObject(i);
                String name = item.getString("name");
                String url = item.getString("url");
                validate(name, url);
                if (sources.put(name, url) != null) throw new IOException("Duplicate package name");
                File git = new File(root, "packages/" + name + "/.git");
                requireWithin(git, root);
                // A package without .git gets no config change, but its url is still applied to
                // the database.
                if (!git.exists()) continue;
                File config = new File(git, "config");
                requireWithin(config, root);
                byte[] original = read(config);
                byte[] updated = rewrite(new String(original, "UTF-8"), url).getBytes("UTF-8");
                if (!Arrays.equals(original, updated)) {
                    before.put(config, original);
                    after.put(config, updated);
                }
            }
            for (File config : before.keySet()) {
                // Each config is read again just before writing, and the request fails if it
                // differs from the bytes read in the first loop.
                if (!Arrays.equals(read(config), before.get(config))) {
                    throw new IOException("Git config changed concurrently");
                }
                File backup = new File(config.getParentFile(), "config.before-server-source");
                requireWithin(backup, root);
                // The backup is written only when absent, so it keeps the config from before the
                // first rewrite, not from later ones.
                if (!backup.exists()) writeAtomic(backup, before.get(config), root);
                writeAtomic(config, after.get(config), root);
            }
            File database = new File(root, "packages/packages.db");
            requireWithin(database, root);
            // A missing database is skipped. Otherwise all urls are set in one transaction; a name
            // with no row updates zero rows, and no row is inserted.
            if (database.isFile()) {
                try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
                    sql.beginTransaction();
                    try {
                        for (Map.Entry<String, String> source : sources.entrySet()) {
                            ContentValues values = new ContentValues();
                            values.put("url", source.getValue());
                            sql.update("packages", values, "name = ?", new String[] { source.getKey() });
                        }
                        sql.setTransactionSuccessful();
                    } finally {
                        sql.endTransaction();
                    }
                }
            }
            // changed counts rewritten config files, not database rows.
            result.put("ok", true).put("changed", after.size());
            Log.i("PackageSources", "Synchronized " + after.size() + " download sources; native checks retained");
        } catch (Exception error) {
            result.put("error", "扩展包下载源同步失败，资源已保留，请重新启动后重试。");
            Log.e("PackageSources", "Preparation failed; native download blocked", error);
        }
        // The reply is written on success and failure alike; if this write throws, the hash stays
        // unrecorded and the next pass handles the request again.
        writeAtomic(new File(request.getParentFile(), "reply.json"), result.toString().getBytes("UTF-8"), root);
        completed.put(marker, hash);
    }
}
