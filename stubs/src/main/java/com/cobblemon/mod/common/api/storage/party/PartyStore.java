// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

/** Six slots; NBT: Slot&lt;n&gt; Pokemon at the root. */
public class PartyStore extends PokemonStore<PartyPosition> {
    public static final int SLOTS = 6;

    private final Pokemon[] slots = new Pokemon[SLOTS];

    public PartyStore(UUID uuid) { super(uuid); }

    @Override
    public Pokemon get(PartyPosition p) { return p.getSlot() >= 0 && p.getSlot() < SLOTS ? slots[p.getSlot()] : null; }

    @Override
    public void set(PartyPosition p, Pokemon pokemon) { place(slots, p.getSlot(), p, pokemon); }

    @Override
    protected Iterable<PartyPosition> positions() {
        List<PartyPosition> all = new ArrayList<>();
        for (int s = 0; s < SLOTS; s++) all.add(new PartyPosition(s));
        return all;
    }

    @Override
    public CompoundTag saveToNBT(CompoundTag nbt, RegistryAccess registryAccess) { return saveSlots(slots, nbt, registryAccess); }

    @Override
    public PartyStore loadFromNBT(CompoundTag nbt, RegistryAccess registryAccess) {
        Pokemon[] loaded = loadSlots(nbt, SLOTS, registryAccess);
        for (int s = 0; s < SLOTS; s++) set(new PartyPosition(s), loaded[s]);
        return this;
    }
}
