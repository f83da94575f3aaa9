package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Moves a Pokemon between a foreign world's store file and the LOCAL player's PC.
 *
 * <p>The foreign side is read and written as raw NBT, never loaded through
 * Cobblemon's storage for the other world.</p>
 * <ul>
 *   <li><b>Pull</b> inserts into the local PC first, then removes the Pokemon from
 *       the source store; a failed write takes it back out of the local PC.</li>
 *   <li><b>Push</b> writes the copy to the other world first, then removes the
 *       original from the local PC. A failed write leaves the local PC untouched;
 *       a failed removal undoes the write.</li>
 * </ul>
 */
public final class MinecraftSaveTransfer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int PC_BOXES = 30;
    private static final int BOX_SLOTS = 30;
    private static final int PARTY_SLOTS = 6;
    // Minimum box count reported for any store.
    private static final int PC_BOXES_DEFAULT_FLOOR = 1;

    /**
     * IO_ERROR also covers a missing store file and a failed undo after a push.
     */
    public enum Result {
        SUCCESS,
        /** The Pokemon cannot be moved (see {@link MinecraftSaveScan#blockersFor}),
            will not load, or is already owned. */
        INCOMPATIBLE,
        /** The requested slot held nothing. */
        SLOT_EMPTY,
        /** No room in the destination PC / no empty slot in the foreign file. */
        DESTINATION_FULL,
        /** The file is not one of THIS player's stores. */
        NOT_YOUR_STORE,
        /** The file belongs to the world currently running. */
        WORLD_IN_USE,
        IO_ERROR,
        /** The import policy refused (not native to this world). */
        IMPORT_REFUSED,
    }

    private MinecraftSaveTransfer() {}

    /**
     * Copy one foreign Pokemon into this player's PC, then remove it from the file.
     *
     * <p>Every refusal - an empty slot, a blocked Pokemon, one that will not load,
     * a full PC - happens before the source file is written.</p>
     */
    public static Result pull(ServerPlayer player, Path storeFile, boolean party, int box, int slot) {
        return pull(player, storeFile, party, box, slot, -1, -1);
    }

    /**
     * As the five-arg pull, but asks for a chosen local PC box and slot.
     */
    public static Result pull(ServerPlayer player, Path storeFile, boolean party, int box, int slot,
            int destBox, int destSlot) {
        // The gate runs before the file is read, so a wrong owner or a running world is refused
        // without any disk access.
        Result guard = guard(player, storeFile);
        if (guard != null) {
            return guard;
        }
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(storeFile, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not read foreign store {}", storeFile, e);
            return Result.IO_ERROR;
        }

        // For a party store the box argument is ignored; a missing box compound reports
        // SLOT_EMPTY.
        CompoundTag container = containerOf(root, party, box);
        String key = "Slot" + slot;
        if (container == null || !container.contains(key)) {
            return Result.SLOT_EMPTY;
        }
        CompoundTag mon = container.getCompound(key);
        if (mon.isEmpty()) {
            return Result.SLOT_EMPTY;
        }
        // Hard blockers veto the pull before anything is touched.
        List<String> blockers = MinecraftSaveScan.blockersFor(mon);
        if (!blockers.isEmpty()) {
            LOGGER.info("[transfershit] refusing cross-save pull: {}", String.join("; ", blockers));
            return Result.INCOMPATIBLE;
        }

        // Refuse what the import policy rejects, then load a scratch copy so the
        // source file stays untouched until the load is known to work.
        if (ImportPolicy.check(mon, player.getServer()) == ImportPolicy.Verdict.IMPORT_REFUSED) {
            LOGGER.info("[transfershit] refusing cross-save pull: not native to this world");
            return Result.IMPORT_REFUSED;
        }
        // unshelve runs before shelve, and both act only on this copy, so root still holds the
        // Pokemon as read.
        CompoundTag arriving = mon.copy();
        int restored = PokemonShelf.unshelve(arriving, PokemonShelf.live());
        int shelved = PokemonShelf.shelve(arriving, PokemonShelf.live());
        if (shelved > 0 || restored > 0) {
            LOGGER.info("[transfershit] cross-save pull: {} shelved, {} restored", shelved, restored);
        }
        Pokemon pokemon;
        try {
            pokemon = SafePokemonLoad.load(player.registryAccess(), arriving);
        } catch (Throwable malformed) {
            LOGGER.error("[transfershit] foreign Pokemon would not load", malformed);
            return Result.INCOMPATIBLE;
        }
        // A UUID this player already holds is refused, so a pull cannot create a second Pokemon
        // with the same id.
        if (SaveTransferNetworking.alreadyOwned(player, pokemon.getUuid())) {
            LOGGER.info("[transfershit] refusing cross-save pull: this player already has UUID {}",
                    pokemon.getUuid());
            return Result.INCOMPATIBLE;
        }

        // The Pokemon loads - now commit, and only now touch the source file.
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        // -1 for destBox and destSlot asks for no particular spot. A refusal here returns before
        // the file is written.
        if (!SaveTransferNetworking.placeInPc(pc, pokemon, destBox, destSlot)) {
            return Result.DESTINATION_FULL;
        }

        // The write that mutates the file. A failed write takes the Pokemon back out
        // of the local PC.
        container.remove(key);
        try {
            writeStore(storeFile, root);
        } catch (IOException e) {
            pc.remove(pokemon);
            LOGGER.error("[transfershit] could not write foreign store, rolled back", e);
            return Result.IO_ERROR;
        }
        return Result.SUCCESS;
    }

    /**
     * Copy one of THIS player's PC Pokemon into a foreign store, then remove it
     * from the local PC.
     */
    public static Result push(ServerPlayer player, Path storeFile, Pokemon pokemon) {
        return push(player, storeFile, pokemon, -1, -1);
    }

    /**
     * As the three-arg push, but seats into a chosen foreign box and slot when
     * they are free, else the first empty slot in the file.
     */
    public static Result push(ServerPlayer player, Path storeFile, Pokemon pokemon, int destBox, int destSlot) {
        Result guard = guard(player, storeFile);
        if (guard != null) {
            return guard;
        }
        // Checked after the gate, so a foreign or in-use store reports that result even when
        // pokemon is null.
        if (pokemon == null) {
            return Result.SLOT_EMPTY;
        }
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(storeFile, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            return Result.IO_ERROR;
        }

        // Find a free PC slot in the FOREIGN file.
        CompoundTag targetBox = null;
        String targetKey = null;
        // The requested spot is used only when that Box compound exists and the slot is free;
        // otherwise the search below takes the first free slot in box order.
        if (destBox >= 0 && destSlot >= 0 && destSlot < BOX_SLOTS && root.contains("Box" + destBox)) {
            CompoundTag wanted = root.getCompound("Box" + destBox);
            if (!wanted.contains("Slot" + destSlot)) {
                targetBox = wanted;
                targetKey = "Slot" + destSlot;
            }
        }
        for (int b = 0; b < boxCount(root) && targetKey == null; b++) {
            CompoundTag boxTag = root.contains("Box" + b) ? root.getCompound("Box" + b) : null;
            // Boxes without a compound are skipped, so a store with no Box keys is always
            // DESTINATION_FULL.
            if (boxTag == null) {
                continue;
            }
            for (int s = 0; s < BOX_SLOTS; s++) {
                if (!boxTag.contains("Slot" + s)) {
                    targetBox = boxTag;
                    targetKey = "Slot" + s;
                    break;
                }
            }
        }
        if (targetKey == null) {
            return Result.DESTINATION_FULL;
        }

        CompoundTag leaving = pokemon.saveToNBT(player.registryAccess(), new CompoundTag());
        // Carry over the persistent data it already has here, then stamp the running
        // world as this Pokemon's home into it.
        CompoundTag shelfSource = existingShelfFor(player, pokemon);
        if (shelfSource != null) {
            leaving.put("PersistentData", shelfSource);
        }
        WorldIdentity.stampHome(leaving, WorldIdentity.ofRunning(player.getServer()));
        // Only root in memory changes here; nothing reaches disk until the write below.
        targetBox.put(targetKey, leaving);

        // Write the copy to the OTHER world FIRST. A failure here leaves the
        // local PC untouched.
        try {
            writeStore(storeFile, root);
        } catch (IOException e) {
            LOGGER.error("[transfershit] could not write foreign store; this player's PC untouched", e);
            return Result.IO_ERROR;
        }
        // Only once the copy is written is the original removed.
        if (!Cobblemon.INSTANCE.getStorage().getPC(player).remove(pokemon)) {
            // The removal failed: undo the write so the store file does not hold a
            // second copy of this Pokemon.
            LOGGER.error("[transfershit] destination write succeeded but the Pokemon would not leave this player's PC; removing the copy that was just written to {}", storeFile);
            // The undo rewrites the file without the copy; writeStore makes one more backup each
            // time it runs.
            targetBox.remove(targetKey);
            try {
                writeStore(storeFile, root);
            } catch (IOException e) {
                LOGGER.error("[transfershit] could not undo the destination write - {} now holds a SECOND copy of this Pokemon and must be repaired by hand", storeFile, e);
            }
            return Result.IO_ERROR;
        }
        return Result.SUCCESS;
    }

    /**
     * The common gate: the file must exist and be named for THIS player, and must
     * not be inside the world currently running.
     */
    private static Result guard(ServerPlayer player, Path storeFile) {
        // A missing file is an IO_ERROR before the owner is checked.
        if (storeFile == null || !Files.isRegularFile(storeFile)) {
            return Result.IO_ERROR;
        }
        // Only the file name is checked, not the folder it sits in.
        String fileName = storeFile.getFileName().toString().replace(".dat", "");
        if (!fileName.equalsIgnoreCase(player.getUUID().toString())) {
            return Result.NOT_YOUR_STORE;
        }
        if (isLoadedWorld(player, storeFile)) {
            return Result.WORLD_IN_USE;
        }
        return null;
    }

    /** Is {@code storeFile} inside the world that is running right now? */
    private static boolean isLoadedWorld(ServerPlayer player, Path storeFile) {
        try {
            Path loaded = player.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized so relative forms and ".." compare
            // correctly; Path.startsWith compares whole name parts, so "world2" is not inside
            // "world".
            return storeFile.toAbsolutePath().normalize().startsWith(loaded);
        } catch (Throwable unknown) {
            // If we cannot tell, refuse: a false WORLD_IN_USE costs a retry, a false
            // negative writes over a store Cobblemon is caching.
            return true;
        }
    }

    /** How many boxes a foreign store holds: the larger of its BoxCount key and
     *  its highest Box key, and at least one. */
    public static int boxCount(CompoundTag root) {
        // BoxCount 2 with keys Box0 and Box4 gives max(2, 5) = 5. "BoxCount" itself fails the
        // number parse and is ignored.
        int fromKey = root.contains("BoxCount") ? root.getInt("BoxCount") : 0;
        // A store that declares fewer boxes than it physically holds still has all
        // of its Box keys counted.
        int highest = 0;
        for (String key : root.getAllKeys()) {
            if (key.startsWith("Box") && key.length() > 3) {
                try {
                    highest = Math.max(highest, Integer.parseInt(key.substring(3)) + 1);
                } catch (NumberFormatException ignored) {
                    // Not a box key.
                }
            }
        }
        return Math.max(PC_BOXES_DEFAULT_FLOOR, Math.max(fromKey, highest));
    }

    /** The NBT compound that holds the slots for a box, or the root for a party
     *  store ({@code party} true), which keeps its slots at the root. */
    private static CompoundTag containerOf(CompoundTag root, boolean party, int box) {
        if (party) {
            return root;
        }
        // A missing box returns null, which pull reports as SLOT_EMPTY.
        return root.contains("Box" + box) ? root.getCompound("Box" + box) : null;
    }

    /** Back the store up, then rewrite it whole. */
    private static void writeStore(Path storeFile, CompoundTag root) throws IOException {
        // The timestamp keeps earlier backups; REPLACE_EXISTING covers two writes in the same
        // millisecond, such as a push and its undo.
        Path backup = storeFile.resolveSibling(storeFile.getFileName() + ".presavetransfer." + System.currentTimeMillis() + ".bak");
        // If the backup copy throws, the store is not rewritten.
        Files.copy(storeFile, backup, StandardCopyOption.REPLACE_EXISTING);
        NbtIo.writeCompressed(root, storeFile);
    }

    /** The persistent data the Pokemon being pushed already carries here, or null. */
    private static CompoundTag existingShelfFor(ServerPlayer player, Pokemon pokemon) {
        try {
            // Any failure gives null, and push then keeps the PersistentData from its own save.
            CompoundTag saved = pokemon.saveToNBT(player.registryAccess(), new CompoundTag());
            return saved.contains("PersistentData")
                    ? saved.getCompound("PersistentData") : null;
        } catch (Throwable unavailable) {
            return null;
        }
    }
}
