// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.resources.ResourceLocation;

public class Nature {
    private final ResourceLocation name;

    public Nature(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }
}
