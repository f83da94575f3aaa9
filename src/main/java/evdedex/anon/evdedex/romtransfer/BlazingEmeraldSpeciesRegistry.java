package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Blazing Emerald's renumbered species rows that map to a specific form.
 *
 * <p>Hoennian forms, the Alolan forms and Blazing Emerald's own retyped forms
 * map to a species id, form name and aspect.</p>
 */
public final class BlazingEmeraldSpeciesRegistry {
    public record Selection(String speciesId, String formName, String aspect) {}

    /**
     * Keys are raw species rows, and Map.ofEntries rejects a duplicate row at class load.
     */
    private static final Map<Integer, Selection> FORMS = Map.ofEntries(
            hoennian(33, "regigigas"), hoennian(72, "tentacool"), hoennian(73, "tentacruel"),
            hoennian(85, "dodrio"), hoennian(86, "seel"), hoennian(87, "dewgong"),
            hoennian(95, "onix"), hoennian(170, "chinchou"), hoennian(171, "lanturn"),
            hoennian(190, "goomy"), hoennian(211, "qwilfish"), hoennian(213, "shuckle"),
            hoennian(216, "teddiursa"), hoennian(217, "ursaring"), hoennian(227, "skarmory"),
            hoennian(298, "emolga"), hoennian(299, "pawniard"), hoennian(300, "bisharp"),
            hoennian(304, "eelektrik"), hoennian(305, "eelektross"), hoennian(311, "mareanie"),
            hoennian(312, "toxapex"), hoennian(318, "tynamo"), hoennian(321, "dragapult"),
            hoennian(335, "dreepy"), hoennian(336, "drakloak"), hoennian(337, "maractus"),
            hoennian(353, "tangela"), hoennian(354, "tangrowth"), hoennian(356, "duosion"),
            hoennian(357, "reuniclus"), hoennian(360, "solosis"), hoennian(367, "dunsparce"),
            hoennian(386, "venonat"), hoennian(411, "pinsir"),
            blazingEmerald(253, "zapdos", "Electric/Fighting"),
            blazingEmerald(254, "moltres", "Fire/Dark"),
            blazingEmerald(255, "articuno", "Ice/Psychic"),
            form(256, "sandslash", "Alola", "alolan"), form(258, "ninetales", "Alola", "alolan"),
            blazingEmerald(251, "mewtwo", "Psychic/Steel"),
            blazingEmerald(259, "butterfree", "Bug/Psychic"),
            blazingEmerald(260, "spheal", "Ice/Electric"),
            blazingEmerald(272, "lugia", "Dark/Psychic"),
            blazingEmerald(358, "swablu", "Fairy/Flying"),
            blazingEmerald(359, "altaria", "Fairy/Dragon"));

    private BlazingEmeraldSpeciesRegistry() {
    }

    /** The configured form for a raw species index, or null. */
    public static Selection selection(int raw) {
        // Returns null for rows that are not listed; the ROM is not consulted here.
        return FORMS.get(raw);
    }

    /**
     * Returns the configured form unless the type data in {@code rom} for this
     * row is known and ordinary for the species, in which case null.
     */
    public static Selection selection(int raw, Path rom) {
        Selection configured = FORMS.get(raw);
        // Unlisted rows, entries without a form name, or no ROM return the configured value
        // without reading type data.
        if (configured == null || configured.formName() == null || rom == null) return configured;
        try {
            Species species = PokemonSpecies.getByName(configured.speciesId());
            var verdict = GbaRomTypes.verdict(rom, raw, species);
            // Only a known and ordinary type verdict drops to the plain species. An unknown
            // verdict keeps the form.
            return (verdict.known() && verdict.ordinary()) ? null : configured;
        } catch (Throwable unavailable) {
            // Species registry not available; keep the configured form.
            return configured;
        }
    }

    private static java.util.Map.Entry<Integer, Selection> hoennian(int raw, String id) {
        return form(raw, id, "Hoennian", "hoennian");
    }

    private static java.util.Map.Entry<Integer, Selection> blazingEmerald(
            int raw, String id, String types) {
        // The form name is the type pair itself. For example, "Fire/Dark" gives the aspect
        // "blazing-emerald-fire-dark".
        return form(raw, id, types,
                "blazing-emerald-" + types.toLowerCase(Locale.ROOT).replace('/', '-'));
    }

    private static java.util.Map.Entry<Integer, Selection> form(
            int raw, String id, String formName, String aspect) {
        return Map.entry(raw, new Selection(id, formName, aspect));
    }
}
