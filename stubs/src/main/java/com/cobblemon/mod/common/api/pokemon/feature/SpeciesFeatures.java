// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.feature;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpeciesFeatures {
    private static final Map<String, List<SpeciesFeatureProvider<?>>> BY_SPECIES = new HashMap<>();

    static {
        // choice: key, aspect format, default, choices, species; flag: key, species
        for (String[] r : PokemonSpecies.rows("registries.tsv")) {
            boolean choice = r[0].equals("choice");
            if (!choice && !r[0].equals("flag")) continue;
            SpeciesFeatureProvider<?> p = choice
                    ? new ChoiceSpeciesFeatureProvider(List.of(r[1]), r[3], List.of(r[4].split(",")), r[2])
                    : new FlagSpeciesFeatureProvider(List.of(r[1]));
            for (String s : r[choice ? 5 : 2].split(",")) BY_SPECIES.computeIfAbsent(s, k -> new ArrayList<>()).add(p);
        }
    }

    public static List<SpeciesFeatureProvider<?>> getFeaturesFor(Species species) {
        return List.copyOf(BY_SPECIES.getOrDefault(species.showdownId(), List.of()));
    }

    /** Stand-in helper for Pokemon.updateAspects: the aspects the given features show for the species. */
    public static Set<String> aspectsOf(Species species, Iterable<? extends SpeciesFeature> features) {
        Set<String> out = new LinkedHashSet<>();
        for (SpeciesFeature f : features) {
            if (f instanceof FlagSpeciesFeature flag && flag.getEnabled()) out.add(flag.getName());
            if (!(f instanceof StringSpeciesFeature s)) continue;
            for (SpeciesFeatureProvider<?> p : getFeaturesFor(species)) {
                if (p instanceof ChoiceSpeciesFeatureProvider c && c.getKeys().contains(s.getName())) out.add(c.aspectFor(s.getValue()));
            }
        }
        return out;
    }
}
