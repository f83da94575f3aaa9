/*
 * Turns a nested map of values read from a Gen 1 or Gen 2 save into the flat values used to build
 * a Cobblemon Pokemon, and derives gender from the Attack DV. from pulls the source, level,
 * derived, dvs, nickname and moves entries out of data and casts each value, so a missing required
 * map or value throws.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record LegacyCobblemonValues(
        int level,
        String nature,
        boolean shiny,
        List<String> moves,
        List<Integer> movePpUps,
        List<String> unresolvedMoves,
        String heldItem,
        int friendship,
        String nickname,
        String vcAbilitySlot,
        String ball,
        /** {hp, attack, defense, speed, special, special}: the DVs doubled. */
        int[] ivs) {

    @SuppressWarnings("unchecked")
    public static LegacyCobblemonValues from(Map<String, Object> data) {
        Map<String, Object> src = (Map<String, Object>) data.get("source");
        // String.valueOf turns a missing layout into "null", which does not end in "_PRISM".
        boolean prism = String.valueOf(src.get("layout")).endsWith("_PRISM");
        Map<String, Object> lv = (Map<String, Object>) data.get("level");
        Map<String, Object> d = (Map<String, Object>) data.get("derived");
        Map<String, Object> dv = (Map<String, Object>) data.get("dvs");
        Map<String, Object> nk = (Map<String, Object>) data.get("nickname");

        List<String> moves = new ArrayList<>();
        List<Integer> ups = new ArrayList<>();
        List<String> unresolved = new ArrayList<>();
        for (Object o : (List<Object>) data.get("moves")) {
            Map<String, Object> mv = (Map<String, Object>) o;
            int id = (Integer) mv.get("id");
            // Moves with id 0 are skipped; a PP-up count is only added next to its resolved move,
            // so moves and movePpUps stay index-aligned.
            if (id == 0) {
                continue;
            }
            if (prism) {
                // Prism uses its own move table; its moves are only listed as unresolved.
                unresolved.add(id + ":" + mv.get("prismConstant") + " (Prism custom move table - not mapped by request)");
                continue;
            }
            String sd = (String) mv.get("showdownId");
            if (sd == null) {
                unresolved.add(id + ": no entry in RomMoveIdTable");
                continue;
            }
            moves.add(sd);
            ups.add((Integer) mv.get("ppUps"));
        }

        String item = null;
        // -1 stands for no friendship value when the key is absent or not an Integer.
        int friendship = -1;
        if (data.get("heldItem") instanceof Map<?, ?> it) {
            item = (String) it.get("cobblemonId");
        }
        if (data.get("friendship") instanceof Integer f) {
            friendship = f;
        }

        int atk = (Integer) dv.get("attack");
        int def = (Integer) dv.get("defense");
        int spe = (Integer) dv.get("speed");
        int spc = (Integer) dv.get("special");
        int hp = (Integer) dv.get("hp");

        // Level 0 becomes 1 and 150 becomes 100; the Special DV fills both special slots, so DVs
        // of hp 8 and special 10 give IV entries 16 and 20, 20.
        return new LegacyCobblemonValues(
                Math.max(1, Math.min(100, (Integer) lv.get("level"))),   // clamped to 1-100
                (String) d.get("natureVc"),
                (Boolean) d.get("shinyByDvs"),
                List.copyOf(moves), List.copyOf(ups), List.copyOf(unresolved),
                item, friendship,
                Boolean.TRUE.equals(nk.get("isNicknamed")) ? (String) nk.get("text") : null,
                (String) d.get("vcAbilitySlot"),
                "poke_ball",   // fixed default ball
                new int[] {hp * 2, atk * 2, def * 2, spe * 2, spc * 2, spc * 2});
    }

    /**
     * Gender from the Attack DV against the threshold for the species' gender ratio:
     * 0 male, 1 female, 2 genderless.
     */
    public static int gender(int attackDv, float maleRatio) {
        if (maleRatio < 0) {
            return 2;   // genderless
        }
        if (maleRatio >= 1.0f) {
            return 0;   // always male
        }
        if (maleRatio <= 0.0f) {
            return 1;   // always female
        }
        float female = 1.0f - maleRatio;
        // Threshold from the female share: maleRatio 0.875 leaves 0.125, below 0.19, so 0x1F, and
        // 0x1F >> 4 is 1, making Attack DVs 0 and 1 female; at 0.5 the share picks 0x7F, giving
        // threshold 7.
        int ratio = female < 0.19f ? 0x1F
                : female < 0.38f ? 0x3F
                : female < 0.63f ? 0x7F
                : female < 0.82f ? 0xBF : 0xE1;
        return attackDv <= (ratio >> 4) ? 1 : 0;
    }
}
