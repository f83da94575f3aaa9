// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
