package evdedex.anon.evdedex.romtransfer.gamecube;

import java.util.Arrays;

/**
 * Converts a GameCube (Colosseum/XD) record to an 80-byte Gen III PK3 block.
 * The decrypted block is built first and then encrypted:
 * <ul>
 *   <li>the four 12-byte substructures at bytes 32..79 are reordered according to
 *       {@code PID % 24}, using the {@code BLOCK_POSITION} table;</li>
 *   <li>bytes 32..79 are XORed with {@code key = PID ^ (SID << 16 | TID)} (little-endian words);</li>
 *   <li>the data checksum (sum of the 24 decrypted 16-bit words, low 16 bits) is stored
 *       at byte 28 before encryption.</li>
 * </ul>
 */
public final class GcToPk3 {

    public static final int PK3_SIZE = 0x50; // 80

    private GcToPk3() {}

    /** Convert a non-shadow {@link GcPokemon} to an encrypted 0x50-byte PK3 block. */
    public static byte[] convert(GcPokemon p) {
        // Shadow records are rejected before any conversion.
        if (p.isShadow) {
            throw new IllegalStateException("Still a Shadow Pokemon (shadow id "
                    + p.shadowId + "); purify it first");
        }
        byte[] dec = convertDecrypted(p.raw(), p.format);
        return encrypt(dec);
    }

    /**
     * Convert one raw record in the given {@code format} to an encrypted 0x50-byte PK3 block:
     * the {@linkplain #convertDecrypted decrypted block}, then {@linkplain #encrypt encrypted}.
     */
    public static byte[] convertRecord(byte[] record, GcPokemon.Format format) {
        return encrypt(convertDecrypted(record, format));
    }

    /**
     * Build the <i>decrypted</i> 80-byte PK3 block, with its checksum set, from a GameCube
     * record {@code x} of type {@code format}. Field offsets depend on whether the record
     * is {@code CK3} or not.
     */
    public static byte[] convertDecrypted(byte[] x, GcPokemon.Format format) {
        boolean ck3 = (format == GcPokemon.Format.CK3);
        // The record length must match the format exactly.
        if (x.length != format.size)
            throw new IllegalArgumentException(format + " record must be " + format.size + " bytes");
        byte[] pk = new byte[100];

        /* ---- record offsets ---- */
        int speciesInternal = u16be(x, 0x00);
        int vOff = ck3 ? 0x08 : 0x34;                         // version / region / language bytes
        int language    = GcPokemon.mainLanguageFromGc(x[vOff + 3] & 0xFF); // language byte at vOff+3
        int region      = x[vOff + 1] & 0xFF;                 // GameCube region code, passed to the text converter
        long pid        = u32be(x, ck3 ? 0x04 : 0x28);
        int tid         = u16be(x, ck3 ? 0x16 : 0x26);
        int sid         = u16be(x, ck3 ? 0x14 : 0x24);
        long exp        = u32be(x, ck3 ? 0x5C : 0x20);
        int heldItem    = u16be(x, ck3 ? 0x88 : 0x02);
        boolean abilityBit = ck3 ? (x[0xCC] == 1) : ((x[0x1D] & 0x40) != 0);
        boolean isEgg      = ck3 ? (x[0xCB] == 1) : ((x[0x1D] & 0x80) != 0);
        boolean fateful;
        // CK3 fateful status is the XOR of two separate bits.
        if (ck3) fateful = (((x[0xC9] >> 4) & 1) == 1) != ((x[0xFB] & 1) == 1);
        else     fateful = ((x[0x33] & 0xFF) != 0) || (x[0x30] == 1);
        int metLocation = u16be(x, ck3 ? 0x0C : 0x08);
        int metLevel    = x[0x0E] & 0xFF;
        int versionGc   = x[vOff] & 0xFF;
        int version     = GcPokemon.mainVersionFromGc(versionGc); // canonical Gen-III version id
        int ball        = x[0x0F] & 0xFF;
        int otGender    = x[0x10] & 0xFF;
        // CK3 stores a 16-bit value clamped to 255; other formats keep only the low byte.
        int friendship  = ck3 ? Math.min(0xFF, u16be(x, 0xB0)) : (u16be(x, 0x06) & 0xFF);

        /* ---- header and growth fields ---- */
        putU32le(pk, 0x00, pid);
        putU16le(pk, 0x04, tid);
        putU16le(pk, 0x06, sid);
        pk[0x12] = (byte) language;            // header byte 0x12
        putU16le(pk, 0x20, speciesInternal);
        putU16le(pk, 0x22, heldItem);
        putU32le(pk, 0x24, exp);

        /* ---- IV / egg / ability word (0x48) ---- */
        long iv32 = 0;
        if (abilityBit) iv32 |= 0x8000_0000L;                       // ability = bit 31
        if (isEgg) {
            iv32 |= 0x4000_0000L;                               // IsEgg() = bit30
            pk[0x13] |= 0x04;                              // egg flag in byte 0x13
            // This overrides the language stored at 0x12 above.
            pk[0x12] = 0x01;                               // eggs get language 1
        }

        /* ---- ribbon / obedience word (0x4C) ---- */
        long rib0 = 0;
        if (fateful) rib0 |= 0x8000_0000L;                      // fateful encounter

        /* ---- met location and origins ---- */
        pk[0x45] = (byte) metLocation;                           // met location (low byte)
        int origins = (metLevel & 0x7F);
        // Layout is level bits 0-6, version 7-10, ball 11-14 and OT gender 15. Level 5, version
        // 15, ball 4 and gender 1 give 0xA785.
        origins = (origins & ~(0xF << 7)) | ((version & 0xF) << 7);
        origins = (origins & ~(0xF << 11)) | ((ball & 0xF) << 11);
        origins = (origins & ~(1 << 15)) | ((otGender & 1) << 15);
        putU16le(pk, 0x46, origins);
        pk[0x29] = (byte) friendship;
        // PP Ups: byte 3 of each move entry, 2 bits per move
        int moveOffset = ck3 ? 0x78 : 0x80;
        int ppUps = 0;
        for (int i = 0; i < 4; i++) {
            int value = x[moveOffset + i * 4 + 3] & 0xFF;
            // Move i takes bits 2i..2i+1; values 3,0,1,2 pack to 0x93.
            ppUps = (ppUps & ~(3 << (i * 2)) | (value << (i * 2)));
            ppUps = ppUps & 0xFF;
        }
        pk[0x28] = (byte) ppUps;

        // Attacks:  u16(+0x00) @0x2C, PPs(+0x02) @0x34, PPUps(+0x03) stored separately
        for (int i = 0; i < 4; i++) {
            putU16le(pk, 0x2C + i * 2, u16be(x, moveOffset + i * 4));
            pk[0x34 + i] = x[moveOffset + i * 4 + 2];
        }

        /* ---- IVs / EVs ---- */
        int[] iv = new int[6], ev = new int[6];
        for (int i = 0; i < 6; i++) {
            iv[i] = ck3 ? Math.min(31, u16be(x, 0xA4 + i * 2)) : (x[0xA8 + i] & 0xFF);
            ev[i] = Math.min(255, u16be(x, (ck3 ? 0x98 : 0x9C) + i * 2));
        }
        // Source order is HP,ATK,DEF,SPA,SPD,SPE, matching the EV mapping below, and these shifts
        // place each IV in PK3 order.
        int[] ivShift = {0, 5, 10, 20, 25, 15}; // stored HP,ATK,DEF,SPE,SPA,SPD
        // The clamp keeps each IV within 5 bits (0..29), so the egg and ability bits already set
        // in 30 and 31 are untouched.
        for (int i = 0; i < 6; i++) iv32 |= (long) Math.min(iv[i], 31) << ivShift[i];

        putU32le(pk, 0x48, iv32);

        /* ---- EVs in PK3 order (0x38..0x3D) ---- */
        pk[0x38] = (byte) ev[0];   // HP
        pk[0x39] = (byte) ev[1];   // ATK
        pk[0x3A] = (byte) ev[2];   // DEF
        pk[0x3B] = (byte) ev[5];   // SPE
        pk[0x3C] = (byte) ev[3];   // SPA
        pk[0x3D] = (byte) ev[4];   // SPD

        // Contest stats and sheen (0x3E..0x43)
        int[] contestSrc = ck3
                ? new int[]{0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xBC}
                : new int[]{0xAE, 0xAF, 0xB0, 0xB1, 0xB2, 0x12};
        for (int i = 0; i < 6; i++) pk[0x3E + i] = x[contestSrc[i]];

        // Pokerus: strain in the high nibble, days in the low nibble
        int days    = Math.max(x[ck3 ? 0xD0 : 0x15], 0);
        int strain  = (x[ck3 ? 0xCA : 0x13] & 0xF);
        int pkrs    = days & 0xFF;
        // Days are held in only 4 bits, so values above 15 lose their high bits.
        pkrs = (pkrs & 0xF | strain << 4) & 0xFF;
        pk[0x44] = (byte) pkrs;

        // Contest ribbon counts, ribbon flags and unused bits
        int[] counts = new int[5];
        boolean[] ribbons = new boolean[12];
        boolean[] unused = new boolean[4];
        if (ck3) {
            for (int i = 0; i < 5; i++) counts[i] = x[0xB7 + i] & 0xFF;
            for (int i = 0; i < 12; i++) ribbons[i] = x[0xBD + i] == 1;
            for (int i = 0; i < 4; i++) unused[i] = ((x[0xC9] >> i) & 1) == 1;
        } else {
            for (int i = 0; i < 5; i++) counts[i] = x[0xB3 + i] & 0xFF;
            int bits = u16be(x, 0x7C);
            for (int i = 0; i < 12; i++) ribbons[i] = (bits & (1 << ((15 - i)))) != 0;
            for (int i = 0; i < 4; i++) unused[i] = (bits & (1 << (3 - i))) != 0;
        }
        // Counts packed 3 bits each, then ribbon flags from bit 15 and unused bits from bit 27
        for (int i = 0; i < 5; i++) rib0 = (rib0 & ~(7 << (i * 3))) | ((long) (counts[i] & 7) << (i * 3));
        for (int i = 0; i < 12; i++) if (ribbons[i]) rib0 |= 1L << (15 + i);
        for (int i = 0; i < 4; i++) if (unused[i]) rib0 |= 1L << (27 + i);
        if (!ck3 && version == 0xF) {
            // Colosseum/XD origin: mark former Shadow Pokemon and certain met locations
            int shadowId = u16be(x, 0xBA);   // nonzero for a former Shadow Pokemon
            if (shadowId != 0) {
                // Bit 24 coincides with ribbon flag 9 set above.
                rib0 |= (1L << 24) | 0x8000_0000L;
            } else if (metLocation == 0x00 || metLocation == 0x10 || metLocation == 0x5A || metLocation == 0x5B || metLocation == 0x5C) {
                rib0 |= 0x8000_0000L;
            }
        }
        putU32le(pk, 0x4C, rib0 & 0xFFFF_FFFFL);

        // Nickname (10 chars) and OT name (7 chars), converted to the GBA character set
        byte[] nick = GcText.gcToGba(x, ck3 ? 0x44 : 0x64, 22, region, language, 10, true);
        byte[] ot   = GcText.gcToGba(x, ck3 ? 0x18 : 0x38, 22, region, language, 7, true);
        System.arraycopy(nick, 0, pk, 0x08, 10);
        System.arraycopy(ot,   0, pk, 0x14, 7);

        // Byte 0x13: set the has-species flag, clear the bad-egg flag
        pk[0x13] = (byte) (pk[0x13] & ~0x02 | (speciesInternal != 0 ? 0x02 : 0));
        pk[0x13] &= ~1;

        // Only the first 80 bytes of the 100-byte scratch array are kept.
        byte[] out = Arrays.copyOf(pk, PK3_SIZE);
        // The checksum is taken over the decrypted, still-unshuffled words, so it must be stored
        // before encrypt runs.
        putU16le(out, 0x1C, checksum(out));
        return out;
    }

    /** Gen III substructure order table: entry k*4+i is the position of block i
     *  for k = pid % 24. */
    private static final byte[] BLOCK_POSITION = {
        0,1,2,3,  0,1,3,2,  0,2,1,3,  0,3,1,2,  0,2,3,1,  0,3,2,1,
        1,0,2,3,  1,0,3,2,  2,0,1,3,  3,0,1,2,  2,0,3,1,  3,0,2,1,
        1,2,0,3,  1,3,0,2,  2,1,0,3,  3,1,0,2,  2,3,0,1,  3,2,0,1,
        1,2,3,0,  1,3,2,0,  2,1,3,0,  3,1,2,0,  2,3,1,0,  3,2,1,0
    };

    /** Decrypted Gen III data checksum: 24 little-endian 16-bit words summed, truncated to 16 bits. */
    public static int checksum(byte[] dec) {
        int sum = 0;
        // At most 24 * 0xFFFF is summed, so the int cannot overflow before masking.
        for (int i = 32; i < PK3_SIZE; i += 2) sum += (dec[i] & 0xFF) | ((dec[i + 1] & 0xFF) << 8);
        return sum & 0xFFFF;
    }

    /**
     * Expects a decrypted block with its checksum already set; bytes 0..31 are copied unchanged
     * and only 32..79 are shuffled and XORed.
     */
    public static byte[] encrypt(byte[] dec) {
        long pid = u32le(dec, 0);
        // Bytes 4..7 hold TID in the low word and SID in the high word, so this key equals PID ^
        // (SID << 16 | TID).
        long key = pid ^ u32le(dec, 4);
        // PID is read as an unsigned long, so the index is always 0..23 and the table row starts
        // at sortIndex * 4 (0..92).
        int sortIndex = (int) (pid % 24);
        byte[] out = Arrays.copyOf(dec, PK3_SIZE);
        for (int i = 0; i < 4; i++) {
            int pos = BLOCK_POSITION[sortIndex * 4 + i];
            // Block i moves to slot pos; decrypt reverses this by reading slot pos back into block
            // i.
            System.arraycopy(dec, 0x20 + i * 12, out, 0x20 + pos * 12, 12);
        }
        for (int o = 32; o < PK3_SIZE; o += 4) putU32le(out, o, u32le(out, o) ^ key);
        return out;
    }

    /** Decrypt an 80-byte PK3. */
    public static byte[] decrypt(byte[] enc) {
        // Longer input is accepted; only the first 80 bytes are used.
        if (enc.length < PK3_SIZE) throw new IllegalArgumentException("PK3 needs 80 bytes");
        long pid = u32le(enc, 0);
        long key = pid ^ u32le(enc, 4);
        int sortIndex = (int) (pid % 24);
        byte[] scrambled = Arrays.copyOf(enc, PK3_SIZE);
        // Every 12-byte block starts on a word boundary and one key covers all words, so XOR and
        // reordering commute and their order here does not matter.
        for (int o = 32; o < PK3_SIZE; o += 4) putU32le(scrambled, o, u32le(scrambled, o) ^ key);
        byte[] out = scrambled.clone();
        for (int i = 0; i < 4; i++) {
            int pos = BLOCK_POSITION[sortIndex * 4 + i];
            System.arraycopy(scrambled, 0x20 + pos * 12, out, 0x20 + i * 12, 12);
        }
        return out;
    }

    /** True if a decrypted block's checksum matches. */
    public static boolean checksumValid(byte[] dec) {
        // The stored value is little-endian at 0x1C; this is meaningful only on a decrypted block.
        return checksum(dec) == ((dec[0x1C] & 0xFF) | ((dec[0x1D] & 0xFF) << 8));
    }

    static int u16be(byte[] a, int o)  { return ((a[o] & 0xFF) << 8) | (a[o + 1] & 0xFF); }
    static long u32be(byte[] a, int o) { return ((long) (a[o] & 0xFF) << 24 | (a[o + 1] & 0xFF) << 16
            | (a[o + 2] & 0xFF) << 8 | (a[o + 3] & 0xFF)) & 0xFFFFFFFFL; }
    static long u32le(byte[] a, int o) { return (a[o] & 0xFFL) | ((a[o + 1] & 0xFFL) << 8)
            | ((a[o + 2] & 0xFFL) << 16) | ((a[o + 3] & 0xFFL) << 24); }
    static int  u16le(byte[] a, int o)  { return (a[o] & 0xFF) | ((a[o + 1] & 0xFF) << 8); }
    static void putU16le(byte[] a, int o, int v) { a[o] = (byte) v; a[o + 1] = (byte) (v >>> 8); }
    static void putU32le(byte[] a, int o, long v) { a[o] = (byte) v; a[o + 1] = (byte) (v >>> 8);
                                                    a[o + 2] = (byte) (v >>> 16); a[o + 3] = (byte) (v >>> 24); }
}
