/*
 * Registers a single menu type, "evdedex:rom_transfer", whose instances are built by
 * RomTransferMenu's constructor through NeoForge's menu factory. Nothing is created until register
 * hands the deferred register to the mod event bus.
 */
package evdedex.anon.evdedex.romtransfer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EvdedexMenusRomTransfer {

    /**
     * Menus registered here get ids in the "evdedex" namespace, so this one is
     * "evdedex:rom_transfer".
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "evdedex");

    /**
     * The holder resolves to the menu type only after registration has run on the mod bus.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RomTransferMenu>> ROM_TRANSFER =
            MENUS.register("rom_transfer", () -> IMenuTypeExtension.create(RomTransferMenu::new));

    private EvdedexMenusRomTransfer() {}

    /**
     * Must be called once with the mod event bus during mod construction, or ROM_TRANSFER never
     * gets a value.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
