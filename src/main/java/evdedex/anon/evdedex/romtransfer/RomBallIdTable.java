/*
 * Converts between the numeric ball indices stored in ROM records and Cobblemon PokeBall objects,
 * in both directions. Three index tables share one Gen3 base of indices 1-12: the plain Gen3
 * table, a Gen4 table adding 13-26, and a Clover table adding 13-25 with a different order. Each
 * resolve method turns an index into a ball, or null when the index is unmapped, and its paired
 * index method maps a ball back, falling to 4 for null or unmapped balls. The static block must
 * finish filling both Gen3 maps before any method can answer.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.pokeball.PokeBall;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Maps ROM ball indices to Cobblemon balls and back, for the Gen3 table and its Gen4 and Clover
 * extensions. Unknown balls map back to 4 (Poké Ball).
 */
public final class RomBallIdTable {
    /**
     * Gen3 base table for indices 1-12. The Gen4 and Clover lookups also fall back to it for any
     * index their own switch does not cover.
     */
    private static final Map<Integer, String> GEN3_INDEX_TO_ID = new HashMap<>();
    /**
     * Built only by inverting the forward table in the static block. Because every Gen3 id is
     * distinct, the two maps stay exact inverses.
     */
    private static final Map<String, Integer> ID_TO_GEN3_INDEX = new HashMap<>();

    /** Highest ball index {@link #resolveClover} maps. */
    public static final int CLOVER_MAX_BALL_INDEX = 25;

    static {
        GEN3_INDEX_TO_ID.put(1, "master_ball");
        GEN3_INDEX_TO_ID.put(2, "ultra_ball");
        GEN3_INDEX_TO_ID.put(3, "great_ball");
        GEN3_INDEX_TO_ID.put(4, "poke_ball");
        GEN3_INDEX_TO_ID.put(5, "safari_ball");
        GEN3_INDEX_TO_ID.put(6, "net_ball");
        GEN3_INDEX_TO_ID.put(7, "dive_ball");
        GEN3_INDEX_TO_ID.put(8, "nest_ball");
        GEN3_INDEX_TO_ID.put(9, "repeat_ball");
        GEN3_INDEX_TO_ID.put(10, "timer_ball");
        GEN3_INDEX_TO_ID.put(11, "luxury_ball");
        GEN3_INDEX_TO_ID.put(12, "premier_ball");

        // Runs after all the puts, so adding a ball to the forward table above is enough to make
        // it reverse-mappable too.
        for (Map.Entry<Integer, String> e : GEN3_INDEX_TO_ID.entrySet()) {
            ID_TO_GEN3_INDEX.put(e.getValue(), e.getKey());
        }
    }

    private RomBallIdTable() {}

    /** Resolve a Gen3 source ball index to its Cobblemon PokeBall, or null if unknown / absent. */
    public static PokeBall resolve(int gen3BallIndex) {
        String id = GEN3_INDEX_TO_ID.get(gen3BallIndex);
        if (id == null) return null;
        return PokeBalls.getPokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", id));
    }

    /** Reverse-map a Cobblemon ball back to its Gen3 index. Unknown/null -> 4 (Poké Ball). */
    public static int indexFor(PokeBall ball) {
        if (ball == null) return 4;
        // Matches on the path alone and ignores the namespace. A ball outside the Gen3 set gets 4:
        // for example, dusk_ball gives 4 here even though the Gen4 table numbers it 13.
        Integer idx = ID_TO_GEN3_INDEX.get(ball.getName().getPath());
        return idx != null ? idx : 4;
    }

    /** Gen4 table: the Gen3 table plus indices 13-26; null if unknown / absent. */
    public static PokeBall resolveGen4(int ballIndex) {
        // Gen4 indices 13-26 are checked before the Gen3 fallback. For example, 13 gives
        // dusk_ball, 7 falls through to dive_ball, and 27 or 0 find no id and return null.
        String id = switch (ballIndex) {
            case 13 -> "dusk_ball";
            case 14 -> "heal_ball";
            case 15 -> "quick_ball";
            case 16 -> "cherish_ball";
            case 17 -> "fast_ball";
            case 18 -> "level_ball";
            case 19 -> "lure_ball";
            case 20 -> "heavy_ball";
            case 21 -> "love_ball";
            case 22 -> "friend_ball";
            case 23 -> "moon_ball";
            case 24 -> "sport_ball";
            case 25 -> "dream_ball";
            case 26 -> "beast_ball";
            default -> GEN3_INDEX_TO_ID.get(ballIndex);
        };
        return id == null ? null : PokeBalls.getPokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", id));
    }

    /** Inverse of {@link #resolveGen4}; unknown/null -> 4 (Poké Ball). */
    public static int indexForGen4(PokeBall ball) {
        if (ball == null) return 4;
        String id = ball.getName().getPath();
        return switch (id) {
            case "dusk_ball" -> 13;
            case "heal_ball" -> 14;
            case "quick_ball" -> 15;
            case "cherish_ball" -> 16;
            case "fast_ball" -> 17;
            case "level_ball" -> 18;
            case "lure_ball" -> 19;
            case "heavy_ball" -> 20;
            case "love_ball" -> 21;
            case "friend_ball" -> 22;
            case "moon_ball" -> 23;
            case "sport_ball" -> 24;
            case "dream_ball" -> 25;
            case "beast_ball" -> 26;
            // Paths in neither the Gen4 switch nor the Gen3 map, including paths of balls from
            // other namespaces, come back as 4.
            default -> ID_TO_GEN3_INDEX.getOrDefault(id, 4);
        };
    }

    /** Clover table: the Gen3 table plus indices 13-25, some of which are Clovermon-only balls. */
    public static PokeBall resolveClover(int ballIndex) {
        // Numbers shared balls differently from the Gen4 table: quick_ball is 13 here but 15
        // there, and dusk_ball is 14 here but 13 there. An index must therefore go through the
        // resolve and index pair that belongs to its own family.
        String id = switch (ballIndex) {
            case 13 -> "quick_ball";
            case 14 -> "dusk_ball";
            case 15 -> "heal_ball";
            case 16 -> "junk_ball";
            case 17 -> "masta_ball";
            case 18 -> "monster_ball";
            case 19 -> "fast_ball";
            case 20 -> "barbed_ball";
            case 21 -> "rasta_ball";
            case 22 -> "b_ball";
            case 23 -> "rude_ball";
            case 24 -> "magnet_ball";
            case 25 -> "dream_ball";
            default -> GEN3_INDEX_TO_ID.get(ballIndex);
        };
        if (id == null) return null;
        // Clovermon-only balls come from the optional Clovermon addon, looked up reflectively.
        if (id.equals("junk_ball") || id.equals("masta_ball") || id.equals("monster_ball")
                || id.equals("barbed_ball") || id.equals("rasta_ball") || id.equals("b_ball")
                || id.equals("rude_ball") || id.equals("magnet_ball")) {
            // Catching Throwable covers a missing class, a missing method, an invocation failure
            // and a failed cast alike. Each of these gives null, the same result as an unknown
            // index.
            try {
                Class<?> c = Class.forName("clovermon.anon.clovermon.item.ClovermonPokeBalls");
                // Invoked as a static method (null receiver), with the ball path as its only
                // argument.
                return (PokeBall) c.getMethod("ball", String.class).invoke(null, id);
            } catch (Throwable t) {
                return null; // addon absent or lookup failed
            }
        }
        return PokeBalls.getPokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", id));
    }

    /** Inverse of {@link #resolveClover}; same null/default = Poké (4). */
    public static int indexForClover(PokeBall ball) {
        if (ball == null) return 4;
        String ns = ball.getName().getNamespace();
        String id = ball.getName().getPath();
        // Clover-only paths are recognised only under the clovermon namespace. An unrecognised
        // clovermon path returns 4 instead of falling through to the Gen3 map.
        if ("clovermon".equals(ns)) {
            return switch (id) {
                case "junk_ball" -> 16;
                case "masta_ball" -> 17;
                case "monster_ball" -> 18;
                case "barbed_ball" -> 20;
                case "rasta_ball" -> 21;
                case "b_ball" -> 22;
                case "rude_ball" -> 23;
                case "magnet_ball" -> 24;
                default -> 4;
            };
        }
        // Balls outside the clovermon namespace reach this switch. For example, a cobblemon
        // dream_ball gives 25.
        return switch (id) {
            case "quick_ball" -> 13;
            case "dusk_ball" -> 14;
            case "heal_ball" -> 15;
            case "fast_ball" -> 19;
            case "dream_ball" -> 25;
            default -> ID_TO_GEN3_INDEX.getOrDefault(id, 4);
        };
    }
}
