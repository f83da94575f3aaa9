package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

/**
 * Erases one Pokemon from one box slot of a Switch save, in place, so a
 * forwarded Pokemon cannot exist twice.
 * <p>
 * The slot is overwritten with the vacated form; every other byte of the box
 * block, and every other block, must stay exactly as it was, and
 * {@link #verifyErase} refuses otherwise.
 * <p>
 * Fail-closed: every uncertainty leads to refusal, and the file on disk is
 * never touched until all checks have passed. A dated backup is written and
 * verified first, and restored if the written result does not verify.
 */
public final class SwitchSaveWriter {

    public enum Result {
        SUCCESS,
        /** Layout not recorded for this game. */
        UNSUPPORTED_GAME,
        BAD_POSITION,
        /** Expected bytes are neither the format's stored size nor the slot size. */
        BAD_EXPECTED_RECORD,
        /** Too small, or does not parse as a Switch save. */
        NOT_A_SWITCH_SAVE,
        HASH_INVALID,
        /** decrypt+re-encrypt does not reproduce this file bit-for-bit. */
        NOT_REENCRYPTABLE,
        BOX_BLOCK_MISSING,
        SLOT_EMPTY,
        SLOT_CORRUPT,
        /** Slot holds something other than what the caller expects. */
        RECORD_MISMATCH,
        /** The Pokemon belongs to a Battle Team; the owner has to remove it
         *  from the team in-game first. */
        IN_BATTLE_TEAM,
        /** The file changed between our read and our write. */
        CHANGED_ON_DISK,
        /** The planned or written result did not verify. */
        VERIFICATION_FAILED,
        IO_ERROR
    }

    public record Outcome(Result result, String detail, Path backup) {
        public boolean ok() {
            return result == Result.SUCCESS;
        }

        @Override
        public String toString() {
            return result + (detail == null ? "" : " - " + detail)
                    + (backup == null ? "" : " [backup " + backup.getFileName() + "]");
        }
    }

    private SwitchSaveWriter() {
    }

    /**
     * Erase the slot at {@code box}/{@code slot}, leaving it in vacated form.
     * <p>
     * {@code expectedDecryptedRecord} is the decrypted record the caller
     * believes is there, of the format's stored size or the slot size. The
     * decrypted slot must begin with it, or the erase is refused.
     */
    public static Outcome erase(Path save, RomPokemonRecord.SourceGame game,
            int box, int slot, byte[] expectedDecryptedRecord) {
        // An unwritable game is refused before the file is even read.
        SwitchSaveLayout layout = SwitchSaveLayout.of(game);
        if (layout == null)
            return new Outcome(Result.UNSUPPORTED_GAME, String.valueOf(game), null);

        byte[] before;
        try {
            before = Files.readAllBytes(save);
        } catch (IOException e) {
            return new Outcome(Result.IO_ERROR, "read: " + e.getMessage(), null);
        }

        byte[] after;
        try {
            // Planning and verification both run in memory first, so the same check later applied
            // to the disk is proven on the planned bytes. A refusal here writes nothing and
            // reports no backup.
            after = planErase(before, layout, box, slot, expectedDecryptedRecord);
            verifyErase(before, after, layout, box, slot);
        } catch (Refusal r) {
            return new Outcome(r.result, r.getMessage(), null);
        }

        // Back up the ORIGINAL bytes, dated, and confirm they read back before the
        // save file itself is touched.
        Path backup;
        try {
            // The backup holds the bytes the plan was derived from, not a fresh read.
            backup = timestampedBackup(save, before);
        } catch (IOException e) {
            return new Outcome(Result.IO_ERROR,
                    "backup failed, nothing written: " + e.getMessage(), null);
        }

        try {
            // Offsets were derived from the bytes we read; refuse on any
            // difference, however small.
            if (!Arrays.equals(before, Files.readAllBytes(save)))
                return new Outcome(Result.CHANGED_ON_DISK,
                        "save changed while the erase was being prepared; nothing written", backup);

            atomicReplace(save, after);
        } catch (IOException e) {
            // A write failure may leave the save untouched or replaced; restore rewrites the
            // original bytes either way.
            return restore(save, backup, before, Result.IO_ERROR, "write: " + e.getMessage());
        }

        // The bytes on disk must be the bytes we planned - not merely "a file
        // that parses".
        try {
            byte[] onDisk = Files.readAllBytes(save);
            // A byte-exact match is required before the structural re-check below.
            if (!Arrays.equals(onDisk, after))
                return restore(save, backup, before, Result.VERIFICATION_FAILED,
                        "file on disk differs from what was written");
            // The check that passed on the planned bytes is re-run on what is actually on disk.
            verifyErase(before, onDisk, layout, box, slot);
        } catch (Refusal r) {
            return restore(save, backup, before, Result.VERIFICATION_FAILED,
                    "post-write check: " + r.getMessage());
        } catch (IOException e) {
            return restore(save, backup, before, Result.VERIFICATION_FAILED,
                    "re-read: " + e.getMessage());
        }

        return new Outcome(Result.SUCCESS, "box " + box + " slot " + slot + " erased", backup);
    }

    /** Compute and validate the post-erase file without touching disk. */
    static byte[] planErase(byte[] raw, SwitchSaveLayout layout, int box, int slot,
            byte[] expected) throws Refusal {
        // Both are 1-based: box 1..32, slot 1..30.
        if (box < 1 || box > SwitchSaveLayout.BOXES
                || slot < 1 || slot > SwitchSaveLayout.SLOTS_PER_BOX)
            throw new Refusal(Result.BAD_POSITION, "box " + box + " slot " + slot);
        if (expected == null
                || (expected.length != layout.format.stored && expected.length != layout.slotSize))
            throw new Refusal(Result.BAD_EXPECTED_RECORD, "expected record length "
                    + (expected == null ? "null" : expected.length) + ", want "
                    + layout.format.stored + " or " + layout.slotSize);

        // Any file shorter than this is refused as not a Switch save.
        if (raw.length < 0x10000)
            throw new Refusal(Result.NOT_A_SWITCH_SAVE, raw.length + " bytes");
        if (!SwishCryptoWriter.isHashValid(raw))
            throw new Refusal(Result.HASH_INVALID, "SHA-256 footer does not verify");

        SwishCryptoWriter.Save save;
        try {
            save = SwishCryptoWriter.decrypt(raw);
        } catch (IllegalArgumentException e) {
            throw new Refusal(Result.NOT_A_SWITCH_SAVE, e.getMessage());
        }
        // Writing encrypt(edited) only leaves the untouched blocks identical if a decrypt+encrypt
        // round trip reproduces this file exactly.
        if (!Arrays.equals(raw, SwishCryptoWriter.encrypt(save)))
            throw new Refusal(Result.NOT_REENCRYPTABLE,
                    "decrypt+re-encrypt does not reproduce this file; refusing to write it");

        SwishCryptoWriter.Block boxBlock = save.find(layout.boxKey);
        // The block must exist, have this type and exactly the layout's length, so every
        // slotOffset lands inside it.
        if (boxBlock == null || boxBlock.type != 4
                || boxBlock.data().length != layout.boxBlockLength())
            throw new Refusal(Result.BOX_BLOCK_MISSING,
                    String.format("block %08X %s", layout.boxKey, boxBlock == null
                            ? "absent"
                            : "len 0x" + Integer.toHexString(boxBlock.data().length)
                                    + " want 0x" + Integer.toHexString(layout.boxBlockLength())));

        byte[] boxes = boxBlock.data();
        int off = layout.slotOffset(box, slot);
        if (!SwitchPokeCrypto.isPresent(boxes, off))
            throw new Refusal(Result.SLOT_EMPTY, "box " + box + " slot " + slot + " is empty");

        // Only a copy of the slot is decrypted; the box bytes themselves are not changed here.
        byte[] current = SwitchPokeCrypto.decrypt(
                Arrays.copyOfRange(boxes, off, off + layout.slotSize), layout.format);
        if (!SwitchPokeCrypto.checksumValid(current, layout.format))
            throw new Refusal(Result.SLOT_CORRUPT, "slot fails its checksum");
        // Only the first expected.length bytes are compared, so a stored-size expectation ignores
        // the rest of the slot.
        if (!Arrays.equals(Arrays.copyOf(current, expected.length), expected))
            throw new Refusal(Result.RECORD_MISMATCH,
                    "box " + box + " slot " + slot + " does not hold the expected Pokemon");

        // Nothing may still reference the slot we are vacating. A Battle Team
        // member is refused rather than edited out of its team.
        if (layout.hasBattleTeams) {
            SwishCryptoWriter.Block teams = save.find(SwitchSaveLayout.TEAM_INDEXES_KEY);
            // 6 teams * 6 members * 2 bytes = 72 bytes.
            if (teams == null || teams.data().length != 6 * 6 * 2)
                // Without the block the slot cannot be proven unreferenced.
                throw new Refusal(Result.VERIFICATION_FAILED, "battle-team block "
                        + String.format("%08X", SwitchSaveLayout.TEAM_INDEXES_KEY)
                        + " missing or not 36 entries - cannot prove the slot is free of references");
            SwishCryptoWriter.Block locks = save.find(SwitchSaveLayout.TEAM_LOCKS_KEY);
            // A missing or empty lock block reports no locks. Locks only change the message, since
            // membership refuses either way.
            int lockBits = (locks == null || locks.data().length < 1) ? 0 : locks.data()[0] & 0xFF;
            // Example: box 3 slot 7 packs to (2 << 8) | 6 = 0x0206.
            int packed = ((box - 1) << 8) | (slot - 1);
            for (int i = 0; i < 36; i++) {
                // Read as signed 16-bit, so entries with the top bit set, such as 0xFFFF, are
                // negative and skipped as empty.
                short v = (short) SwitchPokeCrypto.u16(teams.data(), i * 2);
                if (v < 0 || v != packed) continue;
                // Entries 0-5 are team 1, entries 6-11 are team 2, and so on. For example, i = 13
                // is member 2 of team 3.
                int team = i / 6;
                throw new Refusal(Result.IN_BATTLE_TEAM,
                        "box " + box + " slot " + slot + " is member " + (i % 6 + 1)
                                + " of Battle Team " + (team + 1)
                                + (((lockBits >> team) & 1) != 0 ? " (locked)" : "")
                                + " - remove it from the team in-game first");
            }
        }

        // The decoded save and its box bytes stay unmodified, because the edit goes into a deep
        // copy and a cloned array.
        SwishCryptoWriter.Save edited = save.deepCopy();
        byte[] newBoxes = boxes.clone();
        System.arraycopy(SwitchPokeCrypto.vacatedSlot(layout.format, layout.slotSize), 0,
                newBoxes, off, layout.slotSize);
        edited.find(layout.boxKey).setData(newBoxes);
        return SwishCryptoWriter.encrypt(edited);
    }

    /** Prove the written file holds exactly - and only - the intended erase. */
    static void verifyErase(byte[] before, byte[] after, SwitchSaveLayout layout,
            int box, int slot) throws Refusal {
        if (after.length != before.length)
            throw new Refusal(Result.VERIFICATION_FAILED, "length changed");
        if (!SwishCryptoWriter.isHashValid(after))
            throw new Refusal(Result.VERIFICATION_FAILED, "new hash invalid");

        SwishCryptoWriter.Save a;
        SwishCryptoWriter.Save b;
        try {
            a = SwishCryptoWriter.decrypt(after);
            b = SwishCryptoWriter.decrypt(before);
        } catch (IllegalArgumentException e) {
            throw new Refusal(Result.VERIFICATION_FAILED, "re-parse: " + e.getMessage());
        }
        // The new file must also survive a decrypt+encrypt round trip exactly.
        if (!Arrays.equals(after, SwishCryptoWriter.encrypt(a)))
            throw new Refusal(Result.VERIFICATION_FAILED, "new file does not re-encrypt identically");
        if (a.blocks.size() != b.blocks.size())
            throw new Refusal(Result.VERIFICATION_FAILED, "block count changed");
        // Blocks are compared by position, so their order must not change.
        for (int i = 0; i < a.blocks.size(); i++) {
            SwishCryptoWriter.Block x = a.blocks.get(i);
            SwishCryptoWriter.Block y = b.blocks.get(i);
            // Key, type, subtype and length must match for every block, the box block included.
            if (x.key != y.key || x.type != y.type || x.subType != y.subType
                    || x.data().length != y.data().length)
                throw new Refusal(Result.VERIFICATION_FAILED,
                        String.format("block %d header changed (%08X)", i, y.key));
            // The box block is exempt here because it is compared byte by byte below.
            if (x.key != layout.boxKey && !x.sameAs(y))
                throw new Refusal(Result.VERIFICATION_FAILED,
                        String.format("block %08X changed", y.key));
        }

        byte[] nb = a.find(layout.boxKey).data();
        byte[] ob = b.find(layout.boxKey).data();
        int off = layout.slotOffset(box, slot);
        int end = off + layout.slotSize;
        // Every byte outside [off, off + slotSize) must be unchanged, including the reserved tail.
        for (int i = 0; i < nb.length; i++) {
            if (i >= off && i < end) continue;
            if (nb[i] != ob[i])
                throw new Refusal(Result.VERIFICATION_FAILED,
                        "box byte 0x" + Integer.toHexString(i) + " outside the slot changed");
        }

        // The slot must be empty and in vacated form.
        if (SwitchPokeCrypto.isPresent(nb, off)
                || !SwitchPokeCrypto.isVacated(nb, off, layout.slotSize, layout.format))
            throw new Refusal(Result.VERIFICATION_FAILED, "slot is not in vacated form");

        // And nothing else is gone: the occupied slots must be exactly the ones
        // that were occupied before, minus the one we erased.
        List<SwitchBoxReader.Slot> pre = SwitchBoxReader.slots(b, layout);
        List<SwitchBoxReader.Slot> post = SwitchBoxReader.slots(a, layout);
        // Exactly one occupied slot may disappear.
        if (post.size() != pre.size() - 1)
            throw new Refusal(Result.VERIFICATION_FAILED,
                    "occupied count " + pre.size() + " -> " + post.size());
        for (SwitchBoxReader.Slot s : post)
            if (s.box() == box && s.slot() == slot)
                throw new Refusal(Result.VERIFICATION_FAILED, "target still readable");
    }

    /** A timestamped COPY, written and VERIFIED before the source is touched. */
    static Path timestampedBackup(Path save, byte[] expectedContent) throws IOException {
        // Uses the same ".pretransfer.<ms>.bak" naming as SwitchSaveCommit, and CREATE_NEW keeps
        // the two from overwriting each other's backups.
        long stamp = System.currentTimeMillis();
        for (int tryN = 0; tryN < 1000; tryN++) {
            Path candidate = save.resolveSibling(
                    save.getFileName() + ".pretransfer." + (stamp + tryN) + ".bak");
            try {
                Files.write(candidate, expectedContent,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException taken) {
                continue;
            }
            if (!Arrays.equals(Files.readAllBytes(candidate), expectedContent))
                throw new IOException("backup " + candidate + " does not read back");
            return candidate;
        }
        throw new IOException("no free backup name");
    }

    private static void atomicReplace(Path target, byte[] content) throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        // Staged next to the target so the move stays on one file system. createTempFile already
        // creates the file, so CREATE is not needed when opening it.
        Path staged = Files.createTempFile(dir, target.getFileName().toString() + ".", ".staged");
        try {
            try (FileChannel ch = FileChannel.open(staged,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buf = ByteBuffer.wrap(content);
                // FileChannel.write may write fewer bytes than remain, hence the loop.
                while (buf.hasRemaining())
                    ch.write(buf);
                // Forces data and metadata to the device before the rename makes these bytes the
                // save.
                ch.force(true);
            }
            try {
                SaveFileCommit.move(staged, target);
            } catch (AtomicMoveNotSupportedException noAtomic) {
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Does nothing after a successful move; otherwise it removes the staged file.
            Files.deleteIfExists(staged);
        }
    }

    /**
     * Writes the in-memory original, not the backup file; the backup path is only reported. The
     * caller's result is kept and the detail says whether the restore verified.
     */
    private static Outcome restore(Path save, Path backup, byte[] original,
            Result result, String detail) {
        try {
            atomicReplace(save, original);
            if (!Arrays.equals(Files.readAllBytes(save), original))
                throw new IOException("restored file does not match");
            return new Outcome(result, detail + " - original restored", backup);
        } catch (IOException e) {
            return new Outcome(result,
                    detail + " - AUTOMATIC RESTORE FAILED (" + e.getMessage()
                            + "); restore " + backup + " by hand", backup);
        }
    }

    /** Aborts with a result and its detail. */
    static final class Refusal extends Exception {
        final Result result;

        Refusal(Result result, String detail) {
            // No cause, suppression or stack trace; the exception only carries a result and its
            // message.
            super(detail, null, false, false);
            this.result = result;
        }
    }
}
