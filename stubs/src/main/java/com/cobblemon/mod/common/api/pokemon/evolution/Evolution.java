// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;

public interface Evolution {
    /** What the Pokemon becomes: its species id and, for a regional form, its aspects. */
    PokemonProperties getResult();
}
