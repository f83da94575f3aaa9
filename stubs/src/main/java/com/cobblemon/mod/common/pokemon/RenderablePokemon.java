// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

/** Opaque to the mod: handed to ModelWidget. */
public class RenderablePokemon {
    public final Species species;
    public final Set<String> aspects;

    public RenderablePokemon(Species species, Set<String> aspects) {
        this.species = species;
        this.aspects = Set.copyOf(aspects);
    }
}
