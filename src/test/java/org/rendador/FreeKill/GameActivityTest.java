package org.rendador.FreeKill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startsAsTheAppAndInstallsThePayloadIntoBothRoots() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        assertEquals("com.cui.freekill.ds", activity.getPackageName());
        byte[] asset;
        try (InputStream in = activity.getAssets().open("res/Fk/main.qml")) {
            asset = in.readAllBytes();
        }
        for (File root : new File[] {activity.getExternalFilesDir(null), activity.getFilesDir()}) {
            assertArrayEquals(asset, Files.readAllBytes(new File(root, "Fk/main.qml").toPath()));
        }
        controller.pause().stop().destroy();
    }
}
