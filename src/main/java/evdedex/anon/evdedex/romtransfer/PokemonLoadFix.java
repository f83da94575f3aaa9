package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Characteristic;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Post-creation hooks for imported Pokemon: the characteristic derived from the stored
 * origin, the exact imported form, and {@link #finishImport}, the guarded tail every
 * import line calls.
 */
public final class PokemonLoadFix {
    /**
     * The stat order the characteristic pick walks through, starting from the seed.
     */
    private static final Stat[] GAME_ORDER = {
            Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE
    };

    private PokemonLoadFix() {
    }

    /**
     * The characteristic an imported Pokemon should hold: from the stored secret seed if
     * there is one, otherwise from the stored PID, otherwise Cobblemon's own pick from the
     * uuid. Every path is guarded; null means no answer.
     */
    public static Characteristic characteristic(Pokemon pokemon) {
        try {
            IVs ivs = pokemon.getIvs();
            if (ivs == null) return null;
            CompoundTag origin = RomOriginData.read(pokemon);
            // Most specific evidence wins: secret seed > PID > uuid.
            if (origin != null) {
                if (origin.contains("secretSeed")) {
                    return gameCharacteristic(ivs, origin.getLong("secretSeed"));
                }
                if (origin.contains("pid")) {
                    return gameCharacteristic(ivs, origin.getLong("pid"));
                }
            }
            UUID uuid = pokemon.getUuid();
            // With no origin data, or neither key present, the choice falls to Cobblemon's uuid
            // calculation.
            return uuid == null ? null : Characteristic.Companion.calculate(ivs, uuid);
        } catch (Throwable unreadable) {
            return null;
        }
    }

    /**
     * The form named by the Pokemon's aspects when it equals the current form but is a
     * different object with a different name; null when no correction is warranted.
     */
    public static FormData exactForm(Pokemon pokemon) {
        try {
            FormData current = pokemon.getForm();
            FormData named = pokemon.getSpecies().getForm(pokemon.getAspects());
            // A correction applies only when the named form is a different object, equal to the
            // current one, under a different name.
            return named != null && current != null && named != current && named.equals(current)
                    && !named.getName().equals(current.getName()) ? named : null;
        } catch (Throwable unreadable) {
            return null;
        }
    }

    /** Seed-derived characteristic: the walk starts at the seed's low 32 bits mod 6 and takes
     * the first highest IV. */
    static Characteristic gameCharacteristic(IVs ivs, long seed) {
        // Only the low 32 bits count, taken unsigned. For example, a seed with low bits 7 starts
        // at 7 mod 6 = 1, which is ATTACK.
        int start = (int) java.lang.Long.remainderUnsigned(seed & 0xFFFF_FFFFL, 6L);
        Stat best = Stats.HP;
        int bestIv = -1;
        for (int k = 0; k < 6; k++) {
            Stat stat = GAME_ORDER[(start + k) % 6];
            int iv = ivs.getOrDefault(stat);
            // The strict comparison means a tie goes to the stat met first in the walk from start.
            if (iv > bestIv) {
                bestIv = iv;
                best = stat;
            }
        }
        // The index is the best IV mod 5, so 31 gives 1. Math.max keeps it non-negative.
        return new Characteristic(best, Math.max(0, bestIv) % 5);
    }

    /**
     * End-of-import safety: drop benched moves silently and refresh the aspects, each step
     * guarded so it never blocks the import.
     */
    public static void finishImport(Pokemon pokemon) {
        if (pokemon == null) return;
        // Each step is guarded separately, so a failure in clearing moves does not skip the aspect
        // refresh.
        try { pokemon.getBenchedMoves().clear(); } catch (Throwable ignored) {}
        try { pokemon.updateAspects(); } catch (Throwable ignored) {}
    }
}
