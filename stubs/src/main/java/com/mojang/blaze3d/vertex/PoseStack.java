// Stand-in for the host (Mojang): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void pushPose() {}

    public void popPose() {}

    public void translate(double x, double y, double z) {}

    public void translate(float x, float y, float z) {}

    public void scale(float x, float y, float z) {}
}
