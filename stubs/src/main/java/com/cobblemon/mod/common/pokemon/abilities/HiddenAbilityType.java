// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon.abilities;

import com.cobblemon.mod.common.api.abilities.PotentialAbilityType;

public class HiddenAbilityType implements PotentialAbilityType<HiddenAbility> {
    public static final HiddenAbilityType INSTANCE = new HiddenAbilityType();

    private HiddenAbilityType() {}
}
