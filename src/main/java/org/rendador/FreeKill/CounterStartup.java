/*
 * Checks the bundled UI files listed in ORDER against SHA-256 values in an asset manifest, then
 * writes each one into the external and internal files directories wherever the on-disk content
 * differs. Every file is verified before any write, and each write goes to a staging file that is
 * then renamed over the target. Afterwards, legacy cosmetic files are deleted from each root only
 * when their digest matches one of two known values. Any exception ends the remaining work with a
 * log line; files already renamed stay in place.
 */
package org.rendador.FreeKill;

import android.app.Activity;
import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class CounterStartup {
    /**
     * Relative paths used both under res/ in the assets and under each storage root, written in
     * this order. The manifest must hold a hash for each, except the Social files and
     * RoleVoiceControl.qml when they are left out.
     */
    private static final String[] ORDER = {
            "card-counter/SkinSetting.qml",
            "card-counter/CardCounter.qml",
            "card-counter/SuitIcon.qml",
            "card-counter/RoleVoiceControl.qml",
            "card-counter/CounterHost.qml",
            "card-counter/bootstrap.lua",
            "card-counter/counter.lua",
            "card-counter/LuckGoals.js",
            "card-counter/offline-generals/load.lua",
            "card-counter/offline-generals/lusu.lua",
            "card-counter/CounterViewport.qml",
            "card-counter/EmbeddedPackGate.qml",
            "card-counter/SocialClient.qml",
            "card-counter/SocialHost.qml",
            "card-counter/SocialAuth.js",
            "card-counter/known-hand.png",
            "card-counter/guanning/GuanNingActions.qml",
            "card-counter/guanning/GuanNingTrail.qml",
            "card-counter/guanning/GuanNingPreview.qml",
            "card-counter/NaishaLayer.qml",
            "card-counter/NaishaPortrait.qml",
            "card-counter/NaishaSkins.qml",
            "card-counter/FeedbackFeatures.qml",
            "card-counter/EffectLayer.qml",
            "card-counter/LightTargetLine.qml",
            "card-counter/TenyearCombo.qml",
            "card-counter/HandkillPerformance.qml",
            "card-counter/HandkillRouter.qml",
            "card-counter/ResourcePackDownload.qml",
            "card-counter/ResourcePackClient.qml",
            "card-counter/resource-catalog.json",
            "card-counter/client-shell/main.qml",
            "Fk/main.qml"
    };

    private CounterStartup() {
    }

    public static void run(Activity activity) {
        // Called outside the try block, so an exception it throws is not caught here.
        CounterRepoRepair.run(activity);
        try {
            if (activity == null) {
                throw new IOException("Activity unavailable");
            }
            Context app = activity.getApplicationContext();
            // Any other application id aborts through the catch below, with only a log line.
            if (!"com.cui.freekill.ds".equals(app.getPackageName())) {
                throw new IOException("Unexpected package");
            }
            JSONObject manifest;
            try (InputStream raw = app.getAssets().open("res/card-counter/bundled-files.json")) {
                manifest = new JSONObject(new String(read(raw), "UTF-8"));
            }
            // The SocialHost.qml key gates every path containing "/Social": SocialClient,
            // SocialHost and SocialAuth.
            boolean social = manifest.has("card-counter/SocialHost.qml");
            // Verify every bundled file against the manifest checksum before writing anything.
            Map<String, byte[]> payload = new LinkedHashMap<>();
            for (String file : ORDER) {
                if (!social && file.contains("/Social")) {
                    continue;
                }
                if (file.equals("card-counter/RoleVoiceControl.qml")
                        && !manifest.has(file)) {
                    continue;
                }
                // getString throws for any other entry missing from the manifest, which ends the
                // run before anything is written.
                String expected = manifest.getString(file);
                byte[] data;
                try (InputStream in = app.getAssets().open("res/" + file)) {
                    data = read(in);
                }
                // One mismatch aborts before any root is touched, so no partial set is written.
                if (!expected.equals(sha(data))) {
                    throw new IOException("Payload checksum mismatch: " + file);
                }
                payload.put(file, data);
            }
            // The set removes a duplicate when both directories resolve to the same canonical
            // path; the external root stays first.
            Set<File> roots = new LinkedHashSet<>();
            File external = app.getExternalFilesDir(null);
            if (external != null) {
                roots.add(external.getCanonicalFile());
            }
            File files = app.getFilesDir();
            if (files != null) {
                roots.add(files.getCanonicalFile());
            }
            if (roots.isEmpty()) {
                throw new IOException("External files unavailable");
            }
            int changed = 0;
            for (File root : roots) {
                // A root that cannot be created is skipped, not treated as fatal.
                if (!root.isDirectory() && !root.mkdirs()) {
                    Log.w("CounterStartup", "skip unavailable root " + root);
                    continue;
                }
                for (Map.Entry<String, byte[]> item : payload.entrySet()) {
                    File target = new File(root, item.getKey());
                    // The root is canonical, so any gap between the canonical and absolute forms
                    // comes from a link below it, and the run stops.
                    if (Files.isSymbolicLink(target.toPath())
                            || !target.getCanonicalFile().equals(target.getAbsoluteFile())) {
                        throw new IOException("Refusing symlink");
                    }
                    // Files whose content already matches are skipped, so changed counts only real
                    // rewrites.
                    if (target.isFile()) {
                        boolean same;
                        try (InputStream in = new FileInputStream(target)) {
                            same = sha(read(in)).equals(sha(item.getValue()));
                        }
                        if (same) {
                            continue;
                        }
                    }
                    File dir = target.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Cannot create payload directory");
                    }
                    // The separator is appended so a sibling such as ".../files2" does not pass a
                    // prefix check against ".../files".
                    if (!dir.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
                        throw new IOException("Invalid payload path");
                    }
                    // Write to a staging file, then rename it over the target.
                    File tmp = new File(dir, target.getName() + ".counter-new");
                    if (Files.isSymbolicLink(tmp.toPath())
                            || !tmp.getCanonicalFile().equals(tmp.getAbsoluteFile())) {
                        throw new IOException("Refusing staging symlink");
                    }
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        out.write(item.getValue());
                        out.getFD().sync();
                    }
                    // A POSIX rename replaces the target in one step, so readers see either the
                    // old file or the new one.
                    Os.rename(tmp.getAbsolutePath(), target.getAbsolutePath());
                    // The count covers all roots: three updates in each of two roots give 6.
                    changed++;
                }
                // Old cosmetic files are removed only when they match a known checksum.
                for (String relative : new String[]{
                        "packages/gujianyi_title/GujianyiTitle.qml",
                        "card-counter/gujianyi_title/GujianyiTitle.qml"
                }) {
                    File cosmetic = new File(root, relative);
                    if (!cosmetic.isFile()) {
                        continue;
                    }
                    if (Files.isSymbolicLink(cosmetic.toPath())
                            || !cosmetic.getCanonicalFile()
                            .equals(cosmetic.getAbsoluteFile())) {
                        throw new IOException("Refusing legacy cosmetic symlink");
                    }
                    String digest;
                    try (InputStream in = new FileInputStream(cosmetic)) {
                        digest = sha(read(in));
                    }
                    // Only an exact match with one of these two digests is deleted; any other
                    // content is kept and logged.
                    if (!digest.equals("98b0c0cf19b25be4cf768f6f"
                            + "249d4d12b6768888bc58c032f1b9d5fb2d8c7a9f")
                            && !digest.equals("291cd71455e1ea63f6caa94c"
                            + "e2448db9bf6788f794e833f3447179e0b4ae54e6")) {
                        Log.w("CounterStartup",
                                "Unrecognized legacy cosmetic retained for manual review");
                        continue;
                    }
                    if (!cosmetic.delete()) {
                        throw new IOException("Cannot remove old local cosmetic file");
                    }
                    File dir = cosmetic.getParentFile();
                    String[] siblings = dir.list();
                    // The parent directory is removed only when it is empty after the delete; a
                    // failed removal is ignored.
                    if (siblings != null && siblings.length == 0) {
                        dir.delete();
                    }
                }
            }
            Log.i("CounterStartup", "UI payload verified; roots=" + roots.size()
                    + " updated=" + changed);
        } catch (Exception error) {
            Log.e("CounterStartup",
                    "UI update stopped; account and game packages retained", error);
        }
    }

    /**
     * Reads a stream fully with a 1 << 20 = 1,048,576 byte cap, checked before appending, so
     * exactly 1 MiB passes and one more byte throws. It serves the manifest, the assets and the
     * files already on disk.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (out.size() + count > (1 << 20)) {
                throw new IOException("Payload file too large");
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Produces 64 lowercase hex characters; value & 0xff stops sign extension, so byte -1 becomes
     * "ff", not "ffffffff".
     */
    private static String sha(byte[] data) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder text = new StringBuilder();
        for (byte value : hash) {
            text.append(String.format("%02x", value & 0xff));
        }
        return text.toString();
    }
}
