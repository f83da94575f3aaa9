package evdedex.anon.evdedex.romtransfer.essentials;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;

import net.neoforged.fml.ModList;

/**
 * Decides whether a decoded Essentials-engine Pokemon can be transferred, and to which
 * species id.
 *  - Fusions are always refused.
 *  - MISSINGNO and non-positive indices are refused.
 *  - Insurgence-original and Insurgence Delta species need Gravelmon to be loaded.
 *  - Infinity and Xenoverse species and forms resolve through {@link EssentialsGameRegistry}.
 *  - Everything else resolves by species name.
 */
public final class EssentialsSpeciesRules {

    /** Last normal national-dex species in Insurgence's table. */
    public static final int LAST_NATIONAL_DEX_INDEX = 721;
    /** Index of "MISSINGNO", which is never transferred. */
    public static final int MISSINGNO_INDEX = 722;
    /** First Insurgence-original species. */
    public static final int FIRST_INSURGENCE_ORIGINAL_INDEX = 723;
    /** First Insurgence Delta species. */
    public static final int FIRST_DELTA_INDEX = 727;

    /** Outcome of running the rules against one decoded Pokemon. */
    public record Verdict(String speciesId, int nationalDex, String refusalReason) {
        public boolean transferable() {
            return refusalReason == null;
        }

        static Verdict allow(String speciesId, int nationalDex) {
            return new Verdict(speciesId, nationalDex, null);
        }

        static Verdict refuse(String reason) {
            // A refusal carries no id and dex -1; transferable() looks only at the reason.
            return new Verdict(null, -1, reason);
        }
    }

    private EssentialsSpeciesRules() {}

    /**
     * @param mon          a parsed Pokemon
     * @param speciesNames species names indexed by species index, or null if absent
     */
    public static Verdict evaluate(EssentialsSaveReader.EssentialsPokemon mon,
                                   List<String> speciesNames) {
        // The game defaults to Insurgence, so the Gravelmon and dex rules apply.
        return evaluate(mon, speciesNames, RomPokemonRecord.SourceGame.INSURGENCE);
    }

    public static Verdict evaluate(EssentialsSaveReader.EssentialsPokemon mon,
                                   List<String> speciesNames,
                                   RomPokemonRecord.SourceGame game) {
        if (mon.fused()) {
            //Name both head and body when the table resolves them, otherwise fall back to their numbers.
            String body = nameForDex(speciesNames, mon.bodyDex());
            String head = nameForDex(speciesNames, mon.headDex());
            // Numbers are shown only when both halves have positive dex numbers; otherwise the
            // message names neither half.
            String halves = (body != null && head != null)
                    ? " of " + body + " (body) and " + head + " (head)"
                    : (mon.bodyDex() > 0 && mon.headDex() > 0)
                    ? " of #" + mon.bodyDex() + " (body) and #" + mon.headDex() + " (head)"
                    : "";
            return Verdict.refuse("Fusions cannot be transferred. This is a fusion" + halves
                    + ", and Cobblemon has no single species that honestly represents it.");
        }
        //Pokemon that carry their species as a symbol already know their species id.
        if (mon.speciesSymbol() != null) {
            // Symbol-carrying Pokemon skip the index rules entirely and report no national dex.
            String id = mon.baseSpeciesId();
            return id == null || id.isEmpty()
                    ? Verdict.refuse("This Pokemon has no readable species.")
                    : Verdict.allow(id, -1);
        }
        int index = mon.speciesIndex();
        // MISSINGNO (722) and indices of zero or less are refused for every source game, not only
        // Insurgence.
        if (index <= 0 || index == MISSINGNO_INDEX) {
            return Verdict.refuse("This save slot does not hold a real species (index "
                    + index + ").");
        }
        //Insurgence Delta and Insurgence-original species are only reachable through Gravelmon.
        if (game == RomPokemonRecord.SourceGame.INSURGENCE && index >= FIRST_DELTA_INDEX) {
            if (!ModList.get().isLoaded("gravelmon")) {
                return Verdict.refuse("This Insurgence Delta species requires Gravelmon to be installed and active.");
            }
            //A Delta branch with its own id that differs from the game registry's id wins.
            String branchSpecies = InsurgenceDeltaRegistry.speciesIdFor(index);
            // A branch id equal to the registry id falls through to the table-name lookup below.
            if (branchSpecies != null && !branchSpecies.equals(EssentialsGameRegistry.speciesId(game, index))) {
                return Verdict.allow(branchSpecies, -1);
            }
            //Otherwise use the table name, falling back to the registry id.
            String base = nameAt(speciesNames, index);
            String id = base == null ? EssentialsGameRegistry.speciesId(game, index) : normalizeName(base);
            return id == null
                    ? Verdict.refuse("Delta species index " + index + " has no verified identity.")
                    : Verdict.allow(id, -1);
        }
        // This check must stay after the Delta one. Only indices 723 to 726 reach it, because 727
        // and above already returned above.
        if (game == RomPokemonRecord.SourceGame.INSURGENCE && index >= FIRST_INSURGENCE_ORIGINAL_INDEX) {
            if (!ModList.get().isLoaded("gravelmon")) {
                return Verdict.refuse("This Insurgence-exclusive species requires Gravelmon to be installed and active.");
            }
            String name = nameAt(speciesNames, index);
            String id = name == null ? EssentialsGameRegistry.speciesId(game, index) : normalizeName(name);
            return id == null
                    ? Verdict.refuse("Insurgence-original species index " + index + " has no verified identity.")
                    : Verdict.allow(id, -1);
        }
        //Infinity and Xenoverse resolve species and form through their bundled tables.
        if (game == RomPokemonRecord.SourceGame.INFINITY || game == RomPokemonRecord.SourceGame.XENOVERSE) {
            EssentialsGameRegistry.SpeciesSelection selected =
                    EssentialsGameRegistry.species(game, index, mon.form());
            if (selected == null) {
                return Verdict.refuse("Species index " + index
                        + " is not present in the bundled " + game + " table.");
            }
            String form = selected.formName();
            //Unown transfers as its base species regardless of form.
            if ("unown".equals(selected.speciesId())) {
                return Verdict.allow(selected.speciesId(), -1);
            }
            //A "!"-prefixed form name marks a form specific to the source game.
            if (form != null && form.startsWith("!")) {
                return Verdict.refuse("INCOMPATIBLE FORM: this is " + game
                        + "'s own " + (form.length() > 1 ? form.substring(1) + " " : "")
                        + "form of " + selected.speciesId()
                        + ", which Cobblemon and the installed content mods don't have. "
                        + "It stays in the save.");
            }
            // Forms starting with "~" or "vivillon-wings-" skip the installed check and are
            // allowed.
            if (form != null && !form.startsWith("~")
                    && !form.startsWith("vivillon-wings-")
                    && !EssentialsGameRegistry.formInstalled(selected)) {
                return Verdict.refuse("INCOMPATIBLE FORM: " + selected.speciesId()
                        + "'s " + form + " form isn't installed. It stays in the save.");
            }
            return Verdict.allow(selected.speciesId(), -1);
        }
        String name = nameAt(speciesNames, index);
        // Only Insurgence indices are reported as national dex numbers; other games report -1.
        int dex = game == RomPokemonRecord.SourceGame.INSURGENCE ? index : -1;
        return Verdict.allow(idFor(index, name), dex);
    }

    /**
     * Species id for a national dex number and table name. A few species have fixed ids;
     * the rest are the normalized name, or null without a name.
     */
    static String idFor(int nationalDex, String name) {
        // Fixed ids apply even when the table has no name, so these four species always resolve.
        return switch (nationalDex) {
            case 29 -> "nidoranf";
            case 32 -> "nidoranm";
            case 83 -> "farfetchd";
            // Normalizing "Mr. Mime" gives "mrmime", so this id cannot come from the name.
            case 122 -> "mr_mime";
            default -> name == null ? null : normalizeName(name);
        };
    }

    /**
     * For example, "Farfetch'd" becomes "farfetchd" and "Nidoran♀" becomes "nidoranf". Accented
     * letters lose their accents, so "Flabébé" becomes "flabebe".
     */
    static String normalizeName(String name) {
        //Gender signs become f/m; punctuation, spaces and any other non-alphanumerics are dropped.
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replace("♀", "f").replace("♂", "m")
                .replace("'", "").replace(".", "").replace(" ", "").replace("-", "")
                .replaceAll("[^a-z0-9]", "");
    }

    private static String nameAt(List<String> speciesNames, int index) {
        // Returns null for a missing table, an out-of-range index, or a null or empty entry, so
        // callers can fall back.
        if (speciesNames == null || index < 0 || index >= speciesNames.size()) return null;
        String name = speciesNames.get(index);
        return (name == null || name.isEmpty()) ? null : name;
    }

    private static String nameForDex(List<String> speciesNames, int dex) {
        // Non-positive dex numbers never index the table.
        return dex <= 0 ? null : nameAt(speciesNames, dex);
    }
}
