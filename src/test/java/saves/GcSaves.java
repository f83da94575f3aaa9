package saves;

import java.security.MessageDigest;

/**
 * Builds Pokemon Colosseum memory-card files (.gci) for tests: the 0x40-byte GCI header with game
 * code GC6E01, 0x6000 leading bytes and three 0x1E000-byte save slots, the first one holding the
 * data (save counter, config, trainer, boxes of 312-byte CK3 records) with both checksums and the
 * chained SHA-1 encryption. All values are big-endian; text is UTF-16BE.
 */
public final class GcSaves {
    private GcSaves() {}

    private static final int SLOT = 0x1E000, BOXES = 0xB90, BOX = 20 + 30 * 312;

    /** The .gci with {@code records[i]} in box 1 slot i+1 (null = empty). */
    public static byte[] colosseum(String trainer, int tid, int sid, byte[]... records) throws Exception {
        byte[] s = new byte[SLOT];
        put32(s, 4, 7);                                  // save counter
        s[0x09] = 2;                                     // config: current region (NTSC-U)
        s[0x0A] = 2;                                     // original region
        s[0x0B] = 2;                                     // language: English
        text(s, 0x78, trainer, 20);
        put16(s, 0x78 + 0x2C, sid);
        put16(s, 0x78 + 0x2E, tid);
        for (int i = 0; i < records.length; i++) {
            if (records[i] != null) System.arraycopy(records[i], 0, s, BOXES + 20 + i * 312, 312);
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(s, 0, SLOT - 40);
        byte[] hash = sha1.digest();
        System.arraycopy(hash, 0, s, SLOT - 20, 20);
        int header = 0;
        for (int i = 0; i < 0x18; i += 4) header -= s32(s, i);
        header -= s32(s, 0x18) ^ ~s32(hash, 0);
        header -= s32(s, 0x1C) ^ ~s32(hash, 4);
        put32(s, 0x0C, header);
        byte[] key = new byte[20];
        for (int i = 0; i < 20; i++) key[i] = (byte) ~hash[i];
        for (int o = 0x18; SLOT - 20 - o >= 20; o += 20) {
            for (int j = 0; j < 20; j++) s[o + j] ^= key[j];
            sha1.update(s, o, 20);
            key = sha1.digest();
        }
        byte[] gci = new byte[0x40 + 0x6000 + 3 * SLOT];
        System.arraycopy("GC6E01".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, gci, 0, 6);
        System.arraycopy(s, 0, gci, 0x40 + 0x6000, SLOT);
        return gci;
    }

    /** A Colosseum (CK3) record of {@code m}: {@code m.species} is the Gen III internal index,
     *  {@code m.otid} = SID << 16 | TID. */
    public static byte[] ck3(GbaSaves.Mon m) {
        byte[] r = new byte[312];
        put16(r, 0x00, m.species);
        put32(r, 0x04, (int) m.pid);
        r[0x08] = 11;                                    // version: Colosseum
        r[0x09] = 2;
        r[0x0A] = 2;
        r[0x0B] = 2;
        put16(r, 0x0C, m.metLocation);
        r[0x0E] = (byte) m.metLevel;
        r[0x0F] = (byte) m.ball;
        put16(r, 0x14, (int) (m.otid >>> 16));
        put16(r, 0x16, (int) m.otid);
        text(r, 0x18, m.ot, 22);
        text(r, 0x2E, m.nickname, 22);
        text(r, 0x44, m.nickname, 22);
        put32(r, 0x5C, (int) m.exp);
        r[0x60] = (byte) m.level;
        for (int i = 0; i < 4; i++) {
            put16(r, 0x78 + 4 * i, m.moves[i]);
            r[0x78 + 4 * i + 2] = (byte) m.pp[i];
        }
        put16(r, 0x88, m.item);
        int[] stored = {0, 1, 2, 4, 5, 3};                // HP, Atk, Def, SpA, SpD, Spe
        for (int i = 0; i < 6; i++) {
            put16(r, 0x8C + 2 * i, 20);
            put16(r, 0x98 + 2 * i, m.evs[stored[i]]);
            put16(r, 0xA4 + 2 * i, m.ivs[stored[i]]);
        }
        put16(r, 0xB0, m.friendship);
        r[0xCC] = (byte) (m.hiddenAbility ? 1 : 0);
        return r;
    }

    private static void text(byte[] b, int o, String s, int byteLength) {
        for (int i = 0; i < s.length() && 2 * i + 2 < byteLength; i++) put16(b, o + 2 * i, s.charAt(i));
    }

    private static int s32(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 8);
        b[o + 1] = (byte) v;
    }

    private static void put32(byte[] b, int o, int v) {
        put16(b, o, v >>> 16);
        put16(b, o + 2, v);
    }
}
