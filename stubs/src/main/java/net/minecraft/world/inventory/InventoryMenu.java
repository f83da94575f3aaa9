// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The always-open player inventory menu (container id 0, no menu type). */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) { super(null, 0); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) { return true; }
}
