// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class IVs extends PokemonStats {
    private final Map<Stat, Integer> hyperTrained = new LinkedHashMap<>();

    public void setHyperTrainedIV(Stat stat, int value) { hyperTrained.put(stat, value); }

    public boolean isHyperTrained(Stat stat) { return hyperTrained.containsKey(stat); }

    public Map<Stat, Integer> getHyperTrainedIVs() { return hyperTrained; }

    @Override
    CompoundTag save(CompoundTag nbt) {
        super.save(nbt);
        if (!hyperTrained.isEmpty()) {
            CompoundTag hyper = new CompoundTag();
            for (Stats s : Stats.values()) if (isHyperTrained(s)) hyper.putInt(s.name(), hyperTrained.get(s));
            nbt.put("HyperTrained", hyper);
        }
        return nbt;
    }

    @Override
    void load(CompoundTag nbt) {
        super.load(nbt);
        hyperTrained.clear();
        CompoundTag hyper = nbt.getCompound("HyperTrained");
        for (Stats s : Stats.values()) if (hyper.contains(s.name())) setHyperTrainedIV(s, hyper.getInt(s.name()));
    }
}
