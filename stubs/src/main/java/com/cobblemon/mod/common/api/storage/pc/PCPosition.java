// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.StorePosition;

public final class PCPosition implements StorePosition {
    private final int box;
    private final int slot;

    public PCPosition(int box, int slot) {
        this.box = box;
        this.slot = slot;
    }

    public int getBox() { return box; }

    public int getSlot() { return slot; }

    @Override public boolean equals(Object o) { return o instanceof PCPosition p && p.box == box && p.slot == slot; }
    @Override public int hashCode() { return 31 * box + slot; }
    @Override public String toString() { return "PCPosition(box=" + box + ", slot=" + slot + ")"; }
}
