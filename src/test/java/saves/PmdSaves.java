package saves;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;

import java.util.List;

/**
 * Builds Mystery Dungeon saves (Red Rescue Team, Explorers of Sky) for tests: magic strings, the bit-packed
 * storage records, team entries and valid primary/backup checksums, everything else zero.
 */
public final class PmdSaves {
    private PmdSaves() {
    }

    /** One recruit at a storage index; moves are move ids (0 = empty slot). */
    public record Mon(int index, int monsterId, int level, int metDungeon, String name, int... moves) {
    }

    /** An Explorers of Sky save: slots 0/1 should hold the hero (met 0xD6) and partner (met 0xD7), on the team. */
    public static byte[] sky(String heroName, List<Mon> mons) {
        byte[] s = new byte[0x20000];
        put(s, 0x04, "POKE_DUN_SORA".getBytes(US_ASCII));
        put(s, 0x13F, heroName.getBytes(ISO_8859_1));
        long roster = 0x83D1L * 8 + 1;
        for (int i = 0; i < 4; i++) bits(s, roster + 16L * i, 16, i < 2 ? i : 0xFFFF);
        for (Mon m : mons) {
            long p = 0x464L * 8 + 362L * m.index();
            bits(s, p, 1, 1);
            bits(s, p + 1, 7, m.level());
            bits(s, p + 8, 11, m.monsterId());
            bits(s, p + 19, 8, m.metDungeon());
            bits(s, p + 101, 24, 100);
            moves(s, p + 198, 21, 10, m.moves());
            name(s, p + 282, m.name());
        }
        return finish(s, 0x0C800, 0xB65C);
    }

    /** A Red Rescue Team save: the hero is the recruit met at 64, the partner at 65; the team is hero + partner. */
    public static byte[] rrt(List<Mon> mons) {
        byte[] s = new byte[0x20000];
        put(s, 0x404, "POKE_DUNGEON__05".getBytes(US_ASCII));
        int hero = -1, partner = -1;
        for (Mon m : mons) {
            long p = 0x448L * 8 + 323L * m.index();
            bits(s, p, 7, m.level());
            bits(s, p + 7, 9, m.monsterId());
            bits(s, p + 16, 7, m.metDungeon());
            bits(s, p + 96, 24, 100);
            moves(s, p + 163, 20, 9, m.moves());
            name(s, p + 243, m.name());
            if (m.metDungeon() == 64) hero = m.index();
            if (m.metDungeon() == 65) partner = m.index();
        }
        long team = 0x448L * 8 + 413L * 323 + 4L * (1 + 323);
        for (int i = 0; i < 6; i++) bits(s, team + 16L * i, 16, i == 0 ? hero : i == 1 ? partner : 0xFFFF);
        bits(s, team + 96, 16, hero);
        return finish(s, 0x06000, 0x57D4);
    }

    /** Copies the primary block to the backup and stamps both checksums. */
    private static byte[] finish(byte[] s, int backup, int sumEnd) {
        System.arraycopy(s, 4, s, backup + 4, sumEnd - 4);
        for (int block : new int[] {0, backup}) {
            long sum = 0;
            for (int i = block + 4; i + 4 <= block + sumEnd; i += 4) sum += u32(s, i);
            for (int k = 0; k < 4; k++) s[block + k] = (byte) (sum >>> (8 * k));
        }
        return s;
    }

    private static void moves(byte[] s, long at, int stride, int idBits, int[] ids) {
        for (int k = 0; k < ids.length; k++) {
            bits(s, at + (long) stride * k, 4, 0x1 | 0x4);
            bits(s, at + (long) stride * k + 4, idBits, ids[k]);
        }
    }

    private static void name(byte[] s, long at, String name) {
        byte[] b = name.getBytes(ISO_8859_1);
        for (int i = 0; i < b.length && i < 10; i++) bits(s, at + 8L * i, 8, b[i] & 0xFF);
    }

    private static void bits(byte[] d, long pos, int n, long v) {
        for (int i = 0; i < n; i++) {
            int idx = (int) ((pos + i) >>> 3), bit = (int) ((pos + i) & 7);
            if (((v >>> i) & 1) != 0) d[idx] |= (byte) (1 << bit);
            else d[idx] &= (byte) ~(1 << bit);
        }
    }

    private static void put(byte[] d, int at, byte[] b) {
        System.arraycopy(b, 0, d, at, b.length);
    }

    public static long u32(byte[] d, int o) {
        return (d[o] & 0xFFL) | (d[o + 1] & 0xFFL) << 8 | (d[o + 2] & 0xFFL) << 16 | (d[o + 3] & 0xFFL) << 24;
    }
}
