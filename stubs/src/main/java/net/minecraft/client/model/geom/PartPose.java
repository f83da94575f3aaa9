// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.model.geom;

public final class PartPose {
    private PartPose() {}

    public static PartPose offset(float x, float y, float z) { return new PartPose(); }
}
