// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Abilities {
    private static final Map<String, AbilityTemplate> ALL = new HashMap<>();

    static {
        for (String[] r : PokemonSpecies.rows("registries.tsv")) if (r[0].equals("ability")) ALL.put(r[1], new AbilityTemplate(r[1]));
    }

    public static AbilityTemplate get(String name) { return ALL.get(name.toLowerCase(Locale.ROOT)); }
}
