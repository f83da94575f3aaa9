package evdedex.anon.evdedex.romtransfer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pure-Java converter: one Generation 1 (Red/Green/Blue/Yellow) or Generation 2
 * (Gold/Silver/Crystal) Virtual-Console Pokemon to a Generation VII PK7.
 */
public final class VcToPk7 {
    private VcToPk7() { }

    public static final int MET_LOCATION_VC1 = 30013; // Virtual Console Gen I
    public static final int MET_LOCATION_VC2 = 30017; // Virtual Console Gen II

    /** Source cartridge. */
    public enum Game { RED, GREEN, BLUE, YELLOW, GOLD, SILVER, CRYSTAL;
        public int generation() { return ordinal() <= YELLOW.ordinal() ? 1 : 2; }
    }

    /** Source cartridge language and its language id. */
    public enum GbLanguage {
        JAPANESE(1), ENGLISH(2), FRENCH(3), ITALIAN(4), GERMAN(5), SPANISH(7), INTERNATIONAL(0);
        public final int id; GbLanguage(int id) { this.id = id; }
    }

    /** A Gen I/II Pokemon as read from a save. */
    public record Gen12Mon(
        int generation,                 // 1 or 2
        Game game,
        GbLanguage language,
        int nationalDex,
        int level, long exp, int[] moves, int[] ppUps,
        int atkDv, int defDv, int speDv, int spcDv,
        int[] statExp, byte[] otNameRaw, String otName, int trainerId, int otGender,
        byte[] nicknameRaw, String nickname, Boolean isNicknamed,
        int heldItem, int friendship, int caughtTimeOfDay, int caughtLevel,
        int caughtLocation, int pokerus, boolean shiny, boolean isEgg
    ) {
        /**
         * Packs the DVs as nibbles, Attack highest. For example, Atk 10, Def 10, Spe 10, Spc 10
         * gives 0xAAAA.
         */
        public int dv16() { return (atkDv & 0xF) << 12 | (defDv & 0xF) << 8 | (speDv & 0xF) << 4 | (spcDv & 0xF); }
        /**
         * Shiny needs Def, Speed and Special DVs all 10 and bit 1 of the Attack DV set. For
         * example, 0xAAAA & 0x2FFF = 0x2AAA, while Attack 8 (0x8AAA) is not shiny.
         */
        public boolean shinyFromDvs() { return (dv16() & 0x2FFF) == 0x2AAA; }
        public boolean hasCaughtData() { return generation == 2 && (caughtTimeOfDay != 0 || caughtLevel != 0 || otGender != 0 || caughtLocation != 0); }

        /** Convenience factory from a Gen-I save struct + string bytes. */
        public static Gen12Mon fromGen1Struct(byte[] s, byte[] ot, byte[] nick, Game game, GbLanguage lang) {
            // The raw species byte is read unsigned and mapped to a national dex number through
            // the table.
            int national = VcToPk7Data.GEN1_INTERNAL_TO_NATIONAL[s[0] & 0xFF];
            // Byte 33 is read only when the struct is long enough and it is nonzero; otherwise the
            // level at byte 3 is used.
            int level = (s.length >= 34 && s[33] != 0) ? (s[33] & 0xFF) : (s[3] & 0xFF);
            long exp = ((s[14] & 0xFFL) << 16) | ((s[15] & 0xFFL) << 8) | (s[16] & 0xFFL);
            int[] moves = {s[8] & 0xFF, s[9] & 0xFF, s[10] & 0xFF, s[11] & 0xFF};
            int[] ups = new int[4];
            // PP Ups are the top two bits of each PP byte.
            for (int i = 0; i < 4; i++) ups[i] = (s[29 + i] & 0xFF) >>> 6;
            int[] se = new int[5];
            for (int i = 0; i < 5; i++) se[i] = be16(s, 17 + i * 2);
            int dv = be16(s, 27);
            return new Gen12Mon(1, game, lang, national, level, exp, moves, ups,
                dv >>> 12, (dv >>> 8) & 0xF, (dv >>> 4) & 0xF, dv & 0xF, se,
                ot == null ? null : ot.clone(), null, be16(s, 12), 0,
                nick == null ? null : nick.clone(), null, null,
                0, 0, 0, 0, 0, 0, (dv & 0x2FFF) == 0x2AAA, false);
        }

        /** Convenience factory from a Gen-II save struct + string bytes. */
        public static Gen12Mon fromGen2Struct(byte[] s, byte[] ot, byte[] nick, Game game, GbLanguage lang, boolean isEgg) {
            long exp = ((s[8] & 0xFFL) << 16) | ((s[9] & 0xFFL) << 8) | (s[10] & 0xFFL);
            int[] moves = {s[2] & 0xFF, s[3] & 0xFF, s[4] & 0xFF, s[5] & 0xFF};
            int[] ups = new int[4];
            for (int i = 0; i < 4; i++) ups[i] = (s[23 + i] & 0xFF) >>> 6;
            int[] se = new int[5];
            for (int i = 0; i < 5; i++) se[i] = be16(s, 11 + i * 2);
            int dv = be16(s, 21);
            // Caught field: bits 14-15 are time of day, bits 8-13 level, bit 7 OT gender, bits 0-6
            // location.
            int caught = be16(s, 29);
            return new Gen12Mon(2, game, lang, s[0] & 0xFF, s[31] & 0xFF, exp, moves, ups,
                dv >>> 12, (dv >>> 8) & 0xF, (dv >>> 4) & 0xF, dv & 0xF, se,
                ot == null ? null : ot.clone(), null, be16(s, 6), (caught >>> 7) & 0x1,
                nick == null ? null : nick.clone(), null, null, s[1] & 0xFF, s[27] & 0xFF,
                (caught >>> 14) & 0x3, (caught >>> 8) & 0x3F, caught & 0x7F, s[28] & 0xFF,
                (dv & 0x2FFF) == 0x2AAA, isEgg);
        }
    }

    /** The receiving (Generation VII) trainer. */
    public record TargetTrainer(String otName, int gender, int language,
                                int consoleRegion, int country, int region) { }

    /** How move PP is filled: healed from PP Ups, or from the per-language transporter table. */
    public enum PpMode { HEALED, TRANSPORTER_GLITCH }

    /**
     * What to write when the language's VC games cannot run on the target console region:
     * the language's own region, the target's region, or a refusal.
     */
    public enum RegionPolicy { CANONICAL_FOR_LANGUAGE, USE_TARGET, REFUSE }

    public record Options(Long seed, LocalDate metDate, PpMode ppMode,
                          RegionPolicy regionPolicy, int transporterLanguage) {
        public static Options defaults() {
            return new Options(null, null, PpMode.HEALED, RegionPolicy.CANONICAL_FOR_LANGUAGE, 0);
        }
        /** Each returns a copy with one field changed. */
        public Options withSeed(long s) { return new Options(s, metDate, ppMode, regionPolicy, transporterLanguage); }
        public Options withDate(LocalDate d) { return new Options(seed, d, ppMode, regionPolicy, transporterLanguage); }
        public Options withPpMode(PpMode m) { return new Options(seed, metDate, m, regionPolicy, transporterLanguage); }
        public Options withRegionPolicy(RegionPolicy p) { return new Options(seed, metDate, ppMode, p, transporterLanguage); }
    }

    public record Result(byte[] pk7, String refusal, List<String> notes, int droppedHeldItem) {
        /**
         * A result counts as converted only with bytes present and no refusal reason.
         */
        public boolean ok() { return pk7 != null && refusal == null; }
        static Result refuse(String why, List<String> notes) {
            // Notes are copied, so later additions to the caller's list do not show in the result.
            return new Result(null, why, Collections.unmodifiableList(new ArrayList<>(notes)), 0);
        }
        @Override public String toString() {
            return ok() ? "OK " + notes : "REFUSED: " + refusal + " " + notes;
        }
    }

    // ---------------------------------------------------------------- constants
    private static final int SPECIES_MEW = 151;
    private static final int SPECIES_CELEBI = 251;
    private static final int SPECIES_UNOWN = 201;
    private static final int MOVE_DIZZY_PUNCH = 146;
    private static final int MAX_MOVE_GEN1 = 165;
    private static final int MAX_MOVE_GEN2 = 251;
    private static final byte GB_TERMINATOR = 0x50;
    private static final byte GB_TRADE_OT = 0x5D;
    private static final String HIRAGANA_REMAP = "\u3079\u307a\u3078\u308a";
    private static final String KATA_CLASH = "\u30d9\u30da\u30d8\u30ea";

    public static final int VER_RD = 0x23, VER_GN = 0x24, VER_BU = 0x25,
        VER_YW = 0x26, VER_GD = 0x27, VER_SI = 0x28, VER_C = 0x29;

    // ---------------------------------------------------------------- main API

    public static Result convert(Gen12Mon mon, TargetTrainer target) {
        return convert(mon, target, Options.defaults());
    }

    public static Result convert(Gen12Mon mon, TargetTrainer target, Options opt) {
        // A null Options gets the defaults: content seed, today's date, healed PP, canonical
        // region.
        if (opt == null) opt = Options.defaults();
        List<String> notes = new ArrayList<>();
        String why = validate(mon, target);
        // Every refusal before this point returns with notes still empty.
        if (why != null) return Result.refuse(why, notes);

        boolean jp = mon.language() == GbLanguage.JAPANESE;
        int gen = mon.generation();
        int species = mon.nationalDex();
        int nameLen = jp ? 6 : 11;

        // Raw name bytes: supplied bytes win; else rebuild from the decoded string in
        // the source dialect (terminator padding); else refuse.
        byte[] nickRaw = nameBytes(mon.nicknameRaw(), mon.nickname(), nameLen, jp, gen, mon, notes, "nickname");
        byte[] otRaw = nameBytes(mon.otNameRaw(), mon.otName(), nameLen, jp, gen, mon, notes, "OT name");
        if (nickRaw == null || otRaw == null) {
            return Result.refuse("name bytes missing or not encodable", notes);
        }
        // Korean text is checked only for non-Japanese sources, after the name bytes are fitted to
        // length.
        if (!jp && (isHangul(otRaw) || isHangul(nickRaw))) {
            return Result.refuse("text is Korean-encoded (first byte <= 0x0B); Korean Gold/Silver had no Virtual Console release", notes);
        }

        GbView gb = new GbView(gen, jp, species, nickRaw, otRaw);
        // An INTERNATIONAL source (id 0) takes the receiving trainer's language as the starting
        // point.
        int dest = mon.language().id != 0 ? mon.language().id : target.language();
        int lang = gb.transferLanguage(dest);
        // transferLanguage can return a language that contradicts the Japanese source flag. This
        // forces 1 for Japanese sources and 2 for any other source that came back as 1.
        if ((lang == 1) != jp) lang = jp ? 1 : 2; // keep the language consistent with the Japanese flag

        // ------------------------------------------------------- EXP / level / nature
        int growth = VcToPk7Data.GROWTH_SM[species];
        long[] table = VcToPk7Data.EXP_TABLE[growth];
        long exp = mon.exp();
        // table[99] is the minimum EXP for level 100.
        if (exp > table[100 - 1]) {
            notes.add("EXP " + exp + " above the level-100 cap " + table[99] + "; clamped");
            exp = table[99];
        }
        int level = levelFromExp(exp, table);
        // A stored level of 0 is treated as unknown and produces no note.
        if (mon.level() != 0 && mon.level() != level) {
            notes.add("stored level " + mon.level() + " differs from EXP level " + level + "; EXP wins");
        }
        // Nature comes from the clamped source EXP before it is reset to the level minimum, so
        // this line must stay ahead of the reset. For example, EXP 1059 gives nature 1059 % 25 =
        // 9.
        int nature = (int) (exp % 25);
        // Level 1 gets 0; any other level gets the first EXP of that level, table[level - 1].
        long pk7Exp = level <= 1 ? 0 : table[level - 1];
        if (pk7Exp != exp) notes.add("EXP reset to the level-" + level + " minimum (" + exp + " -> " + pk7Exp + ")");

        // ------------------------------------------------------------------ ability
        // Hidden ability unless the species is excluded for its VC generation.
        boolean mew = species == SPECIES_MEW;
        // Celebi counts as special only from Gen II; the fateful bit, five flawless IVs and the
        // dropped nickname all follow from this flag.
        boolean special = mew || (gen == 2 && species == SPECIES_CELEBI); // event Pokemon
        boolean hiddenDisallowed = gen == 1 ? isHiddenDisallowedVC1(species) : isHiddenDisallowedVC2(species);
        // Index 2 selects the hidden ability and sets the ability-number bits to 4; index 0 sets
        // them to 1.
        int abilityIndex = hiddenDisallowed ? 0 : 2;
        int ability = abilityIndex == 2 ? VcToPk7Data.ABILITYH_SM[species] : VcToPk7Data.ABILITY1_SM[species];

        // ------------------------------------------------------------------ rng / ec / pid
        Rng rnd = new Rng(opt.seed() != null ? opt.seed() : contentSeed(mon, target));
        // The draw order is ec, pid, six IVs, the shuffle, then the memory feeling. Reordering or
        // adding a draw changes every later value for the same seed.
        long ec = rnd.rand32();
        long pid = rnd.rand32();

        byte[] d = new byte[232];

        // ------------------------------------------------------------------ block A
        p32(d, 0x00, ec);
        p16(d, 0x08, species);
        p16(d, 0x0C, mon.trainerId() & 0xFFFF); // TID only (no SID) recorded
        p16(d, 0x0E, 0);
        p32(d, 0x10, pk7Exp);
        d[0x14] = (byte) ability;
        d[0x15] = (byte) (1 << abilityIndex);
        d[0x1C] = (byte) nature; // nature = EXP % 25
        // bit0 = fateful encounter (Mew/Celebi), bits 1-2 = gender, bits 3+ = form
        int gender = gbGender(gen, species, mon.atkDv());
        int form = gen == 2 && species == SPECIES_UNOWN ? unownForm(mon) : 0;
        // Example: a genderless Unown with form 25 and no fateful flag gives 0 | 2 << 1 | 25 << 3
        // = 204, which still fits in one byte.
        d[0x1D] = (byte) ((special ? 1 : 0) | gender << 1 | form << 3);

        // ------------------------------------------------- block B moves / ppups
        int[] mv = mon.moves().clone();
        int[] ups = mon.ppUps().clone();
        for (int i = 0; i < 4; i++) {
            p16(d, 0x5A + i * 2, mv[i]);
            d[0x66 + i] = (byte) (ups[i] & 0x3);
        }
        if (gen == 2) {
            for (int i = 0; i < 4; i++)
                if (u16(d, 0x5A + i * 2) == MOVE_DIZZY_PUNCH) {
                    p16(d, 0x5A + i * 2, 0);
                    notes.add("Dizzy Punch removed (it cannot be transferred from Gen II)");
                }
        }
        // Dizzy Punch removal has to come first so the slot it frees is compacted. PP is filled
        // later from the compacted slots.
        fixMoves(d); // compact: empty slots move to the end with no PP Ups or PP

        // ------------------------------------------------------------------ block C
        int flawless = special ? 5 : 3;
        int[] ivs = new int[6];
        // All six IVs are drawn even when some get overwritten, so the number of RNG draws never
        // depends on the species.
        for (int i = 0; i < 6; i++) ivs[i] = rnd.next(32);
        // The flawless 31s are placed first and then shuffled, so which stats get them is random
        // but the count is fixed: 5 for Mew/Celebi, 3 otherwise.
        for (int i = 0; i < flawless; i++) ivs[i] = 31;
        rnd.shuffle(ivs);
        long iv32 = 0; // bits 0-29 = six 5-bit IVs, bit31 = nicknamed
        for (int i = 0; i < 6; i++) iv32 |= (long) ivs[i] << (5 * i);

        // ------------------------------------------------------------------ pid / shiny
        boolean shinyDv = mon.shinyFromDvs();
        if (mon.shiny() != shinyDv) notes.add("shiny hint " + mon.shiny() + " disagrees with the DVs; DVs used");
        boolean shiny = shinyDv;
        if (mew && shinyDv) {
            shiny = false;
            notes.add("Mew has shiny DVs but VC Mew is never shiny (EncounterTransfer7 Shiny.Never); made non-shiny");
        }
        // This must run after the shiny decision and use the same 16-bit TID written at 0x0C,
        // because shininess is judged with a SID of 0.
        pid = transferPid(pid, mon.trainerId() & 0xFFFF, shiny);
        p32(d, 0x18, pid);

        // ------------------------------------------------- names / OT / nickname flag
        setString7(d, 0x40, VcToPk7Data.SPECIES_NAMES[lang][species]);
        boolean nicknamed = false;
        // Mew and Celebi always keep the species name even when the bytes show a nickname.
        if (!special && gb.isNicknamedBank()) {
            nicknamed = true;
            setString7(d, 0x40, transporterString(nickRaw, jp)); // nickname differs from the species name
        } else if (special && gb.isNicknamedBank()) {
            notes.add((species == SPECIES_MEW ? "Mew" : "Celebi") + " nickname dropped (event Pokemon arrive un-nicknamed)");
        }
        if (mon.isNicknamed() != null && mon.isNicknamed() != gb.isNicknamedBank()) {
            notes.add("isNicknamed hint " + mon.isNicknamed() + " disagrees with the raw bytes; bytes used");
        }
        // Bit 31 is set only after the nickname decision; bit 30 is never set.
        if (nicknamed) iv32 |= 1L << 31;
        p32(d, 0x74, iv32);

        // A leading 0x5D is the trade placeholder OT and is replaced by the language's generic
        // name.
        String otName = otRaw[0] == GB_TRADE_OT ? tradeNameGen1(lang) : transporterString(otRaw, jp);
        setString7(d, 0xB0, otName); // OT name = source OT
        setString7(d, 0x78, target.otName()); // HT name = receiving trainer

        // ------------------------------------------------ trainer block / memory
        d[0x92] = (byte) (target.gender() & 1);
        d[0x93] = 1; // current handler = HT
        int baseFriendship = VcToPk7Data.BASE_FRIENDSHIP_SM[species];
        d[0xA2] = (byte) baseFriendship; // VC carries no friendship; use the species base
        d[0xCA] = (byte) baseFriendship;
        d[0xA4] = 1; // HT memory intensity
        d[0xA5] = 4; // HT memory
        d[0xA6] = (byte) rnd.next(10); // HT memory feeling = random
        p16(d, 0xA8, 0); // HT memory text variable

        // ------------------------------------------------------------------ met data
        // Met date is the option's date when given, else today.
        LocalDate date = opt.metDate() != null ? opt.metDate() : LocalDate.now();
        // The year is stored as one byte counted from 2000, so only 2000-2099 is accepted.
        if (date.getYear() < 2000 || date.getYear() > 2099) {
            return Result.refuse("met date " + date + " outside the 3DS range 2000-2099", notes);
        }
        d[0xD4] = (byte) (date.getYear() - 2000);
        d[0xD5] = (byte) date.getMonthValue();
        d[0xD6] = (byte) date.getDayOfMonth();
        p16(d, 0xD8, 0);
        p16(d, 0xDA, gen == 1 ? MET_LOCATION_VC1 : MET_LOCATION_VC2);
        d[0xDC] = 4; // ball = Poke Ball
        int otGender = gen == 2 ? (mon.otGender() & 1) : 0; // Gen I stores no OT gender
        // Met level uses the low 7 bits, so 100 (0x64) fits; bit 7 holds OT gender.
        d[0xDD] = (byte) ((level & 0x7F) | (otGender << 7));
        int version = versionId(mon);
        d[0xDF] = (byte) version;
        d[0xE3] = (byte) lang;

        int[] geo = regionFor(lang, target, opt.regionPolicy(), notes);
        if (geo == null) {
            return Result.refuse("language " + lang + " VC games cannot run on console region "
                + target.consoleRegion(), notes);
        }
        d[0xE2] = (byte) geo[0]; // ConsoleRegion
        d[0xE0] = (byte) geo[1]; // Country
        d[0xE1] = (byte) geo[2]; // Region
        d[0x95] = (byte) geo[1]; // first memory country
        d[0x94] = (byte) geo[2]; // first memory region

        // ------------------------------------------------------------------- PP
        int ppLang = opt.transporterLanguage() != 0 ? opt.transporterLanguage() : lang;
        for (int i = 0; i < 4; i++) {
            int m = u16(d, 0x5A + i * 2);
            int pp;
            if (m == 0) {
                pp = 0;
            } else if (opt.ppMode() == PpMode.TRANSPORTER_GLITCH) {
                pp = glitchPp(m, ppLang);
            } else {
                // PP Ups add a fifth of base PP each, with integer division. For example, base 35
                // with 3 ups gives 35 * 8 / 5 = 56, and base 5 with 1 up gives 6.
                pp = VcToPk7Data.PP7[m] * (5 + (d[0x66 + i] & 0xFF)) / 5;
            }
            d[0x62 + i] = (byte) pp;
        }

        // ----------------------------------------------------- GB-only informational
        int dropped = 0;
        if (gen == 2 && mon.heldItem() != 0) {
            // The dropped item id is returned in the Result.
            dropped = mon.heldItem();
            notes.add("held item " + dropped + " is not carried over");
        }
        if (gen == 2 && mon.pokerus() != 0) notes.add("Pokerus state 0x" + Integer.toHexString(mon.pokerus()) + " is not carried over");
        // A null stat-experience array counts as all zero.
        if (isNonZero(mon.statExp())) notes.add("stat experience reset (EVs 0)");

        // The checksum covers every write above, so it has to stay the last change to d.
        setChecksum(d);
        return new Result(d, null, Collections.unmodifiableList(notes), dropped);
    }

    // ---------------------------------------------------------------- validation

    private static String validate(Gen12Mon m, TargetTrainer t) {
        if (m == null) return "no record";
        if (t == null || t.otName() == null) return "no receiving Generation VII trainer supplied";
        if (m.generation() != 1 && m.generation() != 2) return "generation must be 1 or 2";
        if (m.game() == null || m.language() == null) return "game and language are required";
        if (m.game().generation() != m.generation()) {
            return m.game() + " saves are generation " + m.game().generation();
        }
        if (m.game() == Game.GREEN && m.language() != GbLanguage.JAPANESE)
            return "Green was only released in Japan";
        if (m.isEgg()) return "Eggs cannot be transferred";
        int max = m.generation() == 1 ? 151 : 251;
        if (m.nationalDex() < 1 || m.nationalDex() > max)
            return "species " + m.nationalDex() + " is not a real generation-" + m.generation() + " species (glitch Pokemon)";
        if (m.moves() == null || m.moves().length != 4 || m.ppUps() == null || m.ppUps().length != 4)
            return "moves/ppUps must have 4 entries";
        int maxMove = m.generation() == 1 ? MAX_MOVE_GEN1 : MAX_MOVE_GEN2;
        boolean any = false;
        for (int mv : m.moves()) {
            if (mv < 0 || mv > maxMove) return "move " + mv + " is not a generation-" + m.generation() + " move (glitch move)";
            any |= mv != 0;
        }
        if (!any) return "record knows no moves (corrupt)";
        for (int u : m.ppUps()) if (u < 0 || u > 3) return "PP Up count " + u + " out of range";
        // EXP is a 24-bit field in both save formats.
        if (m.exp() < 0 || m.exp() > 0xFFFFFF) return "EXP out of the 24-bit range";
        if (m.trainerId() < 0 || m.trainerId() > 0xFFFF) return "trainer id out of range";
        for (int dv : new int[]{m.atkDv(), m.defDv(), m.speDv(), m.spcDv()})
            if (dv < 0 || dv > 15) return "DV out of range";
        if (t.gender() != 0 && t.gender() != 1) return "receiving trainer gender must be 0 or 1";
        // Twelve characters is the limit setString7 writes.
        if (t.otName().isEmpty() || t.otName().length() > 12)
            return "receiving trainer name must be 1-12 characters";
        return null;
    }

    // ---------------------------------------------------------------- lookups

    static boolean isHiddenDisallowedVC1(int s) {
        return s == 92 || s == 93 || s == 94 || s == 109|| s == 110 || s == SPECIES_MEW; // gastly line, koffing line, mew
    }

    static boolean isHiddenDisallowedVC2(int s) {
        return isHiddenDisallowedVC1(s) || s == 200 || s == SPECIES_UNOWN || s == SPECIES_CELEBI; // + misdreavus unown celebi
    }

    /** First level whose exp-table threshold exceeds {@code exp}, capped at 100. */
    static int levelFromExp(long exp, long[] table) {
        // The early return also keeps the loop from indexing past table[99]. table[i] is the
        // minimum EXP for level i + 1.
        if (exp >= table[99]) return 100;
        int tl = 1;
        while (exp >= table[tl]) tl++;
        return tl;
    }

    /** GB gender ratio {@code gv}: 0 = male-only, 0xFE = female-only, 0xFF = genderless;
     *  otherwise female unless the attack DV is above {@code gv >> 4}. */
    static int gbGender(int gen, int species, int atkDv) {
        int gv = gen == 1 ? VcToPk7Data.GENDER_GB1[species] : VcToPk7Data.GENDER_GB2[species];
        return switch (gv) {
            case 0 -> 0;     // male only
            case 0xFE -> 1;  // female only
            case 0xFF -> 2;  // genderless
            // The Attack DV must exceed the high nibble of gv to be male. For example, with gv
            // 0x1F, Attack DVs 0-1 are female and 2-15 are male.
            default -> atkDv > gv >> 4 ? 0 : 1;
        };
    }

    /** Unown letter from bits 1-2 of each DV, divided by 10. */
    static int unownForm(Gen12Mon m) {
        // Bits 1-2 of each DV make an 8-bit value from 0 to 255, so v / 10 ranges 0-25. For
        // example, all DVs 6 gives 255 and form 25.
        int v = (m.atkDv() & 6) << 5 | (m.defDv() & 6) << 3 | (m.speDv() & 6) << 1 | (m.spcDv() & 6) >> 1;
        return v / 10;
    }

    /** Adjusts the PID so its shininess against the TID matches {@code shiny}. */
    static long transferPid(long pid, int tid, boolean shiny) {
        boolean isShiny = shinyXor(pid, tid) < 0x10;
        if (shiny && !isShiny) {
            long low = pid & 0xFFFF;
            // Worked example: low 0x1234 with TID 0x00FF gives high 0x12CB, so the PID is
            // 0x12CB1234 and 0x1234 ^ 0x12CB ^ 0x00FF = 0.
            return (low ^ tid) << 16 | low; // high half = low ^ TID, so the shiny XOR is 0
        }
        // Flipping bit 28 toggles bit 12 of the shiny XOR. A XOR below 0x10 therefore becomes at
        // least 0x1000, for example 0x0005 -> 0x1005.
        if (!shiny && isShiny) return pid ^ 0x10000000L;
        return pid;
    }

    /** The shiny XOR of the PID halves with the TID, in 16 bits; shiny iff &lt; 16. */
    static int shinyXor(long pid, int tid) {
        // & binds tighter than ^, so only the TID is masked. The SID written at 0x0E is 0, so the
        // XOR is TID ^ low half ^ high half.
        long t = (pid ^ tid & 0xFFFF) & 0xFFFFFFFFL;
        return (int) ((t ^ t >>> 16) & 0xFFFF);
    }

    /** GB game -&gt; PK7 version id. International Blue shares the Green id; Gold/Silver
     *  with caught data count as Crystal. */
    static int versionId(Gen12Mon m) {
        return switch (m.game()) {
            case RED -> VER_RD;
            case GREEN -> VER_GN;
            case BLUE -> m.language() == GbLanguage.JAPANESE ? VER_BU : VER_GN;
            case YELLOW -> VER_YW;
            case GOLD -> m.hasCaughtData() ? VER_C : VER_GD;
            case SILVER -> m.hasCaughtData() ? VER_C : VER_SI;
            case CRYSTAL -> VER_C;
        };
    }

    /** [consoleRegion, country, region] for the PK7/player trio. */
    static int[] regionFor(int lang, TargetTrainer t, RegionPolicy policy, List<String> notes) {
        int cr = t.consoleRegion(), country = t.country(), region = t.region();
        // If the language's VC games run on the target console region, the target's trio is used
        // unchanged.
        if (regionLockedLanguageValidVC(cr, lang)) return new int[]{cr, country, region};
        // A null policy behaves like CANONICAL_FOR_LANGUAGE.
        RegionPolicy p = policy == null ? RegionPolicy.CANONICAL_FOR_LANGUAGE : policy;
        if (p == RegionPolicy.USE_TARGET) {
            notes.add("language " + lang + " is not available on console region " + cr + "; target region kept (PKHeX will flag it)");
            return new int[]{cr, country, region};
        }
        // convert turns this null into a refusal.
        if (p == RegionPolicy.REFUSE) return null;
        int[] c = canonicalRegion(lang);
        notes.add("language " + lang + " VC games do not run on console region " + cr + "; wrote region " + c[0] + " country " + c[1]);
        return c;
    }

    static boolean regionLockedLanguageValidVC(int consoleRegion, int language) {
        return switch (consoleRegion) {
            case 0, 6 -> language == 1; // JPN, TWN
            case 1 -> language == 2 || language == 7 || language == 3; // USA: ENG SPA FRE
            case 2 -> language == 2 || language == 7 || language == 3 || language == 5 || language == 4; // EUR: +GER ITA
            case 5 -> language == 8; // KOR
            default -> false;
        };
    }

    static int[] canonicalRegion(int lang) {
        return switch (lang) {
            case 1 -> new int[]{0, 1, 0};  // Japan
            case 3 -> new int[]{2, 77, 0}; // France
            case 4 -> new int[]{2, 83, 0}; // Italy
            case 5 -> new int[]{2, 78, 0}; // Germany
            case 7 -> new int[]{2, 105, 0};// Spain
            default -> new int[]{1, 49, 0};// USA
        };
    }

    /** PP as the per-language transporter table gives it for moves from 110 on;
     *  lower move ids get their base PP. */
    static int glitchPp(int move, int lang) {
        int[] t = switch (lang) {
            case 1 -> VcToPk7Data.VC_PP_JPN;
            case 3 -> VcToPk7Data.VC_PP_FRE;
            case 4 -> VcToPk7Data.VC_PP_ITA;
            case 5 -> VcToPk7Data.VC_PP_DEU;
            case 7 -> VcToPk7Data.VC_PP_SPA;
            case 8 -> VcToPk7Data.VC_PP_KOR;
            case 9 -> VcToPk7Data.VC_PP_ZHS;
            case 10 -> VcToPk7Data.VC_PP_ZHT;
            default -> VcToPk7Data.VC_PP_ENG;
        };
        // Move ids below 110 get base PP; ids past the table's end get 0 PP.
        int idx = move - 110;
        if (idx < 0) return VcToPk7Data.PP7[move];
        return idx < t.length ? t[idx] : 0;
    }

    /** OT name written for the GB trade placeholder OT, by language. */
    static String tradeNameGen1(int lang) {
        return switch (lang) {
            case 1 -> "\u30C8\u30EC\u30FC\u30CA\u30FC";   // Trainer
            case 3 -> "Dresseur";
            case 4 -> "Allenatore";
            case 7 -> "Entrenador";
            case 2, 5 -> "Trainer";
            default -> "";
        };
    }

    // ---------------------------------------------------------------- GB string decode

    static final class GbView {
        final int gen; final boolean jp; final int species; final byte[] nick; final byte[] ot;
        GbView(int gen, boolean jp, int species, byte[] nick, byte[] ot) {
            this.gen = gen; this.jp = jp; this.species = species; this.nick = nick; this.ot = ot;
        }

        /** Language guessed from the names: Japanese flag, German-only OT characters,
         *  or a nickname equal to a language's species name; 0 if unknown. */
        int language() {
            if (jp) return 1;
            for (byte b : ot) {
                int v = b & 0xFF;
                // OT bytes 0xC0-0xC6 return German straight away, before the nickname is checked.
                if (v - 0xC0 >= 0 && v - 0xC0 <= 6) return 5; // German-only characters
            }
            String n = sc1Load(nick, false);
            for (int l : new int[]{1, 2, 3, 4, 5, 7}) {
                if (n.equals(speciesName1234(species, l, gen))) return l;
            }
            return 0; // unknown
        }

        int guessedLanguage(int fallback) {
            int l = language();
            if (l > 0) return l;
            // An unrecognised fallback, Japanese included, becomes English (2).
            return fallback == 3 || fallback == 5 || fallback == 4 || fallback == 7 ? fallback : 2;
        }

        /** Does the nickname equal the species name for this language? */
        boolean isSpeciesNameMatch(int language) {
            String expect = speciesName1234(species, language, 2);
            if (expect == null) return false;
            // Gen II decoding uses the language guessed from the names, not the language being
            // tested.
            String current = gen == 1 ? sc1Load(nick, jp) : sc2Load(nick, language());
            return current.equals(expect);
        }

        /**
         * The destination language is kept when the nickname matches its species name; otherwise
         * the guess from the names wins.
         */
        int transferLanguage(int dest) { return isSpeciesNameMatch(dest) ? dest : guessedLanguage(dest); }

        /** Rebuilds the upper-case species name as GB bytes and byte-compares it with
         *  the nickname up to its terminator. */
        boolean isNicknamedBank() {
            // Fallback 2 means unknown languages are checked against the English name.
            int language = guessedLanguage(2);
            byte[] expect = new byte[nick.length];
            String name = speciesName1234(species, language, gen);
            char[] dict = gen == 1 ? (jp ? VcToPk7Data.SC1_JP : VcToPk7Data.SC1_EN) : sc2Dict(language());
            int len = setStringGB(expect, name == null ? "" : name, dict);
            for (int i = 0; i < expect.length; i++) if ((expect[i] & 0xFF) == 0xF2) expect[i] = (byte) 0xE8;
            // Only the rebuilt name and its terminator are compared, so bytes after the nickname's
            // terminator never count. An empty or missing species name compares zero bytes and is
            // never nicknamed.
            for (int i = 0; i < len; i++) if (nick[i] != expect[i]) return true;
            return false;
        }
    }

    /** Upper-case species name as the GB games spell it; French accented E and
     *  diaeresis I become plain letters. */
    static String speciesName1234(int species, int language, int generation) {
        if (language < 0 || language >= VcToPk7Data.SPECIES_NAMES.length) return null;
        String[] tab = VcToPk7Data.SPECIES_NAMES[language];
        if (tab == null || species >= tab.length) return null;
        String nick = tab[species];
        if (language == 1) return nick; // no letter case in JPN
        char[] r = nick.toCharArray();
        for (int i = 0; i < r.length; i++) r[i] = Character.toUpperCase(r[i]);
        if (language == 3) // French: accented E / I -> plain letter
            for (int i = 0; i < r.length; i++) {
                int delta = r[i] - 0xC8;
                // Code points 0xC8-0xCA become E and 0xCF becomes I; 0xCB-0xCE are left as they
                // are.
                if (delta >= 0 && delta <= 7) r[i] = delta < 3 ? 'E' : delta == 7 ? 'I' : r[i];
            }
        String s = new String(r);
        if (generation <= 2 && species == 122) {
            int sp = s.indexOf(' ');
            if (sp > 0) s = s.substring(0, sp - 1) + '\u2024' + s.substring(sp + 1); // "MR. MIME": dot and space -> one-dot leader
        }
        return s;
    }

    static String sc1Load(byte[] data, boolean jp) {
        if (data.length == 0) return "";
        if (data[0] == GB_TRADE_OT) return "*";
        char[] t = jp ? VcToPk7Data.SC1_JP : VcToPk7Data.SC1_EN;
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            char c = t[b & 0xFF];
            // A 0 table entry, whether terminator or unmapped byte, ends the decoded string.
            if (c == 0) break;
            sb.append(c);
        }
        return sb.toString();
    }

    static String sc2Load(byte[] data, int language) {
        if (data.length == 0) return "";
        if (data[0] == GB_TRADE_OT) return "*";
        char[] t = sc2Dict(language);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            char c = t[b & 0xFF];
            if (c == 0) break;
            sb.append(c);
        }
        return sb.toString();
    }

    /** Gen II character table for a language: JP, FRE/GER, ITA/SPA, else EN. */
    static char[] sc2Dict(int language) {
        return switch (language) {
            case 1 -> VcToPk7Data.SC2_JP;
            case 5, 3 -> VcToPk7Data.SC2_FRE;
            case 7, 4 -> VcToPk7Data.SC2_ITA;
            default -> VcToPk7Data.SC2_EN;
        };
    }

    /** Returns the GB string length INCLUDING the terminator. */
    static int setStringGB(byte[] dest, String value, char[] dict) {
        // With an empty value the buffer stays all terminators and 0 is returned.
        Arrays.fill(dest, GB_TERMINATOR);
        if (value.isEmpty()) return 0;
        int len;
        if (value.charAt(0) == '*') { // GB trade-OT placeholder
            dest[0] = GB_TRADE_OT;
            if (dest.length > 1) dest[1] = GB_TERMINATOR;
            // The trade placeholder is always 0x5D followed by a terminator, so length 2.
            return 2;
        }
        if (value.length() > dest.length) value = value.substring(0, dest.length);
        for (len = 0; len < value.length(); len++) {
            char c = value.charAt(len);
            int idx = indexOf(dict, c);
            if (idx == -1) {
                if (HIRAGANA_REMAP.indexOf(c) >= 0) { // hiragana be/pe/he/ri -> katakana glyph
                    // Hiragana and katakana sit 0x60 apart in Unicode, so this picks the katakana
                    // glyph.
                    dest[len] = (byte) indexOf(dict, (char) (c + 0x60));
                    continue;
                }
                // A character missing from the table, other than the four remapped hiragana, ends
                // the string there.
                break;
            }
            if (idx == 0) break; // table index 0 ends the string
            dest[len] = (byte) idx;
        }
        // A name that fills the whole buffer gets no terminator and returns its length without
        // one.
        if (len == dest.length) return len;
        dest[len] = GB_TERMINATOR;
        return len + 1;
    }

    private static int indexOf(char[] t, char c) {
        for (int i = 0; i < t.length; i++) if (t[i] == c) return i;
        return -1;
    }

    /** Korean-encoded GB text: first byte &le; 0x0B. */
    static boolean isHangul(byte[] data) {
        // Only called for non-Japanese sources; Japanese text bytes can fall in this range.
        return data.length > 0 && (data[0] & 0xFF) <= 0x0B;
    }

    static String transporterString(byte[] data, boolean jp) {
        char[] t = jp ? VcToPk7Data.TRANSPORTER_JPN : VcToPk7Data.TRANSPORTER_INT;
        char[] out = new char[data.length];
        int n = 0;
        for (byte b : data) {
            // A 0 byte or an unmapped byte ends the name; later bytes are ignored.
            if (b == 0) break;
            char v = t[b & 0xFF];
            if (v == 0) break; // unmapped byte ends the string
            out[n++] = v;
        }
        checkKata(out, n);
        return new String(out, 0, n);
    }

    /** Turns katakana be/pe/he/ri into hiragana unless the first kana in the name is katakana. */
    private static void checkKata(char[] c, int n) {
        boolean any = false;
        for (int i = 0; i < n; i++) any |= KATA_CLASH.indexOf(c[i]) >= 0;
        if (!any) return;
        boolean kataOnly = false;
        for (int i = 0; i < n; i++) {
            // The first kana decides: hiragana U+3041-U+3093 means convert, katakana U+30A1-U+30F6
            // means keep.
            if (c[i] >= '\u3041' && c[i] < '\u3094') {
                kataOnly = false;
                break;
            }
            if (c[i] >= '\u30A1' && c[i] < '\u30F7') {
                kataOnly = true;
                break;
            }
        }
        if (kataOnly) return;
        // Subtracting 0x60 maps each katakana to its hiragana counterpart.
        for (int i = 0; i < n; i++) if (KATA_CLASH.indexOf(c[i]) >= 0) c[i] -= 0x60;
    }

    // ---------------------------------------------------------------- name bytes / str7 writer

    private static byte[] nameBytes(byte[] raw, String decoded, int len, boolean jp, int gen,
                                    Gen12Mon mon, List<String> notes, String what) {
        if (raw != null) {
            // Supplied bytes always win over the decoded string. Their length is fitted to the
            // field: longer is truncated, shorter is padded with 0x50.
            if (raw.length == len) return raw.clone();
            if (raw.length > len) {
                notes.add(what + " raw bytes truncated to " + len);
                return Arrays.copyOf(raw, len);
            }
            byte[] r = Arrays.copyOf(raw, len);
            Arrays.fill(r, raw.length, len, GB_TERMINATOR);
            notes.add(what + " raw bytes padded to " + len);
            return r;
        }
        if (decoded == null) return null;
        // No bytes supplied: rebuild from the decoded string in the source dialect.
        // Padding is terminator bytes, not the save's trash bytes.
        byte[] r = new byte[len];
        int lang = mon.language().id;
        char[] dict = gen == 1 ? (jp ? VcToPk7Data.SC1_JP : VcToPk7Data.SC1_EN)
            : sc2Dict(lang == 0 ? 2 : lang);
        setStringGB(r, decoded, dict);
        notes.add(what + " rebuilt from the decoded string (raw bytes not supplied; trash bytes unknown)");
        return r;
    }

    /** Writes a Gen VII string (at most 12 chars) with a 0 terminator; in half-width
     *  names the gender signs become their private-use glyphs. */
    static void setString7(byte[] d, int off, String value) {
        if (value.length() > 12) value = value.substring(0, 12);
        boolean half = !isFullWidth(value);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (half) {
                if (c == '\u2642') c = '\uE08E';      // male sign -> private-use glyph
                else if (c == '\u2640') c = '\uE08F'; // female sign -> private-use glyph
            }
            p16(d, off + i * 2, c);
        }
        int count = value.length() * 2;
        // At most 12 characters means count is at most 24, so the 0 word is always written.
        if (count < 26) p16(d, off + count, 0);
    }

    static boolean isFullWidth(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A character counts as full-width unless its top nibble is 0 or 0xE or it is a gender
            // sign. Latin text and the private-use glyphs count as half-width.
            if (c >> 12 != 0 && c >> 12 != 0xE && c != '\u2640' && c != '\u2642') return true;
        }
        return false;
    }

    /** Moves empty move slots to the end; empty slots get no PP Ups and no PP. */
    static void fixMoves(byte[] d) {
        int[] m = new int[4];
        int[] u = new int[4];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            int mv = u16(d, 0x5A + i * 2);
            if (mv != 0) { m[n] = mv; u[n] = d[0x66 + i] & 0xFF; n++; }
        }
        for (int i = 0; i < 4; i++) {
            p16(d, 0x5A + i * 2, i < n ? m[i] : 0);
            // PP Ups travel with their move; trailing empty slots get 0 PP Ups and 0 PP.
            d[0x66 + i] = (byte) (i < n ? u[i] : 0);
            if (i >= n) d[0x62 + i] = 0;
        }
    }

    // ---------------------------------------------------------------- checksum

    /** 16-bit sum of the decrypted little-endian words 0x08..0xE8, stored at 0x06. */
    public static void setChecksum(byte[] pk7) {
        p16(pk7, 0x06, checksum(pk7));
    }

    public static int checksum(byte[] pk7) {
        int sum = 0;
        // + binds tighter than &, so the running sum is wrapped to 16 bits on every word.
        for (int i = 0x08; i < 0xE8; i += 2) sum = sum + u16(pk7, i) & 0xFFFF;
        return sum;
    }

    // ---------------------------------------------------------------- crypto
    //
    // Storage cipher for a finished PK7, keyed by its encryption constant.

    /** Block shuffle order, four entries per shuffle value. */
    private static final byte[] BLOCK_POSITION = {
        0, 1, 2, 3, 0, 1, 3, 2, 0, 2, 1, 3, 0, 3, 1, 2, 0, 2, 3, 1, 0, 3, 2, 1,
        1, 0, 2, 3, 1, 0, 3, 2, 2, 0, 1, 3, 3, 0, 1, 2, 2, 0, 3, 1, 3, 0, 2, 1,
        1, 2, 0, 3, 1, 3, 0, 2, 2, 1, 0, 3, 3, 1, 0, 2, 2, 3, 0, 1, 3, 2, 0, 1,
        1, 2, 3, 0, 1, 3, 2, 0, 2, 1, 3, 0, 3, 1, 2, 0, 2, 3, 1, 0, 3, 2, 1, 0,
    };

    /** Storage encryption: re-checksum, shuffle blocks A-D by ((ec &gt;&gt; 13) &amp; 31) % 24, XOR 0x08..0xE8 with the LCG key. */
    public static byte[] encryptForStorage(byte[] decrypted) {
        if (decrypted == null || decrypted.length != 232) throw new IllegalArgumentException("PK7 must be 232 bytes");
        byte[] out = decrypted.clone();
        setChecksum(out); // re-checksum the plaintext
        long ec = u32(out, 0);
        // Example: ec 0x0000A000 gives (0xA000 >>> 13) & 31 = 5, so row 5 of BLOCK_POSITION places
        // A, B, C and D at positions 0, 3, 2, 1.
        int sv = (int) (ec >>> 13 & 0x1F) % 24;
        // The four 56-byte blocks span exactly 0x08..0xE7 (224 bytes).
        byte[] plain = Arrays.copyOfRange(out, 0x08, 0xE8); // A,B,C,D in canonical order
        for (int block = 0; block < 4; block++)
            System.arraycopy(plain, block * 56,
                out, 0x08 + BLOCK_POSITION[sv * 4 + block] * 56, 56);
        // Shuffle first, then XOR; decryptFromStorage undoes these in the reverse order.
        crypt(out, ec);
        return out;
    }

    /** Inverse of {@link #encryptForStorage}: decrypt, then un-shuffle. */
    public static byte[] decryptFromStorage(byte[] encrypted) {
        if (encrypted == null || encrypted.length != 232) throw new IllegalArgumentException("PK7 must be 232 bytes");
        byte[] out = encrypted.clone();
        long ec = u32(out, 0);
        crypt(out, ec);
        int sv = (int) (ec >>> 13 & 0x1F) % 24;
        byte[] shuffled = Arrays.copyOfRange(out, 0x08, 0xE8);
        for (int block = 0; block < 4; block++)
            System.arraycopy(shuffled, BLOCK_POSITION[sv * 4 + block] * 56,
                out, 0x08 + block * 56, 56);
        return out;
    }

    private static void crypt(byte[] b, long seed) {
        long s = seed & 0xFFFFFFFFL;
        for (int i = 8; i < 232; i += 2) {
            // The LCG steps once per word, and the high 16 bits of each state become that word's
            // key. XOR makes crypt its own inverse; bytes 0x00-0x07 (EC and checksum) are never
            // touched.
            s = 0x41C64E6DL * s + 0x6073L & 0xFFFFFFFFL;
            p16(b, i, u16(b, i) ^ (int) (s >>> 16));
        }
    }

    // ---------------------------------------------------------------- deterministic rng

    /** Deterministic PRNG for EC/PID/IVs (splitmix64). */
    static final class Rng {
        private long state;
        Rng(long seed) { state = seed; }
        long nextLong() {
            long z = state += 0x9E3779B97F4A7C15L;
            z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
            z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
            return z ^ z >>> 31;
        }
        long rand32() { return nextLong() >>> 32; }
        /**
         * Unsigned remainder keeps the result within 0..bound-1 even when the long is negative.
         */
        int next(int bound) { return (int) Long.remainderUnsigned(nextLong(), bound); }
        void shuffle(int[] a) {
            for (int i = a.length - 1; i > 0; i--) {
                // Fisher-Yates: j is drawn from 0..i.
                int j = next(i + 1);
                int t = a[i]; a[i] = a[j]; a[j] = t;
            }
        }
    }

    /** Seed from the record's content and the receiving OT name, so the same input
     *  converts to the same bytes. */
    private static long contentSeed(Gen12Mon m, TargetTrainer t) {
        // Same record and same receiving OT name give the same seed. Output bytes also depend on
        // the met date, which defaults to today.
        long h = 0x5DEECE66DL;
        h = h * 31 + m.nationalDex();
        h = h * 31 + m.exp();
        h = h * 31 + m.dv16();
        h = h * 31 + m.trainerId();
        h = h * 31 + Arrays.hashCode(m.moves());
        h = h * 31 + Arrays.hashCode(m.nicknameRaw());
        h = h * 31 + Arrays.hashCode(m.otNameRaw());
        h = h * 31 + (t.otName() == null ? 0 : t.otName().hashCode());
        return h;
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isNonZero(int[] a) {
        if (a == null) return false;
        for (int x : a) if (x != 0) return true;
        return false;
    }

    /**
     * GB saves are big-endian; be16 reads Gen I/II structs, while u16 and u32 read PK7
     * little-endian.
     */
    static int be16(byte[] b, int o) { return (b[o] & 0xFF) << 8 | b[o + 1] & 0xFF; }
    static int u16(byte[] b, int o) { return b[o] & 0xFF | (b[o + 1] & 0xFF) << 8; }
    static long u32(byte[] b, int o) { return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24; }
    static void p16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); }
    static void p32(byte[] b, int o, long v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); b[o + 2] = (byte) (v >>> 16); b[o + 3] = (byte) (v >>> 24);
    }
}
