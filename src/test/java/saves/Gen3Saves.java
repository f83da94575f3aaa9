package saves;

/**
 * Builds a FireRed/LeafGreen save (one complete, checksummed 14-section slot; party empty) and
 * PK3 box records in code, from the public format documentation.
 */
public final class Gen3Saves {
    private Gen3Saves() {}

    private static final int[] SECTION_LENGTH = {0xF2C, 0xF80, 0xF80, 0xF80, 0xF80, 0xF80, 0xF80, 0xF80,
            0xF80, 0xF80, 0xF80, 0xF80, 0xF80, 0x7D0};
    private static final String[] ORDER = {"GAEM", "GAME", "GEAM", "GEMA", "GMAE", "GMEA", "AGEM", "AGME", "AEGM",
            "AEMG", "AMGE", "AMEG", "EGAM", "EGMA", "EAGM", "EAMG", "EMGA", "EMAG", "MGAE", "MGEA", "MAGE", "MAEG", "MEGA", "MEAG"};

    /** A stored (encrypted) 80-byte PK3: English, FireRed, Poke Ball, met at level 5, OT "RED" 12345/54321. */
    public static byte[] pk3(int internalSpecies, long pid, int exp, String nick, int... moves) {
        byte[] d = new byte[80], g = new byte[12], a = new byte[12], e = new byte[12], m = new byte[12];
        DsSaves.p32(d, 0, pid); DsSaves.p32(d, 4, 54321L << 16 | 12345);
        text(d, 8, 10, nick); d[18] = 2; d[19] = 2; text(d, 20, 7, "RED");
        DsSaves.p16(g, 0, internalSpecies); DsSaves.p32(g, 4, exp); g[9] = 70;
        for (int i = 0; i < moves.length; i++) { DsSaves.p16(a, 2 * i, moves[i]); a[8 + i] = 20; }
        m[1] = 101; DsSaves.p16(m, 2, 5 | 4 << 7 | 4 << 11); DsSaves.p32(m, 4, 0x3FFFFFFFL);
        byte[][] blocks = {g, a, e, m};
        String order = ORDER[(int) (pid % 24)];
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            byte[] b = blocks["GAEM".indexOf(order.charAt(i))];
            for (int k = 0; k < 12; k += 2) sum += DsSaves.u16(b, k);
            System.arraycopy(b, 0, d, 32 + 12 * i, 12);
        }
        DsSaves.p16(d, 28, sum);
        long key = pid ^ DsSaves.u32(d, 4);
        for (int i = 32; i < 80; i += 4) DsSaves.p32(d, i, DsSaves.u32(d, i) ^ key);
        return d;
    }

    /** A FireRed save with the given stored PK3s in box 1 (slot A, save index 1; slot B blank). */
    public static byte[] fireRed(byte[]... box1) {
        byte[] s = new byte[0x20000];
        text(s, 0, 7, "RED");
        DsSaves.p16(s, 0xA, 12345); DsSaves.p16(s, 0xC, 54321); DsSaves.p32(s, 0xAC, 1);
        for (int i = 0; i < box1.length; i++) {
            int logical = 4 + 80 * i;
            System.arraycopy(box1[i], 0, s, (5 + logical / 0xF80) * 0x1000 + logical % 0xF80, 80);
        }
        for (int id = 0; id < 14; id++) {
            int o = id * 0x1000;
            long sum = 0;
            for (int k = 0; k < SECTION_LENGTH[id]; k += 4) sum += DsSaves.u32(s, o + k);
            DsSaves.p16(s, o + 0xFF4, id);
            DsSaves.p16(s, o + 0xFF6, (int) ((sum >>> 16) + sum));
            DsSaves.p32(s, o + 0xFF8, 0x08012025L);
            DsSaves.p32(s, o + 0xFFC, 1);
        }
        return s;
    }

    private static void text(byte[] d, int off, int max, String s) {
        for (int i = 0; i < max; i++) {
            char c = i < s.length() ? s.charAt(i) : 0;
            d[off + i] = (byte) (c == 0 ? 0xFF : c <= 'Z' ? 0xBB + c - 'A' : 0xD5 + c - 'a');
            if (c == 0) break;
        }
    }
}
