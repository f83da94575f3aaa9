// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA, GRAY, RED, WHITE, YELLOW
}
