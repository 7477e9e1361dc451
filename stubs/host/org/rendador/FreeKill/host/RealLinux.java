/*
 * Host-side shadow of libcore's Linux for Robolectric, which leaves rename a no-op and answers
 * stat and lstat with a made-up owner and without links. These calls go to the real file system,
 * as on a device; every other call keeps Robolectric's own shadow.
 */
package org.rendador.FreeKill.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class RealLinux extends ShadowLinux {
    @Implementation
    public void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw errno("rename", error);
        }
    }

    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        return stat(path, "stat");
    }

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        return stat(path, "lstat", LinkOption.NOFOLLOW_LINKS);
    }

    private static StructStat stat(String path, String call, LinkOption... options) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(Paths.get(path), "unix:*", options);
            // Block size is fixed at 4096 and blocks are counted from the size (1000 bytes gives
            // 2), where a real stat reports what the file system allocated.
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"),
                    (Long) a.get("rdev"), (Long) a.get("size"), seconds(a.get("lastAccessTime")),
                    seconds(a.get("lastModifiedTime")), seconds(a.get("ctime")), 4096,
                    ((Long) a.get("size") + 511) / 512);
        } catch (IOException error) {
            throw errno(call, error);
        }
    }

    private static long seconds(Object time) {
        return ((FileTime) time).toMillis() / 1000;
    }

    /**
     * Failures other than a missing file become EIO, where the real calls report their own errno.
     */
    private static ErrnoException errno(String call, IOException error) {
        return new ErrnoException(call, error instanceof NoSuchFileException
                ? OsConstants.ENOENT : OsConstants.EIO, error);
    }
}
