/*
 * Installs resource packs described by a JSON catalog. validate checks and bounds the catalog
 * entries and returns normalized copies. install then gets each part archive into a cache, either
 * by resumable HTTP download or through an offline copier, verifies its size and SHA-256, and
 * unpacks every part into one scratch tree that is moved into resource_pak at the end. Progress
 * and cancellation run through shared instance fields: report throttles callbacks and calls
 * checkCancelled, which polls a cancel.json file in the bridge directory.
 */
package org.rendador.FreeKill;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResourcePackInstaller {
    /**
     * Per-part archive cap of 192 MiB; MAX_PACK (2 GiB) bounds both a pack's compressed sum and
     * its expanded total; MAX_FILES bounds files per pack and entries per zip.
     */
    static final long MAX_ARCHIVE = 192L * 1024 * 1024;
    static final long MAX_PACK = 2048L * 1024 * 1024;
    static final int MAX_FILES = 4096;
    final Path root, bridge;
    final String origin, id;
    final Progress progress;
    /**
     * total and before are set by install and feed progress; before counts the bytes of parts
     * already handled. The two timestamps start at zero, so the first throttled check always runs.
     */
    private long total, before, lastProgress, lastCancelCheck;
    private int partCount, partNumber;

    interface Progress { void update(String status, long done, long totalBytes, int part, int parts) throws Exception; }
    interface Copier { void copy(JSONObject part, Path output) throws Exception; }
    /**
     * Raised only when cancel.json names this installer's id, unlike a thread interrupt, which
     * raises InterruptedIOException; cached partial files are left in place for a later resume.
     */
    static final class Cancelled extends IOException {
        Cancelled() { super("下载已取消，可重新下载并继续已缓存部分。"); }
    }

    static void moveCompatible(Path source, Path target, boolean replace) throws IOException {
        moveCompatible(source, target, replace, Files::move);
    }

    interface Mover {
        Path move(Path source, Path target, CopyOption... options) throws IOException;
    }

    /**
     * Tries an atomic move first and falls back to a plain move when the file system refuses
     * atomicity. REPLACE_EXISTING is kept in the fallback only if replace is set. Without it, an
     * existing target makes the move fail.
     */
    static void moveCompatible(Path source, Path target, boolean replace, Mover mover) throws IOException {
        CopyOption[] options = replace ? new CopyOption[]{StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING} : new CopyOption[]{StandardCopyOption.ATOMIC_MOVE};
        try { mover.move(source, target, options); }
        catch (AtomicMoveNotSupportedException | UnsupportedOperationException fallback) {
            mover.move(source, target, replace ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0]);
        }
    }

    ResourcePackInstaller(Path root, String origin, String id, Progress progress) throws Exception {
        // Resolving root to its real path lets the startsWith checks in safe compare against the
        // canonical location.
        this.root = root.toRealPath(); this.origin = origin; this.id = id; this.progress = progress;
        bridge = safe("assets/resource-pack-download"); Files.createDirectories(bridge);
    }

    /**
     * Normalizes away "..", so "../x" lands outside root and is rejected. Any existing symlink
     * between the result and root is also refused; components that don't exist yet are not links
     * and pass.
     */
    Path safe(String relative) throws IOException {
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root)) throw new IOException("Invalid resource path");
        for (Path p = path; p != null && !p.equals(root); p = p.getParent()) if (Files.isSymbolicLink(p)) throw new IOException("Linked resource path");
        return path;
    }

    static String hash(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536]; int read;
        try (InputStream input = Files.newInputStream(path)) {
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder text = new StringBuilder();
        // b & 255 makes each byte unsigned, so -1 prints as ff; the result is 64 lowercase hex
        // digits, the form validate requires.
        for (byte b : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", b & 255));
        return text.toString();
    }

    static JSONArray validate(JSONObject catalog) throws Exception {
        if (catalog.getInt("schema") != 1 && catalog.getInt("schema") != 2) throw new IOException("Unsupported resource catalog");
        JSONArray checked = new JSONArray(), packs = catalog.getJSONArray("packs"); Set<String> ids = new HashSet<>();
        if (packs.length() > 32) throw new IOException("Too many resource packs");
        for (int i = 0; i < packs.length(); i++) {
            // Each pack is deep-copied through its JSON text, so the caller's catalog is never
            // mutated by the puts below.
            JSONObject pack = new JSONObject(packs.getJSONObject(i).toString());
            String packId = pack.getString("id");
            if (!packId.matches("[A-Za-z0-9_\\-\\p{IsHan}]{1,64}") || !ids.add(packId) || pack.getString("title").length() > 80 || pack.getString("version").length() > 32) throw new IOException("Invalid resource metadata");
            JSONArray parts = pack.optJSONArray("parts");
            // A pack without parts is treated as a single part built from a copy of its own
            // fields, so archive, bytes and sha256 are read from the pack itself.
            if (parts == null) { parts = new JSONArray().put(new JSONObject(pack.toString())); pack.put("parts", parts); }
            if (parts.length() == 0 || parts.length() > 32) throw new IOException("Invalid resource parts");
            Set<String> archives = new HashSet<>(); long sum = 0, expanded = 0; int files = 0;
            for (int j = 0; j < parts.length(); j++) {
                JSONObject part = parts.getJSONObject(j); String archive = part.getString("archive"); long bytes = part.getLong("bytes");
                if (!archive.matches("[A-Za-z0-9_-]{1,96}\\.zip") || !archives.add(archive) || !part.getString("sha256").matches("[a-f0-9]{64}") || bytes <= 0 || bytes > MAX_ARCHIVE) throw new IOException("Invalid resource part");
                // Missing counts get pessimistic defaults of 256 MiB and 2048 files per part. For
                // example, three parts without fileCount sum to 6144 files and exceed MAX_FILES,
                // and nine parts without expandedBytes reach 2304 MiB and exceed MAX_PACK.
                sum += bytes; expanded += part.optLong("expandedBytes", 256L * 1024 * 1024); files += part.optInt("fileCount", MAX_FILES / 2);
            }
            // Pack-level bytes must equal the part sum exactly; pack-level expandedBytes and
            // fileCount are optional but must match the sums when present.
            if (sum != pack.getLong("bytes") || sum > MAX_PACK || expanded > MAX_PACK || files > MAX_FILES || pack.optLong("expandedBytes", expanded) != expanded || pack.optInt("fileCount", files) != files) throw new IOException("Resource limits exceeded");
            // The strict flags record whether the pack declared its own totals; install enforces
            // exact expansion counts only then. The totals themselves are overwritten with the
            // computed sums.
            pack.put("strictExpanded", pack.has("expandedBytes")).put("strictFileCount", pack.has("fileCount")).put("expandedBytes", expanded).put("fileCount", files);
            checked.put(pack);
        }
        return checked;
    }

    void checkCancelled() throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download paused");
        // Interrupts are checked on every call, but the cancel file is read at most once per 200
        // ms. An oversized or malformed file, or one with another id, is ignored.
        long now = System.currentTimeMillis(); if (now - lastCancelCheck < 200) return; lastCancelCheck = now;
        Path cancel = bridge.resolve("cancel.json");
        if (Files.isRegularFile(cancel) && Files.size(cancel) < 1024) try {
            if (id.equals(new JSONObject(new String(Files.readAllBytes(cancel), StandardCharsets.UTF_8)).optString("id"))) throw new Cancelled();
        } catch (JSONException ignored) {}
    }

    void report(String status, long done, boolean force) throws Exception {
        checkCancelled(); long now = System.currentTimeMillis();
        // Cancellation is checked on every call even when the callback itself is limited to one
        // per 300 ms; force bypasses that limit.
        if (force || now - lastProgress >= 300) { progress.update(status, done, total, partNumber, partCount); lastProgress = now; }
    }

    void fetch(JSONObject part, Path output) throws Exception {
        // The existing partial file sets the resume offset. A file larger than the part is stale
        // and is restarted, and one of exactly the right size needs no request.
        long expected = part.getLong("bytes"); long offset = Files.exists(output) ? Files.size(output) : 0; if (offset > expected) { Files.delete(output); offset = 0; }
        if (offset == expected) return;
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/download/" + part.getString("archive")).openConnection();
        // Redirects are not followed, so a 3xx response fails the status check below. Identity
        // encoding keeps the received byte count equal to the declared archive size.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(18000);
        connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("User-Agent", "FreeKill Resource Download");
        // For example, with 1000 of 4000 bytes cached, this asks for bytes=1000- and accepts only
        // Content-Range "bytes 1000-3999/4000".
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int code = connection.getResponseCode();
            // A full response restarts the file; a partial one must continue exactly where the cache ends.
            if (code == 200) offset = 0; else if (code != 206 || offset <= 0 || !("bytes " + offset + "-" + (expected - 1) + "/" + expected).equals(connection.getHeaderField("Content-Range"))) throw new IOException("下载范围校验失败，请重试。");
            // APPEND continues a validated range; otherwise, including a 200 reply to a range
            // request, the file is truncated and rewritten.
            try (InputStream input = connection.getInputStream();
                 OutputStream writer = Files.newOutputStream(output, StandardOpenOption.CREATE, offset > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                long appended = 0;
                byte[] buffer = new byte[65536]; int read;
                // The overflow check comes before the write, so the partial file never grows past
                // the declared size. Progress adds the earlier parts' bytes.
                while ((read = input.read(buffer)) != -1) { checkCancelled(); appended += read; if (offset + appended > expected) throw new IOException("下载大小不匹配"); writer.write(buffer, 0, read); report("downloading", before + offset + appended, false); }
                // A short stream leaves the partial file in place so the next attempt resumes from
                // it.
                if (offset + appended != expected) throw new IOException("下载中断，请重试，已缓存部分会继续下载。");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Returns at once if the pack directory already exists. A non-null offline copier replaces the
     * network fetch for every part.
     */
    void install(JSONObject pack, Copier offline) throws Exception {
        String packId = pack.getString("id"); if (!packId.matches("[A-Za-z0-9_\\-\\p{IsHan}]{1,64}")) throw new IOException("Invalid resource id");
        Path target = safe("resource_pak/" + packId); Files.createDirectories(target.getParent()); if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) return;
        JSONArray parts = pack.getJSONArray("parts"); total = pack.getLong("bytes"); partCount = parts.length();
        Path cache = safe("assets/resource-pack-download/cache"); Files.createDirectories(cache);
        // The space estimate is expanded size plus a 64 MiB margin plus the bytes still missing
        // from the cache. For example, 500 MiB expanded and a 100 MiB part with 40 MiB cached need
        // 624 MiB.
        long needed = pack.getLong("expandedBytes") + 64L * 1024 * 1024; for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            Path done = cache.resolve(part.getString("sha256") + ".zip"), partial = cache.resolve(part.getString("sha256") + ".partial");
            long existing = Files.exists(done) ? Files.size(done) : Files.exists(partial) ? Files.size(partial) : 0;
            needed += Math.max(0, part.getLong("bytes") - existing);
        }
        // Adding 1048575 before dividing rounds the message up to whole MB.
        if (root.toFile().getUsableSpace() < needed) throw new IOException("存储空间不足，请至少腾出 " + ((needed + 1048575) / 1048576) + " MB 后重试。");
        Path scratch = Files.createTempDirectory(bridge, "install-");
        boolean failed = true;
        try {
            Path build = Files.createDirectory(scratch.resolve("pack")); before = 0;
            // One-element arrays act as counters that extract updates in place. names is shared
            // across parts, so a path repeated in another archive, ignoring case, is rejected.
            long[] expandedLeft = {pack.getLong("expandedBytes")}; int[] filesExtracted = {0}; Set<String> names = new HashSet<>();
            List<Path> cached = new ArrayList<>();
            for (int i = 0; i < parts.length(); i++) {
                partNumber = i + 1; JSONObject part = parts.getJSONObject(i); Path file = safe("assets/resource-pack-download/cache/" + part.getString("sha256") + ".zip"), partial = safe("assets/resource-pack-download/cache/" + part.getString("sha256") + ".partial");
                // A cached archive is re-verified; on a size or hash mismatch it is deleted and
                // obtained again.
                if (Files.exists(file) && (Files.size(file) != part.getLong("bytes") || !hash(file).equals(part.getString("sha256")))) Files.delete(file);
                if (!Files.exists(file)) {
                    long resume = Files.exists(partial) ? Files.size(partial) : 0; report("downloading", before + resume, true);
                    // The offline copy always starts from an empty partial, while fetch resumes
                    // it.
                    if (offline != null) { Files.deleteIfExists(partial); offline.copy(part, partial); } else fetch(part, partial);
                    // A partial that fails verification is removed so the next attempt starts
                    // clean instead of resuming corrupt data.
                    if (Files.size(partial) != part.getLong("bytes") || !hash(partial).equals(part.getString("sha256"))) { Files.deleteIfExists(partial); throw new IOException("资源校验失败，请重新下载。"); }
                    moveCompatible(partial, file, true);
                }
                // before is advanced before extraction, so the extracting report counts this part
                // as done.
                before += part.getLong("bytes"); report("extracting", before, true); extract(file, build, expandedLeft, filesExtracted, names); cached.add(file);
            }
            // filesExtracted holds the number of files extracted. A pack with no files is
            // rejected, and declared totals must match exactly, which for the byte budget means it
            // must reach zero.
            if (filesExtracted[0] == 0 || (pack.optBoolean("strictFileCount", false) && pack.getInt("fileCount") != filesExtracted[0]) || (pack.optBoolean("strictExpanded", false) && expandedLeft[0] != 0)) throw new IOException("资源展开清单不匹配");
            // Resetting the timestamp forces a fresh read of the cancel file just before the final
            // move. Cached archives are deleted only after that move succeeds, and errors from
            // those deletes are ignored.
            lastCancelCheck = 0; checkCancelled(); moveCompatible(build, target, false); failed = false;
            for (Path file : cached) try { Files.deleteIfExists(file); } catch (IOException cleanup) {}
        } finally {
            // Walking in reverse order deletes children before their directories. After a
            // successful move only the empty scratch directory remains, and cleanup errors are
            // swallowed then.
            try (Stream<Path> paths = Files.walk(scratch)) { for (Path temp : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.deleteIfExists(temp); }
            catch (IOException cleanup) { if (failed) throw cleanup; }
        }
    }

    /**
     * Directory entries are skipped because parent directories are created from file paths. Only a
     * top-level icon.png or media and data files under packages/ are accepted.
     */
    static void extract(Path archive, Path target, long[] bytesLeft, int[] filesExtracted, Set<String> seen) throws Exception {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            if (zip.size() > MAX_FILES) throw new IOException("Too many resource files");
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement(); if (entry.isDirectory()) continue;
                String name = entry.getName();
                if (name.length() > 320 || !name.matches("[\\p{L}\\p{N}_ ./-]+") || !name.matches("(?i)(icon\\.png|packages/.+\\.(png|jpe?g|webp|gif|mp4|webm|ogg|wav|mp3|atlas|skel|json))") || !seen.add(name.toLowerCase(Locale.ROOT))) throw new IOException("Unsupported resource file");
                // The -1 limit keeps empty trailing segments, so "packages//a.png" or a trailing
                // slash is rejected along with ".." and hidden names.
                for (String part : name.split("/", -1)) if (part.isEmpty() || part.startsWith(".")) throw new IOException("Invalid resource path");
                // An unknown size (-1) is refused. Each file is capped at 128 MiB and must fit in
                // the remaining expanded budget.
                if (++filesExtracted[0] > MAX_FILES || entry.getSize() < 0 || entry.getSize() > 128L * 1024 * 1024 || entry.getSize() > bytesLeft[0]) throw new IOException("Resource extraction limits exceeded");
                Path output = target.resolve(name).normalize(); if (!output.startsWith(target)) throw new IOException("Invalid resource path");
                Files.createDirectories(output.getParent()); long written = 0; byte[] buffer = new byte[65536]; int read;
                // CREATE_NEW fails on an existing file, a second guard against duplicates.
                try (InputStream input = zip.getInputStream(entry); OutputStream writer = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
                    while ((read = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // The declared size is only an upper bound; the bytes actually read are
                        // counted, and a short entry is caught after the loop.
                        written += read; if (written > entry.getSize()) throw new IOException("Resource size differs");
                        writer.write(buffer, 0, read);
                    }
                }
                if (written != entry.getSize()) throw new IOException("Incomplete resource file"); bytesLeft[0] -= written;
            }
        }
    }
}
