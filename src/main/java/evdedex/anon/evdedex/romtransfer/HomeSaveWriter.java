package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Writes a converted Pokemon record into an empty box slot of a Switch game
 * save (BD/SP, Sword/Shield, Legends: Arceus, Scarlet/Violet).
 *
 * <p>Every write is planned in memory first, passed through the gates (save
 * integrity, byte-identical re-encryption, unlocked box, empty slot, no battle
 * team reference, record checksum and legality), verified against the original
 * file, and only then committed.
 */
public final class HomeSaveWriter {

    /**
     * Keys used to find blocks in the decrypted SwishCrypto block list. The mystatus block uses
     * key 8 for Sword/Shield and Legends: Arceus, and key 9 for Scarlet/Violet.
     */
    static final long BOXES_UNLOCKED_KEY = 1904366084L;
    static final long MYSTATUS_KEY_8 = 4066117390L;
    static final long MYSTATUS_KEY_9 = 3823672273L;

    private HomeSaveWriter() {
    }

    // =======================================================================
    // public API
    // =======================================================================

    public enum Status {
        /** Written and verified. */
        SUCCESS,
        /** No destination game was given. */
        UNSUPPORTED_GAME,
        /** Wrong size / not decryptable - not actually this game's save. */
        NOT_A_SAVE,
        /** The stored hash does not match - the save is corrupt or mid-write. */
        INTEGRITY_INVALID,
        /** This layout writer cannot re-encrypt the file byte-identically;
         *  refusing, because a rewrite would change the save's integrity. */
        NOT_REENCRYPTABLE,
        /** The box block or the boxes-unlocked block is missing, or the box
         *  block has the wrong type or length for this layout. */
        BOX_BLOCK_MISSING,
        /** Box/slot is outside the store. Box is 1-based, slot 1-30. */
        BAD_POSITION,
        /** Box is not unlocked yet in this save; writing there hides the mon. */
        BOX_LOCKED,
        /** Another Pokemon is already in that slot. Never overwritten. */
        SLOT_OCCUPIED,
        /** A battle team points at the slot. */
        SLOT_REFERENCED,
        /** No empty, unreferenced slot in any unlocked box. */
        NO_EMPTY_SLOT,
        /** The record has the wrong length, a bad checksum, or fails the
         *  legality check. */
        BAD_RECORD,
        /** A verification before or after the write did not match. */
        VERIFICATION_FAILED,
        /** File unreadable or unwritable. */
        IO_ERROR
    }

    /** Thrown by the pipeline for refusals detected before/between writes. */
    static final class Refusal extends Exception {
        final Status status;

        Refusal(Status status, String detail) {
            // Refusal carries a status, not a fault, so it turns off suppression and the stack
            // trace. That keeps it cheap as the pipeline's early exit.
            super(detail, null, false, false);
            this.status = status;
        }
    }

    /**
     * A box of 0 or less means no position was resolved, and toString then leaves the position
     * out.
     */
    public record Outcome(Status status, String detail, int box, int slot, Path backup) {
        public boolean ok() {
            return status == Status.SUCCESS;
        }

        @Override
        public String toString() {
            return status + (detail == null ? "" : " - " + detail)
                    + (box > 0 ? " [box " + box + " slot " + slot + "]" : "")
                    + (backup == null ? "" : " [backup " + backup.getFileName() + "]");
        }
    }

    /**
     * The target game from the save's own bytes, or null for anything this
     * writer does not support.
     */
    public static HomeTransfer.Target detect(byte[] save) {
        if (BdspSaveReader.looksLikeBdsp(save)) {
            return HomeTransfer.Target.BDSP;
        }
        // These checks run before decryption, so an unrelated or corrupt file returns null rather
        // than throwing.
        if (save.length < 0x10000 || !SwishCryptoWriter.isHashValid(save)) {
            return null;
        }
        SwishCryptoWriter.Save s;
        try {
            s = SwishCryptoWriter.decrypt(save);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Legends: Arceus has its own box key, so it is tested first. Only the key shared by the
        // other two games needs the length check below.
        if (s.find(SwitchSaveLayout.PLA.boxKey) != null) {
            return HomeTransfer.Target.PLA;
        }
        SwishCryptoWriter.Block b = s.find(SwitchSaveLayout.SWSH.boxKey);
        if (b == null) {
            return null;
        }
        // Sword/Shield and Scarlet/Violet share the box key; the block length
        // tells them apart.
        if (b.data().length == SwitchSaveLayout.SWSH.boxBlockLength()) {
            return HomeTransfer.Target.SWSH;
        }
        if (b.data().length == SwitchSaveLayout.SV.boxBlockLength()) {
            return HomeTransfer.Target.SV;
        }
        return null;
    }

    /**
     * The trainer's identity read back out of a save: name, gender, language,
     * TID, SID and game version. The name is also kept as its raw bytes.
     * Returns null if the save does not carry the trainer block.
     */
    public static HomeTransfer.Trainer trainerOf(byte[] save, HomeTransfer.Target t) {
        byte[] m;
        int tid, game, gen, lang, name;
        switch (t) {
            case BDSP -> {
                // Trainer block read straight from the plaintext save: name at
                // +0, TID/SID at +28/+30, gender at +36, version at +43.
                int o = 498612;
                byte[] nb = Arrays.copyOfRange(save, o, o + 26);
                // A byte of 1 maps to gender 0 and anything else to 1. A version byte of 0 maps to
                // 48 and anything else to 49.
                int gender = save[o + 36] == 1 ? 0 : 1;
                int version = save[o + 43] == 0 ? 48 : 49;
                int language = (int) SwitchSlotCrypto.u32(save, 498552);
                return new HomeTransfer.Trainer(HomeTransfer.getString(nb), gender, language,
                        SwitchSlotCrypto.u16(save, o + 28), SwitchSlotCrypto.u16(save, o + 30), version, nb);
            }
            case SWSH -> {
                m = block(save, MYSTATUS_KEY_8);
                tid = 0xA0;
                game = 0xA4;
                gen = 0xA5;
                lang = 0xA7;
                name = 0xB0;
            }
            case PLA -> {
                m = block(save, MYSTATUS_KEY_8);
                tid = 0x10;
                game = 0x14;
                gen = 0x15;
                lang = 0x17;
                name = 0x20;
            }
            default -> {
                m = block(save, MYSTATUS_KEY_9);
                tid = 0x00;
                game = 0x04;
                gen = 0x05;
                lang = 0x07;
                name = 0x10;
            }
        }
        // In every layout the TID, game, gender and language offsets lie below the name, so this
        // one bound check covers all the reads below.
        if (m == null || m.length < name + 26) {
            return null;
        }
        byte[] nb = Arrays.copyOfRange(m, name, name + 26);
        // SID is the u16 right after TID.
        return new HomeTransfer.Trainer(HomeTransfer.getString(nb), m[gen] & 0xFF, m[lang] & 0xFF,
                HomeTransfer.u16(m, tid), HomeTransfer.u16(m, tid + 2), m[game] & 0xFF, nb);
    }

    /** Decrypt one mystatus block, or null if the save doesn't carry it. */
    private static byte[] block(byte[] save, long key) {
        try {
            SwishCryptoWriter.Block b = SwishCryptoWriter.decrypt(save).find(key);
            return b == null ? null : b.data();
        } catch (RuntimeException e) {
            return null; // not a decryptable SwishCrypto save
        }
    }

    /**
     * Write {@code record} into a box/slot (or the first empty one when
     * {@code box <= 0}), leaving the file unchanged on refusal. The first
     * problem {@link HomeRecordCheck} reports refuses the write.
     */
    public static Outcome deposit(Path save, HomeTransfer.Target t, byte[] record, int box, int slot) {
        return depositChecked(save, t, record, box, slot,
                d -> HomeRecordCheck.problems(d, t).stream().findFirst().orElse(null));
    }

    /**
     * {@link #deposit} with the legality gate injected: {@code check} returns
     * a reason to refuse the record, or null to accept it.
     */
    public static Outcome depositChecked(Path save, HomeTransfer.Target t, byte[] record,
            int box, int slot, Function<byte[], String> check) {
        byte[] before;
        try {
            before = Files.readAllBytes(save);
        } catch (IOException e) {
            return new Outcome(Status.IO_ERROR, "read: " + e.getMessage(), 0, 0, null);
        }
        int b;
        int s;
        byte[] after;
        try {
            // When box is 0 or less, the given slot is ignored and the first empty slot is chosen.
            int[] pos = box > 0 ? new int[]{box, slot} : firstEmpty(before, t);
            b = pos[0];
            s = pos[1];
            after = plan(before, t, record, b, s, check);
            // Re-check the plan in isolation as well: the writer and the checker
            // must not share their understanding of the format.
            String why = verify(before, after, t, record, b, s);
            if (why != null) {
                throw new Refusal(Status.VERIFICATION_FAILED, "pre-commit: " + why);
            }
        } catch (Refusal r) {
            // Reports the caller's box and slot, because the resolved b and s may not be set yet
            // when the refusal happens.
            return new Outcome(r.status, r.getMessage(), box, slot, null);
        }
        // Backup, write, re-read verification and restore are SwitchSaveCommit's job.
        SwitchSaveCommit.Outcome o = SwitchSaveCommit.commit(save, before, after,
                bytes -> verify(before, bytes, t, record, b, s) == null);
        if (!o.committed()) {
            return new Outcome(
                    o.backup() == null && !o.restored() ? Status.IO_ERROR : Status.VERIFICATION_FAILED,
                    o.detail(), b, s, o.backup());
        }
        return new Outcome(Status.SUCCESS, "deposited", b, s, o.backup());
    }

    /** First empty slot that is unreferenced by a battle team, or null. */
    public static int[] firstEmptySlot(byte[] save, HomeTransfer.Target t) {
        try {
            // Any refusal gives null, including a file that is not a save or has a bad hash.
            return firstEmpty(save, t);
        } catch (Refusal r) {
            return null;
        }
    }

    // =======================================================================
    // planning - byte work only, no filesystem
    // =======================================================================

    /** A parsed view of one save, exactly enough for the gates. */
    static final class Ctx {
        final HomeTransfer.Target t;
        final byte[] raw;             // the file as it is on disk
        SwishCryptoWriter.Save scb;   // decrypted blocks (null for BDSP)
        SwitchSaveLayout layout;      // (null for BDSP)
        byte[] boxes;                 // decrypted box block (null for BDSP)
        int boxCount;
        int unlocked;

        Ctx(HomeTransfer.Target t, byte[] raw) {
            this.t = t;
            this.raw = raw;
        }

        int slotOffset(int box, int slot) {
            return t == HomeTransfer.Target.BDSP ? BdspSaveReader.slotOffset(box, slot)
                    : layout.slotOffset(box, slot);
        }

        /** The decrypted record in the given slot. */
        byte[] decrypted(int box, int slot) {
            if (t == HomeTransfer.Target.BDSP) {
                return SwitchSlotCrypto.decryptSlot(raw, slotOffset(box, slot),
                        SwitchSlotCrypto.Format.PB8);
            }
            int o = slotOffset(box, slot);
            return SwitchPokeCrypto.decrypt(Arrays.copyOfRange(boxes, o, o + layout.slotSize),
                    layout.format);
        }

        boolean isEmpty(int box, int slot) {
            byte[] d = decrypted(box, slot);
            // Empty means both the first dword and the word at 0x08 are zero.
            return SwitchPokeCrypto.u32(d, 0) == 0 && SwitchPokeCrypto.u16(d, 8) == 0;
        }

        /** -1 if no battle team references the slot, else the team index. */
        int teamOf(int box, int slot) {
            // Reference format is (box-1) in the high byte and (slot-1) in the low byte. For
            // example, box 3 slot 5 gives 0x0204.
            int want = (box - 1) << 8 | (slot - 1);
            if (t == HomeTransfer.Target.BDSP) {
                return BdspSaveWriter.battleTeamOf(raw, box, slot);
            }
            if (!layout.hasBattleTeams) {
                return -1;
            }
            // Battle teams block: six teams of six u16 box/slot references.
            SwishCryptoWriter.Block teams = scb.find(871601255L);
            if (teams == null) {
                return -1;
            }
            // The scan covers at most 72 bytes: 6 teams of 6 u16 entries, 12 bytes per team. For
            // example, byte 26 gives team 26/12 = 2, zero-based.
            for (int i = 0; i + 1 < teams.data().length && i < 6 * 12; i += 2) {
                if (SwitchPokeCrypto.u16(teams.data(), i) == want) {
                    return i / 12;
                }
            }
            return -1;
        }
    }

    static Ctx open(byte[] raw, HomeTransfer.Target t) throws Refusal {
        if (t == null) {
            throw new Refusal(Status.UNSUPPORTED_GAME, "no destination game");
        }
        Ctx c = new Ctx(t, raw);
        if (t == HomeTransfer.Target.BDSP) {
            if (!BdspSaveReader.looksLikeBdsp(raw)) {
                throw new Refusal(Status.NOT_A_SAVE,
                        "size " + raw.length + " / revision is not a known BD/SP save");
            }
            if (!BdspSaveReader.hashValid(raw)) {
                throw new Refusal(Status.INTEGRITY_INVALID, "stored MD5 does not match the file");
            }
            c.boxCount = 40;
            // The unlocked count comes from one byte of the save and is clamped to the 40 boxes.
            c.unlocked = Math.min(raw[85703] & 0xFF, c.boxCount);
            return c;
        }
        SwitchSaveLayout layout = switch (t) {
            case SWSH -> SwitchSaveLayout.SWSH;
            case PLA -> SwitchSaveLayout.PLA;
            default -> SwitchSaveLayout.SV;
        };
        c.layout = layout;
        if (raw.length < 0x10000) {
            throw new Refusal(Status.NOT_A_SAVE, raw.length + " bytes");
        }
        if (!SwishCryptoWriter.isHashValid(raw)) {
            throw new Refusal(Status.INTEGRITY_INVALID, "SHA-256 footer does not verify");
        }
        try {
            c.scb = SwishCryptoWriter.decrypt(raw);
        } catch (IllegalArgumentException e) {
            throw new Refusal(Status.NOT_A_SAVE, e.getMessage());
        }
        // The whole-file identity rule, enforced rather than assumed: a file
        // that does not re-encrypt to itself is refused instead of rewritten.
        if (!Arrays.equals(raw, SwishCryptoWriter.encrypt(c.scb))) {
            throw new Refusal(Status.NOT_REENCRYPTABLE,
                    "decrypt + re-encrypt does not reproduce this file; refusing to write it");
        }
        SwishCryptoWriter.Block box = c.scb.find(layout.boxKey);
        int want = layout.boxBlockLength();
        // Only type 4 blocks of exactly the layout's length are accepted, so slot offsets stay
        // inside the data.
        if (box == null || box.type != 4 || box.data().length != want) {
            throw new Refusal(Status.BOX_BLOCK_MISSING,
                    String.format("box block %08X %s", layout.boxKey,
                            box == null ? "absent"
                                    : "length 0x" + Integer.toHexString(box.data().length)
                                            + ", want 0x" + Integer.toHexString(want)));
        }
        c.boxes = box.data();
        c.boxCount = 32;
        SwishCryptoWriter.Block u = c.scb.find(BOXES_UNLOCKED_KEY);
        if (u == null || u.data().length == 0) {
            throw new Refusal(Status.BOX_BLOCK_MISSING,
                    "boxes-unlocked block 71825204 missing - cannot tell which boxes "
                            + "the player can see");
        }
        // Only the first byte is read, clamped to the 32 boxes.
        c.unlocked = Math.min(u.data()[0] & 0xFF, c.boxCount);
        return c;
    }

    /**
     * The complete plan, or a {@link Refusal} naming the first thing that says
     * no. Returns the FULL file bytes to write.
     */
    static byte[] plan(byte[] raw, HomeTransfer.Target t, byte[] record, int box, int slot)
            throws Refusal {
        return plan(raw, t, record, box, slot,
                d -> HomeRecordCheck.problems(d, t).stream().findFirst().orElse(null));
    }

    /** {@link #plan} with the legality gate injected (see {@link #depositChecked}). */
    static byte[] plan(byte[] raw, HomeTransfer.Target t, byte[] record, int box, int slot,
            Function<byte[], String> check) throws Refusal {
        Ctx c = open(raw, t);
        // The position is range-checked before any slot is read, so slotOffset only ever sees
        // valid box and slot numbers.
        if (box < 1 || box > c.boxCount || slot < 1 || slot > 30) {
            throw new Refusal(Status.BAD_POSITION, "box " + box + " slot " + slot);
        }
        // Locked boxes are refused even when the slot is empty. The unlocked count is the highest
        // usable box number.
        if (box > c.unlocked) {
            throw new Refusal(Status.BOX_LOCKED,
                    "box " + box + " is not unlocked yet (the player has " + c.unlocked + ")");
        }
        if (record == null || record.length != t.recordLength) {
            throw new Refusal(Status.BAD_RECORD, "record length " + (record == null ? 0 : record.length));
        }
        // The record's own checksum must already be valid.
        if (!SwitchPokeCrypto.checksumValid(record, t.format)) {
            throw new Refusal(Status.BAD_RECORD, "record checksum invalid");
        }
        // The legality gate: any reported problem refuses the write.
        String bad = check.apply(record);
        if (bad != null) {
            throw new Refusal(Status.BAD_RECORD, bad);
        }
        // The occupancy and team checks come after the record checks, so a bad record is reported
        // as BAD_RECORD whatever the slot holds.
        if (!c.isEmpty(box, slot)) {
            throw new Refusal(Status.SLOT_OCCUPIED, "box " + box + " slot " + slot
                    + " already holds a Pokemon");
        }
        int team = c.teamOf(box, slot);
        if (team >= 0) {
            throw new Refusal(Status.SLOT_REFERENCED, "battle team " + (team + 1)
                    + " points at box " + box + " slot " + slot);
        }
        if (t == HomeTransfer.Target.BDSP) {
            byte[] after = raw.clone();
            System.arraycopy(SwitchSlotCrypto.encryptSlot(record, SwitchSlotCrypto.Format.PB8),
                    0, after, c.slotOffset(box, slot), 344);
            // The stored hash must be recomputed after the edit, or the next open refuses the file
            // as INTEGRITY_INVALID.
            BdspSaveReader.storeHash(after);
            return after;
        }
        // Encrypt into the layout's slot format; the result must fill the slot exactly.
        byte[] enc = SwitchPokeCrypto.encrypt(record, c.layout.format);
        if (enc.length != c.layout.slotSize) {
            throw new Refusal(Status.BAD_RECORD, "record length " + record.length
                    + ", slot is 0x" + Integer.toHexString(c.layout.slotSize));
        }
        // The block list and box data are copied, so the parsed view of raw stays unchanged and
        // raw is never written to.
        SwishCryptoWriter.Save edited = c.scb.deepCopy();
        byte[] nb = c.boxes.clone();
        System.arraycopy(enc, 0, nb, c.slotOffset(box, slot), enc.length);
        edited.find(c.layout.boxKey).setData(nb);
        return SwishCryptoWriter.encrypt(edited);
    }

    /**
     * First empty, unreferenced slot, scanning the UNLOCKED boxes only, in
     * box-then-slot order.
     */
    static int[] firstEmpty(byte[] raw, HomeTransfer.Target t) throws Refusal {
        Ctx c = open(raw, t);
        for (int b = 1; b <= c.unlocked; b++) {
            for (int s = 1; s <= 30; s++) {
                if (c.isEmpty(b, s) && c.teamOf(b, s) < 0) {
                    return new int[]{b, s};
                }
            }
        }
        throw new Refusal(Status.NO_EMPTY_SLOT,
                "no empty slot in the " + c.unlocked + " unlocked boxes");
    }

    /**
     * Independent checks, re-derived from the edited file: the slot decodes to
     * the record, it was empty before, only the target slot changed, the count
     * went up by exactly one, and {@link SwitchBoxReader} returns the new slot.
     * Returns null if all hold, else the first failure.
     */
    static String verify(byte[] before, byte[] after, HomeTransfer.Target t, byte[] record,
            int box, int slot) {
        if (after.length != before.length) {
            return "length changed";
        }
        final Ctx a;
        final Ctx b;
        try {
            // Re-opening the edited bytes re-runs the hash, re-encryption and box-block gates on
            // what would be written.
            a = open(after, t); // re-parsed through the full gate set
            b = open(before, t);
        } catch (Refusal r) {
            return "re-open: " + r.getMessage();
        }
        // The bytes that must round-trip: 360 for PLA records, 344 otherwise.
        int len = t == HomeTransfer.Target.PLA ? 360 : 344;
        byte[] got = a.decrypted(box, slot);
        // Only the first len bytes are compared, because the decrypted slot can be longer than the
        // record.
        if (!Arrays.equals(Arrays.copyOf(got, len), record)) {
            return "slot does not decrypt to the record";
        }
        if (!SwitchPokeCrypto.checksumValid(got, t.format)) {
            return "slot checksum invalid";
        }
        if (!b.isEmpty(box, slot)) {
            return "target slot was not empty";
        }
        if (t == HomeTransfer.Target.BDSP) {
            int o = a.slotOffset(box, slot);
            for (int i = 0; i < after.length; i++) {
                boolean inSlot = i >= o && i < o + 344;
                // These 16 bytes are the stored MD5, which storeHash is expected to change.
                boolean inHash = i >= 956440 && i < 956440 + 16;
                if (!inSlot && !inHash && after[i] != before[i]) {
                    return "byte 0x" + Integer.toHexString(i) + " outside the slot changed";
                }
            }
            int nb = 0;
            int na = 0;
            // The count covers all 40 boxes, locked or not. So a change anywhere, not only in
            // unlocked boxes, shows up.
            for (int x = 1; x <= 40; x++) {
                for (int y = 1; y <= 30; y++) {
                    if (SwitchSlotCrypto.isValidPokemon(b.decrypted(x, y), SwitchSlotCrypto.Format.PB8)) {
                        nb++;
                    }
                    if (SwitchSlotCrypto.isValidPokemon(a.decrypted(x, y), SwitchSlotCrypto.Format.PB8)) {
                        na++;
                    }
                }
            }
            return na == nb + 1 ? null : "occupied count " + nb + " -> " + na;
        }
        // Every block except the box block must round-trip byte-for-byte.
        if (a.scb.blocks.size() != b.scb.blocks.size()) {
            return "block count changed";
        }
        for (int i = 0; i < a.scb.blocks.size(); i++) {
            SwishCryptoWriter.Block x = a.scb.blocks.get(i);
            SwishCryptoWriter.Block y = b.scb.blocks.get(i);
            if (x.key != y.key || x.type != y.type || x.subType != y.subType
                    || x.data().length != y.data().length) {
                return String.format("block %d header changed (%08X)", i, y.key);
            }
            // The box block is left out here. Its bytes are checked outside the slot below.
            if (x.key != a.layout.boxKey && !x.sameAs(y)) {
                return String.format("block %08X changed", y.key);
            }
        }
        // Outside the slot: byte-identical.
        int o = a.slotOffset(box, slot);
        int end = o + a.layout.slotSize;
        for (int i = 0; i < a.boxes.length; i++) {
            if (i < o || i >= end) {
                if (a.boxes[i] != b.boxes[i]) {
                    return "box byte 0x" + Integer.toHexString(i) + " outside the slot changed";
                }
            }
        }
        List<SwitchBoxReader.Slot> pre = SwitchBoxReader.slots(b.scb, b.layout);
        List<SwitchBoxReader.Slot> post = SwitchBoxReader.slots(a.scb, a.layout);
        // The box reader is a separate decoder. The count must rise by exactly one, and the new
        // slot must decode to the record.
        if (post.size() != pre.size() + 1) {
            return "occupied count " + pre.size() + " -> " + post.size();
        }
        boolean found = false;
        for (SwitchBoxReader.Slot s : post) {
            if (s.box() == box && s.slot() == slot) {
                found = Arrays.equals(Arrays.copyOf(s.decrypted(), len), record);
            }
        }
        return found ? null : "the box reader does not return the new slot";
    }
}
