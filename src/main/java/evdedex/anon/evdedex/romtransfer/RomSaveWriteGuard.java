package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Guards destructive save-file writes: a .bak copy and a kept timestamped copy before the write, a
 * structural validity check of what landed on disk afterward, and an automatic restore of the backup
 * when the write or the check fails.
 */
final class RomSaveWriteGuard {
    /**
     * Checks the post-write bytes of the save. May throw if the bytes cannot be interpreted.
     */
    @FunctionalInterface
    interface Validator {
        /**
         * Returning false triggers a restore of the backup.
         */
        boolean isValid(byte[] bytes) throws IOException;
    }

    /**
     * The write to perform on the target file.
     */
    @FunctionalInterface
    interface WriteAction {
        void run() throws IOException;
    }

    /** Requires a complete generation with valid checksums. */
    static final Validator GEN3_SECTIONS_VALID = Gen3SectorWriter::hasCompleteChecksummedGeneration;

    /**
     * Only requires a complete generation; checksums are not enforced.
     */
    static final Validator GEN3_SECTIONS_VALID_RELAXED =
        bytes -> Gen3SectorWriter.hasCompleteGeneration(bytes, false);

    /**
     * Validates the newest generation using the given save layout.
     */
    static Validator gen3SectionsValid(Gen3SaveLayout layout) {
        return layout::newestGenerationValid;
    }

    private RomSaveWriteGuard() {}

    /** Accepts only output that still has the expected file size. */
    static Validator sizePreserved(long expectedSize) {
        // Only the exact byte count is compared, not the content.
        return bytes -> bytes.length == expectedSize;
    }

    /**
     * Keeps a timestamped sibling copy before a write. Best-effort: a copy failure never blocks the write.
     */
    private static void keepTimestampedCopy(Path targetPath) {
        try {
            Path dated = targetPath.resolveSibling(
                targetPath.getFileName() + ".pretransfer." + System.currentTimeMillis() + ".bak");
            // Never overwrite an existing copy with the same timestamp.
            if (!Files.exists(dated)) Files.copy(targetPath, dated);
        } catch (IOException ignored) {
            // Best-effort; the .pretransfer.bak made by guardedWrite covers the failure case.
        }
    }

    /**
     * Backs up the target, keeps a timestamped copy, runs {@code writeAction}, then checks the written
     * file with {@code sectionsValid}.
     *
     * Throws {@link SaveIntegrityException} when the written file fails validation, after copying the
     * backup back over {@code targetPath}.
     */
    static void guardedWrite(Path targetPath, Validator sectionsValid, WriteAction writeAction) throws IOException {
        Path backup = targetPath.resolveSibling(targetPath.getFileName() + ".pretransfer.bak");
        // If this backup fails, the exception stops the method before the write, leaving the
        // target untouched. The fixed name means it only holds the state before the latest write.
        Files.copy(targetPath, backup, StandardCopyOption.REPLACE_EXISTING);
        keepTimestampedCopy(targetPath);
        try {
            writeAction.run();
        } catch (IOException e) {
            // The original exception is rethrown after the restore. If the restore fails, the
            // escalated exception replaces it.
            restoreOrEscalate(backup, targetPath, e);
            throw e;
        }
        // A failed read-back is treated like a failed write: restore from the backup.
        byte[] result;
        try {
            result = Files.readAllBytes(targetPath);
        } catch (IOException e) {
            restoreOrEscalate(backup, targetPath, e);
            throw e;
        }
        // Validation reads the file as it landed on disk, not the bytes the write action intended.
        boolean valid;
        try {
            valid = sectionsValid.isValid(result);
        } catch (IOException e) {
            restoreOrEscalate(backup, targetPath, e);
            throw e;
        }
        if (!valid) {
            IOException integrityFailure = new SaveIntegrityException("The write left "
                + targetPath.getFileName()
                + " looking structurally invalid afterward - automatically restored the pre-write backup, nothing was lost.");
            // The distinct type lets callers tell a failed validation from a plain I/O failure.
            restoreOrEscalate(backup, targetPath, integrityFailure);
            throw integrityFailure;
        }
        // The backup stays on disk after a successful write.
    }

    /**
     * Copies the backup back over the target. If that fails too, throws one IOException that carries
     * the original cause and the backup's location for a manual restore.
     */
    private static void restoreOrEscalate(Path backup, Path targetPath, IOException cause) throws IOException {
        try {
            Files.copy(backup, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException restoreFailed) {
            // The original failure is chained as the cause. The restore failure appears only in
            // the message text.
            throw new IOException("Write failed (" + cause.getMessage()
                + ") AND automatic restore failed (" + restoreFailed.getMessage()
                + ") - a pre-write backup is at " + backup + ", restore it by hand.", cause);
        }
    }

    /** The written file failed validation. */
    static final class SaveIntegrityException extends IOException {
        SaveIntegrityException(String message) {
            super(message);
        }
    }
}
