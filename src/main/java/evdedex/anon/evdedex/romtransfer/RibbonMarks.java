package evdedex.anon.evdedex.romtransfer;

/**
 * Resolves a ROM mon's ribbons/marks to Cobblemon mark resource paths.
 *
 * <p>Each ROM family stores ribbons differently, so each family gets its own decoder. Names that
 * have no table entry are never emitted.
 */
public final class RibbonMarks {
    private RibbonMarks() {}

    /** Gen3 award ribbon flags, in bit order starting at the caller's first bit. */
    private static final String[] GEN3_AWARDS = {
            "ribbon_champion_hoenn",     // 0
            "ribbon_battle_winning",     // 1
            "ribbon_battle_victory",     // 2
            "ribbon_artist",             // 3
            "ribbon_effort",             // 4
            "ribbon_event_champion_battle",     // 5
            "ribbon_event_champion_regional",   // 6
            "ribbon_event_champion_national",   // 7
            "ribbon_event_country",      // 8
            "ribbon_event_national",     // 9
            "ribbon_event_earth",        // 10
            "ribbon_event_world"         // 11
    };

    /** Contest categories in bitfield order. */
    private static final String[] CONTEST_CATEGORIES = {"cool", "beauty", "cute", "smart", "tough"};

    /** Sinnoh ribbon flags, indexed bit 0..27 of the dword at raw[0x24]. */
    private static final String[] SINNOH_SET_1 = {
            "ribbon_champion_sinnoh",       // 0
            "ribbon_ability",               // 1
            "ribbon_ability_great",         // 2
            "ribbon_ability_double",        // 3
            "ribbon_ability_multi",         // 4
            "ribbon_ability_pair",          // 5
            "ribbon_ability_world",         // 6
            "ribbon_day_alert",             // 7
            "ribbon_day_shock",             // 8
            "ribbon_day_downcast",          // 9
            "ribbon_day_careless",          // 10
            "ribbon_day_relax",             // 11
            "ribbon_day_snooze",            // 12
            "ribbon_day_smile",             // 13
            "ribbon_syndicate_gorgeous",    // 14
            "ribbon_syndicate_royal",       // 15
            "ribbon_syndicate_gorgeous_royal", // 16
            "ribbon_footprint",             // 17
            "ribbon_record",                // 18
            "ribbon_event",                 // 19
            "ribbon_legend",                // 20
            "ribbon_event_champion_world",  // 21
            "ribbon_event_birthday",        // 22
            "ribbon_event_special",         // 23
            "ribbon_event_souvenir",        // 24
            "ribbon_event_wishing",         // 25
            "ribbon_event_classic",         // 26
            "ribbon_event_premier"          // 27
    };

    /** Gen6 (3DS) ribbon flags, indexed from bit 0 of the ribbon word; null slots are never emitted. */
    private static final String[] GEN67 = {
            "ribbon_champion_kalos",            // 0
            "ribbon_champion_hoenn",            // 1
            "ribbon_champion_sinnoh",           // 2
            "ribbon_best_friends",              // 3
            "ribbon_training",                  // 4
            "ribbon_battler_skillful",          // 5
            "ribbon_battler_expert",            // 6
            "ribbon_effort",                    // 7
            "ribbon_day_alert",                 // 8
            "ribbon_day_shock",                 // 9
            "ribbon_day_downcast",              // 10
            "ribbon_day_careless",              // 11
            "ribbon_day_relax",                 // 12
            "ribbon_day_snooze",                // 13
            "ribbon_day_smile",                 // 14
            "ribbon_syndicate_gorgeous",        // 15
            "ribbon_syndicate_royal",           // 16
            "ribbon_syndicate_gorgeous_royal",  // 17
            "ribbon_artist",                    // 18
            "ribbon_footprint",                 // 19
            "ribbon_record",                    // 20
            "ribbon_legend",                    // 21
            "ribbon_event_country",             // 22
            "ribbon_event_national",            // 23
            "ribbon_event_earth",               // 24
            "ribbon_event_world",               // 25
            "ribbon_event_classic",             // 26
            "ribbon_event_premier",             // 27
            "ribbon_event", "ribbon_event_birthday", "ribbon_event_special",
            "ribbon_event_souvenir", "ribbon_event_wishing",    // 28-32
            "ribbon_event_champion_battle", "ribbon_event_champion_regional",
            "ribbon_event_champion_national", "ribbon_event_champion_world",    // 33-36
            "ribbon_memory_contest",            // 37
            "ribbon_memory_battle",             // 38
            "ribbon_champion_hoenn",            // 39
            "ribbon_contest_super_star",        // 40
            "ribbon_contest_super_master_coolness", "ribbon_contest_super_master_beauty",
            "ribbon_contest_super_master_cuteness", "ribbon_contest_super_master_cleverness",
            "ribbon_contest_super_master_toughness",    // 41-45
            null, null                          // 46,47
    };

    /** Decode per the family's ROM format. Anything undecodable returns an empty list, never a guess. */
    public static java.util.List<String> marksFor(RomPokemonRecord.Family family, long ribbonsRaw, byte[] raw) {
        // A null family has no decoder, so it yields an empty list rather than throwing.
        if (family == null) return java.util.List.of();
        return switch (family) {
            case GBA_VANILLA, GBA_RADICAL_RED, GBA_UNBOUND -> gen3(ribbonsRaw);
            case GEN4_5_NDS -> gen45(ribbonsRaw, raw);
            case GEN6_3DS -> gen67(ribbonsRaw);
            // The Switch families decode nothing here, so their mons never arrive with marks.
            case SWITCH_SWSH, SWITCH_LGPE -> java.util.List.of();
            default -> java.util.List.of();
        };
    }

    /**
     * Gen3: contest ranks are 3-bit values in category order cool, beauty, cute, smart, tough
     * (bits 0-14); ranks 1-4 map to ribbon_contest_hoenn_&lt;category&gt;_&lt;rank&gt;. Award flags start at bit 15.
     */
    static java.util.List<String> gen3(long bits) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // A zero field has no ranks and no flags, so the loops are skipped.
        if (bits == 0) return out;
        for (int cat = 0; cat < CONTEST_CATEGORIES.length; cat++) {
            // Each category is a 3-bit rank at bits cat*3 .. cat*3+2. For example, cute (cat 2)
            // reads bits 6-8, and 0b011 there gives ribbon_contest_hoenn_cute_3. Ranks 0 and 5-7
            // emit nothing.
            int rank = (int) ((bits >>> (cat * 3)) & 0x7);
            if (rank >= 1 && rank <= 4) out.add("ribbon_contest_hoenn_" + CONTEST_CATEGORIES[cat] + "_" + rank);
        }
        // GEN3_AWARDS has 12 entries, so the award flags occupy bits 15-26, just above the five
        // 3-bit ranks (bits 0-14).
        addFlags(out, bits, 15, GEN3_AWARDS);
        return out;
    }

    /**
     * Gen4/5: hoenn contest ranks and award flags in the low 32 bits of ribbonsRaw; sinnoh ribbon
     * flag set 1 from raw[0x24]; sinnoh contest ranks from raw[0x60], falling back to the high 32
     * bits of ribbonsRaw when raw is too short.
     */
    static java.util.List<String> gen45(long ribbonsRaw, byte[] raw) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Unlike gen3, the Hoenn contest ranks here are 4-bit groups, one bit per rank. Five
        // groups fill bits 0-19, and the 12 award flags fill bits 20-31.
        long hoenn = ribbonsRaw & 0xFFFFFFFFL;
        // raw must reach byte 0x63 (at least 100 bytes) for the dword at 0x60. Otherwise the high
        // half of ribbonsRaw stands in.
        long sinnohContest = (raw != null && raw.length >= 0x60 + 4) ? u32(raw, 0x60) : (ribbonsRaw >>> 32) & 0xFFFFFFFFL;
        // There is no fallback for set 1. A short or null raw simply contributes no Sinnoh flags.
        long sinnohSet1 = (raw != null && raw.length >= 0x24 + 4) ? u32(raw, 0x24) : 0;
        // All three fields empty means no ribbons, so the helpers are skipped.
        if (hoenn == 0 && sinnohSet1 == 0 && sinnohContest == 0) return out;
        addHighestRank(out, hoenn, "hoenn");
        addFlags(out, hoenn, 20, GEN3_AWARDS);
        // Sinnoh ranks use the same 4-bit-per-category layout as the Hoenn field, and only the
        // highest rank of each category is kept.
        addHighestRank(out, sinnohContest, "sinnoh");
        addFlags(out, sinnohSet1, 0, SINNOH_SET_1);
        return out;
    }

    /** Gen6 (3DS): one flag per bit, names from {@link #GEN67}. */
    static java.util.List<String> gen67(long bits) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // GEN67 has 48 slots, so bits 0-47 are read. ribbon_champion_hoenn sits at both bit 1 and
        // bit 39, and addFlags' duplicate check emits it once.
        addFlags(out, bits, 0, GEN67);
        return out;
    }

    /** Each category is 4 bits, one per rank; only the highest set rank of each category is emitted. */
    private static void addHighestRank(java.util.List<String> out, long field, String region) {
        for (int cat = 0; cat < CONTEST_CATEGORIES.length; cat++) {
            int group = (int) ((field >>> (cat * 4)) & 0xF);
            // If a group holds several rank bits, only the top one counts. For example, 0b0101
            // yields rank 3.
            for (int rank = 4; rank >= 1; rank--) { // pick the highest set bit
                if (((group >>> (rank - 1)) & 1) == 1) {
                    out.add("ribbon_contest_" + region + "_" + CONTEST_CATEGORIES[cat] + "_" + rank);
                    break;
                }
            }
        }
    }

    private static void addFlags(java.util.List<String> out, long field, int lsb, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) continue;
            // The bit read is lsb + i. Every caller here stays below bit 64 (highest is 47), so
            // the long shift never wraps. Names already in out, including those added by an
            // earlier call, are not added twice.
            if (((field >>> (lsb + i)) & 1) == 1 && !out.contains(names[i])) out.add(names[i]);
        }
    }

    /** raw[o..o+3] as an unsigned little-endian dword (callers bounds-check d.length > o + 3 first). */
    private static long u32(byte[] d, int o) {
        // The 0xFF masks stop sign extension. For example, bytes 01 00 00 80 give 0x80000001 as a
        // positive long.
        return (d[o] & 0xFFL) | ((d[o + 1] & 0xFFL) << 8) | ((d[o + 2] & 0xFFL) << 16) | ((d[o + 3] & 0xFFL) << 24);
    }
}
