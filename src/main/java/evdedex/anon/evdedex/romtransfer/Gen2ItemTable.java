/*
 * Maps Gen 2 item indices to display names, modern numeric ids and Cobblemon id strings through
 * arrays read at the item index, plus two index:name strings grouping held items without a
 * Cobblemon id and key items. Every lookup is a bounds-checked array read. name, cobblemonId,
 * prismCobblemonId and prismName accept 1..255 and return null outside it, while modernItemId
 * accepts 0 up to the table length and falls back to NO_MODERN_ITEM. isTmOrHm derives its answer
 * from the name table, and isMail from fixed index ranges; nothing in the class writes to its
 * tables after initialization.
 */
package evdedex.anon.evdedex.romtransfer;

/** Gen 2 item names and their modern, Cobblemon and Prism equivalents by Gen 2 index. */
public final class Gen2ItemTable {

    /**
     * Returned by modernItemId for any index below 0 or at or past the end of ITEM2TO4. Its value
     * 0x80 is 128, the same number stored in many slots of that table, so a caller cannot tell an
     * out-of-range index from an in-range slot holding 128.
     */
    public static final int NO_MODERN_ITEM = 0x80;

    // Held items with no Cobblemon counterpart, as index:name pairs.
    public static final String UNMAPPABLE_HELD =
            "19:ESCAPE ROPE, 20:REPEL, 30:LUCKY PUNCH, 36:NUGGET, 37:POKé DOLL, 42:SUPER REPEL,"
                    + " 43:MAX REPEL, 46:FRESH WATER, 47:SODA POP, 48:LEMONADE, 60:SILVER LEAF,"
                    + " 75:GOLD LEAF, 86:TINYMUSHROOM, 87:BIG MUSHROOM, 91:AMULET COIN,"
                    + " 103:SLOWPOKETAIL, 104:PINK BOW, 105:STICK, 110:PEARL, 111:BIG PEARL,"
                    + " 118:THICK CLUB, 121:ENERGYPOWDER, 131:STARDUST, 132:STAR PIECE,"
                    + " 152:BERSERK GENE, 156:SACRED ASH, 158:FLOWER MAIL, 167:NORMAL BOX,"
                    + " 168:GORGEOUS BOX, 170:POLKADOT BOW, 180:BRICK PIECE, 181:SURF MAIL,"
                    + " 182:LITEBLUEMAIL, 183:PORTRAITMAIL, 184:LOVELY MAIL, 185:EON MAIL,"
                    + " 186:MORPH MAIL, 187:BLUESKY MAIL, 188:MUSIC MAIL, 189:MIRAGE MAIL";

    // Key items, as index:name pairs.
    public static final String KEY_ITEMS =
            "7:BICYCLE, 54:COIN CASE, 55:ITEMFINDER, 58:OLD ROD, 59:GOOD ROD, 61:SUPER ROD,"
                    + " 66:RED SCALE, 67:SECRETPOTION, 68:S.S.TICKET, 69:MYSTERY EGG,"
                    + " 70:CLEAR BELL, 71:SILVER WING, 115:GS BALL, 116:BLUE CARD, 127:CARD KEY,"
                    + " 128:MACHINE PART, 129:EGG TICKET, 130:LOST ITEM, 133:BASEMENT KEY,"
                    + " 134:PASS, 175:SQUIRTBOTTLE, 178:RAINBOW WING";

    /**
     * Private so the class is never instantiated; all access goes through static members.
     */
    private Gen2ItemTable() {}

    /**
     * Guards 1..255 before indexing NAMES, so 0, negative and larger values give null without
     * touching the array; index 7 gives "BICYCLE". Several slots hold the same text "TERU-SAMA",
     * which is returned like any other name rather than as null.
     */
    public static String name(int index) {
        return index > 0 && index < 256 ? NAMES[index] : null;
    }

    /**
     * Unlike the string lookups, this accepts index 0, which reads ITEM2TO4[0] = 0, and bounds the
     * upper end by the array's length rather than 255. For example, index 3, BRIGHTPOWDER in
     * NAMES, yields 213, while index -1 yields NO_MODERN_ITEM.
     */
    public static int modernItemId(int index) {
        return index >= 0 && index < ITEM2TO4.length ? ITEM2TO4[index] : NO_MODERN_ITEM;
    }

    /**
     * Uses the same 1..255 guard as name. A null answer covers both an out-of-range index and an
     * item with no Cobblemon id, such as 19, ESCAPE ROPE. The id can differ from the Gen 2 name:
     * index 74 is PSNCUREBERRY in NAMES but pecha_berry here.
     */
    public static String cobblemonId(int index) {
        return index > 0 && index < 256 ? COBBLEMON[index] : null;
    }

    /**
     * Reads PRISM, which agrees with COBBLEMON for many low indices but not all: index 114 gives
     * rage_candy_bar from cobblemonId but null here. The guard and the meaning of null match
     * cobblemonId.
     */
    public static String prismCobblemonId(int index) {
        return index > 0 && index < 256 ? PRISM[index] : null;
    }

    /**
     * Takes names from LegacyTables.PRISM_ITEMS rather than NAMES. The guard checks only 1..255,
     * not that table's length.
     */
    public static String prismName(int index) {
        return index > 0 && index < 256
                ? LegacyTables.PRISM_ITEMS[index] : null;
    }

    /**
     * True only when the name is exactly four characters and begins with TM or HM, so "TM01" and
     * "HM07" pass while "TERU-SAMA", which also begins with T, does not. Because it goes through
     * name, index 0 and indices outside 1..255 give false rather than an error.
     */
    public static boolean isTmOrHm(int index) {
        String n = name(index);
        return n != null && (n.startsWith("TM") || n.startsWith("HM")) && n.length() == 4;
    }

    /**
     * A pure range test with no array access, so any int is accepted. 0x9E is 158 and 0xB5..0xBD
     * is 181..189, which NAMES holds as FLOWER MAIL and SURF MAIL through MIRAGE MAIL. All ten of
     * these indices also appear in UNMAPPABLE_HELD.
     */
    public static boolean isMail(int index) {
        return index == 0x9E || (index >= 0xB5 && index <= 0xBD);
    }

    private static final String[] NAMES = {null, "MASTER BALL", "ULTRA BALL", "BRIGHTPOWDER", "GREAT BALL",
            "POK\u00e9 BALL", "TERU-SAMA", "BICYCLE", "MOON STONE", "ANTIDOTE", "BURN HEAL", "ICE HEAL", "AWAKENING",
            "PARLYZ HEAL", "FULL RESTORE", "MAX POTION", "HYPER POTION", "SUPER POTION", "POTION", "ESCAPE ROPE",
            "REPEL", "MAX ELIXER", "FIRE STONE", "THUNDERSTONE", "WATER STONE", "TERU-SAMA", "HP UP", "PROTEIN", "IRON",
            "CARBOS", "LUCKY PUNCH", "CALCIUM", "RARE CANDY", "X ACCURACY", "LEAF STONE", "METAL POWDER", "NUGGET",
            "POK\u00e9 DOLL", "FULL HEAL", "REVIVE", "MAX REVIVE", "GUARD SPEC.", "SUPER REPEL", "MAX REPEL",
            "DIRE HIT", "TERU-SAMA", "FRESH WATER", "SODA POP", "LEMONADE", "X ATTACK", "TERU-SAMA", "X DEFEND",
            "X SPEED", "X SPECIAL", "COIN CASE", "ITEMFINDER", "TERU-SAMA", "EXP.SHARE", "OLD ROD", "GOOD ROD",
            "SILVER LEAF", "SUPER ROD", "PP UP", "ETHER", "MAX ETHER", "ELIXER", "RED SCALE", "SECRETPOTION",
            "S.S.TICKET", "MYSTERY EGG", "CLEAR BELL", "SILVER WING", "MOOMOO MILK", "QUICK CLAW", "PSNCUREBERRY",
            "GOLD LEAF", "SOFT SAND", "SHARP BEAK", "PRZCUREBERRY", "BURNT BERRY", "ICE BERRY", "POISON BARB",
            "KING'S ROCK", "BITTER BERRY", "MINT BERRY", "RED APRICORN", "TINYMUSHROOM", "BIG MUSHROOM", "SILVERPOWDER",
            "BLU APRICORN", "TERU-SAMA", "AMULET COIN", "YLW APRICORN", "GRN APRICORN", "CLEANSE TAG", "MYSTIC WATER",
            "TWISTEDSPOON", "WHT APRICORN", "BLACKBELT", "BLK APRICORN", "TERU-SAMA", "PNK APRICORN", "BLACKGLASSES",
            "SLOWPOKETAIL", "PINK BOW", "STICK", "SMOKE BALL", "NEVERMELTICE", "MAGNET", "MIRACLEBERRY", "PEARL",
            "BIG PEARL", "EVERSTONE", "SPELL TAG", "RAGECANDYBAR", "GS BALL", "BLUE CARD", "MIRACLE SEED", "THICK CLUB",
            "FOCUS BAND", "TERU-SAMA", "ENERGYPOWDER", "ENERGY ROOT", "HEAL POWDER", "REVIVAL HERB", "HARD STONE",
            "LUCKY EGG", "CARD KEY", "MACHINE PART", "EGG TICKET", "LOST ITEM", "STARDUST", "STAR PIECE",
            "BASEMENT KEY", "PASS", "TERU-SAMA", "TERU-SAMA", "TERU-SAMA", "CHARCOAL", "BERRY JUICE", "SCOPE LENS",
            "TERU-SAMA", "TERU-SAMA", "METAL COAT", "DRAGON FANG", "TERU-SAMA", "LEFTOVERS", "TERU-SAMA", "TERU-SAMA",
            "TERU-SAMA", "MYSTERYBERRY", "DRAGON SCALE", "BERSERK GENE", "TERU-SAMA", "TERU-SAMA", "TERU-SAMA",
            "SACRED ASH", "HEAVY BALL", "FLOWER MAIL", "LEVEL BALL", "LURE BALL", "FAST BALL", "TERU-SAMA",
            "LIGHT BALL", "FRIEND BALL", "MOON BALL", "LOVE BALL", "NORMAL BOX", "GORGEOUS BOX", "SUN STONE",
            "POLKADOT BOW", "TERU-SAMA", "UP-GRADE", "BERRY", "GOLD BERRY", "SQUIRTBOTTLE", "TERU-SAMA", "PARK BALL",
            "RAINBOW WING", "TERU-SAMA", "BRICK PIECE", "SURF MAIL", "LITEBLUEMAIL", "PORTRAITMAIL", "LOVELY MAIL",
            "EON MAIL", "MORPH MAIL", "BLUESKY MAIL", "MUSIC MAIL", "MIRAGE MAIL", "TERU-SAMA", "TM01", "TM02", "TM03",
            "TM04", "TERU-SAMA", "TM05", "TM06", "TM07", "TM08", "TM09", "TM10", "TM11", "TM12", "TM13", "TM14", "TM15",
            "TM16", "TM17", "TM18", "TM19", "TM20", "TM21", "TM22", "TM23", "TM24", "TM25", "TM26", "TM27", "TM28",
            "TERU-SAMA", "TM29", "TM30", "TM31", "TM32", "TM33", "TM34", "TM35", "TM36", "TM37", "TM38", "TM39", "TM40",
            "TM41", "TM42", "TM43", "TM44", "TM45", "TM46", "TM47", "TM48", "TM49", "TM50", "HM01", "HM02", "HM03",
            "HM04", "HM05", "HM06", "HM07", "TERU-SAMA", "TERU-SAMA", "TERU-SAMA", "TERU-SAMA", "TERU-SAMA",
            "TERU-SAMA"};

    /**
     * Read only by modernItemId, position by position with the Gen 2 index. Unlike the name
     * tables, slot 0 holds a real value (0), which index 0 returns.
     */
    private static final int[] ITEM2TO4 = {0, 1, 2, 213, 3, 4, 128, 450, 81, 18, 19, 20, 21, 22, 23, 24, 25, 26, 17, 78,
            79, 41, 82, 83, 84, 128, 45, 46, 47, 48, 256, 49, 50, 60, 85, 257, 92, 63, 27, 28, 29, 55, 76, 77, 56, 128,
            30, 31, 32, 57, 128, 58, 59, 61, 444, 128, 128, 216, 445, 446, 128, 447, 51, 38, 39, 40, 478, 464, 456, 484,
            128, 482, 33, 217, 151, 128, 237, 244, 149, 153, 152, 245, 221, 156, 150, 485, 86, 87, 222, 486, 128, 223,
            487, 488, 224, 243, 248, 490, 241, 491, 128, 489, 240, 473, 128, 259, 228, 246, 242, 157, 88, 89, 229, 247,
            504, 128, 128, 239, 258, 230, 128, 34, 35, 36, 37, 238, 231, 475, 481, 128, 128, 90, 91, 476, 480, 128, 128,
            128, 249, 43, 232, 128, 128, 233, 250, 128, 234, 128, 128, 128, 154, 235, 128, 128, 128, 128, 44, 495, 128,
            493, 128, 492, 128, 236, 497, 498, 496, 128, 128, 80, 128, 128, 252, 155, 158, 477, 128, 500, 483, 128, 128,
            128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 328, 329, 330, 331, 331, 332, 333, 334, 335, 336, 337,
            338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 355, 356, 357,
            358, 359, 360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377, 420,
            421, 422, 423, 424, 425, 426, 427, 128, 128, 128, 128, 128};

    // Cobblemon item ids by Gen 2 index.
    private static final String[] COBBLEMON = {null, "master_ball", "ultra_ball", "bright_powder", "great_ball",
            "poke_ball", null, null, "moon_stone", "antidote", "burn_heal", "ice_heal", "awakening", "paralyze_heal",
            "full_restore", "max_potion", "hyper_potion", "super_potion", "potion", null, null, "max_elixir",
            "fire_stone", "thunder_stone", "water_stone", null, "hp_up", "protein", "iron", "carbos", null, "calcium",
            "rare_candy", "x_accuracy", "leaf_stone", "metal_powder", null, null, "full_heal", "revive", "max_revive",
            "guard_spec", null, null, "dire_hit", null, null, null, null, "x_attack", null, "x_defence", "x_speed",
            "x_special_attack", null, null, null, "exp_share", null, null, null, null, "pp_up", "ether", "max_ether",
            "elixir", null, null, null, null, null, null, "moomoo_milk", "quick_claw", "pecha_berry", null, "soft_sand",
            "sharp_beak", "cheri_berry", "aspear_berry", "rawst_berry", "poison_barb", "kings_rock", "persim_berry",
            "chesto_berry", "red_apricorn", null, null, "silver_powder", "blue_apricorn", null, null, "yellow_apricorn",
            "green_apricorn", "cleanse_tag", "mystic_water", "twisted_spoon", "white_apricorn", "black_belt",
            "black_apricorn", null, "pink_apricorn", "black_glasses", null, null, null, "smoke_ball", "never_melt_ice",
            "magnet", "lum_berry", null, null, "everstone", "spell_tag", "rage_candy_bar", null, null, "miracle_seed",
            null, "focus_band", null, null, "energy_root", "heal_powder", "revival_herb", "hard_stone", "lucky_egg",
            null, null, null, null, null, null, null, null, null, null, null, "charcoal_stick", "berry_juice",
            "scope_lens", null, null, "metal_coat", "dragon_fang", null, "leftovers", null, null, null, "leppa_berry",
            "dragon_scale", null, null, null, null, null, "heavy_ball", null, "level_ball", "lure_ball", "fast_ball",
            null, "light_ball", "friend_ball", "moon_ball", "love_ball", null, null, "sun_stone", null, null, "upgrade",
            "oran_berry", "sitrus_berry", null, null, "park_ball", null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    // Cobblemon item ids by Prism item index.
    private static final String[] PRISM = {null, "master_ball", "ultra_ball", "bright_powder", "great_ball",
            "poke_ball", null, null, "moon_stone", "antidote", "burn_heal", "ice_heal", "awakening", "paralyze_heal",
            "full_restore", "max_potion", "hyper_potion", "super_potion", "potion", null, null, "max_elixir",
            "fire_stone", "thunder_stone", "water_stone", null, "hp_up", "protein", "iron", "carbos", null, "calcium",
            "rare_candy", "x_accuracy", "leaf_stone", "metal_powder", null, null, "full_heal", "revive", "max_revive",
            "guard_spec", null, null, "dire_hit", null, null, null, null, "x_attack", null, "x_defence", "x_speed",
            "x_special_attack", null, null, null, "exp_share", null, null, null, null, "pp_up", "ether", "max_ether",
            "elixir", null, null, null, null, null, null, "moomoo_milk", "quick_claw", "pecha_berry", null, "soft_sand",
            "sharp_beak", "cheri_berry", "aspear_berry", "rawst_berry", "poison_barb", "kings_rock", "persim_berry",
            "chesto_berry", "red_apricorn", null, null, "silver_powder", "blue_apricorn", null, null, "yellow_apricorn",
            "green_apricorn", "cleanse_tag", "mystic_water", "twisted_spoon", "white_apricorn", "black_belt",
            "black_apricorn", null, "pink_apricorn", "black_glasses", null, null, null, "smoke_ball", "never_melt_ice",
            "magnet", "lum_berry", null, null, "everstone", "spell_tag", null, null, null, "miracle_seed", null,
            "focus_band", null, null, "energy_root", "heal_powder", "revival_herb", "hard_stone", "lucky_egg", null,
            null, null, null, null, null, null, null, null, null, null, "charcoal_stick", "berry_juice", "scope_lens",
            null, null, "metal_coat", "dragon_fang", null, "leftovers", null, null, null, "leppa_berry", "dragon_scale",
            null, null, "x_special_defence", null, null, "reaper_cloth", null, null, "dive_ball", "fast_ball", null,
            "light_ball", "friend_ball", "eviolite", null, null, null, "sun_stone", "silk_scarf", null, "upgrade",
            "oran_berry", "sitrus_berry", "dawn_stone", null, "park_ball", null, "shiny_stone", null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "heat_rock",
            "damp_rock", "smooth_rock", "icy_rock", "light_clay", "shell_bell", null, null, null, null, null, null,
            null, null, null, "dusk_stone", "expert_belt", null, null, null, null, "muscle_band", null, null, null,
            "magmarizer", "electirizer", "prism_scale", "dubious_disc", "razor_claw", "razor_fang", "protector", null,
            null, null, null, null, "wise_glasses", null, null, null, null, null, null, null, null, null, "quick_ball",
            "dusk_ball", "repeat_ball", "timer_ball", null, null, null, "power_herb", null, null};
}
