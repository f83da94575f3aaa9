package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Commits a re-encrypted save to disk - staged write, full re-read, and a
 * dated backup that is verified before it is trusted. A failed write restores
 * the original bytes from that backup.
 */
final class SwitchSaveCommit {

    private SwitchSaveCommit() {}

    /** What happened. {@link #backup} is null when no backup was made. */
    record Outcome(boolean committed, boolean restored, Path backup, String detail) {}

    /**
     * Write {@code next} over {@code save}, but only if {@code save} still holds
     * {@code snapshot} and {@code next} re-reads identical and passes
     * {@code validator}.
     */
    static Outcome commit(Path save, byte[] snapshot, byte[] next, Predicate<byte[]> validator) {
        // Stays null until a verified backup exists. The catch block uses that to decide whether a
        // restore can be attempted.
        Path backup = null;
        try {
            // 1. Nothing has been touched. If the file no longer holds what we
            //    read, it was saved since - writing now would silently undo it.
            byte[] onDisk = Files.readAllBytes(save);
            // This is a byte-exact comparison, so any difference, including length, refuses. No
            // backup has been made yet, so the outcome carries none.
            if (!Arrays.equals(onDisk, snapshot))
                return new Outcome(false, false, null,
                        "the save changed on disk after it was read; nothing written");

            // 2. Snapshot, then prove the snapshot reads back identical.
            backup = createBackup(save, snapshot);

            // 3. Stage in our own temp file and re-read before trusting it.
            Path dir = save.toAbsolutePath().getParent();
            // The temp file sits in the save's own directory, so the move is a rename within one
            // file system. Its name starts with the save's name.
            Path staged = Files.createTempFile(dir, save.getFileName().toString() + ".", ".staged");
            try {
                Files.write(staged, next);
                // A short or altered staged write is caught here, before the real save is
                // replaced.
                if (!Arrays.equals(Files.readAllBytes(staged), next))
                    return new Outcome(false, false, backup,
                            "staged temp file did not read back identically; nothing written");
                try {
                    SaveFileCommit.move(staged, save);
                } catch (AtomicMoveNotSupportedException noAtomic) {
                    // This runs only when an atomic move is refused. It still replaces the save,
                    // but not necessarily atomically.
                    Files.move(staged, save, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the staged path is gone and this does nothing. On an
                // early return or exception it removes the leftover.
                Files.deleteIfExists(staged);
            }

            // 4. Re-read what landed on disk and validate it.
            byte[] after = Files.readAllBytes(save);
            // The validator sees the bytes re-read from disk, not next. Both checks must pass for
            // a commit.
            if (!Arrays.equals(after, next) || !validator.test(after)) {
                // The new bytes have landed, so the original has to be copied back from the
                // backup.
                boolean restored = restore(backup, save, snapshot);
                return new Outcome(false, restored, backup,
                        "post-write re-read failed validation; "
                                + (restored ? "original restored from backup"
                                        : "RESTORE FAILED - original bytes are in " + backup));
            }

            return new Outcome(true, false, backup, "ok");

        } catch (IOException | RuntimeException e) {
            boolean restored = false;
            if (backup != null) {
                try {
                    // Only restore if the target no longer holds the original bytes.
                    byte[] now = Files.readAllBytes(save);
                    // If the save still holds the snapshot, for example because the failure came
                    // before the move, it counts as restored and no copy is made.
                    restored = Arrays.equals(now, snapshot) || restore(backup, save, snapshot);
                } catch (IOException ignored) {
                    // The save cannot even be read, so restoring is attempted without knowing its
                    // state.
                    restored = restore(backup, save, snapshot);
                }
            }
            // When the restore did not verify, the backup path goes into the detail so the
            // original can be recovered by hand.
            return new Outcome(false, restored, backup,
                    e.getClass().getSimpleName() + ": " + e.getMessage()
                            + (backup == null ? ""
                                    : restored ? " (save verified unchanged/restored)"
                                            : " (original bytes are in " + backup + ")"));
        }
    }

    /** Dated, and never overwritten. */
    private static Path createBackup(Path save, byte[] snapshot) throws IOException {
        long stamp = System.currentTimeMillis();
        // Names use the stamp plus tryN, so up to 1000 consecutive names are tried. CREATE_NEW
        // fails on an existing file, so an earlier backup is never overwritten.
        for (int tryN = 0; tryN < 1000; tryN++) {
            Path candidate = save.resolveSibling(
                    save.getFileName() + ".pretransfer." + (stamp + tryN) + ".bak");
            try {
                Files.write(candidate, snapshot,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException taken) {
                continue;
            }
            // A backup that does not read back throws. Because the backup variable in commit is
            // still null at that point, no restore is attempted.
            if (!Arrays.equals(Files.readAllBytes(candidate), snapshot))
                throw new IOException("backup " + candidate + " did not read back identically");
            return candidate;
        }
        throw new IOException("could not find a free backup name next to " + save);
    }

    /**
     * Returns true only if the save matches the snapshot after the copy. IO errors become false
     * and are never thrown.
     */
    private static boolean restore(Path backup, Path save, byte[] snapshot) {
        try {
            Files.copy(backup, save, StandardCopyOption.REPLACE_EXISTING);
            return Arrays.equals(Files.readAllBytes(save), snapshot);
        } catch (IOException e) {
            return false;
        }
    }
}
