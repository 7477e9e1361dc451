/*
 * Host-side shadow of android.os.Process for Robolectric: myUid answers the uid this process
 * really runs as, which owns the files it writes, as on a device. The rest stays Robolectric's.
 */
package org.rendador.FreeKill.host;

import android.os.Process;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class RealProcess extends ShadowProcess {
    @Implementation
    protected static int myUid() {
        try {
            return (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
