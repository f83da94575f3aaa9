// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Moves {
    private static final Map<String, MoveTemplate> BY_NAME = new LinkedHashMap<>();
    private static final Map<Integer, MoveTemplate> BY_NUM = new HashMap<>();

    static {
        // number, id, name, pp, base power, type
        for (String[] r : PokemonSpecies.rows("moves.tsv")) {
            MoveTemplate t = new MoveTemplate(r[1], Integer.parseInt(r[0]), r[2], Integer.parseInt(r[3]),
                    Double.parseDouble(r[4]), ElementalType.get(r[5]));
            BY_NAME.put(t.getName(), t);
            BY_NUM.putIfAbsent(t.getNum(), t);
        }
    }

    public static MoveTemplate getByName(String name) { return BY_NAME.get(name.toLowerCase(Locale.ROOT)); }
    public static MoveTemplate getByNumericalId(int id) { return BY_NUM.get(id); }
    public static Collection<String> names() { return Collections.unmodifiableSet(BY_NAME.keySet()); }
}
