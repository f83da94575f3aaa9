// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(String name, Supplier<? extends T> factory) {
        super(name, factory);
    }

    @Override
    public Item asItem() {
        return get().asItem();
    }
}
