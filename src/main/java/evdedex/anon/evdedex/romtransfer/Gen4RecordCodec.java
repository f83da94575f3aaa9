package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/** Little-endian writers and the Gen 4/5 (PK4/PK5) stored-record encryption. */
public final class Gen4RecordCodec {
    static final int SIZE = 136;
    /** Block order per shuffle value: decoded block b sits at stored block ORDER[sv * 4 + b]. */
    private static final String ORDER =
            "012301320213031202310321102310322013301220313021120313022103310223013201123013202130312023103210";

    private Gen4RecordCodec() {}

    public static void putU16(byte[] d, int off, int v) {
        d[off] = (byte) v; d[off + 1] = (byte) (v >>> 8);
    }

    public static void putU32(byte[] d, int off, long v) {
        for (int i = 0; i < 4; i++) d[off + i] = (byte) (v >>> (8 * i));
    }

    private static int u16(byte[] d, int o) { return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8; }

    /** 16-bit sum of the words 0x08..0x87. */
    static int checksum(byte[] d) {
        int sum = 0;
        for (int i = 8; i < SIZE; i += 2) sum += u16(d, i);
        return sum & 0xFFFF;
    }

    /** Re-checksums a decoded 136-byte record and returns it shuffled and encrypted. */
    public static byte[] encodeDecoded(byte[] decoded) {
        if (decoded == null || decoded.length != SIZE) throw new IllegalArgumentException("A decoded PK4/PK5 must be 136 bytes");
        byte[] d = decoded.clone(), out = decoded.clone();
        int sum = checksum(d);
        putU16(out, 6, sum);
        int sv = sv(d);
        for (int b = 0; b < 4; b++) System.arraycopy(d, 8 + b * 32, out, 8 + (ORDER.charAt(sv * 4 + b) - '0') * 32, 32);
        crypt(out, sum);
        return out;
    }

    /** Decrypts and unshuffles the 136 stored bytes at off (no checks). */
    static byte[] decode(byte[] data, int off) {
        byte[] s = Arrays.copyOfRange(data, off, off + SIZE);
        crypt(s, u16(s, 6));
        byte[] out = s.clone();
        int sv = sv(s);
        for (int b = 0; b < 4; b++) System.arraycopy(s, 8 + (ORDER.charAt(sv * 4 + b) - '0') * 32, out, 8 + b * 32, 32);
        return out;
    }

    private static int sv(byte[] d) {
        long pid = (d[0] & 0xFFL) | (d[1] & 0xFFL) << 8 | (d[2] & 0xFFL) << 16 | (d[3] & 0xFFL) << 24;
        return (int) ((pid >>> 13) & 31) % 24;
    }

    /** XORs the words 0x08..0x87 with the LCRNG stream seeded with the checksum. */
    private static void crypt(byte[] d, int seed) {
        long s = seed & 0xFFFFFFFFL;
        for (int i = 8; i < SIZE; i += 2) {
            s = (s * 0x41C64E6DL + 0x6073L) & 0xFFFFFFFFL;
            putU16(d, i, u16(d, i) ^ (int) (s >>> 16));
        }
    }
}
