// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, false); }

    /** No translation here: getString() gives the key. */
    static MutableComponent translatable(String key) { return new MutableComponent(key, true); }

    FormattedCharSequence getVisualOrderText();
}
