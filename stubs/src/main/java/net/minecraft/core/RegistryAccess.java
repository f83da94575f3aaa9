// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() {};

    interface Frozen extends RegistryAccess {
    }
}
