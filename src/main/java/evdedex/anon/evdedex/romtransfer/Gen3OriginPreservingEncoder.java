/*
 * Takes an 80-byte archived box record and a live record and produces a new 80-byte record
 * carrying the live values. The 48-byte encrypted area is decrypted with the archived PID/OTID and
 * unshuffled into canonical order. Species, item, experience, friendship, moves, EVs, IVs, the
 * ability bit and the ball are then patched in. Names are rewritten only when the stored text
 * reads back and differs. The checksum is summed over the patched canonical bytes before
 * encodeCanonical reshuffles and encrypts them under the live PID/OTID, so the steps must run as
 * decode, patch, checksum, encode.
 */
package evdedex.anon.evdedex.romtransfer;

/** Rewrites the live Upward record into the parsed Gen III canonical block
 * for an archived box slot. Unknown fields and existing sub-block bytes are
 * preserved, and the checksum is recomputed before reshuffling. */
public final class Gen3OriginPreservingEncoder {
    private Gen3OriginPreservingEncoder() {
    }

    /**
     * Throws unless the archived record is exactly 80 bytes; the input array is not written,
     * because the output is built on a clone.
     */
    public static byte[] encode(RomPokemonRecord live, byte[] archived) {
        if (archived == null || archived.length != 80) {
            throw new IllegalArgumentException("Missing archived Gen III box record");
        }
        // Parse the archived persistence layout: PID, OTID, padded nickname,
        // language, padded OT, mark/checksum, encrypted canonical block.
        long oldPid = u32(archived, 0);
        long oldOtid = u32(archived, 4);
        // Must use the archived PID/OTID, because the block was encrypted under them; the live key
        // is applied only at the end.
        byte[] canonical = decodeCanonical(archived, oldPid, oldOtid);
        int growth = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("G");
        int attacks = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("A");
        int evBlock = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("E");
        int misc = VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET.get("M");

        // Patch Growth, Attacks, EV and Misc fields while retaining their
        // reserved bits.
        putU16(canonical, growth, live.rawSpeciesIndex);
        // A negative held item is written as 0.
        putU16(canonical, growth + 2, Math.max(0, live.heldItemIndex));
        putU32(canonical, growth + 4, Integer.toUnsignedLong(live.experience));
        // Friendship sits at growth + 9; growth + 8 is left for PpRefill.
        canonical[growth + 9] = (byte) clamp(live.friendship, 0, 255);
        for (int i = 0; i < 4; i++) {
            int oldMove = u16(canonical, attacks + i * 2);
            // A null or short move array keeps the stored move for the missing slots, and negative
            // ids become 0.
            int newMove = live.moveIndices != null && i < live.moveIndices.length
                    ? Math.max(0, live.moveIndices[i]) : oldMove;
            putU16(canonical, attacks + i * 2, newMove);
            // Given each slot's old and new move, the PP bytes after the four move words, and the
            // growth byte before friendship.
            PpRefill.applyGen3(canonical, attacks + 8, growth + 8,
                    i, oldMove, newMove, live);
        }
        // Expects at least six EVs, each clamped into one byte.
        for (int i = 0; i < 6; i++) {
            canonical[evBlock + i] =
                    (byte) clamp(live.evs[i], 0, 255);
        }
        // Keeps the top two bits, then packs six 5-bit IVs from bit 0 upward; all IVs at 31 fill
        // the low 30 bits as 0x3FFFFFFF.
        long iv = u32(canonical, misc + 4) & 0xC0000000L;
        for (int i = 0; i < 6; i++) {
            iv |= (long) clamp(live.ivs[i], 0, 31) << (i * 5);
        }
        // Only bit 31 is replaced, by the low bit of abilityIndexOrId, so 2 clears it and 3 sets
        // it.
        iv = (iv & 0x7fffffffL)
                | ((long) (live.abilityIndexOrId & 1) << 31);
        putU32(canonical, misc + 4, iv);
        int origins = u16(canonical, misc + 2);
        // Clover stores a 5-bit ball at bit 10, other sources a 4-bit ball
        // at bit 11. An empty stored ball with the default Poké Ball is left
        // as is; out-of-range balls keep the stored bits.
        int oldCaught = live.sourceGame ==
                RomPokemonRecord.SourceGame.CLOVER ?
                ((origins >>> 10) & 31) : ((origins >>> 11) & 15);
        boolean inheritsTarget = oldCaught == 0 &&
                live.ballIndex == 4;
        if (!inheritsTarget) {
            if (live.sourceGame ==
                    RomPokemonRecord.SourceGame.CLOVER) {
                // For example, a non-Clover ball 12 clears bits 11..14 and sets 12 << 11 = 0x6000;
                // out-of-range ids leave the field as stored.
                if (live.ballIndex >= 1 && live.ballIndex <= 25) {
                    origins = (origins & ~(31 << 10))
                            | ((live.ballIndex & 31) << 10);
                }
            } else if (live.ballIndex >= 1 && live.ballIndex <= 15) {
                origins = (origins & ~(15 << 11))
                        | ((live.ballIndex & 15) << 11);
            }
        }
        putU16(canonical, misc + 2, origins);

        // Construct the output binary layout around the edited block.
        byte[] out = archived.clone();
        putU32(out, 0, live.pid);
        putU32(out, 4, live.otid);
        // Any language byte other than 1 is treated as 2, which also selects the decoder used
        // below.
        int lang = (archived[18] & 0xff) == 1 ? 1 : 2;
        String oldNick = lang == 1
                ? UpwardText.decodeGen3(archived, 8, 10, lang)
                : RadicalRedSaveReader.decodeGen3Text(
                        archived, 8, 10);
        // An empty decode counts as readable only when the field starts with 0xff, so a field that
        // failed to decode is never overwritten.
        boolean nickReadable = !oldNick.isEmpty()
                || (archived[8] & 0xff) == 0xff;
        if (nickReadable && live.nickname != null
                && !live.nickname.equals(oldNick)) {
            byte[] encodedNick = UpwardText.encodeGen3(
                    live.nickname, 10, lang);
            if (encodedNick != null) {
                System.arraycopy(encodedNick, 0, out, 8, 10);
            }
        }
        String oldOt = lang == 1
                ? UpwardText.decodeGen3(archived, 20, 7, lang)
                : RadicalRedSaveReader.decodeGen3Text(
                        archived, 20, 7);
        boolean otReadable = !oldOt.isEmpty()
                || (archived[20] & 0xff) == 0xff;
        if (otReadable && live.otName != null
                && !live.otName.equals(oldOt)) {
            byte[] encodedOt = UpwardText.encodeGen3(
                    live.otName, 7, lang);
            if (encodedOt != null) {
                System.arraycopy(encodedOt, 0, out, 20, 7);
            }
        }
        // Sum of the 24 little-endian words of the decrypted canonical block, modulo 0x10000; it
        // must be taken before encryption.
        int sum = 0;
        for (int i = 0; i < 24; i++) {
            sum = (sum + u16(canonical, i * 2)) & 0xffff;
        }
        putU16(out, 28, sum);
        // The shuffle order comes from the live PID, so a changed PID also changes the sub-block
        // order.
        encodeCanonical(out, canonical, live.pid, live.otid);
        return out;
    }

    /**
     * XORs each word of bytes 32..79 with pid ^ otid, then moves stored block i to the canonical
     * offset named by perm[i]; pid is unsigned, so pid % 24 is always a valid row, and pid 25
     * selects row 1.
     */
    static byte[] decodeCanonical(byte[] src, long pid, long otid) {
        byte[] enc = new byte[48];
        long key = pid ^ otid;
        for (int i = 0; i < 12; i++) {
            putU32(enc, i * 4, u32(src, 32 + i * 4) ^ key);
        }
        byte[] out = new byte[48];
        String[] perm = VanillaGen3SaveReader.PERM_TABLE[(int) (pid % 24)];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(enc, i * 12, out,
                    VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET
                            .get(perm[i]), 12);
        }
        return out;
    }

    /**
     * Exact inverse of decodeCanonical: gathers the sub-blocks in permutation order, then XORs
     * each word with the key.
     */
    private static void encodeCanonical(byte[] dst, byte[] canonical,
            long pid, long otid) {
        String[] perm = VanillaGen3SaveReader.PERM_TABLE[(int) (pid % 24)];
        byte[] enc = new byte[48];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(canonical,
                    VanillaGen3SaveReader.CANONICAL_BLOCK_OFFSET
                            .get(perm[i]), enc, i * 12, 12);
        }
        long key = pid ^ otid;
        for (int i = 0; i < 12; i++) {
            putU32(dst, 32 + i * 4, u32(enc, i * 4) ^ key);
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    /**
     * Returns a long so values of 2^31 and above stay non-negative, which the pid % 24 row index
     * depends on.
     */
    private static long u32(byte[] b, int o) {
        return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8)
                | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24);
    }

    private static void putU16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }

    /**
     * Only the low 32 bits of v are written, little-endian.
     */
    private static void putU32(byte[] b, int o, long v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
        b[o + 2] = (byte) (v >>> 16);
        b[o + 3] = (byte) (v >>> 24);
    }
}
