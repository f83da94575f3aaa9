// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.Species;

public interface PreEvolution {
    Species getSpecies();
}
