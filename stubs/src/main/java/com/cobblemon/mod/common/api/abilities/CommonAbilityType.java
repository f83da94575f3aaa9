// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.abilities;

public class CommonAbilityType implements PotentialAbilityType<CommonAbility> {
    public static final CommonAbilityType INSTANCE = new CommonAbilityType();

    private CommonAbilityType() {}
}
