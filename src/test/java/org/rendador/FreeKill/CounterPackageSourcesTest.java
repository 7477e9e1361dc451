/*
 * Tests how the app syncs package download sources. A request in assets/package-sync names
 * packages and new URLs, and the app rewrites each package's origin url in .git/config and its url
 * column in packages.db, then replies. The sync test seeds both before start and then sends
 * requests in order: one change, a second change that leaves the backup holding the first config,
 * and refused URLs that change nothing. The second test calls CounterPackageSources.rewrite
 * directly on config text.
 */
package org.rendador.FreeKill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CounterPackageSourcesTest {
    /**
     * The word old appears only in the url, so replace("old", ...) builds the expected rewritten
     * file.
     */
    private static final String CONFIG = "[core]\n\tbare = false\n[remote \"origin\"]\n"
            + "\turl = https://old.example/alpha.git\n\tfetch = +refs/heads/*:refs/remotes/origin/*\n";
    private ActivityController<GameActivity> controller;

    @After
    public void stopApp() {
        // controller stays null if the test fails before Harness.start returns.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void syncRewritesTheOriginUrlOnceBackedUpAndThePackagesTable() throws Exception {
        Path packages = Harness.external().resolve("packages");
        Harness.write(packages.resolve("alpha/.git/config"), CONFIG);
        // The database is created and closed before start, so the app opens a finished file.
        try (SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(packages.resolve("packages.db").toFile(), null)) {
            database.execSQL("CREATE TABLE packages (name TEXT, url TEXT)");
            database.execSQL("INSERT INTO packages VALUES (?, ?)", new Object[] {"alpha", "https://old.example/alpha.git"});
        }
        controller = Harness.start();
        Path folder = Harness.external().resolve("assets/package-sync");
        // changed counts the packages whose source was updated; one here.
        assertEquals("{\"id\":\"r1\",\"ok\":true,\"changed\":1}", Harness.request(folder, "r1",
                "{\"id\":\"r1\",\"packages\":[{\"name\":\"alpha\",\"url\":\"https://new.example/alpha.git\"}]}").toString());
        assertEquals(CONFIG.replace("old", "new"), Files.readString(packages.resolve("alpha/.git/config")));
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(packages.resolve("packages.db").toString(), null, 0);
             Cursor row = database.rawQuery("SELECT url FROM packages WHERE name = ?", new String[] {"alpha"})) {
            row.moveToFirst();
            assertEquals("https://new.example/alpha.git", row.getString(0));
        }

        Harness.request(folder, "r2",
                "{\"id\":\"r2\",\"packages\":[{\"name\":\"alpha\",\"url\":\"https://third.example/alpha.git\"}]}");
        // After two syncs the backup still holds the first config, so it is written only before
        // the first rewrite.
        assertEquals(CONFIG, Files.readString(packages.resolve("alpha/.git/config.before-server-source")));
        // Both are refused: the first has a scheme other than https, the second carries user info.
        for (String url : new String[] {"ftp://new.example/alpha.git", "https://user@new.example/alpha.git"}) {
            JSONObject refused = Harness.request(folder, "r3",
                    "{\"id\":\"r3\",\"packages\":[{\"name\":\"alpha\",\"url\":\"" + url + "\"}]}");
            assertFalse(refused.getBoolean("ok"));
            assertEquals("扩展包下载源同步失败，资源已保留，请重新启动后重试。", refused.getString("error"));
            // Both refusals use id r3, so the old reply is removed; left in place, it would
            // satisfy the next wait at once.
            Files.delete(folder.resolve("reply.json"));
        }
        // The refusals left the config from the second sync untouched.
        assertEquals(CONFIG.replace("old", "third"), Files.readString(packages.resolve("alpha/.git/config")));
    }

    @Test
    public void rewriteKeepsLineEndsReplacesEveryUrlAndAddsAMissingOrigin() throws Exception {
        // CRLF endings are kept, and two url lines under origin become a single line with the new
        // value.
        assertEquals("[remote \"origin\"]\r\n\turl = https://x/a\r\n[branch \"main\"]\r\n",
                CounterPackageSources.rewrite("[remote \"origin\"]\r\n\turl = a\r\n\turl = b\r\n[branch \"main\"]\r\n", "https://x/a"));
        // A section without a url gets one after its last line, and the missing final newline is
        // added.
        assertEquals("[remote \"origin\"]\n\tfetch = f\n\turl = https://x/a\n[core]\n",
                CounterPackageSources.rewrite("[remote \"origin\"]\n\tfetch = f\n[core]", "https://x/a"));
        // With no origin section, one is appended holding the url and a default fetch line.
        assertEquals("[core]\n[remote \"origin\"]\n\turl = https://x/a\n\tfetch = +refs/heads/*:refs/remotes/origin/*\n",
                CounterPackageSources.rewrite("[core]\n", "https://x/a"));
        // Two origin sections are ambiguous and raise IOException.
        assertThrows(IOException.class, () -> CounterPackageSources.rewrite(
                "[remote \"origin\"]\n[remote \"origin\"]\n", "https://x/a"));
    }
}
