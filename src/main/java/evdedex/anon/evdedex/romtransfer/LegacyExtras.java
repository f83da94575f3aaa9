/*
 * Turns one Gen 1 or Gen 2 party or box slot of a save file into an ordered tree of
 * LinkedHashMaps, and renders such a tree as indented text. layoutOf picks a save layout, slots
 * walks the party list and every box to find record, OT-name and nickname offsets, and build reads
 * one Slot's record into grouped maps: source, raw, species, level, moves, trainer, nickname, DVs,
 * stat exp, per-generation fields, party stats and derived values. Every byte read goes through
 * u8/u16/u24 and a Claim, so unclaimedBytes can run the same decoder and list record offsets no
 * field reads. GbText turns in-game name bytes into Java strings, and describe prints any
 * resulting map.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Decodes every field of a Gen 1 / Gen 2 party or box record (DVs, stat exp, box
 * level, catch rate, status bytes, caught data, ...) into nested maps.
 *
 * <p>
 * Claim-set model: every decoded byte offset is claimed, so offsets that no field
 * covers can be listed with {@link #unclaimedBytes}.
 */
public final class LegacyExtras {

    /**
     * Written as the first key of every decoded map, so readers of the output can tell which field
     * set they have.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Offsets of the party count byte in each layout; slots and layoutOf both treat the party
     * list, records and names as laid out at fixed distances after it.
     */
    private static final int G1_PARTY_COUNT_INT = 0x2F2C;
    private static final int G1_PARTY_COUNT_JPN = 0x2ED5;
    private static final int G1_BOX_BANK_1 = 0x4000;
    private static final int G1_BOX_BANK_2 = 0x6000;
    private static final int G2_PARTY_COUNT_C = 0x2865;
    private static final int G2_PARTY_COUNT_GS = 0x288A;

    /**
     * The japanese flag picks 6-byte instead of 11-byte names, 30-slot boxes and the JPN glyph
     * table; both Gen 2 layouts are non-Japanese, so every Gen 2 path uses 11-byte names and
     * 20-slot boxes.
     */
    public enum Layout {
        GEN1_INT(1, false), GEN1_JPN(1, true), GEN2_GS(2, false), GEN2_CRYSTAL(2, false);

        public final int generation;
        public final boolean japanese;

        Layout(int generation, boolean japanese) {
            this.generation = generation;
            this.japanese = japanese;
        }
    }

    /**
     * Save coordinates of one slot's record, OT name and nickname.
     */
    public record Slot(int boxNumber, // 0 = party, otherwise 1-based box index
            int slotNumber, int recordOffset, int recordSize, int otOffset, int nickOffset, int nameLength,
            int listByte, // count-list byte: species (or 0xFD egg on Gen 2)
            String readerSkipReason // non-null when the record looks invalid or is an egg
    ) {

        /**
         * Box number 0 marks the party; build uses this to decide whether party-only fields (party
         * level, status, current HP, stats) are read.
         */
        public boolean party() {
            return boxNumber == 0;
        }

        /**
         * Tests only the count-list byte, not the generation, so build additionally requires Gen 2
         * before reporting isEgg.
         */
        public boolean egg() {
            return listByte == 0xFD;
        }
    }

    private LegacyExtras() {}

    // ---- layout detection ----------------------------------------------------------

    public static Layout layoutOf(byte[] save, int generation) {
        // Gen 1 defers entirely to Gen1SaveReader and returns null when it cannot decide. Any
        // other generation value is treated as Gen 2: the Crystal offset is tried before the
        // Gold/Silver one, so a save that looks plausible at both is reported as Crystal, and the
        // length checks keep the probes inside the array.
        if (generation == 1) {
            // The same language decision the reader and the box writer use.
            Boolean jpn = Gen1SaveReader.isJapanese(save);
            return jpn == null ? null : jpn ? Layout.GEN1_JPN : Layout.GEN1_INT;
        }
        if (save.length >= G2_PARTY_COUNT_C + 296 && plausibleGen2Party(save, G2_PARTY_COUNT_C)) {
            return Layout.GEN2_CRYSTAL;
        }
        if (save.length >= G2_PARTY_COUNT_GS + 296 && plausibleGen2Party(save, G2_PARTY_COUNT_GS)) {
            return Layout.GEN2_GS;
        }
        return null;
    }

    /**
     * Accepts a party list only if the count is 1-6, the byte after the last entry is 0xFF and
     * each entry is 1-251 or 0xFD. Example: count 2 needs two valid bytes at countOffset+1 and +2
     * and 0xFF at +3.
     */
    private static boolean plausibleGen2Party(byte[] b, int countOffset) {
        int count = b[countOffset] & 0xFF;
        if (count < 1 || count > 6) {
            return false;
        }
        if ((b[countOffset + 1 + count] & 0xFF) != 0xFF) {
            return false; // list 0xFF-terminated
        }
        for (int i = 0; i < count; i++) {
            int s = b[countOffset + 1 + i] & 0xFF;
            if (!((s >= 1 && s <= 251) || s == 0xFD)) {
                return false; // species internal 1-251 or egg 0xFD
            }
        }
        return true;
    }

    // ---- enumeration ----------------------------------------------------------------

    /**
     * Every party slot (1-6) and every occupied box slot (no empty-skip). Records shown
     * regardless of species/egg validity.
     */
    public static List<Slot> slots(byte[] b, Layout layout) {
        // A null layout yields an empty list, which makes find and forSlot return null rather than
        // throw.
        List<Slot> out = new ArrayList<>();
        if (layout == null) {
            return out;
        }
        boolean g1 = layout.generation == 1;
        // Name length, record sizes and party size together fix every offset below, so they must
        // match the layout's real struct sizes.
        int nameLen = layout.japanese ? 6 : 11; // Japanese OT/nick 6 bytes, international 11
        int partySize = g1 ? 44 : 48;
        int storedSize = g1 ? 33 : 32;
        int countOff = switch (layout) {
            case GEN1_INT -> G1_PARTY_COUNT_INT;
            case GEN1_JPN -> G1_PARTY_COUNT_JPN;
            case GEN2_GS -> G2_PARTY_COUNT_GS;
            case GEN2_CRYSTAL -> G2_PARTY_COUNT_C;
        };
        // The count byte, six list bytes and a terminator take 8 bytes, so records start at
        // countOff+8. OT names begin after all six record slots and nicknames after all six OT
        // names, regardless of how many slots are filled.
        int structBase = countOff + 8;
        // The count is capped at 6 so a corrupt count byte cannot walk past the six record slots.
        int count = Math.min(6, b[countOff] & 0xFF);
        int otBase = structBase + 6 * partySize;
        int nickBase = otBase + 6 * nameLen;
        for (int i = 0; i < count; i++) {
            int off = structBase + i * partySize;
            int list = b[countOff + 1 + i] & 0xFF;
            int species = b[off] & 0xFF;
            int level = b[off + (g1 ? 33 : 31)] & 0xFF;
            String skip = null;
            // The party check only flags the slot; it is still listed, with the reason stored in
            // the Slot. Gen 1 species are not range-checked here because its species byte is an
            // internal index, not 1-251.
            if (!g1 && (species < 1 || species > 251)) {
                skip = "species byte " + species + " outside 1-251";
            } else if (level < 1 || level > 100) {
                skip = "level " + level + " outside 1-100";
            }
            out.add(new Slot(0, i + 1, off, partySize, otBase + i * nameLen, nickBase + i * nameLen, nameLen, list,
                    skip));
        }

        // Each box holds a count byte, capacity list bytes, a terminator, capacity records, then
        // capacity OT names and capacity nicknames. Example for Gen 1 international:
        // 1+20+1+20*33+20*11*2 = 1122 bytes; Gen 2 gives 1102 bytes.
        int capacity = layout.japanese ? 30 : 20;
        int boxCount = g1 ? (layout.japanese ? 8 : 12) : 14;
        int sizeBoxList = 1 + capacity + 1 + capacity * storedSize + capacity * nameLen * 2;
        // The box currently open in game may live at a separate offset; GbCurrentBox reports its
        // index and location, or null.
        GbCurrentBox.Open open = g1 ? GbCurrentBox.gen1(b) : GbCurrentBox.gen2(b);
        for (int box = 0; box < boxCount; box++) {
            int base;
            if (g1) {
                // Gen 1 splits boxes evenly over two banks: 6+6 for international, 4+4 for
                // Japanese.
                int half = boxCount / 2;
                base = box < half ? G1_BOX_BANK_1 + box * sizeBoxList : G1_BOX_BANK_2 + (box - half) * sizeBoxList;
            } else {
                // Gen 2 boxes are spaced two bytes further apart than their list size
                int stride = sizeBoxList + 2;
                // Gen 2 puts boxes 1-7 in the first bank and 8-14 in the second, each 1104 bytes
                // apart (1102+2).
                base = box < 7 ? G1_BOX_BANK_1 + box * stride : G1_BOX_BANK_2 + (box - 7) * stride;
            }
            // The open box is read from its live location only when GbCurrentBox.validList accepts
            // the list there, using a level offset of 3 for Gen 1 or 31 for Gen 2; otherwise the
            // bank copy is used.
            if (open != null && open.index() == box
                    && GbCurrentBox.validList(b, open.offset(), capacity, storedSize, g1 ? 3 : 31)) {
                base = open.offset(); // the open box's live copy takes precedence
            }
            // Boxes that would run past the end of a short save, or whose count exceeds capacity,
            // are dropped silently instead of being reported with a skip reason.
            if (base + sizeBoxList > b.length) {
                continue;
            }
            int n = b[base] & 0xFF;
            if (n > capacity) {
                continue;
            }
            // Records follow the count byte, capacity list bytes and the terminator, so record i
            // sits at base+1+capacity+1+i*storedSize.
            int recBase = base + 1 + capacity + 1;
            int bOt = recBase + capacity * storedSize;
            int bNick = bOt + capacity * nameLen;
            for (int i = 0; i < n; i++) { // no empty-slot skip
                int off = recBase + i * storedSize;
                int species = b[off] & 0xFF;
                int list = b[base + 1 + i] & 0xFF;
                int level = b[off + (g1 ? 3 : 31)] & 0xFF;
                String skip = null;
                // Checks run in order: an empty species, then a record/list mismatch (reported as
                // an egg when Gen 2 lists 0xFD), then a level outside 1-100; only the first
                // failing check is recorded.
                if (species < 1) {
                    skip = "species byte 0";
                } else if (species != list) {
                    skip = list == 0xFD && !g1 ? "egg (list byte 0xFD)"
                            : "species list says " + list + ", record says " + species;
                } else if (level < 1 || level > 100) {
                    skip = "level " + level + " outside 1-100";
                }
                out.add(new Slot(box + 1, i + 1, off, storedSize, bOt + i * nameLen, bNick + i * nameLen, nameLen, list,
                        skip));
            }
        }
        return out;
    }

    /**
     * Re-enumerates the whole save on each call, so looking up many slots repeats the full scan;
     * box 0 addresses the party.
     */
    public static Slot find(byte[] save, Layout layout, int boxNumber, int slotNumber) {
        for (Slot s : slots(save, layout)) {
            if (s.boxNumber == boxNumber && s.slotNumber == slotNumber) {
                return s;
            }
        }
        return null;
    }

    /** Reads the save and decodes one slot; null when the slot does not exist. */
    public static LinkedHashMap<String, Object> forSlot(Path savePath, int generation, boolean isPrism, String gameLabel,
            int boxNumber, int slotNumber) throws IOException {
        // Reads the file and redetects the layout on every call; an undetectable layout or absent
        // slot gives null.
        byte[] save = Files.readAllBytes(savePath);
        Layout layout = layoutOf(save, generation);
        Slot slot = find(save, layout, boxNumber, slotNumber);
        return slot == null ? null : build(save, layout, slot, isPrism, gameLabel);
    }

    // ---- decode ---------------------------------------------------------------------

    public static LinkedHashMap<String, Object> build(byte[] save, Layout layout, Slot s, boolean isPrism,
            String gameLabel) {
        // Passes no claim array, so the Claim inside does no bookkeeping.
        return build(save, layout, s, isPrism, gameLabel, null);
    }

    /**
     * Record offsets that no decoded field covers; -1 means the OT name was not decoded,
     * -2 the nickname.
     */
    public static List<Integer> unclaimedBytes(byte[] save, Layout layout, Slot s, boolean isPrism) {
        // Two extra entries past the record bytes stand for the OT name and nickname, so one
        // boolean array tracks both record offsets and the two names.
        boolean[] claimed = new boolean[s.recordSize + 2];
        // The game label is irrelevant here; only the side effect of marking claimed offsets is
        // used and the returned map is discarded.
        build(save, layout, s, isPrism, "", claimed);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < s.recordSize; i++) {
            if (!claimed[i]) {
                out.add(i);
            }
        }
        if (!claimed[s.recordSize]) {
            out.add(-1); // OT name fully dropped
        }
        if (!claimed[s.recordSize + 1]) {
            out.add(-2); // nickname fully dropped
        }
        return out;
    }

    /**
     * Field offsets are relative to a copy of the record, so the save is only read directly for
     * the two names. The order of sections fixes the key order of the output map, because every
     * level is a LinkedHashMap.
     */
    private static LinkedHashMap<String, Object> build(byte[] save, Layout layout, Slot s, boolean isPrism,
            String gameLabel, boolean[] claimed) {
        boolean g1 = layout.generation == 1;
        // Copying the record first means every u8/u16/u24 call below indexes within the record and
        // can be claimed by record offset.
        byte[] r = new byte[s.recordSize];
        System.arraycopy(save, s.recordOffset, r, 0, s.recordSize);
        Claim c = new Claim(claimed);
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("formatVersion", FORMAT_VERSION);

        // ---- source
        LinkedHashMap<String, Object> src = new LinkedHashMap<>();
        src.put("generation", layout.generation);
        src.put("layout", isPrism ? layout.name() + "_PRISM" : layout.name());
        src.put("game", gameLabel);
        src.put("japanese", layout.japanese);
        src.put("container", s.party() ? "party" : "box");
        src.put("box", s.boxNumber);
        src.put("slot", s.slotNumber);
        src.put("recordOffset", s.recordOffset);
        src.put("recordSize", s.recordSize);
        src.put("speciesListByte", s.listByte);
        src.put("isEgg", (!g1) && s.egg());
        if (s.readerSkipReason != null) {
            src.put("readerSkipReason", s.readerSkipReason);
        }
        m.put("source", src);

        // ---- raw blobs (verbatim)
        LinkedHashMap<String, Object> raw = new LinkedHashMap<>();
        // The raw record is cloned again so the map does not share the array that the decoding
        // below reads.
        raw.put("record", r.clone());
        raw.put("otName", slice(save, s.otOffset, s.nameLength));
        raw.put("nickname", slice(save, s.nickOffset, s.nameLength));
        m.put("raw", raw);

        // ---- species
        int speciesByte = u8(r, 0, c);
        LinkedHashMap<String, Object> sp = new LinkedHashMap<>();
        sp.put("index", speciesByte);
        Integer dex;
        String defaultName;
        if (g1) {
            // Gen 1 internal indexes above 0xBE are not looked up, giving dex null. Japanese
            // default names are indexed by dex number, international ones by internal index.
            int d0 = speciesByte <= 0xBE ? LegacyTables.GEN1_INTERNAL_TO_DEX[speciesByte] : 0;
            dex = d0 == 0 ? null : d0;
            sp.put("showdownId", Gen1SpeciesTable.showdownIdForRaw(speciesByte));
            defaultName = layout.japanese
                    ? (dex != null && dex >= 1 && dex <= 251 ? LegacyTables.JPN_SPECIES_NAMES[dex] : null)
                    : (speciesByte >= 1 && speciesByte <= 0xBE ? LegacyTables.GEN1_SPECIES_NAMES[speciesByte] : null);
        } else if (isPrism) {
            // With the isPrism flag the species byte goes through PrismSpeciesTable and its own
            // name table instead of being taken as the dex number.
            dex = PrismSpeciesTable.nationalDexForRaw(speciesByte);
            defaultName = (speciesByte >= 1 && speciesByte <= 0xFF)
                    ? LegacyTables.PRISM_SPECIES_NAMES[speciesByte]
                    : null;
        } else {
            dex = (speciesByte >= 1 && speciesByte <= 251) ? speciesByte : null;
            defaultName = dex != null ? LegacyTables.GEN2_SPECIES_NAMES[dex] : null;
        }
        // A missing dex number is written as -1 so the key is always an integer.
        sp.put("nationalDex", dex == null ? -1 : dex);
        sp.put("defaultName", defaultName);
        m.put("species", sp);

        // ---- level / exp
        LinkedHashMap<String, Object> lv = new LinkedHashMap<>();
        // Experience is a 24-bit big-endian value: bytes 0x00 0x01 0x2C give 300.
        int exp = g1 ? u24(r, 14, c) : u24(r, 8, c);
        lv.put("experience", exp);
        if (g1) {
            lv.put("boxLevel", u8(r, 3, c));
            if (s.party()) {
                lv.put("partyLevel", u8(r, 33, c));
            }
            // The reported level is the party level for party slots and the box level otherwise;
            // both bytes were already claimed just above.
            lv.put("level", s.party() ? (r[33] & 0xFF) : (r[3] & 0xFF));
        } else {
            lv.put("level", u8(r, 31, c));
        }
        m.put("level", lv);

        // ---- moves (+ PP-ups); ids are raw
        int moveBase = g1 ? 8 : 2;
        int ppBase = g1 ? 29 : 23;
        List<Object> moves = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int id = u8(r, moveBase + i, c);
            int ppByte = u8(r, ppBase + i, c);
            LinkedHashMap<String, Object> mv = new LinkedHashMap<>();
            mv.put("slot", i + 1);
            mv.put("id", id);
            if (isPrism) {
                mv.put("prismConstant", (id > 0 && id < LegacyTables.PRISM_MOVES.length) ? LegacyTables.PRISM_MOVES[id]
                        : null);
                // Heuristic slug derived from the constant name; the constant above is the fact.
                String hint = (id > 0 && id < LegacyTables.PRISM_MOVES.length && LegacyTables.PRISM_MOVES[id] != null)
                        ? LegacyTables.PRISM_MOVES[id].toLowerCase(Locale.ROOT).replace("_", "")
                        : null;
                mv.put("showdownIdHint", hint);
            } else {
                mv.put("showdownId", id == 0 ? null : RomMoveIdTable.idFor(id));
            }
            // The low 6 bits hold PP and the top 2 the PP-up count: 0xC5 gives pp 5, ppUps 3.
            mv.put("pp", ppByte & 0x3F);
            mv.put("ppUps", (ppByte >>> 6) & 3);
            moves.add(mv);
        }
        m.put("moves", moves);

        // ---- OT + inGameTradeMarker
        int otId = u16(r, g1 ? 12 : 6, c);
        LinkedHashMap<String, Object> ot = new LinkedHashMap<>();
        ot.put("id", otId);
        // Names are outside the record, so they are claimed through the two extra slots past
        // recordSize rather than by offset.
        String otName = GbText.decode(save, s.otOffset, s.nameLength, layout.japanese);
        ot.put("name", otName);
        ot.put("inGameTradeMarker", (save[s.otOffset] & 0xFF) == 0x5D); // leading TRAINER control character
        c.claimName(s.recordSize);
        m.put("originalTrainer", ot);

        // ---- nickname (+ default-name equivalence + undecodable glyphs across both names)
        String nick = GbText.decode(save, s.nickOffset, s.nameLength, layout.japanese);
        c.claimName(s.recordSize + 1);
        LinkedHashMap<String, Object> nk = new LinkedHashMap<>();
        nk.put("text", nick);
        // Exact-match only: a nickname that merely contains the species name is not a
        // default name.
        boolean nicknamed = defaultName == null || !defaultName.equals(nick);
        nk.put("isNicknamed", nicknamed);
        // Counts glyphs missing from the table in both the nickname and the OT name, matching the
        // <XX> markers decode inserts.
        nk.put("undecodableGlyphs", GbText.countUnknown(save, s.nickOffset, s.nameLength, layout.japanese)
                + GbText.countUnknown(save, s.otOffset, s.nameLength, layout.japanese));
        m.put("nickname", nk);

        // ---- DVs / IVs / Hidden Power
        int dvWord = g1 ? u16(r, 27, c) : u16(r, 21, c);
        int atk = (dvWord >>> 12) & 0xF, def = (dvWord >>> 8) & 0xF, spe = (dvWord >>> 4) & 0xF, spc = dvWord & 0xF;
        // The HP DV is built from the lowest bit of each DV in that order; for 15, 10, 10, 10 it
        // is 0b1000 = 8.
        int hpDv = ((atk & 1) << 3) | ((def & 1) << 2) | ((spe & 1) << 1) | (spc & 1);
        LinkedHashMap<String, Object> dv = new LinkedHashMap<>();
        dv.put("word", dvWord);
        dv.put("attack", atk);
        dv.put("defense", def);
        dv.put("speed", spe);
        dv.put("special", spc);
        dv.put("hp", hpDv);
        m.put("dvs", dv);

        // ---- stat exp
        int seBase = g1 ? 17 : 11;
        LinkedHashMap<String, Object> se = new LinkedHashMap<>();
        se.put("hp", u16(r, seBase, c));
        se.put("attack", u16(r, seBase + 2, c));
        se.put("defense", u16(r, seBase + 4, c));
        se.put("speed", u16(r, seBase + 6, c));
        se.put("special", u16(r, seBase + 8, c));
        m.put("statExp", se);

        // ---- status, types, catch rate, hp, held item, etc.
        if (g1) {
            // Gen 1 keeps current HP, status, both types and the catch rate in every record, so
            // these are read for box and party slots alike.
            m.put("currentHp", u16(r, 1, c));
            m.put("status", status(u8(r, 4, c)));
            LinkedHashMap<String, Object> ty = new LinkedHashMap<>();
            // Type codes without a name in gen1TypeName are still reported as numbers, with a null
            // name.
            int t1 = u8(r, 5, c), t2 = u8(r, 6, c);
            ty.put("type1", t1);
            ty.put("type1Name", gen1TypeName(t1));
            ty.put("type2", t2);
            ty.put("type2Name", gen1TypeName(t2));
            m.put("types", ty);
            int catchRate = u8(r, 7, c);
            LinkedHashMap<String, Object> cr = new LinkedHashMap<>();
            cr.put("catchRate", catchRate);
            // The Gen 1 catch-rate byte becomes a held item when moved through the Time Capsule.
            int tcItem = timeCapsuleItem(catchRate);
            cr.put("timeCapsuleItem", tcItem);
            cr.put("timeCapsuleItemName", Gen2ItemTable.name(tcItem));
            cr.put("timeCapsuleCobblemonId", Gen2ItemTable.cobblemonId(tcItem));
            m.put("catchRate", cr);
        } else {
            int item = u8(r, 1, c); // unsigned: Crystal items run into the 200s
            LinkedHashMap<String, Object> it = new LinkedHashMap<>();
            it.put("index", item);
            // Prism numbers its items differently from vanilla Crystal, so vanilla names
            // would be wrong here.
            if (isPrism) {
                it.put("name", Gen2ItemTable.prismName(item));
                it.put("cobblemonId", Gen2ItemTable.prismCobblemonId(item));
            } else {
                it.put("name", Gen2ItemTable.name(item));
                it.put("modernItemId", Gen2ItemTable.modernItemId(item));
                it.put("cobblemonId", Gen2ItemTable.cobblemonId(item));
                it.put("isMail", Gen2ItemTable.isMail(item));
            }
            m.put("heldItem", it);
            // The same byte is reported as eggCycles for a slot whose list byte is 0xFD and as
            // friendship otherwise.
            int f = u8(r, 27, c);
            m.put(s.egg() ? "eggCycles" : "friendship", f);
            // Pokerus byte: high nibble = strain, low nibble = days remaining; raw==0 is
            // uninfected, days==0 is already cured.
            int pkrs = u8(r, 28, c);
            LinkedHashMap<String, Object> pk = new LinkedHashMap<>();
            pk.put("raw", pkrs);
            // Example: 0x23 gives strain 2 and 3 days, state infected; 0x20 gives state cured.
            pk.put("strain", pkrs >>> 4);
            pk.put("days", pkrs & 0x0F);
            pk.put("state", pkrs == 0 ? "none" : ((pkrs & 0x0F) == 0) ? "cured" : "infected");
            m.put("pokerus", pk);
            // The caught-data word packs time of day in bits 15-14, level in 13-8, OT gender in
            // bit 7 and location in bits 6-0. Example 0x4A85: time 1 (morning), level 10, gender 1
            // (female), location 5.
            int caught = u16(r, 29, c);
            LinkedHashMap<String, Object> cd = new LinkedHashMap<>();
            cd.put("raw", caught);
            cd.put("present", caught != 0);
            int tod = (caught >>> 14) & 3;
            cd.put("timeOfDay", tod);
            cd.put("timeOfDayName", switch (tod) {
                case 1 -> "morning";
                case 2 -> "day";
                case 3 -> "night";
                default -> "none";
            });
            cd.put("level", (caught >>> 8) & 0x3F);
            cd.put("otGender", (caught >>> 7) & 1);
            cd.put("otGenderName", ((caught >>> 7) & 1) == 0 ? "male" : "female");
            int loc = caught & 0x7F;
            cd.put("location", loc);
            // Without the isPrism flag, locations past the landmark table fall back to labels for
            // 0x7E and 0x7F, else null; with it, out-of-range locations give null.
            String locName = isPrism
                    ? (loc < LegacyTables.PRISM_LANDMARKS.length ? LegacyTables.PRISM_LANDMARKS[loc] : null)
                    : (loc < LegacyTables.CRYSTAL_LANDMARKS.length ? LegacyTables.CRYSTAL_LANDMARKS[loc]
                            : (loc == 0x7E ? "(event/trade 0x7E)" : (loc == 0x7F ? "(0x7F)" : null)));
            cd.put("locationName", locName);
            m.put("caughtData", cd);
            // Only party records are long enough to hold status, the byte at 33 and current HP on
            // Gen 2.
            if (s.party()) {
                m.put("status", status(u8(r, 32, c)));
                m.put(isPrism ? "semistatus" : "unusedByte33", u8(r, 33, c));
                m.put("currentHp", u16(r, 34, c));
            }
        }

        // ---- party copy of stats
        if (s.party()) {
            LinkedHashMap<String, Object> st = new LinkedHashMap<>();
            // Gen 1 party stats start right after the party level byte; Gen 2 ones start at 36 and
            // split special into two stats, filling the record to 48 bytes.
            int b0 = g1 ? 34 : 36;
            st.put("maxHp", u16(r, b0, c));
            st.put("attack", u16(r, b0 + 2, c));
            st.put("defense", u16(r, b0 + 4, c));
            st.put("speed", u16(r, b0 + 6, c));
            if (g1) {
                st.put("special", u16(r, b0 + 8, c));
            } else {
                st.put("specialAttack", u16(r, b0 + 8, c));
                st.put("specialDefense", u16(r, b0 + 10, c));
            }
            m.put("partyStats", st);
        }

        // ---- derived annotations (Virtual Console transfer rules, computed from the raw
        //      facts above)
        LinkedHashMap<String, Object> d = new LinkedHashMap<>();
        // The mask keeps bit 1 of the attack DV and all of defense, speed and special, so the test
        // passes when attack has bit 1 set and the other three DVs are 10. Example 0xFAAA: 0xFAAA
        // & 0x2FFF = 0x2AAA, shiny.
        boolean shiny = (dvWord & 0x2FFF) == 0x2AAA;
        d.put("shinyByDvs", shiny);
        // Experience is never negative, so exp % 25 is always a valid NATURES index; exp 100 gives
        // index 0.
        d.put("natureVc", NATURES[exp % 25]); // nature = exp % 25
        d.put("natureVcIndex", exp % 25);
        // Two low bits of attack then two of defense give 0-15; attack 15 and defense 15 give 15,
        // the last HP_TYPES entry.
        int hpType = ((atk & 3) << 2) | (def & 3);
        d.put("hiddenPowerType", HP_TYPES[hpType]);
        // The top bit of each DV is packed into four bits, attack highest. For all DVs 15: bits
        // 15, special low bits 3, so 31 + ((75+3) >> 1) = 70; all zero gives 31.
        int hpBits = (atk & 8) | ((def & 8) >> 1) | ((spe & 8) >> 2) | ((spc & 8) >> 3);
        d.put("hiddenPowerPower", 31 + ((5 * hpBits + (spc & 3)) >> 1));
        int nat = dex == null ? -1 : dex;
        // The dex numbers listed per generation select the first ability slot instead of the
        // hidden one; an unknown species (-1) always gets the hidden slot.
        boolean hiddenDisallowed = g1
                ? (nat == 0x5C || nat == 0x5D || nat == 0x5E || nat == 0x6D || nat == 0x6E || nat == 0x97)
                : (nat == 0x5C || nat == 0x5D || nat == 0x5E || nat == 0x6D || nat == 0x6E || nat == 0xC8 || nat == 0xC9
                        || nat == 0x97 || nat == 0xFB);
        d.put("vcAbilitySlot", hiddenDisallowed ? "first" : "hidden");
        d.put("vcFatefulEncounter", nat == 0x97 || (!g1 && nat == 0xFB)); // Mew always / Celebi on Gen 2
        // Species marked as fateful encounters get 5 flawless IVs, all others 3.
        d.put("vcFlawlessIvCount", (nat == 0x97 || (!g1 && nat == 0xFB)) ? 5 : 3);
        LinkedHashMap<String, Object> ivs = new LinkedHashMap<>();
        // Each IV is double its DV, so DV 15 maps to IV 30.
        ivs.put("hp", hpDv * 2);
        ivs.put("attack", atk * 2);
        ivs.put("defense", def * 2);
        ivs.put("speed", spe * 2);
        ivs.put("special", spc * 2); // IV = 2*DV raw facts
        d.put("ivsDvTimesTwo", ivs);
        m.put("derived", d);
        return m;
    }

    /**
     * Exactly 25 entries, indexed by experience modulo 25.
     */
    static final String[] NATURES = { "hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed",
            "impish", "lax", "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful",
            "rash", "calm", "gentle", "sassy", "careful", "quirky" };
    /**
     * Exactly 16 entries, indexed by the 4-bit hiddenPowerType value.
     */
    static final String[] HP_TYPES = { "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
            "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark" };

    /**
     * Codes not listed return null rather than a name.
     */
    static String gen1TypeName(int t) {
        return switch (t) {
            case 0 -> "normal";
            case 1 -> "fighting";
            case 2 -> "flying";
            case 3 -> "poison";
            case 4 -> "ground";
            case 5 -> "rock";
            case 7 -> "bug";
            case 8 -> "ghost";
            case 20 -> "fire";
            case 21 -> "water";
            case 22 -> "grass";
            case 23 -> "electric";
            case 24 -> "psychic";
            case 25 -> "ice";
            case 26 -> "dragon";
            default -> null;
        };
    }

    /**
     * Bits 0-2 are a sleep counter and bits 3-6 are single flags. Example 0x43: sleepTurns 3,
     * paralyzed true, other flags false.
     */
    static java.util.LinkedHashMap<String, Object> status(int v) {
        java.util.LinkedHashMap<String, Object> st = new java.util.LinkedHashMap<>();
        st.put("raw", v);
        st.put("sleepTurns", v & 0x07);
        st.put("poisoned", (v & 0x08) != 0);
        st.put("burned", (v & 0x10) != 0);
        st.put("frozen", (v & 0x20) != 0);
        st.put("paralyzed", (v & 0x40) != 0);
        return st;
    }

    /**
     * Item a Gen 1 catch rate turns into when moved to Gen 2: the catch rate itself when
     * it is a valid held item, otherwise a fixed replacement.
     */
    static int timeCapsuleItem(int catchRate) {
        // A catch rate that is itself a held-item id is kept; a few listed rates map to fixed ids,
        // and anything else is also returned unchanged.
        if (isCatchRateHeldItem(catchRate)) {
            return catchRate;
        }
        return switch (catchRate) {
            case 25 -> 0x92;
            case 45 -> 0x53;
            case 50 -> 0xAE;
            case 90, 100, 120, 135, 190, 195, 220, 250, 255 -> 0xAD;
            default -> catchRate;
        };
    }

    private static final int[] CATCH_RATE_IS_HELD_ITEM = { 0x3F, 0xFF, 0xFF, 0xFD, 0xFF, 0xDF, 0x3B, 0xD2, 0x03, 0xFF,
            0xFF, 0xFB, 0xEF, 0xFF, 0xE7, 0x7E, 0x18, 0x9C, 0xC5, 0xF1, 0xFB, 0x77, 0xF0, 0xBF, 0xF7, 0xFF, 0xFF, 0xEF,
            0xFF, 0xFF, 0x07, 0x00 }; // bit set == id is a catchable held item

    static boolean isCatchRateHeldItem(int v) {
        // The table is a 256-bit set: v >> 3 picks the byte and v & 7 the bit. Example v = 0x53
        // tests bit 3 of entry 10. Values above 255 would index past the 32 entries.
        return (CATCH_RATE_IS_HELD_ITEM[v >> 3] & (1 << (v & 7))) != 0;
    }

    // ---------------- byte readers ----------------

    private static byte[] slice(byte[] b, int off, int len) {
        // Copies the bytes so the map holds its own array, not a view of the save.
        byte[] o = new byte[len];
        System.arraycopy(b, off, o, 0, len);
        return o;
    }

    private static int u8(byte[] r, int o, Claim c) {
        c.claim(o, 1);
        return r[o] & 0xFF;
    }

    /**
     * Big-endian: bytes 0x01 0x02 read as 258. Each reader claims its bytes before reading them.
     */
    private static int u16(byte[] r, int o, Claim c) {
        c.claim(o, 2);
        return ((r[o] & 0xFF) << 8) | (r[o + 1] & 0xFF);
    }

    private static int u24(byte[] r, int o, Claim c) {
        c.claim(o, 3);
        return ((r[o] & 0xFF) << 16) | ((r[o + 1] & 0xFF) << 8) | (r[o + 2] & 0xFF);
    }

    /**
     * Wraps the optional claim array so decoding code can call claim unconditionally; with a null
     * array every call does nothing.
     */
    private static final class Claim {

        final boolean[] claimed;

        Claim(boolean[] claimed) {
            this.claimed = claimed;
        }

        /**
         * Offsets are record-relative, so claims past recordSize+1 would overrun the array.
         */
        void claim(int off, int len) {
            if (claimed != null) {
                for (int i = 0; i < len; i++) {
                    claimed[off + i] = true;
                }
            }
        }

        /**
         * Used with recordSize for the OT name and recordSize+1 for the nickname.
         */
        void claimName(int index) {
            if (claimed != null) {
                claimed[index] = true;
            }
        }
    }

    // ---------------- GB text (0x50 terminates) ----------------

    public static final class GbText {

        private GbText() {}

        /**
         * 256-entry glyph tables indexed by byte value; entries left null are shown as <XX> by
         * decode and counted by countUnknown.
         */
        private static final String[] INT = new String[256];
        private static final String[] JPN = new String[256];

        static {
            // Uppercase letters map from 0x80, lowercase from 0xA0 and digits from 0xF6 in both
            // tables.
            for (int i = 0; i < 26; i++) {
                INT[0x80 + i] = String.valueOf((char) ('A' + i));
                INT[0xA0 + i] = String.valueOf((char) ('a' + i));
            }
            for (int i = 0; i < 10; i++) {
                INT[0xF6 + i] = String.valueOf((char) ('0' + i));
                JPN[0xF6 + i] = String.valueOf((char) ('0' + i));
            }
            // Punctuation and symbol glyphs given as hex byte and text pairs, parsed into the
            // international table.
            String[][] intExtra = { { "7F", " " }, { "9A", "(" }, { "9B", ")" }, { "9C", ":" }, { "9D", ";" },
                    { "9E", "[" }, { "9F", "]" }, { "BA", "\u00e9" }, { "BB", "'d" }, { "BC", "'l" }, { "BD", "'s" },
                    { "BE", "'t" }, { "BF", "'v" }, { "E0", "'" }, { "E1", "PK" }, { "E2", "MN" }, { "E3", "-" },
                    { "E4", "'r" }, { "E5", "'m" }, { "E6", "?" }, { "E7", "!" }, { "E8", "." }, { "EF", "\u2642" },
                    { "F0", "\u00A5" }, { "F1", "\u00D7" }, { "F2", "." }, { "F3", "/" }, { "F4", "," },
                    { "F5", "\u2640" }, { "54", "POK\u00E9" }, { "C0", "\u00C4" }, { "C1", "\u00D6" },
                    { "C2", "\u00DC" }, { "C3", "\u00E4" }, { "C4", "\u00F6" }, { "C5", "\u00FC" } };
            for (String[] e : intExtra) {
                INT[Integer.parseInt(e[0], 16)] = e[1];
            }

            // Each string fills consecutive JPN entries from its start byte, one character per
            // byte.
            String baBoGa = "ガギグゲゴザジズゼゾダヂヅデド";
            for (int i = 0; i < baBoGa.length(); i++) {
                JPN[0x05 + i] = String.valueOf(baBoGa.charAt(i));
            }

            String baBiBuBo = "バビブボ";
            for (int i = 0; i < 4; i++) {
                JPN[0x19 + i] = String.valueOf(baBiBuBo.charAt(i));
            }
            String hiraDak = "がぎぐげござじずぜぞだぢづでど";
            for (int i = 0; i < hiraDak.length(); i++) {
                JPN[0x26 + i] = String.valueOf(hiraDak.charAt(i));
            }
            String hiraBa = "ばびぶべぼ";
            for (int i = 0; i < hiraBa.length(); i++) {
                JPN[0x3A + i] = String.valueOf(hiraBa.charAt(i));
            }
            String pa = "パピプポぱぴぷぺぽ";
            for (int i = 0; i < pa.length(); i++) {
                JPN[0x40 + i] = String.valueOf(pa.charAt(i));
            }

            // Katakana fills from 0x80 and hiragana from 0xB1, sharing the same contiguous layout.
            String kata = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフホマミムメモヤユヨラルレロワヲンッャュョィ";
            for (int i = 0; i < kata.length(); i++) {
                JPN[0x80 + i] = String.valueOf(kata.charAt(i));
            }
            String hira = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをんっゃゅょ";
            for (int i = 0; i < hira.length(); i++) {
                JPN[0xB1 + i] = String.valueOf(hira.charAt(i));
            }
            JPN[0x7F] = "\u3000";
            JPN[0xE3] = "ー";
            JPN[0xE6] = "?";
            JPN[0xE7] = "!";
            JPN[0xE8] = "。";
            JPN[0xE9] = "ァ";
            JPN[0xEA] = "ゥ";
            JPN[0xEB] = "ェ";
            JPN[0xEF] = "♂";
            JPN[0xF5] = "♀";
            JPN[0x3D] = "べ";

        }

        /**
         * Stops at the first 0x50 or after max bytes, whichever comes first. A 0x5D in the first
         * position becomes the word TRAINER; elsewhere it is decoded through the table like any
         * byte.
         */
        public static String decode(byte[] b, int off, int max, boolean japanese) {
            String[] t = japanese ? JPN : INT;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < max; i++) {
                int ch = b[off + i] & 0xFF;
                if (ch == 0x50) {
                    break;
                }
                if (ch == 0x5D && i == 0) { // first-byte control, not OT-member logic
                    sb.append("TRAINER");
                    continue;
                }
                String g = t[ch];
                // Unknown bytes become <XX> markers in uppercase hex, so decoding never fails on a
                // byte missing from the table.
                sb.append(g != null ? g : String.format("<%02X>", ch));
            }
            // Only Japanese text goes through katakanaContext, which can swap glyphs the two
            // scripts share.
            return japanese ? katakanaContext(sb.toString()) : sb.toString();
        }

        private static String katakanaContext(String s) {
            // Counts characters in the katakana and hiragana Unicode ranges. Text with fewer
            // katakana than hiragana is left alone; ties count as katakana.
            int kata = 0, hira = 0;
            for (char ch : s.toCharArray()) {
                if (ch >= 'ァ' && ch <= 'ヺ') {
                    kata++;
                } else if (ch >= 'ぁ' && ch <= 'ゖ') {
                    hira++;
                }
            }
            // Example: three katakana and one り give kata 3, hira 1, so the り becomes リ.
            if (kata < hira) {
                return s;
            }
            // Mostly-katakana text: glyphs shared by both scripts (り, へ, べ, ぺ) are read
            // as their katakana equivalents.
            return s.replace('り', 'リ').replace('へ', 'ヘ').replace('べ', 'ベ').replace('ぺ', 'ペ');
        }

        /**
         * Follows decode's stop and skip rules exactly, so the count equals the number of <XX>
         * markers decode would emit.
         */
        static int countUnknown(byte[] b, int off, int max, boolean japanese) {
            String[] t = japanese ? JPN : INT;
            int n = 0;
            for (int i = 0; i < max; i++) {
                int ch = b[off + i] & 0xFF;
                if (ch == 0x50) {
                    break;
                }
                if (ch == 0x5D && i == 0) {
                    continue;
                }
                if (t[ch] == null) {
                    n++;
                }
            }
            return n;
        }
    }

    // ---------------- text form ----------------

    /**
     * Renders a map as indented plain text. Only Maps/Lists/scalars/byte[] appear in the
     * decoder output.
     */
    public static String describe(Map<String, Object> map) {
        // Nested maps and lists print as a key line ending in a colon followed by their contents
        // indented two spaces; scalars print as key = value.
        StringBuilder sb = new StringBuilder();
        describe(sb, map, "");
        return sb.toString();
    }

    /**
     * Only Map and List values produce output; any other object passed at the top level prints
     * nothing.
     */
    private static void describe(StringBuilder sb, Object v, String indent) {
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object x = e.getValue();
                if (x instanceof Map || x instanceof List) {
                    sb.append(indent).append(e.getKey()).append(":\n");
                    describe(sb, x, indent + "  ");
                } else {
                    sb.append(indent).append(e.getKey()).append(" = ").append(scalar(x)).append('\n');
                }
            }
        } else if (v instanceof List) {
            // List items print with a leading dash, and nested items get a lone dash line before
            // their indented contents.
            for (Object x : (List<?>) v) {
                if (x instanceof Map || x instanceof List) {
                    sb.append(indent).append("-\n");
                    describe(sb, x, indent + "  ");
                } else {
                    sb.append(indent).append("- ").append(scalar(x)).append('\n');
                }
            }
        }
    }

    private static String scalar(Object x) {
        // Byte arrays, such as the raw record and names, print as lowercase hex with no
        // separators; anything else uses String.valueOf, so null prints as null.
        if (x instanceof byte[] b) {
            StringBuilder h = new StringBuilder();
            for (byte y : b) {
                h.append(String.format("%02x", y & 0xFF));
            }
            return h.toString();
        }
        return String.valueOf(x);
    }
}
