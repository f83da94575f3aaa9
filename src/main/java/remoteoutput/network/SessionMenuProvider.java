/*
 * Menu provider for a ROM session: it builds a RomTransferMenu without file paths on the server
 * and writes the same open-data layout as RemoteRomBridge.writeOpenData.
 */
package remoteoutput.network;

import evdedex.anon.evdedex.romtransfer.RomTransferMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

class SessionMenuProvider implements MenuProvider {
  final RemoteRomBridge.Session session;

  SessionMenuProvider(RemoteRomBridge.Session session) {
    this.session = session;
  }

  @Override
  public Component getDisplayName() {
    return Component.literal("Remote Outputting Machine");
  }

  @Override
  public AbstractContainerMenu createMenu(int i, Inventory inventory, Player player) {
    return new RomTransferMenu(i, inventory, null, null, session.game());
  }

  /**
   * Writes three flag-and-value pairs, in order: save path, ROM path, then the game enum. The
   * client menu reads them in exactly that order.
   */
  public void writeClientSideData(RegistryFriendlyByteBuf buf) {
    buf.writeBoolean(true);
    buf.writeUtf(session.save());
    buf.writeBoolean(true);
    buf.writeUtf(session.rom());
    buf.writeBoolean(true);
    buf.writeEnum(session.game());
  }
}
