// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() { isClientSide = true; }

    public ClientLevel(RegistryAccess registryAccess) {
        this();
        this.registryAccess = registryAccess;
    }

    /**
     * The body is empty in this stub, so no sound plays; Minecraft's client level plays the sound
     * locally at the given position.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {}
}
