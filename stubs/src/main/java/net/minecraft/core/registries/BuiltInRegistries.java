// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** In-memory; empty until something registers into them (Registry.register), except ITEM, which starts with Cobblemon's. */
public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(null);

    static {
        // Cobblemon's held items, registered by the host before any mod code runs (the "item" rows of its stand-in data).
        try (var in = BuiltInRegistries.class.getResourceAsStream("/cobblemon/registries.tsv")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n"))
                if (line.startsWith("item\t")) ((MappedRegistry<Item>) ITEM).register(
                        ResourceLocation.fromNamespaceAndPath("cobblemon", line.substring(5).trim()), new Item(new Item.Properties()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private BuiltInRegistries() {}
}
