// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.types.tera;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TeraTypes {
    private static final Map<String, TeraType> ALL = new HashMap<>();

    static {
        for (String[] r : PokemonSpecies.rows("registries.tsv")) {
            if (!r[0].equals("tera")) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", r[1]);
            ALL.put(id.toString(), () -> id);
        }
    }

    public static TeraType get(ResourceLocation id) { return ALL.get(id.toString()); }

    /** A bare name such as "fire" means cobblemon:fire. */
    public static TeraType get(String id) {
        String s = id.toLowerCase(Locale.ROOT);
        return ALL.get(s.indexOf(':') < 0 ? "cobblemon:" + s : s);
    }
}
