// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.types.tera;

import net.minecraft.resources.ResourceLocation;

public interface TeraType {
    ResourceLocation getId();
}
