// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

/** Per-stat values (absent = 0); persisted under the Stats constant names. */
public abstract class PokemonStats implements Iterable<Map.Entry<Stat, Integer>> {
    private final Map<Stat, Integer> values = new LinkedHashMap<>();

    public void set(Stat stat, int value) { values.put(stat, value); }

    public int getOrDefault(Stat stat) { return values.getOrDefault(stat, 0); }

    @Override
    public Iterator<Map.Entry<Stat, Integer>> iterator() { return values.entrySet().iterator(); }

    CompoundTag save(CompoundTag nbt) {
        for (Stats s : Stats.values()) nbt.putInt(s.name(), getOrDefault(s));
        return nbt;
    }

    void load(CompoundTag nbt) {
        for (Stats s : Stats.values()) set(s, nbt.getInt(s.name()));
    }
}
