/*
 * Reads Legends: Arceus saves by handing the whole file to SwitchBoxReader along with the game
 * tag. toRecord turns one decrypted stored record into a RomPokemonRecord by reading fixed offsets
 * as little fields, then packing the trainer IDs and splitting the met byte.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Legends: Arceus save reading: the box block key and the field offsets of
 * a decrypted stored Pokémon record.
 */
public final class LegendsArceusSaveReader {
    private LegendsArceusSaveReader() {}

    public static final long BOX_BLOCK_KEY = 0x47E1CEABL;

    /**
     * The game tag is passed through unchanged, so each returned record carries the caller's game.
     */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path savePath, RomPokemonRecord.SourceGame game) throws IOException {
        return SwitchBoxReader.read(savePath, game);
    }

    static RomPokemonRecord toRecord(byte[] d, RomPokemonRecord.SourceGame game, int box, int slot) {
        int species = SwitchRecordCodec.u16(d, 0x08);
        int item = SwitchRecordCodec.u16(d, 0x0A);
        int tid16 = SwitchRecordCodec.u16(d, 0x0C);
        int sid16 = SwitchRecordCodec.u16(d, 0x0E);
        long experience = SwitchRecordCodec.u32(d, 0x10);
        int ability = SwitchRecordCodec.u16(d, 0x14);
        long pid = SwitchRecordCodec.u32(d, 0x1C);
        // Each EV is one byte; masking with 0xFF turns Java's signed byte into 0..255.
        int[] evs = { d[0x26] & 0xFF, d[0x27] & 0xFF, d[0x28] & 0xFF,
                d[0x29] & 0xFF, d[0x2A] & 0xFF, d[0x2B] & 0xFF };
        int[] moves = { SwitchRecordCodec.u16(d, 0x54), SwitchRecordCodec.u16(d, 0x56),
                SwitchRecordCodec.u16(d, 0x58), SwitchRecordCodec.u16(d, 0x5A) };
        // All six IVs share one 32-bit word at 0x94, which unpackIVs splits apart.
        int[] ivs = SwitchRecordCodec.unpackIVs(SwitchRecordCodec.u32(d, 0x94));
        String nickname = SwitchRecordCodec.name(d, 0x60, 12);
        int version = d[0xEE] & 0xFF;
        String otName = SwitchRecordCodec.name(d, 0x110, 12);
        int friendship = d[0x12A] & 0xFF;
        int metLocation = SwitchRecordCodec.u16(d, 0x13A);
        int ball = d[0x137] & 0xFF;
        // The low 7 bits hold the met level and bit 7 the flag, so 0x85 gives level 5 and flag 1.
        int metLevelAndGender = d[0x13D] & 0xFF;
        // The SID goes in the high 16 bits and the TID in the low 16, so sid 1 and tid 2 give
        // 65538.
        long otid = ((long) sid16 << 16) | tid16;
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL, species, -1, (int) experience, item, friendship, ball,
                SwitchBoxReader.nature(d), moves, evs, ivs, nickname, otName,
                SwitchRecordCodec.shiny(pid, tid16, sid16), ability, pid, otid, box, slot,
                0, metLocation, metLevelAndGender & 0x7F, version, metLevelAndGender >>> 7 & 1,
                new int[6], 0L, d);
    }
}
