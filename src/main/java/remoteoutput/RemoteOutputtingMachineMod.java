/*
 * Declares the machine block, its block item and a creative tab holding that item, all through
 * deferred registers. The constructor attaches these registers to the mod event bus, together with
 * the ROM transfer menus, payload handlers and command. Entries are created lazily by their
 * suppliers when the registers fire, so cross-references such as the item's block are resolved
 * with get() inside the suppliers.
 */
package remoteoutput;

import evdedex.anon.evdedex.romtransfer.EvdedexMenusRomTransfer;
import evdedex.anon.evdedex.romtransfer.RomTransferCommand;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import remoteoutput.block.RemoteOutputtingMachineBlock;

@Mod("remote_outputting_machine")
public final class RemoteOutputtingMachineMod {
    public static final String MOD_ID = "remote_outputting_machine";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    // Map the machine's former id to this mod's id so existing worlds keep it.
    static {
        // Static initializers run in textual order, so both aliases are added before the MACHINE
        // and MACHINE_ITEM registrations below.
        ResourceLocation oldId = ResourceLocation.fromNamespaceAndPath("evdedex", "remote_outputting_machine");
        ResourceLocation newId = ResourceLocation.fromNamespaceAndPath("remote_outputting_machine",
                "remote_outputting_machine");
        BLOCKS.addAlias(oldId, newId);
        ITEMS.addAlias(oldId, newId);
    }

    /**
     * Hardness 3.5 and blast resistance 8.0; drops need the correct tool, and noOcclusion stops
     * the block from hiding neighbouring faces.
     */
    public static final DeferredBlock<Block> MACHINE = BLOCKS.register(
            "remote_outputting_machine",
            () -> new RemoteOutputtingMachineBlock(BlockBehaviour.Properties.of()
                    .strength(3.5F, 8.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .noOcclusion()));

    /**
     * MACHINE.get() is only called inside the supplier, when items are created, and that happens
     * after blocks are registered.
     */
    public static final DeferredItem<BlockItem> MACHINE_ITEM = ITEMS.register(
            "remote_outputting_machine",
            () -> new BlockItem(MACHINE.get(), new Item.Properties()));

    /**
     * The tab's icon and its only listed entry are both the machine item; its title comes from the
     * translation key itemGroup.remote_outputting_machine.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATIVE_TAB =
            CREATIVE_TABS.register("remote_outputting_machine", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.remote_outputting_machine"))
                    .icon(() -> new ItemStack((ItemLike) MACHINE_ITEM.get()))
                    .displayItems((parameters, output) -> output.accept((ItemLike) MACHINE_ITEM.get()))
                    .build());

    public RemoteOutputtingMachineMod(final IEventBus modBus) {
        // Each deferred register must be attached to the mod bus here, or its entries are never
        // created and get() on them fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        CREATIVE_TABS.register(modBus);
        EvdedexMenusRomTransfer.register(modBus);
        RemoteOutputtingNetworking.register(modBus);
        RomTransferCommand.register(modBus);
    }
}
