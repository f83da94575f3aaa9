// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer() {}

    public LocalPlayer(Level level, GameProfile profile) { super(level, profile); }
}
