// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void setColor(float r, float g, float b, float a) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    /**
     * Draws nothing and returns x unchanged; the real method returns the x where the drawn text
     * ends.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x; }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x; }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {}

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {}

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {}

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {}
}
