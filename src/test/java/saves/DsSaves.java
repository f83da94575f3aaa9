package saves;

import java.util.Arrays;

/**
 * Builds DS (Diamond..White 2) and 3DS (X..Ultra Moon) saves and box records in code, with their own
 * encryption and checksums (written from the public format documentation, not the mod's classes).
 * Records are plain (decoded); the save builders encrypt them into box 1 slot 1, 2, ...
 */
public final class DsSaves {
    private DsSaves() {}

    /** Decoded 136-byte PK4 (gen5 false) or PK5: trainer 12345/54321 "ASH", English, Poke Ball, met Lv5. */
    public static byte[] pk45(boolean gen5, int species, long pid, int exp, int ability, String nick, int... moves) {
        byte[] d = new byte[136];
        p32(d, 0, pid); p16(d, 0x08, species); p16(d, 0x0C, 12345); p16(d, 0x0E, 54321); p32(d, 0x10, exp);
        d[0x14] = 70; d[0x15] = (byte) ability; d[0x17] = 2;
        for (int i = 0; i < moves.length; i++) { p16(d, 0x28 + 2 * i, moves[i]); d[0x30 + i] = 20; }
        p32(d, 0x38, 31 | 30 << 5 | 29 << 10 | 28 << 15 | 27 << 20 | 26 << 25);
        d[0x41] = 3; d[0x5F] = (byte) (gen5 ? 23 : 12); p16(d, 0x80, 16); d[0x83] = 4; d[0x84] = 5;
        name(d, 0x48, 11, nick, gen5); name(d, 0x68, 8, "ASH", gen5);
        return d;
    }

    /** Decoded 232-byte PK6/PK7: trainer 111/222 "RED", English, Poke Ball, met Lv5, held by its OT. */
    public static byte[] pk67(int species, long ec, long pid, int exp, int ability, String nick, int... moves) {
        byte[] d = new byte[232];
        p32(d, 0, ec); p16(d, 0x08, species); p16(d, 0x0C, 111); p16(d, 0x0E, 222); p32(d, 0x10, exp);
        d[0x14] = (byte) ability; d[0x15] = 1; p32(d, 0x18, pid); d[0x1C] = 7;
        for (int i = 0; i < moves.length; i++) { p16(d, 0x5A + 2 * i, moves[i]); d[0x62 + i] = 20; }
        p32(d, 0x74, 0x3FFFFFFF);
        for (int i = 0; i < nick.length(); i++) p16(d, 0x40 + 2 * i, nick.charAt(i));
        for (int i = 0; i < 3; i++) p16(d, 0xB0 + 2 * i, "RED".charAt(i));
        d[0xCA] = 70; d[0xDC] = 4; d[0xDD] = 5; d[0xDF] = 24; d[0xE3] = 2;
        return d;
    }

    /** Sets the "is nicknamed" flag (bit 31 of the IV word) of a decoded record. */
    public static byte[] nicknamed(byte[] d) {
        d[d.length == 136 ? 0x3B : 0x77] |= (byte) 0x80;
        return d;
    }

    /** Platinum (hgss false) or HeartGold save: both general and storage blocks, records in box 1. */
    public static byte[] gen4(boolean hgss, byte[]... box1) {
        byte[] s = new byte[0x80000];
        int general = hgss ? 0xF628 : 0xCF2C, start = hgss ? 0xF700 : 0xCF2C, size = hgss ? 0x12310 : 0x121E4;
        int footer = hgss ? 0x10 : 0x14, trainer = hgss ? 0x64 : 0x68;
        name(s, trainer, 8, "LUCAS", false); p16(s, trainer + 16, 4321); s[trainer + 25] = 2;
        p16(s, general - 2, ccitt(s, 0, general - footer));
        for (int i = 0; i < box1.length; i++) System.arraycopy(encrypt45(box1[i]), 0, s, start + (hgss ? 0 : 4) + i * 136, 136);
        p16(s, start + size - 2, ccitt(s, start, size - footer));
        return s;
    }

    /** Black 2/White 2 save (24 checksummed boxes, their mirror table and its checksum), records in box 1. */
    public static byte[] b2w2(byte[]... box1) {
        byte[] s = new byte[0x80000];
        for (int i = 0; i < box1.length; i++) System.arraycopy(encrypt45(box1[i]), 0, s, 0x400 + i * 136, 136);
        for (int b = 0; b < 24; b++) {
            int c = ccitt(s, 0x400 + b * 0x1000, 0xFF0);
            p16(s, 0x400 + b * 0x1000 + 0xFF2, c); p16(s, 0x25F02 + b * 2, c);
        }
        p16(s, 0x25FA2, ccitt(s, 0x25F00, 0x94));
        for (int i = 0; i < 5; i++) p16(s, 0x19404 + 2 * i, "HILDA".charAt(i));
        p16(s, 0x1940E, 0xFFFF); s[0x19400 + 30] = 2;
        return s;
    }

    /** X/Y (oras false) or Omega Ruby/Alpha Sapphire save with the box block's CRC in the block table. */
    public static byte[] gen6(boolean oras, byte[]... box1) {
        byte[] s = new byte[oras ? 0x76000 : 0x65600];
        int base = oras ? 0x33000 : 0x22600;
        for (int i = 0; i < box1.length; i++) System.arraycopy(encrypt67(box1[i]), 0, s, base + i * 232, 232);
        for (int i = 0; i < 6; i++) p16(s, 0x14048 + 2 * i, "SERENA".charAt(i));
        s[0x1402D] = 2;
        p16(s, s.length - 0x200 + 0x14 + (oras ? 0x38 : 0x35) * 8 + 6, ccitt(s, base, 31 * 30 * 232));
        return s;
    }

    /** Sun/Moon or Ultra Sun/Moon save: blank records in every empty slot, "BEEF" table and box CRC. */
    public static byte[] gen7(boolean ultra, byte[]... box1) {
        byte[] s = new byte[ultra ? 0x6CC00 : 0x6BE00];
        int base = ultra ? 0x5200 : 0x4E00, table = s.length - 0x200;
        for (int i = 0; i < 960; i++)
            System.arraycopy(encrypt67(i < box1.length ? box1[i] : new byte[232]), 0, s, base + i * 232, 232);
        for (int i = 0; i < 4; i++) p16(s, (ultra ? 0x1438 : 0x1238) + 2 * i, "ELIO".charAt(i));
        s[(ultra ? 0x1400 : 0x1200) + 0x35] = 2;
        Arrays.fill(s, (ultra ? 0x4C00 : 0x4800) + 0x4C4, (ultra ? 0x4C00 : 0x4800) + 0x4C4 + 72, (byte) 0xFF); // no battle teams
        p32(s, table + 0x10, 0x42454546L);
        p16(s, table + 0x14 + 14 * 8 + 6, arc(s, base, 0x36600));
        return s;
    }

    /** PK4/PK5 storage form: checksum, blocks placed by the inverse shuffle, XOR keyed by the checksum. */
    public static byte[] encrypt45(byte[] plain) {
        byte[] d = plain.clone();
        p16(d, 6, sum(d, 136));
        shuffle(d, 32, (int) (u32(d, 0) >>> 13 & 31));
        crypt(d, 136, u16(d, 6));
        return d;
    }

    /** PK6/PK7 storage form: checksum, inverse shuffle by the encryption constant, XOR keyed by it. */
    public static byte[] encrypt67(byte[] plain) {
        byte[] d = plain.clone();
        p16(d, 6, sum(d, 232));
        shuffle(d, 56, (int) (u32(d, 0) >>> 13 & 31));
        crypt(d, 232, u32(d, 0));
        return d;
    }

    private static final String ORDER = "012301320213031202310321102310322013301220313021120313022103310223013201123013202130312023103210";
    private static final int[] INVERT = {0, 1, 2, 4, 3, 5, 6, 7, 12, 18, 13, 19, 8, 10, 14, 20, 16, 22, 9, 11, 15, 21, 17, 23};

    private static void shuffle(byte[] d, int block, int sv) {
        byte[] src = Arrays.copyOfRange(d, 8, 8 + 4 * block);
        int row = INVERT[sv % 24];
        for (int b = 0; b < 4; b++) System.arraycopy(src, (ORDER.charAt(row * 4 + b) - '0') * block, d, 8 + b * block, block);
    }

    private static void crypt(byte[] d, int end, long seed) {
        for (int i = 8; i < end; i += 2) {
            seed = (seed * 0x41C64E6DL + 0x6073L) & 0xFFFFFFFFL;
            p16(d, i, u16(d, i) ^ (int) (seed >>> 16));
        }
    }

    private static int sum(byte[] d, int end) {
        int s = 0;
        for (int i = 8; i < end; i += 2) s += u16(d, i);
        return s & 0xFFFF;
    }

    /** Gen 4 characters (digits, letters) or Gen 5 UTF-16, ended by 0xFFFF. */
    private static void name(byte[] d, int off, int max, String s, boolean utf16) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            p16(d, off + 2 * i, utf16 ? c : c <= '9' ? 0x121 + c - '0' : c <= 'Z' ? 0x12B + c - 'A' : 0x145 + c - 'a');
        }
        if (s.length() < max) p16(d, off + 2 * s.length(), 0xFFFF);
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, start 0xFFFF), as DS saves and X/Y..OR/AS block tables use. */
    public static int ccitt(byte[] d, int off, int len) {
        int c = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? (c << 1 ^ 0x1021) & 0xFFFF : c << 1 & 0xFFFF;
        }
        return c;
    }

    /** CRC-16/ARC started at 0xFFFF and inverted, as Sun..Ultra Moon block tables use. */
    public static int arc(byte[] d, int off, int len) {
        int c = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= d[i] & 0xFF;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? c >>> 1 ^ 0xA001 : c >>> 1;
        }
        return ~c & 0xFFFF;
    }

    public static int u16(byte[] d, int o) { return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8; }

    public static long u32(byte[] d, int o) { return u16(d, o) | (long) u16(d, o + 2) << 16; }

    public static void p16(byte[] d, int o, int v) { d[o] = (byte) v; d[o + 1] = (byte) (v >>> 8); }

    public static void p32(byte[] d, int o, long v) { p16(d, o, (int) v); p16(d, o + 2, (int) (v >>> 16)); }
}
