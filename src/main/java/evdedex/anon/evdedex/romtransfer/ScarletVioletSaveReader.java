/*
 * Converts Scarlet/Violet species numbers to and from National Dex numbers using two offset
 * tables, and builds a RomPokemonRecord from one raw box record by reading fields at fixed offsets
 * through SwitchRecordCodec. readPartyAndBoxes hands the whole file read to SwitchBoxReader.
 * toRecord passes the stored species through nationalSpecies before building the record.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Reads Scarlet/Violet party and boxes via the Switch box layout. */
public final class ScarletVioletSaveReader {
    /** Save block key of the box storage. */
    public static final long BOX_BLOCK_KEY = 0x0D66012CL;

    // First species ID whose internal and national numbers differ.
    private static final int FIRST_UNALIGNED_9 = 917;
    // Offsets from internal to national species ID (and back), indexed from FIRST_UNALIGNED_9.
    private static final int[] INTERNAL_TO_NATIONAL = {
        65, -1, -1, -1, -1, 31, 31, 47, 47, 29, 29, 53, 31, 31, 46, 44, 30, 30, -7, -7,
        -7, 13, 13, -2, -2, 23, 23, 24, -21, -21, 27, 27, 47, 47, 47, 26, 14, -33, -33, -33,
        -17, -17, 3, -29, 12, -12, -31, -31, -31, 3, 3, -24, -24, -44, -44, -30, -30, -28, -28, 23,
        23, 6, 7, 29, 8, 3, 4, 4, 20, 4, 23, 6, 3, 3, 4, -1, 13, 9,
        7, 5, 7, 9, 9, -43, -43, -43, -68, -68, -68, -58, -58, -25, -29, -31, 6, -1, 6,
        0, 0, 0, 3, 3, 4, 2, 3, 3, -5, -12, -12,
    };
    /**
     * Indexed by (national number - FIRST_UNALIGNED_9), while INTERNAL_TO_NATIONAL is indexed by
     * internal number, so the offsets at one index do not mirror each other.
     */
    private static final int[] NATIONAL_TO_INTERNAL = {
        1, 1, 1, 1, 33, 33, 33, 21, 21, 44, 44, 7, 7, 7, 29, 31, 31, 31, 68, 68,
        68, 2, 2, 17, 17, 30, 30, 24, 24, 28, 28, 58, 58, 12, -13, -13, -31, -31, -29, -29,
        43, 43, 43, -31, -31, -3, -30, -30, -23, -23, -14, -24, -3, -3, -47, -47, -12, -27,
        -27, -44, -46, -26, 31, 29, -53, -65, 25, -6, -3, -7, -4, -4, -8, -4, 1, -3,
        -3, -6, -4, -47, -47, -47, -23, -23, -5, -7, -9, -7, -20, -13, -9, -9, -29, -23,
        1, 12, 12, 0, 0, 0, -6, 5, -6, -3, -3, -2, -4, -3, -3,
    };

    private ScarletVioletSaveReader() {}

    /** Maps a Scarlet/Violet internal species ID to its National Dex number. */
    public static int nationalSpecies(int internalSpecies) {
        // A number below 917 gives a negative index and comes back unchanged (900 gives -17). A
        // number at or past the end of the table also passes through.
        int unaligned = internalSpecies - FIRST_UNALIGNED_9;
        return unaligned < 0 || unaligned >= INTERNAL_TO_NATIONAL.length
            ? internalSpecies
            : internalSpecies + INTERNAL_TO_NATIONAL[unaligned];
    }

    /** Maps a National Dex number back to the Scarlet/Violet internal species ID. */
    public static int internalSpecies(int nationalSpecies) {
        // Bounded by NATIONAL_TO_INTERNAL's own length, which is checked separately from the
        // forward table's.
        int unaligned = nationalSpecies - FIRST_UNALIGNED_9;
        return unaligned < 0 || unaligned >= NATIONAL_TO_INTERNAL.length
            ? nationalSpecies
            : nationalSpecies + NATIONAL_TO_INTERNAL[unaligned];
    }

    public static List<RomPokemonRecord> readPartyAndBoxes(Path path, RomPokemonRecord.SourceGame game) throws IOException {
        return SwitchBoxReader.read(path, game);
    }

    /**
     * Box and slot are copied into the result as given, and the raw array is passed along as the
     * record's last argument.
     */
    static RomPokemonRecord toRecord(byte[] record, RomPokemonRecord.SourceGame game, int box, int slot) {
        int nationalSpecies = nationalSpecies(SwitchRecordCodec.u16(record, 0x08));
        int heldItem = SwitchRecordCodec.u16(record, 0x0A);
        int tid16 = SwitchRecordCodec.u16(record, 0x0C);
        int sid16 = SwitchRecordCodec.u16(record, 0x0E);
        long exp = SwitchRecordCodec.u32(record, 0x10);
        int ability = SwitchRecordCodec.u16(record, 0x14);
        long pid = SwitchRecordCodec.u32(record, 0x1C);
        // Each byte is masked with 0xFF so it reads as 0 to 255 instead of Java's signed -128 to
        // 127.
        int[] evs = {
            record[0x26] & 0xFF, record[0x27] & 0xFF, record[0x28] & 0xFF,
            record[0x29] & 0xFF, record[0x2A] & 0xFF, record[0x2B] & 0xFF,
        };
        int[] moves = {
            SwitchRecordCodec.u16(record, 0x72), SwitchRecordCodec.u16(record, 0x74),
            SwitchRecordCodec.u16(record, 0x76), SwitchRecordCodec.u16(record, 0x78),
        };
        int[] ivs = SwitchRecordCodec.unpackIVs(SwitchRecordCodec.u32(record, 0x8C));
        String nickname = SwitchRecordCodec.name(record, 0x58, 12);
        int originGame = record[0xCE] & 0xFF;
        String otName = SwitchRecordCodec.name(record, 0xF8, 12);
        int friendship = record[0x112] & 0xFF;
        int metLocation = SwitchRecordCodec.u16(record, 0x122);
        int ball = record[0x124] & 0xFF;
        // Split when the record is built: a byte of 0x85 gives 5 from & 0x7F and 1 from >>> 7 & 1.
        int metLevelAndGender = record[0x125] & 0xFF;
        // sid16 fills the upper 16 bits and tid16 the lower 16, so sid16 = 1 and tid16 = 2 give
        // 65538.
        long trainerId = ((long) sid16 << 16) | tid16;

        // exp is read as an unsigned 32-bit value but narrowed to int here. The literal -1, 0, new
        // int[6] and 0L fill fields that this method does not read from the record.
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL,
            nationalSpecies, -1, (int) exp, heldItem, friendship, ball, SwitchBoxReader.nature(record),
            moves, evs, ivs, nickname, otName,
            SwitchRecordCodec.shiny(pid, tid16, sid16), ability, pid, trainerId,
            box, slot, 0, metLocation, metLevelAndGender & 0x7F, originGame,
            (metLevelAndGender >>> 7) & 1, new int[6], 0L, record);
    }
}
