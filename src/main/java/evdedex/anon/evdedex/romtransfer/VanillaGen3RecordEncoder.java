package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes {@link RomPokemonRecord} fields into a vanilla Gen&nbsp;3 PC box record
 * (80 bytes: a 32-byte cleartext header + 48 bytes of shuffled, encrypted substructures).
 * The block order comes from {@link VanillaGen3SaveReader#PERM_TABLE}, the same table the
 * reader uses.
 */
public final class VanillaGen3RecordEncoder {

    /** PC box-slot record size (cleartext header + encrypted block data). */
    private static final int BOX_RECORD_SIZE = 80;

    private VanillaGen3RecordEncoder() {}

    /**
     * Encodes a {@link RomPokemonRecord} into an 80-byte vanilla Gen&nbsp;3 box-slot
     * record (cleartext header + xor-encrypted 48-byte shuffled block data).
     */
    public static byte[] encodeBoxRecord(RomPokemonRecord r) {
        // Header bytes that are not written below stay zero.
        byte[] b = new byte[BOX_RECORD_SIZE];

        // === Cleartext header ===
        putU32(b, 0x00, r.pid);
        putU32(b, 0x04, r.otid);
        // The nickname field is 10 bytes and the OT name field is 7 bytes. Both are fixed width,
        // as produced by encodeGen3Text.
        byte[] nick = RadicalRedSaveReader.encodeGen3Text(r.nickname, 10);
        System.arraycopy(nick, 0, b, 0x08, 10);
        byte[] ot = RadicalRedSaveReader.encodeGen3Text(r.otName, 7);
        System.arraycopy(ot, 0, b, 0x14, 7);

        // === Canonical (unshuffled, unencrypted) G/A/E/M layout ===
        byte[] canonical = new byte[48];
        int gOff = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("G").intValue();
        int aOff = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("A").intValue();
        int eOff = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("E").intValue();
        int mOff = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("M").intValue();

        // G substructure — species, held item, experience, PP bonuses, friendship.
        putU16(canonical, gOff + 0x00, r.rawSpeciesIndex);
        putU16(canonical, gOff + 0x02, r.heldItemIndex);
        putU32(canonical, gOff + 0x04, r.experience);
        // PP Ups are written as zero, so the base PP stored in the A block below is already the
        // maximum.
        canonical[gOff + 0x08] = 0x00; // PP bonuses — not preserved
        canonical[gOff + 0x09] = (byte) clamp(r.friendship, 0, 0xFF);

        // A substructure — 4 move u16s + per-move PP u8s; each PP is set to the move's base PP.
        for (int i = 0; i < 4; i++) {
            int moveIdx = safeMove(r.moveIndices, i);
            putU16(canonical, aOff + i * 2, moveIdx);
            // An unmapped index gives 0 PP. A move the registry cannot resolve gives 1.
            canonical[aOff + 8 + i] = (byte) clamp(realBasePp(moveIdx), 0, 0xFF);
        }
        // E substructure — [0..5] = EV bytes, [6..11] = contest stat bytes.
        for (int i = 0; i < 6; i++) {
            // Out-of-range values are clamped, not wrapped: an EV of 300 becomes 255 and -5
            // becomes 0.
            canonical[eOff + i] = (byte) clamp(r.evs[i], 0, 0xFF);
        }
        for (int i = 0; i < 6; i++) {
            canonical[eOff + 6 + i] = (byte) clamp(r.contestStats[i], 0, 0xFF);
        }
        // M substructure:
        // - M[0]  Pokerus u8 + MetLocation u8
        // - M[2]  origin info (level met, game of origin, ball, OT gender)
        // - M[4]  IVs (30 bits @ 5/axis) + ability bit 31
        // - M[8]  Ribbons
        canonical[mOff + 0x00] = (byte) clamp(r.pokerus, 0, 0xFF);
        canonical[mOff + 0x01] = (byte) clamp(r.metLocationRaw, 0, 0xFF);
        int originInfo;
        // The two layouts split bits 7..14 differently. A ball of 20 survives in the 5-bit Clover
        // field but is clamped to 15 in the 4-bit vanilla field. Game of origin is capped at 7 for
        // Clover and 15 otherwise.
        if (r.sourceGame == RomPokemonRecord.SourceGame.CLOVER) {
            // Clover layout: bits 0..6 level met, bits 7..9 game of origin,
            // bits 10..14 ball, bit 15 OT gender.
            originInfo = (clamp(r.levelMet, 0, 0x7F) & 0x7F)
                    | ((clamp(r.gameOfOriginRaw, 0, 7) & 0x7) << 7)
                    | ((clamp(r.ballIndex, 0, 25) & 0x1F) << 10)
                    | ((clamp(r.otGender, 0, 1) & 1) << 15);
        } else {
            // Vanilla layout:
            //   bits 0..6  = LevelMet
            //   bits 7..10 = GameOfOrigin
            //   bits 11..14= BallIndex
            //   bit 15     = OTGender
            int gen3BallIdx = clamp(r.ballIndex, 0, 15) & 0xF;
            originInfo = (clamp(r.levelMet, 0, 0x7F) & 0x7F)
                    | ((clamp(r.gameOfOriginRaw, 0, 15) & 0xF) << 7)
                    | ((gen3BallIdx) << 11)
                    | ((clamp(r.otGender, 0, 1) & 1) << 15);
        }
        putU16(canonical, mOff + 0x02, originInfo);

        // M[4..7] — IVs (5 bits each in bits 0..29) + the ability bit at bit 31.
        long ivWord = 0L;
        for (int i = 0; i < 6; i++) {
            ivWord |= ((long) clamp(r.ivs[i], 0, 31)) << (5 * i);
        }
        // Only the lowest bit of abilityIndexOrId is kept, and bit 30 stays 0.
        ivWord |= ((long) (r.abilityIndexOrId & 1)) << 31;
        putU32(canonical, mOff + 0x04, ivWord);
        putU32(canonical, mOff + 0x08, r.ribbonsRaw);

        // Checksum over the unencrypted substructure data, stored in the cleartext header.
        int checksum = 0;
        // Sums all 24 words (48 bytes) of the canonical layout. The sum must be taken before
        // shuffling and encryption, and the reader must compare against the same value.
        for (int w = 0; w < 24; w++) {
            checksum = (checksum + u16(canonical, w * 2)) & 0xFFFF;
        }
        putU16(b, 0x1C, checksum);

        // === Shuffle into PID-determined order, then xor-encrypt ===
        String[] order = VanillaGen3SaveReader.PERM_TABLE[(int) (r.pid % 24L)];
        Map<String, Integer> physicalOffset = new HashMap<>();
        for (int k = 0; k < 4; k++) {
            // order[k] is stored at physical offset k*12; for example, the block named second
            // lands at bytes 12..23.
            physicalOffset.put(order[k], k * 12);
        }
        byte[] shuffled = new byte[48];
        copyBlock(canonical, gOff, shuffled, physicalOffset.get("G"));
        copyBlock(canonical, aOff, shuffled, physicalOffset.get("A"));
        copyBlock(canonical, eOff, shuffled, physicalOffset.get("E"));
        copyBlock(canonical, mOff, shuffled, physicalOffset.get("M"));
        // Xor-encrypt each 32-bit word with the record's key (PID ^ OTID).
        long key = r.pid ^ r.otid;
        for (int w = 0; w < 12; w++) {
            long word = u32(shuffled, w * 4) ^ key;
            putU32(b, 0x20 + w * 4, word);
        }

        return b;
    }

    /**
     * Base PP of a move index, looked up through {@link RomMoveIdTable} and Cobblemon's move
     * registry. 0 for no move or an unmapped index; 1 when the registry has no entry or is
     * unavailable.
     */
    private static int realBasePp(int moveIndex) {
        // An index of 0 or below means an empty slot.
        if (moveIndex <= 0) {
            return 0;
        }
        String showdownId = RomMoveIdTable.idFor(moveIndex);
        if (showdownId == null) {
            return 0;
        }
        try {
            MoveTemplate template = Moves.getByName(showdownId);
            return template != null ? template.getPp() : 1;
        } catch (Throwable unavailableRegistry) {
            // Registry not available: fall back to 1.
            return 1;
        }
    }

    private static void copyBlock(byte[] src, int srcOff, byte[] dst, int dstOff) {
        System.arraycopy(src, srcOff, dst, dstOff, 12);
    }

    private static int safeMove(int[] moves, int idx) {
        // A null array, a short array or a non-positive id all produce an empty slot (0).
        return (moves == null || idx >= moves.length || moves[idx] <= 0) ? 0 : moves[idx];
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL)
                | ((b[o + 1] & 0xFFL) << 8)
                | ((b[o + 2] & 0xFFL) << 16)
                | ((b[o + 3] & 0xFFL) << 24);
    }

    private static void putU16(byte[] b, int o, int v) {
        b[o] = (byte) (v & 0xFF);
        b[o + 1] = (byte) ((v >>> 8) & 0xFF);
    }

    private static void putU32(byte[] b, int o, long v) {
        b[o] = (byte) (v & 0xFFL);
        b[o + 1] = (byte) ((v >>> 8) & 0xFFL);
        b[o + 2] = (byte) ((v >>> 16) & 0xFFL);
        b[o + 3] = (byte) ((v >>> 24) & 0xFFL);
    }
}
