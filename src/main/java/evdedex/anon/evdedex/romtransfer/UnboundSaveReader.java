/*
 * Reads a CFRU save file and turns each occupied 58-byte box slot into a RomPokemonRecord.
 * readPartyAndBoxes first has pcBuffer join eight section payloads, picked from the layout's
 * newest generation or, when that generation lacks any of its 14 sections, from activeSections'
 * highest counters. It then walks boxes 1-18 through logicalOffset and decode. Box 19, read from
 * the layout's full buffer, and boxes 20-25, read through HackBoxStorage, are added only when the
 * newest generation is complete. decode returns null for slots whose species or experience is out
 * of range, and those slots are skipped.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads Pokémon out of a Pokémon Unbound (CFRU) save, stored as 58-byte box records. */
public final class UnboundSaveReader {
    static final int RECORD_SIZE = 58;
    static final int BOX_COUNT = 18;
    static final int SLOTS_PER_BOX = 30;
    static final int PAYLOAD_START = 4;
    /**
     * Eight payloads of 4080 bytes give 32640 bytes; box 18 slot 30 ends at 4 + 540 * 58 = 31324,
     * inside it, while box 19 slot 30 would end at 33064, past it.
     */
    static final int PAYLOAD_SIZE = 4080;

    private UnboundSaveReader() {}

    public static List<RomPokemonRecord> readPartyAndBoxes(Path savePath) throws IOException {
        byte[] save = Files.readAllBytes(savePath);
        byte[] pc = pcBuffer(save);
        // A missing PC section yields an empty list rather than a partial one.
        if (pc == null) return List.of();
        List<RomPokemonRecord> out = new ArrayList<>();
        // Boxes 1-18 lie inside the eight PC sections.
        for (int box = 1; box <= BOX_COUNT; box++) {
            for (int slot = 1; slot <= SLOTS_PER_BOX; slot++) {
                RomPokemonRecord rec = decode(pc, logicalOffset(box, slot), box, slot);
                if (rec != null) out.add(rec);
            }
        }
        // Box 19 runs past the eight PC sections, so it is read from the layout's full buffer;
        // only a complete newest generation has one.
        Map<Integer, Integer> active = Gen3SaveLayout.CFRU_UNBOUND.newestGeneration(save);
        // A size of 14 means every section id 0-13 was found in one generation.
        if (active.size() == 14) {
            byte[] full = Gen3SaveLayout.CFRU_UNBOUND.pcBuffer(save, active);
            for (int slot = 1; slot <= SLOTS_PER_BOX; slot++) {
                // Box 19 continues the same numbering after the 540 slots of boxes 1-18, so slot 1
                // sits at 4 + 540 * 58 = 31324.
                int offset = PAYLOAD_START + (BOX_COUNT * SLOTS_PER_BOX + slot - 1) * RECORD_SIZE;
                RomPokemonRecord rec = decode(full, offset, BOX_COUNT + 1, slot);
                if (rec != null) out.add(rec);
            }
            // Boxes 20-25 are stored outside the section buffer.
            for (int box = BOX_COUNT + 2; box <= BOX_COUNT + 7; box++) {
                for (int slot = 1; slot <= SLOTS_PER_BOX; slot++) {
                    byte[] rec = HackBoxStorage.CfruExtraBoxes.read(save, active, box, slot);
                    RomPokemonRecord decoded = rec == null ? null : decode(rec, 0, box, slot);
                    if (decoded != null) out.add(decoded);
                }
            }
        }
        return out;
    }

    /** Joins PC sections 5-12 of the newest complete generation, falling back to the
     * highest-counter copy of each section; null when a section is missing. */
    static byte[] pcBuffer(byte[] save) {
        Map<Integer, Integer> active = Gen3SaveLayout.CFRU_UNBOUND.newestGeneration(save);
        // Without a complete generation, each section's copy is chosen on its own by save counter.
        if (active.size() != 14) active = activeSections(save);
        byte[] pc = new byte[8 * PAYLOAD_SIZE];
        for (int id = 5; id <= 12; id++) {
            Integer base = active.get(id);
            if (base == null) return null;
            // Section 5 lands at offset 0, section 6 at 4080 and so on, so the buffer reads as one
            // continuous payload.
            System.arraycopy(save, base, pc, (id - 5) * PAYLOAD_SIZE, PAYLOAD_SIZE);
        }
        return pc;
    }

    static int logicalOffset(int box, int slot) {
        // Positions outside boxes 1-18 and slots 1-30 give -1.
        if (box < 1 || box > BOX_COUNT || slot < 1 || slot > SLOTS_PER_BOX) return -1;
        // Example: box 2, slot 1 gives 4 + 30 * 58 = 1744.
        return PAYLOAD_START + (((box - 1) * SLOTS_PER_BOX) + slot - 1) * RECORD_SIZE;
    }

    static Map<Integer, Integer> activeSections(byte[] save) {
        Map<Integer, Long> bestCounter = new HashMap<>();
        Map<Integer, Integer> bestOffset = new HashMap<>();
        // The file is read as 4096-byte sectors, each with a 16-bit section id at 4084 and a
        // 32-bit counter at 4092; ids above 13 are ignored.
        for (int offset = 0; offset + 4096 <= save.length; offset += 4096) {
            int id = u16(save, offset + 4084);
            long counter = u32(save, offset + 4092);
            if (id < 0 || id > 13) continue;
            // The counter is compared as unsigned; on a tie the earlier sector is kept.
            if (!bestCounter.containsKey(id) || Long.compareUnsigned(counter, bestCounter.get(id)) > 0) {
                bestCounter.put(id, counter);
                bestOffset.put(id, offset);
            }
        }
        return bestOffset;
    }

    private static RomPokemonRecord decode(byte[] data, int offset, int box, int slot) {
        int species = u16(data, offset + 28);
        long experience = u32(data, offset + 32);
        // These bounds are how an empty or unused slot is told apart from a real one.
        if (species <= 0 || species > 2500 || experience <= 0 || experience > 2_000_000L) return null;
        long pid = u32(data, offset);
        long otid = u32(data, offset + 4);
        long attacks = 0;
        // Bytes 39-43 are read little-endian into one 40-bit value.
        for (int i = 0; i < 5; i++) {
            attacks |= ((long) data[offset + 39 + i] & 0xFF) << (8 * i);
        }
        int[] moves = new int[4];
        for (int i = 0; i < 4; i++) {
            // Move i occupies bits 10i to 10i+9, for example move 2 is bits 20-29.
            moves[i] = (int) ((attacks >>> (10 * i)) & 0x3FF);
        }
        int[] evs = new int[6];
        for (int i = 0; i < 6; i++) evs[i] = data[offset + 44 + i] & 0xFF;
        long ivWord = u32(data, offset + 54);
        int[] ivs = new int[6];
        // Each IV is 5 bits from bit 0 up, covering bits 0-29; bit 31 is read separately by
        // cfruAbility.
        for (int i = 0; i < 6; i++) ivs[i] = (int) ((ivWord >>> (5 * i)) & 31);
        // The 16-bit word is split below into bits 0-6, bits 7-10 and bit 15.
        int metInfo = u16(data, offset + 52);
        // The nature comes from pid % 25, the unknown fields are filled with -1 or 0, and the raw
        // 58 bytes are kept so a later encode can patch them.
        return new RomPokemonRecord(RomPokemonRecord.SourceGame.UNBOUND, RomPokemonRecord.Completeness.FULL,
                species, -1, (int) experience, u16(data, offset + 30), data[offset + 37] & 0xFF,
                cfruBallToIndex(data[offset + 38] & 0xFF), RadicalRedSaveReader.natureName((int) (pid % 25)),
                moves, evs, ivs, RadicalRedSaveReader.decodeGen3Text(data, offset + 8, 10),
                RadicalRedSaveReader.decodeGen3Text(data, offset + 20, 7),
                RadicalRedSaveReader.isShinyGen6Plus(pid, otid), cfruAbility(pid, ivWord),
                pid, otid, box, slot, data[offset + 50] & 0xFF, data[offset + 51] & 0xFF,
                metInfo & 0x7F, (metInfo >>> 7) & 0xF, (metInfo >>> 15) & 1,
                new int[] {-1, -1, -1, -1, -1, -1}, 0L,
                Arrays.copyOfRange(data, offset, offset + RECORD_SIZE));
    }

    /** Bit 31 of the IV word marks the hidden ability; otherwise the personality's low bit
     * picks the ability slot. */
    static int cfruAbility(long pid, long ivWord) {
        if (((ivWord >>> 31) & 1L) != 0L) return CFRU_HIDDEN_ABILITY;
        return (int) (pid & 1L);
    }

    /** Maps a CFRU ball byte to the shared ball index; 25 and 26 are swapped. */
    static int cfruBallToIndex(int cfru) {
        // Example: CFRU byte 0 maps to index 1 and byte 15 to 16; byte 16 and anything above 26
        // give -1.
        if (cfru >= 0 && cfru <= 15) return cfru + 1;
        if (cfru >= 17 && cfru <= 24) return cfru;
        if (cfru == 25) return 26;
        if (cfru == 26) return 25;
        return -1;
    }

    static int indexToCfruBall(int index) {
        // Inverse of cfruBallToIndex, so index 16 maps back to byte 15.
        if (index >= 1 && index <= 16) return index - 1;
        if (index >= 17 && index <= 24) return index;
        if (index == 26) return 25;
        if (index == 25) return 26;
        return -1;
    }

    /** Ability slot reported for the hidden ability. */
    public static final int CFRU_HIDDEN_ABILITY = 2;

    static int u16(byte[] data, int offset) {
        // Little-endian, as are all multi-byte fields in these records.
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
    }

    static long u32(byte[] data, int offset) {
        return data[offset] & 0xFFL | (data[offset + 1] & 0xFFL) << 8 | (data[offset + 2] & 0xFFL) << 16
                | (data[offset + 3] & 0xFFL) << 24;
    }
}
