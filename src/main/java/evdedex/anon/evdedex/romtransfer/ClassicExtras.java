/*
 * Decodes one raw creature record from a classic handheld save into an ordered map of named
 * fields, chosen by the game name passed to decode. decode normalises the name, checks the minimum
 * record length for the generation and hands the bytes to one format reader: gba, pk4, pk5 or
 * pk67. Every reader and shared helper writes into the same LinkedHashMap, so the order of the put
 * calls is the order in which keys reach the caller. A Gen 3 record goes through decryptPk3 and
 * the checksum test before pk3Fields reads it, while the 58-byte CFRU form and the Gen 4-7 readers
 * use the bytes as given. Small helpers split bit fields, dates, markings and ribbon masks, lookup
 * functions add names next to raw ids, and the little-endian readers u16 and u32 underlie every
 * multi-byte read.
 */
package evdedex.anon.evdedex.romtransfer;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Decoder for the classic Pokémon record formats (Gen 3-7), one public entry point
 * {@link #decode(String, byte[])} that returns a map of decoded, human-readable fields.
 *
 * One helper per format family reads the raw record. It returns a {@link LinkedHashMap} of
 * named fields rather than a typed bean: field sets differ per generation. Values keep their
 * raw representation (ints, raw date bytes) next to a human "...Name"/date-string sibling
 * where a lookup exists; an id that cannot be named still shows as a number.
 */
public final class ClassicExtras {

    /**
     * Only static members exist, and the private constructor keeps the class from being
     * instantiated.
     */
    private ClassicExtras() {}

    /** How a Gen3 record lays out its origins word and ball. */
    enum OriginLayout { VANILLA, WIDE_BALL, CFRU }

    /**
     * Decode every known field of one record. {@code sourceGame} is matched case-insensitively
     * after trimming. Unknown games, and records too short for their format, decode to an
     * empty map; any runtime failure while decoding also yields an empty map.
     */
    public static LinkedHashMap<String, Object> decode(String sourceGame, byte[] rawRecord) {
        // A fresh map is built per call; since it keeps insertion order, the sequence of put calls
        // below decides the order of keys the caller sees.
        LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
        // Null or empty input returns the empty map before the game name is looked at.
        if (rawRecord == null || rawRecord.length == 0) return out;
        // Normalising with Locale.ROOT keeps the switch match independent of the default locale;
        // e.g. " emerald " becomes EMERALD. A null name becomes the empty string and falls to
        // default.
        String game = sourceGame == null ? "" : sourceGame.trim().toUpperCase(Locale.ROOT);
        try {
            switch (game) {
                // ---- Gen 3 PK3 family ----
                case "FIRERED": case "LEAFGREEN":
                case "RUBY": case "SAPPHIRE":
                case "EMERALD": case "SNAKEWOOD":
                case "BLAZING_EMERALD":
                case "ULTRA_FIRE_RED_XD":
                case "COLOSSEUM": case "POKEMON_XD":
                    // The Gen 3 length checks live inside gba because its 58-byte compact form is
                    // shorter than the 80-byte one.
                    gba(out, rawRecord, OriginLayout.VANILLA);
                    break;
                case "CLOVER":
                    gba(out, rawRecord, OriginLayout.WIDE_BALL);
                    break;
                case "GAIA":
                    gba(out, rawRecord, OriginLayout.WIDE_BALL);
                    break;
                // Only the CFRU layout accepts the 58-byte compact form; for other layouts gba
                // drops a 58-byte record and the map stays empty.
                case "RADICAL_RED": case "UNBOUND":
                    gba(out, rawRecord, OriginLayout.CFRU);
                    break;

                // ---- Gen 4 PK4 ----
                case "DIAMOND": case "PEARL":
                case "PLATINUM": case "RENEGADE_PLATINUM":
                case "HEARTGOLD": case "SOULSILVER":
                    // 136 is one past 0x87, the highest offset pk4, pk5 and pk45Tail read; shorter
                    // records leave the map empty.
                    if (rawRecord.length >= 136) pk4(out, rawRecord);
                    break;

                // ---- Gen 5 PK5 ----
                case "BLACK": case "WHITE":
                case "BLACK2": case "WHITE2":
                case "VOLT_WHITE_2_REDUX":
                case "BLAZE_BLACK_2_REDUX":
                    if (rawRecord.length >= 136) pk5(out, rawRecord);
                    break;

                // ---- Gen 6 PK6 ----
                case "POKEMON_X": case "POKEMON_Y":
                case "OMEGA_RUBY": case "ALPHA_SAPPHIRE":
                    // 232 bytes covers the last byte pk67 reads, the language at 0xE3 (227).
                    if (rawRecord.length >= 232) pk67(out, rawRecord, false);
                    break;

                // ---- Gen 7 PK7 ----
                case "POKEMON_SUN": case "POKEMON_MOON":
                case "ULTRA_SUN": case "ULTRA_MOON":
                    // Gen 7 shares the PK6 reader; the boolean switches the markings, the
                    // form-argument split, the ribbon length and the meaning of byte 0xDE.
                    if (rawRecord.length >= 232) pk67(out, rawRecord, true);
                    break;

                default: break;
            }
        } catch (RuntimeException ignored) {
            out.clear();  // a half-written map is worse than none; the caller sees empty
        }
        return out;
    }

    // =========================================================================================
    // Gen 3: 80-byte PK3 plus the CFRU 58-byte form
    // =========================================================================================

    private static void gba(LinkedHashMap<String, Object> out, byte[] raw, OriginLayout layout) {
        // Exactly 58 bytes is tested before the 80-byte minimum, so a compact record is never sent
        // to decryption.
        if (raw.length == 58) {                 // CFRU compact record, stored unencrypted
            if (layout == OriginLayout.CFRU) cfru58(out, raw);
            return;
        }
        // Lengths from 59 to 79 yield nothing; a longer array is accepted, but only its first 80
        // bytes are read.
        if (raw.length < 80) return;
        // Decrypt first, then test: if the checksum of the decrypted copy equals the stored word
        // at 0x1C, the record is treated as encrypted.
        byte[] dec = decryptPk3(raw);
        boolean encrypted = checksum3(dec) == u16(raw, 0x1C);
        byte[] d;
        if (encrypted) {
            d = dec;
            out.put("format", "PK3");
        } else if (layout != OriginLayout.VANILLA) {
            // hack layouts may store the record in plaintext
            d = raw;
            // The plaintext path reads raw directly; pk3Fields reads no offset at or above 0x50,
            // so any extra length of raw is ignored.
            out.put("format", layout == OriginLayout.CFRU ? "PK3_CFRU_PLAIN" : "PK3_PLAIN");
        } else {
            // VANILLA has no plaintext fallback, so the decrypted bytes are decoded anyway and the
            // mismatch key is the only sign of trouble.
            d = dec;  // decrypt anyway and flag the mismatch
            out.put("format", "PK3");
            out.put("checksumMismatch", true);
        }
        // Every branch above puts format before the fields, so format is always the first key in
        // the map.
        pk3Fields(out, d, layout);
    }

    /**
     * 80-byte PK3 -> 80-byte PK3 normalised to canonical G,A,E,M block order: XOR with
     * PID^OTID over bytes 0x20..0x4F, then put the four 12-byte blocks back by the PID%24
     * permutation. Never mutates {@code raw}.
     */
    static byte[] decryptPk3(byte[] raw) {
        // Working on a copy cut to 80 bytes keeps raw untouched and lets the XOR loop below run in
        // place.
        byte[] d = Arrays.copyOf(raw, 80);
        long pid = u32(d, 0x00);
        // The key is the PID XOR the trainer id, both read from the unencrypted header at 0x00 and
        // 0x04; bytes before 0x20 are never XORed.
        long seed = pid ^ u32(d, 0x04);
        // Twelve 32-bit words from 0x20 to 0x4F are XORed with the same key; XOR is its own
        // inverse, so the same step would also re-encrypt.
        for (int i = 0x20; i < 0x50; i += 4) putU32(d, i, u32(d, i) ^ seed);
        // Example: a PID of 30 gives sv 6, so entries 24 to 27 of BLOCK_POSITION give the stored
        // positions of the G, A, E and M blocks.
        int sv = (int) (pid % 24L);
        // The shuffled blocks are copied out first because the loop below overwrites the same
        // region of d.
        byte[] shuffled = Arrays.copyOfRange(d, 0x20, 0x50);
        for (int block = 0; block < 4; block++) {
            int from = BLOCK_POSITION[sv * 4 + block];  // where this block currently sits
            // The output order is fixed: block 0 lands at 0x20, block 1 at 0x2C, block 2 at 0x38
            // and block 3 at 0x44.
            System.arraycopy(shuffled, from * 12, d, 0x20 + block * 12, 12);
        }
        return d;
    }

    /** GBA checksum: sum of the 24 little-endian u16 words of the (G,A,E,M) area, mod 2^16. */
    private static int checksum3(byte[] d) {
        int sum = 0;
        // Masking after each addition keeps the sum in 16 bits; e.g. 0xFFFF plus 0x0002 leaves
        // 0x0001. The result is compared with the stored u16 at 0x1C.
        for (int i = 0x20; i < 0x50; i += 2) sum = (sum + u16(d, i)) & 0xFFFF;
        return sum;
    }

    /**
     * Reads Gen 3 fields from an 80-byte record that is already in canonical block order; layout
     * changes only the ball byte, the split of the origins word and the ability rule.
     */
    private static void pk3Fields(LinkedHashMap<String, Object> out, byte[] d, OriginLayout layout) {
        // ---- G: block ----
        int lang = d[0x12] & 0xFF;
        out.put("language", lang);
        out.put("languageName", languageName(lang));
        // Only bits 0 to 2 of the flags byte are named; any higher bits survive only in flagsRaw.
        int flags = d[0x13] & 0xFF;
        out.put("flagsRaw", flags);
        out.put("flagBadEgg", (flags & 1) != 0);
        out.put("flagHasSpecies", (flags & 2) != 0);
        out.put("flagIsEgg", (flags & 4) != 0);
        int mark = d[0x1B] & 0xFF;  // CIRCLE/SQUARE/TRIANGLE/HEART - only 4 exist in Gen 3
        out.put("markingsRaw", mark);
        out.put("markCircle", (mark & 1) != 0);
        out.put("markSquare", (mark & 2) != 0);
        out.put("markTriangle", (mark & 4) != 0);
        out.put("markHeart", (mark & 8) != 0);
        out.put("sanityWord", u16(d, 0x1E));
        // CFRU reuses the byte at 0x2A as its ball id; the other layouts report the whole word
        // there as unused.
        if (layout == OriginLayout.CFRU) {
            out.put("ballCfru", d[0x2A] & 0xFF);
            out.put("ballCfruName", cfruBallName(d[0x2A] & 0xFF));
            out.put("unusedG0x2B", d[0x2B] & 0xFF);
        } else {
            out.put("unusedG0x2A", u16(d, 0x2A));
        }

        // ---- A: block ----
        out.put("movePp", new int[] { d[0x34] & 0xFF, d[0x35] & 0xFF,
                d[0x36] & 0xFF, d[0x37] & 0xFF });

        // ---- E: block ----
        contest(out, d, 0x3E);
        pokerus(out, d[0x44] & 0xFF);
        out.put("metLocation", d[0x45] & 0xFF);
        // Example for origins 0x8A05: met level 5, game (0x8A05>>>7)&0xF = 4 (FireRed), OT gender
        // 1; under WIDE_BALL the game is (0x8A05>>>7)&7 = 4 and the ball is (0x8A05>>>10)&0x1F =
        // 2.
        int origins = u16(d, 0x46);
        out.put("originsRaw", origins);
        out.put("metLevel", origins & 0x7F);
        int version;
        if (layout == OriginLayout.WIDE_BALL) {         // 3-bit version, 5-bit ball
            version = (origins >>> 7) & 7;
            out.put("ballFromOrigins", (origins >>> 10) & 0x1F);
        } else if (layout == OriginLayout.CFRU) {       // CFRU: bit11 gigantamax, bits12-14 unused
            version = (origins >>> 7) & 0xF;
            out.put("gigantamax", ((origins >>> 11) & 1) != 0);
            out.put("originsUnusedBits", (origins >>> 12) & 0x7);
        } else {
            version = (origins >>> 7) & 0xF;
        }
        out.put("originGame", version);
        out.put("originGameName", versionName(version));
        out.put("otGender", (origins >>> 15) & 1);
        // A met level of 0 is read as hatched; the same low seven bits feed metLevel above.
        out.put("hatchedFromEgg", (origins & 0x7F) == 0);

        // ---- M: block ----
        long iv32 = u32(d, 0x48);
        // Bits 30 and 31 of the IV word at 0x48 carry the egg flag and the ability bit; the IV
        // values below them are not decoded here.
        out.put("isEgg", ((iv32 >>> 30) & 1L) != 0);
        int abilityBit = (int) ((iv32 >>> 31) & 1L);
        if (layout == OriginLayout.CFRU) {
            // CFRU: bit31 marks the hidden ability, otherwise the PID picks the slot
            out.put("hiddenAbilityBit", abilityBit);
            // Example: with the hidden bit set the number is 4 whatever the PID; otherwise an odd
            // PID gives 2 and an even PID gives 1.
            out.put("abilityNumber", abilityBit != 0 ? 4 : 1 << (int) (u32(d, 0x00) & 1L));
        } else {
            out.put("abilityBit", abilityBit);
            // In the other layouts ability bit 0 or 1 maps to ability number 1 or 2.
            out.put("abilityNumber", 1 << abilityBit);
        }
        // Layout of the ribbon word: five 3-bit contest counts in bits 0-14, named ribbons from
        // bit 15, unused bits 27-30 and the fateful-encounter flag at bit 31.
        long rib = u32(d, 0x4C);
        out.put("ribbonsRaw", rib);
        // Example: rib 0x29 (binary 101001) gives a cool count of 1 and a beauty count of 5.
        out.put("ribbonCountCool", (int) (rib & 7));
        out.put("ribbonCountBeauty", (int) ((rib >>> 3) & 7));
        out.put("ribbonCountCute", (int) ((rib >>> 6) & 7));
        out.put("ribbonCountSmart", (int) ((rib >>> 9) & 7));
        out.put("ribbonCountTough", (int) ((rib >>> 12) & 7));
        // flagNames starts at bit 15, so RIBBONS_G3_FLAGS[0] names bit 15.
        out.put("ribbons", flagNames(rib, 15, RIBBONS_G3_FLAGS));
        out.put("ribbonsUnusedBits", (int) ((rib >>> 27) & 0xF));
        out.put("fatefulEncounter", ((rib >>> 31) & 1L) != 0);
    }

    /** The 58-byte CFRU record: unencrypted, moves packed as 10-bit fields. */
    private static void cfru58(LinkedHashMap<String, Object> out, byte[] d) {
        out.put("format", "CFRU58");
        int lang = d[0x12] & 0xFF;
        out.put("language", lang);
        out.put("languageName", languageName(lang));
        int flags = d[0x13] & 0xFF;
        out.put("flagsRaw", flags);
        out.put("flagBadEgg", (flags & 1) != 0);
        out.put("flagHasSpecies", (flags & 2) != 0);
        out.put("flagIsEgg", (flags & 4) != 0);
        int mark = d[0x1B] & 0xFF;
        out.put("markingsRaw", mark);
        out.put("markCircle", (mark & 1) != 0);
        out.put("markSquare", (mark & 2) != 0);
        out.put("markTriangle", (mark & 4) != 0);
        out.put("markHeart", (mark & 8) != 0);
        out.put("ballCfru", d[0x26] & 0xFF);
        out.put("ballCfruName", cfruBallName(d[0x26] & 0xFF));
        // four 10-bit move ids packed little-endian into five bytes
        long packed = 0;
        // Example: bytes 0x2C, 0x01, 0, 0, 0 give packed 0x12C, so the first move id is 300 and
        // the other three are 0.
        for (int i = 0; i < 5; i++) packed |= (long) (d[0x27 + i] & 0xFF) << (8 * i);
        out.put("movesPacked", new int[] { (int) (packed & 0x3FF), (int) ((packed >>> 10) & 0x3FF),
                (int) ((packed >>> 20) & 0x3FF), (int) ((packed >>> 30) & 0x3FF) });
        pokerus(out, d[0x32] & 0xFF);
        out.put("metLocation", d[0x33] & 0xFF);
        // The word at 0x34 is split with the same CFRU origins layout pk3Fields uses: level, 4-bit
        // game, gigantamax bit, unused bits and OT gender.
        int otid = u16(d, 0x34);
        out.put("originsRaw", otid);
        out.put("metLevel", otid & 0x7F);
        int version = (otid >>> 7) & 0xF;
        out.put("originGame", version);
        out.put("originGameName", versionName(version));
        out.put("gigantamax", ((otid >>> 11) & 1) != 0);
        out.put("originsUnusedBits", (otid >>> 12) & 0x7);
        out.put("otGender", (otid >>> 15) & 1);
        out.put("hatchedFromEgg", (otid & 0x7F) == 0);
        // Egg flag and hidden-ability bit sit at the same bit positions as in the 80-byte form,
        // only in the word at 0x36.
        long iv32 = u32(d, 0x36);
        out.put("isEgg", ((iv32 >>> 30) & 1L) != 0);
        int hidden = (int) ((iv32 >>> 31) & 1L);
        out.put("hiddenAbilityBit", hidden);
        out.put("abilityNumber", hidden != 0 ? 4 : 1 << (int) (u32(d, 0x00) & 1L));
    }

    // =========================================================================================
    // Gen 4/5: PK4 and PK5 share the 136-byte layout for the common fields; they diverge
    // in a few places, noted inline.
    // =========================================================================================

    private static void pk45Common(LinkedHashMap<String, Object> out, byte[] d) {
        // These fields sit at the same offsets in PK4 and PK5; the callers write format first and
        // add their own fields around pk45Tail.
        out.put("sanityWord", u16(d, 0x04));
        out.put("abilityIdRaw", d[0x15] & 0xFF);
        int mark = d[0x16] & 0xFF;
        out.put("markingsRaw", mark);
        markings6(out, mark);
        int lang = d[0x17] & 0xFF;
        out.put("language", lang);
        out.put("languageName", languageName(lang));
        contest(out, d, 0x1E);
        // Three separate ribbon words at 0x24, 0x3C and 0x60, each named from bit 0 with its own
        // table.
        long ribA = u32(d, 0x24);
        long ribB = u32(d, 0x3C);
        long ribC = u32(d, 0x60);
        out.put("ribbonsRaw24", ribA);
        out.put("ribbonsRaw3C", ribB);
        out.put("ribbonsRaw60", ribC);
        // join drops empty lists, so when only one word has ribbons the result is just that word's
        // names, with no stray commas.
        String names = join(flagNames(ribA, 0, RIBBONS_G45_24), flagNames(ribB, 0, RIBBONS_G45_3C),
                flagNames(ribC, 0, RIBBONS_G45_60));
        out.put("ribbons", names);
        out.put("movePp", new int[] { d[0x30] & 0xFF, d[0x31] & 0xFF, d[0x32] & 0xFF, d[0x33] & 0xFF });
        // Bits 30 and 31 of the IV word hold the egg and nickname flags, as in Gen 6/7.
        long iv32 = u32(d, 0x38);
        out.put("isEgg", ((iv32 >>> 30) & 1L) != 0);
        out.put("isNicknamedFlag", ((iv32 >>> 31) & 1L) != 0);
        out.put("fatefulEncounter", (d[0x40] & 1) != 0);
        // The origin game id at 0x5F feeds versionName here; pk5 reads it again to choose the
        // ability bit.
        int version = d[0x5F] & 0xFF;
        out.put("originGame", version);
        out.put("originGameName", versionName(version));
    }

    private static void pk45Tail(LinkedHashMap<String, Object> out, byte[] d) {
        // Both dates and the fields after them sit at the same offsets in PK4 and PK5.
        date(out, "eggDate", d[0x78] & 0xFF, d[0x79] & 0xFF, d[0x7A] & 0xFF);
        date(out, "metDate", d[0x7B] & 0xFF, d[0x7C] & 0xFF, d[0x7D] & 0xFF);
        pokerus(out, d[0x82] & 0xFF);
        // Example: 0x85 gives met level 5 and OT gender 1.
        out.put("metLevel", d[0x84] & 0x7F); // byte at 0x84 packs level(7) over OT gender(1)
        // The byte is sign-extended when promoted, but the & 1 after the shift keeps only bit 7.
        out.put("otGender", (d[0x84] >>> 7) & 1);
        int tile = d[0x85] & 0xFF;
        out.put("encounterType", tile);
        out.put("encounterTypeName", groundTileName(tile));
    }

    /**
     * PK4-specific fields: ability slot from PID bit 0, shiny leaves, two pairs of location fields
     * and two ball bytes.
     */
    private static void pk4(LinkedHashMap<String, Object> out, byte[] d) {
        out.put("format", "PK4");
        pk45Common(out, d);
        // Example: an odd PID gives ability 2 and an even PID gives ability 1.
        out.put("abilityNumber", 1 << (int) (u32(d, 0x00) & 1L)); // slot taken from the PID bit
        // 0x41: five leaf bits + crown (bit 5)
        int leaf = d[0x41] & 0xFF;
        out.put("shinyLeafRaw", leaf);
        // Example: 0x2B has leaf bits 0x0B (three set) and the crown bit 5 set.
        out.put("shinyLeafCount", Integer.bitCount(leaf & 0x1F));
        out.put("shinyLeafCrown", (leaf & 0x20) != 0);
        out.put("unused0x42", u16(d, 0x42));
        // Pt/HGSS location fields at 0x44, DP fields at 0x7E; the Pt/HGSS pair wins when non-zero
        int eggPt = u16(d, 0x44), metPt = u16(d, 0x46);
        int eggDp = u16(d, 0x7E), metDp = u16(d, 0x80);
        out.put("eggLocationPtHGSS", eggPt);
        out.put("metLocationPtHGSS", metPt);
        out.put("eggLocationDP", eggDp);
        out.put("metLocationDP", metDp);
        // Egg and met are each chosen on their own; e.g. eggPt 0 with eggDp 2000 yields 2000,
        // while met can still come from the Pt/HGSS field.
        int egg = eggPt != 0 ? eggPt : eggDp, met = metPt != 0 ? metPt : metDp;
        out.put("eggLocation", egg);
        out.put("metLocation", met);
        // A non-zero egg location marks a hatched record, unlike Gen 3, which uses a met level of
        // 0.
        out.put("hatchedFromEgg", egg != 0);
        out.put("unused0x5E", d[0x5E] & 0xFF);
        // pk45Tail runs before the ball bytes, so those keys come after the dates and met data in
        // the map.
        pk45Tail(out, d);
        out.put("ballDPPt", d[0x83] & 0xFF);
        out.put("ballHGSS", d[0x86] & 0xFF);
        // Casting the byte keeps its sign: 0xFF reads as -1, not 255.
        out.put("walkingMood", (int) d[0x87]);  // signed
    }

    /**
     * PK5 stores the nature and a hidden-ability flag directly, and both are reported next to
     * values derived from the PID.
     */
    private static void pk5(LinkedHashMap<String, Object> out, byte[] d) {
        out.put("format", "PK5");
        pk45Common(out, d);
        out.put("natureStored", d[0x41] & 0xFF);
        // The PID modulo 25 is reported beside the stored nature so the two can be compared; e.g.
        // a PID of 27 gives 2.
        out.put("natureFromPid", (int) (u32(d, 0x00) % 25));
        boolean hidden = (d[0x42] & 1) != 0;            // hidden flag, not a slot bit
        out.put("hiddenAbility", hidden);
        // Gen5-origin records take the ability slot from PID bit 16, older ones from bit 0
        boolean gen5Origin = (d[0x5F] & 0xFF) >= 20 && (d[0x5F] & 0xFF) <= 23;
        long pid = u32(d, 0x00);
        // Example: PID 0x00010000 gives ability 2 for a Gen 5 origin (bit 16) but 1 for an older
        // origin (bit 0); the hidden flag overrides both with 4.
        out.put("abilityNumber", hidden ? 4 : 1 << (int) ((gen5Origin ? pid >>> 16 : pid) & 1L));
        out.put("nSparkle", (d[0x42] & 2) != 0);
        // Bits 2-7 of 0x42 are shifted down so the value starts at bit 0.
        out.put("unused0x42Bits", (d[0x42] & 0xFF) >>> 2);
        // The five bytes 0x43 to 0x47 are kept as a raw array.
        out.put("unused0x43", Arrays.copyOfRange(d, 0x43, 0x48));
        out.put("unused0x5E", d[0x5E] & 0xFF);
        int egg = u16(d, 0x7E), met = u16(d, 0x80);
        out.put("eggLocation", egg);
        out.put("metLocation", met);
        out.put("hatchedFromEgg", egg != 0);
        pk45Tail(out, d);
        out.put("unused0x86", d[0x86] & 0xFF);
        // A fame value above 250 marks the record as a PokéStar.
        int fame = d[0x87] & 0xFF;
        out.put("pokeStarFame", fame);
        out.put("isPokeStar", fame > 250);
    }

    // =========================================================================================
    // Gen 6 / Gen 7: PK6 and PK7 share one decoder; the differences are branched inline.
    // =========================================================================================

    private static void pk67(LinkedHashMap<String, Object> out, byte[] d, boolean gen7) {
        // One reader serves both formats; gen7 changes the meaning of bytes 0x15 to 0x17, 0x2A and
        // 0xDE, adds the form-argument split and names a seventh ribbon byte.
        out.put("format", gen7 ? "PK7" : "PK6");
        out.put("sanityWord", u16(d, 0x04));
        out.put("abilityIdRaw", d[0x14] & 0xFF);
        // PK7 keeps only the low three bits of 0x15 as the ability number, while PK6 uses the
        // whole byte.
        out.put("abilityNumber", gen7 ? (d[0x15] & 7) : (d[0x15] & 0xFF));
        if (gen7) { // PK7 markings are 16-bit, 6 shapes x 2 bits
            int mark = u16(d, 0x16);
            out.put("markingsRaw", mark);
            String[] names = { "markCircle", "markTriangle", "markSquare", "markHeart", "markStar", "markDiamond" };
            // Each shape gets a 2-bit value from 0 to 3 rather than a boolean; e.g. mark 0x0006
            // gives circle 2 and triangle 1.
            for (int i = 0; i < 6; i++) out.put(names[i], (mark >>> (2 * i)) & 3);
        } else {
            out.put("trainingBagHits", d[0x16] & 0xFF);
            out.put("trainingBag", d[0x17] & 0xFF);
        }
        out.put("natureStored", d[0x1C] & 0xFF);
        out.put("fatefulEncounter", (d[0x1D] & 1) != 0);
        contest(out, d, 0x24);
        if (gen7)
            out.put("resortEventStatus", d[0x2A] & 0xFF);
        else {
            int mark = d[0x2A] & 0xFF;  // PK6 markings: 6 x 1-bit shapes
            out.put("markingsRaw", mark);
            markings6(out, mark);
        }
        pokerus(out, d[0x2B] & 0xFF);
        // Super Training: bits 0/1 are excluded from the regimen count
        long st = u32(d, 0x2C);
        out.put("superTrainBitFlags", st);
        // Example: flags 0x0000000F count 2 regimens, bits 2 and 3.
        out.put("superTrainRegimensCleared", Long.bitCount(st & ~3L));
        // PK6 names six ribbon bytes and PK7 seven, while ribbonsRaw always copies all eight bytes
        // 0x30 to 0x37.
        int ribLen = gen7 ? 7 : 6;
        out.put("ribbonsRaw", Arrays.copyOfRange(d, 0x30, 0x38));
        // flagBytes numbers bits across bytes: bit i is bit i%8 of byte 0x30+i/8.
        out.put("ribbons", flagBytes(d, 0x30, ribLen, gen7 ? RIBBONS_G7 : RIBBONS_G6));
        out.put("ribbonCountMemoryContest", d[0x38] & 0xFF);
        out.put("ribbonCountMemoryBattle", d[0x39] & 0xFF);
        out.put("distSuperTrainBitFlags", u16(d, 0x3A));
        // 0x3C form argument: PK7 packs remaining(8)/elapsed(8)/maximum(8); raw int kept for both
        long formArg = u32(d, 0x3C);
        out.put("formArgument", formArg);
        if (gen7) {
            // Example: 0x00050203 gives remaining 3, elapsed 2 and maximum 5.
            out.put("formArgumentRemain", (int) (formArg & 0xFF));
            out.put("formArgumentElapsed", (int) ((formArg >>> 8) & 0xFF));
            out.put("formArgumentMaximum", (int) ((formArg >>> 16) & 0xFF));
        }
        out.put("movePp", new int[] { d[0x62] & 0xFF, d[0x63] & 0xFF, d[0x64] & 0xFF, d[0x65] & 0xFF });
        out.put("relearnMoves", new int[] { u16(d, 0x6A), u16(d, 0x6C), u16(d, 0x6E), u16(d, 0x70) });
        out.put("secretSuperTrainingUnlocked", (d[0x72] & 1) != 0);
        out.put("superTrainSupremelyTrained", (d[0x72] & 2) != 0);
        long iv32 = u32(d, 0x74);
        out.put("isEgg", ((iv32 >>> 30) & 1L) != 0);
        out.put("isNicknamedFlag", ((iv32 >>> 31) & 1L) != 0);
        // 26 bytes allow at most 13 code units; decoding stops early at a 0 unit.
        out.put("handlingTrainerName", utf16(d, 0x78, 26));     // 13 UTF-16 chars, raw kept
        out.put("handlingTrainerNameRaw", Arrays.copyOfRange(d, 0x78, 0x92));
        out.put("handlingTrainerGender", d[0x92] & 0xFF);
        out.put("currentHandler", d[0x93] & 0xFF);
        // Five geo slots from 0x94 to 0x9D alternate a region byte and then a country byte.
        for (int i = 0; i < 5; i++) {
            out.put("geo" + (i + 1) + "Region", d[0x94 + 2 * i] & 0xFF);
            out.put("geo" + (i + 1) + "Country", d[0x95 + 2 * i] & 0xFF);
        }
        out.put("handlingTrainerFriendship", d[0xA2] & 0xFF);
        out.put("handlingTrainerAffection", d[0xA3] & 0xFF);
        out.put("handlingTrainerMemoryIntensity", d[0xA4] & 0xFF);
        out.put("handlingTrainerMemory", d[0xA5] & 0xFF);
        out.put("handlingTrainerMemoryFeeling", d[0xA6] & 0xFF);
        out.put("handlingTrainerMemoryVariable", u16(d, 0xA8));
        out.put("fullness", d[0xAE] & 0xFF);
        out.put("enjoyment", d[0xAF] & 0xFF);
        out.put("originalTrainerAffection", d[0xCB] & 0xFF);
        out.put("originalTrainerMemoryIntensity", d[0xCC] & 0xFF);
        out.put("originalTrainerMemory", d[0xCD] & 0xFF);
        out.put("originalTrainerMemoryVariable", u16(d, 0xCE));
        out.put("originalTrainerMemoryFeeling", d[0xD0] & 0xFF);
        // Gen 6/7 dates follow the same date() rules as Gen 4/5, only at 0xD1 and 0xD4.
        date(out, "eggDate", d[0xD1] & 0xFF, d[0xD2] & 0xFF, d[0xD3] & 0xFF);
        date(out, "metDate", d[0xD4] & 0xFF, d[0xD5] & 0xFF, d[0xD6] & 0xFF);
        int egg = u16(d, 0xD8);
        out.put("eggLocation", egg);
        out.put("metLocation", u16(d, 0xDA));
        // As in Gen 4/5, a non-zero egg location marks a hatched record.
        out.put("hatchedFromEgg", egg != 0);
        out.put("metLevel", d[0xDD] & 0x7F);
        out.put("otGender", (d[0xDD] >>> 7) & 1);
        // In PK7, 0xDE is a set of hyper-training bits; in PK6 the same byte is an encounter type.
        if (gen7) { // hyper training flags: bits0-5 = HP/Atk/Def/SpA/SpD/Spe
            int ht = d[0xDE] & 0xFF;
            out.put("hyperTrainFlags", ht);
            String[] stats = { "hyperTrainedHp", "hyperTrainedAtk", "hyperTrainedDef",
                    "hyperTrainedSpA", "hyperTrainedSpD", "hyperTrainedSpe" };
            // Example: 0x21 marks HP and Spe as hyper trained.
            for (int i = 0; i < 6; i++) out.put(stats[i], ((ht >>> i) & 1) != 0);
        } else {
            int tile = d[0xDE] & 0xFF;
            out.put("encounterType", tile);
            out.put("encounterTypeName", groundTileName(tile));
        }
        int version = d[0xDF] & 0xFF;
        out.put("originGame", version);
        out.put("originGameName", versionName(version));
        out.put("country", d[0xE0] & 0xFF);
        out.put("region", d[0xE1] & 0xFF);
        out.put("consoleRegion", d[0xE2] & 0xFF);
        // The language sits near the end of the record here, unlike Gen 3 and Gen 4/5.
        int lang = d[0xE3] & 0xFF;
        out.put("language", lang);
        out.put("languageName", languageName(lang));
    }

    // =========================================================================================
    // Shared field helpers
    // =========================================================================================

    private static void contest(LinkedHashMap<String, Object> out, byte[] d, int o) {
        // Six consecutive bytes from o; Gen 3 passes 0x3E, Gen 4/5 pass 0x1E and Gen 6/7 pass
        // 0x24.
        out.put("contestCool", d[o] & 0xFF);
        out.put("contestBeauty", d[o + 1] & 0xFF);
        out.put("contestCute", d[o + 2] & 0xFF);
        out.put("contestSmart", d[o + 3] & 0xFF);
        out.put("contestTough", d[o + 4] & 0xFF);
        out.put("contestSheen", d[o + 5] & 0xFF);
    }

    /** Pokérus byte: low nibble days, high nibble strain. */
    private static void pokerus(LinkedHashMap<String, Object> out, int v) {
        // Example: 0x23 gives strain 2 and 3 days.
        out.put("pokerusRaw", v);
        out.put("pokerusDays", v & 0xF);
        out.put("pokerusStrain", v >>> 4);
    }

    private static void markings6(LinkedHashMap<String, Object> out, int mark) {
        // This bit order (circle, triangle, square, heart, star, diamond) differs from the Gen 3
        // order, which puts square before triangle.
        out.put("markCircle", (mark & 1) != 0);
        out.put("markTriangle", (mark & 2) != 0);
        out.put("markSquare", (mark & 4) != 0);
        out.put("markHeart", (mark & 8) != 0);
        out.put("markStar", (mark & 0x10) != 0);
        out.put("markDiamond", (mark & 0x20) != 0);
    }

    /** Year-since-2000/month/day bytes; all-zero means no date, impossible dates are flagged. */
    private static void date(LinkedHashMap<String, Object> out, String key, int y, int m, int d) {
        // The raw bytes are stored even when no date is present, so the Raw key always exists.
        out.put(key + "Raw", new byte[] { (byte) y, (byte) m, (byte) d });
        // Returning here leaves the plain key absent, so callers can tell no date from an invalid
        // one by which keys exist.
        if (y == 0 && m == 0 && d == 0) return;
        try {
            // LocalDate.of rejects impossible values; e.g. month 13 throws DateTimeException,
            // which sets the Invalid flag instead of a date string.
            out.put(key, LocalDate.of(2000 + y, m, d).toString());
        } catch (DateTimeException notADate) {
            out.put(key + "Invalid", true);
        }
    }

    /** Little-endian UTF-16 up to a 0 terminator, mapping the game's private gender glyphs. */
    static String utf16(byte[] b, int off, int maxBytes) {
        StringBuilder sb = new StringBuilder();
        // The test i + 1 < maxBytes reads only whole 16-bit units, so an odd maxBytes drops its
        // last byte.
        for (int i = 0; i + 1 < maxBytes; i += 2) {
            int c = u16(b, off + i);
            if (c == 0) break;
            // Two private-use code points are mapped to the standard gender signs; every other
            // unit is appended unchanged.
            if (c == 0xE08E) c = 0x2642;        // male sign
            else if (c == 0xE08F) c = 0x2640;   // female sign
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static String flagNames(long bits, int firstBit, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Bit firstBit+i maps to names[i]; null entries are skipped, and bits beyond the end
            // of the table are ignored.
            if (((bits >>> (firstBit + i)) & 1L) != 0 && names[i] != null) {
                // A comma goes only between names, so an empty result means no named bit was set.
                if (sb.length() > 0) sb.append(',');
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }

    private static String flagBytes(byte[] d, int off, int len, String[] names) {
        StringBuilder sb = new StringBuilder();
        // The loop stops at the shorter of len*8 bits and the table length.
        for (int i = 0; i < len * 8 && i < names.length; i++) {
            // Sign extension of the byte does not matter because only bit i%8 survives the & 1.
            if (((d[off + i / 8] >>> (i % 8)) & 1) != 0) {
                if (sb.length() > 0) sb.append(',');
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Empty parts are skipped, so no leading, trailing or doubled commas appear.
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(p);
        }
        return sb.toString();
    }

    static String languageName(int id) {
        // Ids missing from the switch, such as 0 or 6, fall to Unknown(id), so the number still
        // shows.
        switch (id) {
            case 1: return "Japanese";
            case 2: return "English";
            case 3: return "French";
            case 4: return "Italian";
            case 5: return "German";
            case 7: return "Spanish";
            case 8: return "Korean";
            case 9: return "ChineseS";
            case 10: return "ChineseT";
            default: return "Unknown(" + id + ")";
        }
    }

    static String versionName(int id) {
        // Shared by every generation; ids outside the cases, e.g. 6, produce Unknown(6).
        switch (id) {
            case 1: return "Sapphire";
            case 2: return "Ruby";
            case 3: return "Emerald";
            case 4: return "FireRed";
            case 5: return "LeafGreen";
            case 7: return "HeartGold";
            case 8: return "SoulSilver";
            case 10: return "Diamond";
            case 11: return "Pearl";
            case 12: return "Platinum";
            case 15: return "Colosseum/XD";
            case 20: return "White";
            case 21: return "Black";
            case 22: return "White 2";
            case 23: return "Black 2";
            case 24: return "X";
            case 25: return "Y";
            case 26: return "Alpha Sapphire";
            case 27: return "Omega Ruby";
            case 30: return "Sun";
            case 31: return "Moon";
            case 32: return "Ultra Sun";
            case 33: return "Ultra Moon";
            case 34: return "GO";
            case 35: return "Red (VC)";
            case 36: return "Green (VC)";
            case 37: return "Blue (VC)";
            case 38: return "Yellow (VC)";
            case 39: return "Gold (VC)";
            case 40: return "Silver (VC)";
            case 41: return "Crystal (VC)";
            default: return "Unknown(" + id + ")";
        }
    }

    static String cfruBallName(int id) {
        String[] names = { "Master", "Ultra", "Great", "Poke", "Safari", "Net", "Dive", "Nest", "Repeat", "Timer",
                "Luxury", "Premier", "Dusk", "Heal", "Quick", "Cherish", "Park", "Fast", "Level", "Lure", "Heavy",
                "Love", "Friend", "Moon", "Sport", "Beast", "Dream", "Dynamax" };
        // Index 0 yields "Master Ball"; negative ids and ids past the end of the array give
        // Unknown(id).
        return id >= 0 && id < names.length ? names[id] + " Ball" : "Unknown(" + id + ")";
    }

    static String groundTileName(int id) {
        // Used for PK4/PK5 byte 0x85 and PK6 byte 0xDE; ids above 24 give Unknown(id).
        switch (id) {
            case 0: return "None";
            case 1: return "Sand";
            case 2: return "Grass";
            case 3: return "Puddle";
            case 4: return "Rock";
            case 5: return "Cave";
            case 6: return "Snow";
            case 7: return "Water";
            case 8: return "Ice";
            case 9: return "Building";
            case 10: return "Marsh";
            case 11: return "Bridge";
            case 12: return "Max_DP/Elite4_1";
            case 13: return "Elite4_2";
            case 14: return "Elite4_3";
            case 15: return "Elite4_4";
            case 16: return "Elite4_M";
            case 17: return "DistortionSideways";
            case 18: return "BattleTower";
            case 19: return "BattleFactory";
            case 20: return "BattleArcade";
            case 21: return "BattleCastle";
            case 22: return "BattleHall";
            case 23: return "Distortion";
            case 24: return "Max_Pt";
            default: return "Unknown(" + id + ")";
        }
    }

    /** For each PID%24 value, the stored position of the G, A, E and M blocks. */
    private static final byte[] BLOCK_POSITION = { 0, 1, 2, 3, 0, 1, 3, 2, 0, 2, 1, 3, 0, 3, 1, 2, 0, 2, 3, 1, 0, 3, 2,
            1, 1, 0, 2, 3, 1, 0, 3, 2, 2, 0, 1, 3, 3, 0, 1, 2, 2, 0, 3, 1, 3, 0, 2, 1, 1, 2, 0, 3, 1, 3, 0, 2, 2, 1, 0,
            3, 3, 1, 0, 2, 2, 3, 0, 1, 3, 2, 0, 1, 1, 2, 3, 0, 1, 3, 2, 0, 2, 1, 3, 0, 3, 1, 2, 0, 2, 3, 1, 0, 3, 2, 1,
            0 };
    /**
     * pk3Fields reads these from ribbon bit 15 on, so index 0 names bit 15.
     */
    private static final String[] RIBBONS_G3_FLAGS = { "ChampionG3", "Winning", "Victory", "Artist", "Effort",
            "ChampionBattle", "ChampionRegional", "ChampionNational", "Country", "National", "Earth", "World" };
    /**
     * Entry i names bit i of the PK4/PK5 ribbon word at 0x24.
     */
    private static final String[] RIBBONS_G45_24 = { "ChampionSinnoh", "Ability", "AbilityGreat", "AbilityDouble",
            "AbilityMulti", "AbilityPair", "AbilityWorld", "Alert", "Shock", "Downcast", "Careless", "Relax", "Snooze",
            "Smile", "Gorgeous", "Royal", "GorgeousRoyal", "Footprint", "Record", "Event", "Legend", "ChampionWorld",
            "Birthday", "Special", "Souvenir", "Wishing", "Classic", "Premier", "RIB3_4", "RIB3_5", "RIB3_6", "RIB3_7" };
    /**
     * Entry i names bit i of the PK4/PK5 ribbon word at 0x3C.
     */
    private static final String[] RIBBONS_G45_3C = { "G3Cool", "G3CoolSuper", "G3CoolHyper", "G3CoolMaster", "G3Beauty",
            "G3BeautySuper", "G3BeautyHyper", "G3BeautyMaster", "G3Cute", "G3CuteSuper", "G3CuteHyper", "G3CuteMaster",
            "G3Smart", "G3SmartSuper", "G3SmartHyper", "G3SmartMaster", "G3Tough", "G3ToughSuper", "G3ToughHyper",
            "G3ToughMaster", "ChampionG3", "Winning", "Victory", "Artist", "Effort", "ChampionBattle",
            "ChampionRegional", "ChampionNational", "Country", "National", "Earth", "World" };
    /**
     * Entry i names bit i of the PK4/PK5 ribbon word at 0x60.
     */
    private static final String[] RIBBONS_G45_60 = { "G4Cool", "G4CoolGreat", "G4CoolUltra", "G4CoolMaster", "G4Beauty",
            "G4BeautyGreat", "G4BeautyUltra", "G4BeautyMaster", "G4Cute", "G4CuteGreat", "G4CuteUltra", "G4CuteMaster",
            "G4Smart", "G4SmartGreat", "G4SmartUltra", "G4SmartMaster", "G4Tough", "G4ToughGreat", "G4ToughUltra",
            "G4ToughMaster", "RIBA_4", "RIBA_5", "RIBA_6", "RIBA_7", "RIBB_0", "RIBB_1", "RIBB_2", "RIBB_3", "RIBB_4",
            "RIBB_5", "RIBB_6", "RIBB_7" };
    /**
     * Entry i names bit i%8 of byte 0x30+i/8, read by flagBytes over six bytes for PK6.
     */
    private static final String[] RIBBONS_G6 = { "ChampionKalos", "ChampionG3", "ChampionSinnoh", "BestFriends",
            "Training", "BattlerSkillful", "BattlerExpert", "Effort", "Alert", "Shock", "Downcast", "Careless", "Relax",
            "Snooze", "Smile", "Gorgeous", "Royal", "GorgeousRoyal", "Artist", "Footprint", "Record", "Legend",
            "Country", "National", "Earth", "World", "Classic", "Premier", "Event", "Birthday", "Special", "Souvenir",
            "Wishing", "ChampionBattle", "ChampionRegional", "ChampionNational", "ChampionWorld",
            "HasContestMemoryRibbon", "HasBattleMemoryRibbon", "ChampionG6Hoenn", "ContestStar", "MasterCoolness",
            "MasterBeauty", "MasterCuteness", "MasterCleverness", "MasterToughness", "RIB5_6", "RIB5_7" };
    /**
     * Uses the same bit numbering, read over seven bytes for PK7; its leading entries match
     * RIBBONS_G6.
     */
    private static final String[] RIBBONS_G7 = { "ChampionKalos", "ChampionG3", "ChampionSinnoh", "BestFriends",
            "Training", "BattlerSkillful", "BattlerExpert", "Effort", "Alert", "Shock", "Downcast", "Careless", "Relax",
            "Snooze", "Smile", "Gorgeous", "Royal", "GorgeousRoyal", "Artist", "Footprint", "Record", "Legend",
            "Country", "National", "Earth", "World", "Classic", "Premier", "Event", "Birthday", "Special", "Souvenir",
            "Wishing", "ChampionBattle", "ChampionRegional", "ChampionNational", "ChampionWorld",
            "HasContestMemoryRibbon", "HasBattleMemoryRibbon", "ChampionG6Hoenn", "ContestStar", "MasterCoolness",
            "MasterBeauty", "MasterCuteness", "MasterCleverness", "MasterToughness", "ChampionAlola", "BattleRoyale",
            "BattleTreeGreat", "BattleTreeMaster", "RIB6_2", "RIB6_3", "RIB6_4", "RIB6_5", "RIB6_6", "RIB6_7" };

    private static int u16(byte[] b, int o) {
        // Little-endian: the bytes 0x34, 0x12 read as 0x1234. Masking each byte stops negative
        // bytes from sign-extending.
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    private static long u32(byte[] b, int o) {
        // Returned as a long so a top byte of 0x80 or more stays positive; e.g. FF FF FF FF reads
        // as 4294967295.
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
    }

    private static void putU32(byte[] b, int o, long v) {
        // Writes the low 32 bits little-endian; the byte casts drop any higher bits of v.
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
        b[o + 2] = (byte) (v >>> 16);
        b[o + 3] = (byte) (v >>> 24);
    }
}
