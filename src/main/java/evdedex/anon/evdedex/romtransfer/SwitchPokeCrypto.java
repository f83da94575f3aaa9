package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/**
 * Record encryption for the Gen 6-9 console formats: an unencrypted 8-byte header (encryption
 * constant, sanity word, checksum), four shuffled blocks XOR-ed with an LCRNG keystream seeded by the
 * encryption constant, and an optional party tail encrypted with the same seed started again.
 */
public final class SwitchPokeCrypto {
    private SwitchPokeCrypto() {}

    /** The record formats, with their stored (box) and party lengths. */
    public enum Format {
        PK8(0x148, 0x158), PB8(0x148, 0x158), PA8(0x168, 0x178), PK9(0x148, 0x158), PA9(0x148, 0x158),
        PB7(0xE8, 0x104);

        public final int stored, party;
        /** Length of one shuffled block. */
        public final int block;

        Format(int stored, int party) {
            this.stored = stored;
            this.party = party;
            block = (stored - 8) / 4;
        }
    }

    /** Block order of each shuffle value; destination block b takes source block ORDER[sv * 4 + b]. */
    private static final byte[] ORDER = new byte[128];

    static {
        String s = "01230132021303120231032110231032201330122031302112031302210331022301320112301320213031202310321001230132021303120231032110231032";
        for (int i = 0; i < 128; i++) ORDER[i] = (byte) (s.charAt(i) - '0');
    }

    /** Decrypted copy (same length); the input must hold at least the stored record. */
    public static byte[] decrypt(byte[] encrypted, Format f) {
        return decrypt(encrypted, f.stored);
    }

    /** Encrypted copy (same length); the checksum is left as it is. */
    public static byte[] encrypt(byte[] decrypted, Format f) {
        return encrypt(decrypted, f.stored);
    }

    /** Decryption for a record whose stored length is {@code stored}. An all-zero slot stays all zero. */
    static byte[] decrypt(byte[] encrypted, int stored) {
        byte[] d = checked(encrypted, stored);
        boolean blank = true;
        for (byte b : d) if (b != 0) { blank = false; break; }
        if (blank) return d;
        int ec = (int) u32(d, 0);
        crypt(d, 8, stored, ec);
        crypt(d, stored, d.length, ec);
        shuffle(d, (ec >>> 13) & 31, (stored - 8) / 4, false);
        return d;
    }

    static byte[] encrypt(byte[] decrypted, int stored) {
        byte[] d = checked(decrypted, stored);
        int ec = (int) u32(d, 0);
        shuffle(d, (ec >>> 13) & 31, (stored - 8) / 4, true);
        crypt(d, 8, stored, ec);
        crypt(d, stored, d.length, ec);
        return d;
    }

    private static byte[] checked(byte[] data, int stored) {
        if (data == null || data.length < stored)
            throw new IllegalArgumentException("record of " + (data == null ? 0 : data.length) + " bytes, need " + stored);
        return data.clone();
    }

    private static void crypt(byte[] d, int from, int to, int seed) {
        for (int i = from; i + 1 < to; i += 2) {
            seed = seed * 0x41C64E6D + 0x6073;
            int k = seed >>> 16;
            d[i] ^= (byte) k;
            d[i + 1] ^= (byte) (k >>> 8);
        }
    }

    private static void shuffle(byte[] d, int sv, int block, boolean invert) {
        byte[] t = Arrays.copyOfRange(d, 8, 8 + 4 * block);
        for (int b = 0; b < 4; b++) {
            int o = ORDER[sv * 4 + b];
            if (invert) System.arraycopy(t, b * block, d, 8 + o * block, block);
            else System.arraycopy(t, o * block, d, 8 + b * block, block);
        }
    }

    /** 16-bit sum of the words of the stored record after the header. */
    public static int checksum(byte[] decrypted, Format f) {
        int sum = 0;
        for (int i = 8; i < f.stored; i += 2) sum += u16(decrypted, i);
        return sum & 0xFFFF;
    }

    public static boolean checksumValid(byte[] decrypted, Format f) {
        return checksum(decrypted, f) == u16(decrypted, 6);
    }

    /** Whether the encrypted slot at {@code off} holds a record: its encryption constant is not 0. */
    public static boolean isPresent(byte[] block, int off) {
        return u32(block, off) != 0;
    }

    /** Whether the {@code size} bytes at {@code off} are in vacated form (they decrypt to all zero). */
    public static boolean isVacated(byte[] block, int off, int size, Format f) {
        for (byte b : decrypt(Arrays.copyOfRange(block, off, off + size), f)) if (b != 0) return false;
        return true;
    }

    /** The encrypted form of an all-zero record of {@code size} bytes, as written into an emptied slot. */
    public static byte[] vacatedSlot(Format f, int size) {
        return encrypt(new byte[size], f);
    }

    public static int u16(byte[] d, int o) {
        return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8;
    }

    public static long u32(byte[] d, int o) {
        return (u16(d, o) | (long) u16(d, o + 2) << 16);
    }

    public static void put16(byte[] d, int o, int v) {
        d[o] = (byte) v;
        d[o + 1] = (byte) (v >>> 8);
    }
}
