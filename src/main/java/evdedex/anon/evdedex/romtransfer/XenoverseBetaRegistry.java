package evdedex.anon.evdedex.romtransfer;

import java.util.Map;

/** Species, form and aspect for Xenoverse indexes that need an explicit mapping,
 *  keyed by the Essentials index their save files carry. */
public final class XenoverseBetaRegistry {

    /** The species id, with an optional form name and its aspect. */
    public record Selection(String speciesId, String formName, String aspect) {
        /**
         * A form counts only when BOTH name and aspect are non-empty; one without the other means
         * no form.
         */
        public boolean hasForm() {
            return formName != null && !formName.isEmpty() && aspect != null && !aspect.isEmpty();
        }
    }

    /**
     * Map.ofEntries rejects duplicate indexes and null values, so a formless entry keeps its nulls
     * inside the Selection.
     */
    private static final Map<Integer, Selection> BY_INDEX = Map.ofEntries(
            Map.entry(1355, new Selection("gorochu", "Spaceworldmons", "spaceworldmons")),
            Map.entry(1481, new Selection("delibird", null, null)),
            Map.entry(1482, new Selection("sunflora", null, null)));

    private XenoverseBetaRegistry() {}

    public static Selection selection(RomPokemonRecord.SourceGame game, int essentialsIndex) {
        // Only Xenoverse is mapped; every other game always gets null.
        if (game != RomPokemonRecord.SourceGame.XENOVERSE) return null;
        return BY_INDEX.get(essentialsIndex);
    }

    /** Number of indexes the registry covers. */
    public static int size() {
        return BY_INDEX.size();
    }
}
