/*
 * Picks a non-standard form for a few species from a suffix on the ROM species name. hinted
 * normalises the name, strips the species' showdown id, looks the remainder up in that species'
 * table to get an aspect, and returns the first non-standard form carrying that aspect, or null at
 * any failed step.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Locale;
import java.util.Map;

public final class RomNameForms {

    private RomNameForms() {}

    /**
     * Keys are suffixes after normalisation, values are aspect strings; species missing here never
     * get a hinted form.
     */
    private static final Map<String, Map<String, String>> HINTS = Map.of(
            "burmy",     Map.of("s", "trash-cloak", "g", "sandy-cloak", "trash", "trash-cloak", "sandy", "sandy-cloak"),
            "wormadam",  Map.of("s", "trash-cloak", "g", "sandy-cloak", "trash", "trash-cloak", "sandy", "sandy-cloak"),
            "shellos",   Map.of("2", "east-sea", "e", "east-sea", "east", "east-sea"),
            "gastrodon", Map.of("2", "east-sea", "e", "east-sea", "east", "east-sea"),
            "shaymin",   Map.of("sky", "sky-forme", "s", "sky-forme"),
            "meloetta",  Map.of("f", "pirouette-forme", "p", "pirouette-forme", "pirouette", "pirouette-forme")
    );

    public static FormData hinted(String romName, Species species) {
        if (romName == null || species == null) return null;
        Map<String, String> byId = HINTS.get(species.showdownId());
        if (byId == null) return null;
        // "Shellos-E" becomes "shellose", leaving suffix "e", which maps to "east-sea".
        String name = romName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String id = species.showdownId();
        // A name equal to the bare id has no suffix and gives null.
        if (!name.startsWith(id) || name.length() == id.length()) return null;
        String aspect = byId.get(name.substring(id.length()));
        if (aspect == null) return null;
        for (FormData form : species.getForms()) {
            // The standard form is skipped even if it lists the aspect.
            if (form != species.getStandardForm() && form.getAspects().contains(aspect)) return form;
        }
        return null;
    }
}
