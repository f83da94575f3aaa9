// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType {
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType() {}; }
}
