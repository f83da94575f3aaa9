/*
 * Gives fixed form overrides for some UltraFireRedXD species numbers: selection returns the
 * species id, form name and aspect for a listed number and null for every other.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.Map;

/** Form selections for UltraFireRedXD species numbers that stand for alternate forms. */
public final class UltraFireRedXdSpeciesRegistry {
    public record Selection(String speciesId, String formName, String aspect) {}

    /**
     * Entries built with alola get form name Alola and aspect alolan; number 305 gives lycanroc a
     * null form name with the midday-form aspect.
     */
    private static final Map<Integer, Selection> FORMS = Map.ofEntries(
            alola(19, "rattata"), alola(20, "raticate"),
            alola(27, "sandshrew"), alola(28, "sandslash"),
            alola(35, "vulpix"), alola(36, "ninetales"),
            alola(39, "raichu"), alola(83, "geodude"),
            alola(84, "graveler"), alola(85, "golem"),
            alola(103, "marowak"), form(223, "greninja", "Ash", "ash"),
            form(305, "lycanroc", null, "midday-form"),
            form(364, "lycanroc", "Midnight", "midnight-form"),
            form(365, "lycanroc", "Dusk", "dusk-form"), alola(390, "blobbos"),
            form(409, "incineroar", "Hoennian", "hoennian"));

    private UltraFireRedXdSpeciesRegistry() {}

    /**
     * Map.ofEntries rejects duplicate keys when the class loads, so each number has exactly one
     * selection.
     */
    public static Selection selection(int raw) { return FORMS.get(raw); }

    private static Map.Entry<Integer, Selection> alola(int raw, String id) {
        return form(raw, id, "Alola", "alolan");
    }

    private static Map.Entry<Integer, Selection> form(
            int raw, String id, String form, String aspect) {
        return Map.entry(raw, new Selection(id, form, aspect));
    }
}
