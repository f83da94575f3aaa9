/*
 * Erase and deposit each read the whole save once, build new bytes with a plan method, prove them
 * with the matching verify method, and only then pass the old bytes, the new bytes and a verify
 * callback to SwitchSaveCommit.commit. open() is the shared gate: it checks size and hash,
 * requires that decrypting and re-encrypting reproduces the input exactly, and requires the
 * detector and the 72-byte team block to succeed, returning a Ctx that holds the box block. Failed
 * checks travel as Refusal exceptions carrying a Status, and the public entry points turn them
 * into Outcome records. Verification re-opens both byte arrays, limits differences to the slot
 * record and its flag with sameExceptSlot, then cross-checks against LegendsZASaveReader's list of
 * occupied slots. No state survives between calls; every step is derived again from bytes.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Box-slot edits on a Legends: Z-A save. Each edit is planned on the decrypted
 * blocks, re-encrypted, verified by re-opening the finished bytes, and only
 * then committed.
 *
 * <ul>
 *   <li>Only boxed Pokemon are written; a slot referenced by a battle team
 *       (block 33F39467, 36 entries of {@code (box-1) << 8 | (slot-1)}) is
 *       refused.</li>
 *   <li>A save whose battle-team block is missing or malformed is refused.</li>
 *   <li>Every write re-encrypts through the verified round trip and must change
 *       nothing but the slot record and its present flag, block for block.</li>
 * </ul>
 *
 * <p>On Mega Dimension saves a deposit also sets the slot's present flag to 1.</p>
 */
public final class LegendsZASaveWriter {

    private LegendsZASaveWriter() {}

    /** Every way an operation ends. */
    public enum Status {
        SUCCESS,
        NOT_A_ZA_SAVE,
        HASH_INVALID,
        NOT_REENCRYPTABLE,
        /**
         * Raised for a box outside 1..32 or a slot outside 1..30.
         */
        BAD_POSITION,
        BAD_RECORD,
        BOX_LOCKED,
        SLOT_EMPTY,
        SLOT_CORRUPT,
        RECORD_MISMATCH,
        SLOT_OCCUPIED,
        IN_BATTLE_TEAM,
        NO_EMPTY_SLOT,
        /**
         * Also reported when open() finds no usable team block, and when commit does not commit
         * but left a backup or restored the file.
         */
        VERIFICATION_FAILED,
        /**
         * Also reported when commit does not commit and there is neither a backup nor a restore.
         */
        IO_ERROR
    }

    /** @param backup null for refusals that never touched the file */
    public record Outcome(Status status, String detail, int box, int slot, Path backup) {
        public boolean ok() {
            return status == Status.SUCCESS;
        }

        @Override
        public String toString() {
            // The position suffix appears only for box > 0, so an automatic deposit (box 0) that
            // is refused before a slot is picked prints no position; for example "SLOT_EMPTY - box
            // 3 slot 5 is empty [box 3 slot 5]".
            return status + (detail == null ? "" : " - " + detail)
                    + (box > 0 ? " [box " + box + " slot " + slot + "]" : "")
                    + (backup == null ? "" : " [backup " + backup.getFileName() + "]");
        }
    }

    /** A failed check carrying its status; built without a stack trace. */
    static final class Refusal extends Exception {
        final Status status;

        Refusal(Status status, String detail) {
            // Suppression and a writable stack trace are both turned off, because refusals are
            // ordinary results here and not faults worth a trace.
            super(detail, null, false, false);
            this.status = status;
        }
    }

    /** Everything verification needs, derived from one parse. */
    static final class Ctx {
        /**
         * The exact file bytes as opened; sameExceptSlot compares their lengths.
         */
        final byte[] raw;
        final SwishCryptoWriter.Save scb;
        final LegendsZASaveDetector.Info info;
        /**
         * Data of the box block inside the decrypted save; each slot record in it is still in
         * per-record encrypted form, and the plan methods clone it before editing.
         */
        final byte[] boxes;

        Ctx(byte[] raw, SwishCryptoWriter.Save scb, LegendsZASaveDetector.Info info) {
            this.raw = raw;
            this.scb = scb;
            this.info = info;
            this.boxes = scb.find(LegendsZASaveLayout.BOX_KEY).data();
        }

        byte[] decrypted(int box, int slot) {
            // Decrypts one slot record at the layout's offset for the 1-based box and slot.
            return PA9Crypto.decryptSlot(boxes, LegendsZASaveLayout.slotOffset(box, slot));
        }

        boolean isEmpty(int box, int slot) {
            // Judged from the decrypted content, unlike planErase, which tests isPresent on the
            // stored bytes.
            return PA9Crypto.isEmptyRecord(decrypted(box, slot));
        }

        /**
         * Index of the battle team (6 entries of 2 bytes each) whose entry
         * references the slot, or -1 for none.
         */
        int teamOf(int box, int slot) {
            SwishCryptoWriter.Block teams = scb.find(LegendsZASaveLayout.TEAM_INDEXES_KEY);
            if (teams == null) {
                return -1;
            }
            // Encodes the position as the team block stores it; for example box 3 slot 5 gives (2
            // << 8) | 4 = 0x204.
            int want = (box - 1) << 8 | (slot - 1);
            // Stops at 72 bytes, that is 36 two-byte entries, and never reads past the block's own
            // length.
            for (int i = 0; i + 1 < teams.data().length && i < 72; i += 2) {
                // The cast to short makes values from 0x8000 upward negative, so they can never
                // match a valid position.
                short v = (short) SwitchPokeCrypto.u16(teams.data(), i);
                if (v >= 0 && v == want) {
                    // Each team spans 12 bytes (6 entries of 2 bytes); a match at i = 26 gives
                    // team 2, which callers report as team 3.
                    return i / 12;
                }
            }
            return -1;
        }

        /** True when {@code team} is locked against player editing. */
        boolean teamLocked(int team) {
            // Bit n of the first byte locks team n; for example 0x05 locks teams 0 and 2. A
            // missing or empty block counts as unlocked. It is used only to add text to the erase
            // refusal.
            SwishCryptoWriter.Block locks = scb.find(LegendsZASaveLayout.TEAM_LOCKS_KEY);
            return locks != null && locks.data().length > 0
                    && (locks.data()[0] >> team & 1) != 0;
        }
    }

    // =====================================================================
    // Eligibility
    // =====================================================================

    /** Fully open and prove a save, or refuse with the reason. */
    static Ctx open(byte[] raw) throws Refusal {
        // Anything under 0x10000 bytes is refused before hashing; a null array is reported as 0
        // bytes.
        if (raw == null || raw.length < 0x10000) {
            throw new Refusal(Status.NOT_A_ZA_SAVE, (raw == null ? 0 : raw.length) + " bytes");
        }
        // The hash is checked before decrypting, so a damaged file never reaches the parser.
        if (!SwishCryptoWriter.isHashValid(raw)) {
            throw new Refusal(Status.HASH_INVALID, "SHA-256 footer does not verify");
        }
        SwishCryptoWriter.Save s;
        try {
            s = SwishCryptoWriter.decrypt(raw);
        } catch (IllegalArgumentException e) {
            // Parse failures from decrypt become NOT_A_ZA_SAVE carrying the parser's message.
            throw new Refusal(Status.NOT_A_ZA_SAVE, e.getMessage());
        }
        // The round trip must match byte for byte, so any later difference after encrypt() can
        // only come from the edit itself.
        if (!Arrays.equals(raw, SwishCryptoWriter.encrypt(s))) {
            throw new Refusal(Status.NOT_REENCRYPTABLE,
                    "decrypt + re-encrypt does not reproduce this file; refusing to write it");
        }
        LegendsZASaveDetector.Info info = LegendsZASaveDetector.inspect(s);
        if (info == null) {
            throw new Refusal(Status.NOT_A_ZA_SAVE, "not a Legends: Z-A save (box/party/MyStatus/revision blocks)");
        }
        // The battle-team proof is mandatory: every write refuses without it, so
        // open() refusing without it is not stricter, it is the same gate.
        if (s.find(LegendsZASaveLayout.TEAM_INDEXES_KEY) == null
                || s.find(LegendsZASaveLayout.TEAM_INDEXES_KEY).data().length != 72) {
            // Requires exactly 72 bytes so that teamOf scans all 36 entries; a shorter block would
            // leave entries unchecked.
            throw new Refusal(Status.VERIFICATION_FAILED,
                    "battle-team block 33F39467"
                    + " missing or not 36 entries - cannot prove the slot is free of references");
        }
        return new Ctx(raw, s, info);
    }

    private static void checkPosition(int box, int slot) throws Refusal {
        // Both coordinates are 1-based: 32 boxes of 30 slots.
        if (box < 1 || box > 32 || slot < 1 || slot > 30) {
            throw new Refusal(Status.BAD_POSITION, "box " + box + " slot " + slot);
        }
    }

    // =====================================================================
    // Erase
    // =====================================================================

    /**
     * Erase {@code box,slot}, whose record must begin with the bytes of
     * {@code expected} (0x148 or 0x158 bytes long).
     */
    public static Outcome erase(Path save, int box, int slot, byte[] expected) {
        byte[] before;
        try {
            // These bytes serve both as the plan input and as the commit baseline.
            before = Files.readAllBytes(save);
        } catch (IOException e) {
            return new Outcome(Status.IO_ERROR, "read: " + e.getMessage(), box, slot, null);
        }
        byte[] after;
        try {
            // Plan and verify both run before anything touches the file, so a refusal here returns
            // with a null backup.
            after = planErase(before, box, slot, expected);
            verifyErase(before, after, box, slot);
        } catch (Refusal r) {
            return new Outcome(r.status, r.getMessage(), box, slot, null);
        }
        // The callback runs verifyErase again on whatever bytes commit supplies; a refusal becomes
        // false and its detail is dropped.
        SwitchSaveCommit.Outcome o = SwitchSaveCommit.commit(save, before, after,
                b -> {
                    try {
                        verifyErase(before, b, box, slot);
                        return true;
                    } catch (Refusal rf) {
                        return false;
                    }
                });
        if (!o.committed()) {
            // No backup and no restore means the write failed outright (IO_ERROR); otherwise the
            // file was touched and then rejected (VERIFICATION_FAILED).
            return new Outcome(o.backup() == null && !o.restored() ? Status.IO_ERROR : Status.VERIFICATION_FAILED,
                    o.detail(), box, slot, o.backup());
        }
        return new Outcome(Status.SUCCESS, "box " + box + " slot " + slot + " erased", box, slot, o.backup());
    }

    /** Builds the erased save bytes, refusing anything ineligible. */
    public static byte[] planErase(byte[] raw, int box, int slot, byte[] expected) throws Refusal {
        // The cheap argument checks come before open(), so bad input is refused without parsing.
        checkPosition(box, slot);
        if (expected == null
                || (expected.length != PA9Crypto.STORED && expected.length != PA9Crypto.PARTY)) {
            throw new Refusal(Status.BAD_RECORD,
                    "expected record length " + (expected == null ? "null" : expected.length)
                    + ", want 0x148 or 0x158");
        }
        Ctx c = open(raw);

        int off = LegendsZASaveLayout.slotOffset(box, slot);
        // Presence is tested on the stored bytes; a slot the game marks as unused is refused
        // before decrypting.
        if (!PA9Crypto.isPresent(c.boxes, off)) {
            throw new Refusal(Status.SLOT_EMPTY, "box " + box + " slot " + slot + " is empty");
        }
        byte[] current = c.decrypted(box, slot);
        if (!PA9Crypto.checksumValid(current)) {
            throw new Refusal(Status.SLOT_CORRUPT, "slot fails its checksum");
        }
        // Only the first expected.length bytes take part, so a 0x148 stored-form record can match
        // the start of a longer decrypted record.
        byte[] head = Arrays.copyOf(current, expected.length);
        if (!Arrays.equals(head, expected)) {
            throw new Refusal(Status.RECORD_MISMATCH,
                    "box " + box + " slot " + slot + " does not hold the expected Pokemon");
        }
        // The team check comes last, so a slot holding the wrong Pokemon is reported as
        // RECORD_MISMATCH even if a team references it.
        int team = c.teamOf(box, slot);
        if (team >= 0) {
            throw new Refusal(Status.IN_BATTLE_TEAM,
                    "box " + box + " slot " + slot + " is in Battle Team " + (team + 1)
                    + (c.teamLocked(team) ? " (locked)" : "") + " - remove it from the team in-game first");
        }

        // Editing a clone leaves c.boxes as read, which the later verification depends on when it
        // compares against the original.
        byte[] nb = c.boxes.clone();
        System.arraycopy(PA9Crypto.vacatedRecord(), 0, nb, off, LegendsZASaveLayout.RECORD);
        // Cleared on every revision, because verifyErase demands 0 whatever the flag held before.
        nb[off + LegendsZASaveLayout.PRESENT_FLAG] = 0; // present flag
        // The deep copy keeps c.scb unchanged; only the copy's box block gets the new data.
        SwishCryptoWriter.Save edited = c.scb.deepCopy();
        edited.find(LegendsZASaveLayout.BOX_KEY).setData(nb);
        return SwishCryptoWriter.encrypt(edited);
    }

    /** Re-open the finished bytes and prove only the intended slot changed. */
    public static void verifyErase(byte[] before, byte[] after, int box, int slot) throws Refusal {
        Ctx b;
        Ctx a;
        try {
            b = open(before);
            // The finished bytes must pass every open() check themselves, including the hash and
            // the exact round trip.
            a = open(after);
        } catch (Refusal r) {
            // Any re-open failure becomes VERIFICATION_FAILED, with the original message kept
            // after the "re-open: " prefix.
            throw new Refusal(Status.VERIFICATION_FAILED, "re-open: " + r.getMessage());
        }
        String why = sameExceptSlot(b, a, box, slot);
        if (why != null) {
            throw new Refusal(Status.VERIFICATION_FAILED, why);
        }
        int off = LegendsZASaveLayout.slotOffset(box, slot);
        // The slot must both read as not present and match the vacated record form.
        if (PA9Crypto.isPresent(a.boxes, off) || !PA9Crypto.isVacated(a.boxes, off)) {
            throw new Refusal(Status.VERIFICATION_FAILED, "slot is not in vacated form");
        }
        if (a.boxes[off + LegendsZASaveLayout.PRESENT_FLAG] != 0) {
            throw new Refusal(Status.VERIFICATION_FAILED, "present flag still set");
        }
        List<LegendsZASaveReader.Slot> pre = LegendsZASaveReader.slots(b.scb);
        List<LegendsZASaveReader.Slot> post = LegendsZASaveReader.slots(a.scb);
        // The reader's occupied list must shrink by exactly one; for example 120 before must
        // become 119 after.
        if (post.size() != pre.size() - 1) {
            throw new Refusal(Status.VERIFICATION_FAILED,
                    "occupied count " + pre.size() + " -> " + post.size());
        }
        // Guards against the reader still listing the target even when the count matches.
        for (LegendsZASaveReader.Slot s : post) {
            if (s.box() == box && s.slot() == slot) {
                throw new Refusal(Status.VERIFICATION_FAILED, "target still readable");
            }
        }
    }

    // =====================================================================
    // Deposit
    // =====================================================================

    /**
     * Deposit into a known-empty, unlocked, unreferenced slot; a {@code box}
     * of 0 or less picks the first such slot.
     */
    public static Outcome deposit(Path save, byte[] record, int box, int slot) {
        return depositChecked(save, record, box, slot, null);
    }

    /**
     * {@link #deposit(Path, byte[], int, int)} plus a caller-supplied check on
     * the record; a non-null result refuses the deposit with that message.
     */
    public static Outcome depositChecked(Path save, byte[] record, int box, int slot,
            Function<byte[], String> check) {
        byte[] before;
        try {
            before = Files.readAllBytes(save);
        } catch (IOException e) {
            return new Outcome(Status.IO_ERROR, "read: " + e.getMessage(), box, slot, null);
        }
        int[] pos;
        byte[] after;
        try {
            // A positive box uses the given position; otherwise the first free slot in the opened
            // save is chosen and the slot argument is ignored. planDeposit then opens the save
            // again.
            pos = box > 0 ? new int[]{box, slot} : firstEmpty(open(before));
            after = planDeposit(before, record, pos[0], pos[1], check);
            verifyDeposit(before, after, record, pos[0], pos[1]);
        } catch (Refusal r) {
            // A refusal reports the caller's box and slot, not the picked ones, since the pick may
            // not have happened.
            return new Outcome(r.status, r.getMessage(), box, slot, null);
        }
        // Copied into locals so the lambda below captures the resolved position.
        int b = pos[0];
        int s = pos[1];
        SwitchSaveCommit.Outcome o = SwitchSaveCommit.commit(save, before, after,
                bytes -> {
                    try {
                        verifyDeposit(before, bytes, record, b, s);
                        return true;
                    } catch (Refusal rf) {
                        return false;
                    }
                });
        if (!o.committed()) {
            return new Outcome(o.backup() == null && !o.restored() ? Status.IO_ERROR : Status.VERIFICATION_FAILED,
                    o.detail(), b, s, o.backup());
        }
        return new Outcome(Status.SUCCESS, "deposited", b, s, o.backup());
    }

    /**
     * First empty, unlocked, unreferenced slot, or null when none exists or the
     * save cannot be opened.
     */
    public static int[] firstEmptySlot(byte[] save) {
        try {
            // The refusal's status is discarded; null covers both an unopenable save and a full
            // one.
            return firstEmpty(open(save));
        } catch (Refusal r) {
            return null;
        }
    }

    static int[] firstEmpty(Ctx c) throws Refusal {
        // Scans box by box, slot 1 to 30, up to boxesUnlocked; for example with 2 unlocked boxes
        // it checks 60 slots, in the order (1,1), (1,2) ... (2,30).
        for (int b = 1; b <= c.info.boxesUnlocked(); b++) {
            for (int s = 1; s <= 30; s++) {
                // An empty slot still named in a battle team is skipped, matching the refusal in
                // planDeposit.
                if (c.isEmpty(b, s) && c.teamOf(b, s) < 0) {
                    return new int[]{b, s};
                }
            }
        }
        throw new Refusal(Status.NO_EMPTY_SLOT,
                "no empty slot in the " + c.info.boxesUnlocked() + " unlocked boxes");
    }

    /**
     * Content checks on a decrypted record that need no save file.
     * {@code null} means acceptable.
     */
    public static String contentProblem(byte[] d, long revision) {
        // Only the full-length record is accepted, unlike erase, which also takes 0x148. The
        // checks run in order and the first failure is returned.
        if (d == null || d.length != LegendsZASaveLayout.RECORD) {
            return "record length " + (d == null ? 0 : d.length) + ", want 0x158";
        }
        if (!PA9Crypto.checksumValid(d)) {
            return "record checksum invalid";
        }
        // Species comes from the u16 at 0x08 through the national mapping, and its upper limit
        // depends on the save revision.
        int species = ScarletVioletSaveReader.nationalSpecies(SwitchPokeCrypto.u16(d, 0x08));
        if (species < 1 || species > LegendsZASaveLayout.maxSpecies(revision)) {
            // Revision 0 is named base-game; any other revision is named Mega Dimension.
            return "species " + species + " is beyond this "
                    + (revision == 0 ? "base-game" : "Mega Dimension") + " save's range";
        }
        int iv32 = (int) SwitchPokeCrypto.u32(d, 0x8C);
        // Bit 30 of the IV word at 0x8C is treated as the egg flag; for example a word of
        // 0x40000000 is refused.
        if ((iv32 >>> 30 & 1) == 1) {
            return "Legends: Z-A has no eggs";
        }
        // The held item is the u16 at 0x0A, and its limit also depends on the revision.
        int item = SwitchPokeCrypto.u16(d, 0x0A);
        if (item > LegendsZASaveLayout.maxItem(revision)) {
            return "item " + item + " is beyond this save's range";
        }
        for (int i = 0; i < 4; i++) {
            // Four move ids are read as u16 values at 0x72, 0x74, 0x76 and 0x78.
            if (SwitchPokeCrypto.u16(d, 0x72 + 2 * i) > LegendsZASaveLayout.MAX_MOVE) {
                return "move id beyond Nihil Light (920)";
            }
        }
        if (SwitchPokeCrypto.u16(d, 0x14) > LegendsZASaveLayout.MAX_ABILITY) {
            return "ability id out of range";
        }
        // Ball 0 is refused as well as values above MAX_BALL.
        int ball = d[0x124] & 0xff;
        if (ball == 0 || ball > LegendsZASaveLayout.MAX_BALL) {
            return "ball " + ball + " out of range";
        }
        // The party level byte must be 1..100; LegendsZAStats.refreshPartyStats writes this byte
        // from EXP, and a 0 here is the usual sign it was never run.
        if ((d[0x148] & 0xff) < 1 || (d[0x148] & 0xff) > 100) {
            return "party-form level byte " + (d[0x148] & 0xff) + " (stats not computed?)";
        }
        return null;
    }

    /** Builds the deposited save bytes, refusing anything ineligible. */
    public static byte[] planDeposit(byte[] raw, byte[] record, int box, int slot,
            Function<byte[], String> check) throws Refusal {
        checkPosition(box, slot);
        Ctx c = open(raw);
        // Boxes past the player's unlocked count are refused even though checkPosition allows
        // them.
        if (box > c.info.boxesUnlocked()) {
            throw new Refusal(Status.BOX_LOCKED,
                    "box " + box + " is not unlocked yet (the player has " + c.info.boxesUnlocked() + ")");
        }
        String bad = contentProblem(record, c.info.revision());
        // The caller's check runs only after the built-in checks pass, so its message never hides
        // a built-in problem.
        if (bad == null && check != null) {
            bad = check.apply(record);
        }
        if (bad != null) {
            throw new Refusal(Status.BAD_RECORD, bad);
        }
        // Emptiness is read from the decrypted record, the same test firstEmpty uses.
        if (!c.isEmpty(box, slot)) {
            throw new Refusal(Status.SLOT_OCCUPIED,
                    "box " + box + " slot " + slot + " already holds a Pokemon");
        }
        int team = c.teamOf(box, slot);
        if (team >= 0) {
            throw new Refusal(Status.IN_BATTLE_TEAM,
                    "battle team " + (team + 1) + " points at box " + box + " slot " + slot);
        }

        int off = LegendsZASaveLayout.slotOffset(box, slot);
        byte[] nb = c.boxes.clone();
        // The record is encrypted in its per-record form and written over exactly RECORD bytes at
        // the slot.
        System.arraycopy(PA9Crypto.encrypt(record), 0, nb, off, LegendsZASaveLayout.RECORD);
        // Base saves keep whatever flag byte was there; verifyDeposit expects that earlier value
        // back.
        if (c.info.megaDimension()) {
            nb[off + LegendsZASaveLayout.PRESENT_FLAG] = 1;
        }
        SwishCryptoWriter.Save edited = c.scb.deepCopy();
        edited.find(LegendsZASaveLayout.BOX_KEY).setData(nb);
        return SwishCryptoWriter.encrypt(edited);
    }

    /**
     * Re-open the finished bytes and prove that only the target slot and its
     * flag changed, that the slot was empty before, that it now holds
     * {@code record} (by exact decryption), and that the box reader gains
     * exactly one occupied slot holding that record.
     */
    public static void verifyDeposit(byte[] before, byte[] after, byte[] record, int box, int slot) throws Refusal {
        Ctx b;
        Ctx a;
        try {
            b = open(before);
            a = open(after);
        } catch (Refusal r) {
            throw new Refusal(Status.VERIFICATION_FAILED, "re-open: " + r.getMessage());
        }
        String why = sameExceptSlot(b, a, box, slot);
        if (why != null) {
            throw new Refusal(Status.VERIFICATION_FAILED, why);
        }
        // Proven on the before image, so a deposit that overwrote a Pokemon fails here even if
        // every other check passes.
        if (!b.isEmpty(box, slot)) {
            throw new Refusal(Status.VERIFICATION_FAILED, "target slot was not empty");
        }
        byte[] got = a.decrypted(box, slot);
        // An exact match of the whole decrypted slot against the input record.
        if (!Arrays.equals(got, record)) {
            throw new Refusal(Status.VERIFICATION_FAILED, "slot does not decrypt to the record");
        }
        if (!PA9Crypto.checksumValid(got)) {
            throw new Refusal(Status.VERIFICATION_FAILED, "slot checksum invalid");
        }
        int off = LegendsZASaveLayout.slotOffset(box, slot);
        int flag = a.boxes[off + LegendsZASaveLayout.PRESENT_FLAG];
        // Mega Dimension requires 1; other saves require the flag byte to be unchanged from
        // before.
        int want = a.info.megaDimension() ? 1 : b.boxes[off + LegendsZASaveLayout.PRESENT_FLAG];
        if (flag != want) {
            throw new Refusal(Status.VERIFICATION_FAILED, "present flag " + flag + ", want " + want);
        }
        List<LegendsZASaveReader.Slot> pre = LegendsZASaveReader.slots(b.scb);
        List<LegendsZASaveReader.Slot> post = LegendsZASaveReader.slots(a.scb);
        // The reader's occupied list must grow by exactly one.
        if (post.size() != pre.size() + 1) {
            throw new Refusal(Status.VERIFICATION_FAILED,
                    "occupied count " + pre.size() + " -> " + post.size());
        }
        boolean found = false;
        for (LegendsZASaveReader.Slot s : post) {
            if (s.box() == box && s.slot() == slot) {
                // found is true only when the reader lists the target and its decrypted bytes
                // equal the record.
                found = Arrays.equals(s.decrypted(), record);
            }
        }
        if (!found) {
            throw new Refusal(Status.VERIFICATION_FAILED, "the box reader does not return the new slot");
        }
    }

    // -------- shared proof ---------------------------------------------

    /**
     * Block stack, metadata and every box byte outside the slot record and its
     * flag must be identical. Returns the first difference found, or null.
     */
    private static String sameExceptSlot(Ctx b, Ctx a, int box, int slot) {
        if (a.raw.length != b.raw.length) {
            return "length changed";
        }
        // Blocks are compared by index below, so the count must match first.
        if (a.scb.blocks.size() != b.scb.blocks.size()) {
            return "block count changed";
        }
        for (int i = 0; i < a.scb.blocks.size(); i++) {
            SwishCryptoWriter.Block x = a.scb.blocks.get(i);
            SwishCryptoWriter.Block y = b.scb.blocks.get(i);
            // Key, type, subtype and data length must all match pairwise, which also requires the
            // blocks to stay in the same order.
            if (x.key != y.key || x.type != y.type || x.subType != y.subType
                    || x.data().length != y.data().length) {
                // The key shown is the one from the before image.
                return String.format("block %d header changed (%08X)", i, y.key);
            }
            // The box block is skipped here and compared byte by byte below, since the slot is
            // allowed to differ.
            if (x.key != LegendsZASaveLayout.BOX_KEY && !x.sameAs(y)) {
                return String.format("block %08X changed", y.key);
            }
        }
        int off = LegendsZASaveLayout.slotOffset(box, slot);
        int endRecord = off + LegendsZASaveLayout.RECORD;
        int flag = off + LegendsZASaveLayout.PRESENT_FLAG;
        for (int i = 0; i < a.boxes.length; i++) {
            // The bytes allowed to change are off up to off + RECORD - 1 plus the single flag
            // byte; every other box byte must be equal.
            boolean mayChange = (i >= off && i < endRecord) || i == flag;
            if (!mayChange && a.boxes[i] != b.boxes[i]) {
                // Reports the first differing offset in hex and stops there.
                return "box byte 0x" + Integer.toHexString(i) + " outside the slot record/flag changed";
            }
        }
        return null;
    }
}
