// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public void register(ResourceLocation location, AbstractTexture texture) {}

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) { return fallback; }

    public void release(ResourceLocation location) {}
}
