// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.client.gui.summary.widgets;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class SoundlessWidget extends AbstractWidget {
    public SoundlessWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
