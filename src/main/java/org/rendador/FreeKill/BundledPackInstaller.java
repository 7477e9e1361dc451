/*
 * Installs a fixed set of bundled resource packs into an application data directory, checked
 * against a JSON catalog. install validates the catalog, makes the base path canonical and waits
 * for an exclusive file lock, then installLocked copies each archive through a SHA-256 check,
 * extracts it into a staging directory and verifies the extracted files. After that it swaps the
 * packs into resource_pak, moving existing ones to a backup directory, and adds their ids to
 * enabledResourcePacks in the client config. A marker file named after bundleId makes later runs
 * return false without doing any work. Every path built from catalog data goes through safe, which
 * refuses paths that escape the base or pass through a symlink.
 */
package org.rendador.FreeKill;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class BundledPackInstaller {
    /**
     * The name comes from the pack's "archive" field, and copyVerified closes the returned stream.
     */
    interface Source { InputStream open(String name) throws Exception; }
    interface Extractor { void extract(Path zip, Path dest) throws Exception; }
    interface Progress { void update(String title, int done, int total) throws Exception; }
    /**
     * 192 MiB, which is 201,326,592 bytes, caps both the declared size and the bytes actually
     * streamed.
     */
    static final long MAX_ARCHIVE = 192L * 1024L * 1024L;
    /**
     * The exact set of pack ids a catalog must contain, each once; insertion order keeps the ids
     * in the applied marker in a stable order.
     */
    static final Set<String> IDS = new LinkedHashSet<>(Arrays.asList(
            "手杀武将特效-v1", "十周年特效-v1", "指向线特效-v1"));
    /**
     * Throws IOException on any rule break; a missing or mistyped key fails earlier in the
     * org.json getters.
     */
    static void validate(JSONObject catalog) throws Exception {
        if (catalog.getInt("schema") != 1 || !catalog.getString("bundleId").matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid bundled catalog");
        }
        JSONArray packs = catalog.getJSONArray("packs");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.getJSONObject(i);
            String id = pack.getString("id");
            // seen.add returns false for a repeated id, so duplicates fail here; each pack may
            // list at most 2048 files.
            if (!IDS.contains(id) || !seen.add(id)
                    || !pack.getString("archive").matches("[A-Za-z0-9_-]{1,96}\\.zip")
                    || !pack.getString("sha256").matches("[a-f0-9]{64}")
                    || pack.getLong("bytes") <= 0 || pack.getLong("bytes") > MAX_ARCHIVE
                    || pack.getJSONArray("files").length() > 2048) {
                throw new IOException("Invalid bundled resource metadata");
            }
            Set<String> paths = new HashSet<>();
            JSONArray files = pack.getJSONArray("files");
            for (int j = 0; j < files.length(); j++) {
                JSONObject file = files.getJSONObject(j);
                String path = file.getString("path");
                // Letters and digits from any script are allowed; duplicate paths are refused only
                // within the same pack.
                if (!path.matches("[\\p{L}\\p{N}_ ./-]+") || !paths.add(path)
                        || !file.getString("sha256").matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid resource file");
                }
                // The -1 limit keeps trailing empty segments, so "a/", "a//b" or a leading "/"
                // fail; the dot test also rejects "." and "..", e.g. "img/../x.png".
                for (String segment : path.split("/", -1)) {
                    if (segment.isEmpty() || segment.startsWith(".")) throw new IOException("Invalid resource path");
                }
            }
            if (files.length() == 0) throw new IOException("Empty bundled resource pack");
        }
        // Every seen id is in IDS, so equality means each family appears exactly once.
        if (!seen.equals(IDS)) throw new IOException("Incomplete bundled families");
    }
    /**
     * Normalizing before startsWith collapses "..", so "a/../../x" lands outside base and is
     * refused, as is a path equal to base. base itself is not symlink-checked, so install
     * canonicalizes it first.
     */
    static Path safe(Path base, String rel) throws Exception {
        Path p = base.resolve(rel).normalize();
        if (!p.startsWith(base) || p.equals(base)) throw new IOException("Path outside application data");
        Path cur = base;
        // Checks every existing prefix: for base/assets/x it tests base/assets, then
        // base/assets/x.
        for (Path s : base.relativize(p)) {
            cur = cur.resolve(s);
            if (Files.isSymbolicLink(cur)) throw new IOException("Symlink refused");
        }
        return p;
    }
    static String hash(Path p) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) != -1) digest.update(b, 0, n);
        }
        return hex(digest.digest());
    }
    /**
     * Masking with 255 stops sign extension, so byte -128 becomes 128 and prints as "80" rather
     * than a longer negative form.
     */
    static String hex(byte[] bytes) { StringBuilder sb = new StringBuilder(); for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 255)); return sb.toString(); }
    /**
     * CREATE_NEW fails if dest exists. The size is checked on each chunk so oversized input stops
     * early. The final count must equal the declared bytes exactly and the digest must match. A
     * rejected partial file stays in dest, and the caller's stage cleanup removes it.
     */
    static void copyVerified(Source source, JSONObject pack, Path dest) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = source.open(pack.getString("archive")); OutputStream out = Files.newOutputStream(dest, StandardOpenOption.CREATE_NEW)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) != -1) {
                // Checked once per chunk, so cancellation takes effect within one 64 KiB read.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Preparation stopped");
                total += n; if (total > pack.getLong("bytes") || total > MAX_ARCHIVE) throw new IOException("Resource archive too large");
                digest.update(b, 0, n); out.write(b, 0, n);
            }
        }
        if (total != pack.getLong("bytes") || !hex(digest.digest()).equals(pack.getString("sha256"))) {
            throw new IOException("Bundled archive checksum mismatch");
        }
    }
    static void atomicWrite(Path target, byte[] bytes) throws Exception {
        if (Files.isSymbolicLink(target)) throw new IOException("Symlink refused");
        Files.createDirectories(target.getParent());
        // The temp file sits in the target's own directory so it is on the same filesystem. The
        // finally block removes it if the write or the move throws.
        Path tmp = Files.createTempFile(target.getParent(), "embedded-write-", ".tmp");
        try {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp.toFile())) {
                out.write(bytes); out.getFD().sync();
            }
            ResourcePackInstaller.moveCompatible(tmp, target, true);
        } finally { Files.deleteIfExists(tmp); }
    }
    static void writeJson(Path target, JSONObject data) throws Exception {
        atomicWrite(target, data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    /**
     * Returns true when this call installed the bundle and false when the applied marker already
     * exists. Interrupting the thread aborts both the lock wait and the copying.
     */
    static boolean install(Path base, JSONObject catalog, Source source, Extractor extractor, Progress progress) throws Exception {
        // Canonicalizing resolves symlinks in base itself, so safe compares against the real path.
        validate(catalog); base = base.toFile().getCanonicalFile().toPath(); Files.createDirectories(base);
        Path lockDir = safe(base, "assets/effect-bundle"); Files.createDirectories(lockDir);
        try (FileChannel lockFile = FileChannel.open(safe(base, "assets/effect-bundle/install.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock = null;
            while (lock == null) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Preparation stopped");
                // tryLock returns null while another process holds the lock and throws
                // OverlappingFileLockException while this JVM holds it; both retry after 50 ms.
                try { lock = lockFile.tryLock(); } catch (OverlappingFileLockException ignored) {}
                if (lock == null) Thread.sleep(50);
            }
            try { return installLocked(base, lockDir, catalog, source, extractor, progress); }
            finally { lock.release(); }
        }
    }

    private static boolean installLocked(Path base, Path lockDir, JSONObject catalog, Source source,
                                         Extractor extractor, Progress progress) throws Exception {
        String bundleId = catalog.getString("bundleId");
        Path applied = safe(base, "assets/effect-bundle/applied-" + bundleId + ".json");
        // Checked under the lock, so a second installer waits, then finds the marker and returns
        // false.
        if (Files.isRegularFile(applied, LinkOption.NOFOLLOW_LINKS)) return false;
        Path config = safe(base, "freekill.client.config.json");
        boolean hadConfig = Files.exists(config, LinkOption.NOFOLLOW_LINKS);
        // An existing config must be a regular file of at most 4,194,304 bytes.
        if (hadConfig && (!Files.isRegularFile(config, LinkOption.NOFOLLOW_LINKS) || Files.size(config) > 4_194_304)) {
            throw new IOException("Invalid existing configuration");
        }
        // The raw bytes are kept for the backup copy and rollback, so the restored config is
        // byte-identical.
        byte[] oldConfig = hadConfig ? Files.readAllBytes(config) : null;
        JSONObject cfg = hadConfig
                ? new JSONObject(new String(oldConfig, java.nio.charset.StandardCharsets.UTF_8)) : new JSONObject();
        JSONArray oldEnabled = cfg.optJSONArray("enabledResourcePacks");
        // A key that holds a non-array value, such as a string, is an error instead of being
        // overwritten.
        if (cfg.has("enabledResourcePacks") && oldEnabled == null) throw new IOException("Invalid enabled resource list");
        LinkedHashSet<String> enabled = new LinkedHashSet<>();
        // The LinkedHashSet keeps the user's order and drops duplicates; new ids go at the end.
        if (oldEnabled != null) for (int i = 0; i < oldEnabled.length(); i++) enabled.add(oldEnabled.getString(i));
        JSONArray packs = catalog.getJSONArray("packs");
        Path root = safe(base, "resource_pak"); Files.createDirectories(root);
        // Fails before any copying if a destination exists but is not a directory.
        for (int i = 0; i < packs.length(); i++) {
            Path dest = safe(base, "resource_pak/" + packs.getJSONObject(i).getString("id"));
            if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(dest, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Existing resource destination is not a directory");
            }
        }
        Path stage = Files.createTempDirectory(lockDir, "stage-");
        List<String> installed = new ArrayList<>(); Set<String> replaced = new HashSet<>(); Path backup = null;
        boolean configWritten = false;
        try {
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.getJSONObject(i); String id = pack.getString("id");
                progress.update(pack.getString("title"), i, packs.length());
                // The index-based name keeps catalog archive names out of staging paths.
                Path zip = stage.resolve("archive-" + i + ".zip"); copyVerified(source, pack, zip);
                Path unpacked = stage.resolve(id); Files.createDirectory(unpacked); extractor.extract(zip, unpacked);
                JSONArray files = pack.getJSONArray("files");
                try (Stream<Path> walk = Files.walk(unpacked)) {
                    // Paths are unique and each is checked below, so an equal count means there
                    // are no unlisted regular files.
                    if (walk.filter(Files::isRegularFile).count() != files.length()) throw new IOException("Resource inventory differs");
                }
                for (int f = 0; f < files.length(); f++) {
                    // Using safe here also refuses symlinks inside the extracted tree.
                    JSONObject file = files.getJSONObject(f); Path p = safe(unpacked, file.getString("path"));
                    if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) || !hash(p).equals(file.getString("sha256"))) {
                        throw new IOException("Resource file checksum mismatch");
                    }
                }
                // Only the current archive stays on disk; the config gets enabled ids only after
                // every pack passes.
                Files.delete(zip); enabled.add(id);
            }
            backup = Files.createTempDirectory(lockDir, "backup-");
            if (oldConfig != null) atomicWrite(backup.resolve("client-before.private.json"), oldConfig);
            for (int i = 0; i < packs.length(); i++) {
                String id = packs.getJSONObject(i).getString("id"); Path dest = root.resolve(id);
                // A replaced pack is restored right away if the move of its staged copy fails;
                // installed lists only completed swaps for the outer rollback.
                if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) { ResourcePackInstaller.moveCompatible(dest, backup.resolve(id), false); replaced.add(id); }
                try { ResourcePackInstaller.moveCompatible(stage.resolve(id), dest, false); installed.add(id); }
                catch (Exception e) { if (replaced.contains(id)) Files.move(backup.resolve(id), dest); throw e; }
            }
            // The config is written only once all packs are in place, and configWritten tells
            // rollback whether to restore it.
            cfg.put("enabledResourcePacks", new JSONArray(enabled)); writeJson(config, cfg); configWritten = true;
            progress.update("内置特效已就绪", packs.length(), packs.length());
            // The marker is written last, so if it fails the catch still reverts the config and
            // packs.
            writeJson(applied, new JSONObject().put("bundleId", bundleId).put("packs", new JSONArray(IDS)));
            return true;
        } catch (Exception e) {
            // Roll back: restore the previous config and put replaced packs back in place
            if (configWritten) { if (oldConfig != null) atomicWrite(config, oldConfig); else Files.deleteIfExists(config); }
            Collections.reverse(installed);
            // Undone in reverse order: each pack goes back into stage for deletion, and its
            // earlier version returns from backup.
            for (String id : installed) { Files.move(root.resolve(id), stage.resolve(id)); if (replaced.contains(id)) Files.move(backup.resolve(id), root.resolve(id)); }
            throw e;
        } finally {
            // The recursive delete runs only on a directory directly inside lockDir whose name
            // starts with "stage-".
            if (!stage.getParent().equals(lockDir) || !stage.getFileName().toString().startsWith("stage-")) throw new IOException("Unsafe cleanup target");
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            try (Stream<Path> walk = Files.walk(stage)) { for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.deleteIfExists(p); }
        }
    }
}
