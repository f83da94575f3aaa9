// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, long seed) {
        this.server = server;
        this.seed = seed;
    }

    public MinecraftServer getServer() { return server; }
    public long getSeed() { return seed; }

    /**
     * Goes through the server, so it is always empty here, unlike game levels.
     */
    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve("data"),
                    server.registryAccess());
        }
        return dataStorage;
    }
}
