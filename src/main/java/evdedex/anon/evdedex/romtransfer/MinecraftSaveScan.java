/*
 * Scans each world folder under a saves directory, except one named folder, and reads its
 * Cobblemon PC and party store files as compressed NBT. Every non-empty slot becomes a
 * ForeignPokemon, and each world's findings, together with any error text, become a ForeignSave.
 * Worlds are then ordered by how many of their Pokemon have no hard blocker. Hard blockers come
 * from PokemonShelf using the species looked up in Cobblemon's registry. A separate check lists
 * ball, item, mark and feature ids from namespaces whose mod is not loaded.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.neoforged.fml.ModList;

/**
 * Reads Cobblemon Pokemon store files from other worlds' save folders so they can
 * be browsed while this world keeps running.
 *
 * <p>This is a read-only NBT walk with plain {@code java.nio}; it never touches
 * Cobblemon's storage manager, which is bound to THIS world.</p>
 */
public final class MinecraftSaveScan {

    private MinecraftSaveScan() {}

    /**
     * Where a Pokemon sits (world, store file, owner uuid taken from the file name, party or box
     * and slot), the fields read from its NBT, and the compound itself for later use.
     */
    public record ForeignPokemon(
            String worldName,
            Path storeFile,
            String playerUuid,
            boolean party,
            int boxNumber,
            int slotNumber,
            String speciesId,
            String formId,
            int level,
            String nickname,
            List<String> blockers,
            CompoundTag tag) {

        /** Transferable when no hard blocker applies. */
        public boolean transferable() {
            // blockersFor yields at most one entry, so this is true exactly when PokemonShelf
            // reported no hard blocker.
            return this.blockers.isEmpty();
        }

        public String label() {
            // A blank nickname falls back to the species id with its namespace cut off and its
            // first letter raised, e.g. "cobblemon:pikachu" shows as "Pikachu".
            String name = this.nickname != null && !this.nickname.isBlank()
                    ? this.nickname
                    : displayName(this.speciesId);
            // The form is appended unless it is blank or "normal" in any case, e.g. species
            // "vulpix", level 12, form "alola" gives "Vulpix  Lv.12 (alola)".
            return name + "  Lv." + this.level
                    + (this.formId != null && !this.formId.isBlank() && !this.formId.equalsIgnoreCase("normal")
                            ? " (" + this.formId + ")" : "");
        }
    }

    /**
     * problem is null when reading worked, boxCount is at least 1, and pcStoreFile is the first PC
     * store file met, or null if there was none.
     */
    public record ForeignSave(String worldName, Path worldDir, List<ForeignPokemon> pokemon, String problem,
            int boxCount, Path pcStoreFile) {
        public long transferableCount() {
            // Recounted on every call, including once per comparison while sorting.
            return this.pokemon.stream().filter(ForeignPokemon::transferable).count();
        }
    }

    private static final int PC_BOXES = 30;
    /**
     * Slot loops stop at these counts, so Slot30 in a box or Slot6 in a party is never read.
     */
    private static final int BOX_SLOTS = 30;
    private static final int PARTY_SLOTS = 6;

    /**
     * @param savesDir the game's {@code saves/} folder
     * @param excludeWorld a world folder to skip (the one currently loaded)
     * @param onlyPlayer when set, only this player's store files are read
     */
    public static List<ForeignSave> scan(Path savesDir, String excludeWorld, UUID onlyPlayer) {
        List<ForeignSave> out = new ArrayList<>();
        // A missing folder gives an empty list rather than an error.
        if (savesDir == null || !Files.isDirectory(savesDir)) {
            return out;
        }
        try (DirectoryStream<Path> worlds = Files.newDirectoryStream(savesDir)) {
            for (Path world : worlds) {
                if (!Files.isDirectory(world)) {
                    continue;
                }
                String name = world.getFileName().toString();
                // Exact, case-sensitive match against the folder name.
                if (excludeWorld != null && name.equals(excludeWorld)) {
                    continue;
                }
                // readWorld always returns an entry, so worlds with nothing to show are still
                // listed, carrying a problem text.
                out.add(readWorld(world, name, onlyPlayer));
            }
        } catch (IOException ignored) {
            // An unreadable saves folder returns whatever was listed so far, unsorted.
            return out;
        }
        // Descending by transferable count. List.sort is stable, so ties keep directory order.
        out.sort((a, b) -> Long.compare(b.transferableCount(), a.transferableCount()));
        return out;
    }

    /**
     * boxCount and pcFile are one-element arrays so that collect can update them. An exception
     * from the PC pass skips the party pass but keeps every Pokemon already found.
     */
    private static ForeignSave readWorld(Path world, String name, UUID onlyPlayer) {
        List<ForeignPokemon> found = new ArrayList<>();
        String problem = null;
        int[] boxCount = {0};
        Path[] pcFile = {null};
        try {
            collect(world.resolve("pokemon/pcstore"), world, name, false, found, onlyPlayer, boxCount, pcFile);
            collect(world.resolve("pokemon/playerpartystore"), world, name, true, found, onlyPlayer, boxCount,
                    pcFile);
        } catch (Exception e) {
            // For example "AccessDeniedException: <path>"; the world is still returned with its
            // partial list.
            problem = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        // A world with a PC file but no Pokemon gets no problem, because pcFile is set.
        if (problem == null && found.isEmpty() && pcFile[0] == null) {
            problem = "No Cobblemon storage in this save.";
        }
        return new ForeignSave(name, world, found, problem, Math.max(1, boxCount[0]), pcFile[0]);
    }

    private static void collect(Path storeRoot, Path world, String worldName, boolean party,
            List<ForeignPokemon> out, UUID onlyPlayer, int[] boxCount, Path[] pcFile) throws IOException {
        if (!Files.isDirectory(storeRoot)) {
            return;
        }
        // pcstore / playerpartystore hold one <player-uuid>.dat per owner.
        try (Stream<Path> files = Files.walk(storeRoot, 2)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".dat"))::iterator) {
                // The file name minus ".dat" is compared case-insensitively with the requested
                // player.
                String uuid = file.getFileName().toString().replace(".dat", "");
                if (onlyPlayer != null && !uuid.equalsIgnoreCase(onlyPlayer.toString())) {
                    continue;
                }
                CompoundTag root;
                try {
                    // A file that fails to read is skipped quietly, while a failure of the walk
                    // itself reaches readWorld.
                    root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                } catch (Exception unreadable) {
                    continue;
                }
                if (party) {
                    // Party slots sit directly on the root, so box 0 is only a placeholder.
                    readSlots(root, worldName, file, uuid, true, 0, PARTY_SLOTS, out);
                } else {
                    // The box count comes from the data - see MinecraftSaveTransfer.
                    int boxes = MinecraftSaveTransfer.boxCount(root);
                    // Keeps the largest count over all owners' files, and this can exceed 30 when
                    // the data holds more boxes.
                    boxCount[0] = Math.max(boxCount[0], boxes);
                    if (pcFile[0] == null) {
                        pcFile[0] = file;
                    }
                    for (int box = 0; box < boxes; box++) {
                        if (!root.contains("Box" + box)) {
                            continue;
                        }
                        // Box tags that are missing are skipped, so numbering gaps are allowed.
                        readSlots(root.getCompound("Box" + box), worldName, file, uuid, false, box, BOX_SLOTS, out);
                    }
                }
            }
        }
    }

    private static void readSlots(CompoundTag container, String worldName, Path file, String uuid, boolean party,
            int boxNumber, int slotCount, List<ForeignPokemon> out) {
        for (int slot = 0; slot < slotCount; slot++) {
            if (!container.contains("Slot" + slot)) {
                continue;
            }
            CompoundTag mon = container.getCompound("Slot" + slot);
            // A present but empty compound counts as a free slot.
            if (mon.isEmpty()) {
                continue;
            }
            out.add(describe(mon, worldName, file, uuid, party, boxNumber, slot));
        }
    }

    private static ForeignPokemon describe(CompoundTag mon, String worldName, Path file, String uuid, boolean party,
            int boxNumber, int slot) {
        // Missing keys read as "" or 0 through CompoundTag's getters.
        String species = mon.getString("Species");
        return new ForeignPokemon(worldName, file, uuid, party, boxNumber, slot, species,
                mon.getString("FormId"), mon.getInt("Level"), mon.getString("Nickname"),
                blockersFor(mon), mon);
    }

    /**
     * Hard blockers only - cases where the data cannot be transferred. Used both
     * for the listing and for the transfer veto.
     */
    public static List<String> blockersFor(CompoundTag mon) {
        List<String> blockers = new ArrayList<>();
        // The species may be null when it cannot be resolved, and it is passed on as is.
        String hard = PokemonShelf.hardBlocker(mon, MinecraftSaveScan.resolve(mon.getString("Species")));
        if (hard != null) {
            blockers.add(hard);
        }
        return blockers;
    }

    /**
     * Warnings for ball, held item, mark and feature ids whose namespace belongs
     * to a mod that is not installed here.
     */
    public static List<String> shelvedWarningsFor(CompoundTag mon) {
        // These are warnings only and never enter blockers or block a transfer.
        List<String> warnings = new ArrayList<>();
        checkId(warnings, mon.getString("CaughtBall"), "ball");
        if (mon.contains("HeldItem")) {
            checkId(warnings, mon.getCompound("HeldItem").getString("id"), "held item");
        }
        checkId(warnings, mon.getString("ActiveMark"), "mark");
        checkFeatures(warnings, mon);
        return warnings;
    }

    /** Whether any form of the species carries the given form id as an aspect. */
    private static boolean aspectMatches(Species species, String formId) {
        // The form id is lowercased with Locale.ROOT, then matched exactly against each form's
        // aspects.
        String wanted = formId.toLowerCase(Locale.ROOT);
        return species.getForms().stream().anyMatch(f -> f.getAspects().contains(wanted));
    }

    private static void checkFeatures(List<String> blockers, CompoundTag mon) {
        // Features are stored as a list; each namespaced feature id is checked.
        if (!mon.contains("Features")) {
            return;
        }
        Tag raw = mon.get("Features");
        // A Features tag that is not a list is ignored.
        if (raw instanceof ListTag features) {
            for (int i = 0; i < features.size(); i++) {
                CompoundTag feature = features.getCompound(i);
                String id = feature.getString("cobblemon:feature_id");
                // Only namespaced ids are checked. Entries that are not compounds read as empty
                // and so give "".
                if (id != null && !id.isBlank() && id.contains(":")) {
                    checkId(blockers, id, "feature");
                }
            }
        }
    }

    private static void checkId(List<String> blockers, String id, String what) {
        if (id == null || id.isBlank()) {
            return;
        }
        int colon = id.indexOf(':');
        // No colon, or a leading colon such as ":ball", means there is no namespace, so the id is
        // skipped.
        if (colon <= 0) {
            return;
        }
        String namespace = id.substring(0, colon);
        if (namespace.equals("minecraft") || namespace.equals("cobblemon")) {
            return;
        }
        // The namespace is taken as a mod id, e.g. "othermod:great_ball" needs a loaded mod
        // "othermod".
        if (!ModList.get().isLoaded(namespace)) {
            blockers.add(what + " \"" + id + "\" needs \"" + namespace + "\", which is not installed here");
        }
    }

    private static Species resolve(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) {
            return null;
        }
        try {
            // Only the text after the first colon is kept.
            String bare = speciesId.contains(":") ? speciesId.substring(speciesId.indexOf(':') + 1) : speciesId;
            Species byName = PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT));
            if (byName != null) {
                return byName;
            }
            // Retry without underscores ("mime_jr" vs "mimejr").
            return PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT).replace("_", ""));
        } catch (Throwable registryUnavailable) {
            return null;
        }
    }

    private static String displayName(String speciesId) {
        // A null id, or one that is empty after stripping its namespace, displays as "?".
        String bare = speciesId == null ? "?" : speciesId;
        if (bare.contains(":")) {
            bare = bare.substring(bare.indexOf(':') + 1);
        }
        return bare.isEmpty() ? "?" : Character.toUpperCase(bare.charAt(0)) + bare.substring(1);
    }
}
