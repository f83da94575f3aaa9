package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Detects a Game Boy-family save, enumerates its party and boxes (for the
 * picker screens), and converts a selected slot into a Cobblemon PC entry by
 * dispatching to the matching generation reader + converter.
 *
 * <p>{@link #detect} is parser-driven: it tries each generation's reader on
 * the save file. The save's size is gated up front, so anything past
 * {@link #MAX_GAME_BOY_SAVE_BYTES} is rejected before it is parsed.
 */
public final class LegacyTransferService {
    /**
     * Static helpers only; never instantiated.
     */
    private LegacyTransferService() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    public enum Generation { GEN1, GEN2 }

    public enum TakeResult {
        SUCCESS,
        /** The PC insert succeeded, but the slot could not be removed from the source file. */
        SUCCESS_SOURCE_UNCHANGED,
        SLOT_EMPTY,
        UNRECOGNIZED_SPECIES,
        PC_FULL,
        IO_ERROR,
        CONVERSION_FAILED
    }

    /**
     * Returns the generation if {@code savePath} parses as a legacy save with
     * at least one party entry, or {@code null} if it isn't a recognizable
     * legacy save file.
     */
    public static Generation detect(Path savePath) {
        // Anything bigger than a plausible GB save is not parsed at all.
        try {
            // A size that cannot be read also rejects the file, so no reader ever opens a path
            // that failed this gate.
            if (Files.size(savePath) > MAX_GAME_BOY_SAVE_BYTES) return null;
        } catch (IOException ignored) {
            return null;
        }
        try {
            List<Gen1SaveReader.Gen1Record> party = Gen1SaveReader.readParty(savePath);
            if (!party.isEmpty()) return Generation.GEN1;
        } catch (IOException ignored) {}
        try {
            List<Gen2SaveReader.Gen2Record> party = Gen2SaveReader.readParty(savePath);
            if (!party.isEmpty()) return Generation.GEN2;
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Upper bound a legacy GB save can plausibly be; anything larger isn't a
     * save at all.
     */
    private static final long MAX_GAME_BOY_SAVE_BYTES = 40 * 1024;

    // keyed on the save's identity (path + size + mtime), so an unchanged save
    // is only scanned once; the cache is bounded.
    private static final Map<String, Boolean> PRISM_CACHE = new RomCaches.Bounded<>(64);

    /**
     * Whether this Gen 2 save is a Pokémon Prism save.
     *
     * <p>A ROM named like the save beside it with a PM_PRISM cartridge title
     * decides it. Otherwise the save itself is scanned: any species index
     * past 251 proves Prism, as do two entries whose nickname matches the
     * Prism-specific name for their raw species index.
     */
    public static boolean isPrismSave(Path savePath) {
        // The key changes whenever the save is rewritten with a new size or mtime, which forces a
        // rescan. An unreadable path returns false without caching anything.
        String key;
        try {
            Path abs = savePath.toAbsolutePath().normalize();
            key = abs + "|" + Files.size(abs) + "|"
                    + Files.getLastModifiedTime(abs).toMillis();
        } catch (IOException e) {
            return false;
        }
        Boolean cached = PRISM_CACHE.get(key);
        if (cached != null) return cached;
        boolean result = detectPrism(savePath);
        // Both outcomes are cached, including a false caused by an unreadable save.
        PRISM_CACHE.put(key, result);
        return result;
    }

    private static boolean detectPrism(Path savePath) {
        // A matching ROM header settles it without parsing the save.
        if (romHeaderSaysPrism(savePath)) return true;
        try {
            List<Gen2SaveReader.Gen2Record> records = new ArrayList<>(
                    Gen2SaveReader.readParty(savePath));
            records.addAll(Gen2SaveReader.readBoxes(savePath));
            int prismNameHits = 0;
            for (Gen2SaveReader.Gen2Record r : records) {
                // The check runs before the nickname test, so a single out-of-range index is
                // enough.
                if (r.rawSpeciesIndex > 251) return true; // > Gen 2 table: Prism-only
                String prismName = PrismSpeciesTable.discriminatingNameForRaw(r.rawSpeciesIndex);
                if (prismName != null) {
                    // Two matching nicknames are required before the save
                    // counts as Prism.
                    if (prismName.equals(PrismSpeciesTable.normalizeName(r.nickname))
                            && ++prismNameHits >= 2) return true;
                }
            }
            return false;
        } catch (IOException e) {
            // A save that fails to parse counts as not Prism.
            return false;
        }
    }

    /** The Prism cartridge header at 0x134 spells the ROM's title
     *  PM_PRISM — read from a .gb/.gbc named like the save, in its folder. */
    private static boolean romHeaderSaysPrism(Path savePath) {
        Path folder = savePath.toAbsolutePath().getParent();
        if (folder == null || !Files.isDirectory(folder)) return false;
        String baseName = savePath.getFileName().toString();
        int dot = baseName.lastIndexOf('.');
        // The stem is taken only when the dot is past index 0, so "red.sav" gives "red" while
        // ".sav" is kept whole.
        String stem = dot > 0 ? baseName.substring(0, dot) : baseName;
        // Each listed casing is tried in order, and the first ROM with a Prism title wins.
        for (String ext : new String[] {".gbc", ".gb", ".GBC", ".GB"}) {
            Path exact = folder.resolve(stem + ext);
            if (!Files.isRegularFile(exact)) continue;
            if (hasPrismTitle(exact)) return true;
        }
        return false;
    }

    private static boolean hasPrismTitle(Path romPath) {
        byte[] title = new byte[8];
        try (RandomAccessFile raf = new RandomAccessFile(romPath.toFile(), "r")) {
            // A file too short to hold 8 bytes at 0x134 throws EOFException and is treated as not
            // Prism.
            raf.seek(0x134);
            raf.readFully(title);
        } catch (IOException e) {
            return false;
        }
        // All 8 bytes must match; no trailing padding is trimmed.
        return new String(title, StandardCharsets.US_ASCII).equals("PM_PRISM");
    }

    /* ────── Picker UI surface ────── */

    /** One row in the picker. {@code label} is human-readable
     *  ("Pikachu Lv25"); {@code transferable} is false when the species
     *  doesn't resolve to a Cobblemon id. {@code boxNumber} is 0 for party
     *  entries, 1+ for PC box entries; {@code nationalDex} is the icon dex,
     *  or -1 for none. */
    public record PartyEntry(int boxNumber, int slotNumber, String label, boolean transferable, int nationalDex) {}

    /** Gen2 raw species byte → the icon dex the picker should show. Prism
     *  saves and indices outside 1..251 show no sprite (-1). */
    private static int gen2IconDex(int rawSpeciesIndex, boolean isPrism) {
        // Raw indices of a Prism save are never used as icon dex numbers.
        if (isPrism) return -1;
        // In non-Prism saves the raw byte is used directly, e.g. 25 → 25, while 0 or 252 → -1.
        return (rawSpeciesIndex >= 1 && rawSpeciesIndex <= 251) ? rawSpeciesIndex : -1;
    }

    /** ROM beside a legacy save with the same stem, or null if there is
     *  none. */
    public static Path romBesideSave(Path savePath) {
        Path folder = savePath.toAbsolutePath().getParent();
        // The casings below are tried in the same order as in romBesideSave's Prism check.
        if (folder == null || !Files.isDirectory(folder)) return null;
        String baseName = savePath.getFileName().toString();
        int dot = baseName.lastIndexOf('.');
        String stem = dot > 0 ? baseName.substring(0, dot) : baseName;
        for (String ext : new String[] {".gbc", ".gb", ".GBC", ".GB"}) {
            Path exact = folder.resolve(stem + ext);
            if (Files.isRegularFile(exact)) return exact;
        }
        return null;
    }

    /** The picker's total page count: 1 party page plus one page per box. */
    public static int pageCount(Generation gen, Path savePath) {
        try {
            return 1 + (gen == Generation.GEN1 ? Gen1SaveReader.boxCount(savePath)
                                               : Gen2SaveReader.boxCount());
        } catch (IOException e) {
            // When the boxes can't be counted, the picker shows only the party page.
            return 1;
        }
    }

    /** Slots per box in this save, so the picker draws the grid to what's
     *  there. */
    public static int boxCapacity(Generation gen, Path savePath) {
        try {
            return gen == Generation.GEN1 ? Gen1SaveReader.boxCapacity(savePath)
                                          : Gen2SaveReader.boxCapacity();
        } catch (IOException e) {
            // Fallback grid width used when the save can't be read.
            return 20;
        }
    }

    /**
     * Gen 1 rows always carry icon dex -1. A read error returns an empty list, which the picker
     * cannot tell apart from an empty party.
     */
    public static List<PartyEntry> describeParty(Generation gen, Path savePath) {
        try {
            if (gen == Generation.GEN1) {
                return Gen1SaveReader.readParty(savePath).stream()
                    .map(r -> new PartyEntry(0, r.slotNumber, label(r.nickname, r.level), r.showdownId != null, -1))
                    .toList();
            } else {
                // The cached Prism check decides species resolution and icons for every row.
                boolean isPrism = isPrismSave(savePath);
                return Gen2SaveReader.readParty(savePath).stream()
                    .map(r -> new PartyEntry(0, r.slotNumber, label(r.nickname, r.level),
                        Gen1Gen2ToPokemonConverter.resolveGen2Species(r.rawSpeciesIndex, isPrism) != null,
                        gen2IconDex(r.rawSpeciesIndex, isPrism)))
                    .toList();
            }
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Every filled slot across every box of the save, with box numbers. */
    public static List<PartyEntry> describeBoxes(Generation gen, Path savePath) {
        try {
            if (gen == Generation.GEN1) {
                return Gen1SaveReader.readBoxes(savePath).stream()
                    .map(r -> new PartyEntry(r.boxNumber, r.slotNumber, label(r.nickname, r.level),
                        r.showdownId != null, -1))
                    .toList();
            } else {
                boolean isPrism = isPrismSave(savePath);
                return Gen2SaveReader.readBoxes(savePath).stream()
                    .map(r -> new PartyEntry(r.boxNumber, r.slotNumber, label(r.nickname, r.level),
                        Gen1Gen2ToPokemonConverter.resolveGen2Species(r.rawSpeciesIndex, isPrism) != null,
                        gen2IconDex(r.rawSpeciesIndex, isPrism)))
                    .toList();
            }
        } catch (IOException e) {
            return List.of();
        }
    }

    private static String label(String nickname, int level) {
        // A null or empty nickname shows as "?", e.g. "? Lv5".
        return (nickname == null || nickname.isEmpty() ? "?" : nickname) + " Lv" + level;
    }

    /**
     * Converts the selected slot and inserts it into the player's PC. Party
     * conversions leave the source file untouched; PC-box conversions remove
     * the slot from the save after the insert. A failed removal reports
     * {@link TakeResult#SUCCESS_SOURCE_UNCHANGED}.
     */
    public static TakeResult take(Generation gen, Path savePath, int slot, ServerPlayer player) {
        // Box 0 addresses the party.
        return take(gen, savePath, 0, slot, player);
    }

    public static TakeResult take(Generation gen, Path savePath, int boxNumber, int slot, ServerPlayer player) {
        Pokemon pokemon;
        try {
            if (gen == Generation.GEN1) {
                Gen1SaveReader.Gen1Record target = null;
                // Only records whose box and slot both match count, so party records must carry
                // box 0 to be found.
                for (Gen1SaveReader.Gen1Record r : boxNumber == 0
                        ? Gen1SaveReader.readParty(savePath) : Gen1SaveReader.readBoxes(savePath)) {
                    if (r.boxNumber == boxNumber && r.slotNumber == slot) { target = r; break; }
                }
                if (target == null) return TakeResult.SLOT_EMPTY;
                pokemon = Gen1Gen2ToPokemonConverter.convertGen1(target, player);
            } else {
                Gen2SaveReader.Gen2Record target = null;
                for (Gen2SaveReader.Gen2Record r : boxNumber == 0
                        ? Gen2SaveReader.readParty(savePath) : Gen2SaveReader.readBoxes(savePath)) {
                    if (r.boxNumber == boxNumber && r.slotNumber == slot) { target = r; break; }
                }
                if (target == null) return TakeResult.SLOT_EMPTY;
                pokemon = Gen1Gen2ToPokemonConverter.convertGen2(target, player, isPrismSave(savePath));
            }
        } catch (IOException e) {
            LOGGER.warn("[transfershit] legacy take could not read {}", savePath, e);
            return TakeResult.IO_ERROR;
        } catch (Throwable t) {
            // Any failure while converting is reported as a failed take
            // instead of propagating to the caller.
            LOGGER.error("[transfershit] legacy conversion failed: gen={} box={} slot={} path={}",
                    gen, boxNumber, slot, savePath, t);
            return TakeResult.CONVERSION_FAILED;
        }
        // A null from the converter means the species did not resolve.
        if (pokemon == null) return TakeResult.UNRECOGNIZED_SPECIES;
        boolean placed;
        try {
            PCStore pc = Cobblemon.INSTANCE
                    .getStorage().getPC(player);
            // A false return means no free PC slot, and nothing has been removed from the save
            // yet.
            placed = pc.add(pokemon);
        } catch (Throwable t) {
            LOGGER.error("[transfershit] legacy PC insert failed: gen={} box={} slot={}", gen, boxNumber, slot, t);
            return TakeResult.CONVERSION_FAILED;
        }
        if (!placed) return TakeResult.PC_FULL;
        // The removal runs only after a successful insert. Party slots are never removed. When a
        // removal fails, the Pokémon exists both in the PC and in the save.
        if (boxNumber > 0) {
            Gen12BoxWriter.Result removal = Gen12BoxWriter.removeBoxSlot(savePath, gen, boxNumber, slot);
            if (removal != Gen12BoxWriter.Result.SUCCESS) {
                LOGGER.warn("[transfershit] transferred box {} slot {} but could not remove it from {}: {}",
                        boxNumber, slot, savePath, removal);
                return TakeResult.SUCCESS_SOURCE_UNCHANGED;
            }
        }
        return TakeResult.SUCCESS;
    }

}
