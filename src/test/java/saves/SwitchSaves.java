package saves;

import evdedex.anon.evdedex.romtransfer.BdspSaveReader;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import evdedex.anon.evdedex.romtransfer.SwishCryptoWriter;
import evdedex.anon.evdedex.romtransfer.SwitchPokeCrypto;
import evdedex.anon.evdedex.romtransfer.SwitchPokeCrypto.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small Switch saves for tests, built in memory: records of each format, SwishCrypto saves of Sword/Shield,
 * Legends: Arceus, Scarlet/Violet and Legends: Z-A, and the flat Brilliant Diamond and Let's Go files. Every
 * save's player is {@link #OT} ({@link #TID}/{@link #SID}), the trainer the records name as their OT.
 */
public final class SwitchSaves {
    private SwitchSaves() {}

    public static final String OT = "Ash";
    public static final int TID = 12345, SID = 54321;

    /** Offsets of one format: nickname, moves, PP, IV32, OT name, OT friendship, ball, met level, version, language, level. */
    private record L(int nick, int moves, int pp, int iv, int ot, int friend, int ball, int met, int ver, int lang, int level) {}

    private static L lay(Format f) {
        return switch (f) {
            case PK8, PB8 -> new L(0x58, 0x72, 0x7A, 0x8C, 0xF8, 0x112, 0x124, 0x125, 0xDE, 0xE2, 0x148);
            case PK9, PA9 -> new L(0x58, 0x72, 0x7A, 0x8C, 0xF8, 0x112, 0x124, 0x125, 0xCE, 0xD5, 0x148);
            case PA8 -> new L(0x60, 0x54, 0x5C, 0x94, 0x110, 0x12A, 0x137, 0x13D, 0xEE, 0xF2, 0x168);
            case PB7 -> new L(0x40, 0x5A, 0x62, 0x74, 0xB0, 0xCA, 0xDC, 0xDD, 0xDF, 0xE3, 0xEC);
        };
    }

    /**
     * A decrypted party-length record (PA8: its stored length) with a valid checksum: Poke Ball, met at level 5,
     * Hardy, IVs 31, ability slot 1, friendship 70, English, OT {@link #OT}, 10 PP a move, no affixed ribbon.
     */
    public static byte[] mon(Format f, int version, int species, int ability, long exp, int level, int... moves) {
        L l = lay(f);
        byte[] d = new byte[f == Format.PA8 ? f.stored : f.party];
        put32(d, 0, 0x1234_5678L + species);
        put16(d, 8, species);
        put16(d, 0x0C, TID);
        put16(d, 0x0E, SID);
        put32(d, 0x10, exp);
        put32(d, f == Format.PB7 ? 0x18 : 0x1C, 0x0BAD_F00DL);
        if (f == Format.PB7) {
            d[0x14] = (byte) ability;
            d[0x15] = 1;
        } else {
            put16(d, 0x14, ability);
            d[0x16] = 1;
        }
        for (int i = 0; i < moves.length; i++) {
            put16(d, l.moves + 2 * i, moves[i]);
            d[l.pp + i] = 10;
        }
        put32(d, l.iv, 0x3FFF_FFFFL);
        name(d, l.ot, OT);
        d[l.friend] = 70;
        d[l.ball] = 4;
        d[l.met] = 5;
        d[l.ver] = (byte) version;
        d[l.lang] = 2;
        if (d.length > l.level) d[l.level] = (byte) level;
        if (f != Format.PB7) d[f == Format.PA8 ? 0xF8 : l.ver == 0xDE ? 0xE8 : 0xD4] = -1; // no affixed ribbon
        return checksum(d, f);
    }

    /** The record format of a Switch game. */
    public static Format format(SourceGame g) {
        return switch (g.family) {
            case SWITCH_SWSH -> Format.PK8;
            case SWITCH_SV -> Format.PK9;
            case SWITCH_PLA -> Format.PA8;
            case SWITCH_ZA -> Format.PA9;
            case SWITCH_BDSP -> Format.PB8;
            default -> Format.PB7;
        };
    }

    /** A level-10 Pikachu (Static; Thunder Shock, Quick Attack) from {@code g}. */
    public static byte[] pikachu(SourceGame g) {
        return mon(format(g), version(g), 25, 9, 1000, 10, 84, 98);
    }

    /** A level-10 Eevee (Run Away; Tackle, Quick Attack) from {@code g}. */
    public static byte[] eevee(SourceGame g) {
        return mon(format(g), version(g), 133, 50, 1000, 10, 33, 98);
    }

    /** The version byte of a Switch game. */
    public static int version(SourceGame g) {
        return switch (g) {
            case SWORD -> 44;
            case SHIELD -> 45;
            case LETS_GO_PIKACHU -> 42;
            case LETS_GO_EEVEE -> 43;
            case BRILLIANT_DIAMOND -> 48;
            case SHINING_PEARL -> 49;
            case LEGENDS_ARCEUS -> 47;
            case SCARLET -> 50;
            case VIOLET -> 51;
            default -> 52;
        };
    }

    /** A save of the Switch game {@code g} with the records in box 1 (Let's Go: the list, the first record the party). */
    public static byte[] save(SourceGame g, byte[]... box1) {
        int v = version(g);
        return switch (g.family) {
            case SWITCH_SWSH -> swsh(v, box1);
            case SWITCH_SV -> sv(v, box1);
            case SWITCH_PLA -> pla(box1);
            case SWITCH_ZA -> za(box1);
            case SWITCH_BDSP -> bdsp(box1);
            default -> lgpe(box1);
        };
    }

    /** Sets the checksum of a decrypted record and returns it. */
    public static byte[] checksum(byte[] d, Format f) {
        put16(d, 6, SwitchPokeCrypto.checksum(d, f));
        return d;
    }

    /** The record encrypted into {@code size} slot bytes; null = an empty slot (all zero). */
    private static byte[] slot(byte[] rec, Format f, int size) {
        return rec == null ? new byte[size] : SwitchPokeCrypto.encrypt(Arrays.copyOf(rec, size), f);
    }

    private static byte[] box(Format f, int slotSize, int length, byte[][] recs, int flagAt) {
        byte[] b = new byte[length];
        for (int i = 0; i < recs.length; i++) {
            System.arraycopy(slot(recs[i], f, Math.min(slotSize, f.party)), 0, b, i * slotSize, Math.min(slotSize, f.party));
            if (flagAt >= 0 && recs[i] != null) b[i * slotSize + flagAt] = 1;
        }
        return b;
    }

    private static byte[] swish(long boxKey, byte[] boxes, long partyKey, int partyLength, long statusKey, byte[] status,
            SwishCryptoWriter.Block... more) {
        byte[] teams = new byte[72];
        Arrays.fill(teams, (byte) 0xFF);
        List<SwishCryptoWriter.Block> blocks = new ArrayList<>(List.of(
                SwishCryptoWriter.objectBlock(boxKey, boxes),
                SwishCryptoWriter.objectBlock(partyKey, new byte[partyLength]),
                SwishCryptoWriter.objectBlock(statusKey, status),
                SwishCryptoWriter.valueBlock(1904366084L, 8, new byte[] {32}),
                SwishCryptoWriter.objectBlock(0x33F39467L, teams)));
        blocks.addAll(List.of(more));
        return SwishCryptoWriter.encrypt(SwishCryptoWriter.Save.of(blocks));
    }

    /** MyStatus bytes: TID/SID at {@code tid}, game version at tid+4, gender, language at tid+7, name at tid+0x10. */
    private static byte[] status(int length, int tid, int version) {
        byte[] m = new byte[length];
        put16(m, tid, TID);
        put16(m, tid + 2, SID);
        m[tid + 4] = (byte) version;
        m[tid + 7] = 2;
        name(m, tid + 0x10, OT);
        return m;
    }

    /** Sword (44) or Shield (45) save with the given PK8 records in box 1, slot 1 on; a boolean-array block (element
     *  type 3) comes ahead of the box block, as in the games' saves. */
    public static byte[] swsh(int version, byte[]... box1) {
        return swish(0x0D66012CL, box(Format.PK8, 0x158, 960 * 0x158, box1, -1), 0x2985FE5DL, 6 * 0x158,
                0xF25C070EL, status(0x110, 0xA0, version), SwishCryptoWriter.arrayBlock(0x0100_0000L, 3, new byte[] {1, 0, 1}));
    }

    /** Scarlet (50) or Violet (51) save with PK9 records in box 1. */
    public static byte[] sv(int version, byte[]... box1) {
        return swish(0x0D66012CL, box(Format.PK9, 0x158, 960 * 0x158 + 0x2850, box1, -1), 0x3AA1A9ADL, 6 * 0x158,
                0xE3E89BD1L, status(0x68, 0, version));
    }

    /** Legends: Arceus save with PA8 records in box 1. */
    public static byte[] pla(byte[]... box1) {
        return swish(0x47E1CEABL, box(Format.PA8, 0x168, 960 * 0x168, box1, -1), 0x2985FE5DL, 6 * 0x178,
                0xF25C070EL, status(0x80, 0x10, 47));
    }

    /** Legends: Z-A base-game save with PA9 records (party length) in box 1, their presence flags set. */
    public static byte[] za(byte[]... box1) {
        return swish(0x0D66012CL, box(Format.PA9, 0x198, 960 * 0x198, box1, 0x158), 0x3AA1A9ADL, 6 * 0x1E0,
                0xE3E89BD1L, status(120, 0, 52), SwishCryptoWriter.valueBlock(153507162L, 11, new byte[8]));
    }

    /** Brilliant Diamond save (revision 0x25) with PB8 records in box 1; 40 boxes unlocked, no battle teams. */
    public static byte[] bdsp(byte[]... box1) {
        byte[] s = new byte[0xE9828];
        put32(s, 0, 0x25);
        for (int i = 0; i < box1.length; i++)
            System.arraycopy(slot(box1[i], Format.PB8, 0x158), 0, s, BdspSaveReader.slotOffset(1, i + 1), 0x158);
        Arrays.fill(s, BdspSaveReader.TEAM_POINTERS, BdspSaveReader.TEAM_POINTERS + 72, (byte) 0xFF);
        s[BdspSaveReader.BOXES_UNLOCKED] = 40;
        int trainer = 498612;
        name(s, trainer, OT);
        put16(s, trainer + 28, TID);
        put16(s, trainer + 30, SID);
        s[trainer + 36] = 1;
        put32(s, 498552, 2);
        BdspSaveReader.storeHash(s);
        return s;
    }

    /** Let's Go Pikachu save whose storage list holds the PB7 records (the first one is the party); block checksums set. */
    public static byte[] lgpe(byte[]... list) {
        byte[] s = new byte[0x100000];
        put16(s, 0x1000, TID);
        put16(s, 0x1002, SID);
        s[0x1004] = 42;
        s[0x1035] = 2;
        name(s, 0x1038, OT);
        System.arraycopy("FEEB".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, s, 0xB8610, 4);
        for (int i = 0; i < 9; i++) put16(s, 0x5A00 + 2 * i, i == 0 ? 0 : i == 7 ? list.length : 1001);
        for (int i = 0; i < list.length; i++) System.arraycopy(slot(list[i], Format.PB7, 0x104), 0, s, 0x5C00 + i * 0x104, 0x104);
        int[][] blocks = {{0x00000, 0xD90}, {0x00E00, 0x200}, {0x01000, 0x168}, {0x01200, 0x1800}, {0x02A00, 0x20E8},
            {0x04C00, 0x930}, {0x05600, 0x4}, {0x05800, 0x130}, {0x05A00, 0x12}, {0x05C00, 0x3F7A0}, {0x45400, 0x8},
            {0x45600, 0xE90}, {0x46600, 0x10A4}, {0x47800, 0xF0}, {0x47A00, 0x6010}, {0x4DC00, 0x200}, {0x4DE00, 0x98},
            {0x4E000, 0x68}, {0x4E200, 0x69780}, {0xB7A00, 0xB0}, {0xB7C00, 0x940}};
        for (int id = 0; id < blocks.length; id++) put16(s, 0xB8600 + 0x14 + id * 8 + 6, crc16(s, blocks[id][0], blocks[id][1]));
        return s;
    }

    /** Reflected CRC-16 (0xA001), init 0, as the Let's Go block table holds it. */
    private static int crc16(byte[] d, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= d[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static void name(byte[] d, int off, String s) {
        for (int i = 0; i < s.length(); i++) put16(d, off + 2 * i, s.charAt(i));
    }

    public static void put16(byte[] d, int o, int v) {
        d[o] = (byte) v;
        d[o + 1] = (byte) (v >>> 8);
    }

    public static void put32(byte[] d, int o, long v) {
        put16(d, o, (int) v);
        put16(d, o + 2, (int) (v >>> 16));
    }
}
