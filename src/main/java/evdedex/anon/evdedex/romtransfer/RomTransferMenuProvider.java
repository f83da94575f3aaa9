/*
 * Opens the ROM Transfer menu for one save path, ROM path and game: createMenu builds the server
 * menu from the three values, and writeClientSideData sends the same values so the client
 * constructor of RomTransferMenu rebuilds the same boxes.
 */
package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Path;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.extensions.IMenuProviderExtension;

/**
 * MenuProvider for RomTransferMenu.
 */
public record RomTransferMenuProvider(
        Path sourceSavePath, Path romPath, SourceGame sourceGame
) implements MenuProvider, IMenuProviderExtension {

    @Override
    public Component getDisplayName() {
        // Appends the game's enum name when one is set, for example "ROM Transfer - GAIA".
        return Component.literal("ROM Transfer" +
            (sourceGame != null ? " - " + sourceGame : ""));
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new RomTransferMenu(containerId, playerInventory, sourceSavePath, romPath, sourceGame);
    }

    @Override
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        writePath(buffer, sourceSavePath);
        writePath(buffer, romPath);
        writeGame(buffer, sourceGame);
    }

    private static void writePath(RegistryFriendlyByteBuf buffer, Path path) {
        buffer.writeBoolean(path != null);
        if (path != null) buffer.writeUtf(path.toString());
    }

    private static void writeGame(RegistryFriendlyByteBuf buffer, SourceGame game) {
        buffer.writeBoolean(game != null);
        // writeEnum sends the ordinal as a var-int, which OpenData.read reads back with
        // readVarInt.
        if (game != null) buffer.writeEnum(game);
    }
}
