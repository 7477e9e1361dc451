/*
 * Test helper: starts GameActivity as Android does, writes request files as the Qt side would and
 * waits on the files that the app's workers write back, running the main looper meanwhile.
 */
package org.rendador.FreeKill;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Harness {
    private Harness() {}

    static ActivityController<GameActivity> start() {
        return Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
    }

    static Path external() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
    }

    /** Written under another name and moved into place, so a worker never reads half a file. */
    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".part");
        Files.write(temporary, text.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Waits up to 20 s for the file to hold the text, and answers the whole file. */
    static String await(Path file, String text) throws Exception {
        for (int tries = 0; tries < 400; tries++) {
            ShadowLooper.idleMainLooper();
            String written = Files.exists(file) ? Files.readString(file) : "";
            if (written.contains(text)) {
                return written;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(file + " never held " + text);
    }

    /** Writes request.json into the folder and answers the reply.json that carries its id. */
    static JSONObject request(Path folder, String id, String request) throws Exception {
        write(folder.resolve("request.json"), request);
        return new JSONObject(await(folder.resolve("reply.json"), "\"id\":\"" + id + "\""));
    }

    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int index = 0; index < namesAndTexts.length; index += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[index]));
                out.write(namesAndTexts[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
