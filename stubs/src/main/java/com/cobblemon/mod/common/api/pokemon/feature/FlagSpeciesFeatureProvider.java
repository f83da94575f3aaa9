// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.feature;

import java.util.List;

/** A flag feature; when enabled, its key is an aspect. */
public class FlagSpeciesFeatureProvider implements SpeciesFeatureProvider<FlagSpeciesFeature> {
    private final List<String> keys;

    public FlagSpeciesFeatureProvider(List<String> keys) { this.keys = keys; }

    public List<String> getKeys() { return keys; }
}
