// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.util.codec.internal;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** Mixin target only (PokemonP1LoadMixin hooks into). */
public class PokemonP1 {
    public Pokemon into(Pokemon other) { return other; }
}
