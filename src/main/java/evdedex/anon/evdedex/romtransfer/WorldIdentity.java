package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/** Which Minecraft world a Pokémon belongs to, read from the world's own level.dat. */
public final class WorldIdentity {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** PersistentData key holding the Pokémon's home world. */
    public static final String HOME_KEY = "evdedex_home_world";

    private WorldIdentity() {
    }

    /** A key for the world at {@code worldDir}, or null when its level.dat is
     * missing or cannot be read. */
    public static String of(Path worldDir) {
        Path level = worldDir.resolve("level.dat");
        if (!Files.isRegularFile(level)) {
            return null;
        }
        try {
            CompoundTag data = NbtIo.readCompressed(level, NbtAccounter.unlimitedHeap()).getCompound("Data");
            String name = data.getString("LevelName");
            // Modern seed lives in WorldGenSettings; RandomSeed is the older location.
            long seed = data.contains("WorldGenSettings")
                    ? data.getCompound("WorldGenSettings").getLong("seed")
                    : data.getLong("RandomSeed");
            return key(seed, name);
        } catch (Exception unreadable) {
            LOGGER.warn("[transfershit] could not identify the world at {}", worldDir, unreadable);
            return null;
        }
    }

    /** Identity of the save currently being played. Uses the world's level.dat
     * first, then the running overworld seed and level name. Null means unknown. */
    public static String ofRunning(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        try {
            Path root = server.getWorldPath(LevelResource.ROOT);
            // level.dat is preferred so the key matches what of() gives for the same folder.
            String fromDisk = of(root);
            if (fromDisk != null) {
                return fromDisk;
            }
            return key(server.overworld().getSeed(), server.getWorldData().getLevelName());
        } catch (Throwable unavailable) {
            return null;
        }
    }

    private static String key(long seed, String name) {
        String cleanName = name == null ? "" : name.trim();
        // For example, seed 255 and name " My World " give "ff:My World". Negative seeds print as
        // 16 two's-complement hex digits.
        return Long.toHexString(seed) + ":" + cleanName;
    }

    /** The stamped home world, or null when the Pokémon was never stamped. */
    public static String homeOf(CompoundTag mon) {
        if (mon == null || !mon.contains("PersistentData")) {
            return null;
        }
        CompoundTag persistent = mon.getCompound("PersistentData");
        String home = persistent.getString(HOME_KEY);
        // A blank stamp counts as no stamp.
        return home == null || home.isBlank() ? null : home;
    }

    /** Stamps a world onto a Pokémon that has none. Never overwrites a stamp. */
    public static void stampHome(CompoundTag mon, String worldKey) {
        if (mon == null || worldKey == null || worldKey.isBlank()) {
            return;
        }
        CompoundTag persistent = mon.contains("PersistentData")
                ? mon.getCompound("PersistentData") : new CompoundTag();
        // A non-blank stamp is kept, so the first world stamped stays the home.
        if (!persistent.getString(HOME_KEY).isBlank()) {
            return;
        }
        persistent.putString(HOME_KEY, worldKey);
        // The put is needed when PersistentData was created here rather than read from the
        // Pokémon.
        mon.put("PersistentData", persistent);
    }

    /** True when the Pokémon may be in the world with this key.
     * An unstamped Pokémon belongs everywhere. */
    public static boolean belongsTo(CompoundTag mon, String worldKey) {
        String home = homeOf(mon);
        // A null worldKey matches only unstamped Pokémon.
        return home == null || home.equals(worldKey);
    }
}
