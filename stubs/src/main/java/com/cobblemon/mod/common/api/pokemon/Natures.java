// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Nature;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Natures {
    public static final Natures INSTANCE = new Natures();
    private static final Map<String, Nature> ALL = new LinkedHashMap<>();

    static {
        for (String[] r : PokemonSpecies.rows("registries.tsv")) {
            if (r[0].equals("nature")) ALL.put("cobblemon:" + r[1], new Nature(ResourceLocation.fromNamespaceAndPath("cobblemon", r[1])));
        }
    }

    private Natures() {}

    public static Nature getNature(ResourceLocation name) { return ALL.get(name.toString()); }

    /** A bare name such as "hardy" means cobblemon:hardy. */
    public static Nature getNature(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        return ALL.get(s.indexOf(':') < 0 ? "cobblemon:" + s : s);
    }

    public Collection<Nature> all() { return Collections.unmodifiableCollection(ALL.values()); }
}
