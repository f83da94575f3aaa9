/*
 * Decodes the storage list of a Let's Go save into records and reads a few other save fields.
 * readPartyAndBoxes walks up to 1000 fixed-size slots from 0x5C00, hands each to
 * SwitchRecordCodec.decode and passes every non-null result to toRecord, which reads fields from
 * the decoded bytes at fixed offsets. trainerOf and awakeningValues stand alone.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads every filled slot of the Let's Go storage list, numbered as boxes of 30.
 */
public final class LetsGoSaveReader {

    private LetsGoSaveReader() {}

    private static final int BOX_BASE = 0x5C00, SLOT_SIZE = 0x104, STORED = 0xE8, BLOCK = 56;
    private static final int SLOTS_PER_BOX = 30, TOTAL_SLOTS = 1000, MAX_SPECIES = 809;

    public static List<RomPokemonRecord> readPartyAndBoxes(Path path, RomPokemonRecord.SourceGame game) throws IOException {
        List<RomPokemonRecord> out = new ArrayList<>();
        byte[] data = Files.readAllBytes(path);
        // A file too short to hold even the first slot gives an empty list rather than an error.
        if (data.length < BOX_BASE + SLOT_SIZE) return out;
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            int off = BOX_BASE + i * SLOT_SIZE;
            // Only the first 0xE8 bytes of a slot are decoded, so a final slot is still read when
            // only that much of it fits in the file.
            if (off + STORED > data.length) break;
            byte[] d = SwitchRecordCodec.decode(data, off, STORED, BLOCK, MAX_SPECIES);
            // Slots the codec rejects are skipped, but box and slot numbers still come from i, so
            // later records keep their true positions.
            if (d == null) continue;
            // Index to grid position: i = 0 gives box 1 slot 1, i = 29 gives box 1 slot 30, and i
            // = 30 gives box 2 slot 1.
            out.add(toRecord(d, game, i / SLOTS_PER_BOX + 1, i % SLOTS_PER_BOX + 1));
        }
        return out;
    }

    static RomPokemonRecord toRecord(byte[] d, RomPokemonRecord.SourceGame game, int box, int slot) {
        int species = SwitchRecordCodec.u16(d, 0x08), item = SwitchRecordCodec.u16(d, 0x0A);
        int tid16 = SwitchRecordCodec.u16(d, 0x0C), sid16 = SwitchRecordCodec.u16(d, 0x0E);
        long exp = SwitchRecordCodec.u32(d, 0x10);
        int abil = d[0x14] & 0xFF;
        long pid = SwitchRecordCodec.u32(d, 0x18);
        int nat = d[0x1C] & 0xFF;
        // Nature bytes of 25 or more are never passed to natureName; they become Hardy.
        String nature = nat < 25 ? RadicalRedSaveReader.natureName(nat) : "Hardy";
        int[] evs = new int[6];
        int[] moves = new int[]{SwitchRecordCodec.u16(d, 0x5A), SwitchRecordCodec.u16(d, 0x5C),
            SwitchRecordCodec.u16(d, 0x5E), SwitchRecordCodec.u16(d, 0x60)};
        int[] ivs = SwitchRecordCodec.unpackIVs(SwitchRecordCodec.u32(d, 0x74));
        String nick = SwitchRecordCodec.name(d, 0x40, 12), ot = SwitchRecordCodec.name(d, 0xB0, 12);
        int happy = d[0xCA] & 0xFF;
        int metLoc = SwitchRecordCodec.u16(d, 0xDA);
        int ball = d[0xDC] & 0xFF;
        int metLvl = d[0xDD] & 0xFF;
        // The met byte packs two values: 0x85 gives met level 5 and otGen 1.
        int metLevel = metLvl & 0x7F, otGen = (metLvl >>> 7) & 1;
        int version = d[0xDF] & 0xFF;
        // sid16 fills the high half: sid16 0x0001 and tid16 0x0002 give 0x00010002.
        long otid = ((long) sid16 << 16) | tid16;
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL, species, -1, (int) exp, item,
            happy, ball, nature, moves, evs, ivs, nick, ot,
            SwitchRecordCodec.shiny(pid, tid16, sid16), abil, pid, otid,
            box, slot, 0, metLoc, metLevel, version, otGen, new int[6], 0L, d);
    }

    /** Trainer of a Let's Go save (trainer block at +0x1000); null if not a plausible one. */
    public static HomeTransfer.Trainer trainerOf(byte[] save) {
        // A save is accepted only if it is exactly 0x100000 bytes, its version byte at 0x1004 is
        // 42 or 43, and its 26-byte name field at 0x1038 gives a non-empty string from
        // HomeTransfer.getString.
        if (save == null || save.length != 0x100000) return null;
        int base = 0x1000, version = save[base + 4] & 0xFF;
        if (version != 42 && version != 43) return null;
        byte[] name = Arrays.copyOfRange(save, base + 0x38, base + 0x38 + 26);
        if (HomeTransfer.getString(name).isEmpty()) return null;
        return new HomeTransfer.Trainer(HomeTransfer.getString(name), save[base + 5] & 1,
            save[base + 0x35] & 0xFF, HomeTransfer.u16(save, base), HomeTransfer.u16(save, base + 2),
            version, name);
    }

    /** Per-stat AV bytes of a decoded record (PB7 0x24-0x29). */
    public static int[] awakeningValues(byte[] d) {
        int[] av = new int[6];
        for (int i = 0; i < 6; i++) av[i] = d[0x24 + i] & 0xFF;
        return av;
    }
}
