/*
 * Edits the storage list of a 1 MiB Let's Go save: append writes an encrypted record at index
 * count and raises the count, and erase removes one index and shifts every later slot up by one.
 * Both paths read the whole file and refuse it unless the size, the FEEB marker, all 21 block CRCs
 * and structureProblem pass. They then build an edited copy in memory, recompute the CRCs of
 * blocks 8 (header) and 9 (list), and run a diff verifier on the copy. The same verifier is passed
 * to SwitchSaveCommit.commit as a predicate over the bytes to be written.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Adds to and removes from the Let's Go storage list. Every entry point runs the same
 * ladder: integrity (21 block checksums), structure (pointer invariants),
 * position/identity, and the party/partner veto. Each change is verified before and
 * after it is committed.
 */
public final class LetsGoSaveWriter {

    private LetsGoSaveWriter() {}

    public static final int SAVE_SIZE = 0x100000;
    public static final int HEADER = 0x5A00;
    public static final int LIST = 0x5C00;
    public static final int MAX_SLOTS = 1000;
    /**
     * Pointer value for an unused party or starter entry; 1001 lies above every list index 0-999.
     */
    public static final int SLOT_EMPTY = 1001;
    public static final int SLOTS_PER_GRID_BOX = 30;
    /**
     * Start of the block table; the FEEB marker checked before any edit sits at BLOCK_INFO + 0x10.
     */
    private static final int BLOCK_INFO = 0xB8600;

    public enum Status {
        SUCCESS,
        NOT_LGPE, INTEGRITY_INVALID, STRUCTURE_INVALID,
        BAD_POSITION, SLOT_EMPTY, IDENTITY_MISMATCH,
        PROTECTED_PARTY, PROTECTED_PARTNER,
        VERIFICATION_FAILED, IO_ERROR
    }

    /** {offset, size} per block id. */
    static final int[][] BLOCKS = {
        {0x00000, 0xD90}, {0x00E00, 0x200}, {0x01000, 0x168}, {0x01200, 0x1800},
        {0x02A00, 0x20E8}, {0x04C00, 0x930}, {0x05600, 0x4}, {0x05800, 0x130},
        {0x05A00, 0x12}, {0x05C00, 0x3F7A0}, {0x45400, 0x8}, {0x45600, 0xE90},
        {0x46600, 0x10A4}, {0x47800, 0xF0}, {0x47A00, 0x6010}, {0x4DC00, 0x200},
        {0x4DE00, 0x98}, {0x4E000, 0x68}, {0x4E200, 0x69780}, {0xB7A00, 0xB0},
        {0xB7C00, 0x940}
    };
    private static final SwitchSlotCrypto.Format FORMAT = SwitchSlotCrypto.Format.PB7;

    /** Reflected CRC-16 (poly 0xA001), init 0, no final XOR. */
    static int crc16NoInvert(byte[] d, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= d[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc & 0xFFFF;
    }

    /**
     * Each block has an 8-byte entry after a 0x14-byte lead-in, with its CRC in the entry's last
     * two bytes: block 8 gives 0xB8600 + 0x14 + 0x40 + 6 = 0xB865A, and block 9 gives 0xB8662.
     */
    static int checksumFieldOffset(int id) { return BLOCK_INFO + 0x14 + id * 8 + 6; }

    public static int validBlockCount(byte[] sav) {
        // A wrong-size buffer scores 0, so no block range is read past its end.
        if (sav.length != SAVE_SIZE) return 0;
        int ok = 0;
        for (int id = 0; id < BLOCKS.length; id++)
            if (crc16NoInvert(sav, BLOCKS[id][0], BLOCKS[id][1])
                    == SwitchSlotCrypto.u16(sav, checksumFieldOffset(id))) ok++;
        return ok;
    }

    public static boolean checksumsValid(byte[] sav) { return validBlockCount(sav) == BLOCKS.length; }

    static void storeChecksum(byte[] sav, int id) {
        SwitchSlotCrypto.put16(sav, checksumFieldOffset(id),
            crc16NoInvert(sav, BLOCKS[id][0], BLOCKS[id][1]));
    }

    /** The nine header words: six party pointers, the starter pointer, the count and one more word. */
    static int[] header(byte[] sav) {
        int[] h = new int[9];
        for (int i = 0; i < 9; i++) h[i] = SwitchSlotCrypto.u16(sav, HEADER + i * 2);
        return h;
    }

    /**
     * Slots are packed back to back with no gap: index 2 starts at 0x5C00 + 2 * 0x104 = 0x5E08.
     */
    static int slotOffset(int index) { return LIST + index * FORMAT.party; }

    /** Decrypted PB7 bytes of a live slot. */
    public static byte[] decrypted(byte[] sav, int index) {
        return SwitchSlotCrypto.decryptSlot(sav, slotOffset(index), FORMAT);
    }

    /** Partner Pikachu (form 8) or partner Eevee (form 1). */
    static boolean isPartner(byte[] d) {
        int species = SwitchSlotCrypto.u16(d, 0x08);
        // The form is the upper five bits of byte 0x1D, so a byte of 0x40 reads as form 8.
        int form = (d[0x1D] & 0xFF) >>> 3;
        return (species == 25 && form == 8) || (species == 133 && form == 1);
    }

    /** Structure invariants: count range, no holes, nothing past the count, party and starter pointers. */
    static String structureProblem(byte[] sav) {
        int[] h = header(sav);
        int count = h[7];
        if (count < 1 || count > MAX_SLOTS) return "count " + count + " out of range";
        for (int i = 0; i < MAX_SLOTS; i++) {
            // A slot counts as live only if it decrypts to a valid record. Every slot below the
            // count must be live and none at or above it may be, so the list is one unbroken run
            // from index 0.
            boolean live = SwitchSlotCrypto.isValidPokemon(decrypted(sav, i), FORMAT);
            if (i < count && !live) return "hole at list index " + i + " below count " + count;
            if (i >= count && live) return "Pokemon at list index " + i + " above count " + count;
        }
        boolean seenEmpty = false;
        // Party pointers must be real indexes followed only by SLOT_EMPTY, each below the count
        // and none repeated: {3, 0, 1001, 1001, 1001, 1001} passes, while {3, 1001, 0, ...} fails.
        for (int p = 0; p < 6; p++) {
            int v = h[p];
            if (v == SLOT_EMPTY) seenEmpty = true;
            else if (seenEmpty) return "party pointer " + p + " follows an empty one";
            else if (v >= count) return "party pointer " + p + " = " + v + " is outside the list";
            else for (int q = 0; q < p; q++) if (h[q] == v)
                return "party pointers " + q + " and " + p + " both = " + v;
        }
        // This is reached only once all six pointers have passed, so it refuses a party with no
        // members at all.
        if (h[0] == SLOT_EMPTY) return "party is empty";
        if (h[6] != SLOT_EMPTY && h[6] >= count) return "starter pointer " + h[6] + " is outside the list";
        return null;
    }

    public record Result(Status status, String detail, Path backup, int index) {
        public Result(Status status, String detail, Path backup) { this(status, detail, backup, -1); }
        public boolean ok() { return status == Status.SUCCESS; }
    }

    /** Adds a PB7 record as the next list slot (index = current count). */
    public static Result append(Path save, byte[] decrypted) {
        final byte[] before;
        try { before = Files.readAllBytes(save); } catch (IOException e) {
            return new Result(Status.IO_ERROR, e.getMessage(), null);
        }
        // Size and marker come first, so the checksum and structure reads only ever run on a 1 MiB
        // buffer.
        if (before.length != SAVE_SIZE
                || !"FEEB".equals(new String(before, 0xB8610, 4, StandardCharsets.US_ASCII)))
            return new Result(Status.NOT_LGPE, "not a 1 MiB Let's Go savedata.bin", null);
        int valid = validBlockCount(before);
        if (valid != BLOCKS.length)
            return new Result(Status.INTEGRITY_INVALID, valid + "/" + BLOCKS.length + " block checksums valid", null);
        String problem = structureProblem(before);
        if (problem != null) return new Result(Status.STRUCTURE_INVALID, problem, null);
        if (decrypted == null || decrypted.length != FORMAT.party
                || !SwitchSlotCrypto.isValidPokemon(decrypted, FORMAT))
            return new Result(Status.IDENTITY_MISMATCH, "the record to add is not a valid 0x104-byte PB7", null);
        // The new slot goes at index count, directly after the last live entry, so no hole can
        // form.
        int index = header(before)[7];
        if (index >= MAX_SLOTS) return new Result(Status.BAD_POSITION, "the list is full (1000 Pokemon)", null);

        byte[] after = before.clone();
        System.arraycopy(SwitchSlotCrypto.encryptSlot(decrypted, FORMAT), 0, after, slotOffset(index), FORMAT.party);
        SwitchSlotCrypto.put16(after, 0x5A0E, index + 1);
        // Only block 8 (the count word) and block 9 (the slot) were touched, so only their CRCs
        // are recomputed; the other 19 stay valid from the integrity check.
        storeChecksum(after, 8);
        storeChecksum(after, 9);

        // The edit is verified in memory first, so a faulty edit is refused before anything is
        // written.
        String why = verifyAppend(before, after, decrypted);
        if (why != null) return new Result(Status.VERIFICATION_FAILED, "pre-commit: " + why, null);
        SwitchSaveCommit.Outcome o = SwitchSaveCommit.commit(save, before, after,
            bytes -> verifyAppend(before, bytes, decrypted) == null);
        // A failed commit with neither a backup nor a restore is reported as IO_ERROR; any other
        // failure is reported as VERIFICATION_FAILED, carrying whatever backup path the commit
        // returned.
        if (!o.committed()) return new Result(o.backup() == null && !o.restored() ? Status.IO_ERROR
            : Status.VERIFICATION_FAILED, o.detail(), o.backup());
        return new Result(Status.SUCCESS, "added at list index " + index, o.backup(), index);
    }

    static String verifyAppend(byte[] before, byte[] after, byte[] record) {
        if (after.length != before.length) return "length changed";
        if (!checksumsValid(after)) return validBlockCount(after) + "/" + BLOCKS.length + " CRCs valid";
        String problem = structureProblem(after);
        if (problem != null) return "structure: " + problem;
        int[] hb = header(before), ha = header(after);
        int count = hb[7];
        // Exactly one entry must be added: a count of 5 before must be 6 after.
        if (ha[7] != count + 1) return "count " + count + " -> " + ha[7];
        for (int p = 0; p < 7; p++) if (ha[p] != hb[p]) return "pointer " + p + " changed";
        if (ha[8] != hb[8]) return "header word 8 changed";
        // Round trip: the slot at the old count, where the record was written, must decrypt back
        // to exactly the input bytes.
        if (!Arrays.equals(decrypted(after, count), record))
            return "the new slot does not decrypt to the record";
        // Any changed byte must lie in the new slot, in the count word at 0x5A0E-0x5A0F, or in the
        // CRC fields of blocks 8 and 9.
        for (int i = 0; i < after.length; i++) {
            if (after[i] == before[i]) continue;
            boolean inSlot = i >= slotOffset(count) && i < slotOffset(count) + FORMAT.party;
            boolean inHeader = i >= 0x5A0E && i < 0x5A10;
            boolean inCrc = (i >= checksumFieldOffset(8) && i < checksumFieldOffset(8) + 2)
                || (i >= checksumFieldOffset(9) && i < checksumFieldOffset(9) + 2);
            if (!inSlot && !inHeader && !inCrc)
                return "unexpected byte change at 0x" + Integer.toHexString(i);
        }
        return null;
    }

    /** Box/grid entry point; positions outside the grid are refused. */
    public static Result erase(Path save, int box, int slot, byte[] expectedDecryptedRecord) {
        // Only the lower bounds and the slots per box are checked here; a box such as 35 gives
        // index 1020, which check later refuses as BAD_POSITION once the save itself passes.
        if (box < 1 || slot < 1 || slot > SLOTS_PER_GRID_BOX)
            return new Result(Status.BAD_POSITION, "box " + box + " slot " + slot + " is not a list position", null);
        // Box 2 slot 3 maps to list index (2-1)*30 + (3-1) = 32.
        return eraseIndex(save, (box - 1) * SLOTS_PER_GRID_BOX + (slot - 1), expectedDecryptedRecord);
    }

    /** Removes list index {@code index}, compacting the tail up so no hole can exist. */
    public static Result eraseIndex(Path save, int index, byte[] expectedDecryptedRecord) {
        final byte[] before;
        try { before = Files.readAllBytes(save); } catch (IOException e) {
            return new Result(Status.IO_ERROR, e.getMessage(), null);
        }
        Result refusal = check(before, index, expectedDecryptedRecord);
        if (refusal != null) return refusal;
        byte[] after = apply(before, index);
        String why = verify(before, after, index);
        if (why != null) return new Result(Status.VERIFICATION_FAILED, "pre-commit: " + why, null);
        SwitchSaveCommit.Outcome o = SwitchSaveCommit.commit(save, before, after,
            bytes -> verify(before, bytes, index) == null);
        if (!o.committed()) return new Result(o.backup() == null && !o.restored() ? Status.IO_ERROR
            : Status.VERIFICATION_FAILED, o.detail(), o.backup());
        return new Result(Status.SUCCESS, "list index " + index + " removed, list compacted", o.backup());
    }

    /** Null when erasing is safe; otherwise the status explaining the refusal. */
    static Result check(byte[] sav, int index, byte[] expected) {
        if (sav.length != SAVE_SIZE
                || !"FEEB".equals(new String(sav, 0xB8610, 4, StandardCharsets.US_ASCII)))
            return new Result(Status.NOT_LGPE, "not a 1 MiB Let's Go savedata.bin", null);
        int valid = validBlockCount(sav);
        if (valid != BLOCKS.length)
            return new Result(Status.INTEGRITY_INVALID, valid + "/" + BLOCKS.length + " block checksums valid", null);
        String problem = structureProblem(sav);
        if (problem != null) return new Result(Status.STRUCTURE_INVALID, problem, null);
        int[] h = header(sav);
        int count = h[7];
        // On a valid save, index 1000 or more gives BAD_POSITION, while indexes from the count up
        // to 999 give SLOT_EMPTY.
        if (index < 0 || index >= MAX_SLOTS)
            return new Result(Status.BAD_POSITION, "list index " + index + " outside 0-" + (MAX_SLOTS - 1), null);
        if (index >= count)
            return new Result(Status.SLOT_EMPTY, "list index " + index + " >= count " + count, null);
        // The caller must name the Pokemon it means to remove. A 0xE8-byte expectation is compared
        // against only the first 0xE8 decrypted bytes, and a 0x104-byte one against the whole
        // slot.
        if (expected == null || (expected.length != FORMAT.stored && expected.length != FORMAT.party))
            return new Result(Status.IDENTITY_MISMATCH, "expected record must be 0xE8 or 0x104 bytes", null);
        byte[] d = decrypted(sav, index);
        if (!Arrays.equals(Arrays.copyOf(d, expected.length), expected))
            return new Result(Status.IDENTITY_MISMATCH,
                "list index " + index + " does not hold the expected Pokemon", null);
        // Party and starter pointers are tested before species and form, so a partner held in the
        // party is reported as PROTECTED_PARTY.
        for (int p = 0; p < 6; p++) if (h[p] == index)
            return new Result(Status.PROTECTED_PARTY, "list index " + index + " is party member " + (p + 1), null);
        if (h[6] == index)
            return new Result(Status.PROTECTED_PARTNER,
                "list index " + index + " is the partner (header starter pointer)", null);
        // A partner Pikachu or Eevee is refused on its species and form alone, even when no header
        // pointer names it.
        if (isPartner(d))
            return new Result(Status.PROTECTED_PARTNER,
                "list index " + index + " is a partner Pikachu/Eevee", null);
        return null;
    }

    /** Compacts {@code before} at {@code index} without touching either file. */
    static byte[] apply(byte[] before, int index) {
        byte[] after = before.clone();
        int count = header(before)[7];
        // Copies the raw encrypted bytes of every slot after index up by one slot, reading from
        // before so the overlap is harmless. With count 5 and index 2, slots 3-4 move into 2-3
        // (length 2 * 0x104); when index is the last live slot, the length is 0.
        System.arraycopy(before, slotOffset(index + 1), after, slotOffset(index),
            (count - 1 - index) * FORMAT.party);
        // The old last live slot becomes the empty image, so nothing stays live at the new count.
        System.arraycopy(SwitchSlotCrypto.emptySlot(FORMAT), 0, after, slotOffset(count - 1), FORMAT.party);
        // Pointers above the removed index drop by one so they still name the same Pokemon. check
        // has already refused any index that a pointer names, so no pointer equals index here.
        for (int p = 0; p < 7; p++) {
            int v = SwitchSlotCrypto.u16(before, HEADER + p * 2);
            if (v != SLOT_EMPTY && v > index) SwitchSlotCrypto.put16(after, HEADER + p * 2, v - 1);
        }
        SwitchSlotCrypto.put16(after, 0x5A0E, count - 1);
        storeChecksum(after, 8);
        storeChecksum(after, 9);
        return after;
    }

    /** Full-diff verifier of an erase: list slots, pointers and every changed byte. */
    static String verify(byte[] before, byte[] after, int index) {
        if (after.length != before.length) return "length changed";
        if (!checksumsValid(after)) return validBlockCount(after) + "/" + BLOCKS.length + " CRCs valid";
        String problem = structureProblem(after);
        if (problem != null) return "structure: " + problem;
        int[] hb = header(before), ha = header(after);
        int count = hb[7];
        if (ha[7] != count - 1) return "count " + count + " -> " + ha[7];
        if (ha[8] != hb[8]) return "header word 8 changed";
        // Expected slots for count 5 and index 2: slots 0-1 are unchanged, slots 2-3 hold the old
        // 3-4, slot 4 is the empty image, and slots 5-999 are unchanged.
        for (int i = 0; i < MAX_SLOTS; i++) {
            byte[] now = Arrays.copyOfRange(after, slotOffset(i), slotOffset(i) + FORMAT.party);
            byte[] was;
            if (i < index) was = Arrays.copyOfRange(before, slotOffset(i), slotOffset(i) + FORMAT.party);
            else if (i < count - 1) was = Arrays.copyOfRange(before, slotOffset(i + 1), slotOffset(i + 1) + FORMAT.party);
            else if (i == count - 1) was = SwitchSlotCrypto.emptySlot(FORMAT);
            else was = Arrays.copyOfRange(before, slotOffset(i), slotOffset(i) + FORMAT.party);
            if (!Arrays.equals(now, was)) return "list slot " + i + " is not what it should be";
        }
        // Pointers are compared by the Pokemon they name rather than by their value, since a
        // shifted pointer rightly changes its number.
        for (int p = 0; p < 7; p++) {
            if (hb[p] == SLOT_EMPTY) {
                if (ha[p] != SLOT_EMPTY) return "pointer " + p + " appeared";
            } else if (!Arrays.equals(decrypted(before, hb[p]), decrypted(after, ha[p])))
                return "pointer " + p + " now names a different Pokemon";
        }
        // Full diff must be contained to the legitimate regions; everything else is a bug.
        int[][] changeable = {{0x5A00, 0x5A12}, {0x5C00, 0x453A0},
            {checksumFieldOffset(8), checksumFieldOffset(8) + 2},
            {checksumFieldOffset(9), checksumFieldOffset(9) + 2}};
        // The list range 0x5C00-0x453A0 is exactly 1000 slots of 0x104 bytes, which is block 9 in
        // full.
        for (int i = 0; i < after.length; i++)
            if (after[i] != before[i]) {
                boolean allowed = false;
                for (int[] r : changeable) if (i >= r[0] && i < r[1]) allowed = true;
                if (!allowed) return "unexpected byte change at 0x" + Integer.toHexString(i);
            }
        return null;
    }
}
