/*
 * Decides whether an Infinity species id names a listed variant, and whether that variant can be
 * delivered or must be refused. The list is parsed once from a bundled pipe-separated resource
 * into a map keyed by a normalised id, and every lookup reads that cached map; any game other than
 * INFINITY gets null from lookup. available asks Cobblemon's species registry and RomFormResolver
 * whether the entry's named form exists in this install.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class InfinityVariantRegistry {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PATH = "/data/evdedex/romtransfer/infinity_variants.txt";
    private static Map<String, Entry> entries;

    public record Entry(String types, String wouldBecome, String formName, String aspect) {
        public boolean hasForm() {
            // An entry names a form only when both the form name and the aspect are non-empty;
            // otherwise available reports false and a listed species is refused.
            return formName != null && !formName.isEmpty() && aspect != null && !aspect.isEmpty();
        }
    }

    private InfinityVariantRegistry() {}

    /**
     * Synchronized so concurrent first calls parse once; whatever map is built is cached and
     * reused, whether it is empty because the resource is missing or partly filled because reading
     * failed midway.
     */
    private static synchronized Map<String, Entry> load() {
        if (entries != null) {
            return entries;
        }
        Map<String, Entry> parsed = new HashMap<>();
        try (InputStream in = InfinityVariantRegistry.class.getResourceAsStream(PATH)) {
            if (in == null) {
                LOGGER.warn("[transfershit] {} missing - Infinity variants will not be refused", PATH);
                entries = parsed;
                return entries;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    // The -1 limit keeps trailing empty fields, so "ID|a|b||" gives five parts
                    // with an empty form and aspect; lines with fewer than three parts are
                    // skipped, and a repeated id keeps its last line.
                    String[] parts = line.split("\\|", -1);
                    if (parts.length < 3) {
                        continue;
                    }
                    parsed.put(normalise(parts[0]), new Entry(parts[1], parts[2],
                            parts.length > 3 ? parts[3] : null,
                            parts.length > 4 ? parts[4] : null));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[transfershit] could not read {}", PATH, e);
        }
        entries = parsed;
        return entries;
    }

    private static String normalise(String id) {
        // Uppercases and drops every non-alphanumeric character, so "Vulpix_1" and "vulpix-1" both
        // become "VULPIX1"; null becomes the empty string.
        return id == null ? "" : id.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    public static Entry lookup(RomPokemonRecord.SourceGame game, String speciesId) {
        if (game != RomPokemonRecord.SourceGame.INFINITY) {
            return null;
        }
        return load().get(normalise(speciesId));
    }

    /**
     * Check whether this species will be refused on transfer.
     *   - false: the species is not on the list, or it can be delivered as its form.
     *   - true:  the species is on the list and its form is not available.
     */
    public static boolean mustRefuse(RomPokemonRecord.SourceGame game, String speciesId) {
        Entry entry = lookup(game, speciesId);
        // A listed entry whose form cannot be delivered, including one that names no form, is
        // refused.
        return entry != null && !available(entry, speciesId);
    }

    /** Whether this install can, right now, deliver {@code entry} as the form it names. */
    public static boolean available(Entry entry, String speciesId) {
        if (entry == null || !entry.hasForm()) {
            return false;
        }
        try {
            // "Vulpix_1" becomes "VULPIX1", then "vulpix", the name given to the species registry.
            String base = normalise(speciesId).toLowerCase(Locale.ROOT)
                    .replaceAll("[0-9]+$", "");
            Species species = PokemonSpecies.getByName(base);
            return species != null
                    && RomFormResolver.resolve(species, entry.formName(),
                            entry.aspect()) != null;
        } catch (Throwable registryUnavailable) {
            // Any failure reaching the registry or resolver counts as unavailable, which makes
            // mustRefuse refuse a listed species.
            return false;
        }
    }


    public static boolean isPlainDigitSlot(RomPokemonRecord.SourceGame game, String speciesId) {
        // Matches a normalised id ending in a letter followed by exactly one digit that the list
        // does not hold: "PIKACHU1" qualifies, "PIKACHU12" does not.
        return game == RomPokemonRecord.SourceGame.INFINITY
                && speciesId != null
                && normalise(speciesId).matches(".*[A-Z][0-9]$")
                && lookup(game, speciesId) == null;
    }

    /** How many Infinity variants the list holds. */
    public static int size() {
        return load().size();
    }
}
