/*
 * Maps raw Unbound species indices to Cobblemon species ids and form aliases using two bundled
 * resources loaded once at class initialization: a text table of "index:name" lines and a JSON
 * object keyed by index. selection normalizes the table name to letters and digits, then applies
 * the index fixes, the Unown collapse and the name fixes. outOfBattleSlot combines the same two
 * maps with Cobblemon's species lookup and Gen89FormTable to redirect a battle-only form to its
 * formless base index. A failed load leaves a map empty or partial instead of throwing.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Maps Unbound species indices to Cobblemon species ids and forms, using the bundled
 * species and form tables. */
public final class UnboundSpeciesRegistry {
    /**
     * Static fields initialize in textual order, so the loaders must not call canonical:
     * INDEX_FIXES and NAME_FIXES are still null at that point.
     */
    private static final Map<Integer, String> NAMES = loadNames();
    private static final Map<Integer, String> FORMS = loadForms();

    private UnboundSpeciesRegistry() {}

    public static Selection selection(int raw) {
        String name = NAMES.get(raw);
        // An index missing from the table gives null rather than a guessed species.
        if (name == null) return null;
        String id = canonical(raw, normalize(name));
        String form = FORMS.get(raw);
        if (form == null) return new Selection(id, null, null);
        // The aspect is the normalized form alias, e.g. "Mega X" becomes "megax".
        return new Selection(id, form, normalize(form).replace('_', '-'));
    }

    private static Map<Integer, String> loadNames() {
        Map<Integer, String> map = new HashMap<>();
        try (InputStream in = resource("unbound_species.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Lines without a colon, or starting with one, are skipped; a repeated index keeps
                // the last line read.
                if (colon <= 0) continue;
                try {
                    map.put(Integer.parseInt(line.substring(0, colon)), line.substring(colon + 1).trim());
                } catch (NumberFormatException ignored) {}
            }
        } catch (Exception e) {
            // A missing or unreadable table leaves the map with whatever was read so far.
        }
        return Map.copyOf(map);
    }

    private static Map<Integer, String> loadForms() {
        Map<Integer, String> map = new HashMap<>();
        try (InputStream in = resource("unbound_species_forms.json");
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // One malformed entry ends the whole load through the catch below, keeping only
                // the entries read before it.
                map.put(Integer.parseInt(e.getKey()), e.getValue().getAsJsonObject().get("alias").getAsString());
            }
        } catch (Exception ignored) {}
        return Map.copyOf(map);
    }

    private static InputStream resource(String name) {
        InputStream in = UnboundSpeciesRegistry.class.getResourceAsStream("/data/evdedex/romtransfer/" + name);
        // A missing resource throws here, and both loaders catch it and return an empty map.
        if (in == null) throw new IllegalStateException(name);
        return in;
    }

    private static String normalize(String s) {
        // Example: "Nidoran♀" becomes "nidoranf", "Mr. Mime" becomes "mrmime" and "Farfetch'd"
        // becomes "farfetchd".
        return s.toLowerCase(Locale.ROOT).replace("\u2640", "f").replace("\u2642", "m")
                .replace("'", "").replace(".", "").replace("-", "").replace(" ", "").replace("_", "")
                .replaceAll("[^a-z0-9]", "");
    }

    // Species fixed by raw index, ahead of any name-based correction.
    private static final Map<Integer, String> INDEX_FIXES = Map.of(29, "nidoranf", 32, "nidoranm");

    // Turns a normalized table name into Cobblemon's species id.
    private static String canonical(int raw, String id) {
        String byIndex = INDEX_FIXES.get(raw);
        // Indices 29 and 32 get their ids from these fixed entries whatever their names normalize
        // to.
        if (byIndex != null) return byIndex;
        // Every name starting with "unown" maps to the single species id, whatever letter follows.
        if (id.startsWith("unown")) return "unown";
        // Example: "Corvsquire" normalizes to "corvsquire" and is corrected to "corvisquire";
        // names not listed pass through unchanged.
        return NAME_FIXES.getOrDefault(id, id);
    }

    // Table names that don't normalize to Cobblemon's species ids.
    private static final Map<String, String> NAME_FIXES = Map.ofEntries(
            Map.entry("flabb", "flabebe"), Map.entry("type", "typenull"),
            Map.entry("crabminble", "crabominable"), Map.entry("blacphalon", "blacephalon"),
            Map.entry("corvsquire", "corvisquire"), Map.entry("corvknight", "corviknight"),
            Map.entry("baraskewda", "barraskewda"), Map.entry("centskorch", "centiskorch"),
            Map.entry("poltegeist", "polteageist"), Map.entry("stonjorner", "stonjourner"),
            Map.entry("basculegon", "basculegion"));

    /** When {@code rawIndex} is a form reached only inside battle (Mega, Primal, Gigantamax, or
     * a form the form table marks battle-only), the lowest index of the same species without a
     * form; otherwise null. */
    public static Integer outOfBattleSlot(int rawIndex) {
        String form = FORMS.get(rawIndex);
        String species = NAMES.get(rawIndex);
        if (form == null || species == null) return null;
        String key = RomToPokemonConverter.formKey(form);
        // These form keys count as battle-only without checking the form table.
        boolean battleOnly = key.equals("mega") || key.equals("megax") || key.equals("megay") || key.equals("primal")
                || key.equals("gigantamax");
        if (!battleOnly) {
            // For other forms, the species' national dex number and form key are matched against
            // rows the form table marks BATTLE_ONLY.
            Selection sel = selection(rawIndex);
            Species parsed = sel == null ? null : PokemonSpecies.getByName(sel.speciesId());
            // An index whose species Cobblemon does not know can't be checked and is left as is.
            if (parsed == null) return null;
            for (Gen89FormTable.Row row : Gen89FormTable.rows()) {
                if (row.species() == parsed.getNationalPokedexNumber() && row.pkhexName() != null
                        && row.status() == Gen89FormTable.Status.BATTLE_ONLY
                        && RomToPokemonConverter.formKey(row.pkhexName()).equals(key)) battleOnly = true;
            }
        }
        if (!battleOnly) return null;
        // Lowest raw index sharing the name that has no form entry.
        Integer base = null;
        // The map's iteration order is unspecified, so the smallest key is tracked explicitly; the
        // result is null if every index with that name has a form.
        for (Map.Entry<Integer, String> e : NAMES.entrySet()) {
            if (e.getValue().equals(species) && !FORMS.containsKey(e.getKey())
                    && (base == null || e.getKey() < base)) base = e.getKey();
        }
        return base;
    }

    public record Selection(String speciesId, String formName, String aspect) {}
}
