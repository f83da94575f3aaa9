// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {}
