// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.adapter.flatfile.FileStoreAdapter;
import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One PC and one party per player, persisted by the file-backed factory under the save root
 * (a world's pokemon/ folder). The root is set with setSaveRoot, or taken from the first
 * player's server world; without one, stores live in memory only.
 */
public class PokemonStoreManager {
    private static volatile Path saveRoot;

    private final List<FileBackedPokemonStoreFactory<CompoundTag>> factories =
            List.of(new FileBackedPokemonStoreFactory<>(new FileStoreAdapter.NbtFiles()));

    /** Stand-in: where store files live (null = memory only); cached stores are dropped. */
    public static void setSaveRoot(Path folder) {
        saveRoot = folder;
        Cobblemon.INSTANCE.getStorage().factories.get(0).clear();
    }

    public static Path getSaveRoot() { return saveRoot; }

    private static void bind(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (saveRoot == null && server != null) saveRoot = server.getWorldPath(LevelResource.ROOT).resolve("pokemon");
    }

    public PCStore getPC(ServerPlayer player) {
        bind(player);
        return getPC(player.getUUID(), player.registryAccess());
    }

    public PCStore getPC(UUID uuid, RegistryAccess registryAccess) { return factories.get(0).getPC(uuid, registryAccess); }

    public PlayerPartyStore getParty(ServerPlayer player) {
        bind(player);
        return factories.get(0).getParty(player.getUUID(), player.registryAccess());
    }

    /** Stand-in: writes every cached store to the save root now. */
    public void saveAll(RegistryAccess registryAccess) { factories.get(0).saveAll(registryAccess); }
}
