// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public class PCBox implements Iterable<Pokemon> {
    final Pokemon[] slots = new Pokemon[PCStore.SLOTS];
    private final int index;

    PCBox(int index) { this.index = index; }

    public String getName() { return "Box " + (index + 1); }

    @Override
    public Iterator<Pokemon> iterator() { return Arrays.stream(slots).filter(Objects::nonNull).iterator(); }
}
