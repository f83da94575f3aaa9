// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.feature;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A string feature with a fixed list of choices; each choice shows as aspectFormat with {{choice}} replaced. */
public class ChoiceSpeciesFeatureProvider implements SpeciesFeatureProvider<StringSpeciesFeature> {
    private final List<String> keys, choices;
    private final String defaultChoice, aspectFormat;

    public ChoiceSpeciesFeatureProvider(List<String> keys, String defaultChoice, List<String> choices, String aspectFormat) {
        this.keys = keys;
        this.defaultChoice = defaultChoice;
        this.choices = choices;
        this.aspectFormat = aspectFormat;
    }

    public List<String> getKeys() { return keys; }
    public String getDefault() { return defaultChoice; }
    public List<String> getChoices() { return choices; }
    public String getAspectFormat() { return aspectFormat; }

    public String aspectFor(String choice) { return aspectFormat.replace("{{choice}}", choice); }

    public Set<String> getAllAspects() {
        Set<String> out = new LinkedHashSet<>();
        for (String c : choices) out.add(aspectFor(c));
        return out;
    }
}
