// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.icon = icon;
        this.generator = generator;
    }

    public ItemStack getIconItem() {
        return icon == null ? ItemStack.EMPTY : icon.get();
    }

    /** Builds the tab's contents, as the host does when the tab is shown. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Rebuilt on every call here; the game fills the tab's contents once and caches them.
        if (generator != null) generator.accept(new ItemDisplayParameters(), item -> items.add(new ItemStack(item)));
        return items;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator generator;

        /**
         * The title is dropped here; the game keeps it as the tab's display name.
         */
        public Builder title(Component title) {
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(icon, generator);
        }
    }

    public record ItemDisplayParameters() {
    }

    public interface Output {
        void accept(ItemLike item);
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }
}
