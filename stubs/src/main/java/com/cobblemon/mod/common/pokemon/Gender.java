// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

public enum Gender { MALE, FEMALE, GENDERLESS }
