package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Temporarily stashes the parts of a Pokémon that the running Cobblemon build does not understand
 * (moves, marks, features, ball, held and cosmetic items, version-specific top-level keys), so they
 * are kept instead of lost. Every shelved part is written under {@link #SHELF_KEY}, inside the mon
 * itself, and put back once a build that understands it is running.
 *
 * Availability is expressed as an {@link Availability} interface so the logic can be exercised
 * without a game running; {@link #live()} answers for the running build.
 */
public final class PokemonShelf {

    private static final Logger LOGGER = LogUtils.getLogger();

    private PokemonShelf() {}

    /** Key of the shelf compound inside {@code PersistentData}. */
    public static final String SHELF_KEY = "cobblemon_chest_shelf";

    private static final String SHELVED_MOVES = "Moves";
    private static final String SHELVED_BENCHED = "BenchedMoves";
    private static final String SHELVED_MARKS = "Marks";
    private static final String SHELVED_POTENTIAL_MARKS = "PotentialMarks";
    private static final String SHELVED_ACTIVE_MARK = "ActiveMark";
    private static final String SHELVED_FEATURES = "Features";
    private static final String SHELVED_BALL = "CaughtBall";
    private static final String SHELVED_HELD_ITEM = "HeldItem";

    /**
     * Stand-in move used when every move of a MoveSet had to be shelved, so the set is never left
     * empty. It is written with 0 PP.
     */
    private static final String FALLBACK_MOVE = "tackle";

    private static final String FALLBACK_BALL = "cobblemon:poke_ball";

    /**
     * What the running Cobblemon build understands: is this thing known to this build, or would it
     * be rejected on load?
     *
     * {@link #understandsKey} is the exception — it covers the flat-key schema
     * ({@link #VERSIONED_KEYS}), which is structure rather than content.
     */
    public interface Availability {
        boolean hasMove(String moveName);

        boolean hasMark(String markId);

        /** Is the mod that owns this feature loaded, so the feature could be read? */
        boolean hasFeature(String featureId);

        /** Is the mod that owns this item loaded. */
        boolean hasItem(String itemId);

        /**
         * May a flat top-level NBT key be written to and read from this build?
         * Defaults to yes.
         */
        default boolean understandsKey(String nbtKey) { return true; }
    }

    /**
     * Flat top-level keys that only Cobblemon 1.8 and newer understand.
     */
    private static final List<String> VERSIONED_KEYS = List.of(
            "Alpha",
            "PokemonOriginalTrainerFriendship");

    private static final String SHELVED_TOP_LEVEL = "TopLevel";   // CompoundTag: key -> value
    private static final String SHELVED_COSMETIC_ITEM = "CosmeticItem";
    private static final String CREATED_PERSISTENT = "CreatedPersistentData"; // we opened this compound

    /**
     * The build we are running against, read from the mod list at runtime.
     */
    private static boolean cobblemonIs18OrNewer() {
        try {
            String version = net.neoforged.fml.ModList.get()
                    .getModContainerById("cobblemon")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("");
            String[] segs = version.split("[^0-9]+"); // "1.8.0+build.3" -> [1,8,0,3]
            // Example: "1.7.2" gives major 1 and minor 7, so the versioned keys count as not
            // understood. "1.8.0" or "2.0" count as understood.
            int major = (segs.length > 0 && !segs[0].isEmpty()) ? Integer.parseInt(segs[0]) : 0;
            int minor = segs.length > 1 ? Integer.parseInt(segs[1]) : 0;
            return major > 1 || (major == 1 && minor >= 8);
        } catch (Throwable t) {
            // Any failure, including a version segment too large for an int, answers that the keys
            // are understood, so they are left on the mon.
            return true; // cannot determine -> do not destroy data
        }
    }

    /**
     * Move flat versioned keys we cannot understand into the shelf. Returns how many.
     * The value is moved by NBT copy — never parsed, never re-typed — so it survives intact.
     */
    private static int shelveVersionedKeys(CompoundTag mon, CompoundTag shelf, Availability a) {
        int n = 0;
        for (String key : VERSIONED_KEYS) {
            if (mon.contains(key) && !a.understandsKey(key)) {
                // getCompound hands back a new, detached compound when the key is absent, so the
                // put below is what attaches it to the shelf.
                CompoundTag top = shelf.getCompound(SHELVED_TOP_LEVEL);
                top.put(key, mon.get(key).copy());
                shelf.put(SHELVED_TOP_LEVEL, top);
                mon.remove(key);
                n++;
            }
        }
        return n;
    }

    /** Put shelved versioned keys back onto a build that understands them. Returns how many. */
    private static int unshelveVersionedKeys(CompoundTag mon, CompoundTag shelf, Availability a) {
        if (!shelf.contains(SHELVED_TOP_LEVEL)) return 0;
        CompoundTag top = shelf.getCompound(SHELVED_TOP_LEVEL);
        int n = 0;
        // This iterates over a copy of the key set because keys are removed from top inside the
        // loop.
        for (String key : new ArrayList<>(top.getAllKeys())) {
            if (!a.understandsKey(key)) continue;
            // A value already present on the mon wins; the shelved copy is dropped but still
            // counted.
            if (!mon.contains(key)) mon.put(key, top.get(key).copy());
            top.remove(key);
            n++;
        }
        // Removing the emptied compound lets shelfIsEmpty see the shelf as empty.
        if (top.isEmpty()) shelf.remove(SHELVED_TOP_LEVEL);
        return n;
    }

    /**
     * The running build. Moves and marks are looked up in Cobblemon's registries; features and
     * items are answered by whether the owning mod is loaded. If a lookup fails, the answer is
     * "known", so nothing is shelved on a guess.
     */
    public static Availability live() {
        return new Availability() {
            @Override public boolean hasMove(String n) {
                try {
                    // The name is lower-cased with Locale.ROOT so the lookup does not change with
                    // the default locale.
                    return Moves.getByName(n.toLowerCase(Locale.ROOT)) != null;
                } catch (Throwable t) {
                    return true;
                }
            }
            @Override public boolean hasMark(String id) {
                try {
                    ResourceLocation loc = ResourceLocation.tryParse(id);
                    // unparseable id: we cannot ask about it, so we cannot prove absence -> keep it
                    return loc == null || Marks.getByIdentifier(loc) != null;
                } catch (Throwable t) {
                    return true;
                }
            }
            @Override public boolean hasFeature(String id) { return modLoaded(id); }
            @Override public boolean hasItem(String id) { return modLoaded(id); }
            // Only keys in VERSIONED_KEYS depend on the build. The mod list is read again on every
            // call.
            @Override public boolean understandsKey(String k) { return !VERSIONED_KEYS.contains(k) || cobblemonIs18OrNewer(); }
        };
    }

    /**
     * Is the mod that owns this namespaced id loaded? Ids without a namespace, and the
     * minecraft and cobblemon namespaces, always count as loaded.
     */
    private static boolean modLoaded(String namespacedId) {
        if (namespacedId == null || namespacedId.isBlank()) return true; // malformed: keep, no opinion
        int colon = namespacedId.indexOf(':');
        // With no colon, or a colon at position 0, there is no namespace to ask about, so the id
        // counts as loaded.
        if (colon <= 0) return true;
        String mod = namespacedId.substring(0, colon);
        if (mod.equals("minecraft") || mod.equals("cobblemon")) return true;
        try { return net.neoforged.fml.ModList.get().isLoaded(mod); }
        catch (Throwable t) { return true; }
    }

    // ================================================================== shelve / unshelve

    /**
     * Remove from this mon everything the running build rejects, place it on the shelf.
     * Returns how many individual parts were shelved.
     */
    public static int shelve(CompoundTag mon, Availability a) {
        CompoundTag shelf = shelfOf(mon, true);
        int n = 0;
        n += shelveMoveSet(mon, shelf, a);
        n += shelveBenchedMoves(mon, shelf, a);
        n += shelveMarks(mon, shelf, a);
        n += shelveFeatures(mon, shelf, a);
        // The mon key and the shelf key are the same string here. The first names the field on the
        // mon, the second its slot on the shelf.
        n += shelveSimpleId(mon, shelf, "CaughtBall", SHELVED_BALL, FALLBACK_BALL, a);
        n += shelveHeldItem(mon, shelf, a);
        n += shelveCosmeticItem(mon, shelf, a);
        n += shelveVersionedKeys(mon, shelf, a);
        // The shelf is created eagerly above. If nothing was shelved, it is taken off again, along
        // with PersistentData when this call opened it, so a mon with nothing unknown comes out
        // unchanged.
        if (shelfIsEmpty(shelf)) removeShelf(mon);
        return n;
    }

    /**
     * Put back on the mon whatever this build now understands, and take it off the shelf.
     * Returns how many individual parts came back.
     */
    public static int unshelve(CompoundTag mon, Availability a) {
        // Unlike shelve, this never creates a shelf; a mon without one is left as it is.
        CompoundTag shelf = shelfOf(mon, false);
        if (shelf == null) return 0;
        int n = 0;
        n += unshelveMoveSet(mon, shelf, a);
        n += unshelveBenchedMoves(mon, shelf, a);
        n += unshelveMarks(mon, shelf, a);
        n += unshelveFeatures(mon, shelf, a);
        n += unshelveSimpleId(mon, shelf, "CaughtBall", SHELVED_BALL, a);
        n += unshelveHeldItem(mon, shelf, a);
        n += unshelveCosmeticItem(mon, shelf, a);
        n += unshelveVersionedKeys(mon, shelf, a);
        if (shelfIsEmpty(shelf)) removeShelf(mon);
        return n;
    }

    /**
     * The ownership flag on its own does not count as something shelved.
     */
    public static boolean hasShelved(CompoundTag mon) {
        CompoundTag shelf = shelfOf(mon, false);
        return shelf != null && !shelfIsEmpty(shelf);
    }

    /** What is currently shelved, in readable form. */
    public static List<String> describeShelf(CompoundTag mon) {
        List<String> out = new ArrayList<>();
        CompoundTag shelf = shelfOf(mon, false);
        if (shelf == null) return out;
        describeList(out, shelf, SHELVED_MOVES, "move");
        describeList(out, shelf, SHELVED_BENCHED, "remembered move");
        describeList(out, shelf, SHELVED_MARKS, "ribbon/mark");
        describeList(out, shelf, SHELVED_FEATURES, "feature");
        if (shelf.contains(SHELVED_BALL)) out.add("ball " + shelf.getString(SHELVED_BALL));
        if (shelf.contains(SHELVED_HELD_ITEM)) out.add("held item");
        return out;
    }

    private static void describeList(List<String> out, CompoundTag shelf, String key, String what) {
        if (!shelf.contains(key)) return;
        // getList returns an empty list when the entries are not compounds, so such a key is not
        // reported.
        int size = shelf.getList(key, Tag.TAG_COMPOUND).size();
        if (size > 0) out.add(size + " " + what + (size == 1 ? "" : "s"));
    }

    // ================================================================== moves

    private static int shelveMoveSet(CompoundTag mon, CompoundTag shelf, Availability a) {
        Tag raw = mon.get("MoveSet");
        if (!(raw instanceof ListTag moves)) return 0;

        // New entries are appended to any moves shelved by an earlier call instead of replacing
        // them.
        ListTag shelved = shelf.contains(SHELVED_MOVES) ? shelf.getList(SHELVED_MOVES, Tag.TAG_COMPOUND) : new ListTag();
        int n = 0;
        // reversed: removing by index must not shift the entries we have not looked at yet
        for (int i = moves.size() - 1; i >= 0; i--) {
            CompoundTag m = moves.getCompound(i);
            String name = m.getString("MoveName");
            // Blank names are never shelved; they stay in the set as they are.
            if (name.isBlank() || a.hasMove(name)) continue;
            CompoundTag entry = m.copy();
            // Because the loop walks from the end, i is still the move's original position: only
            // higher indices have been removed so far.
            entry.putInt("Slot", i); // so we can put it back where it was
            shelved.add(entry);
            moves.remove(i);
            n++;
        }
        // When nothing was shelved, the shelf is left untouched, so no empty Moves list is
        // written.
        if (n == 0) return 0;
        shelf.put(SHELVED_MOVES, shelved);
        // never leave the MoveSet empty: put a placeholder move in and remember that we did,
        // so the restore can drop it again
        if (moves.isEmpty()) {
            CompoundTag placeholder = new CompoundTag();
            placeholder.putString("MoveName", FALLBACK_MOVE);
            placeholder.putInt("MovePP", 0);
            placeholder.putInt("RaisedPPStages", 0);
            moves.add(placeholder);
            // The flag records that the set holds only the placeholder. The restore clears the set
            // only when the flag is present.
            shelf.putBoolean("MoveSetWasEmptied", true);
        }
        return n;
    }

    private static int unshelveMoveSet(CompoundTag mon, CompoundTag shelf, Availability a) {
        if (!shelf.contains(SHELVED_MOVES)) return 0;
        ListTag shelved = shelf.getList(SHELVED_MOVES, Tag.TAG_COMPOUND);
        // A missing MoveSet becomes a new list, which the put at the end attaches to the mon.
        ListTag moves = mon.get("MoveSet") instanceof ListTag l ? l : new ListTag();
        // A moveset that was emptied holds only the placeholder: clear it before restoring, so the
        // real move replaces the filler instead of being added next to it.
        boolean padded = shelf.getBoolean("MoveSetWasEmptied");

        // only put a move back once this build understands it
        List<CompoundTag> restorable = new ArrayList<>();
        for (int i = 0; i < shelved.size(); i++) {
            CompoundTag m = shelved.getCompound(i);
            if (a.hasMove(m.getString("MoveName"))) restorable.add(m);
        }
        // This returns before touching the placeholder, so a padded set is not cleared while
        // nothing can come back yet.
        if (restorable.isEmpty()) return 0;
        // only now is it certain something really comes back, so the placeholder can go
        if (padded) { moves.clear(); shelf.remove("MoveSetWasEmptied"); }

        // lowest slot first, so inserting at the remembered positions restores the original order
        restorable.sort((x, y) -> Integer.compare(x.getInt("Slot"), y.getInt("Slot")));
        int n = 0;
        for (CompoundTag m : restorable) {
            // Moves that do not fit stay on the shelf, since an entry is only removed after it has
            // been inserted.
            if (moves.size() >= 4) break; // a moveset holds at most four moves
            CompoundTag restored = m.copy();
            // An entry without Slot is appended.
            int slot = restored.contains("Slot") ? restored.getInt("Slot") : moves.size();
            restored.remove("Slot");
            // A remembered slot beyond the current size becomes an append. Slot 3 in a two-move
            // set lands at index 2.
            int at = Math.max(0, Math.min(slot, moves.size()));
            moves.add(at, restored);
            // remove by content rather than by index — earlier removals shift the indices
            removeShelved(shelved, m);
            n++;
        }
        mon.put("MoveSet", moves);
        if (shelved.isEmpty()) shelf.remove(SHELVED_MOVES);
        else shelf.put(SHELVED_MOVES, shelved);
        return n;
    }

    /**
     * Remove the first entry of a shelf list that is equal in content to the given one.
     */
    private static void removeShelved(ListTag shelved, CompoundTag firstTarget) {
        for (int i = 0; i < shelved.size(); i++) {
            if (shelved.getCompound(i).equals(firstTarget)) { shelved.remove(i); return; }
        }
    }

    private static int shelveBenchedMoves(CompoundTag mon, CompoundTag shelf, Availability a) {
        Tag raw = mon.get("BenchedMoves");
        if (!(raw instanceof ListTag benched)) return 0;

        ListTag shelved = shelf.contains(SHELVED_BENCHED) ? shelf.getList(SHELVED_BENCHED, Tag.TAG_COMPOUND) : new ListTag();
        int n = 0;
        // Benched moves keep no position, so a restore appends them rather than putting them back
        // in order.
        for (int i = benched.size() - 1; i >= 0; i--) {
            CompoundTag m = benched.getCompound(i);
            String name = m.getString("MoveName");
            if (name.isBlank() || a.hasMove(name)) continue;
            shelved.add(m.copy());
            benched.remove(i);
            n++;
        }
        if (n > 0) shelf.put(SHELVED_BENCHED, shelved);
        return n;
    }

    private static int unshelveBenchedMoves(CompoundTag mon, CompoundTag shelf, Availability a) {
        if (!shelf.contains(SHELVED_BENCHED)) return 0;
        ListTag shelved = shelf.getList(SHELVED_BENCHED, Tag.TAG_COMPOUND);
        ListTag benched = mon.get("BenchedMoves") instanceof ListTag l ? l : new ListTag();

        int n = 0;
        for (int i = shelved.size() - 1; i >= 0; i--) {
            CompoundTag m = shelved.getCompound(i);
            if (!a.hasMove(m.getString("MoveName"))) continue;
            // only re-add if a move with this name is not already there
            if (!containsMoveNamed(benched, m.getString("MoveName"))) benched.add(m.copy());
            shelved.remove(i);
            n++;
        }
        mon.put("BenchedMoves", benched);
        if (shelved.isEmpty()) shelf.remove(SHELVED_BENCHED);
        else shelf.put(SHELVED_BENCHED, shelved);
        return n;
    }

    /**
     * Does this BenchedMoves list already hold a move with this name (ignoring case)?
     */
    private static boolean containsMoveNamed(ListTag onBench, String moveName) {
        for (int i = 0; i < onBench.size(); i++) {
            if (onBench.getCompound(i).getString("MoveName").equalsIgnoreCase(moveName)) return true;
        }
        return false;
    }

    // ================================================================== marks

    private static int shelveMarks(CompoundTag mon, CompoundTag shelf, Availability a) {
        int n = 0;
        n += shelveMarkList(mon, shelf, "Marks", SHELVED_MARKS, a);
        n += shelveMarkList(mon, shelf, "PotentialMarks", SHELVED_POTENTIAL_MARKS, a);

        // the active mark is a single slot, not a list
        String active = mon.getString("ActiveMark");
        if (!active.isBlank() && !a.hasMark(active)) {
            shelf.putString(SHELVED_ACTIVE_MARK, active);
            mon.remove("ActiveMark"); // remove, never blank
            n++;
        }
        return n;
    }

    private static int shelveMarkList(CompoundTag mon, CompoundTag shelf, String key, String shelfKey, Availability a) {
        Tag raw = mon.get(key);
        if (!(raw instanceof ListTag marks)) return 0;

        ListTag shelved = shelf.contains(shelfKey) ? shelf.getList(shelfKey, Tag.TAG_COMPOUND) : new ListTag();
        int n = 0;
        for (int i = marks.size() - 1; i >= 0; i--) {
            // An entry that is not a string reads as blank and is skipped, so it stays in the
            // list.
            String id = marks.getString(i);
            if (id.isBlank() || a.hasMark(id)) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", id);
            // Index is the original position for the same reason as Slot in the move set: the loop
            // runs from the end.
            entry.putInt("Index", i);
            shelved.add(entry);
            marks.remove(i);
            n++;
        }
        if (n > 0) shelf.put(shelfKey, shelved);
        return n;
    }

    private static int unshelveMarks(CompoundTag mon, CompoundTag shelf, Availability a) {
        int n = 0;
        n += unshelveMarkList(mon, shelf, "Marks", SHELVED_MARKS, a);
        n += unshelveMarkList(mon, shelf, "PotentialMarks", SHELVED_POTENTIAL_MARKS, a);

        if (shelf.contains(SHELVED_ACTIVE_MARK)) {
            String active = shelf.getString(SHELVED_ACTIVE_MARK);
            // If the mon has gained another active mark since, the shelved one stays on the shelf
            // for a later call.
            if (a.hasMark(active) && mon.getString("ActiveMark").isBlank()) {
                mon.putString("ActiveMark", active);
                shelf.remove(SHELVED_ACTIVE_MARK);
                n++;
            }
        }
        return n;
    }

    private static int unshelveMarkList(CompoundTag mon, CompoundTag shelf, String key, String shelfKey, Availability a) {
        if (!shelf.contains(shelfKey)) return 0;
        ListTag shelved = shelf.getList(shelfKey, Tag.TAG_COMPOUND);
        ListTag marks = mon.get(key) instanceof ListTag l ? l : new ListTag();

        List<CompoundTag> restorable = new ArrayList<>();
        for (int i = 0; i < shelved.size(); i++) {
            CompoundTag e = shelved.getCompound(i);
            if (a.hasMark(e.getString("Id"))) restorable.add(e);
        }
        // lowest index first, for the same reason as the move set
        restorable.sort((x, y) -> Integer.compare(x.getInt("Index"), y.getInt("Index")));

        int n = 0;
        for (CompoundTag e : restorable) {
            String id = e.getString("Id");
            // insert at the remembered index (clamped) rather than append
            if (!containsString(marks, id)) {
                int at = Math.max(0, Math.min(e.getInt("Index"), marks.size()));
                marks.add(at, StringTag.valueOf(id));
            }
            removeShelvedById(shelved, id); // by content, for the same reason as the move set
            n++;
        }
        mon.put(key, marks);
        if (shelved.isEmpty()) shelf.remove(shelfKey);
        else shelf.put(shelfKey, shelved);
        return n;
    }

    /** See {@link #removeShelved} — same story for the ribbon list. */
    private static void removeShelvedById(ListTag shelved, String id) {
        for (int i = 0; i < shelved.size(); i++) {
            if (shelved.getCompound(i).getString("Id").equals(id)) { shelved.remove(i); return; }
        }
    }

    private static boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(value)) return true;
        }
        return false;
    }

    // ================================================================== features

    private static int shelveFeatures(CompoundTag mon, CompoundTag shelf, Availability a) {
        Tag raw = mon.get("Features");
        if (!(raw instanceof ListTag features)) return 0;

        ListTag shelved = shelf.contains(SHELVED_FEATURES) ? shelf.getList(SHELVED_FEATURES, Tag.TAG_COMPOUND) : new ListTag();
        int n = 0;
        for (int i = features.size() - 1; i >= 0; i--) {
            CompoundTag f = features.getCompound(i);
            String id = f.getString("cobblemon:feature_id");
            if (id.isBlank() || a.hasFeature(id)) continue;
            shelved.add(f.copy());
            features.remove(i);
            n++;
        }
        if (n > 0) shelf.put(SHELVED_FEATURES, shelved);
        return n;
    }

    private static int unshelveFeatures(CompoundTag mon, CompoundTag shelf, Availability a) {
        if (!shelf.contains(SHELVED_FEATURES)) return 0;
        ListTag shelved = shelf.getList(SHELVED_FEATURES, Tag.TAG_COMPOUND);
        ListTag features = mon.get("Features") instanceof ListTag l ? l : new ListTag();

        int n = 0;
        for (int i = shelved.size() - 1; i >= 0; i--) {
            CompoundTag f = shelved.getCompound(i);
            String id = f.getString("cobblemon:feature_id");
            if (!a.hasFeature(id)) continue;
            if (!containsFeature(features, id)) features.add(f.copy());
            shelved.remove(i);
            n++;
        }
        mon.put("Features", features);
        if (shelved.isEmpty()) shelf.remove(SHELVED_FEATURES);
        else shelf.put(SHELVED_FEATURES, shelved);
        return n;
    }

    private static boolean containsFeature(ListTag features, String id) {
        for (int i = 0; i < features.size(); i++) {
            if (features.getCompound(i).getString("cobblemon:feature_id").equals(id)) return true;
        }
        return false;
    }

    // ================================================================== single ids (ball)

    /**
     * A Pokemon always has a ball, so an unknown value is not blanked; it is replaced with the
     * fallback ball, remembering what it really was.
     */
    private static int shelveSimpleId(CompoundTag mon, CompoundTag shelf,
                                      String nbtKey, String shelfKey, String fallback, Availability a) {
        String id = mon.getString(nbtKey);
        // The ball id is judged by hasItem, so it counts as known whenever its owning mod is
        // loaded.
        if (id.isBlank() || a.hasItem(id)) return 0;
        shelf.putString(shelfKey, id);
        mon.putString(nbtKey, fallback);
        return 1;
    }

    private static int unshelveSimpleId(CompoundTag mon, CompoundTag shelf,
                                        String nbtKey, String shelfKey, Availability a) {
        if (!shelf.contains(shelfKey)) return 0;
        String id = shelf.getString(shelfKey);
        if (!a.hasItem(id)) return 0;
        // only restore if the mon still carries our fallback — if it was changed in the meantime,
        // that value is kept and the shelved one is dropped
        if (!mon.getString(nbtKey).equals(FALLBACK_BALL)) { shelf.remove(shelfKey); return 0; }
        mon.putString(nbtKey, id);
        shelf.remove(shelfKey);
        return 1;
    }

    // ================================================================== held item

    /**
     * Unlike the ball, a held item can be absent, so the unknown item is removed rather than
     * replaced.
     */
    private static int shelveHeldItem(CompoundTag mon, CompoundTag shelf, Availability a) {
        if (!mon.contains("HeldItem")) return 0;
        // If HeldItem is not a compound, getCompound yields an empty one, its id reads blank, and
        // nothing is shelved.
        CompoundTag stack = mon.getCompound("HeldItem");
        String id = stack.getString("id");
        if (id.isBlank() || a.hasItem(id)) return 0;
        shelf.put(SHELVED_HELD_ITEM, stack.copy());
        mon.remove("HeldItem"); // remove, never blank-in-place
        return 1;
    }

    private static int unshelveHeldItem(CompoundTag mon, CompoundTag shelf, Availability a) {
        if (!shelf.contains(SHELVED_HELD_ITEM)) return 0;
        CompoundTag stack = shelf.getCompound(SHELVED_HELD_ITEM);
        if (!a.hasItem(stack.getString("id"))) return 0;
        // never clobber a held item given in the meantime
        if (mon.contains("HeldItem") && !mon.getCompound("HeldItem").getString("id").isBlank()) return 0;
        mon.put("HeldItem", stack.copy());
        shelf.remove(SHELVED_HELD_ITEM);
        return 1;
    }

    // ================================================================== cosmetic item

    /**
     * Same shelf shape as the held item: the slot is removed, not blanked in place.
     */
    private static int shelveCosmeticItem(CompoundTag mon, CompoundTag shelf, Availability a) {
        // The type is checked here, so a cosmetic item that is not a compound is left alone.
        if (!mon.contains(SHELVED_COSMETIC_ITEM, Tag.TAG_COMPOUND)) return 0;
        CompoundTag stack = mon.getCompound(SHELVED_COSMETIC_ITEM);
        String id = stack.getString("id");
        if (id.isBlank() || a.hasItem(id)) return 0;
        shelf.put(SHELVED_COSMETIC_ITEM, stack.copy());
        mon.remove(SHELVED_COSMETIC_ITEM);
        return 1;
    }

    private static int unshelveCosmeticItem(CompoundTag mon, CompoundTag shelf, Availability a) {
        if (!shelf.contains(SHELVED_COSMETIC_ITEM)) return 0;
        CompoundTag stack = shelf.getCompound(SHELVED_COSMETIC_ITEM);
        if (!a.hasItem(stack.getString("id"))) return 0;
        // never clobber a cosmetic item given in the meantime
        if (mon.contains(SHELVED_COSMETIC_ITEM, Tag.TAG_COMPOUND) && !mon.getCompound(SHELVED_COSMETIC_ITEM).getString("id").isBlank()) return 0;
        mon.put(SHELVED_COSMETIC_ITEM, stack.copy());
        shelf.remove(SHELVED_COSMETIC_ITEM);
        return 1;
    }

    // ================================================================== storage

    /**
     * The shelf lives in the mon's {@code PersistentData} compound. With {@code create} false,
     * returns null when there is no shelf.
     */
    private static CompoundTag shelfOf(CompoundTag mon, boolean create) {
        CompoundTag persistent = mon.contains("PersistentData") ? mon.getCompound("PersistentData") : null;
        boolean createdPersistent = false;
        if (persistent == null) {
            if (!create) return null;
            persistent = new CompoundTag();
            mon.put("PersistentData", persistent);
            createdPersistent = true;
        }
        if (!persistent.contains(SHELF_KEY)) {
            if (!create) return null;
            CompoundTag shelf = new CompoundTag();
            // remember that we created PersistentData, so only then may we remove it again
            if (createdPersistent) shelf.putBoolean(CREATED_PERSISTENT, true);
            persistent.put(SHELF_KEY, shelf);
        }
        // This returns the compound held inside the mon, so the callers' writes land in the mon's
        // NBT.
        return persistent.getCompound(SHELF_KEY);
    }

    /** Empty means: nothing left but the ownership mark we put there ourselves. */
    private static boolean shelfIsEmpty(CompoundTag shelf) {
        // The ownership flag is bookkeeping rather than shelved content, so a shelf holding only
        // the flag counts as empty.
        for (String k : shelf.getAllKeys()) if (!k.equals(CREATED_PERSISTENT)) return false;
        return true;
    }

    /** Clean up after ourselves so a mon that was stash-free when it arrived stays stash-free. */
    private static void removeShelf(CompoundTag mon) {
        if (!mon.contains("PersistentData")) return;
        CompoundTag persistent = mon.getCompound("PersistentData");
        boolean owned = persistent.contains(SHELF_KEY)
                && persistent.getCompound(SHELF_KEY).getBoolean(CREATED_PERSISTENT);
        persistent.remove(SHELF_KEY);
        // only if we created the compound do we take it back — anything else in it must survive
        if (owned && persistent.isEmpty()) mon.remove("PersistentData");
    }

    // ================================================================== the one thing that still kills a mon

    /**
     * Why this mon cannot be placed here at all, or null if it can: the species is not
     * registered, or its form does not exist for that species.
     */
    public static String hardBlocker(CompoundTag mon, Species species) {
        String id = mon.getString("Species");

        // A null species is treated as the species id not being registered.
        if (species == null) return "species \"" + id + "\" is not registered here - "
                + "the mod that added it is missing or was renamed";

        String wanted = mon.getString("FormId");
        // A blank or "normal" form needs no check.
        if (wanted == null || wanted.isBlank() || wanted.equalsIgnoreCase("normal")) return null;
        // Aspects are matched against the lower-cased wanted form. Names and showdown ids are
        // compared ignoring case.
        String w = wanted.toLowerCase(java.util.Locale.ROOT);
        for (FormData f : species.getForms()) {
            if (f.getName().equalsIgnoreCase(wanted)
                    || f.formOnlyShowdownId().equalsIgnoreCase(wanted)
                    || f.getAspects().contains(w)) return null; // matched — nothing to refuse
        }
        // The standard form is also accepted by its name or showdown id.
        FormData std = species.getStandardForm();
        if (std != null && (std.getName().equalsIgnoreCase(wanted)
                || std.formOnlyShowdownId().equalsIgnoreCase(wanted))) return null;

        return "form \"" + wanted + "\" does not exist here - "
                + "regional and added forms cannot be moved into a save that lacks them";
    }
}
