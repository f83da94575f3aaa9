// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/** Plain text (or a translation key); styling is ignored. */
public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;

    MutableComponent(String text, boolean translatable) {
        this.text = Objects.requireNonNull(text);
        this.translatable = translatable;
    }

    public MutableComponent withStyle(ChatFormatting format) { return this; }

    @Override public String getString() { return text; }
    @Override public FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.EMPTY; }
    @Override public String toString() { return text; }
    @Override public int hashCode() { return text.hashCode(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && text.equals(c.text) && translatable == c.translatable;
    }
}
