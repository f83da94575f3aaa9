// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.feature;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;

public class StringSpeciesFeature implements SpeciesFeature, CustomPokemonProperty {
    private final String name;
    private String value;

    public StringSpeciesFeature(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
