/*
 * Robolectric tests of GameActivity: installing the payload into both file roots at startup,
 * teardown, repairing package folders left mid-move, picking background images, and haptic
 * feedback. The picker tests start a result for request 1305, deliver an image Uri, and read the
 * result line the activity prints to System.out, with its fixed prefix stripped. Haptic calls take
 * effect on the main looper, so each check idles the looper before reading the decor view's last
 * feedback.
 */
package org.rendador.FreeKill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GameActivity> controller;

    @After
    public void stopApp() {
        // The first test destroys the activity itself, so this destroys it only if it is still
        // alive.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startsAsTheAppInstallsThePayloadIntoBothRootsAndStopsOnDestroy() throws Exception {
        controller = Harness.start();
        GameActivity activity = controller.get();
        assertEquals("com.cui.freekill.ds", activity.getPackageName());
        byte[] asset;
        try (InputStream in = activity.getAssets().open("res/Fk/main.qml")) {
            asset = in.readAllBytes();
        }
        // The payload lands in both the external and the internal files root, with the same bytes
        // as in the assets.
        for (File root : new File[] {activity.getExternalFilesDir(null), activity.getFilesDir()}) {
            assertArrayEquals(asset, Files.readAllBytes(new File(root, "Fk/main.qml").toPath()));
        }
        controller.pause().stop().destroy();
        // After destroy no activity is left to play haptics, so the call answers false.
        assertFalse(GameActivity.playGameHaptic(0));
        // A request written after destroy is still there a second later, which shows the download
        // watcher has stopped.
        Path request = Harness.external().resolve("assets/resource-pack-download/request.json");
        Harness.write(request, "{\"id\":\"1\",\"operation\":\"catalog\"}");
        Thread.sleep(1000);
        assertTrue(Files.exists(request));
    }

    @Test
    public void repairFinishesInterruptedMovesAndRecreatesRefs() throws Exception {
        Path packages = Harness.external().resolve("packages");
        // For moved only the .old and .new folders exist, so repair must finish the move; kept
        // already exists and has a pending .new folder.
        Harness.write(packages.resolve(".counter-owner-moved.old/.git/HEAD"), "ref: refs/heads/main\n");
        Harness.write(packages.resolve(".counter-owner-moved.new/init.lua"), "return {}");
        Harness.write(packages.resolve("kept/.git/HEAD"), "ref: refs/heads/main\n");
        Harness.write(packages.resolve(".counter-owner-kept.new/init.lua"), "return {}");
        controller = Harness.start();
        // After repair, each package has its git HEAD, its files, and refs folders, and no
        // leftover .new or .old folder.
        for (String name : new String[] {"moved", "kept"}) {
            assertTrue(Files.isRegularFile(packages.resolve(name + "/.git/HEAD")));
            assertTrue(Files.isRegularFile(packages.resolve(name + "/init.lua")));
            assertTrue(Files.isDirectory(packages.resolve(name + "/.git/refs/heads")));
            assertTrue(Files.isDirectory(packages.resolve(name + "/.git/refs/tags")));
            assertFalse(Files.exists(packages.resolve(".counter-owner-" + name + ".new")));
            assertFalse(Files.exists(packages.resolve(".counter-owner-" + name + ".old")));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedImageIsStoredUnderItsDigestAsJpegOrWithAlphaAsPng() throws Exception {
        controller = Harness.start();
        // An opaque photo and a picture with transparent pixels.
        assertStored(0xff3366cc, Bitmap.CompressFormat.JPEG, ".jpg", "image/jpeg");
        assertStored(0x803366cc, Bitmap.CompressFormat.PNG, ".png", "image/png");
    }

    @Test
    public void aGifIsHandedOnUnchangedAndAnUnreadableImageIsCancelled() throws Exception {
        controller = Harness.start();
        // A gif is handed on with result -1 (RESULT_OK), its own Uri, and no type.
        assertEquals("result=-1 data=file:///sdcard/a.gif type=null", pick(Uri.parse("file:///sdcard/a.gif")));
        // A missing file gives result 0 (RESULT_CANCELED) and a toast, and no backgrounds folder
        // is created.
        assertEquals("result=0 data=null type=null", pick(Uri.parse("file:///sdcard/missing.png")));
        assertEquals("图片无法读取，已保留原背景；请换一张图片重试", ShadowToast.getTextOfLatestToast());
        assertFalse(Files.exists(Harness.external().resolve("assets/backgrounds")));
    }

    @Test
    public void hapticsPlayOnTheFocusedActivityOnly() {
        controller = Harness.start();
        View decor = controller.get().getWindow().getDecorView();
        // Maps kinds 0 to 2 to the feedback constants the decor view should report.
        int[] feedback = {HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.CLOCK_TICK,
                HapticFeedbackConstants.VIRTUAL_KEY};
        for (int kind = 0; kind < 3; kind++) {
            assertTrue(GameActivity.playGameHaptic(kind));
            ShadowLooper.idleMainLooper();
            assertEquals(feedback[kind], shadowOf(decor).lastHapticFeedbackPerformed());
        }
        // Kind 3 is outside the three supported kinds, so the call answers false.
        assertFalse(GameActivity.playGameHaptic(3));
        // Without focus the call still answers true but performs nothing, so the last feedback
        // stays VIRTUAL_KEY from kind 2 rather than LONG_PRESS.
        controller.windowFocusChanged(false);
        assertTrue(GameActivity.playGameHaptic(0));
        ShadowLooper.idleMainLooper();
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(decor).lastHapticFeedbackPerformed());
    }

    /** Picks a 4x3 picture of one colour and checks the file stored and handed on for it. */
    private void assertStored(int colour, Bitmap.CompressFormat format, String extension, String type) throws Exception {
        // The picked file sits in the cache, outside assets/backgrounds, so the stored copy is the
        // only match below.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + extension);
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(format, 100, out);
        }
        String handedOn = pick(Uri.fromFile(picked));
        // Exactly one file with this extension must exist, named after its digest, so picking the
        // same image again would not add a second one.
        File[] stored = Harness.external().resolve("assets/backgrounds").toFile()
                .listFiles((folder, name) -> name.endsWith(extension));
        assertEquals(1, stored.length);
        // The path is made canonical so the expected Uri matches the one the activity printed.
        File file = stored[0].getCanonicalFile();
        assertEquals(BundledPackInstaller.hash(file.toPath()) + extension, file.getName());
        assertEquals("result=-1 data=" + Uri.fromFile(file) + " type=" + type, handedOn);
    }

    /** Delivers the picker's result for request 1305 and answers what QtActivity was handed. */
    private String pick(Uri uri) throws Exception {
        GameActivity activity = controller.get();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush sends each printed line straight into the buffer that the loop below polls.
        System.setOut(new PrintStream(printed, true));
        try {
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(picker, 1305);
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
            // Waits up to about 20 s for the result line, running the main looper so the
            // background work can post it.
            for (int tries = 0; tries < 400 && !printed.toString().contains("type="); tries++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        } finally {
            // Restores the console even when the wait or the delivery throws.
            System.setOut(console);
        }
        return printed.toString().trim().replace("QtActivity result request=1305 ", "");
    }
}
