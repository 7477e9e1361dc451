/*
 * The start: Robolectric stands in for Android and builds GameActivity as Android does, with its
 * files dirs under the folder given by -Dstorage, then keeps the main looper running until a file
 * `stop` appears there. A file `pick` (an image path) is delivered as the image picker's result and
 * a file `haptic` (a number) is played through GameActivity.playGameHaptic, as the Qt side would.
 * Native graphics decode and encode real bitmaps, so a picked image keeps its alpha as on a device.
 * Not part of the test run; the README gives the command.
 */
package org.rendador.FreeKill.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rendador.FreeKill.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    private static final int PICK_BACKGROUND = 1305;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Path storage = Paths.get(System.getProperty("storage", "storage")).toAbsolutePath();
        link(Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir), storage.resolve("internal"));
        link(RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath(), storage.resolve("external"));

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        controller.windowFocusChanged(true);
        GameActivity activity = controller.get();
        System.out.println("external files dir: " + activity.getExternalFilesDir(null).getCanonicalPath());
        System.out.println("internal files dir: " + activity.getFilesDir().getCanonicalPath());

        Toast shown = null;
        while (!Files.exists(storage.resolve("stop"))) {
            ShadowLooper.idleMainLooper();
            Path pick = storage.resolve("pick");
            if (Files.exists(pick)) {
                File image = new File(Files.readString(pick).trim());
                Files.delete(pick);
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                activity.startActivityForResult(picker, PICK_BACKGROUND);
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(image)));
            }
            Path haptic = storage.resolve("haptic");
            if (Files.exists(haptic)) {
                int kind = Integer.parseInt(Files.readString(haptic).trim());
                Files.delete(haptic);
                System.out.println("playGameHaptic(" + kind + ") = " + GameActivity.playGameHaptic(kind)
                        + ", last feedback performed: "
                        + shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
            }
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(100);
        }
        Files.delete(storage.resolve("stop"));
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        System.out.println("stopped");
    }

    private static void link(Path dir, Path kept) throws Exception {
        Files.createDirectories(kept);
        try (Stream<Path> old = Files.walk(dir)) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Files.createSymbolicLink(dir, kept);
    }
}
