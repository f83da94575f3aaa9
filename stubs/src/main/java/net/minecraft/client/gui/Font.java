// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /**
     * Each character counts 6 pixels, unlike real glyph widths.
     */
    public int width(String text) { return 6 * text.length(); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / 6)));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) { return List.of(); }
}
