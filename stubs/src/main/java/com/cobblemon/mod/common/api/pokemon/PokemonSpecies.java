// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.CommonAbility;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.experience.ExperienceGroup;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Species registry fed by the stand-in data files in /cobblemon/ on the classpath. */
public class PokemonSpecies {
    private static final Map<String, Species> BY_NAME = new LinkedHashMap<>();
    private static final Map<Integer, Species> BY_DEX = new HashMap<>();
    private static final Map<String, String[]> LEARNSETS = new HashMap<>();

    static {
        // Species, forms and learnsets are built once, from tab-separated rows, when this class
        // loads, unlike Cobblemon, which loads species from JSON files in datapacks.
        for (String[] r : rows("learnsets.tsv")) LEARNSETS.put(r[0], r);
        // species line: dex, id, name, experience group, form fields; form line: "", "", form name, "", form fields
        Species species = null;
        ExperienceGroup group = null;
        Supplier<Learnset> standardMoves = null;
        for (String[] r : rows("species.tsv")) {
            if (!r[0].isEmpty()) {
                species = new Species(Integer.parseInt(r[0]), r[1], r[2]);
                group = ExperienceGroup.Curve.valueOf(r[3].toUpperCase(Locale.ROOT));
                BY_NAME.put(r[1], species);
                BY_DEX.putIfAbsent(species.getNationalPokedexNumber(), species);
            }
            Supplier<Learnset> moves = r[12].isEmpty() ? standardMoves : learnset(r[12]);
            if (!r[0].isEmpty()) standardMoves = moves;
            species.addForm(form(species, r[0].isEmpty() ? r[2] : "Normal", r, group, moves));
        }
    }

    // form fields: aspects, male ratio, type 1, type 2, abilities, hidden ability, pre-evolution, evolutions, learnset id
    private static FormData form(Species species, String name, String[] r, ExperienceGroup group, Supplier<Learnset> moves) {
        AbilityPool pool = new AbilityPool();
        for (String a : r[8].split(",")) if (!a.isEmpty()) pool.add(new CommonAbility(ability(a), Priority.LOWEST));
        if (!r[9].isEmpty()) pool.add(new HiddenAbility(ability(r[9]), Priority.LOWEST));
        Set<Evolution> evolutions = new LinkedHashSet<>();
        for (String e : r[11].split(",")) {
            if (e.isEmpty()) continue;
            String[] p = e.split(" ");
            evolutions.add(() -> {
                PokemonProperties result = new PokemonProperties();
                result.setSpecies(p[0]);
                if (p.length > 1) result.setAspects(new LinkedHashSet<>(Arrays.asList(p).subList(1, p.length)));
                return result;
            });
        }
        String prevo = r[10];
        return new FormData(species, name, r[4].isEmpty() ? List.of() : List.of(r[4].split(",")), Float.parseFloat(r[5]),
                ElementalType.get(r[6]), r[7].isEmpty() ? null : ElementalType.get(r[7]), pool, group, moves,
                prevo.isEmpty() ? null : () -> getByName(prevo), evolutions);
    }

    private static AbilityTemplate ability(String id) {
        AbilityTemplate t = Abilities.get(id);
        return t != null ? t : new AbilityTemplate(id);
    }

    /** Parsed on first use; shared by every form that uses it. */
    private static Supplier<Learnset> learnset(String id) {
        Learnset[] memo = new Learnset[1];
        return () -> {
            synchronized (memo) {
                String[] l = LEARNSETS.get(id);
                if (memo[0] == null) memo[0] = l == null ? new Learnset("", "", "", "") : new Learnset(l[1], l[2], l[3], l[4]);
                return memo[0];
            }
        };
    }

    public static Species getByName(String name) { return BY_NAME.get(name.toLowerCase(Locale.ROOT)); }

    /** Only the "cobblemon" namespace has species here. */
    public static Species getByPokedexNumber(int number, String namespace) {
        return "cobblemon".equals(namespace) ? BY_DEX.get(number) : null;
    }

    public static Collection<Species> getSpecies() { return Collections.unmodifiableCollection(BY_NAME.values()); }

    /** Stand-in helper: the tab-separated rows of a data file in /cobblemon/, without "#" comment lines. */
    public static List<String[]> rows(String file) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PokemonSpecies.class.getResourceAsStream("/cobblemon/" + file), StandardCharsets.UTF_8))) {
            return in.lines().filter(l -> !l.isEmpty() && l.charAt(0) != '#').map(l -> l.split("\t", -1)).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
