/*
 * Repairs repositories in the external files dir's packages folder so each repository directory
 * and its .git directory belong to the app's uid. It first finishes any interrupted move left as
 * .counter-owner-<name>.new or .old siblings, then for each valid repository recreates missing
 * refs directories. Where the owner differs, it moves the contents into a freshly made directory
 * that takes the original's place. Any failure is logged and ends the run, leaving files where
 * they are.
 */
package org.rendador.FreeKill;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public final class CounterRepoRepair {
    private static final String TAG = "CounterRepoRepair";
    private static final String PREFIX = ".counter-owner-";

    private CounterRepoRepair() {}

    /**
     * Synchronized so two runs never interleave; an exception stops the pass at that repository,
     * and repositories already handled keep their repairs.
     */
    public static synchronized void run(Activity activity) {
        try {
            if (activity == null) throw new IOException("Qt activity unavailable");
            Context context = activity.getApplicationContext();
            // 固定包名为强制前提；其他包名只记录失败，不改动文件。
            if (!"com.cui.freekill.ds".equals(context.getPackageName())) throw new IOException("Unexpected package; no files changed");
            File external = context.getExternalFilesDir(null);
            if (external == null) throw new IOException("External files directory unavailable");
            File packages = new File(external.getCanonicalFile(), "packages");
            // 不创建缺失目录。
            if (!packages.isDirectory()) return;

            // 先恢复所有迁移残留。
            for (File marker : list(packages)) {
                String name = marker.getName();
                if (name.startsWith(PREFIX) && (name.endsWith(".new") || name.endsWith(".old"))) {
                    // Strips the prefix and the four-character suffix, so .counter-owner-core.new
                    // gives core.
                    String repoName = name.substring(PREFIX.length(), name.length() - 4);
                    if (validName(repoName)) recover(new File(packages, repoName));
                }
            }

            // Listed again because recovery renames entries; sorting by name gives a repeatable
            // order.
            File[] repositories = list(packages);
            Arrays.sort(repositories, Comparator.comparing(File::getName));
            int checked = 0;
            int repaired = 0;
            for (File repository : repositories) {
                // Marker entries and names with dots or other characters are skipped here.
                if (!validName(repository.getName()) || !repository.isDirectory()) continue;
                requireRealDirectory(repository, packages);
                File git = new File(repository, ".git");
                // Finishes any interrupted move of .git inside the repository before checking that
                // it exists.
                recover(git);
                if (!git.isDirectory()) continue;
                requireRealDirectory(git, repository);
                // 补齐缺失的 refs 目录，并拒绝越界路径或符号链接。
                for (String child : new String[] { "refs", "refs/heads", "refs/tags" }) {
                    File directory = new File(git, child);
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot restore Git reference directory");
                    if (!directory.getCanonicalPath().startsWith(git.getCanonicalPath() + File.separator)
                            || OsConstants.S_ISLNK(Os.lstat(directory.getAbsolutePath()).st_mode)) {
                        throw new IOException("Invalid Git reference directory");
                    }
                }
                // checked counts only repositories that have a .git directory.
                checked++;
                // Only these two directories get a new owner; their children are renamed into
                // place and keep their own owners.
                boolean changed = reown(repository);
                changed |= reown(new File(repository, ".git"));
                if (owner(repository) != Process.myUid() || owner(new File(repository, ".git")) != Process.myUid()) {
                    throw new IOException("Owner verification failed for " + repository.getName());
                }
                if (changed) {
                    repaired++;
                    Log.i(TAG, "repaired " + repository.getName() + " uid=" + Process.myUid());
                }
            }
            Log.i(TAG, "complete checked=" + checked + " repaired=" + repaired + " uid=" + Process.myUid());
        } catch (Exception error) {
            Log.e(TAG, "repair stopped; data retained", error);
        }
    }

    private static boolean validName(String name) {
        // Accepts one or more letters, digits, _ or -, so marker names and hidden entries fail.
        return name.matches("[A-Za-z0-9_-]+") && !name.startsWith(".");
    }

    private static File[] list(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("Cannot list " + directory.getName());
        return files;
    }

    private static int owner(File file) throws Exception {
        // Returns the owner uid; Os.stat follows symbolic links.
        return Os.stat(file.getAbsolutePath()).st_uid;
    }

    private static void requireRealDirectory(File file, File parent) throws Exception {
        // Requires the canonical parent to be exactly the expected parent and the entry itself not
        // to be a symbolic link; lstat does not follow links.
        if (!file.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())
                || OsConstants.S_ISLNK(Os.lstat(file.getAbsolutePath()).st_mode)) {
            throw new IOException("Refusing path outside expected directory: " + file.getName());
        }
    }

    private static void move(File source, File target) throws IOException {
        // Never overwrites: it fails if the target exists or the rename fails.
        if (target.exists() || !source.renameTo(target)) {
            throw new IOException("Rename failed: " + source.getName() + " -> " + target.getName());
        }
    }

    private static void moveChildren(File source, File target) throws IOException {
        for (File child : list(source)) move(child, new File(target, child.getName()));
    }

    private static void removeEmpty(File directory) throws IOException {
        // An absent directory is accepted; an existing one is deleted only when empty.
        if (directory.exists() && (list(directory).length != 0 || !directory.delete())) {
            throw new IOException("Refusing to remove nonempty directory: " + directory.getName());
        }
    }

    /**
     * Restores a consistent state from leftover staging (.new) and archive (.old) siblings and
     * does nothing when neither exists. With original present, staging children move back into it
     * and both markers must be empty to delete. With only the archive, staging children merge into
     * it and it is renamed back to original.
     */
    private static void recover(File original) throws Exception {
        File parent = original.getParentFile();
        File staging = new File(parent, PREFIX + original.getName() + ".new");
        File archive = new File(parent, PREFIX + original.getName() + ".old");
        if (!staging.exists() && !archive.exists()) return;
        if (staging.exists()) requireRealDirectory(staging, parent);
        if (archive.exists()) requireRealDirectory(archive, parent);
        if (original.exists()) requireRealDirectory(original, parent);

        if (original.exists()) {
            // 最终目录存在：把 staging 中的残留内容移回，再删除空的暂存目录。
            if (staging.exists()) {
                moveChildren(staging, original);
                removeEmpty(staging);
            }
            if (archive.exists()) removeEmpty(archive);
        } else if (archive.exists()) {
            // 最终目录缺失：把 staging 内容并回归档目录后还原；同名条目会使移动失败而不会被覆盖。
            if (staging.exists()) {
                moveChildren(staging, archive);
                removeEmpty(staging);
            }
            move(archive, original);
        } else {
            // 只有 staging 而没有原目录和归档目录时无法安全恢复。
            throw new IOException("Unexpected staging state: " + original.getName());
        }
        Log.i(TAG, "recovered interrupted transition for " + original.getName());
    }

    /**
     * Returns false when the uid already matches. Otherwise it makes an empty staging directory
     * owned by this process, moves the children into it, renames original to archive and staging
     * to original, and deletes the emptied archive.
     */
    private static boolean reown(File original) throws Exception {
        recover(original);
        if (owner(original) == Process.myUid()) return false;
        File parent = original.getParentFile();
        File staging = new File(parent, PREFIX + original.getName() + ".new");
        File archive = new File(parent, PREFIX + original.getName() + ".old");
        // mkdir fails if staging already exists; recover above has just cleared any leftover.
        if (!staging.mkdir()) throw new IOException("Cannot create owned staging directory");
        try {
            if (owner(staging) != Process.myUid()) throw new IOException("Staging ownership mismatch");
            moveChildren(original, staging);
            move(original, archive);
            move(staging, original);
            removeEmpty(archive);
            return true;
        } catch (Exception error) {
            try {
                // recover 能处理两个阶段：发布前从 staging 回滚，发布后从 archive 恢复。
                recover(original);
            } catch (Exception recoveryError) {
                error.addSuppressed(recoveryError);
            }
            // The first failure is rethrown with any recovery failure attached as suppressed, so
            // run logs both.
            throw error;
        }
    }
}
