// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.nbt;

/** Read budget; quotas are accepted but not enforced (NbtIo bounds the nesting depth). */
public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(); }
}
