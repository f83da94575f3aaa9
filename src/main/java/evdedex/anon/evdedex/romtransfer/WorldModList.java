package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;

/** The mods that shaped a save, read from the {@code fml} section of its
 *  {@code level.dat}, and the same list for THIS modpack.
 *
 *  <p>{@code level.dat} is never written here; the scan is a read of one file.
 */
public final class WorldModList {

    private static final Logger LOGGER = LogUtils.getLogger();

    private WorldModList() {}

    /** Mod ids recorded in {@code <worldDir>/level.dat}, or null when the world has no
     *  such file, no {@code fml} section, or no ids in it. Unreadable files also give
     *  null, so nothing is refused on the strength of a file that could not be read. */
    public static Set<String> of(Path worldDir) {
        // Only level.dat is read; a world without a regular file there has no recorded list.
        Path level = worldDir.resolve("level.dat");
        if (!Files.isRegularFile(level)) return null;
        try {
            // No size limit is applied to the read; any read or parse failure lands in the catch
            // below.
            CompoundTag root = NbtIo.readCompressed(level, NbtAccounter.unlimitedHeap());
            if (!root.contains("fml")) return null;
            CompoundTag fml = root.getCompound("fml");
            Set<String> out = new TreeSet<>();
            // Every list under fml is scanned whatever its key; other tag types are skipped.
            for (String key : fml.getAllKeys()) {
                if (!(fml.get(key) instanceof ListTag list)) continue;
                for (int i = 0; i < list.size(); i++) {
                    Tag entry = list.get(i);
                    if (entry instanceof CompoundTag c) {
                        // The first non-blank of these keys wins; a compound with none of them
                        // adds nothing.
                        String id = firstNonBlank(c, "ModId", "modId", "id", "Name");
                        if (id != null) out.add(id);
                    } else {
                        String id = entry.getAsString();
                        if (id != null && !id.isBlank()) out.add(id);
                    }
                }
            }
            // An empty result becomes null, so "no ids" and "no list" look the same to callers.
            return out.isEmpty() ? null : out;
        } catch (Exception unreadable) {
            LOGGER.warn("[transfershit] could not read the mod list from {}", level, unreadable);
            return null;
        }
    }

    private static String firstNonBlank(CompoundTag c, String... keys) {
        for (String k : keys) {
            String v = c.getString(k);
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    /** Mod ids loaded in this modpack. Empty when the mod list is not available yet. */
    public static Set<String> current() {
        Set<String> out = new TreeSet<>();
        try {
            for (IModInfo mod : ModList.get().getMods()) out.add(mod.getModId());
        } catch (Throwable notReady) {
            // Nothing is loaded yet; an empty set is returned.
        }
        return out;
    }

    /** THIS client's mods that the destination's mod list does not name.
     *
     *  <p>Null when the destination has no readable mod list; empty when this
     *  modpack's own list is not available. */
    public static Set<String> missingAtDestination(Path destinationWorldDir) {
        Set<String> there = of(destinationWorldDir);
        if (there == null) return null;
        Set<String> here = current();
        // Set.of() is immutable, unlike the TreeSet returned otherwise; callers must not add to
        // it.
        if (here.isEmpty()) return Set.of();
        Set<String> missing = new TreeSet<>(here);
        // Example: here {a, b, c}, there {b} gives {a, c}.
        missing.removeAll(there);
        return missing;
    }

    /** True when the registry id's namespace is one of the missing mods. */
    public static boolean dependsOnMissing(String registryId, Set<String> missing) {
        if (registryId == null || registryId.isBlank()) return false;
        if (missing == null || missing.isEmpty()) return false;
        int colon = registryId.indexOf(':');
        // A missing colon (-1) or a leading one (0) means no namespace; "cobblemon:x" yields
        // "cobblemon".
        if (colon <= 0) return false;
        return missing.contains(registryId.substring(0, colon));
    }
}
