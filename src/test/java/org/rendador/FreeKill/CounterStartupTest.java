package org.rendador.FreeKill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
        File apk = File.createTempFile("tampered", ".apk");
        Files.write(apk.toPath(), Harness.zip(
                "assets/res/card-counter/bundled-files.json",
                "{\"card-counter/SkinSetting.qml\": \"" + Harness.sha256("Item {}".getBytes()) + "\"}",
                "assets/res/card-counter/SkinSetting.qml", "Item { changed }"));
        AssetManager tampered = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        CounterStartup.run(app(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return tampered;
            }
        }));
        assertFalse(Files.exists(Harness.external().resolve("card-counter/SkinSetting.qml")));
        assertFalse(Files.exists(RuntimeEnvironment.getApplication().getFilesDir().toPath()
                .resolve("card-counter/SkinSetting.qml")));

        CounterStartup.run(app(RuntimeEnvironment.getApplication()));
        assertTrue(Files.exists(Harness.external().resolve("card-counter/SkinSetting.qml")));
        assertTrue(Files.exists(cosmetic));
    }

    private static Activity app(Context context) {
        return new Activity() {
            @Override
            public Context getApplicationContext() {
                return context;
            }
        };
    }
}
