// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;

    /**
     * Holds no children: hasChild is false and getChild always throws.
     */
    public boolean hasChild(String name) { return false; }

    public ModelPart getChild(String name) { throw new NoSuchElementException(name); }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {}
}
