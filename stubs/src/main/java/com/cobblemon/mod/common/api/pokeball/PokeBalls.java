// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokeball;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokeball.PokeBall;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class PokeBalls {
    public static final PokeBalls INSTANCE = new PokeBalls();
    private static final Map<String, PokeBall> ALL = new HashMap<>();

    static {
        for (String[] r : PokemonSpecies.rows("registries.tsv")) {
            if (r[0].equals("ball")) ALL.put("cobblemon:" + r[1], new PokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", r[1])));
        }
    }

    private PokeBalls() {}

    public static PokeBall getPokeBall(ResourceLocation name) { return ALL.get(name.toString()); }
}
