/*
 * Forces flag aspects onto a Pokemon so its features line up with the aspects its forms expect.
 * applyRequiredAspects first enables a flag for each aspect of the Pokemon's current form, then,
 * unless NationalDex reports the species as a national dex species, does the same for the standard
 * form's aspects, or, when those are empty, the aspects every form shares. enableFlags reports
 * whether anything changed, and only then are updateAspects and updateForm called. Any throwable
 * is swallowed, leaving whatever was already applied in place.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;

public final class ContentModAspects {

    private ContentModAspects() {}

    public static void applyRequiredAspects(Pokemon pokemon, Species species) {
        if (pokemon == null || species == null) return;
        try {
            FormData current = pokemon.getForm();
            // enableFlags returns true only when it switched on or added a flag, so the aspect and
            // form refresh runs only after a real change.
            if (current != null && enableFlags(pokemon, current.getAspects())) {
                pokemon.updateAspects();
                pokemon.updateForm();
            }
            // Species accepted by NationalDex.isNationalDexSpecies stop after the current-form
            // pass.
            if (NationalDex.isNationalDexSpecies(species.showdownId())) return;

            FormData standard = species.getStandardForm();
            if (standard == null) return;
            List<String> required = standard.getAspects();
            if (required == null || required.isEmpty()) {
                // For example, forms with aspects [a, b] and [b, c] share only [b], so b becomes
                // the required aspect.
                required = aspectSharedByEveryForm(species);
                if (required.isEmpty()) return;
            }

            if (enableFlags(pokemon, required)) {
                pokemon.updateAspects();
                pokemon.updateForm();
            }
        } catch (Throwable ignored) {
            // Aspect enforcement is best-effort.
        }
    }

    /**
     * Aspects that are null, blank or already on the Pokemon are skipped. A disabled flag is
     * switched on, a missing feature is added as an enabled flag, and an existing feature of
     * another type is left untouched and does not count as a change.
     */
    private static boolean enableFlags(Pokemon pokemon, List<String> aspects) {
        if (aspects == null || aspects.isEmpty()) return false;
        boolean changed = false;
        for (String aspect : aspects) {
            if (aspect == null || aspect.isBlank() || pokemon.getAspects().contains(aspect)) continue;
            Object existing = pokemon.getFeature(aspect);
            if (existing instanceof FlagSpeciesFeature flag) {
                if (!flag.getEnabled()) {
                    flag.setEnabled(true);
                    changed = true;
                }
            } else if (existing == null) {
                pokemon.getFeatures().add(new FlagSpeciesFeature(aspect, true));
                changed = true;
            }
        }
        return changed;
    }

    private static List<String> aspectSharedByEveryForm(Species species) {
        List<FormData> forms = species.getForms();
        if (forms == null || forms.isEmpty()) return List.of();
        // shared starts as a copy of the first form's aspects and is narrowed by retainAll. Any
        // form with no aspects, or an empty intersection, ends the search with an empty list.
        List<String> shared = null;
        for (FormData form : forms) {
            List<String> aspects = form.getAspects();
            if (aspects == null || aspects.isEmpty()) return List.of();
            if (shared == null) shared = new ArrayList<>(aspects);
            else shared.retainAll(aspects);
            if (shared.isEmpty()) return List.of();
        }
        return shared == null ? List.of() : shared;
    }
}
