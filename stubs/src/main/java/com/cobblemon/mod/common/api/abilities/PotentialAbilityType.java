// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.abilities;

public interface PotentialAbilityType<T extends PotentialAbility> {}
