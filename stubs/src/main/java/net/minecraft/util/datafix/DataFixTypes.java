// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
