/*
 * Tests CounterStartup.run against a payload whose files no longer match the digests recorded in
 * res/card-counter/bundled-files.json. The test copies the manifest and every file it lists from
 * the app assets into a temporary APK, appends one extra byte to the last entry, and runs startup
 * with those assets. In that run nothing may be written to the external or the internal
 * card-counter folder. A second run with the real assets installs the payload, and a QML file the
 * test wrote beforehand survives it.
 */
package org.rendador.FreeKill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CounterStartupTest {
    @Test
    public void aChecksumMismatchWritesNothingAndAnUnknownLegacyCosmeticStays() throws Exception {
        Path cosmetic = Harness.external().resolve("card-counter/gujianyi_title/GujianyiTitle.qml");
        Harness.write(cosmetic, "Item {}");
        // The real payload with one file changed after its digest was taken.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String manifest = "res/card-counter/bundled-files.json";
        File apk = File.createTempFile("tampered", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
             InputStream in = assets.open(manifest)) {
            // The manifest goes into the zip first and unchanged; its keys are paths under res/.
            List<String> files = new ArrayList<>(List.of(manifest));
            new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).keys()
                    .forEachRemaining(file -> files.add("res/" + file));
            for (String file : files) {
                // The assets/ prefix lets the AssetManager built from this zip open each file
                // under the same name as in the app.
                out.putNextEntry(new ZipEntry("assets/" + file));
                try (InputStream asset = assets.open(file)) {
                    out.write(asset.readAllBytes());
                }
            }
            // The space lands at the end of whichever file the loop wrote last.
            out.write(" ".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager tampered = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        CounterStartup.run(app(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return tampered;
            }
        }));
        // No file reaches either root, so a mismatch stops the whole install rather than skipping
        // one file.
        assertFalse(Files.exists(Harness.external().resolve("card-counter/SkinSetting.qml")));
        assertFalse(Files.exists(RuntimeEnvironment.getApplication().getFilesDir().toPath()
                .resolve("card-counter/SkinSetting.qml")));

        // With the untouched assets the same call installs the payload.
        CounterStartup.run(app(RuntimeEnvironment.getApplication()));
        assertTrue(Files.exists(Harness.external().resolve("card-counter/SkinSetting.qml")));
        assertTrue(Files.exists(cosmetic));
    }

    /**
     * run reaches assets and folders through the application context, so wrapping a context as
     * that of a bare Activity chooses what it sees.
     */
    private static Activity app(Context context) {
        return new Activity() {
            @Override
            public Context getApplicationContext() {
                return context;
            }
        };
    }
}
