// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.mark;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Marks {
    private static final Map<String, Mark> ALL = new HashMap<>();

    static {
        for (String[] r : PokemonSpecies.rows("registries.tsv")) {
            if (r[0].equals("mark")) ALL.put("cobblemon:" + r[1], new Mark(ResourceLocation.fromNamespaceAndPath("cobblemon", r[1])));
        }
    }

    public static Mark getByIdentifier(ResourceLocation identifier) { return ALL.get(identifier.toString()); }
}
