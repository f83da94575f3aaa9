// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(String name, Supplier<? extends T> factory) {
        super(name, factory);
    }

    @Override
    public Item asItem() {
        return get();
    }
}
