// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
