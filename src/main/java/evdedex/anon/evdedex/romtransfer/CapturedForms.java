package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.experience.ExperienceGroup;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.nbt.CompoundTag;

/**
 * Handles captured forms: Pokemon whose form differs from the species'
 * standard form but carries no aspects. When the form's experience curve
 * differs from the standard form's, experience is remapped between the two
 * curves on import and on return.
 */
public final class CapturedForms {

    private CapturedForms() {}

    public static boolean isCaptured(Pokemon pokemon) {
        try {
            FormData form = pokemon.getForm();
            FormData standard = pokemon.getSpecies().getStandardForm();
            // A captured form is any non-standard form with no aspects.
            return form != null && standard != null && !form.equals(standard)
                    && form.getAspects().isEmpty();
        } catch (Throwable registryNotBootedYet) {
            // Any failure counts as not captured, so none of the remapping applies.
            return false;
        }
    }

    public static int toCobblemon(Pokemon pokemon, int gameExperience) {
        ExperienceGroup[] groups = curves(pokemon);
        // groups[1] is the standard curve and groups[0] the form curve. Game experience is treated
        // as standard-curve experience and converted to the form curve.
        return groups == null ? gameExperience
                : remap(gameExperience, groups[1], groups[0]);
    }

    public static void settleImport(Pokemon pokemon, long gameExperience) {
        try {
            // Zero or negative experience leaves the Pokemon's current experience as it is.
            if (gameExperience <= 0L || curves(pokemon) == null) return;
            // Clamps the long to int range before the int-based remap.
            pokemon.setExperience$common(
                    toCobblemon(pokemon, (int) Math.min(Integer.MAX_VALUE, gameExperience)));
        } catch (Throwable ignored) {
            // Experience stays as it was if it cannot be set.
        }
    }

    public static String formNameForReturn(Pokemon pokemon) {
        return isCaptured(pokemon)
                ? pokemon.getSpecies().getStandardForm().getName()
                : pokemon.getForm().getName();
    }

    /**
     * Experience to write back to the game. If the recorded arrival experience
     * still maps to the current Cobblemon experience, it is returned unchanged;
     * otherwise the current experience is remapped onto the standard form's curve.
     */
    public static int toGame(Pokemon pokemon) {
        ExperienceGroup[] groups = curves(pokemon);
        if (groups == null) {
            return pokemon.getExperience();
        }
        try {
            CompoundTag origin = RomOriginData.read(pokemon);
            if (origin != null && origin.contains("experience")) {
                int arrived = origin.getInt("experience");
                // Returns the arrival value when it still round-trips, so a Pokemon that gained
                // nothing goes back unchanged despite the floor in remap.
                if (arrived > 0 && remap(arrived, groups[1], groups[0])
                        == pokemon.getExperience()) {
                    return arrived;
                }
            }
        } catch (RuntimeException ignoredOriginRead) {
            // Unreadable origin data falls back to the remap below.
        }
        // Converts from the form curve back onto the standard curve.
        return remap(pokemon.getExperience(), groups[0], groups[1]);
    }

    /** {form curve, standard curve} for captured forms whose curves differ, else null. */
    private static ExperienceGroup[] curves(Pokemon pokemon) {
        if (!isCaptured(pokemon)) return null;
        ExperienceGroup form = pokemon.getForm().getExperienceGroup();
        ExperienceGroup standard = pokemon.getSpecies().getStandardForm().getExperienceGroup();
        // Curves are compared by reference. Equal groups return null, meaning no remap.
        return form != null && standard != null && form != standard ? new ExperienceGroup[] {form, standard} : null;
    }

    /**
     * Keeps the level and the fractional progress through it. Example: 1100 exp within a
     * 1000..1200 band is 0.5; on a 900..1300 target band that gives 900 + 200 = 1100.
     */
    private static int remap(int experience, ExperienceGroup from, ExperienceGroup to) {
        // The level is clamped to 1..100, and at 100 the result is the target curve's level-100
        // experience.
        int level = Math.max(1, Math.min(100, from.getLevel(experience)));
        if (level >= 100) return to.getExperience(100);
        int fromStart = from.getExperience(level);
        int fromEnd = from.getExperience(level + 1);
        // A zero-width band gives a fraction of 0 rather than dividing by zero.
        double fraction = fromEnd > fromStart
                ? Math.max(0d, Math.min(1d, (double) (experience - fromStart) / (fromEnd - fromStart)))
                : 0d;
        int toStart = to.getExperience(level);
        int toEnd = to.getExperience(level + 1);
        return toStart + (int) Math.floor(fraction * (toEnd - toStart));
    }
}
