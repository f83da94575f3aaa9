package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the party (box 0) and PC boxes of a Diamond..White 2 save (and the DS hacks that keep the
 * retail layout). Box slots sit exactly where Gen4StorageWriter and Gen5StorageWriter write them.
 */
public final class VanillaGen4Gen5SaveReader {
    private static final int RECORD = 136, PARTITION = 0x40000;

    private VanillaGen4Gen5SaveReader() {}

    /** Empty when the save does not validate under the requested game's layout. */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path path, RomPokemonRecord.SourceGame game) throws IOException {
        byte[] d = Files.readAllBytes(path);
        List<RomPokemonRecord> out = new ArrayList<>();
        if (Gen4StorageWriter.supports(game)) {
            boolean hgss = game == RomPokemonRecord.SourceGame.HEARTGOLD || game == RomPokemonRecord.SourceGame.SOULSILVER;
            boolean pt = game == RomPokemonRecord.SourceGame.PLATINUM || game == RomPokemonRecord.SourceGame.RENEGADE_PLATINUM;
            // Storage block start, size and footer size: the same layout Gen4StorageWriter edits.
            int start = hgss ? 0xF700 : pt ? 0xCF2C : 0xC100, size = hgss ? 0x12310 : pt ? 0x121E4 : 0x121E0;
            int footer = hgss ? 0x10 : 0x14;
            int storage = activeStorage(d, start, size, footer);
            if (storage < 0) return out;
            int general = activeGeneral(d, hgss ? 0xF628 : pt ? 0xCF2C : 0xC100, footer);
            if (general >= 0) readParty(d, general + (pt ? 0x9C : 0x94), 236, game, out);
            for (int box = 1; box <= 18; box++) {
                int base = storage + (hgss ? (box - 1) * 0x1000 : 4 + (box - 1) * 0xFF0);
                for (int slot = 1; slot <= 30; slot++) add(d, base + (slot - 1) * RECORD, game, box, slot, out);
            }
        } else if (Gen5StorageWriter.supports(game)) {
            if (!Gen5StorageWriter.validate(d, game)) return out;
            readParty(d, 0x18E04, 220, game, out);
            for (int box = 1; box <= 24; box++)
                for (int slot = 1; slot <= 30; slot++) add(d, 0x400 + (box - 1) * 0x1000 + (slot - 1) * RECORD, game, box, slot, out);
        }
        return out;
    }

    private static void readParty(byte[] d, int countOff, int stride, RomPokemonRecord.SourceGame game, List<RomPokemonRecord> out) {
        if (countOff + 4 > d.length) return;
        int n = Math.min(6, (int) u32(d, countOff));
        for (int i = 0; i < n; i++) add(d, countOff + 4 + i * stride, game, 0, i + 1, out);
    }

    private static void add(byte[] d, int off, RomPokemonRecord.SourceGame game, int box, int slot, List<RomPokemonRecord> out) {
        byte[] dec = tryDecode(d, off);
        RomPokemonRecord r = dec == null ? null : toRecord(dec, game, box, slot);
        if (r != null) out.add(r);
    }

    /** Picks the storage copy the way Gen4StorageWriter does (valid CRC, then higher counters). */
    private static int activeStorage(byte[] d, int start, int size, int footer) {
        int a = start, b = start + PARTITION;
        boolean va = valid(d, a, size, footer), vb = valid(d, b, size, footer);
        if (!va || !vb) return va ? a : vb ? b : -1;
        int c = Long.compare(u32(d, a + size - footer), u32(d, b + size - footer));
        if (c == 0) c = Long.compare(u32(d, a + size - footer + 4), u32(d, b + size - footer + 4));
        return c >= 0 ? a : b;
    }

    /** General block copy with a valid CRC and the higher save count (as UpwardSaveInfo.gen4Trainer). */
    private static int activeGeneral(byte[] d, int size, int footer) {
        int a = 0, b = PARTITION;
        boolean va = valid(d, a, size, footer), vb = valid(d, b, size, footer);
        if (!va || !vb) return va ? a : vb ? b : -1;
        return u32(d, a + size - footer) >= u32(d, b + size - footer) ? a : b;
    }

    private static boolean valid(byte[] d, int start, int size, int footer) {
        return start + size <= d.length && UpwardSaveInfo.crc16(d, start, size - footer) == u16(d, start + size - 2);
    }

    /** The decoded 136 bytes at off, or null unless the checksum holds and the species is 1..649. */
    public static byte[] tryDecode(byte[] data, int off) {
        if (data == null || off < 0 || off + RECORD > data.length) return null;
        byte[] d = Gen4RecordCodec.decode(data, off);
        int species = u16(d, 8);
        return Gen4RecordCodec.checksum(d) == u16(d, 6) && species >= 1 && species <= 649 ? d : null;
    }

    /** A decoded PK4/PK5 as a record; null for a wrong length or a species the game lacks. */
    public static RomPokemonRecord toRecord(byte[] d, RomPokemonRecord.SourceGame game, int box, int slot) {
        if (d == null || d.length != RECORD || game == null) return null;
        boolean gen4 = Gen4StorageWriter.supports(game);
        int species = u16(d, 0x08);
        if (species < 1 || species > (gen4 ? 493 : 649)) return null;
        long pid = u32(d, 0), iv = u32(d, 0x38);
        int tid = u16(d, 0x0C), sid = u16(d, 0x0E);
        int[] moves = new int[4], evs = new int[6], ivs = new int[6], contest = new int[6];
        for (int i = 0; i < 4; i++) moves[i] = u16(d, 0x28 + i * 2);
        for (int i = 0; i < 6; i++) {
            evs[i] = d[0x18 + i] & 0xFF;
            contest[i] = d[0x1E + i] & 0xFF;
            ivs[i] = (int) (iv >>> (5 * i)) & 31;
        }
        String nature = RadicalRedSaveReader.natureName(gen4 ? (int) (pid % 25) : d[0x41] & 0xFF);
        String nick = gen4 ? UpwardText.decodeGen4(d, 0x48, 22) : decodeGen5Name(d, 0x48, 22);
        String ot = gen4 ? UpwardText.decodeGen4(d, 0x68, 16) : decodeGen5Name(d, 0x68, 16);
        int met = gen4 && u16(d, 0x46) != 0 ? u16(d, 0x46) : u16(d, 0x80);
        int ball = gen4 ? Math.max(d[0x83] & 0xFF, d[0x86] & 0xFF) : d[0x83] & 0xFF;
        boolean shiny = (tid ^ sid ^ (int) (pid >>> 16) ^ (int) (pid & 0xFFFF)) < 8;
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL, species, -1, (int) u32(d, 0x10),
                u16(d, 0x0A), d[0x14] & 0xFF, ball, nature, moves, evs, ivs, nick, ot, shiny, d[0x15] & 0xFF,
                pid, (long) sid << 16 | tid, box, slot, d[0x82] & 0xFF, met, d[0x84] & 0x7F, d[0x5F] & 0xFF,
                (d[0x84] & 0xFF) >>> 7, contest, u32(d, 0x3C) | u32(d, 0x60) << 32, d);
    }

    /** A Gen 5 string field: UTF-16LE up to 0xFFFF or 0, game gender glyphs as ♂/♀. */
    public static String decodeGen5Name(byte[] d, int off, int byteLen) {
        return UpwardText.decodeGen5(d, off, byteLen);
    }

    public static int u16(byte[] d, int o) { return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8; }

    public static long u32(byte[] d, int o) {
        return (d[o] & 0xFFL) | (d[o + 1] & 0xFFL) << 8 | (d[o + 2] & 0xFFL) << 16 | (d[o + 3] & 0xFFL) << 24;
    }
}
