// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon.abilities;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.abilities.PotentialAbilityType;

public class HiddenAbility implements PotentialAbility {
    private final AbilityTemplate template;
    private final Priority priority;

    public HiddenAbility(AbilityTemplate template, Priority priority) {
        this.template = template;
        this.priority = priority;
    }

    public AbilityTemplate getTemplate() { return template; }
    public Priority getPriority() { return priority; }
    public PotentialAbilityType<?> getType() { return HiddenAbilityType.INSTANCE; }
}
