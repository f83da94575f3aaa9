package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Gen2SaveReader {
    // Gen II save reader. Two candidate party layouts are probed:
    //   - first:  party count @ 0x2865, mons @ 0x286D
    //   - second: party count @ 0x288A, mons @ 0x2892
    //   - PartyMon struct = 48 bytes (item@1, moves@2-5, id@6-7, exp@8-10,
    //                                 IVs@21-22, PP@23-26, happy@27, level@31,
    //                                 HP@34-35, maxHP@36-37, stats@38-47[atk,def,spd,spclatk,spcldef])
    //   - OT names @ party_base + 288, stride 11 → 66 bytes
    //   - Nicknames @ OT + 66, stride 11 → 66 bytes
    private static final int PARTY_COUNT_OFFSET = 0x2865;
    private static final int STRUCT_BASE        = 0x286D;
    private static final int PARTY_COUNT_OFFSET_GS = 0x288A;
    private static final int STRUCT_BASE_GS        = 0x2892;
    private static final int STRUCT_SIZE        = 48;
    private static final int MAX_PARTY          = 6;

    /** One decoded Gen II Pokémon (raw gen-2 values). */
    public static final class Gen2Record {
        public final int rawSpeciesIndex;     // gen-2 species index (1-251)
        public final int level;               // 1-100 (byte at +31)
        public final int currentHp;           // struct+34..35; -1 for boxed mons
        public final int maxHp;               // struct+36..37; -1 for boxed mons
        public final int attack;              // struct+38..39; -1 for boxed mons
        public final int defense;             // struct+40..41; -1 for boxed mons
        public final int speed;               // struct+42..43; -1 for boxed mons
        public final int specialAttack;       // struct+44..45; -1 for boxed mons
        public final int specialDefense;      // struct+46..47; -1 for boxed mons
        public final int[] moves;             // move IDs [4]
        public final int[] movePp;            // +23..26, low 6 bits
        public final int experience;          // 3-byte big-endian @ +8..10 (struct) or box rec @ +8..10
        public final int[] statExp;           // HP, Attack, Defense, Speed, Special; big-endian @ +11..20
        public final int otId;                // big-endian @ +6..7 (struct) or box rec @ +6..7
        public final String otName;           // decoded OT name @ party_base+288 (party) or the box's OT name list
        public final String nickname;         // decoded nickname @ party_base+354 (party) or the box's nickname list, stride 11
        public final int ivAttack;            // 0-15 (bits 12-15)
        public final int ivDefense;           // 0-15 (bits 8-11)
        public final int ivSpeed;             // 0-15 (bits 4-7)
        public final int ivSpecial;           // 0-15 (bits 0-3)
        public final int heldItemIndex;       // struct [1] or box rec [1]; 0 = no item
        public final int friendship;          // struct +27 or box rec +27
        public final int slotNumber;          // 1-based slot
        public final int boxNumber;           // 0 = party, 1-14 = box

        Gen2Record(int rawSpeciesIndex, int level, int currentHp, int maxHp,
                   int attack, int defense, int speed,
                   int specialAttack, int specialDefense,
                   int[] moves, int[] movePp,
                   int experience, int[] statExp, int otId, String otName, String nickname,
                   int ivAttack, int ivDefense, int ivSpeed, int ivSpecial, int heldItemIndex, int friendship,
                   int slotNumber, int boxNumber) {
            this.rawSpeciesIndex = rawSpeciesIndex;
            this.level = level;
            this.currentHp = currentHp;
            this.maxHp = maxHp;
            this.attack = attack;
            this.defense = defense;
            this.speed = speed;
            this.specialAttack = specialAttack;
            this.specialDefense = specialDefense;
            this.moves = moves;
            this.movePp = movePp;
            this.experience = experience;
            this.statExp = statExp;
            this.otId = otId;
            this.otName = otName;
            this.nickname = nickname;
            this.ivAttack = ivAttack;
            this.ivDefense = ivDefense;
            this.ivSpeed = ivSpeed;
            this.ivSpecial = ivSpecial;
            this.heldItemIndex = heldItemIndex;
            this.friendship = friendship;
            this.slotNumber = slotNumber;
            this.boxNumber = boxNumber;
        }
    }

    /** Quick check: does this save look like the Crystal layout? True iff the first party layout
     *  (@0x2865) parses plausibly and the second (@0x288A) does not. */
    public static boolean usesCrystalLayout(Path savePath) {
        try {
            byte[] data = Files.readAllBytes(savePath);
            // Only the first layout's six structs are checked against the file length here; a
            // shorter file counts as not Crystal.
            if (data.length < STRUCT_BASE + MAX_PARTY * STRUCT_SIZE) return false;
            // If both layouts look plausible, this returns false, so it is true only when the two
            // probes disagree.
            return plausibleParty(data, PARTY_COUNT_OFFSET)
                    && !plausibleParty(data, PARTY_COUNT_OFFSET_GS);
        } catch (IOException unreadable) {
            // An unreadable file reports false instead of propagating the IOException.
            return false;
        }
    }

    private static boolean plausibleParty(byte[] data, int countOffset) {
        // Keeps the furthest terminator position, countOffset + 7 for a full party, inside the
        // array before anything is read.
        if (countOffset + 1 + MAX_PARTY >= data.length) return false;
        int count = data[countOffset] & 0xFF;
        if (count < 1 || count > MAX_PARTY) return false;
        // The species list must end with 0xFF directly after the last counted entry, so a count of
        // 3 requires 0xFF at countOffset + 4.
        if ((data[countOffset + 1 + count] & 0xFF) != 0xFF) return false;
        for (int i = 0; i < count; i++) {
            int species = data[countOffset + 1 + i] & 0xFF;
            // 0xfb is 251, the same upper species bound that readParty applies per struct. 0xFD
            // marks an egg.
            if ((species < 1 || species > 0xfb) && species != 0xFD) return false;
        }
        return true;
    }

    /** Read & decode all gen-2 party Pokémon. Auto-detects which party layout is populated.
     *  Returns up to 6 records; empty if neither layout looks plausible. */
    public static List<Gen2Record> readParty(Path savePath) throws IOException {
        byte[] data = Files.readAllBytes(savePath);
        List<Gen2Record> out = new ArrayList<>();

        // Use the first party layout that parses plausibly.
        int countOffset = -1, structBase = -1;
        // Order matters: when both layouts parse, the first layout wins.
        for (int[] candidate : new int[][] {
                {PARTY_COUNT_OFFSET, STRUCT_BASE},
                {PARTY_COUNT_OFFSET_GS, STRUCT_BASE_GS}}) {
            // Needs the whole six-struct block (288 bytes) present before this candidate is
            // considered.
            if (data.length < candidate[1] + MAX_PARTY * STRUCT_SIZE) continue;
            if (plausibleParty(data, candidate[0])) {
                countOffset = candidate[0];
                structBase = candidate[1];
                break;
            }
        }
        if (countOffset < 0) return out;

        int partyCount = data[countOffset] & 0xFF;
        // Names follow all six structs, not just the used ones: with 0x286D the OT list starts at
        // 0x298D and nicknames at 0x29CF.
        int otBase       = structBase + MAX_PARTY * STRUCT_SIZE;
        int nickBase     = otBase + MAX_PARTY * NAME_FIELD_LEN_INT;

        // plausibleParty already limited partyCount to 1..6, so off stays within the
        // length-checked struct block.
        for (int i = 0; i < partyCount; i++) {
            // Eggs are skipped, as for the boxes.
            if ((data[countOffset + 1 + i] & 0xFF) == 0xFD) continue;
            int off = structBase + i * STRUCT_SIZE;
            int species = data[off + 0] & 0xFF;
            // Skipped slots leave gaps, since slotNumber is still i + 1.
            if (species < 1 || species > 251) continue;

            int heldItem = data[off + 1] & 0xFF;
            int[] moves = new int[] {
                    data[off + 2] & 0xFF,
                    data[off + 3] & 0xFF,
                    data[off + 4] & 0xFF,
                    data[off + 5] & 0xFF,
            };
            int otId = u16(data, off + 6);
            // Three bytes big-endian; the maximum 0xFFFFFF (16777215) fits in an int without sign
            // problems.
            int exp = (data[off + 8] & 0xFF) << 16
                    | (data[off + 9] & 0xFF) << 8
                    |  data[off + 10] & 0xFF;
            // One nibble per IV, high to low: 0xA5C3 gives attack 10, defense 5, speed 12, special
            // 3.
            int ivWord = u16(data, off + 21);
            int ivAtk = (ivWord >>> 12) & 0xF;
            int ivDef = (ivWord >>>  8) & 0xF;
            int ivSpd = (ivWord >>>  4) & 0xF;
            int ivSpc = (ivWord >>>  0) & 0xF;
            // Only the low 6 bits are kept, so 0xDF reads as 31.
            int[] movePp = new int[] {
                    data[off + 23] & 0x3F,
                    data[off + 24] & 0x3F,
                    data[off + 25] & 0x3F,
                    data[off + 26] & 0x3F,
            };
            int friendship = data[off + 27] & 0xFF;
            int level = data[off + 31] & 0xFF;
            // A bad level drops the whole mon even though its other fields were already read.
            if (level < 1 || level > 100) continue;
            int currentHp = u16(data, off + 34);
            int maxHp     = u16(data, off + 36);
            int attack = u16(data, off + 38);
            int defense = u16(data, off + 40);
            int speed = u16(data, off + 42);
            int specialAttack = u16(data, off + 44);
            int specialDefense = u16(data, off + 46);

            String otName = decodeGen2Text(data, otBase + i * NAME_FIELD_LEN_INT, NAME_FIELD_LEN_INT);
            String nickname = decodeGen2Text(data, nickBase + i * NAME_FIELD_LEN_INT, NAME_FIELD_LEN_INT);

            out.add(new Gen2Record(species, level, currentHp, maxHp,
                    attack, defense, speed, specialAttack, specialDefense,
                    moves, movePp, exp, new int[] {u16(data, off + 11), u16(data, off + 13),
                    u16(data, off + 15), u16(data, off + 17), u16(data, off + 19)}, otId, otName, nickname,
                    ivAtk, ivDef, ivSpd, ivSpc, heldItem, friendship,
                    i + 1, 0));
        }
        return out;
    }

    /** Box-list sizes. */
    private static final int BOX_COUNT_INT     = 14;
    private static final int BOX_SLOTS_INT     = 20;
    private static final int BOX_REC_SIZE      = 32;
    private static final int BOX_SPLIT_AT_INT  = 7;

    private static final int NAME_FIELD_LEN_INT = 11;

    // Box storage banks: boxes 1-7 start at 0x4000, boxes 8-14 at 0x6000.
    private static final int BOX_BANK_1        = 0x4000;
    private static final int BOX_BANK_2        = 0x6000;
    // One box list: count byte, species list + terminator, records, OT names, nicknames.
    private static final int BOX_LIST_SIZE = (NAME_FIELD_LEN_INT * 2 + BOX_REC_SIZE + 1) * BOX_SLOTS_INT + 2;
    /**
     * Lists sit 1104 bytes apart, so box index 2 starts at 0x4000 + 2208 = 0x48A0.
     */
    private static final int BOX_STRIDE = BOX_LIST_SIZE + 2;

    public static int boxCount() {
        return BOX_COUNT_INT;
    }

    public static int boxCapacity() {
        return BOX_SLOTS_INT;
    }

    /** Read & decode all gen-2 BOXED Pokémon. Boxes 1-7 come from the first bank, boxes 8-14 from the second.
     *  Records carry {@code boxNumber} 1-14 and {@code slotNumber} 1-20. */
    public static List<Gen2Record> readBoxes(Path savePath) throws IOException {
        byte[] data = Files.readAllBytes(savePath);
        List<Gen2Record> out = new ArrayList<>();
        int recSize   = BOX_REC_SIZE;

        // The currently open box is read from the location GbCurrentBox reports, when a valid list is there.
        GbCurrentBox.Open open = GbCurrentBox.gen2(data);
        for (int box = 0; box < BOX_COUNT_INT; box++) {
            // Box index 7 wraps back to the start of the second bank at 0x6000.
            int base = (box < BOX_SPLIT_AT_INT)
                    ? BOX_BANK_1 + box * BOX_STRIDE
                    : BOX_BANK_2 + (box - BOX_SPLIT_AT_INT) * BOX_STRIDE;
            // The open box's location replaces the computed base only if GbCurrentBox finds a
            // valid list there; a null result keeps the bank layout.
            if (open != null && open.index() == box
                    && GbCurrentBox.validList(data, open.offset(),
                                              BOX_SLOTS_INT, recSize, 31)) {
                base = open.offset();
            }
            // A list that would run past the end of the file is skipped, and that box yields no
            // records.
            if (base < 0 || base + BOX_LIST_SIZE > data.length) continue;
            int count = data[base] & 0xFF;
            // A count above 20 rejects the whole box rather than clamping it.
            if (count > BOX_SLOTS_INT) continue;

            // Records start after the count byte, 20 species bytes and the terminator, at base +
            // 22.
            int recBase   = base + 1 + BOX_SLOTS_INT + 1;
            int otBase    = recBase   + BOX_SLOTS_INT * recSize;
            int nickBase  = otBase    + BOX_SLOTS_INT * NAME_FIELD_LEN_INT;

            for (int i = 0; i < count; i++) {
                int off = recBase + i * recSize;
                int species = data[off + 0] & 0xFF;
                // A record is used only when its own species byte is nonzero and equals the
                // matching species-list entry.
                if (species < 1 || species != (data[base + 1 + i] & 0xFF)) continue;
                int level = data[off + 31] & 0xFF;
                if (level < 1 || level > 100) continue;
                int ivWord = u16(data, off + 21);
                int[] moves = new int[] {
                    data[off + 2] & 0xFF,
                    data[off + 3] & 0xFF,
                    data[off + 4] & 0xFF,
                    data[off + 5] & 0xFF,
                };
                int[] movePp = new int[] {
                    data[off + 23] & 0x3F,
                    data[off + 24] & 0x3F,
                    data[off + 25] & 0x3F,
                    data[off + 26] & 0x3F,
                };
                int exp = (data[off + 8] & 0xFF) << 16
                        | (data[off + 9] & 0xFF) << 8
                        |  data[off + 10] & 0xFF;
                // Box records are 32 bytes and end at the level byte, so HP and stats are
                // unavailable and are set to -1.
                out.add(new Gen2Record(species, level,
                        -1, -1,
                        -1, -1, -1, -1, -1,
                        moves, movePp, exp, new int[] {u16(data, off + 11), u16(data, off + 13),
                        u16(data, off + 15), u16(data, off + 17), u16(data, off + 19)}, u16(data, off + 6),
                        decodeGen2Text(data, otBase   + i * NAME_FIELD_LEN_INT, NAME_FIELD_LEN_INT),
                        decodeGen2Text(data, nickBase + i * NAME_FIELD_LEN_INT, NAME_FIELD_LEN_INT),
                        (ivWord >>> 12) & 0xF, (ivWord >>> 8) & 0xF, (ivWord >>> 4) & 0xF, ivWord & 0xF,
                        data[off + 1] & 0xFF, data[off + 27] & 0xFF, i + 1, box + 1));
            }
        }
        return out;
    }

    /** Gen II text — byte range 0x80-0x99 = A-Z, 0xA0-0xB9 = a-z, 0xF6-0xFF = 0-9, 0x50 = terminator.
     *  Any other byte becomes '?'. */
    private static String decodeGen2Text(byte[] data, int off, int maxChars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxChars; i++) {
            int c = data[off + i] & 0xFF;
            // 0x50 ends the name early; a field with no terminator yields all 11 characters, so
            // 0x87 0x84 0x50 decodes to "HE".
            if (c == 0x50) break;
            if      (c >= 0x80 && c <= 0x99) sb.append((char) ('A' + (c - 0x80)));
            else if (c >= 0xA0 && c <= 0xB9) sb.append((char) ('a' + (c - 0xA0)));
            else if (c >= 0xF6 && c <= 0xFF) sb.append((char) ('0' + (c - 0xF6)));
            else sb.append('?');
        }
        return sb.toString();
    }

    private static int u16(byte[] data, int offset) {
        // Big-endian: bytes 0x01 0x2C give 300.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
