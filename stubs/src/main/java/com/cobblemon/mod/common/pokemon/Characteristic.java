// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.UUID;

/** The highest IV's stat and that IV mod 5. */
public class Characteristic {
    public static final Companion Companion = new Companion();

    private final Stat stat;
    private final int index;

    public Characteristic(Stat stat, int index) {
        this.stat = stat;
        this.index = index;
    }

    public static final class Companion {
        private Companion() {}

        /** Ties go to the first highest stat met walking Stats from a uuid-derived start. */
        public Characteristic calculate(IVs ivs, UUID uuid) {
            Stats[] order = Stats.values();
            int start = Math.floorMod(uuid.hashCode(), order.length);
            Stats best = order[start];
            for (int k = 1; k < order.length; k++) {
                Stats s = order[(start + k) % order.length];
                if (ivs.getOrDefault(s) > ivs.getOrDefault(best)) best = s;
            }
            return new Characteristic(best, ivs.getOrDefault(best) % 5);
        }
    }
}
