package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Map;

/**
 * Gen III save-block layouts: the vanilla one, and the CFRU one under
 * either the vanilla footer signature or Unbound's own signature.
 */
enum Gen3SaveLayout {
    /** Vanilla PC geometry. */
    VANILLA(0x0801_2025,
            new int[]{3884, 3968, 3968, 3968, 3968, 3968, 3968,
                    3968, 3968, 3968, 3968, 3968, 3968, 2000},
            3968, 2000),
    /** CFRU geometry under the vanilla footer signature. */
    CFRU(0x0801_2025, cfruLengths(), 3968 + 112, 2000 - 896),
    /** CFRU geometry under Unbound's footer signature. */
    CFRU_UNBOUND(0x0112_1999, cfruLengths(), 3968 + 112,
            2000 - 896);

    static final int SECTOR_SIZE = 4096;
    static final int PC_SIZE = 33_744;
    /**
     * These offsets are within each 4096-byte sector.
     */
    static final int FOOTER_ID = 4084;
    static final int FOOTER_CHECKSUM = 4086;
    static final int FOOTER_SIGNATURE = 4088;
    static final int FOOTER_SAVE_INDEX = 4092;

    /** Legacy compatibility constant only. */
    static final int LEGACY_UNBOUND_WRITER_LENGTH = FOOTER_ID;

    final long signature;
    private final int[] checksumLength;
    final int pcChunk;
    final int pcLastChunk;

    /**
     * The array is kept as passed; cfruLengths returns a fresh array on every call, so CFRU and
     * CFRU_UNBOUND do not share one.
     */
    Gen3SaveLayout(long signature, int[] checksumLength,
            int pcChunk, int pcLastChunk) {
        this.signature = signature;
        this.checksumLength = checksumLength;
        this.pcChunk = pcChunk;
        this.pcLastChunk = pcLastChunk;
    }

    private static int[] cfruLengths() {
        return new int[]{3876, 4080, 4080, 4080, 3480, 4080, 4080,
                4080, 4080, 4080, 4080, 4080, 4080, 1104};
    }

    /** Bytes included in the checksum of the given section (0..13). */
    int checksumLength(int sectionId) {
        return checksumLength[sectionId];
    }

    /** Start of the logical PC buffer fragment carried by section `id`.
     * Sections 5..12 are full pcChunk-byte entries and section 13 is the
     * shorter tail. This is intentionally not the checksum length. */
    int pcLogicalStart(int id) {
        // Valid only for ids 5..13. With pcChunk 3968, id 7 starts at 7936; under CFRU, with 4080,
        // it starts at 8160.
        return (id - 5) * pcChunk;
    }

    /** Number of PC bytes present in section `id`'s file body. */
    int pcSectionLength(int id) {
        return id == 13 ? pcLastChunk : pcChunk;
    }

    int sectionChecksum(byte[] b, int sectorBase, int sectionId) {
        return checksum(b, sectorBase, checksumLength[sectionId]);
    }

    static int checksum(byte[] b, int sectorBase,
            int length) {
        long sum = 0;
        // The length must be a multiple of 4 to stay inside the section; every length in the
        // tables is.
        for (int i = 0; i < length; i += 4) {
            sum = (sum + u32(b, sectorBase + i)) & 0xffff_ffffL;
        }
        // + binds tighter than &, so this is ((sum >>> 16) + sum) & 0xffff, which folds the high
        // half into the low half.
        return (int) ((sum >>> 16) + sum & 0xffff);
    }

    boolean sectorValid(byte[] b, int base) {
        int id = u16(b, base + FOOTER_ID);
        // The id is bounded before it indexes checksumLength.
        return id < 14
                && u16(b, base + FOOTER_CHECKSUM)
                == sectionChecksum(b, base, id);
    }

    /** The active generation's sections — the newest save index whose
     * set of 14 sections is complete. Empty when there is none. */
    Map<Integer, Integer> newestGeneration(byte[] bytes) {
        Map<Long, Map<Integer, Integer>> gens = new HashMap<>();
        // At most 28 sectors are scanned; a shorter file scans only its whole sectors.
        int sectors = Math.min(bytes.length / SECTOR_SIZE, 28);
        for (int p = 0; p < sectors; p++) {
            int o = p * SECTOR_SIZE;
            if (u32(bytes, o + FOOTER_SIGNATURE) != signature) {
                continue;
            }
            int id = u16(bytes, o + FOOTER_ID);
            if (id >= 14) {
                continue;
            }
            Map<Integer, Integer> g = gens.computeIfAbsent(
                    u32(bytes, o + FOOTER_SAVE_INDEX),
                    k -> new HashMap<>());
            if (g.put(id, o) != null) {
                g.clear(); // duplicate section IDs: conflicting rotations
            }
        }
        long newest = -1;
        Map<Integer, Integer> selected = null;
        for (Map.Entry<Long, Map<Integer, Integer>> e
                : gens.entrySet()) {
            if (e.getValue().size() == 14
                    && (selected == null || Long.compareUnsigned(
                            (long) e.getKey(), newest) > 0)) {
                newest = e.getKey();
                selected = e.getValue();
            }
        }
        // A copy is returned, so callers may change the map freely.
        return selected == null ? Map.of() : new HashMap<>(selected);
    }

    boolean newestGenerationValid(byte[] bytes) {
        Map<Integer, Integer> g = newestGeneration(bytes);
        if (g.size() != 14) {
            return false;
        }
        for (int base : g.values()) {
            if (!sectorValid(bytes, base)) {
                return false;
            }
        }
        // No other signature-bearing sector may be newer than the
        // chosen set; save indexes compare unsigned.
        long chosen = u32(bytes,
                g.get(0) + FOOTER_SAVE_INDEX);
        int sectors = Math.min(
                bytes.length / SECTOR_SIZE, 28);
        for (int p = 0; p < sectors; p++) {
            int o = p * SECTOR_SIZE;
            // Even an incomplete or checksum-failing sector with a higher index makes the chosen
            // set invalid.
            if (u32(bytes, o + FOOTER_SIGNATURE) == signature
                    && u16(bytes, o + FOOTER_ID) < 14
                    && Long.compareUnsigned(u32(bytes,
                                    o + FOOTER_SAVE_INDEX), chosen) > 0) {
                return false;
            }
        }
        return true;
    }

    /** Every active section is CFRU-valid and at least one of them
     * fails vanilla validation. */
    static boolean provenCfru(byte[] bytes) {
        // CFRU and VANILLA share a signature, so the generation picked here is the same under
        // either layout; only the checksum lengths differ.
        Map<Integer, Integer> g = CFRU.newestGeneration(bytes);
        if (g.size() != 14) {
            return false;
        }
        boolean discriminating = false;
        for (int base : g.values()) {
            if (!CFRU.sectorValid(bytes, base)) {
                return false;
            }
            if (!VANILLA.sectorValid(bytes, base)) {
                discriminating = true;
            }
        }
        return discriminating;
    }

    /** Every active section is CFRU-valid or vanilla-valid, and at least
     * one is valid only under the vanilla checksum lengths. */
    static boolean rechecksummedByOldWriter(
            byte[] bytes) {
        Map<Integer, Integer> g = CFRU.newestGeneration(bytes);
        if (g.size() != 14) {
            return false;
        }
        boolean mark = false;
        for (int base : g.values()) {
            boolean cfru = CFRU.sectorValid(bytes, base);
            if (!cfru && !VANILLA.sectorValid(bytes, base)) {
                return false;
            }
            if (!cfru) {
                mark = true;
            }
        }
        return mark;
    }

    /** A save that {@link #rechecksummedByOldWriter} matches, whose
     * vanilla-read PC buffer has the flat box layout and whose CFRU-read
     * PC buffer holds more flat records than the vanilla-read one. */
    static boolean repairableCfru(byte[] bytes) {
        if (!rechecksummedByOldWriter(bytes)) {
            return false;
        }
        Map<Integer, Integer> g = CFRU.newestGeneration(bytes);
        byte[] oldPc = VANILLA.pcBuffer(bytes, g);
        if (RadicalRedSaveReader.detectBoxLayout(oldPc, 19)
                != RadicalRedSaveReader.FLAT_58) {
            return false;
        }
        return RadicalRedSaveReader.flatRecordCount(
                CFRU.pcBuffer(bytes, g), 19)
                > RadicalRedSaveReader.flatRecordCount(oldPc, 19);
    }

    /** Gaia and Unbound always use the CFRU geometry; Radical Red uses it
     * only when the save proves or repairs to it; all else is vanilla. */
    static Gen3SaveLayout forGame(
            RomPokemonRecord.SourceGame game, byte[] bytes) {
        if (game == RomPokemonRecord.SourceGame.GAIA) {
            return CFRU;
        }
        if (game == RomPokemonRecord.SourceGame.UNBOUND) {
            return CFRU_UNBOUND;
        }
        if (game == RomPokemonRecord.SourceGame.RADICAL_RED) {
            // A save that neither proves nor repairs to CFRU stays VANILLA.
            return !provenCfru(bytes)
                    && !repairableCfru(bytes)
                    ? VANILLA : CFRU;
        }
        return VANILLA;
    }

    /** Active generation's PC buffer: 8 full chunks plus the
     * pcLastChunk-byte tail. */
    byte[] pcBuffer(byte[] bytes,
            Map<Integer, Integer> sections) {
        // Both geometries give 33,744 bytes, which equals PC_SIZE: 8 × 3968 + 2000 and 8 × 4080 +
        // 1104.
        byte[] pc = new byte[8 * pcChunk + pcLastChunk];
        for (int id = 5; id <= 13; id++) {
            // sections must contain every id from 5 to 13; a missing id fails when it is unboxed.
            System.arraycopy(bytes, sections.get(id),
                    pc, pcLogicalStart(id),
                    pcSectionLength(id));
        }
        return pc;
    }

    static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    static long u32(byte[] b, int o) {
        return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8)
                | ((b[o + 2] & 0xffL) << 16)
                | ((b[o + 3] & 0xffL) << 24);
    }
}
