// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

/** Holders resolve on get(); register(IEventBus) lists the register in {@link #REGISTERED}, which the host fills at start. */
public class DeferredRegister<T> {
    /** Every register handed a mod bus, in that order: the registries the loader fills (NeoForge's RegisterEvent). */
    public static final List<DeferredRegister<?>> REGISTERED = new ArrayList<>();

    private final String namespace;
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        // The registry key is ignored, unlike NeoForge, where it selects the registry the entries
        // join.
        return new DeferredRegister<>(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public String getNamespace() {
        return namespace;
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = createHolder(name, factory);
        // There is no duplicate-name check: NeoForge throws on a second entry with the same name,
        // while here both are kept.
        entries.add(holder);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(String name, Supplier<? extends I> factory) {
        return new DeferredHolder<>(name, factory);
    }

    public void register(IEventBus bus) {
        // The bus is ignored, and a second call lists this register twice, where NeoForge throws
        // on a second bus.
        REGISTERED.add(this);
    }

    public void addAlias(ResourceLocation from, ResourceLocation to) {
    }

    public List<DeferredHolder<T, ? extends T>> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> factory) {
            return (DeferredBlock<B>) super.register(name, factory);
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(String name, Supplier<? extends I> factory) {
            return new DeferredBlock<>(name, factory);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            return (DeferredItem<I>) super.register(name, factory);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(String name, Supplier<? extends I> factory) {
            return new DeferredItem<>(name, factory);
        }
    }
}
