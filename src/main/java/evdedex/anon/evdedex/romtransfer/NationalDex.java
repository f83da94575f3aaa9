package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * National Dex number &rarr; species resolution.
 *
 * <p>Species names come from the bundled {@value #PATH} table (one {@code number|name} row per line,
 * {@code #} starts a comment line). {@link #byNumber} tries the table name with
 * {@link PokemonSpecies#getByName} first and only falls back to
 * {@link PokemonSpecies#getByPokedexNumber} when the table has no name for the number or the name
 * does not resolve.
 */
public final class NationalDex {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String PATH = "/data/evdedex/romtransfer/national_dex_names.txt";

    /** Lazily-filled dex -> species name; {@code null} until first use. */
    private static Map<Integer, String> names;
    /** Set-view of {@link #names}' values for cheap membership tests; filled on first use. */
    private static Set<String> idSet;

    private NationalDex() { /* utility */ }

    /**
     * Parse the bundled resource on first use. Tolerant of a missing/empty file: every lookup then
     * falls through to the dex-number fallback.
     */
    private static synchronized Map<Integer, String> table() {
        // Synchronized, so the first caller parses and every later caller gets the same map. A
        // missing or unreadable file still stores a map, possibly empty, so the file is never read
        // again.
        if (names != null) return names;
        Map<Integer, String> m = new HashMap<>();
        try (InputStream in = NationalDex.class.getResourceAsStream(PATH)) {
            if (in == null) {
                LOGGER.warn("[transfershit] {} missing - dex lookups fall back to getByPokedexNumber", PATH);
            } else {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        int bar = line.indexOf('|');
                        // A bar at index 0 or no bar at all skips the row. For example, "7|abc"
                        // maps 7 to "abc", and the name keeps everything after the first bar.
                        if (bar <= 0) continue;
                        try {
                            // A repeated number keeps the name from the later row.
                            m.put(Integer.parseInt(line.substring(0, bar)), line.substring(bar + 1));
                        } catch (NumberFormatException ignored) {
                            // malformed row: skipped
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[transfershit] could not read {}", PATH, e);
        }
        names = m;
        return names;
    }

    /**
     * Whether a species id, lower-cased, is one of the names in the bundled table.
     */
    public static synchronized boolean isNationalDexSpecies(String id) {
        if (id == null || id.isEmpty()) return false;
        // Built once from the table. The query is lower-cased but table names are compared as
        // stored, so a table name with upper-case letters never matches.
        if (idSet == null) idSet = new HashSet<>(table().values());
        return idSet.contains(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Resolve a National Dex number ({@code 1..1025}) to a registered species, or {@code null}. The
     * table name &rarr; {@link PokemonSpecies#getByName} is tried first, then
     * {@link PokemonSpecies#getByPokedexNumber}.
     */
    public static Species byNumber(int natDex) {
        // Numbers outside 1..1025 return null before the table or registry is touched.
        if (natDex < 1 || natDex > 1025) return null;
        String name = table().get(natDex);
        if (name != null) {
            try {
                Species s = PokemonSpecies.getByName(name);
                if (s != null) return s;
            } catch (RuntimeException ignored) {
                // fall through to the dex-number path
            }
        }
        try {
            // Exceptions from the registry are swallowed, so this method never throws from either
            // lookup.
            return PokemonSpecies.getByPokedexNumber(natDex, "cobblemon");
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
