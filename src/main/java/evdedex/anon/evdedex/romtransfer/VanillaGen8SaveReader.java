/*
 * Reads the PC boxes of a Gen 8 Switch save. The file is passed through SwishCrypto.unpad, and the
 * box block for BOX_BLOCK_KEY is taken from the result. readPartyAndBoxes then walks 32 boxes of
 * 30 fixed-size slots and decodes each slot with SwitchRecordCodec. toRecord turns each decoded
 * slot into a RomPokemonRecord by reading fixed offsets. Slots that do not decode are skipped.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class VanillaGen8SaveReader {
    private static final long BOX_BLOCK_KEY = 0x0D66012CL;
    /**
     * Each slot takes 0x158 bytes in the box block, but only its first STORED (0x148) bytes are
     * handed to the codec, along with BLOCK as the codec's block size.
     */
    private static final int SLOT_SIZE = 0x158;
    private static final int STORED = 0x148;
    private static final int BLOCK = 0x50;
    private static final int BOX_COUNT = 32;
    private static final int SLOTS_PER_BOX = 30;
    // Records with a species above this are rejected as corruption.
    private static final int MAX_SPECIES = 898;

    private VanillaGen8SaveReader() {
    }

    public static List<RomPokemonRecord> readPartyAndBoxes(Path path,
            RomPokemonRecord.SourceGame game) throws IOException {
        List<RomPokemonRecord> out = new ArrayList<>();
        byte[] raw = Files.readAllBytes(path);
        // A file under 0x10000 bytes yields an empty list without any decoding.
        if (raw.length < 0x10000) {
            return out;
        }
        byte[] boxes = SwishCrypto.block(SwishCrypto.unpad(raw), BOX_BLOCK_KEY);
        // A null block means SwishCrypto found no box data, so nothing is read.
        if (boxes == null) {
            return out;
        }
        for (int box = 0; box < BOX_COUNT; box++) {
            for (int slot = 0; slot < SLOTS_PER_BOX; slot++) {
                // Slots are laid out box-major, for example box index 1, slot 2 gives
                // (1*30+2)*0x158 = 32*344 = 11008.
                int off = (box * SLOTS_PER_BOX + slot) * SLOT_SIZE;
                if (off + STORED > boxes.length) {
                    // This leaves only the current box; every later box starts further on, so it
                    // breaks at once too.
                    break;
                }
                byte[] decoded = SwitchRecordCodec.decode(boxes, off, STORED, BLOCK, MAX_SPECIES);
                // A null result from the codec, such as a rejected species above MAX_SPECIES,
                // drops the slot.
                if (decoded != null) {
                    out.add(toRecord(decoded, game, box + 1, slot + 1));
                }
            }
        }
        return out;
    }

    static RomPokemonRecord toRecord(byte[] d,
            RomPokemonRecord.SourceGame game, int box, int slot) {
        int species = SwitchRecordCodec.u16(d, 0x08);
        int item = SwitchRecordCodec.u16(d, 0x0A);
        int tid16 = SwitchRecordCodec.u16(d, 0x0C);
        int sid16 = SwitchRecordCodec.u16(d, 0x0E);
        long experience = SwitchRecordCodec.u32(d, 0x10);
        int ability = SwitchRecordCodec.u16(d, 0x14);
        long pid = SwitchRecordCodec.u32(d, 0x1C);
        // Prefer the byte at 0x21; fall back to 0x20 when it is not a valid nature.
        int natureIdx = d[0x21] & 0xFF;
        // For example, 0x21 = 30 and 0x20 = 3 gives nature index 3; if both are above 24, Hardy is
        // used.
        if (natureIdx > 24) {
            natureIdx = d[0x20] & 0xFF;
        }
        String nature = natureIdx < 25 ? RadicalRedSaveReader.natureName(natureIdx) : "Hardy";
        int[] evs = {d[0x26] & 0xFF, d[0x27] & 0xFF, d[0x28] & 0xFF, d[0x29] & 0xFF, d[0x2A] & 0xFF, d[0x2B] & 0xFF};
        int[] moves = {
                SwitchRecordCodec.u16(d, 0x72), SwitchRecordCodec.u16(d, 0x74),
                SwitchRecordCodec.u16(d, 0x76), SwitchRecordCodec.u16(d, 0x78)
        };
        int[] ivs = SwitchRecordCodec.unpackIVs(SwitchRecordCodec.u32(d, 0x8C));
        String nickname = SwitchRecordCodec.name(d, 0x58, 12);
        int version = d[0xDE] & 0xFF;
        String otName = SwitchRecordCodec.name(d, 0xF8, 12);
        int friendship = d[0x112] & 0xFF;
        int metLocation = SwitchRecordCodec.u16(d, 0x122);
        int ball = d[0x124] & 0xFF;
        int metLevelAndGender = d[0x125] & 0xFF;
        int levelMet = metLevelAndGender & 0x7F;
        int otGender = (metLevelAndGender >>> 7) & 0x1;
        // SID is the high half and TID the low half, so sid16 0x1234 and tid16 0x5678 give
        // 0x12345678.
        long otid = ((long) sid16 << 16) | tid16;
        // Level is -1 because no level is read; Pokérus, contest stats and ribbons are zero, and
        // the whole decoded array is kept as the raw bytes.
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL, species, -1,
                (int) experience, item, friendship, ball, nature, moves, evs, ivs, nickname, otName,
                SwitchRecordCodec.shiny(pid, tid16, sid16),
                ability, pid, otid, box, slot, 0, metLocation, levelMet, version, otGender, new int[6], 0L, d);
    }
}
