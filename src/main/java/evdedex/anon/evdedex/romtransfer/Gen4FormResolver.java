/*
 * Maps the five-bit form field in the upper bits of byte 0x40 of a 136-byte Gen IV/V record to and
 * from Cobblemon form names and aspect strings. Reading starts with formValue, then resolve. Gen V
 * source games go through the Gen V table with a Gen IV fallback, and other games go straight to
 * the Gen IV table. unsupportedReason adds blocking messages on top of that lookup. Writing goes
 * the other way: applyLiveForm and applyLiveGen5Form match a lowercased form name and aspects with
 * index, contains and unownValue, then rewrite the form bits while keeping the low three bits;
 * supportedByGame then checks the written form against a destination game.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Locale;
import java.util.Set;

public final class Gen4FormResolver {
    private Gen4FormResolver() {}

    /**
     * Returns 0 when the raw record is missing or too short to hold byte 0x40. Otherwise it
     * returns the top five bits, e.g. byte 0x4A (74) gives 74 >>> 3 = 9, and the low three bits
     * are ignored.
     */
    public static int formValue(RomPokemonRecord record) {
        if (record.rawRecord == null || record.rawRecord.length <= 0x40) return 0;
        return (record.rawRecord[0x40] & 0xff) >>> 3;
    }

    /**
     * A null result covers both the base form (0) and a value with no table entry;
     * unsupportedReason tells these apart by returning a message only for the second.
     */
    public static Selection resolve(RomPokemonRecord record) {
        int form = formValue(record);
        if (form == 0) return null;
        // Gen V games get the shared lookup, including the Arceus shift, while every other source
        // game uses the Gen IV table unchanged.
        return isGen5(record.sourceGame)
                ? resolveSharedForm(record.rawSpeciesIndex, form)
                : resolveGen4(record.rawSpeciesIndex, form);
    }

    /** Resolves a form against the Generation V table first, then the Generation IV table. */
    static Selection resolveSharedForm(int species, int form) {
        // Only Gen IV has the ??? Arceus at 9, so later games' Fire (9) onwards sit one lower.
        if (species == 493 && form >= 9) form++;
        // Species with no Gen V case, such as 493, fall through to the Gen IV table; e.g. a Gen V
        // form 9 for 493 becomes 10 above and resolves to Fire.
        Selection gen5 = resolveGen5Species(species, form);
        return gen5 != null ? gen5 : resolveGen4(species, form);
    }

    /**
     * Each case pairs display names with aspect strings at the same index, and indexed turns the
     * form value into a Selection; species without a case give null.
     */
    private static Selection resolveGen5Species(int species, int form) {
        return switch (species) {
            case 550 -> indexed(form, new String[]{null, "Blue-Striped"}, new String[]{null, "bluestriped"});
            case 555 -> indexed(form, new String[]{null, "Zen"}, new String[]{null, "zen-mode"});
            case 585, 586 -> indexed(form, new String[]{null, "Summer", "Autumn", "Winter"},
                    new String[]{null, "summer", "autumn", "winter"});
            case 641, 642, 645 -> indexed(form, new String[]{null, "Therian"}, new String[]{null, "therian-forme"});
            case 646 -> indexed(form, new String[]{null, "White", "Black"}, new String[]{null, "white-fusion", "black-fusion"});
            case 647 -> indexed(form, new String[]{null, "Resolute"}, new String[]{null, "resolute-form"});
            case 648 -> indexed(form, new String[]{null, "Pirouette"}, new String[]{null, "pirouette-forme"});
            case 649 -> indexed(form, new String[]{null, "Douse", "Shock", "Burn", "Chill"},
                    new String[]{null, "douse-drive", "shock-drive", "burn-drive", "chill-drive"});
            default -> null;
        };
    }
    private static Selection resolveGen4(int species, int form) {
        return switch (species) {
            // Values 0 to 25 become letters by offset from 'A' (form 2 gives "C" and
            // "character-c"), 26 and 27 become "!" and "?", and anything higher yields null.
            case 201 -> form < 26 ? new Selection(String.valueOf((char)('A' + form)), "character-" + (char)('a' + form))
                    : form == 26 ? new Selection("!", "character-!")
                    : form == 27 ? new Selection("?", "character-?") : null;
            case 386 -> indexed(form, new String[]{null, "Attack", "Defense", "Speed"},
                    new String[]{null, "attack-forme", "defense-forme", "speed-forme"});
            case 412, 413 -> indexed(form, new String[]{null, "Sandy", "Trash"},
                    new String[]{null, "sandy-cloak", "trash-cloak"});
            case 422, 423 -> indexed(form, new String[]{null, "East"}, new String[]{null, "east-sea"});
            case 479 -> indexed(form, new String[]{null, "Heat", "Wash", "Frost", "Fan", "Mow"},
                    new String[]{null, "heat-appliance", "wash-appliance", "frost-appliance", "fan-appliance", "mow-appliance"});
            case 487 -> indexed(form, new String[]{null, "Origin"}, new String[]{null, "origin-forme"});
            case 492 -> indexed(form, new String[]{null, "Sky"}, new String[]{null, "sky-forme"});
            // Slot 9 is null in both arrays, so a Gen IV source value of 9 yields no Selection,
            // and unsupportedReason reports it.
            case 493 -> indexed(form, new String[]{null, "Fighting", "Flying", "Poison", "Ground", "Rock", "Bug", "Ghost", "Steel",
                            null, "Fire", "Water", "Grass", "Electric", "Psychic", "Ice", "Dragon", "Dark"},
                    new String[]{null, "fighting-plate", "flying-plate", "poison-plate", "ground-plate", "rock-plate",
                            "bug-plate", "ghost-plate", "steel-plate", null, "fire-plate", "water-plate", "grass-plate",
                            "electric-plate", "psychic-plate", "ice-plate", "dragon-plate", "dark-plate"});
            default -> null;
        };
    }


    /**
     * Returns a user-facing message for a record that cannot be transferred, or null when it can;
     * non-NDS records and base forms return null before any lookup.
     */
    public static String unsupportedReason(RomPokemonRecord record) {
        if (record == null || record.sourceGame.family != RomPokemonRecord.Family.GEN4_5_NDS) return null;
        int form = formValue(record);
        if (form == 0) return null;
        if (record.rawSpeciesIndex == 172 && form == 1) {
            return "Spiky-eared Pichu is not represented by the installed Cobblemon species data.";
        }
        // This check must run before resolve, which would otherwise accept these two values from
        // the Gen V table.
        if (record.rawSpeciesIndex == 646 && (form == 1 || form == 2)) {
            return "Fused Kyurem (" + (form == 1 ? "White" : "Black")
                    + ") can't be transferred - the games won't trade or deposit a fused Pok\u00e9mon. "
                    + "Separate it from Reshiram/Zekrom in-game first, then transfer the plain Kyurem.";
        }
        // Species 414 returns null for any form value without a table lookup.
        if (record.rawSpeciesIndex == 414) return null;
        if (resolve(record) != null) return null;
        return "This Generation " + (isGen5(record.sourceGame) ? "V" : "IV") + " form value ("
                + form + ") is not supported safely yet.";
    }

    /** Applies the Pokemon's live form name and aspects to the PK4 form bits.
     *
     *  `true` means the form was written or the species has no Gen IV form and
     *  the record is left unchanged. `false` means the live form could not be
     *  mapped to a PK4 form value. */
    public static boolean applyLiveForm(byte[] raw, int species, String formName, Set<String> aspects) {
        // Only a full 136-byte record is edited; null or wrong-length arrays report failure before
        // anything is written.
        if (raw == null || raw.length != 136) return false;
        // These are exactly the species with a case in the switch below; any other species returns
        // before the form byte is touched.
        if (species != 201 && species != 386 && species != 412 && species != 413 && species != 422
                && species != 423 && species != 479 && species != 487 && species != 492 && species != 493) {
            return true;
        }

        // Spaces are stripped so "Sandy Cloak" becomes "sandycloak" and still contains "sandy"; a
        // null name becomes empty, which index treats as the base form when no aspect matches.
        String n = formName == null ? "" : formName.toLowerCase(Locale.ROOT).replace(" ", "");
        int form = switch (species) {
            case 201 -> unownValue(n, aspects);
            case 386 -> index(n, aspects, new String[]{"normal", "attack", "defense", "speed"});
            case 412, 413 -> index(n, aspects, new String[]{"plant", "sandy", "trash"});
            case 422, 423 -> contains(n, aspects, "east") ? 1 : 0;
            case 479 -> index(n, aspects, new String[]{"normal", "heat", "wash", "frost", "fan", "mow"});
            case 487 -> contains(n, aspects, "origin") ? 1 : 0;
            case 492 -> contains(n, aspects, "sky") ? 1 : 0;
            case 493 -> index(n, aspects, new String[]{"normal", "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
                    "???", "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark"});
            default -> 0;
        };
        // Negative values come from index or unownValue finding no match; the upper bound keeps
        // the value inside five bits.
        if (form < 0 || form > 31) return false;
        // The low three bits are kept and the form fills the upper five, e.g. byte 0x02 with form
        // 3 becomes 0x02 | 0x18 = 0x1A.
        raw[0x40] = (byte)((raw[0x40] & 0b111) | (form << 3));
        return true;
    }


    /** Keldeo's Resolute form is derived from knowing Secret Sword; other species
     *  use the Pokemon's form name and aspects. */
    public static boolean applyLiveGen5Form(byte[] raw, int species, Pokemon pokemon) {
        if (species == 647) {
            boolean sword = false;
            // Any move named exactly "secretsword" sets the flag; the fallback name "Ordinary"
            // contains no "resolute", so it writes form 0.
            for (Move mv : pokemon.getMoveSet().getMoves()) if ("secretsword".equals(mv.getName())) sword = true;
            return applyLiveGen5Form(raw, species, sword ? "Resolute" : "Ordinary", Set.of());
        }
        return applyLiveGen5Form(raw, species, pokemon.getForm().getName(), pokemon.getAspects());
    }


    /**
     * Species up to 493 reuse the Gen IV mapping and then adjust it. Later species use their own
     * switch, where a species without a case writes form 0 and still returns true.
     */
    public static boolean applyLiveGen5Form(byte[] raw, int species, String formName, Set<String> aspects) {
        if (raw == null || raw.length != 136) return false;
        if (species <= 493) {
            if (!applyLiveForm(raw, species, formName, aspects)) return false;
            // Gen V has no ??? Arceus, so Fire (10 in Gen IV) onwards is written one lower.
            if (species == 493 && (raw[0x40] & 0xff) >>> 3 > 9) raw[0x40] -= 8;
            return true;
        }
        // Hyphens are also removed here, so a name like "Zen-Mode" becomes "zenmode" and contains
        // "zen".
        String n = formName == null ? "" : formName.toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "");
        int form = switch (species) {
            case 550 -> contains(n, aspects, "blue") ? 1 : 0;
            case 555 -> contains(n, aspects, "zen") ? 1 : 0;
            // Index 0 comes only from a key match or an empty name here, because the fallback
            // base-name set in index holds only Gen IV names; other unmatched names give -1 and
            // the method returns false.
            case 585, 586 -> index(n, aspects, new String[]{"spring", "summer", "autumn", "winter"});
            case 641, 642, 645 -> contains(n, aspects, "therian") ? 1 : 0;
            case 646 -> index(n, aspects, new String[]{"normal", "white", "black"});
            case 647 -> contains(n, aspects, "resolute") ? 1 : 0;
            case 648 -> contains(n, aspects, "pirouette") ? 1 : 0;
            case 649 -> index(n, aspects, new String[]{"normal", "douse", "shock", "burn", "chill"});
            default -> 0;
        };
        if (form < 0 || form > 31) return false;
        raw[0x40] = (byte)((raw[0x40] & 0b111) | (form << 3));
        return true;
    }

    /** True only when the destination game can faithfully represent this species/form. */
    public static boolean supportedByGame(RomPokemonRecord.SourceGame game, int species, byte[] raw) {
        // The form bits are read straight from raw, so base forms and short arrays pass for every
        // game.
        int form = raw == null || raw.length <= 0x40 ? 0 : (raw[0x40] & 0xff) >>> 3;
        if (form == 0) return true;
        // Diamond and Pearl reject nonzero forms of 479, 487 and 492, and Black and White reject
        // nonzero forms of 641, 642, 645, 646 and 647; all other games accept everything.
        if (game == RomPokemonRecord.SourceGame.DIAMOND || game == RomPokemonRecord.SourceGame.PEARL) {
            return species != 479 && species != 487 && species != 492;
        }
        if (game == RomPokemonRecord.SourceGame.BLACK || game == RomPokemonRecord.SourceGame.WHITE) {
            return species != 641 && species != 642 && species != 645 && species != 646 && species != 647;
        }
        return true;
    }

    private static boolean isGen5(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case BLACK, WHITE, BLACK2, WHITE2, VOLT_WHITE_2_REDUX, BLAZE_BLACK_2_REDUX -> true;
            default -> false;
        };
    }

    /**
     * The last "character-" aspect in set iteration order overrides the name. A single letter a–z
     * maps to 0–25 (e.g. "c" gives 2), "!" and "?" map to 26 and 27, and anything else maps to -1.
     */
    private static int unownValue(String n, Set<String> aspects) {
        String value = n;
        for (String aspect : aspects)
            if (aspect.startsWith("character-")) value = aspect.substring("character-".length());
        if (value.length() == 1 && value.charAt(0) >= 'a' && value.charAt(0) <= 'z') {
            return value.charAt(0) - 'a';
        }
        if (value.equals("!")) return 26;
        if (value.equals("?")) return 27;
        return -1;
    }

    /**
     * The first pass looks for keys inside the form name in array order, so the earliest listed
     * key found wins; e.g. "rotomwash" against the 479 list returns 2.
     */
    private static int index(String n, Set<String> aspects, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (!n.isEmpty() && n.contains(values[i])) return i;
        }
        // Also inspect aspect keys such as "rotom-wash". Never rely solely on the display string.
        for (int i = 0; i < values.length; i++) {
            if (contains(n, aspects, values[i])) return i;
        }
        // Ordinary is commonly represented by an empty/base form name for these species.
        return !n.isEmpty() && !Set.of("rotom", "deoxys", "burmy", "wormadam", "shellos",
                "gastrodon", "giratina", "shaymin", "arceus", "unown").contains(n) ? -1 : 0;
    }

    /**
     * Callers pass n already lowercased; aspects are lowercased here before the substring test, so
     * "Rotom-Wash" matches "wash".
     */
    private static boolean contains(String n, Set<String> aspects, String value) {
        if (n.contains(value)) return true;
        for (String aspect : aspects) if (aspect.toLowerCase(Locale.ROOT).contains(value)) return true;
        return false;
    }

    private static Selection indexed(int index, String[] names, String[] aspects) {
        // Index 0 is the base form and has a null slot, so it yields null along with out-of-range
        // indices and any other null slot.
        return index <= 0 || index >= names.length || names[index] == null ? null : new Selection(names[index], aspects[index]);
    }

    /**
     * Pairs the display form name with the aspect string for that form.
     */
    public record Selection(String formName, String aspect) {}
}
