package evdedex.anon.evdedex.romtransfer;

/** Builds 32 KiB Game Boy saves with the slot layout, names and checksum the cartridges use. */
public final class GbSaves {
    private GbSaves() {
    }

    /** One Pokémon: Gen 1 internal species index (Gen 2: National Dex), level, exp, DV word, moves. */
    public record Mon(int species, int level, int exp, int dvs, int otId, String nick, String ot, int... moves) {
    }

    /** Red/Blue/Yellow (international): party at 0x2F2C (44-byte structs), box 1 open with its live
     *  copy at 0x30C0 (33-byte records), main checksum at 0x3523. */
    public static byte[] gen1(Mon[] party, Mon... box1) {
        byte[] s = new byte[0x8000];
        list(s, 0x2F2C, 6, 44, 11, party, true);
        list(s, 0x30C0, 20, 33, 11, box1, true);
        return checksum(s, 0x3523);
    }

    /** Japanese Red/Green/Blue/Yellow: party at 0x2ED5, 6-byte names, main checksum at 0x3594. */
    static byte[] gen1Japanese(Mon... party) {
        byte[] s = new byte[0x8000];
        list(s, 0x2ED5, 6, 44, 6, party, true);
        return checksum(s, 0x3594);
    }

    /** Sets the Gen 1 main checksum byte at {@code at}: the inverted byte sum of 0x2598 up to it. */
    static byte[] checksum(byte[] s, int at) {
        int sum = 0;
        for (int i = 0x2598; i < at; i++) sum += s[i] & 0xFF;
        s[at] = (byte) ~sum;
        return s;
    }

    /** Gold/Silver: party at 0x288A, 48-byte structs. */
    public static byte[] gen2(Mon... party) {
        byte[] s = new byte[0x8000];
        list(s, 0x288A, 6, 48, 11, party, false);
        return s;
    }

    /** Count, species list, 0xFF, records, OT names, nicknames. */
    private static void list(byte[] s, int count, int capacity, int size, int name, Mon[] mons, boolean gen1) {
        int records = count + capacity + 2, ot = records + capacity * size, nick = ot + capacity * name;
        s[count] = (byte) mons.length;
        s[count + 1 + mons.length] = (byte) 0xFF;
        for (int i = 0; i < mons.length; i++) {
            Mon m = mons[i];
            int o = records + i * size, moves = gen1 ? 8 : 2, pp = gen1 ? 29 : 23;
            s[count + 1 + i] = s[o] = (byte) m.species;
            for (int k = 0; k < m.moves.length; k++) {
                s[o + moves + k] = (byte) m.moves[k];
                s[o + pp + k] = 20;
            }
            put(s, o + (gen1 ? 12 : 6), m.otId, 2);
            put(s, o + (gen1 ? 14 : 8), m.exp, 3);
            put(s, o + (gen1 ? 27 : 21), m.dvs, 2);
            if (gen1) {
                s[o + 3] = (byte) m.level;
                if (size == 44) s[o + 33] = (byte) m.level;
            } else {
                s[o + 27] = 70;
                s[o + 31] = (byte) m.level;
            }
            text(s, ot + i * name, m.ot);
            text(s, nick + i * name, m.nick);
        }
    }

    private static void put(byte[] s, int off, int value, int bytes) {
        for (int k = 0; k < bytes; k++) s[off + k] = (byte) (value >>> (8 * (bytes - 1 - k)));
    }

    /** A-Z as 0x80-0x99 (katakana in a Japanese save), then the 0x50 terminator. */
    private static void text(byte[] s, int off, String name) {
        for (int k = 0; k < name.length(); k++) s[off + k] = (byte) (0x80 + name.charAt(k) - 'A');
        s[off + name.length()] = 0x50;
    }
}
