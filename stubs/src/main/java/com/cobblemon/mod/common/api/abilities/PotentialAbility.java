// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;

public interface PotentialAbility {
    AbilityTemplate getTemplate();
    Priority getPriority();
    PotentialAbilityType<?> getType();
}
