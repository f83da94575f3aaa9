package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the party and PC boxes of a vanilla GBA save (`.sav`), decoding each stored Pokemon.
 *
 * The 100-byte party record and the 80-byte PC BoxPokemon record share their first 80 bytes;
 * {@code partyBase} gives where the party data starts in section 1 for each game.
 *
 * The PC buffer is rebuilt by concatenating sections 5-12 (3968 bytes each) and the first
 * 2000 bytes of section 13.
 *
 * The decryption key is pid ^ otid, and the four decrypted G/A/E/M blocks are 12 bytes each,
 * ordered by pid % 24.
 */
public final class VanillaGen3SaveReader {
    private static final int SECTION_SIGNATURE = 0x08012025;
    private static final int PARTY_RECORD_SIZE = 100;
    private static final int BOX_RECORD_SIZE = 80;
    private static final int SLOTS_PER_BOX = 30;
    private static final int BOX_STRIDE = 2400;

    // Index pid % 24 gives the stored order of the four decrypted blocks G/A/E/M.
    static final String[][] PERM_TABLE = buildPermTable();

    // Block offsets in canonical G/A/E/M order.
    static final Map<String, Integer> CANONICAL_BLOCK_OFFSET = new HashMap<>();
    static {
        CANONICAL_BLOCK_OFFSET.put("G", 0);
        CANONICAL_BLOCK_OFFSET.put("A", 12);
        CANONICAL_BLOCK_OFFSET.put("E", 24);
        CANONICAL_BLOCK_OFFSET.put("M", 36);
    }

    private VanillaGen3SaveReader() {
    }

    /** The party data offset within section 1, per game. */
    static int partyOffsetFor(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case RUBY, SAPPHIRE, EMERALD, SNAKEWOOD -> 0x238;
            default -> 0x38;
        };
    }

    /** Reads a vanilla Gen 3 save: the party (at {@link #partyOffsetFor}) plus
     * every occupied slot in the first {@code boxCount} PC boxes. */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path savePath, int boxCount,
            RomPokemonRecord.SourceGame game) throws IOException {
        byte[] bytes = Files.readAllBytes(savePath);
        Map<Integer, Integer> sections = RadicalRedSaveReader.findSections(bytes);
        // Without section 1 or any of the PC sections, the result is an empty list rather than an
        // error.
        if (!sections.containsKey(1) || !RadicalRedSaveReader.hasAllPcSections(sections)) {
            return new ArrayList<>();
        }

        int sec1 = sections.get(1);
        int partyBase = partyOffsetFor(game);

        List<RomPokemonRecord> results = new ArrayList<>();

        // The party count byte sits 4 bytes before the party data. It is capped at 6 so a corrupt
        // count cannot read past six slots.
        int partyCount = Math.min(6, bytes[sec1 + partyBase - 4] & 0xFF);
        for (int slot = 0; slot < partyCount; slot++) {
            int off = sec1 + partyBase + slot * PARTY_RECORD_SIZE;
            RomPokemonRecord rec = decodeRecord(bytes, off, 0, slot + 1, game, true);
            if (rec != null) {
                results.add(rec);
            }
        }

        // The PC buffer is 8 × 3968 + 2000 = 33744 bytes: sections 5-12 in order, then the first
        // 2000 bytes of section 13.
        byte[] pcBuf = new byte[33744];
        int pos = 0;
        for (int id = 5; id <= 12; id++) {
            System.arraycopy(bytes, sections.get(id), pcBuf, pos, 3968);
            pos += 3968;
        }
        System.arraycopy(bytes, sections.get(13), pcBuf, pos, 2000);

        for (int box = 1; box <= boxCount; box++) {
            for (int slot = 0; slot < SLOTS_PER_BOX; slot++) {
                // Records follow the 4 bytes at the start of the PC buffer, with 2400 = 30 × 80
                // bytes per box. For example, box 2 slot 3 is at 4 + 2400 + 2 × 80 = 2564. Slots
                // that would run past the buffer are skipped, so a boxCount larger than the buffer
                // holds adds no records.
                int off = 4 + (box - 1) * BOX_STRIDE + slot * BOX_RECORD_SIZE;
                if (off + BOX_RECORD_SIZE > pcBuf.length) {
                    continue;
                }
                RomPokemonRecord rec = decodeRecord(pcBuf, off, box, slot + 1, game, false);
                if (rec != null) {
                    results.add(rec);
                }
            }
        }

        return results;
    }

    /**
     * Decodes one 80-byte (BoxPokemon) or 100-byte (Pokemon, same first 80 bytes) record.
     * Returns null for empty slots (pid == otid == 0), checksum failures, out-of-range
     * species and, for party records, out-of-range levels.
     */
    static RomPokemonRecord decodeRecord(byte[] d, int off, int box, int slot,
            RomPokemonRecord.SourceGame game, boolean hasLevel) {
        long pid = u32(d, off);
        long otid = u32(d, off + 4);
        if (pid == 0 && otid == 0) {
            return null;
        }

        String nickname = RadicalRedSaveReader.decodeGen3Text(d, off + 8, 10);
        String otName = RadicalRedSaveReader.decodeGen3Text(d, off + 20, 7);
        int language = d[off + 18] & 0xFF;
        // Records whose language byte is 1 have their names decoded again with UpwardText.
        if (language == 1) {
            nickname = UpwardText.decodeGen3(d, off + 8, 10, 1);
            otName = UpwardText.decodeGen3(d, off + 20, 7, 1);
        }
        int checksum = u16(d, off + 28);

        // Each of the 12 little-endian words of the 48-byte data area at off + 32 is XORed with
        // the same key.
        long key = pid ^ otid;
        byte[] plain48 = new byte[48];
        for (int w = 0; w < 12; w++) {
            long word = u32(d, off + 32 + w * 4) ^ key;
            putU32(plain48, w * 4, word);
        }

        int calcChecksum = 0;
        // The checksum is the 16-bit wrapping sum of the 24 decrypted little-endian halfwords. It
        // is compared with the stored value at off + 28, and a mismatch drops the record.
        for (int w = 0; w < 24; w++) {
            calcChecksum = (calcChecksum + u16(plain48, w * 2)) & 0xFFFF;
        }
        if (calcChecksum != checksum) {
            return null;
        }

        // pid is an unsigned 32-bit value held in a long, so pid % 24 is always 0-23. For example,
        // pid 25 gives index 1, "GAME": G at 0, A at 12, M at 24 and E at 36.
        String[] order = PERM_TABLE[(int) (pid % 24)];
        Map<String, Integer> physicalOffset = new HashMap<>();
        for (int k = 0; k < 4; k++) {
            physicalOffset.put(order[k], k * 12);
        }

        int gPhys = physicalOffset.get("G");
        int aPhys = physicalOffset.get("A");
        int ePhys = physicalOffset.get("E");
        int mPhys = physicalOffset.get("M");

        int species = u16(plain48, gPhys);
        if (species <= 0 || species > 2000) {
            return null;
        }

        int item = u16(plain48, gPhys + 2);
        long exp = u32(plain48, gPhys + 4);
        int friendship = plain48[gPhys + 9] & 0xFF;

        int[] moves = {
                u16(plain48, aPhys), u16(plain48, aPhys + 2),
                u16(plain48, aPhys + 4), u16(plain48, aPhys + 6)
        };

        int[] evs = new int[6];
        int[] contestStats = new int[6];
        for (int i = 0; i < 6; i++) {
            evs[i] = plain48[ePhys + i] & 0xFF;
        }
        for (int i = 0; i < 6; i++) {
            contestStats[i] = plain48[ePhys + 6 + i] & 0xFF;
        }

        int pokerus = plain48[mPhys] & 0xFF;
        int metLocationRaw = plain48[mPhys + 1] & 0xFF;
        int originInfo = u16(plain48, mPhys + 2);
        int levelMet = originInfo & 0x7F;
        // Clover packs game of origin and ball into different bits of originInfo.
        boolean clover = game == RomPokemonRecord.SourceGame.CLOVER;
        // The vanilla layout uses a 4-bit game in bits 7-10 and a 4-bit ball in bits 11-14. In
        // both layouts, bit 15 is the OT gender.
        int gameOfOriginRaw = clover ? cloverGameOfOrigin(originInfo) : (originInfo >>> 7) & 0xF;
        int ball = clover ? cloverBallIndex(originInfo) : (originInfo >>> 11) & 0xF;
        int otGender = (originInfo >>> 15) & 0x1;

        long ivWord = u32(plain48, mPhys + 4);
        int[] ivs = unpackIVs(ivWord);

        long ribbonsRaw = u32(plain48, mPhys + 8);

        int level = -1;
        if (hasLevel) {
            // The level byte exists only in the 100-byte party record, so box records keep level
            // -1.
            level = d[off + 84] & 0xFF;
            // A party slot whose stored level byte is out of [1, 100] is an invalid record.
            if (level < 1 || level > 100) {
                return null;
            }
        }

        String nature = RadicalRedSaveReader.natureName((int) (pid % 25));
        boolean shiny = RadicalRedSaveReader.isShiny(pid, otid);

        // Only the shared first 80 bytes are kept, even for 100-byte party records.
        byte[] rawRecordBytes = Arrays.copyOfRange(d, off, off + BOX_RECORD_SIZE);

        // Bit 31 of the IV word is passed separately; unpackIVs reads only bits 0-29.
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL, species, level, (int) exp, item,
                friendship, ball, nature, moves, evs, ivs, nickname, otName, shiny, (int) ((ivWord >>> 31) & 1),
                pid, otid, box, slot, pokerus, metLocationRaw, levelMet, gameOfOriginRaw, otGender, contestStats,
                ribbonsRaw, rawRecordBytes);
    }

    /** Clover's 5-bit ball index, stored in bits 10-14 of {@code originInfo}. */
    static int cloverBallIndex(int originInfo) {
        return (originInfo >>> 10) & 0x1F;
    }

    /** Clover's 3-bit game of origin, stored in bits 7-9 of {@code originInfo}. */
    static int cloverGameOfOrigin(int originInfo) {
        return (originInfo >>> 7) & 0x7;
    }

    /** Gen 3 encodes six 5-bit IVs directly in the low 30 bits of the stored word. */
    private static int[] unpackIVs(long ivWord) {
        return new int[] {
                (int) (ivWord & 0x1F),
                (int) ((ivWord >>> 5) & 0x1F),
                (int) ((ivWord >>> 10) & 0x1F),
                (int) ((ivWord >>> 15) & 0x1F),
                (int) ((ivWord >>> 20) & 0x1F),
                (int) ((ivWord >>> 25) & 0x1F)
        };
    }

    /** The 24 orderings of the G/A/E/M blocks, split into single-letter entries. */
    private static String[][] buildPermTable() {
        String[] letters = {
                "GAEM", "GAME", "GEAM", "GEMA", "GMAE", "GMEA",
                "AGEM", "AGME", "AEGM", "AEMG", "AMGE", "AMEG",
                "EGAM", "EGMA", "EAGM", "EAMG", "EMGA", "EMAG",
                "MGAE", "MGEA", "MAGE", "MAEG", "MEGA", "MEAG"
        };
        String[][] table = new String[24][4];
        for (int i = 0; i < 24; i++) {
            for (int k = 0; k < 4; k++) {
                table[i][k] = String.valueOf(letters[i].charAt(k));
            }
        }
        return table;
    }

    /**
     * Reads a little-endian value into a long, so values above 0x7FFFFFFF stay positive.
     */
    private static long u32(byte[] d, int off) {
        return (d[off] & 0xFFL)
                | ((d[off + 1] & 0xFFL) << 8)
                | ((d[off + 2] & 0xFFL) << 16)
                | ((d[off + 3] & 0xFFL) << 24);
    }

    private static int u16(byte[] d, int off) {
        return (d[off] & 0xFF) | ((d[off + 1] & 0xFF) << 8);
    }

    private static void putU32(byte[] d, int off, long v) {
        d[off] = (byte) (v & 0xFF);
        d[off + 1] = (byte) ((v >>> 8) & 0xFF);
        d[off + 2] = (byte) ((v >>> 16) & 0xFF);
        d[off + 3] = (byte) ((v >>> 24) & 0xFF);
    }
}
