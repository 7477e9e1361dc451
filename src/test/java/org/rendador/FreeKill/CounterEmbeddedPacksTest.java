/*
 * Robolectric tests of how GameActivity startup installs the bundled effect packs, and of how
 * CounterEmbeddedPacks treats a catalog found in the app assets. Each test drives the app through
 * files in the external files directory: it waits for assets/effect-bundle/state.json to report a
 * state, and it reads or writes freekill.client.config.json. The error test depends on order. The
 * broken config must exist before start. The corrected config must be written before retry.json,
 * so the retried run reads the valid one.
 */
package org.rendador.FreeKill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CounterEmbeddedPacksTest {
    private ActivityController<GameActivity> controller;

    @After
    public void stopApp() {
        // Takes the activity through the rest of its lifecycle, so its file watchers do not keep
        // running into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void embeddedPacksAreInstalledEnabledAndMarkedApplied() throws Exception {
        controller = Harness.start();
        Path external = Harness.external();
        // Installation runs off the main thread, and the ready state is reached only after the
        // pack files and config below are written, so checking earlier would race.
        Harness.await(external.resolve("assets/effect-bundle/state.json"), "\"state\":\"ready\"");
        for (String file : new String[] {"手杀武将特效-v1/packages/handkill.png",
                "十周年特效-v1/packages/tenyear.png", "指向线特效-v1/packages/line.png"}) {
            assertTrue(Files.isRegularFile(external.resolve("resource_pak/" + file)));
        }
        // The arrays are compared as strings, so the enabled list must hold exactly
        // BundledPackInstaller.IDS in the same order.
        assertEquals(new JSONArray(BundledPackInstaller.IDS).toString(), config().getJSONArray("enabledResourcePacks").toString());
        // Once installation finishes, a marker file named after this fixed 64-hex-digit value must
        // exist.
        assertTrue(Files.isRegularFile(external.resolve("assets/effect-bundle/applied-"
                + "757b08dc9883f53ec0609f1df9619473d1df762b8191f391a1db0e3730d7bbea.json")));
    }

    @Test
    public void anErrorStateIsRetriedThroughRetryJson() throws Exception {
        Path external = Harness.external();
        // A number where an array is expected drives installation to the error state; it is
        // written before start so the first run sees it.
        Harness.write(external.resolve("freekill.client.config.json"), "{\"enabledResourcePacks\":5}");
        controller = Harness.start();
        Path state = external.resolve("assets/effect-bundle/state.json");
        Harness.await(state, "\"state\":\"error\"");
        // The valid config is in place before retry.json appears, so the retried run reads it
        // rather than the broken one.
        Harness.write(external.resolve("freekill.client.config.json"), "{\"volume\":3}");
        Harness.write(external.resolve("assets/effect-bundle/retry.json"), "{}");
        Harness.await(state, "\"state\":\"ready\"");
        // The retry keeps the key that was already present and adds three enabled pack ids.
        assertEquals(3, config().getInt("volume"));
        assertEquals(3, config().getJSONArray("enabledResourcePacks").length());
    }

    @Test
    public void aBundledCatalogThatFailsValidationIsNotKept() throws Exception {
        controller = Harness.start();
        // A zip holding only a catalog entry is opened as an asset path, so prepare reads this
        // catalog instead of the packaged one.
        Path apk = Harness.external().resolve("assets.apk");
        Files.write(apk, Harness.zip("assets/embedded-effects/catalog.json",
                "{\"schema\":1,\"bundleId\":\"" + "0".repeat(64) + "\",\"packs\":[]}"));
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.toString());
        Context application = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // prepare reaches assets through the application context, so overriding it on a bare
        // Activity routes every asset read to the zip above.
        CounterEmbeddedPacks.prepare(new Activity() {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        });
        // A null catalog shows that the one failing validation was not stored.
        assertNull(CounterEmbeddedPacks.catalog());
    }

    /**
     * Reads the file again on each call, so it reflects what the app wrote last.
     */
    private static JSONObject config() throws Exception {
        return new JSONObject(Files.readString(Harness.external().resolve("freekill.client.config.json")));
    }
}
