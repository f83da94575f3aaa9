package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Removes a Pokemon from a Brilliant Diamond / Shining Pearl PC on disk:
 * verifies the full precondition set, overwrites exactly one slot with the
 * empty-slot pattern, recomputes the stored MD5, commits through
 * {@link SwitchSaveCommit} and then verifies the result again.
 *
 * <p>Refused targets: anything that doesn't decrypt to a valid PB8 matching
 * the expected record, and any slot that is part of a battle team.</p>
 */
public final class BdspSaveWriter {

    public enum Status {
        SUCCESS, NOT_BDSP, INTEGRITY_INVALID, BAD_POSITION, SLOT_EMPTY,
        IDENTITY_MISMATCH, PROTECTED_BATTLE_TEAM, VERIFICATION_FAILED, IO_ERROR
    }

    public record Result(Status status, String detail, Path backup) {
        public boolean ok() { return status == Status.SUCCESS; }
    }

    private static final SwitchSlotCrypto.Format FORMAT = SwitchSlotCrypto.Format.PB8;

    private BdspSaveWriter() {}

    /**
     * The bytes read here are the single baseline: they are gated, edited, and compared against
     * both before and after commit. Nothing is written unless check and the pre-commit verify both
     * pass.
     */
    public static Result erase(Path save, int box, int slot, byte[] expectedDecryptedRecord) {
        final byte[] before;
        try {
            before = Files.readAllBytes(save);
        } catch (IOException e) {
            return new Result(Status.IO_ERROR, e.getMessage(), null);
        }

        Result refusal = check(before, box, slot, expectedDecryptedRecord);
        if (refusal != null) return refusal;

        byte[] after = apply(before, box, slot);
        String preCommit = verify(before, after, box, slot);
        if (preCommit != null)
            return new Result(Status.VERIFICATION_FAILED, "pre-commit: " + preCommit, null);

        SwitchSaveCommit.Outcome outcome = SwitchSaveCommit.commit(save, before, after,
                written -> verify(before, written, box, slot) == null);
        // An uncommitted outcome with no backup and no restore is reported as IO_ERROR. Every
        // other uncommitted outcome is VERIFICATION_FAILED and carries whatever backup path
        // exists.
        if (!outcome.committed())
            return new Result(outcome.backup() == null && !outcome.restored() ? Status.IO_ERROR : Status.VERIFICATION_FAILED,
                    outcome.detail(), outcome.backup());
        return new Result(Status.SUCCESS, "box " + box + " slot " + slot + " cleared", outcome.backup());
    }

    /** Full precondition gate: BDSP file, valid MD5, in-range position,
     *  decrypting to a valid PB8 whose first bytes equal the caller's
     *  expected record, not in a battle team. */
    static Result check(byte[] save, int box, int slot, byte[] expected) {
        if (!BdspSaveReader.looksLikeBdsp(save))
            return new Result(Status.NOT_BDSP, "size " + save.length + (save.length >= 4 ? " / revision 0x"
                    + Long.toHexString(SwitchSlotCrypto.u32(save, 0)) : "") + " is not a known BDSP save", null);
        if (!BdspSaveReader.hashValid(save))
            return new Result(Status.INTEGRITY_INVALID, "stored MD5 does not match the file", null);
        // Positions are 1-based: boxes 1..40 and slots 1..30, the same ranges verify walks.
        if (box < 1 || box > 40 || slot < 1 || slot > 30)
            return new Result(Status.BAD_POSITION, "box " + box + " slot " + slot + " is not a BDSP box slot", null);
        // Either record length is accepted, because only that many leading bytes of the decrypted
        // slot are compared.
        if (expected == null || (expected.length != FORMAT.stored && expected.length != FORMAT.party))
            return new Result(Status.IDENTITY_MISMATCH, "expected record must be 0x148 or 0x158 bytes", null);

        int off = BdspSaveReader.slotOffset(box, slot);
        byte[] decrypted = SwitchSlotCrypto.decryptSlot(save, off, FORMAT);
        if (!SwitchSlotCrypto.isValidPokemon(decrypted, FORMAT))
            return new Result(Status.SLOT_EMPTY, "box " + box + " slot " + slot + " holds no valid PB8", null);
        // This is a prefix comparison. A 0x148-byte expected record matches the first 0x148 bytes
        // of the slot's decrypted record.
        if (!Arrays.equals(Arrays.copyOf(decrypted, expected.length), expected))
            return new Result(Status.IDENTITY_MISMATCH, "box " + box + " slot " + slot
                    + " does not hold the expected Pokemon", null);

        // Team membership is checked last, so a correctly identified Pokemon is still refused
        // while it sits in a team.
        int team = battleTeamOf(save, box, slot);
        if (team >= 0)
            return new Result(Status.PROTECTED_BATTLE_TEAM, "box " + box + " slot " + slot
                    + " is in battle team " + (team + 1), null);
        return null;
    }

    /** Index of the team containing this slot, or -1. The team table holds
     *  36 entries of {@code (box-1) << 8 | (slot-1)}, six per team, with
     *  0xFFFF for empty. */
    static int battleTeamOf(byte[] save, int box, int slot) {
        // Example: box 2, slot 3 encodes as (1 << 8) | 2 = 0x0102.
        int want = ((box - 1) << 8) | (slot - 1);
        for (int i = 0; i < 36; i++) {
            // There are 36 u16 entries from 0x14E7E. Dividing i by 6 gives the team index, so
            // entry 13 belongs to team 2, shown to the user as team 3.
            int value = SwitchSlotCrypto.u16(save, 0x14E7E + i * 2);
            if (value != 0xFFFF && value == want) return i / 6;
        }
        return -1;
    }

    static byte[] apply(byte[] before, int box, int slot) {
        // Works on a clone so that before stays untouched as the comparison baseline.
        byte[] after = before.clone();
        // Writes a full party-length empty pattern over the slot, not just the stored length.
        System.arraycopy(SwitchSlotCrypto.emptySlot(FORMAT), 0, after,
                BdspSaveReader.slotOffset(box, slot), FORMAT.party);
        // The hash is recomputed after the slot write, since the stored MD5 must cover the new
        // bytes.
        BdspSaveReader.storeHash(after);
        return after;
    }

    /** The exact invariants for a single-slot removal; null when they hold.
     *  Applied both to the candidate bytes and again to the file on disk. */
    static String verify(byte[] before, byte[] after, int box, int slot) {
        if (after.length != before.length) return "length changed";
        if (!BdspSaveReader.hashValid(after)) return "MD5 invalid";

        int target = BdspSaveReader.slotOffset(box, slot);
        if (!Arrays.equals(Arrays.copyOfRange(after, target, target + FORMAT.party),
                SwitchSlotCrypto.emptySlot(FORMAT)))
            return "target slot is not the empty pattern";

        // Only the target slot and the 16 bytes at 0xE9818..0xE9827 may differ. Any other changed
        // byte fails verification.
        for (int i = 0; i < after.length; i++) {
            boolean inTarget = i >= target && i < target + FORMAT.party;
            boolean inHash = i >= 0xE9818 && i < 0xE9828;
            if (!inTarget && !inHash && after[i] != before[i])
                return "unexpected byte change at 0x" + Integer.toHexString(i);
        }

        // Decrypts all 1200 slots in both images. Every non-target slot must decrypt identically,
        // and the valid count must drop by exactly one.
        int countBefore = 0, countAfter = 0;
        for (int b = 1; b <= 40; b++)
            for (int s = 1; s <= 30; s++) {
                byte[] beforeSlot = SwitchSlotCrypto.decryptSlot(before, BdspSaveReader.slotOffset(b, s), FORMAT);
                byte[] afterSlot = SwitchSlotCrypto.decryptSlot(after, BdspSaveReader.slotOffset(b, s), FORMAT);
                boolean validBefore = SwitchSlotCrypto.isValidPokemon(beforeSlot, FORMAT);
                boolean validAfter = SwitchSlotCrypto.isValidPokemon(afterSlot, FORMAT);
                if (validBefore) countBefore++;
                if (validAfter) countAfter++;
                if (b == box && s == slot) {
                    // The target must be a well-formed empty record: not a valid Pokemon, species
                    // 0, and a correct checksum.
                    if (validAfter || SwitchSlotCrypto.species(afterSlot) != 0
                            || !SwitchSlotCrypto.checksumValid(afterSlot, FORMAT))
                        return "target still occupied";
                } else if (validBefore != validAfter || !Arrays.equals(beforeSlot, afterSlot)) {
                    return "box " + b + " slot " + s + " changed";
                }
            }
        if (countAfter != countBefore - 1) return "box count " + countBefore + " -> " + countAfter;
        return null;
    }

}
