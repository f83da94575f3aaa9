// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.experience;

import java.util.Locale;

public interface ExperienceGroup {
    String getName();

    /** Total experience needed to reach the level (0 at level 1). */
    int getExperience(int level);

    /** Highest level (1..100) whose experience threshold is reached. */
    default int getLevel(int experience) {
        int level = 1;
        while (level < 100 && getExperience(level + 1) <= experience) level++;
        return level;
    }

    /** The six growth rates of the main games. */
    enum Curve implements ExperienceGroup {
        ERRATIC, FAST, MEDIUM_FAST, MEDIUM_SLOW, SLOW, FLUCTUATING;

        public String getName() { return name().toLowerCase(Locale.ROOT); }

        public int getExperience(int n) {
            if (n <= 1) return 0;
            long c = (long) n * n * n;
            return (int) switch (this) {
                case FAST -> c * 4 / 5;
                case MEDIUM_FAST -> c;
                case MEDIUM_SLOW -> c * 6 / 5 - 15L * n * n + 100L * n - 140;
                case SLOW -> c * 5 / 4;
                case ERRATIC -> n < 50 ? c * (100 - n) / 50 : n < 68 ? c * (150 - n) / 100
                        : n < 98 ? c * ((1911 - 10 * n) / 3) / 500 : c * (160 - n) / 100;
                case FLUCTUATING -> n < 15 ? c * ((n + 1) / 3 + 24) / 50 : n < 36 ? c * (n + 14) / 50 : c * (n / 2 + 32) / 50;
            };
        }
    }
}
