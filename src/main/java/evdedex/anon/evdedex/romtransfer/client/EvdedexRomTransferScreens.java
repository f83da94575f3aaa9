/*
 * Registers, on the client mod event bus, the factory that builds a RomTransferScreen each time a
 * ROM transfer menu opens on the client.
 */
package evdedex.anon.evdedex.romtransfer.client;

import evdedex.anon.evdedex.romtransfer.EvdedexMenusRomTransfer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-only screen registration for the ROM transfer menu. */
@EventBusSubscriber(modid = "evdedex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EvdedexRomTransferScreens {
    private EvdedexRomTransferScreens() {
    }

    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // Pairs the menu type with the screen constructor; the menu type is looked up only when
        // this event fires, not when the class loads.
        event.register(EvdedexMenusRomTransfer.ROM_TRANSFER.get(), RomTransferScreen::new);
    }
}
