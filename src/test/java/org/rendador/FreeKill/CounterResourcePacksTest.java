/*
 * Tests the resource-pack download service end to end against a separate TLS resource server
 * process, started once per class, that serves the temporary served directory: catalog.json at its
 * root and archives under download/. The app watches assets/resource-pack-download for
 * request.json and answers in reply.json. While installing it writes progress.json, keeps
 * active.json for an unfinished job and partial downloads under cache, and honours cancel.json.
 * Helpers build parts by writing a zip into download/ and recording its name, sha256 and size;
 * they also build packs that sum their parts' sizes, and catalogs. Each test serves its catalog
 * before starting the app, and @After deletes it.
 */
package org.rendador.FreeKill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.rendador.FreeKill.host.ResourceServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CounterResourcePacksTest {
    private static final String HANDKILL = "手杀武将特效-v1";
    private static Path served;
    private static Process server;
    private ActivityController<GameActivity> controller;
    /**
     * The folder where the app reads request.json and cancel.json and writes reply.json,
     * progress.json and active.json.
     */
    private final Path folder = Harness.external().resolve("assets/resource-pack-download");

    @BeforeClass
    public static void startServer() throws Exception {
        // Shared by all tests; download/ must exist before part writes archives into it.
        served = Files.createTempDirectory("served");
        Files.createDirectories(served.resolve("download"));
        // In its own JVM, as the README starts it: in this one Robolectric has put Conscrypt
        // first among the TLS providers, and a server on it fails the handshake.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ResourceServer.class.getName(),
                served.toString(), System.getProperty("resource.port")).redirectErrorStream(true).start();
        // Errors are merged into standard output, so this reader sees every line the server
        // prints.
        BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints a line starting with Serving, so no test sends a request
        // before the server listens.
        for (String line = printed.readLine(); !line.startsWith("Serving"); line = printed.readLine()) {
            continue;
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
    }

    @After
    public void stopApp() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Removing the catalog keeps one test's packs from being served in the next; the archives
        // under download/ stay.
        Files.deleteIfExists(served.resolve("catalog.json"));
    }

    @Test
    public void theCatalogComesFromTheServerWithBundledPacksMarkedOrElseFromTheAssets() throws Exception {
        // The first pack uses the bundled id with a fixed size and digest and has no archive under
        // download/, yet the reply marks it bundled; the second pack is not marked.
        serve(pack(HANDKILL, new JSONObject().put("archive", "handkill.zip").put("bytes", 148)
                .put("sha256", "2b0ed72b1e3bf8d755eda6bea1c8347b5aafefe845e212791ecb78c0ec6515a2")),
                pack("skins-v1", part("one.zip", "packages/one.png", "1")));
        controller = Harness.start();
        JSONArray packs = Harness.request(folder, "1", "{\"id\":\"1\",\"operation\":\"catalog\"}").getJSONArray("packs");
        assertEquals(2, packs.length());
        // While the server answers, titles come from the served catalog, which sets title to
        // served.
        assertEquals("served", packs.getJSONObject(0).getString("title"));
        assertTrue(packs.getJSONObject(0).getBoolean("bundled"));
        assertFalse(packs.getJSONObject(1).has("bundled"));

        // With the served catalog gone, the reply falls back to the bundled assets, which hold one
        // pack titled handkill.
        Files.delete(served.resolve("catalog.json"));
        packs = Harness.request(folder, "2", "{\"id\":\"2\",\"operation\":\"catalog\"}").getJSONArray("packs");
        assertEquals(1, packs.length());
        assertEquals("handkill", packs.getJSONObject(0).getString("title"));
    }

    @Test
    public void installDownloadsVerifiesAndExtractsEveryPartWithProgress() throws Exception {
        // The two parts extract into different folders, so both files exist only if both archives
        // were downloaded and extracted.
        JSONObject one = part("one.zip", "packages/a/one.png", "1"), two = part("two.zip", "packages/b/two.json", "{}");
        serve(pack("skins-v1", one, two));
        long total = one.getLong("bytes") + two.getLong("bytes");
        controller = Harness.start();
        JSONObject reply = Harness.request(folder, "3", "{\"id\":\"3\",\"operation\":\"install\",\"pack\":\"skins-v1\"}");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        Path pack = Harness.external().resolve("resource_pak/skins-v1");
        assertEquals("1", Files.readString(pack.resolve("packages/a/one.png")));
        assertEquals("{}", Files.readString(pack.resolve("packages/b/two.json")));
        // The file is compared as exact text, so key order matters; the last record shows the
        // extracting stage with done equal to total and part 2 of 2.
        assertEquals("{\"id\":\"3\",\"stage\":\"extracting\",\"done\":" + total + ",\"total\":" + total
                + ",\"part\":2,\"parts\":2}", Files.readString(folder.resolve("progress.json")));
        // active.json is removed once the install has finished.
        assertFalse(Files.exists(folder.resolve("active.json")));
    }

    @Test
    public void cancelJsonStopsAnInstallWithItsId() throws Exception {
        serve(pack("skins-v1", part("one.zip", "packages/one.png", "1")));
        controller = Harness.start();
        // The cancel file with the matching id exists before the request arrives, so the install
        // stops and leaves nothing under resource_pak.
        Harness.write(folder.resolve("cancel.json"), "{\"id\":\"4\"}");
        JSONObject reply = Harness.request(folder, "4", "{\"id\":\"4\",\"operation\":\"install\",\"pack\":\"skins-v1\"}");
        assertTrue(reply.getBoolean("cancelled"));
        assertFalse(reply.getBoolean("ok"));
        assertFalse(Files.exists(Harness.external().resolve("resource_pak/skins-v1")));
    }

    @Test
    public void anInterruptedInstallResumesFromActiveJsonWithAnExactRange() throws Exception {
        byte[] archive = Harness.zip("packages/one.png", "resumed from the cached half");
        JSONObject part = part("one.zip", archive);
        JSONObject longer = part("two.zip", archive);
        // For a 150-byte archive, half is 75: bytes 0 to 74 sit in the cache, and only bytes 75
        // onward must come from the server.
        int half = archive.length / 2;
        byte[] prefixLost = archive.clone();
        // The served copy has its first half zeroed, so a download that restarted from byte zero
        // would fail the digest; success proves the cached half was kept.
        Arrays.fill(prefixLost, 0, half, (byte) 0);
        Files.write(served.resolve("download/one.zip"), prefixLost);
        // two.zip is served one byte longer than declared, so the server's reply to the remainder
        // request does not match the expected length.
        Files.write(served.resolve("download/two.zip"), Arrays.copyOf(archive, archive.length + 1));
        serve(pack("skins-v1", part), pack("other-v1", longer));
        Path cache = folder.resolve("cache");
        Files.createDirectories(cache);
        // The partial file is named by the part's digest, which is how the installer finds it in
        // the cache.
        Files.write(cache.resolve(part.getString("sha256") + ".partial"), Arrays.copyOf(archive, half));
        // active.json stands for an install cut off before reply.json was written; the app resumes
        // it at startup with no new request.
        Harness.write(folder.resolve("active.json"), "{\"id\":\"5\",\"operation\":\"install\",\"pack\":\"skins-v1\"}");
        controller = Harness.start();
        assertTrue(new JSONObject(Harness.await(folder.resolve("reply.json"), "\"id\":\"5\"")).getBoolean("ok"));
        assertTrue(Files.exists(Harness.external().resolve("resource_pak/skins-v1/packages/one.png")));

        // The same cached half for the longer archive: the length check on the ranged reply fails,
        // and the install answers with the range-check error text.
        Files.write(cache.resolve(longer.getString("sha256") + ".partial"), Arrays.copyOf(archive, half));
        JSONObject reply = Harness.request(folder, "6", "{\"id\":\"6\",\"operation\":\"install\",\"pack\":\"other-v1\"}");
        assertEquals("资源包请求失败：下载范围校验失败，请重试。", reply.getString("error"));
    }

    @Test
    public void uninstallRefusesAnEnabledPackAndABundledPackInstallsWithoutTheServer() throws Exception {
        controller = Harness.start();
        Path external = Harness.external();
        Harness.await(external.resolve("assets/effect-bundle/state.json"), "\"state\":\"ready\"");
        String uninstall = "\",\"operation\":\"uninstall\",\"pack\":\"" + HANDKILL + "\"}";
        // Startup enables the bundled pack, so deleting it is refused.
        assertEquals("资源包请求失败：Disable the resource pack before deleting it",
                Harness.request(folder, "7", "{\"id\":\"7" + uninstall).getString("error"));
        // Emptying the enabled list is what permits the delete below.
        Harness.write(external.resolve("freekill.client.config.json"), "{\"enabledResourcePacks\":[]}");
        assertTrue(Harness.request(folder, "8", "{\"id\":\"8" + uninstall).getBoolean("ok"));
        assertFalse(Files.exists(external.resolve("resource_pak/" + HANDKILL)));
        // No catalog is served in this test, so this install can succeed only from the bundled
        // assets.
        JSONObject reply = Harness.request(folder, "9",
                "{\"id\":\"9\",\"operation\":\"install\",\"pack\":\"" + HANDKILL + "\"}");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertTrue(Files.exists(external.resolve("resource_pak/" + HANDKILL + "/packages/handkill.png")));
    }

    @Test
    public void badRequestsAreDroppedOrAnsweredWithTheirError() throws Exception {
        controller = Harness.start();
        // This request with id abc is consumed without any reply.json being written.
        Harness.write(folder.resolve("request.json"), "{\"id\":\"abc\",\"operation\":\"catalog\"}");
        // Up to 400 tries of 50 ms, about 20 s, with the main looper run on each try so the
        // watcher can act.
        for (int tries = 0; tries < 400 && Files.exists(folder.resolve("request.json")); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse(Files.exists(folder.resolve("request.json")));
        assertFalse(Files.exists(folder.resolve("reply.json")));
        // An unknown operation, a pack missing from the catalog, and a name that climbs out of the
        // folder each get their own error text.
        assertEquals("资源包请求失败：Invalid request",
                Harness.request(folder, "10", "{\"id\":\"10\",\"operation\":\"erase\"}").getString("error"));
        assertEquals("资源包请求失败：Resource pack unavailable", Harness.request(folder, "11",
                "{\"id\":\"11\",\"operation\":\"install\",\"pack\":\"missing-v1\"}").getString("error"));
        assertEquals("资源包请求失败：Invalid resource pack name", Harness.request(folder, "12",
                "{\"id\":\"12\",\"operation\":\"uninstall\",\"pack\":\"../files\"}").getString("error"));
    }

    @Test
    public void zipEntriesPackIdsAndSizesAreChecked() throws Exception {
        Path output = Files.createTempDirectory("extract");
        // Each name holds one byte, so the budget of 64 fits one entry, and only the names
        // themselves can be refused.
        assertEquals("Invalid resource path", refusal(() -> extract(output, 64, "packages/../one.png")));
        assertEquals("Unsupported resource file", refusal(() -> extract(output, 64, "run.sh")));
        // Two names that differ only in case are refused.
        assertEquals("Unsupported resource file", refusal(() -> extract(output, 64, "packages/a.png", "PACKAGES/A.PNG")));
        // A byte budget of zero makes even a one-byte entry exceed the limit.
        assertEquals("Resource extraction limits exceeded", refusal(() -> extract(output, 0, "packages/b.png")));
        Path archive = Files.write(output.resolve("icon.zip"), Harness.zip("icon.png", "1"));
        // A top-level png is not refused outright but leaves nothing extracted, so the pack is
        // reported empty.
        assertEquals("Empty resource pack", refusal(() -> CounterResourcePacks.extract(archive, output.resolve("icon"))));

        assertEquals("Invalid resource metadata", refusal(() -> ResourcePackInstaller.validate(
                catalog(pack("../files", part("one.zip", "packages/one.png", "1"))))));
        // The pack declares 1 byte while its part holds a whole zip, so validation fails.
        assertEquals("Resource limits exceeded", refusal(() -> ResourcePackInstaller.validate(
                catalog(pack("skins-v1", part("one.zip", "packages/one.png", "1")).put("bytes", 1)))));
        JSONObject declared = pack("skins-v1", part("one.zip", "packages/one.png", "1"));
        // Both the pack and its part declare 2 expanded bytes, while the single entry holds 1, so
        // the manifest check after extraction fails.
        declared.put("expandedBytes", 2).getJSONArray("parts").getJSONObject(0).put("expandedBytes", 2);
        // The server address is never contacted, because install below is given a fetcher that
        // copies the served file into place.
        ResourcePackInstaller installer = new ResourcePackInstaller(output, "https://127.0.0.1:1", "1",
                (stage, done, total, part, parts) -> {});
        assertEquals("资源展开清单不匹配", refusal(() -> installer.install(
                ResourcePackInstaller.validate(catalog(declared)).getJSONObject(0),
                (part, target) -> Files.copy(served.resolve("download/one.zip"), target))));
        // safe refuses a relative path that climbs out of the output folder.
        assertEquals("Invalid resource path", refusal(() -> installer.safe("../files")));
    }

    /**
     * Returns the message of the IOException the action must throw; the assertion fails if the
     * action throws nothing.
     */
    private static String refusal(ThrowingRunnable action) {
        return assertThrows(IOException.class, action).getMessage();
    }

    /**
     * Builds an archive whose entries each hold the single byte 1, then extracts it into a fresh
     * folder within the given byte budget.
     */
    private static void extract(Path output, long bytes, String... names) throws Exception {
        String[] entries = new String[names.length * 2];
        for (int index = 0; index < names.length; index++) {
            entries[index * 2] = names[index];
            entries[index * 2 + 1] = "1";
        }
        Path archive = Files.write(Files.createTempFile(output, "archive", ".zip"), Harness.zip(entries));
        ResourcePackInstaller.extract(archive, Files.createTempDirectory(output, "pack"),
                new long[] {bytes}, new int[] {0}, new HashSet<>());
    }

    private static JSONObject part(String archive, String... namesAndTexts) throws Exception {
        return part(archive, Harness.zip(namesAndTexts));
    }

    /** Serves the archive and answers its catalog part. */
    private static JSONObject part(String archive, byte[] bytes) throws Exception {
        // Writes the bytes under download/, so the server serves exactly the bytes whose digest
        // and size go into the catalog.
        Path file = Files.write(served.resolve("download/" + archive), bytes);
        return new JSONObject().put("archive", archive).put("sha256", BundledPackInstaller.hash(file))
                .put("bytes", bytes.length);
    }

    /**
     * A pack's bytes field is the sum of its parts; for example, parts of 120 and 130 bytes give
     * 250. Every pack gets title served and version 2.
     */
    private static JSONObject pack(String id, JSONObject... parts) throws Exception {
        long bytes = 0;
        for (JSONObject part : parts) {
            bytes += part.getLong("bytes");
        }
        return new JSONObject().put("id", id).put("title", "served").put("version", "2")
                .put("bytes", bytes).put("parts", new JSONArray(Arrays.asList(parts)));
    }

    /**
     * Every catalog built here has schema 1.
     */
    private static JSONObject catalog(JSONObject... packs) throws Exception {
        return new JSONObject().put("schema", 1).put("packs", new JSONArray(Arrays.asList(packs)));
    }

    private static void serve(JSONObject... packs) throws Exception {
        Files.writeString(served.resolve("catalog.json"), catalog(packs).toString());
    }
}
