// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.neoforged.neoforgespi.language.IModInfo;

/** Empty until a launcher adds mods with {@link #addMod}. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * NeoForge's loader fills its ModList from mod metadata; here a launcher calls this, and a
     * repeated id replaces the earlier entry.
     */
    public synchronized void addMod(String modId, String version) {
        IModInfo info = new Info(modId, new DefaultArtifactVersion(version));
        mods.put(modId, new ModContainer(info) {});
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized List<IModInfo> getMods() {
        List<IModInfo> out = new ArrayList<>();
        for (ModContainer c : mods.values()) out.add(c.getModInfo());
        return out;
    }

    private record Info(String id, ArtifactVersion version) implements IModInfo {
        @Override
        public String getModId() {
            return id;
        }

        @Override
        public ArtifactVersion getVersion() {
            return version;
        }
    }
}
