/*
 * Maps a small set of form-suffixed species symbols, matched without regard to case, to a national
 * dex number and a form index. baseOf turns a symbol into its base species name through that dex
 * number, and formRow hands the same dex number and form index to Gen89FormTable.inbound with
 * "PK9". A null or unlisted symbol gives null from both.
 */
package evdedex.anon.evdedex.romtransfer;

import java.util.Locale;
import java.util.Map;

public final class InfiniteFusionForms {

    private InfiniteFusionForms() {}

    /** lowercased differentFormName -> {nationaldex, icon form}. */
    private static final Map<String, int[]> FORMS = Map.ofEntries(
            Map.entry("castform_sunny", new int[] {351, 0}), Map.entry("castform_rainy", new int[] {351, 0}),
            Map.entry("castform_snowy", new int[] {351, 0}),
            Map.entry("shellos_w", new int[] {422, 0}), Map.entry("shellos_e", new int[] {422, 1}),
            Map.entry("gastrodon_w", new int[] {423, 0}), Map.entry("gastrodon_e", new int[] {423, 1}),
            Map.entry("meloetta_a", new int[] {648, 0}), Map.entry("meloetta_p", new int[] {648, 0}),
            Map.entry("oricorio_1", new int[] {741, 0}), Map.entry("oricorio_2", new int[] {741, 1}),
            Map.entry("oricorio_3", new int[] {741, 2}), Map.entry("oricorio_4", new int[] {741, 3}),
            Map.entry("lycanroc_n", new int[] {745, 1}), Map.entry("lycanroc_d", new int[] {745, 2}),
            Map.entry("minior_m", new int[] {774, 0}), Map.entry("minior_c", new int[] {774, 7})
    );

    /** Base species name per national dex number. */
    private static final Map<Integer, String> BASE = Map.of(
            351, "castform", 422, "shellos", 423, "gastrodon", 648, "meloetta",
            741, "oricorio", 745, "lycanroc", 774, "minior");

    public static String baseOf(String symbol) {
        // Lowercasing with Locale.ROOT lets "Shellos_E" find the "shellos_e" entry, whose {422, 1}
        // gives "shellos" from BASE.
        int[] f = symbol == null ? null : FORMS.get(symbol.toLowerCase(Locale.ROOT));
        return f == null ? null : BASE.get(f[0]);
    }

    /**
     * The gen 9 form row for this symbol, looked up by dex number and form index.
     */
    public static Gen89FormTable.Row formRow(String symbol) {
        int[] f = symbol == null ? null : FORMS.get(symbol.toLowerCase(Locale.ROOT));
        // "oricorio_3" passes dex 741 and form index 2; several symbols, such as the three
        // castform ones, share form index 0 and so yield the same row.
        return f == null ? null : Gen89FormTable.inbound(f[0], f[1], "PK9");
    }
}
