// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.client.gui.summary.widgets.screens.info;

import com.cobblemon.mod.common.client.gui.summary.widgets.SoundlessWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class InfoWidget extends SoundlessWidget {
    private final Pokemon pokemon;

    public InfoWidget(int x, int y, int width, int height, Pokemon pokemon) {
        super(x, y, width, height, Component.literal(""));
        this.pokemon = pokemon;
    }

    /**
     * Draws nothing here, unlike Cobblemon, whose info widget renders summary details.
     */
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
