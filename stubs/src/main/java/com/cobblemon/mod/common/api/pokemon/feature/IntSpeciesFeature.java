// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.feature;

public class IntSpeciesFeature implements SpeciesFeature {
    private final String name;
    private int value;

    public IntSpeciesFeature(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
