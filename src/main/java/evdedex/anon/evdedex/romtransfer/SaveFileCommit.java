/*
 * Replaces a target file with a staged one, using an atomic move when the file system supports it.
 * Moves that fail because the target is locked are retried, and all other errors end the call at
 * once.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class SaveFileCommit {
    private SaveFileCommit() {}

    // Retries while the target is locked by another process; other file errors fail at once.
    public static void move(Path staged, Path target) throws IOException {
        FileSystemException last = null;
        // Up to 14 attempts with a 150 ms pause after each failure, roughly 2.1 s of waiting in
        // total.
        for (int attempt = 0; attempt < 14; attempt++) {
            try {
                try {
                    Files.move(staged, target,
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (AtomicMoveNotSupportedException notAtomic) {
                    Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            } catch (AccessDeniedException locked) {
                last = locked;
            } catch (FileSystemException busy) {
                // Any other file-system error is retried only when its reason mentions "used by
                // another process", matched without regard to case.
                if (busy.getReason() == null
                    || !busy.getReason().toLowerCase(Locale.ROOT).contains("used by another process")) {
                    throw busy;
                }
                last = busy;
            }
            try {
                Thread.sleep(150L);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored, and retrying stops with the last error.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw last != null ? last : new IOException("could not replace " + target);
    }
}
