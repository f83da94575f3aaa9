/*
 * Maps Pokémon Insurgence species indices of 727 and above to a species id, form name and aspect.
 * selection checks the fixed own-species table first. Otherwise it resolves the base species id
 * through EssentialsGameRegistry and pairs it with a named delta form or the default
 * "Delta"/"delta". speciesIdFor reduces that result to its species id.
 */
package evdedex.anon.evdedex.romtransfer.essentials;

import java.util.Map;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;

/**
 * Maps Pokémon Insurgence species ids past the vanilla dex to a species id, form name and aspect.
 * A few are species of their own; the rest are a delta form of an existing species.
 */
public final class InsurgenceDeltaRegistry {

    public record Selection(String speciesId, String formName, String aspect) {}

    /**
     * These entries carry their own species id instead of the registry's base id for the index.
     */
    private static final Map<Integer, Selection> OWN_SPECIES = Map.ofEntries(
            Map.entry(880, new Selection("deltawaterpetilil", "Deltawater", "deltawater")),
            Map.entry(881, new Selection("deltawaterlilligant", "Deltawater", "deltawater")),
            Map.entry(882, new Selection("deltafairypetilil", "Deltafairy", "deltafairy")),
            Map.entry(883, new Selection("deltafairylilligant", "Deltafairy", "deltafairy")),
            Map.entry(890, new Selection("deltaberrydwebble", "Deltaberry", "deltaberry")),
            Map.entry(891, new Selection("deltaberrycrustle", "Deltaberry", "deltaberry")),
            Map.entry(892, new Selection("deltacakedwebble", "Deltacake", "deltacake")),
            Map.entry(893, new Selection("deltacakecrustle", "Deltacake", "deltacake")));

    /**
     * Index 0 of each array is the form name and index 1 is the aspect.
     */
    private static final Map<Integer, String[]> NAMED_FORMS = Map.ofEntries(
            // name, aspect
            Map.entry(865, new String[] {"Deltaspider", "deltaspider"}),
            Map.entry(866, new String[] {"Deltaspider", "deltaspider"}),
            Map.entry(867, new String[] {"Deltaspider", "deltaspider"}),
            Map.entry(868, new String[] {"Deltaruin", "deltaruin"}),
            Map.entry(869, new String[] {"Deltaruin", "deltaruin"}),
            Map.entry(870, new String[] {"Deltaruin", "deltaruin"}),
            Map.entry(924, new String[] {"Deltaunleashed", "deltaunleashed"}));

    private InsurgenceDeltaRegistry() {}

    public static Selection selection(int rawSpeciesId) {
        if (rawSpeciesId < 727) return null; // vanilla species, no delta

        Selection own = OWN_SPECIES.get(rawSpeciesId);
        if (own != null) return own;

        // If the registry has no id for the index, the result is null, even when NAMED_FORMS lists
        // that index.
        String base = EssentialsGameRegistry.speciesId(RomPokemonRecord.SourceGame.INSURGENCE, rawSpeciesId);
        if (base == null) return null;

        String[] named = NAMED_FORMS.get(rawSpeciesId);
        if (named != null) return new Selection(base, named[0], named[1]);

        // For example, an index of 800 with a registry id and no table entry gets form "Delta"
        // with aspect "delta".
        return new Selection(base, "Delta", "delta");
    }

    public static String speciesIdFor(int rawSpeciesId) {
        // Null propagates for vanilla or unresolvable indices.
        Selection selection = selection(rawSpeciesId);
        return selection == null ? null : selection.speciesId();
    }
}
