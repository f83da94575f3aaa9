// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType METAL = new SoundType();
}
