/*
 * Maps Blazing Emerald raw move indices to Showdown-style move ids and back. A fixed table of
 * renumbered indices is checked first, and anything it lacks is passed to RomMoveIdTable in either
 * direction. Reverse lookups go through a normalized-id map built once from the same table at
 * class load.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Blazing Emerald's renumbered move table.
 *
 * <p>Unlisted values defer to {@link RomMoveIdTable}; renumbered indices point
 * at their Showdown id.</p>
 */
public final class BlazingEmeraldMoveRegistry {
    /**
     * Map.ofEntries rejects duplicate keys, so a raw index listed twice would make class
     * initialization fail.
     */
    private static final Map<Integer, String> OVERRIDES = Map.ofEntries(
            entry(1, "heavypunch"), entry(2, "siphon"), entry(3, "overcharge"),
            entry(5, "sizzlebeak"), entry(6, "trickroom"), entry(11, "freezedry"),
            entry(12, "blackout"), entry(13, "gigaimpact"), entry(20, "ominouswind"),
            entry(21, "aurasphere"), entry(22, "vol"), entry(23, "kindleseed"),
            entry(25, "cloudburst"), entry(27, "starstorm"), entry(30, "bramblebash"),
            entry(31, "wickedlash"), entry(32, "shimmershot"), entry(49, "hornattack"),
            entry(68, "ripen"), entry(96, "bulletpunch"), entry(99, "knightsvow"),
            entry(110, "seedbomb"), entry(112, "playrough"), entry(114, "frostbite"),
            entry(117, "abyssallure"), entry(121, "toxifume"), entry(124, "spectralsap"),
            entry(125, "crystalize"), entry(128, "ironhead"), entry(129, "geosplinter"),
            entry(130, "flareblitz"), entry(132, "xscissor"), entry(134, "pummel"),
            entry(139, "hurricane"), entry(140, "miresurge"), entry(142, "aquajet"),
            entry(143, "dracometeor"), entry(145, "scald"), entry(151, "darkpulse"),
            entry(157, "fakemonstonesurge"), entry(159, "cataclysm"), entry(160, "fangbarrage"),
            entry(162, "dazzledust"), entry(166, "liquidation"), entry(169, "electroburst"),
            entry(171, "poisonjab"), entry(176, "replicate"), entry(177, "cookiecut"),
            entry(178, "uturn"), entry(180, "carbonize"), entry(181, "iceshard"),
            entry(193, "beguile"), entry(197, "drainingkiss"), entry(203, "rubblerush"),
            entry(206, "nightslash"), entry(215, "devildarts"), entry(217, "wildroar"),
            entry(218, "snapguard"), entry(221, "psychocut"), entry(229, "moonrazer"),
            entry(230, "grimstinger"), entry(234, "quiverdance"), entry(243, "weepywail"),
            entry(254, "energyball"), entry(255, "veiledsky"), entry(256, "cheapshot"),
            entry(262, "shadowsneak"), entry(265, "swindle"), entry(267, "rimechaser"),
            entry(268, "shellsmash"), entry(272, "dragonpulse"), entry(286, "virugait"),
            entry(287, "ragingwaves"), entry(288, "roost"), entry(292, "taiga"),
            entry(293, "psylight"), entry(295, "hivemind"), entry(296, "knucklefins"),
            entry(297, "shadetrance"), entry(300, "darkbargain"), entry(314, "airslash"),
            entry(316, "thunderclap"), entry(318, "earthpower"), entry(335, "accelerock"),
            entry(344, "boltblitz"), entry(346, "audacity"));
    /**
     * This must stay declared after OVERRIDES because reverse() reads it during static
     * initialization.
     */
    private static final Map<String, Integer> REVERSE = reverse();

    private BlazingEmeraldMoveRegistry() {
    }

    /**
     * The default argument is evaluated before the lookup, so RomMoveIdTable.idFor runs even when
     * an override exists; the override still wins, e.g. 178 gives "uturn".
     */
    public static String idForRaw(int raw) {
        return OVERRIDES.getOrDefault(raw, RomMoveIdTable.idFor(raw));
    }

    /**
     * Only the override lookup is normalized; the fallback receives the caller's id as given. For
     * example "U-Turn" normalizes to "uturn" and returns 178.
     */
    public static Integer rawForId(String id) {
        Integer value = REVERSE.get(norm(id));
        return value != null ? value : RomMoveIdTable.indexFor(id);
    }

    /**
     * Shortens the long list of Map.entry calls in OVERRIDES.
     */
    private static java.util.Map.Entry<Integer, String> entry(int raw, String id) {
        return Map.entry(raw, id);
    }

    /**
     * Keys are normalized with the same norm() used by rawForId, so both sides of a lookup compare
     * equal after cleanup.
     */
    private static Map<String, Integer> reverse() {
        Map<String, Integer> map = new HashMap<>();
        OVERRIDES.forEach((raw, id) -> map.put(norm(id), raw));
        return Map.copyOf(map);
    }

    /**
     * Lowercases with the ROOT locale and strips every character outside a-z, 0-9 and underscore,
     * so "X-Scissor" becomes "xscissor".
     */
    private static String norm(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
    }
}
