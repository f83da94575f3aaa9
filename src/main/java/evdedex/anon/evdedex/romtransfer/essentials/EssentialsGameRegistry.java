/*
 * Maps raw numeric species and move indices from three Essentials-based games to normalized
 * identifiers. It uses tables read from bundled text resources when the class initializes.
 * species() picks the game's table and, when the form index lands on a non-blank form name, adds
 * that name and a hyphenated aspect; formInstalled() then checks the form against Cobblemon's
 * species registry. A read or parse failure stops a loader but keeps the entries read before it.
 */
package evdedex.anon.evdedex.romtransfer.essentials;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import evdedex.anon.evdedex.romtransfer.ContentNames;
import evdedex.anon.evdedex.romtransfer.RomFormResolver;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;

/** Species and move tables for Essentials-based games, loaded from bundled resources. */
public final class EssentialsGameRegistry {
    /**
     * speciesId is normalized, formName is the trimmed table text, and aspect is null exactly when
     * formName is null.
     */
    public record SpeciesSelection(String speciesId, String formName, String aspect) {}
    /**
     * forms is indexed by the save's form number, and a blank slot means the base form.
     */
    private record Entry(String id, String[] forms) {}
    /**
     * Loaded at class initialization; a missing resource leaves the table empty instead of failing
     * the class.
     */
    private static final Map<Integer, Entry> INFINITY = loadSpecies("infinity_species.txt");
    private static final Map<Integer, Entry> XENOVERSE = loadSpecies("xenoverse_species.txt");
    private static final Map<Integer, Entry> INSURGENCE = loadInsurgence();
    private static final Map<Integer, String> INFINITY_MOVES = loadMoves("infinity_moves.txt");
    private static final Map<Integer, String> XENOVERSE_MOVES = loadMoves("xenoverse_moves.txt");
    private static final Map<Integer, String> INSURGENCE_MOVES = loadMoves("insurgence_moves.txt");
    private EssentialsGameRegistry() {}

    /**
     * Returns null for an unknown raw number, or for a game without a table. With forms ["",
     * "Alola"], form 1 gives formName "Alola" and aspect "alola", while form 0, a negative form or
     * an out-of-range form gives no form.
     */
    public static SpeciesSelection species(RomPokemonRecord.SourceGame game, int raw, int form) {
        var e = table(game).get(raw);
        if (e == null) return null;
        String formName = form >= 0 && form < e.forms.length && !e.forms[form].isBlank() ? e.forms[form].trim() : null;
        // The aspect is the normalized name with underscores turned into hyphens, so "Mega X"
        // becomes "mega_x" and then "mega-x".
        return new SpeciesSelection(norm(e.id), formName, formName == null ? null : norm(formName).replace('_', '-'));
    }

    /** True when there is no alternate form, or when Cobblemon can resolve the selected form. */
    public static boolean formInstalled(SpeciesSelection s) {
        if (s == null || s.formName() == null) return true; // base selection: no alternate form
        try {
            // Lookups that throw on an invalid identifier are caught below and count as not
            // installed.
            Species species = PokemonSpecies.getByName(s.speciesId());
            if (species == null) return false;
            return RomFormResolver.resolve(species, ContentNames.formName(species, s.formName()), null) != null;
        } catch (RuntimeException unavailable) { return false; }
    }
    public static String move(RomPokemonRecord.SourceGame game, int raw) { return moves(game).get(raw); }
    public static String speciesId(RomPokemonRecord.SourceGame game, int raw) { var e = table(game).get(raw); return e == null ? null : norm(e.id); }

    private static Map<Integer, Entry> table(RomPokemonRecord.SourceGame game) {
        // Any other game gets an empty map, so lookups for it return null.
        return game == RomPokemonRecord.SourceGame.INFINITY ? INFINITY : game == RomPokemonRecord.SourceGame.XENOVERSE ? XENOVERSE : game == RomPokemonRecord.SourceGame.INSURGENCE ? INSURGENCE : Map.of();
    }
    private static Map<Integer, String> moves(RomPokemonRecord.SourceGame game) {
        return game == RomPokemonRecord.SourceGame.INFINITY ? INFINITY_MOVES : game == RomPokemonRecord.SourceGame.XENOVERSE ? XENOVERSE_MOVES : game == RomPokemonRecord.SourceGame.INSURGENCE ? INSURGENCE_MOVES : Map.of();
    }
    private static Map<Integer, Entry> loadSpecies(String name) {
        Map<Integer, Entry> out = new HashMap<>();
        // Limit 3 keeps every comma after the second pipe in the form list, and limit -1 keeps
        // trailing empty forms so indices stay aligned. A line without a pipe is skipped, but a
        // non-numeric first field aborts the rest of the file.
        try (var reader = reader(name)) { String line; while ((line = reader.readLine()) != null) { var parts = line.split("\\|", 3); if (parts.length >= 2) out.put(Integer.parseInt(parts[0]), new Entry(parts[1], parts.length == 3 ? parts[2].split(",", -1) : new String[0])); } } catch (Exception ignored) {}
        return Map.copyOf(out);
    }
    private static Map<Integer, String> loadMoves(String name) {
        Map<Integer, String> out = new HashMap<>();
        // Move names are normalized once at load, unlike species ids, which are normalized on
        // lookup.
        try (var reader = reader(name)) { String line; while ((line = reader.readLine()) != null) { var parts = line.split("\\|", 2); if (parts.length == 2) out.put(Integer.parseInt(parts[0]), norm(parts[1])); } } catch (Exception ignored) {}
        return Map.copyOf(out);
    }
    private static Map<Integer, Entry> loadInsurgence() {
        Map<Integer, Entry> out = new HashMap<>();
        // Insurgence lines split only once, so any further pipes stay in the id, and entries carry
        // no forms.
        try (var reader = reader("insurgence_species.txt")) { String line; while ((line = reader.readLine()) != null) { var parts = line.split("\\|", 2); if (parts.length == 2) out.put(Integer.parseInt(parts[0]), new Entry(parts[1], new String[0])); } } catch (Exception ignored) {}
        return Map.copyOf(out);
    }
    private static BufferedReader reader(String name) {
        InputStream in = EssentialsGameRegistry.class.getResourceAsStream("/data/evdedex/romtransfer/" + name);
        // The thrown exception is caught by each loader, which yields an empty table.
        if (in == null) throw new IllegalStateException(name); return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    /**
     * Lower-cases first, maps gender symbols to letters and drops apostrophes and periods. "Mr.
     * Mime" becomes "mr_mime" and "Nidoran♀" becomes "nidoranf".
     */
    static String norm(String s) { return s.toLowerCase(Locale.ROOT).replace("♀", "f").replace("♂", "m").replace("'", "").replace(".", "").replace("-", "_").replace(" ", "_").replaceAll("[^a-z0-9_]", ""); }
}
