package evdedex.anon.evdedex.romtransfer;

/**
 * Derive a Pokemon's battle stats from its base stats, IVs, EVs (or ganbaru
 * levels), level and nature.
 *
 * <ul>
 *   <li>{@link #mainline} — the mainline integer stat formula.</li>
 *   <li>{@link #legends} — the Legends: Arceus formula.</li>
 * </ul>
 *
 * All inputs are positional int[6] in HP, Atk, Def, Spe, SpA, SpD order.
 */
public final class HomeStats {

    private HomeStats() {
    }

    /**
     * Mainline stats at {@code level} for {@code statNature}.
     *
     * @param hyperTrainFlags Hyper Training bits; a set bit makes that stat
     *                        count as IV 31.
     * @param statNature      0-24 for a nature, 25 or more for no effect. A
     *                        neutral nature leaves the stats untouched.
     */
    public static int[] mainline(int[] base, int[] ivs, int[] evs,
            int hyperTrainFlags, int level, int statNature) {
        int[] s = new int[6];
        // Hyper Training bit for each stat slot.
        int[] htBit = { 0, 1, 2, 5, 3, 4 };
        for (int i = 0; i < 6; i++) {
            int iv = (hyperTrainFlags >> htBit[i] & 1) != 0 ? 31 : ivs[i];
            if (i == 0) {
                // Shedinja: HP is forced to 1.
                if (base[0] == 1) {
                    s[0] = 1;
                } else {
                    // Integer division truncates. For example, base 100, IV 31, EV 252 at level 50
                    // gives 394*50/100 + 10 = 207.
                    s[0] = (iv + 2 * base[0] + evs[0] / 4 + 100) * level / 100 + 10;
                }
            } else {
                // For example, base 100, IV 31, EV 0 at level 50 gives 231*50/100 + 5 = 120.
                s[i] = (iv + 2 * base[i] + evs[i] / 4) * level / 100 + 5;
            }
        }
        // Nature (10% +/-) only for the 25 natures; slot = stat+1 (skipping HP),
        // and neutral natures leave the stats.
        int up = statNature / 5;
        int dn = statNature % 5;
        // For example, nature 3 gives up = 0 (Atk) and down = 3 (SpA). So s[1] goes 120 to 132 and
        // s[4] goes 120 to 108, both truncated.
        if (statNature < 25 && up != dn) {
            s[up + 1] = s[up + 1] * 11 / 10;
            s[dn + 1] = s[dn + 1] * 9 / 10;
        }
        return s;
    }

    /**
     * Indexed by ganbaru level plus IV bias. The index is capped at 10 by the caller.
     */
    private static final int[] GANBARU_MULTIPLIER = { 0, 2, 3, 4, 7, 8, 9, 14, 15, 16, 25 };

    /** Legends IV bias added to the ganbaru level. */
    static int bias(int iv) {
        return iv >= 31 ? 3 : iv >= 26 ? 2 : iv >= 20 ? 1 : 0;
    }

    /**
     * Legends: Arceus stats at {@code level}.
     *
     * @param gvs the six ganbaru levels.
     */
    public static int[] legends(int[] base, int[] ivs, int[] gvs,
            int hyperTrainFlags, int level, int statNature) {
        // Hyper Training bit for each stat slot.
        int[] htBit = { 0, 1, 2, 5, 3, 4 };
        int[] s = new int[6];
        for (int i = 0; i < 6; i++) {
            int iv = (hyperTrainFlags >> htBit[i] & 1) != 0 ? 31 : ivs[i];
            // For example, ganbaru 10 plus bias 3 gives 13, which is capped to 10, so the
            // multiplier is 25.
            int mul = GANBARU_MULTIPLIER[Math.min(gvs[i] + bias(iv), 10)];
            double step1 = Math.abs(Math.sqrt(base[i])) * mul;
            // The float step is kept on purpose. Switching to double could change the rounding of
            // the result.
            float result = ((float) step1 + level) / 2.5f;
            // floor(x + 0.5) rounds halves up. That matches away-from-zero rounding only because x
            // is never negative here.
            int g = (int) Math.floor(result + 0.5); // AwayFromZero for non-negative

            int rest;
            if (i == 0) {
                // HP.
                rest = (int) ((level / 100f + 1.0f) * base[0] + level);
            } else {
                // For example, level 50 and base 100 give 2 * 100 / 1.5 = 133.33, truncated to
                // 133.
                int initial = (int) ((level / 50f + 1.0f) * base[i] / 1.5f);
                rest = amplify(statNature, i, initial);
            }
            s[i] = g + rest;
        }
        return s;
    }

    /**
     * Nature applied to a non-HP Legends stat; natures 25 and up lower it by
     * 10%.
     */
    static int amplify(int nature, int statIndex, int initial) {
        if (nature >= 25) {
            // Unlike mainline, where 25 and up has no effect, here every non-HP stat drops. For
            // example, 133 becomes 119.
            return 90 * initial / 100;
        }
        int up = nature / 5 + 1;  // 1=atk, 2=def, 3=spe, 4=spa, 5=spd
        int dn = nature % 5 + 1;
        if (up == dn) {
            return initial;       // neutral nature
        }
        if (statIndex == up) {
            return 110 * initial / 100;
        }
        if (statIndex == dn) {
            return 90 * initial / 100;
        }
        return initial;
    }

}
