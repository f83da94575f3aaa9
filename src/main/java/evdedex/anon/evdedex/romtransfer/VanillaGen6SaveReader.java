package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the PC boxes of an X/Y or Omega Ruby/Alpha Sapphire save (box and slot 1-based, the slots
 * Gen6StorageWriter writes); Sun/Moon and Ultra Sun/Ultra Moon saves go to VanillaGen7SaveReader.
 */
public final class VanillaGen6SaveReader {
    private static final int RECORD = 232;

    private VanillaGen6SaveReader() {}

    /** Empty when the save has the wrong size or box checksum for the game. */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path path, RomPokemonRecord.SourceGame game) throws IOException {
        if (Gen7StorageWriter.supports(game)) return VanillaGen7SaveReader.readPartyAndBoxes(path, game);
        List<RomPokemonRecord> out = new ArrayList<>();
        if (!Gen6StorageWriter.supports(game)) return out;
        byte[] d = Files.readAllBytes(path);
        if (!Gen6StorageWriter.validate(d, game)) return out;
        boolean xy = game == RomPokemonRecord.SourceGame.POKEMON_X || game == RomPokemonRecord.SourceGame.POKEMON_Y;
        int base = xy ? 0x22600 : 0x33000;
        for (int box = 0; box < 31; box++)
            for (int slot = 0; slot < 30; slot++) {
                byte[] dec = tryDecode(d, base + (box * 30 + slot) * RECORD);
                RomPokemonRecord r = dec == null ? null : toRecord(dec, game, box + 1, slot + 1);
                if (r != null) out.add(r);
            }
        return out;
    }

    public static byte[] tryDecode(byte[] data, int off) {
        return tryDecode(data, off, 721);
    }

    /** The decrypted 232 bytes at off, or null unless the checksum holds and the species is 1..maxSpecies. */
    public static byte[] tryDecode(byte[] data, int off, int maxSpecies) {
        if (data == null || off < 0 || off + RECORD > data.length) return null;
        byte[] d = VcToPk7.decryptFromStorage(Arrays.copyOfRange(data, off, off + RECORD));
        int species = u16(d, 0x08);
        return VcToPk7.checksum(d) == u16(d, 0x06) && species >= 1 && species <= maxSpecies ? d : null;
    }

    /** A decrypted PK6/PK7 as a record; null for a wrong length or a species the game lacks. */
    public static RomPokemonRecord toRecord(byte[] d, RomPokemonRecord.SourceGame game, int box, int slot) {
        if (d == null || d.length != RECORD || game == null) return null;
        int species = u16(d, 0x08);
        if (species < 1 || species > (Gen7StorageWriter.supports(game) ? 807 : 721)) return null;
        long pid = u32(d, 0x18), iv = u32(d, 0x74);
        int tid = u16(d, 0x0C), sid = u16(d, 0x0E);
        int[] moves = new int[4], evs = new int[6], ivs = new int[6], contest = new int[6];
        for (int i = 0; i < 4; i++) moves[i] = u16(d, 0x5A + i * 2);
        for (int i = 0; i < 6; i++) {
            evs[i] = d[0x1E + i] & 0xFF;
            contest[i] = d[0x24 + i] & 0xFF;
            ivs[i] = (int) (iv >>> (5 * i)) & 31;
        }
        boolean shiny = (tid ^ sid ^ (int) (pid >>> 16) ^ (int) (pid & 0xFFFF)) < 16;
        int friendship = (d[0x93] & 0xFF) == 1 ? d[0xA2] & 0xFF : d[0xCA] & 0xFF;
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL, species, -1, (int) u32(d, 0x10),
                u16(d, 0x0A), friendship, d[0xDC] & 0xFF, RadicalRedSaveReader.natureName(d[0x1C] & 0xFF), moves, evs,
                ivs, decodeName(d, 0x40, 12), decodeName(d, 0xB0, 12), shiny, d[0x14] & 0xFF, pid,
                (long) sid << 16 | tid, box, slot, d[0x2B] & 0xFF, u16(d, 0xDA), d[0xDD] & 0x7F, d[0xDF] & 0xFF,
                (d[0xDD] & 0xFF) >>> 7, contest, u32(d, 0x30) | u32(d, 0x34) << 32, d);
    }

    /** A Gen 6/7 string field of at most maxChars UTF-16LE characters, ending at 0. */
    public static String decodeName(byte[] d, int off, int maxChars) {
        return UpwardText.decodeGen6(d, off, 2 * maxChars);
    }

    public static int u16(byte[] d, int o) { return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8; }

    public static long u32(byte[] d, int o) {
        return (d[o] & 0xFFL) | (d[o + 1] & 0xFFL) << 8 | (d[o + 2] & 0xFFL) << 16 | (d[o + 3] & 0xFFL) << 24;
    }
}
