// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.client.gui.summary.widgets;

import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import net.minecraft.network.chat.Component;

public class ModelWidget extends SoundlessWidget {
    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon, float baseScale,
                       float rotationY, double offsetY, boolean playCryOnClick, boolean shouldFollowCursor) {
        super(x, y, width, height, Component.literal(""));
    }
}
