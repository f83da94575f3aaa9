// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/** A server over one world folder; singleplayer once {@link #setSingleplayerProfile} names an owner. */
public class MinecraftServer {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final WorldData worldData;
    private final long seed;
    private final boolean dedicated;
    private GameProfile singleplayerProfile;
    private ServerLevel overworld;

    public MinecraftServer(Path serverDirectory, Path worldDirectory, String levelName, long seed, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = worldDirectory;
        this.worldData = () -> levelName;
        this.seed = seed;
        this.dedicated = dedicated;
    }

    /** World folder inside the server directory (its parent), level named after the folder, seed 0, not dedicated. */
    public MinecraftServer(Path worldDirectory) {
        this(worldDirectory.toAbsolutePath().getParent(), worldDirectory,
                worldDirectory.toAbsolutePath().getFileName().toString(), 0L, false);
    }

    protected MinecraftServer() {
        this(Path.of("world"));
    }

    public ServerLevel overworld() {
        // Made on first call here; the game creates its levels when the world loads.
        if (overworld == null) overworld = new ServerLevel(this, seed);
        return overworld;
    }

    /**
     * Always an empty registry access in this stub; the game returns the server's loaded
     * registries.
     */
    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.EMPTY; }
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()); }
    public WorldData getWorldData() { return worldData; }
    public boolean isDedicatedServer() { return dedicated; }
    public boolean isSingleplayer() { return singleplayerProfile != null; }
    public void setSingleplayerProfile(GameProfile profile) { singleplayerProfile = profile; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }
}
