package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.List;

/** Gen 6-9 ribbon and mark bits to Cobblemon mark ids; the Gen 6 names come from {@link RibbonMarks}. */
public final class Gen89RibbonMarks {
    private Gen89RibbonMarks() {}

    /** Names of ribbon indices 46 and up (0-45 are the Gen 6 ribbons); null = none. */
    private static final String[] LATER = (
            "ribbon_champion_alola ribbon_battle_royale ribbon_battle_tree_great ribbon_battle_tree_master"
            + " ribbon_champion_galar ribbon_tower_master ribbon_master_rank mark_lunchtime mark_sleepy_time mark_dusk"
            + " mark_dawn mark_cloudy mark_rainy mark_stormy mark_snowy mark_blizzard mark_dry mark_sandstorm mark_misty"
            + " mark_destiny mark_fishing mark_curry mark_uncommon mark_rare mark_rowdy mark_absent_minded mark_jittery"
            + " mark_excited mark_charismatic mark_calmness mark_intense mark_zoned_out mark_joyful mark_angry mark_smiley"
            + " mark_teary mark_upbeat mark_peeved mark_intellectual mark_ferocious mark_crafty mark_scowling mark_kindly"
            + " mark_flustered mark_pumped_up mark_zero_energy mark_prideful mark_unsure mark_humble mark_thorny"
            + " mark_vigor mark_slump ribbon_hisui ribbon_twinkling_star ribbon_champion_paldea mark_jumbo mark_mini"
            + " mark_itemfinder mark_partner mark_gourmand ribbon_once_in_a_lifetime mark_alpha mark_mightiest mark_titan"
            + " ribbon_partner").split(" ");

    /** Cobblemon mark ids of the ribbon bits at 0x34 (indices 0-63) and 0x40 (64-127) of a PK8/PB8/PA8/PK9/PA9. */
    public static List<String> marksFor(byte[] stored, String format) {
        if (stored == null || stored.length < 0x48 || "PB7".equals(format)) return List.of();
        long lo = SwitchSlotCrypto.u64(stored, 0x34), hi = SwitchSlotCrypto.u64(stored, 0x40);
        List<String> out = new ArrayList<>(RibbonMarks.gen67(lo & ((1L << 46) - 1)));
        for (int i = 46; i < 46 + LATER.length; i++)
            if (((i < 64 ? lo >>> i : hi >>> (i - 64)) & 1) != 0 && !out.contains(LATER[i - 46])) out.add(LATER[i - 46]);
        return out;
    }

    /** The mark or ribbon shown with the Pokemon (the affixed ribbon byte), or null for none. */
    public static String activeMarkFor(byte[] stored, String format) {
        int at = switch (format) {
            case "PK8", "PB8" -> 0xE8;
            case "PA8" -> 0xF8;
            case "PK9", "PA9" -> 0xD4;
            default -> -1;
        };
        if (at < 0 || stored == null || stored.length <= at) return null;
        int i = stored[at];
        if (i < 0) return null;
        if (i >= 46) return i - 46 < LATER.length ? LATER[i - 46] : null;
        List<String> one = RibbonMarks.gen67(1L << i);
        return one.isEmpty() ? null : one.get(0);
    }

    /** Cobblemon mark ids of a decrypted PK6/PK7: ribbon bits 0-45 at 0x30, plus 46-49 for Gen 7. */
    public static List<String> marksForPk67(byte[] raw232, boolean gen7) {
        if (raw232 == null || raw232.length < 0x38) return List.of();
        long bits = SwitchSlotCrypto.u64(raw232, 0x30);
        List<String> out = new ArrayList<>(RibbonMarks.gen67(bits & ((1L << 46) - 1)));
        if (gen7) for (int i = 46; i < 50; i++) if ((bits >>> i & 1) != 0) out.add(LATER[i - 46]);
        return out;
    }
}
