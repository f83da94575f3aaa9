// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokeball;

import net.minecraft.resources.ResourceLocation;

public class PokeBall {
    private final ResourceLocation name;

    public PokeBall(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }
}
