// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.world.entity.player;

public class Inventory {
    public final Player player;

    public Inventory(Player player) { this.player = player; }
}
