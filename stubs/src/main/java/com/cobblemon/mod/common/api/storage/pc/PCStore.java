// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

/** Boxes of 30 slots (30 boxes by default); NBT: BoxCount, Box&lt;n&gt; compounds of Slot&lt;n&gt; Pokemon. */
public class PCStore extends PokemonStore<PCPosition> {
    public static final int BOXES = 30;
    public static final int SLOTS = 30;

    private final List<PCBox> boxes = new ArrayList<>();

    public PCStore(UUID uuid) {
        super(uuid);
        resize(BOXES);
    }

    private void resize(int count) {
        while (boxes.size() < count) boxes.add(new PCBox(boxes.size()));
        while (boxes.size() > count) boxes.remove(boxes.size() - 1);
    }

    public List<PCBox> getBoxes() { return Collections.unmodifiableList(boxes); }

    public boolean isValidPosition(PCPosition p) {
        return p.getBox() >= 0 && p.getBox() < boxes.size() && p.getSlot() >= 0 && p.getSlot() < SLOTS;
    }

    @Override
    public Pokemon get(PCPosition p) { return isValidPosition(p) ? boxes.get(p.getBox()).slots[p.getSlot()] : null; }

    @Override
    public void set(PCPosition p, Pokemon pokemon) {
        if (!isValidPosition(p)) throw new IllegalArgumentException("No such PC position: " + p);
        place(boxes.get(p.getBox()).slots, p.getSlot(), p, pokemon);
    }

    @Override
    protected Iterable<PCPosition> positions() {
        List<PCPosition> all = new ArrayList<>();
        for (int b = 0; b < boxes.size(); b++) for (int s = 0; s < SLOTS; s++) all.add(new PCPosition(b, s));
        return all;
    }

    @Override
    public CompoundTag saveToNBT(CompoundTag nbt, RegistryAccess registryAccess) {
        nbt.putInt("BoxCount", boxes.size());
        for (int b = 0; b < boxes.size(); b++) nbt.put("Box" + b, saveSlots(boxes.get(b).slots, new CompoundTag(), registryAccess));
        return nbt;
    }

    /** Replaces the contents; the box count is the larger of BoxCount and the highest Box key (kept when neither). */
    @Override
    public PCStore loadFromNBT(CompoundTag nbt, RegistryAccess registryAccess) {
        for (PCPosition p : positions()) set(p, null);
        int count = nbt.getInt("BoxCount");
        for (String key : nbt.getAllKeys()) {
            if (key.matches("Box\\d+")) count = Math.max(count, Integer.parseInt(key.substring(3)) + 1);
        }
        if (count > 0) resize(count);
        for (int b = 0; b < boxes.size(); b++) {
            Pokemon[] loaded = loadSlots(nbt.getCompound("Box" + b), SLOTS, registryAccess);
            for (int s = 0; s < SLOTS; s++) if (loaded[s] != null) set(new PCPosition(b, s), loaded[s]);
        }
        return this;
    }
}
