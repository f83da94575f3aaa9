// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** In-memory and empty until something registers into them (Registry.register). */
public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(null);

    private BuiltInRegistries() {}
}
