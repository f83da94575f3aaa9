package evdedex.anon.evdedex.romtransfer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Merge rules for replacement planting. The plant overwrites the destination record, so
 * what only ever accumulates there — Marks and their potential pools, benched moves,
 * the chest shelf, the ROM origin record — is carried forward from what is about to be
 * replaced. Pure NBT in/NBT out; callers read and write the cell.
 */
public final class MemoryMerge {

    private MemoryMerge() {}

    /**
     * {@code incoming} with the replaced mon's accumulated records folded in. When
     * {@code incoming} carries no origin record of its own, the one from
     * {@code remembered} is adopted.
     */
    public static CompoundTag richer(CompoundTag remembered, CompoundTag incoming) {
        // Works on a copy, so incoming stays as given. A null remembered returns that copy
        // unchanged.
        CompoundTag out = incoming.copy();
        if (remembered == null) return out;
        unionStrings(out, remembered, "Marks");
        unionStrings(out, remembered, "PotentialMarks");
        unionMoves(out, remembered, "BenchedMoves");
        mergeShelves(out, remembered);
        // An origin record already in incoming is kept. The remembered one is adopted only when
        // incoming has none.
        if (RomOriginMemory.of(out) == null && RomOriginMemory.of(remembered) != null) {
            CompoundTag persistent = out.contains("PersistentData")
                ? out.getCompound("PersistentData") : new CompoundTag();
            persistent.put("evdedex_rom_origin", RomOriginMemory.of(remembered).copy());
            out.put("PersistentData", persistent);
        }
        return out;
    }

    private static void unionStrings(CompoundTag out, CompoundTag remembered, String key) {
        if (!remembered.contains(key)) return;
        // 8 is the NBT string tag id. Existing entries stay first, and missing old ones are
        // appended in order. Matching is exact and case-sensitive.
        ListTag old = remembered.getList(key, 8);
        // A non-list value under the key is replaced by a new list.
        ListTag current = out.get(key) instanceof ListTag list ? list : new ListTag();
        for (int i = 0; i < old.size(); i++) {
            String value = old.getString(i);
            if (!contains(current, value)) current.add(StringTag.valueOf(value));
        }
        out.put(key, current);
    }

    private static boolean contains(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(value)) return true;
        return false;
    }

    /** Moves are matched by MoveName, ignoring case; the incoming copy wins. */
    private static void unionMoves(CompoundTag out, CompoundTag remembered, String key) {
        if (!remembered.contains(key)) return;
        // 10 is the NBT compound tag id.
        ListTag old = remembered.getList(key, 10);
        ListTag current = out.get(key) instanceof ListTag list ? list : new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag move = old.getCompound(i);
            // When both sides have the same MoveName in any case, the incoming entry is kept and
            // the remembered one is dropped.
            if (!containsMove(current, move.getString("MoveName"))) current.add(move.copy());
        }
        out.put(key, current);
    }

    private static boolean containsMove(ListTag moves, String name) {
        for (int i = 0; i < moves.size(); i++)
            if (moves.getCompound(i).getString("MoveName").equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Chest shelf: list entries of the old mon are added where missing, and other keys
     * the new mon lacks are copied over — additive only.
     */
    private static void mergeShelves(CompoundTag out, CompoundTag remembered) {
        CompoundTag oldShelf = shelfOf(remembered);
        if (oldShelf == null) return;
        CompoundTag persistent = out.contains("PersistentData")
            ? out.getCompound("PersistentData") : new CompoundTag();
        CompoundTag shelf = persistent.contains("cobblemon_chest_shelf")
            ? persistent.getCompound("cobblemon_chest_shelf") : new CompoundTag();
        for (String key : oldShelf.getAllKeys()) {
            Tag value = oldShelf.get(key);
            // List entries are unioned by tag equality. Other keys from the old shelf are copied
            // only when absent, so the new mon's values win.
            if (value instanceof ListTag oldList) {
                ListTag current = shelf.get(key) instanceof ListTag list ? list : new ListTag();
                for (int i = 0; i < oldList.size(); i++) {
                    Tag element = oldList.get(i);
                    if (!listContains(current, element)) current.add(element.copy());
                }
                shelf.put(key, current);
            } else if (!shelf.contains(key)) {
                shelf.put(key, value.copy());
            }
        }
        // Written back so that a newly created shelf or PersistentData ends up attached to out.
        persistent.put("cobblemon_chest_shelf", shelf);
        out.put("PersistentData", persistent);
    }

    private static boolean listContains(ListTag list, Tag value) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).equals(value)) return true;
        return false;
    }

    private static CompoundTag shelfOf(CompoundTag mon) {
        if (!mon.contains("PersistentData")) return null;
        CompoundTag persistent = mon.getCompound("PersistentData");
        return persistent.contains("cobblemon_chest_shelf")
            ? persistent.getCompound("cobblemon_chest_shelf") : null;
    }
}
