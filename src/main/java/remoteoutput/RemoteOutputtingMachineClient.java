/*
 * Registers, on the physical client only, the screen that shows the ROM transfer menu. It answers
 * the mod-bus RegisterMenuScreensEvent, which the EventBusSubscriber annotation routes to this
 * class.
 */
package remoteoutput;

import evdedex.anon.evdedex.romtransfer.EvdedexMenusRomTransfer;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.client.RomTransferScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = RemoteOutputtingMachineMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RemoteOutputtingMachineClient {
    private RemoteOutputtingMachineClient() {
    }

    @SubscribeEvent
    public static void registerScreens(final RegisterMenuScreensEvent event) {
        // Each ROM transfer menu opened on this client is shown through a new RomTransferScreen
        // built from its menu, inventory and title.
        event.<RomTransferMenu, RomTransferScreen>register(EvdedexMenusRomTransfer.ROM_TRANSFER.get(),
                (menu, inventory, title) -> new RomTransferScreen((RomTransferMenu) menu, inventory, title));
    }
}
