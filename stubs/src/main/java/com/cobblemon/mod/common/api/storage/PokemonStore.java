// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

/** Slots addressed by positions; a stored Pokemon's store coordinates point back here. */
public abstract class PokemonStore<T extends StorePosition> implements Iterable<Pokemon> {
    private final UUID uuid;

    protected PokemonStore(UUID uuid) { this.uuid = uuid; }

    public UUID getUuid() { return uuid; }

    public abstract Pokemon get(T position);

    /** Puts the Pokemon (null = nothing) at the position; whatever was there leaves the store. */
    public abstract void set(T position, Pokemon pokemon);

    /** Every position, in slot order. */
    protected abstract Iterable<T> positions();

    public abstract CompoundTag saveToNBT(CompoundTag nbt, RegistryAccess registryAccess);

    public abstract PokemonStore<T> loadFromNBT(CompoundTag nbt, RegistryAccess registryAccess);

    /** Into the first free position; false when full. */
    public boolean add(Pokemon pokemon) {
        for (T position : positions()) {
            if (get(position) == null) {
                set(position, pokemon);
                return true;
            }
        }
        return false;
    }

    public boolean remove(T position) {
        if (get(position) == null) return false;
        set(position, null);
        return true;
    }

    /** Removes the Pokemon with this one's uuid. */
    public boolean remove(Pokemon pokemon) {
        for (T position : positions()) {
            Pokemon held = get(position);
            if (held != null && (held == pokemon || Objects.equals(held.getUuid(), pokemon.getUuid()))) return remove(position);
        }
        return false;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        List<Pokemon> all = new ArrayList<>();
        for (T position : positions()) if (get(position) != null) all.add(get(position));
        return all.iterator();
    }

    /** Stores into a slot array and updates the coordinates of the Pokemon coming and going. */
    protected void place(Pokemon[] slots, int index, T position, Pokemon pokemon) {
        Pokemon old = slots[index];
        if (old != null && old != pokemon) old.getStoreCoordinates().set(null);
        slots[index] = pokemon;
        if (pokemon != null) pokemon.getStoreCoordinates().set(new StoreCoordinates<>(this, position));
    }

    /** The Pokemon under {@code Slot<n>} keys of the compound; unreadable ones are skipped. */
    protected static Pokemon[] loadSlots(CompoundTag nbt, int count, RegistryAccess registryAccess) {
        Pokemon[] out = new Pokemon[count];
        for (int i = 0; i < count; i++) {
            if (!nbt.contains("Slot" + i)) continue;
            try {
                out[i] = Pokemon.Companion.loadFromNBT(registryAccess, nbt.getCompound("Slot" + i));
            } catch (RuntimeException unreadable) {
                out[i] = null;
            }
        }
        return out;
    }

    protected static CompoundTag saveSlots(Pokemon[] slots, CompoundTag nbt, RegistryAccess registryAccess) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) nbt.put("Slot" + i, slots[i].saveToNBT(registryAccess, new CompoundTag()));
        }
        return nbt;
    }
}
