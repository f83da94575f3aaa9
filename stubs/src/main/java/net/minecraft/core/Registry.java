// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    boolean containsKey(ResourceLocation id);

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    Set<ResourceLocation> keySet();

    /** Adds an entry to an in-memory registry (see MappedRegistry). */
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<? super T>) registry).register(id, value);
        return value;
    }
}
