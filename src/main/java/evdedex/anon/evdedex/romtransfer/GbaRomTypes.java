/*
 * Finds a GBA ROM's species info table by scanning for a fixed byte signature, keeps each species'
 * type pair and gender byte, and trusts the table only when it agrees with registry types for
 * enough named species. verdict combines those ROM types with name hints to pick the registry form
 * a ROM species maps to. matches and names turn Gen 3 type indices, with a ROM-specific Fairy
 * index, into type-name sets for comparison. One scan fills both CACHE and GENDER, so genderRatio
 * reads GENDER only after table has triggered that scan.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads species types and gender ratios from a GBA ROM's 28-byte species
 * info table (types at +6/+7, gender ratio at +16), used only when the
 * table agrees with the species names closely enough to be trusted.
 */
public final class GbaRomTypes {

    /**
     * Holds, per normalized ROM path, the type pairs flattened to two ints per species index, or
     * NONE when no table passed validation.
     */
    private static final Map<Path, int[]> CACHE = new RomCaches.Bounded<>(32);
    /**
     * Shared empty result, which table turns into null.
     */
    private static final int[] NONE = new int[0];

    /** Gen 3 type order; index 9 is the ??? slot. */
    private static final String[] TYPE = {
            "normal", "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
            "fairy", "fire", "water", "grass", "electric",
            "psychic", "ice", "dragon", "dark"};

    private GbaRomTypes() {
    }

    /** The ROM table's raw type pair for one species index, or null. */
    static int[] typesOf(Path rom, int raw) {
        var t = table(rom);
        // Index 0 is rejected, and -1 in the first slot marks a record that scan treated as empty.
        if (t == null || raw <= 0 || raw * 2 + 1 >= t.length || t[raw * 2] < 0) {
            return null;
        }
        return new int[]{t[raw * 2], t[raw * 2 + 1]};
    }

    /** The ROM's Fairy type index, or 9 when the table is unavailable. */
    private static int fairyIndex(Path rom) {
        var t = table(rom);
        return t == null ? 9 : fairyOf(rom, t);
    }

    /** Takes Fairy's index from Clefairy's types when one lies beyond the retail range. */
    private static int fairyOf(Path rom, int[] t) {
        // Falls back to index 35 when the ROM's name table has no entry spelled Clefairy.
        var slot = 35;
        for (var e : Gen3SpeciesNameTable.namesFor(rom).entrySet()) {
            if (e.getValue() != null && e.getValue().trim().equalsIgnoreCase("clefairy")) {
                slot = e.getKey();
                break;
            }
        }
        if (slot * 2 + 1 >= t.length) {
            return 9;
        }
        var a = t[slot * 2];
        var b = t[slot * 2 + 1];
        // Retail indices stop at 17, so a value from 18 to 255 is taken as an added Fairy type;
        // e.g. Clefairy typed (23, 23) gives 23, while (0, 0) gives 9.
        if (a > 17 && a < 256) return a;
        if (b > 17 && b < 256) return b;
        return 9;
    }

    /** The gender ratio byte for one species index, or -1. */
    static int genderRatio(Path rom, int raw) {
        // Calling table first makes sure scan has run and the types validated; GENDER is filled
        // even for rejected tables, so this check keeps their gender bytes from being returned.
        if (table(rom) == null) {
            return -1;
        }
        var genders = GENDER.get(rom.toAbsolutePath().normalize());
        return genders == null || raw <= 0 || raw >= genders.length ? -1 : genders[raw];
    }

    private static final Map<Path, int[]> GENDER = new RomCaches.Bounded<>(32);
    /**
     * Built lazily by official on first use and then reused; volatile so other threads see the
     * finished set.
     */
    private static volatile Set<String> officialForms;

    private static int[] table(Path rom) {
        if (rom == null || !Files.isRegularFile(rom)) {
            return null;
        }
        // computeIfAbsent also stores NONE, so a path whose scan failed reuses the empty result
        // instead of rescanning.
        var t = CACHE.computeIfAbsent(rom.toAbsolutePath().normalize(), GbaRomTypes::scan);
        return t.length == 0 ? null : t;
    }

    private static int[] scan(Path rom) {
        try {
            var data = Files.readAllBytes(rom);
            var best = -1;
            var bestRefs = 0;
            // Candidates are 4-byte aligned and start at 28 so the table base, o - 28, is never
            // negative.
            for (var o = 28; o + 64 <= data.length; o += 4) {
                // The signature spans six bytes at one record's start and three bytes 28 bytes
                // later, at the next record's start; the table base is taken one record before the
                // match.
                if ((data[o] & 0xff) == '-' && (data[o + 1] & 0xff) == '1'
                        && (data[o + 2] & 0xff) == '1' && (data[o + 3] & 0xff) == '-'
                        && (data[o + 4] & 0xff) == 'A' && (data[o + 5] & 0xff) == 'A'
                        && (data[o + 28] & 0xff) == '<' && (data[o + 29] & 0xff) == '>'
                        && (data[o + 30] & 0xff) == '?') {
                    // Among matching candidates, keep the one most referenced by pointers.
                    var refs = references(data, 0x08000000 | (o - 28));
                    if (refs > bestRefs) {
                        bestRefs = refs;
                        best = o - 28;
                    }
                }
            }
            if (best < 0) {
                return NONE;
            }
            // Reads up to 2048 records, fewer when the file ends first; e.g. base 0x1000 in a
            // 0x2000-byte file gives 4096 / 28 = 146 slots.
            var slots = Math.min(2048, (data.length - best) / 28);
            var t = new int[slots * 2];
            var gender = new int[slots];
            for (var i = 0; i < slots; i++) {
                var entry = best + i * 28;
                // A record whose first six bytes are zero is treated as empty.
                var empty = true;
                for (var k = 0; k < 6; k++) {
                    empty &= data[entry + k] == 0;
                }
                t[i * 2] = empty ? -1 : data[entry + 6] & 0xff;
                t[i * 2 + 1] = empty ? -1 : data[entry + 7] & 0xff;
                gender[i] = empty ? -1 : data[entry + 16] & 0xff;
            }
            // Stored before validation, so gender bytes exist even for a table that validates
            // rejects.
            GENDER.put(rom, gender);
            return validates(rom, t) ? t : NONE;
        } catch (Exception unreadable) {
            return NONE;
        }
    }

    /** Accepts the table when at least 85% of at least 100 named species match their registry types. */
    private static boolean validates(Path rom, int[] t) {
        var names = Gen3SpeciesNameTable.namesFor(rom);
        var checked = 0;
        var agree = 0;
        var fairy = fairyOf(rom, t);
        for (var raw = 1; raw <= 386; raw++) {
            if (raw * 2 + 1 >= t.length) {
                break;
            }
            var name = names.get(raw);
            if (name == null || name.isBlank() || name.startsWith("?")) {
                continue;
            }
            var species = speciesNamed(name);
            if (species == null) {
                continue;
            }
            checked++;
            // A species counted above is uncounted again here, so empty records neither help nor
            // hurt the ratio.
            if (t[raw * 2] < 0) { // empty records are not counted
                checked--;
                continue;
            }
            if (matches(new int[]{t[raw * 2], t[raw * 2 + 1]}, species.getStandardForm(), fairy)) {
                agree++;
            }
        }
        // Integer form of the 85% threshold; e.g. 120 checked needs 102 agreeing, since 102 * 100
        // = 10200 = 120 * 85.
        return checked >= 100 && agree * 100 >= checked * 85;
    }

    private static Species speciesNamed(String name) {
        try {
            var id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            return PokemonSpecies.getByName(id);
        } catch (Throwable registryUnavailable) {
            return null;
        }
    }

    static Set<String> names(int[] types) {
        return names(types, 9);
    }
    static Set<String> names(int[] types, int fairy) {
        var out = new HashSet<String>();
        for (var t : types) {
            // The Fairy test comes first, so with the default 9 an index of 9 reads as Fairy; 9
            // becomes ??? only when the ROM gives Fairy another index.
            if (t == fairy) {
                out.add("fairy");
            } else if (t == 9) {
                out.add("???");
            } else {
                // Negative or out-of-range indices are also read as Fairy.
                out.add(t >= 0 && t < TYPE.length ? TYPE[t] : "fairy");
            }
        }
        return out;
    }

    private static Set<String> typesOf(FormData form) {
        var out = new HashSet<String>();
        if (form.getPrimaryType() != null) {
            out.add(typeName(form.getPrimaryType().getName()));
        }
        if (form.getSecondaryType() != null) {
            out.add(typeName(form.getSecondaryType().getName()));
        }
        return out;
    }

    /** Folds the various names of the typeless type into "???". */
    private static String typeName(String name) {
        var n = name.toLowerCase(Locale.ROOT);
        return switch (n) {
            case "questionmark", "mystery", "unknown", "typeless", "qmark", "???" -> "???";
            default -> n;
        };
    }

    static boolean matches(int[] romTypes, FormData form) {
        return matches(romTypes, form, 9);
    }

    /**
     * Whether the ROM types equal the form's, also accepting a form that
     * gained Fairy (with or without Normal in the ROM's place).
     */
    static boolean matches(int[] romTypes, FormData form, int fairy) {
        var rom = names(romTypes, fairy);
        var cob = typesOf(form);
        if (rom.equals(cob)) {
            return true;
        }
        // Lets a form that gained Fairy match a ROM without it: registry {psychic, fairy} matches
        // ROM {psychic}, and registry {fairy} matches ROM {normal} through the step below.
        if (cob.contains("fairy") && !rom.contains("fairy")) {
            var without = new HashSet<>(cob);
            without.remove("fairy");
            if (rom.equals(without)) {
                return true;
            }
            without.add("normal");
            return rom.equals(without);
        }
        return false;
    }

    static boolean battleOnly(FormData form) {
        var n = form.getName().toLowerCase(Locale.ROOT);
        // Substring tests on the form name, so any form whose name contains one of these words is
        // left out of the form search in verdict.
        return n.contains("mega") || n.contains("primal") || n.contains("gmax") || n.contains("zen")
                || n.contains("eternamax") || n.contains("ultra") || n.contains("busted") || n.contains("school")
                || n.contains("blade") || n.contains("complete") || n.contains("noice") || n.contains("hangry");
    }

    public record Verdict(boolean known, boolean ordinary, FormData form, Set<String> romTypes) {
        /**
         * Result when there is no species or no ROM types: not known, treated as the ordinary
         * form.
         */
        static final Verdict UNKNOWN = new Verdict(false, true, null, Set.of());
    }

    /** Judges which form of the species the ROM's name and types point to. */
    public static Verdict verdict(Path rom, int raw, Species species) {
        if (species == null) {
            return Verdict.UNKNOWN;
        }
        var types = typesOf(rom, raw);
        var fairy = fairyIndex(rom);
        Set<String> romTypes = types == null ? Set.of() : names(types, fairy);
        // A form hinted by the ROM's species name wins before any type comparison, even when the
        // ROM has no type table.
        var hinted = rom == null ? null
                : RomNameForms.hinted(Gen3SpeciesNameTable.namesFor(rom).get(raw), species);
        if (hinted != null) {
            return new Verdict(true, false, hinted, romTypes);
        }
        if (types == null) {
            return Verdict.UNKNOWN;
        }
        if (matches(types, species.getStandardForm(), fairy)) {
            return new Verdict(true, true, null, romTypes);
        }
        // Returns the first alternative form, in the species' order, that is not battle-only,
        // appears in the form tables and matches the ROM types.
        for (var form : species.getForms()) {
            if (form != species.getStandardForm() && !battleOnly(form) && official(species, form)
                    && matches(types, form, fairy)) {
                return new Verdict(true, false, form, romTypes);
            }
        }
        // ROMs whose checksum is listed here keep the ordinary form even though no form matched.
        if (RETYPED_ONLY.contains(HackOrigin.crcOf(rom))) {
            return new Verdict(true, true, null, romTypes);
        }
        // Types are known but match no form: not ordinary, and no form to suggest.
        return new Verdict(true, false, null, romTypes);
    }

    /** Whether the form appears in the Gen 6-9 form tables. */
    static boolean official(Species species, FormData form) {
        var set = officialForms;
        // Concurrent first calls may each build the set; the last assignment wins.
        if (set == null) {
            set = new HashSet<>();
            for (var row : Gen67FormTable.rows()) {
                if (row.cobblemonForm() != null) {
                    set.add(row.species() + "|" + formKey(row.cobblemonForm()));
                }
            }
            for (var row : Gen89FormTable.rows()) {
                if (row.cobblemonForm() != null) {
                    set.add(row.species() + "|" + formKey(row.cobblemonForm()));
                }
            }
            officialForms = set;
        }
        // Keys pair the National Dex number with the normalized form name, matching the keys built
        // from the rows above.
        return set.contains(species.getNationalPokedexNumber() + "|" + formKey(form.getName()));
    }

    private static String formKey(String name) {
        // Lowercases and keeps letters, digits and percent signs, so names differing in those stay
        // distinct.
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9%]", "");
    }

    /** ROM checksums whose type changes are not form changes. */
    private static final Set<String> RETYPED_ONLY = Set.of("A6718883");

    private static int references(byte[] data, int pointer) {
        var refs = 0;
        // Splits the address into little-endian bytes; e.g. offset 0x123458 becomes 0x08123458,
        // searched as 58 34 12 08.
        var b0 = (byte) pointer;
        var b1 = (byte) (pointer >>> 8);
        var b2 = (byte) (pointer >>> 16);
        var b3 = (byte) (pointer >>> 24);
        // Only 4-byte aligned words are compared, so a copy of the pointer at an unaligned offset
        // is not counted.
        for (var o = 0; o + 4 <= data.length; o += 4) {
            if (data[o] == b0 && data[o + 1] == b1 && data[o + 2] == b2 && data[o + 3] == b3) {
                refs++;
            }
        }
        return refs;
    }
}
