// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.pokemon.experience.ExperienceGroup;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

public class FormData {
    private final Species species;
    private final String name;
    private final List<String> aspects;
    private final float maleRatio;
    private final ElementalType primaryType, secondaryType;
    private final AbilityPool abilities;
    private final ExperienceGroup experienceGroup;
    private final Supplier<Learnset> moves;
    private final PreEvolution preEvolution;
    private final Set<Evolution> evolutions;

    public FormData(Species species, String name, List<String> aspects, float maleRatio, ElementalType primaryType,
                    ElementalType secondaryType, AbilityPool abilities, ExperienceGroup experienceGroup,
                    Supplier<Learnset> moves, PreEvolution preEvolution, Set<Evolution> evolutions) {
        this.species = species;
        this.name = name;
        this.aspects = List.copyOf(aspects);
        this.maleRatio = maleRatio;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.abilities = abilities;
        this.experienceGroup = experienceGroup;
        this.moves = moves;
        this.preEvolution = preEvolution;
        this.evolutions = Collections.unmodifiableSet(evolutions);
    }

    public Species getSpecies() { return species; }
    public String getName() { return name; }
    public List<String> getAspects() { return aspects; }
    public float getMaleRatio() { return maleRatio; }
    public ElementalType getPrimaryType() { return primaryType; }
    public ElementalType getSecondaryType() { return secondaryType; }
    public AbilityPool getAbilities() { return abilities; }
    public ExperienceGroup getExperienceGroup() { return experienceGroup; }
    public Learnset getMoves() { return moves.get(); }
    public PreEvolution getPreEvolution() { return preEvolution; }
    public Set<Evolution> getEvolutions() { return evolutions; }

    /** The form name in lower case without spaces or punctuation ("normal" for the standard form). */
    public String formOnlyShowdownId() { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    public String toString() { return species.getName() + "/" + name; }
}
