// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.pokemon.experience.ExperienceGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** Holds the standard form and the other forms (getForms() does not list the standard form). */
public class Species {
    private final int nationalPokedexNumber;
    private final String showdownId, name;
    private final List<FormData> forms = new ArrayList<>();
    private FormData standardForm;

    public Species(int nationalPokedexNumber, String showdownId, String name) {
        this.nationalPokedexNumber = nationalPokedexNumber;
        this.showdownId = showdownId;
        this.name = name;
    }

    /** Stand-in loader hook: the first form added is the standard one. */
    public void addForm(FormData form) {
        if (standardForm == null) standardForm = form;
        else forms.add(form);
    }

    public int getNationalPokedexNumber() { return nationalPokedexNumber; }
    public String showdownId() { return showdownId; }
    public String getName() { return name; }
    public MutableComponent getTranslatedName() { return Component.literal(name); }
    public ResourceLocation getResourceIdentifier() { return ResourceLocation.fromNamespaceAndPath("cobblemon", showdownId); }
    public FormData getStandardForm() { return standardForm; }
    public List<FormData> getForms() { return forms; }
    public float getMaleRatio() { return standardForm.getMaleRatio(); }
    public AbilityPool getAbilities() { return standardForm.getAbilities(); }
    public ExperienceGroup getExperienceGroup() { return standardForm.getExperienceGroup(); }
    public PreEvolution getPreEvolution() { return standardForm.getPreEvolution(); }

    /** The form of that name (case-insensitive), else the standard form. */
    public FormData getFormByName(String formName) {
        for (FormData f : forms) if (f.getName().equalsIgnoreCase(formName)) return f;
        return standardForm;
    }

    /** The form whose aspects are all present, preferring the one with the most aspects; else the standard form. */
    public FormData getForm(Set<String> aspects) {
        FormData best = standardForm;
        for (FormData f : forms) {
            int n = f.getAspects().size();
            if (n > 0 && aspects.containsAll(f.getAspects()) && (best == standardForm || n > best.getAspects().size())) best = f;
        }
        return best;
    }

    public String toString() { return name; }
}
