package saves;

import java.util.Arrays;

/**
 * Builds Gen III (GBA) save files and Pokemon records for tests: one generation of 14 sections
 * (id, checksum, signature and save index in each sector's footer) in a 128 KiB file, with the
 * vanilla, CFRU (Radical Red, Unbound) or pokeemerald-expansion checksum lengths.
 */
public final class GbaSaves {
    private GbaSaves() {}

    public static final long SIGNATURE = 0x08012025L, UNBOUND_SIGNATURE = 0x01121999L;
    public static final int[] VANILLA = {3884, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 2000};
    public static final int[] CFRU = {3876, 4080, 4080, 4080, 3480, 4080, 4080, 4080, 4080, 4080, 4080, 4080, 4080, 1104};
    /** Expansion 1.15-style: SaveBlock2 3892 bytes, SaveBlock1 15760, storage tail 2400. */
    public static final int[] EXPANSION = {3892, 3968, 3968, 3968, 3856, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 3968, 2400};
    /** Section 1 offset of the party (count 4 bytes before it): FireRed/LeafGreen/CFRU, Ruby/Sapphire/Emerald. */
    public static final int PARTY_FRLG = 0x38, PARTY_RSE = 0x238;

    /** One generation of a save: 14 sections, each 4096 bytes with its footer written by {@link #bytes}. */
    public static final class Save {
        private final int[] lengths;
        private final long signature;
        private final byte[][] sections = new byte[14][0x1000];
        private final int chunk;

        /** {@code chunk}: PC bytes per PC section (3968 vanilla/expansion, 4080 CFRU). */
        public Save(int[] lengths, long signature, int chunk) {
            this.lengths = lengths;
            this.signature = signature;
            this.chunk = chunk;
        }

        public byte[] section(int id) {
            return sections[id];
        }

        /** Party records (100 bytes each) at {@code offset} in section 1, count 4 bytes before. */
        public Save party(int offset, byte[]... records) {
            sections[1][offset - 4] = (byte) records.length;
            for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, sections[1], offset + i * 100, 100);
            return this;
        }

        /** A record at {@code offset} of the PC buffer spread over sections 5..13. */
        public Save pc(int offset, byte[] record) {
            for (int i = 0; i < record.length; i++) {
                int at = offset + i;
                sections[5 + at / chunk][at % chunk] = record[i];
            }
            return this;
        }

        /** Box record (80 bytes, vanilla/expansion layout) at box 1.., slot 1..30. */
        public Save box(int box, int slot, byte[] record) {
            return pc(4 + ((box - 1) * 30 + slot - 1) * record.length, record);
        }

        /** The 128 KiB file: this generation in sectors 0..13 (save index 1), sectors 14..27 blank. */
        public byte[] bytes() {
            byte[] out = new byte[0x20000];
            for (int id = 0; id < 14; id++) {
                int base = id * 0x1000;
                System.arraycopy(sections[id], 0, out, base, 0xFF4);
                put16(out, base + 0xFF4, id);
                put16(out, base + 0xFF6, checksum(out, base, lengths[id]));
                put32(out, base + 0xFF8, signature);
                put32(out, base + 0xFFC, 1);
            }
            return out;
        }
    }

    public static Save vanilla() {
        return new Save(VANILLA, SIGNATURE, 3968);
    }

    public static Save radicalRed() {
        return new Save(CFRU, SIGNATURE, 4080);
    }

    public static Save unbound() {
        return new Save(CFRU, UNBOUND_SIGNATURE, 4080);
    }

    /** Its SaveBlock2 has data past the vanilla checksum length, as the game's own saves do. */
    public static Save expansion() {
        Save save = new Save(EXPANSION, SIGNATURE, 3968);
        save.section(0)[3888] = 1;
        return save;
    }

    /** The fields the record builders write; defaults make a plain level-5 Pokemon. */
    public static final class Mon {
        public int species, item, friendship = 70, ball = 4, metLocation = 16, metLevel = 5, game = 4, language = 2;
        public int level = 5, ppBonuses;
        public long pid, otid, exp, ribbons;
        public boolean hiddenAbility;
        public int[] moves = {33, 45, 0, 0}, pp = {35, 40, 0, 0}, evs = new int[6], ivs = {10, 11, 12, 13, 14, 15};
        public String nickname, ot = "ASH";

        public Mon(int species, long pid, long otid, String nickname, long exp) {
            this.species = species;
            this.pid = pid;
            this.otid = otid;
            this.nickname = nickname;
            this.exp = exp;
        }

        long ivWord() {
            long w = 0;
            for (int i = 0; i < 6; i++) w |= (long) ivs[i] << (5 * i);
            return w | (hiddenAbility ? 1L << 31 : 0);
        }
    }

    /** The 48 plain bytes of the four substructures in G, A, E, M order. */
    private static byte[] substructs(Mon m, boolean expansion) {
        byte[] p = new byte[48];
        put16(p, 0, m.species);
        put16(p, 2, m.item);
        put32(p, 4, m.exp);
        p[8] = (byte) m.ppBonuses;
        p[9] = (byte) m.friendship;
        if (expansion) put16(p, 10, m.ball);
        for (int i = 0; i < 4; i++) {
            put16(p, 12 + 2 * i, m.moves[i]);
            p[20 + i] = (byte) m.pp[i];
        }
        for (int i = 0; i < 6; i++) p[24 + i] = (byte) m.evs[i];
        p[37] = (byte) m.metLocation;
        put16(p, 38, m.metLevel | m.game << 7 | (expansion ? 0 : m.ball << 11));
        put32(p, 40, m.ivWord());
        put32(p, 44, m.ribbons);
        return p;
    }

    private static final String ORDERS = "GAEM GAME GEAM GEMA GMAE GMEA AGEM AGME AEGM AEMG AMGE AMEG "
            + "EGAM EGMA EAGM EAMG EMGA EMAG MGAE MGEA MAGE MAEG MEGA MEAG";

    /** An encrypted Gen III record: 80 bytes, or 100 with the party tail (level, stats). */
    public static byte[] pk3(Mon m, boolean party) {
        return encrypted(m, party, false);
    }

    /** The same for pokeemerald-expansion: ball in substructure 0, no ball bits in the origin word. */
    public static byte[] expansionRecord(Mon m, boolean party) {
        return encrypted(m, party, true);
    }

    private static byte[] encrypted(Mon m, boolean party, boolean expansion) {
        byte[] r = header(m, party ? 100 : 80);
        byte[] plain = substructs(m, expansion);
        int sum = 0;
        for (int i = 0; i < 48; i += 2) sum += u16(plain, i);
        put16(r, 0x1C, sum);
        String order = ORDERS.split(" ")[(int) (m.pid % 24)];
        long key = m.pid ^ m.otid;
        for (int pos = 0; pos < 4; pos++) {
            int from = "GAEM".indexOf(order.charAt(pos)) * 12;
            for (int w = 0; w < 12; w += 4) put32(r, 0x20 + pos * 12 + w, u32(plain, from + w) ^ key);
        }
        if (party) partyTail(r, m);
        return r;
    }

    /** Radical Red's 100-byte party record: the Gen III layout unencrypted in G, A, E, M order,
     *  with the CFRU ball byte at 0x2A (none in the origin word). */
    public static byte[] cfruParty(Mon m) {
        byte[] r = header(m, 100);
        System.arraycopy(substructs(m, true), 0, r, 0x20, 48);
        r[0x2A] = (byte) cfruBall(m.ball);
        partyTail(r, m);
        return r;
    }

    /** The 58-byte CFRU box record of Radical Red and Unbound. */
    public static byte[] cfruBox(Mon m) {
        byte[] r = Arrays.copyOf(header(m, 80), 58);
        put16(r, 0x1C, m.species);
        put16(r, 0x1E, m.item);
        put32(r, 0x20, m.exp);
        r[0x24] = (byte) m.ppBonuses;
        r[0x25] = (byte) m.friendship;
        r[0x26] = (byte) cfruBall(m.ball);
        long moves = 0;
        for (int i = 0; i < 4; i++) moves |= (long) (m.moves[i] & 0x3FF) << (10 * i);
        for (int i = 0; i < 5; i++) r[0x27 + i] = (byte) (moves >>> (8 * i));
        for (int i = 0; i < 6; i++) r[0x2C + i] = (byte) m.evs[i];
        r[0x33] = (byte) m.metLocation;
        put16(r, 0x34, m.metLevel | m.game << 7);
        put32(r, 0x36, m.ivWord());
        return r;
    }

    private static int cfruBall(int ball) {
        return ball >= 1 && ball <= 16 ? ball - 1 : ball;
    }

    private static byte[] header(Mon m, int size) {
        byte[] r = new byte[size];
        put32(r, 0, m.pid);
        put32(r, 4, m.otid);
        System.arraycopy(text(m.nickname, 10), 0, r, 8, 10);
        r[0x12] = (byte) m.language;
        r[0x13] = 2; // has species
        System.arraycopy(text(m.ot, 7), 0, r, 0x14, 7);
        return r;
    }

    private static void partyTail(byte[] r, Mon m) {
        r[0x54] = (byte) m.level;
        for (int i = 0; i < 7; i++) put16(r, 0x56 + 2 * i, 20);
    }

    /** English Gen III text, 0xFF-terminated and padded. */
    public static byte[] text(String s, int length) {
        String high = "0123456789!?.-\u00b7\u2026\u201c\u201d\u2018'\u2642\u2640\u00a5,\u00d7/ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) 0xFF);
        for (int i = 0; i < s.length() && i < length; i++) {
            char c = s.charAt(i);
            out[i] = (byte) (c == ' ' ? 0 : c == '\u00e9' ? 0x1B : 0xA1 + high.indexOf(c));
        }
        return out;
    }

    /**
     * A tiny pokeemerald-expansion ROM: the GF header at 0x100 (save block sizes for
     * {@link #EXPANSION}, party at 0x238 of SaveBlock1), a move table (20-byte entries, name
     * inline, PP at +16), an item table laid out as gItemsInfo (56-byte entries: price, secondary
     * id, pointers, then the name at +20) whose items 1..5 are the first balls and item 20 is
     * Leftovers, and species 0..7
     * (Bulbasaur..Squirtle, 32-byte entries: stats, types 1.15-style, gender, growth, abilities,
     * name). {@code title} goes at 0xA0.
     */
    public static byte[] expansionRom(String title) {
        byte[] rom = new byte[0x1000 + 8 * 32];
        System.arraycopy(title.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, rom, 0xA0, Math.min(12, title.length()));
        rom[0x176] = 10;
        int[] header = {0x188, 3892, 0x18C, 15760, 0x190, 0x234, 0x194, 0x238, 0x19C, 0xA, 0x1A0, 0, 0x1A4, 8,
                0x1BC, 0x0800_1000, 0x1C8, 0x0800_0800, 0x1CC, 0x0800_0400};
        for (int i = 0; i < header.length; i += 2) put32(rom, header[i], header[i + 1]);
        int[] pp = {0, 35, 25, 10, 15, 20, 20, 15, 15, 15, 35, 30, 5};
        String[] moves = new String[47];
        moves[1] = "Pound";
        moves[2] = "Karate Chop";
        moves[22] = "Vine Whip";
        moves[33] = "Tackle";
        moves[45] = "Growl";
        for (int i = 1; i < moves.length; i++) {
            int e = 0x400 + 20 * i;
            byte[] name = i == 46 ? new byte[]{0x0A, (byte) 0xFF} : text(moves[i] == null ? "" : moves[i], 13);
            System.arraycopy(name, 0, rom, e, name.length);
            rom[e + 16] = (byte) (i < pp.length ? pp[i] : i == 22 ? 25 : 35);
        }
        String[] items = new String[22];
        System.arraycopy(new String[]{"Master Ball", "Ultra Ball", "Great Ball", "Pok\u00e9 Ball", "Safari Ball"}, 0, items, 1, 5);
        items[20] = "Leftovers";
        for (int i = 1; i < items.length; i++) {
            int e = 0x800 + 56 * i;
            if (items[i] != null) {
                put32(rom, e, 100L * i); // price
                put16(rom, e + 4, i); // secondary id
                put32(rom, e + 8, 0x0800_0E71L); // field use function
                put32(rom, e + 12, 0x0800_0F00L); // description
            }
            byte[] name = i == 21 ? new byte[]{0x0A, (byte) 0xFF} : text(items[i] == null ? "" : items[i], 20);
            System.arraycopy(name, 0, rom, e + 20, name.length);
        }
        System.arraycopy(text("A device for catching.", 23), 0, rom, 0xF00, 23);
        int[][] stats = {{45, 49, 49, 45, 65, 65}, {60, 62, 63, 60, 80, 80}, {80, 82, 83, 80, 100, 100},
                {39, 52, 43, 65, 60, 50}, {58, 64, 58, 80, 80, 65}, {78, 84, 78, 100, 109, 85}, {44, 48, 65, 43, 50, 64}};
        String[] names = {"Bulbasaur", "Ivysaur", "Venusaur", "Charmander", "Charmeleon", "Charizard", "Squirtle"};
        int[] types = {13, 13, 13, 11, 11, 11, 12};
        for (int id = 1; id <= 7; id++) {
            int e = 0x1000 + 32 * id;
            for (int k = 0; k < 6; k++) rom[e + k] = (byte) stats[id - 1][k];
            rom[e + 6] = (byte) types[id - 1];
            rom[e + 7] = (byte) (id <= 3 ? 4 : id == 6 ? 3 : types[id - 1]);
            rom[e + 8] = 31;
            rom[e + 9] = 3;
            put16(rom, e + 10, 65 + (id - 1) / 3);
            System.arraycopy(text(names[id - 1], 11), 0, rom, e + 16, 11);
        }
        return rom;
    }

    /** {@code length} bytes at {@code offset} of the PC buffer (sections 5.., {@code chunk} bytes
     *  each) of the file's newest generation: the highest save index among signed sectors. */
    public static byte[] pcBytes(byte[] file, int chunk, int offset, int length) {
        long newest = -1;
        for (int s = 0; s < 28; s++) if (u32(file, s * 0x1000 + 0xFF8) != 0) newest = Math.max(newest, u32(file, s * 0x1000 + 0xFFC));
        int[] sector = new int[14];
        for (int s = 0; s < 28; s++) {
            if (u32(file, s * 0x1000 + 0xFF8) != 0 && u32(file, s * 0x1000 + 0xFFC) == newest) sector[u16(file, s * 0x1000 + 0xFF4)] = s * 0x1000;
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = file[sector[5 + (offset + i) / chunk] + (offset + i) % chunk];
        return out;
    }

    /** The Gen III section checksum: 32-bit word sum folded to 16 bits. */
    public static int checksum(byte[] b, int base, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 4) sum += u32(b, base + i);
        sum &= 0xFFFFFFFFL;
        return (int) ((sum >>> 16) + sum) & 0xFFFF;
    }

    public static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    public static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
    }

    public static void put16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }

    public static void put32(byte[] b, int o, long v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (8 * i));
    }
}
