// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.mark;

import net.minecraft.resources.ResourceLocation;

public class Mark {
    private final ResourceLocation identifier;

    public Mark(ResourceLocation identifier) { this.identifier = identifier; }

    public ResourceLocation getIdentifier() { return identifier; }
}
