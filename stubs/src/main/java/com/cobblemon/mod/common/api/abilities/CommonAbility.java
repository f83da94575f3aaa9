// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;

public class CommonAbility implements PotentialAbility {
    private final AbilityTemplate template;
    private final Priority priority;

    public CommonAbility(AbilityTemplate template, Priority priority) {
        this.template = template;
        this.priority = priority;
    }

    public AbilityTemplate getTemplate() { return template; }
    public Priority getPriority() { return priority; }
    public PotentialAbilityType<?> getType() { return CommonAbilityType.INSTANCE; }
}
