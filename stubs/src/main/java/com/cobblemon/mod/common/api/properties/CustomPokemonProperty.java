// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.properties;

public interface CustomPokemonProperty {}
