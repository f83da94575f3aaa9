/*
 * Scans a ROM image for a table of 8-byte entries whose last four bytes point at encoded names,
 * and answers name lookups by the entry's position in that table. nameFor goes through tableFor,
 * which reads and scans each ROM once per normalized absolute path and caches the result, null
 * included, in a shared map. locate keeps the qualifying run with the most names starting with
 * "ROUTE" and builds an index-to-name map from it. decode turns the game's text bytes into a
 * string through CHARMAP, rejecting any byte it cannot map.
 */
package evdedex.anon.evdedex.romtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Resolves Gen III map-section ids to location display names by locating
 * the ROM's location name table structurally, with no per-game offset. */
public final class Gen3LocationNames {
    /**
     * Entry layout: four small bytes, then a little-endian 4-byte pointer at offset 4.
     */
    private static final int ENTRY_BYTES = 8;
    /**
     * A run needs at least this many consecutive entries to be a candidate.
     */
    private static final int MIN_RUN = 60;
    /**
     * Caps how far one run is counted; scanning then resumes after the capped run.
     */
    private static final int MAX_ENTRIES = 400;
    /**
     * Each of the four leading bytes must be at most this value, which keeps arbitrary data from
     * passing as an entry.
     */
    private static final int MAX_COORD = 40;
    /**
     * Even the best run is rejected unless at least this many of its names start with "ROUTE".
     */
    private static final int MIN_ROUTES = 8;
    /**
     * Values may be null for ROMs that were unreadable or had no table, so lookups must test
     * containsKey, not a null get.
     */
    private static final Map<String, Map<Integer, String>> CACHE = RomCaches.oldestOut(32);

    private Gen3LocationNames() {}

    /**
     * The id is the entry's position in the winning run, so id 0 is its first entry; negative ids,
     * missing tables and absent or empty names all give null.
     */
    public static String nameFor(Path romPath, int mapSecId) {
        if (romPath == null || mapSecId < 0) {
            return null;
        }
        Map<Integer, String> table = tableFor(romPath);
        if (table == null) {
            return null;
        }
        String name = table.get(mapSecId);
        return (name == null || name.isEmpty()) ? null : name;
    }

    /**
     * Synchronized so each key is read and scanned at most once, and normalizing the path makes
     * different spellings of one file share a cache entry.
     */
    private static synchronized Map<Integer, String> tableFor(Path romPath) {
        String key = romPath.toAbsolutePath().normalize().toString();
        if (CACHE.containsKey(key)) {
            return CACHE.get(key);
        }
        Map<Integer, String> table = null;
        try {
            table = locate(Files.readAllBytes(romPath));
        } catch (IOException ignored) {
            // Unreadable ROM: cache the null result so repeated lookups do
            // not retry the read.
        }
        CACHE.put(key, table);
        return table;
    }

    /**
     * Tries only 4-aligned start offsets, and a run ending at `at` resumes the scan at at + 4 so
     * no start inside an accepted run is retried; for example, a 70-entry run with 12 route names
     * beats an earlier 65-entry run with 9.
     */
    private static Map<Integer, String> locate(byte[] rom) {
        int bestBase = -1;
        int bestRoutes = 0;
        int bestRun = 0;
        int off = 0;
        while (off + ENTRY_BYTES <= rom.length) {
            if (!isStructuralEntry(rom, off)) {
                off += 4;
                continue;
            }
            int run = 0;
            int routes = 0;
            int at = off;
            while (at + ENTRY_BYTES <= rom.length
                    && isStructuralEntry(rom, at)
                    && run < MAX_ENTRIES) {
                // The low 25 bits of the pointer are used directly as a file offset.
                String name = decode(rom, u32(rom, at + 4) & 0x01ffffff);
                if (name != null && name.regionMatches(true, 0, "ROUTE", 0, 5)) {
                    routes++;
                }
                at += ENTRY_BYTES;
                run++;
            }
            // A strict comparison, so on equal route counts the earlier run is kept.
            if (run >= MIN_RUN && routes > bestRoutes) {
                bestBase = off;
                bestRoutes = routes;
                bestRun = run;
            }
            off = at + 4;
        }
        if (bestBase < 0 || bestRoutes < MIN_ROUTES) {
            return null;
        }
        Map<Integer, String> out = new HashMap<>();
        // Entries whose names fail to decode or are empty leave gaps in the map, and nameFor
        // returns null for those ids.
        for (int i = 0; i < bestRun; i++) {
            int entry = bestBase + i * ENTRY_BYTES;
            String name = decode(rom, u32(rom, entry + 4) & 0x01ffffff);
            if (name != null && !name.isEmpty()) {
                out.put(i, name);
            }
        }
        return out.isEmpty() ? null : Map.copyOf(out);
    }

    /**
     * Rejects an entry unless all four leading bytes are at most MAX_COORD, the pointer's top byte
     * is 0x08, and its masked target is nonzero with target + 2 inside the ROM.
     */
    private static boolean isStructuralEntry(byte[] rom, int off) {
        if (off + ENTRY_BYTES > rom.length) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if ((rom[off + i] & 0xff) > MAX_COORD) {
                return false;
            }
        }
        int ptr = u32(rom, off + 4);
        if ((ptr >>> 24) != 0x08) {
            return false;
        }
        int target = ptr & 0x01ffffff;
        return target > 0 && target + 2 < rom.length;
    }

    /**
     * Reads at most 32 bytes and stops at 0xff; any byte missing from CHARMAP makes the whole
     * result null, which is what filters random data out of the route count.
     */
    private static String decode(byte[] rom, int off) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32 && off + i < rom.length; i++) {
            int c = rom[off + i] & 0xff;
            if (c == 0xff) {
                break;
            }
            if (c == 0xfc) {
                // The extra increment plus the loop's own skips the parameter byte.
                i++; // control code: skip its one parameter byte
                continue;
            }
            if (c == 0xfe) {
                sb.append(' ');
                continue;
            }
            Character ch = CHARMAP.get(c);
            if (ch == null) {
                return null;
            }
            sb.append(ch);
        }
        // Trimming removes spaces produced by 0x00 or 0xfe at either end, so a name of only such
        // bytes becomes empty.
        return sb.toString().trim();
    }

    private static final Map<Integer, Character> CHARMAP = new HashMap<>();

    static {
        for (int i = 0; i <= 9; i++) CHARMAP.put(0xa1 + i, Character.forDigit(i, 10));
        for (int i = 0; i <= 25; i++) CHARMAP.put(0xbb + i, (char) ('A' + i));
        for (int i = 0; i <= 25; i++) CHARMAP.put(0xd5 + i, (char) ('a' + i));
        CHARMAP.put(0x00, ' ');
        CHARMAP.put(0xab, '!');
        CHARMAP.put(0xac, '?');
        CHARMAP.put(0xad, '.');
        CHARMAP.put(0xae, '-');
        CHARMAP.put(0xb0, '.'); // ellipsis, mapped to a single char
        CHARMAP.put(0xb8, ',');
        CHARMAP.put(0xb4, '\'');
        CHARMAP.put(0xb5, '♂');
        CHARMAP.put(0xb6, '♀');
    }

    /**
     * Little-endian; the result can be negative as an int, which is why the top-byte test uses an
     * unsigned shift.
     */
    private static int u32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
                | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }
}
