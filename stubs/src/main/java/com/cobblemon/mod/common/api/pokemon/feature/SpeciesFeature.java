// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.feature;

public interface SpeciesFeature {
    String getName();
}
