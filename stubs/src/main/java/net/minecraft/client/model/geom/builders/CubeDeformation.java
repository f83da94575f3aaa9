// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public CubeDeformation(float grow) {}
}
