/*
 * Maps gen-3 item indices to Cobblemon item id strings and back, using two hash maps that the
 * static block fills once. Each put call writes both directions, so idFor and indexFor agree for
 * every listed pair. An index that is not listed gives null from idFor, and an id that is not
 * listed gives null from indexFor. After class initialization the maps are only read.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Map;

/** Gen-3 item index -> Cobblemon item id. Indices with no Cobblemon item are left unmapped. */
public final class RomItemIdTable {
    /**
     * Private constructor, because the class only holds static lookups.
     */
    private RomItemIdTable() {}

    /** Returns null for indices that are not mapped. */
    public static String idFor(int itemIndex) {
        // This is a plain keyed lookup. For example, idFor(13) gives "potion", while idFor(26)
        // gives null because no put call lists 26. Negative or very large indices also just miss.
        return TABLE.get(itemIndex);
    }

    /** Inverse lookup: Cobblemon item id -> item index, or null if the id is not in the table. */
    public static Integer indexFor(String cobblemonId) {
        // A null id would miss anyway, since no null key is ever stored, but the early return
        // makes the null case independent of what the map holds.
        if (cobblemonId == null) return null;
        return REVERSE.get(cobblemonId);
    }

    /**
     * Both maps must be declared above the static block, because static initializers run in source
     * order and put would otherwise write into null fields.
     */
    private static final Map<Integer, String> TABLE = new HashMap<>();
    private static final Map<String, Integer> REVERSE = new HashMap<>();

    static {
        // Gaps in the numbering, such as 26 to 28, 39 to 43 and 45 to 62, have no entry, so idFor
        // returns null for them.
        put(13, "potion"); put(14, "antidote");
        put(15, "burn_heal"); put(16, "ice_heal"); put(17, "awakening");
        put(18, "paralyze_heal"); put(19, "full_restore"); put(20, "max_potion"); put(21, "hyper_potion");
        put(22, "super_potion"); put(23, "full_heal"); put(24, "revive"); put(25, "max_revive");
        put(29, "moomoo_milk");
        put(31, "energy_root"); put(32, "heal_powder"); put(33, "revival_herb"); put(34, "ether");
        put(35, "max_ether"); put(36, "elixir"); put(37, "max_elixir"); put(38, "lava_cookie");
        put(44, "berry_juice");
        put(63, "hp_up"); put(64, "protein"); put(65, "iron"); put(66, "carbos");
        put(67, "calcium"); put(68, "rare_candy"); put(69, "pp_up"); put(70, "zinc");
        put(71, "pp_max"); put(73, "guard_spec"); put(74, "dire_hit"); put(75, "x_attack");
        // Order inside the block does not matter because lookup is by key, so 76 resolves the same
        // though it is listed after 77 and 78.
        put(77, "x_speed"); put(78, "x_accuracy"); put(76, "x_defence");
        // evolution stones
        put(93, "sun_stone"); put(94, "moon_stone"); put(95, "fire_stone");
        put(96, "thunder_stone"); put(97, "water_stone"); put(98, "leaf_stone");
        // berries 133-175
        put(133, "cheri_berry"); put(134, "chesto_berry"); put(135, "pecha_berry"); put(136, "rawst_berry");
        put(137, "aspear_berry"); put(138, "leppa_berry"); put(139, "oran_berry"); put(140, "persim_berry");
        put(141, "lum_berry"); put(142, "sitrus_berry"); put(143, "figy_berry"); put(144, "wiki_berry");
        put(145, "mago_berry"); put(146, "aguav_berry"); put(147, "iapapa_berry"); put(148, "razz_berry");
        put(149, "bluk_berry"); put(150, "nanab_berry"); put(151, "wepear_berry"); put(152, "pinap_berry");
        put(153, "pomeg_berry"); put(154, "kelpsy_berry"); put(155, "qualot_berry"); put(156, "hondew_berry");
        put(157, "grepa_berry"); put(158, "tamato_berry"); put(159, "cornn_berry"); put(160, "magost_berry");
        put(161, "rabuta_berry"); put(162, "nomel_berry"); put(163, "spelon_berry"); put(164, "pamtre_berry");
        put(165, "watmel_berry"); put(166, "durin_berry"); put(167, "belue_berry"); put(168, "liechi_berry");
        put(169, "ganlon_berry"); put(170, "salac_berry"); put(171, "petaya_berry"); put(172, "apicot_berry");
        put(173, "lansat_berry"); put(174, "starf_berry"); put(175, "enigma_berry");
        // held items
        put(179, "bright_powder"); put(180, "white_herb");
        put(182, "exp_share");
        put(183, "quick_claw"); put(184, "soothe_bell");
        put(185, "mental_herb"); put(186, "choice_band"); put(187, "kings_rock"); put(188, "silver_powder");
        put(190, "cleanse_tag"); put(192, "deep_sea_tooth"); put(193, "deep_sea_scale");
        put(194, "smoke_ball"); put(195, "everstone"); put(196, "focus_band"); put(197, "lucky_egg");
        put(198, "scope_lens"); put(199, "metal_coat"); put(200, "leftovers"); put(201, "dragon_scale");
        put(202, "light_ball"); put(203, "soft_sand"); put(204, "hard_stone"); put(205, "miracle_seed");
        put(206, "black_glasses"); put(207, "black_belt"); put(208, "magnet"); put(209, "mystic_water");
        put(210, "sharp_beak"); put(211, "poison_barb"); put(212, "never_melt_ice"); put(213, "spell_tag");
        put(214, "twisted_spoon"); put(216, "dragon_fang"); put(217, "silk_scarf");
        put(219, "shell_bell");
        // 215 is listed after 223 and still resolves normally, while 181, 189, 191 and 220 to 222
        // stay unmapped.
        put(223, "metal_powder"); put(215, "charcoal_stick");
        put(218, "upgrade");
    }

    /**
     * Both maps are written together. If an index or an id were repeated, the later put would
     * replace the earlier entry in that map, and the two maps could stop being inverses of each
     * other.
     */
    private static void put(int i, String id) { TABLE.put(i, id); REVERSE.put(id, i); }
}
