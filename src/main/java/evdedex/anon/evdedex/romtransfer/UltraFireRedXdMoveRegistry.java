/*
 * Maps an UltraFireRedXD move number from 1 to 354 to a normalised move id by reading the ROM file
 * once per path and caching the whole table. idForRaw checks the range and the file, then read
 * loads the bytes, find locates the table start, and each slot is decoded, lowercased, stripped to
 * letters and digits, and passed through ALIASES.
 */
package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads UltraFireRedXD move names from the ROM's move-name table, found by
 * locating "Pound", "Karate Chop" and "Double Slap" in a row, and caches them
 * per ROM path.
 */
public final class UltraFireRedXdMoveRegistry {
    /**
     * Each name slot is 13 bytes, so move n starts at base + (n - 1) * 13; move 3 sits at base +
     * 26.
     */
    private static final int ENTRY_SIZE = 13;
    private static final int MOVE_COUNT = 354;
    private static final byte[] POUND = { (byte) 0xCA, (byte) 0xE3, (byte) 0xE9,
            (byte) 0xE2, (byte) 0xD8, (byte) 0xFF };
    /**
     * Keyed by absolute, normalised path so two spellings of one file share an entry; a failed or
     * unmatched read stores an empty map, so later calls for that path return null without
     * rereading.
     */
    private static final Map<Path, Map<Integer, String>> CACHE = new HashMap<>();

    /**
     * Applied after normalising, turning the ROM's spelling into the id the lookup uses; names
     * with no entry pass through unchanged.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("vicegrip", "visegrip"), Map.entry("tailhwip", "tailwhip"),
            Map.entry("grrowl", "growl"), Map.entry("rawr", "roar"),
            Map.entry("strongth", "strength"), Map.entry("leechsneed", "leechseed"),
            Map.entry("hijumpkick", "highjumpkick"), Map.entry("slepp", "rest"),
            Map.entry("conversion", "conversion2"), Map.entry("xtremespeed", "extremespeed"),
            Map.entry("smellingsalt", "smellingsalts"), Map.entry("sandattack", "sandattack"));

    private UltraFireRedXdMoveRegistry() {}

    public static String idForRaw(Path romPath, int raw) {
        if (raw < 1 || raw > MOVE_COUNT || romPath == null || !Files.isRegularFile(romPath)) return null;
        return CACHE.computeIfAbsent(romPath.toAbsolutePath().normalize(),
                UltraFireRedXdMoveRegistry::read).get(raw);
    }

    private static Map<Integer, String> read(Path path) {
        Map<Integer, String> result = new HashMap<>();
        try {
            byte[] rom = Files.readAllBytes(path);
            int base = find(rom);
            if (base < 0) return Map.of();
            for (int raw = 1; raw <= MOVE_COUNT; raw++) {
                String id = normalize(RadicalRedSaveReader.decodeGen3Text(
                        rom, base + (raw - 1) * ENTRY_SIZE, ENTRY_SIZE));
                // Blank slots are left out, so idForRaw returns null for them.
                if (!id.isEmpty()) result.put(raw, ALIASES.getOrDefault(id, id));
            }
        } catch (Exception ignored) {}
        return Map.copyOf(result);
    }

    private static int find(byte[] rom) {
        // Last start at which a full 354-entry table still fits in the array, which also keeps the
        // POUND check and the next two slots in bounds.
        int last = rom.length - (MOVE_COUNT * ENTRY_SIZE);
        outer:
        for (int i = 0; i <= last; i++) {
            for (int j = 0; j < POUND.length; j++) {
                if (rom[i + j] != POUND[j]) continue outer;
            }
            String second = normalize(RadicalRedSaveReader.decodeGen3Text(rom, i + ENTRY_SIZE, ENTRY_SIZE));
            String third = normalize(RadicalRedSaveReader.decodeGen3Text(rom, i + (ENTRY_SIZE * 2), ENTRY_SIZE));
            // Checking the next two slots as well rules out a stray copy of the first pattern
            // elsewhere in the ROM.
            if (second.equals("karatechop") && third.equals("doubleslap")) return i;
        }
        return -1;
    }

    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
