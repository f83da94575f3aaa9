/*
 * Turns a Pokemon Essentials save, already decoded into Ruby Marshal roots by
 * RubyMarshal.parseAll, into immutable EssentialsSave and EssentialsPokemon records. detectSchema
 * picks the modern or legacy layout, and readBytes dispatches to readModern or readLegacy. Each of
 * those reads trainer fields, then walks the party and every box through readBoxes and addAll,
 * using a Decoder that maps one slot object to a record or drops it. Missing or mistyped values
 * fall back to fixed defaults through asString and asLong instead of failing. Separately,
 * speciesNameTable and moveNameTable scan a messages.dat stream for large string arrays and pick
 * one by a known name at a known index.
 */
package evdedex.anon.evdedex.romtransfer.essentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads Pokemon Essentials save files by decoding the Ruby Marshal stream
 * (see {@link RubyMarshal}) — no Ruby interpreter is ever run. Two schemas
 * are auto-detected:
 *
 * <ul>
 *   <li>{@link Schema#MODERN_SYMBOLS} — a top-level Hash of Symbol keys
 *       holding the player and the storage system.</li>
 *   <li>{@link Schema#LEGACY_INDICES} — {@code PokeBattle_Trainer} and
 *       {@code PokemonStorage} objects with integer species indices and an
 *       {@code @trainerID}-based shininess rule.</li>
 * </ul>
 *
 * Fusions are recognised by a {@code GameData::FusedSpecies} {@code @species_data}
 * and a {@code @species} symbol of the form {@code B<body>H<head>}.
 */
public final class EssentialsSaveReader {

    /**
     * Chosen by detectSchema; readBytes dispatches on it, and the choice decides which record
     * fields hold symbols and which hold indices.
     */
    public enum Schema { MODERN_SYMBOLS, LEGACY_INDICES }

    /**
     * Built only by decodeModern and decodeLegacy. Modern records leave speciesIndex, ballIndex
     * and itemIndex at -1 and moveIndices empty. Legacy records leave the species, nature,
     * ability, ball and item symbols null and moveSymbols empty, and their itemIndex defaults to
     * 0, not -1.
     */
    public record EssentialsPokemon(
            int boxNumber,                 // 0 = party
            int slotNumber,                // 1-based within the box
            String speciesSymbol,          // modern: PIKACHU etc.; null for legacy Pokemon
            int speciesIndex,              // legacy only (-1 = modern/unknown)
            boolean fused,                 // modern only
            int bodyDex, int headDex,      // modern fusion parts; -1 when not fused
            int form,
            int level,                     // -1 when absent from the save
            int experience,
            String nickname,               // raw value, null when absent
            String natureSymbol,           // lowercase, null when absent
            String abilitySymbol,
            String ballSymbol,
            int ballIndex,                 // legacy only (-1 = modern)
            String itemSymbol,
            int itemIndex,                 // legacy only (-1 = modern)
            List<String> moveSymbols,      // modern
            List<Integer> moveIndices,     // legacy
            Map<String, Integer> ivs,      // stat name -> value
            Map<String, Integer> evs,
            boolean shiny,                 // modern @shiny flag / legacy trainerID rule
            int gender, int happiness, int pokerus,
            long personalId,               // 0 when absent
            String otName, long otId, int otGender, int otLanguage,
            int obtainLevel
    ) {
        /** Lowercase species symbol ({@code "RATTATA"} -> {@code "rattata"}); null when absent. */
        public String baseSpeciesId() {
            // Legacy records have no species symbol, so this returns null for them. A fusion
            // symbol such as "B25H6" is only lowercased to "b25h6", not split.
            return normalizeSymbol(speciesSymbol);
        }
    }

    /**
     * Both lists are unmodifiable copies made with List.copyOf. Neither list ever holds null,
     * because addAll drops null decodes and box names always have a non-null fallback.
     */
    public record EssentialsSave(
            Schema schema,
            String trainerName,
            long trainerId,
            int language,
            String essentialsVersion,      // from the modern save hash, "" otherwise
            String gameVersion,
            List<String> boxNames,         // index = boxNumber - 1
            List<EssentialsPokemon> pokemon // party (box 0) first, then boxes in order
    ) {}

    private static final String[] LEGACY_STAT_ORDER = {
            "hp", "attack", "defense", "speed", "special_attack", "special_defense"
    };

    private EssentialsSaveReader() {
    }

    /** Probe used by detection/identification — true only for a recognised Essentials save. */
    public static boolean isEssentialsSave(Path path) {
        try {
            byte[] data = Files.readAllBytes(path);
            // 0x04 0x08 is the Marshal format version header; checking it first rejects most
            // non-Marshal files without running a full parse.
            if (data.length < 2 || data[0] != 0x04 || data[1] != 0x08) {
                return false;
            }
            // Any parse failure surfaces as an exception and lands in the catch, so this probe
            // never throws for unreadable or foreign files.
            List<Object> roots = RubyMarshal.parseAll(data);
            return detectSchema(roots) != null;
        } catch (IOException | RuntimeException notThisFormat) {
            return false;
        }
    }

    /**
     * The modern test looks only at the first root and needs both symbol keys in it. The legacy
     * test scans every root in any order, so roots [PokeBattle_Trainer, other, PokemonStorage]
     * give LEGACY_INDICES. Returns null when neither test passes.
     */
    private static Schema detectSchema(List<Object> roots) {
        if (!roots.isEmpty()
                && roots.get(0) instanceof Map<?, ?> top
                && symbolValue(top, "player") != null
                && symbolValue(top, "storage_system") != null) {
            return Schema.MODERN_SYMBOLS;
        }
        boolean trainerSeen = false;
        boolean storageSeen = false;
        for (Object root : roots) {
            if (root instanceof RubyMarshal.RObject object) {
                if (object.className.equals("PokeBattle_Trainer")) {
                    trainerSeen = true;
                }
                if (object.className.equals("PokemonStorage")) {
                    storageSeen = true;
                }
            }
        }
        return trainerSeen && storageSeen ? Schema.LEGACY_INDICES : null;
    }

    public static EssentialsSave read(Path savePath) throws IOException {
        return readBytes(Files.readAllBytes(savePath));
    }

    public static EssentialsSave readBytes(byte[] data) throws IOException {
        List<Object> roots = RubyMarshal.parseAll(data);
        // A null schema becomes an IOException so callers never receive a half-filled save.
        Schema schema = detectSchema(roots);
        if (schema == null) {
            throw new IOException("Not a recognised Essentials save: no trainer/storage structures found.");
        }
        return schema == Schema.MODERN_SYMBOLS ? readModern(roots) : readLegacy(roots);
    }

    private static EssentialsSave readModern(List<Object> roots) {
        // The cast holds because detectSchema returned MODERN_SYMBOLS only after seeing a Map as
        // the first root.
        Map<?, ?> top = (Map<?, ?>) roots.get(0);
        List<EssentialsPokemon> pokemon = new ArrayList<>();
        String trainerName = "";
        long trainerId = 0;
        int language = 0;

        Object playerValue = symbolValue(top, "player");
        // When player is not an object, the name stays "", the id and language stay 0, and no
        // party is read.
        if (playerValue instanceof RubyMarshal.RObject player) {
            trainerName = asString(player.get("@name"), "");
            trainerId = asLong(player.get("@id"), 0);
            language = (int) asLong(player.get("@language"), 0);
            // Party members get box number 0 and are added before any box, so they come first in
            // the list.
            addAll(pokemon, player.get("@party"), 0, EssentialsSaveReader::decodeModern);
        }

        List<String> boxNames = new ArrayList<>();
        Object storageValue = symbolValue(top, "storage_system");
        if (storageValue instanceof RubyMarshal.RObject storage) {
            readBoxes(storage, boxNames, pokemon, EssentialsSaveReader::decodeModern);
        }

        return new EssentialsSave(
                Schema.MODERN_SYMBOLS,
                trainerName,
                trainerId,
                language,
                asString(symbolValue(top, "essentials_version"), ""),
                asString(symbolValue(top, "game_version"), ""),
                List.copyOf(boxNames),
                List.copyOf(pokemon)
        );
    }

    /**
     * Roots are handled in stream order, so party and box entries appear in that same order. If
     * several trainer objects occur, the last one sets name, id and language, and each party is
     * appended.
     */
    private static EssentialsSave readLegacy(List<Object> roots) {
        List<EssentialsPokemon> pokemon = new ArrayList<>();
        String trainerName = "";
        long trainerId = 0;
        int language = 0;
        List<String> boxNames = new ArrayList<>();
        for (Object root : roots) {
            if (!(root instanceof RubyMarshal.RObject object)) {
                continue;
            }
            if (object.className.equals("PokeBattle_Trainer")) {
                trainerName = asString(object.get("@name"), "");
                trainerId = asLong(object.get("@id"), 0);
                language = (int) asLong(object.get("@language"), 0);
                addAll(pokemon, object.get("@party"), 0, EssentialsSaveReader::decodeLegacy);
            } else if (object.className.equals("PokemonStorage")) {
                readBoxes(object, boxNames, pokemon, EssentialsSaveReader::decodeLegacy);
            }
        }
        return new EssentialsSave(
                Schema.LEGACY_INDICES,
                trainerName,
                trainerId,
                language,
                "",
                "",
                List.copyOf(boxNames),
                List.copyOf(pokemon)
        );
    }

    private static void readBoxes(RubyMarshal.RObject storage, List<String> boxNames,
                                  List<EssentialsPokemon> out, Decoder decoder) {
        Object boxes = storage.get("@boxes");
        if (!(boxes instanceof List<?> boxList)) {
            return;
        }
        for (int boxIndex = 0; boxIndex < boxList.size(); boxIndex++) {
            Object boxValue = boxList.get(boxIndex);
            if (boxValue instanceof RubyMarshal.RObject box) {
                boxNames.add(asString(box.get("@name"), "Box " + (boxIndex + 1)));
                addAll(out, box.get("@pokemon"), boxIndex + 1, decoder);
            } else {
                boxNames.add("Box " + (boxIndex + 1));
            }
        }
    }

    /**
     * The slot number is the 1-based list position counting empty entries, so [nil, mon] records
     * mon at slot 2. A non-List value adds nothing.
     */
    private static void addAll(List<EssentialsPokemon> out, Object slots, int boxNumber, Decoder decoder) {
        if (!(slots instanceof List<?> slotList)) {
            return;
        }
        for (int slot = 0; slot < slotList.size(); slot++) {
            // Empty box slots hold nil and fail the decoder's shape check -> skipped.
            EssentialsPokemon p = decoder.decode(slotList.get(slot), boxNumber, slot + 1);
            if (p != null) {
                out.add(p);
            }
        }
    }

    /**
     * Lets readBoxes and addAll share one traversal for both schemas; returning null drops the
     * slot.
     */
    private interface Decoder {
        EssentialsPokemon decode(Object value, int boxNumber, int slotNumber);
    }

    private static EssentialsPokemon decodeModern(Object value, int boxNumber, int slotNumber) {
        if (!(value instanceof RubyMarshal.RObject mon)) {
            return null;
        }
        Object speciesValue = mon.get("@species");
        // A species stored as anything other than a Symbol yields null and the slot is skipped.
        String species = symbolName(speciesValue);
        if (species == null || species.isEmpty()) {
            return null;                       // not a Pokemon shape
        }

        // Fusion status comes from the class of @species_data, not from the symbol text. If the
        // symbol then fails to parse, fused stays true while bodyDex and headDex stay -1.
        boolean fused = mon.get("@species_data") instanceof RubyMarshal.RObject data
                && "GameData::FusedSpecies".equals(data.className);
        int bodyDex = -1;
        int headDex = -1;
        if (fused) {
            int[] parts = parseFusionSymbol(species);
            if (parts != null) {
                bodyDex = parts[0];
                headDex = parts[1];
            }
        }

        List<String> moves = new ArrayList<>();
        // Move entries that carry no Symbol id are dropped, so the list can be shorter than the
        // save's move array.
        if (mon.get("@moves") instanceof List<?> moveList) {
            for (Object move : moveList) {
                String id = move instanceof RubyMarshal.RObject m
                        ? symbolName(m.get("@id"))
                        : symbolName(move);        // a move may also be a bare symbol
                if (id != null) {
                    moves.add(normalizeSymbol(id));
                }
            }
        }

        String otName = "";
        long otId = 0;
        int otGender = 0;
        int otLanguage = 0;
        Object owner = mon.get("@owner");
        // Without an owner object, the OT name defaults to "" and the OT id, gender and language
        // default to 0.
        if (owner instanceof RubyMarshal.RObject o) {
            otName = asString(o.get("@name"), "");
            otId = asLong(o.get("@id"), 0);
            otGender = (int) asLong(o.get("@gender"), 0);
            otLanguage = (int) asLong(o.get("@language"), 0);
        }

        // Shiny is true only when @shiny is Boolean.TRUE; nil, a number or absence all read as
        // false. Nickname is null unless @name is a real String.
        return new EssentialsPokemon(
                boxNumber, slotNumber,
                species, -1, fused, bodyDex, headDex,
                (int) asLong(mon.get("@form"), 0),
                (int) asLong(mon.get("@level"), -1),   // -1 when @level is absent
                (int) asLong(mon.get("@exp"), 0),
                asString(mon.get("@name"), null),
                normalizeSymbol(symbolName(mon.get("@nature"))),
                normalizeSymbol(symbolName(mon.get("@ability"))),
                normalizeSymbol(symbolName(mon.get("@poke_ball"))), -1,
                normalizeSymbol(symbolName(mon.get("@item"))), -1,
                List.copyOf(moves), List.of(),
                symbolStatHash(mon.get("@iv")), symbolStatHash(mon.get("@ev")),
                Boolean.TRUE.equals(mon.get("@shiny")),
                (int) asLong(mon.get("@gender"), 0),
                (int) asLong(mon.get("@happiness"), 0),
                (int) asLong(mon.get("@pokerus"), 0),
                asLong(mon.get("@personalID"), 0),
                otName, otId, otGender, otLanguage,
                (int) asLong(mon.get("@obtain_level"), 0)
        );
    }

    private static EssentialsPokemon decodeLegacy(Object value, int boxNumber, int slotNumber) {
        if (!(value instanceof RubyMarshal.RObject mon)) {
            return null;
        }
        // A missing or non-numeric @species reads as 0, so it is rejected by the positive-index
        // check below along with explicit zeros.
        int species = (int) asLong(mon.get("@species"), 0);
        if (species <= 0) {
            return null;
        }
        List<Integer> moves = new ArrayList<>();
        if (mon.get("@moves") instanceof List<?> moveList) {
            for (Object move : moveList) {
                // Only move objects with a positive @id are kept; bare values and zero ids are
                // skipped.
                if (move instanceof RubyMarshal.RObject m) {
                    int id = (int) asLong(m.get("@id"), 0);
                    if (id > 0) {
                        moves.add(id);
                    }
                }
            }
        }
        long personalId = asLong(mon.get("@personalID"), 0);
        // The same @trainerID feeds both the shininess rule and the record's otId.
        long trainerId = asLong(mon.get("@trainerID"), 0);

        return new EssentialsPokemon(
                boxNumber, slotNumber,
                null, species, false, -1, -1,
                (int) asLong(mon.get("@form"), 0),
                -1,                     // level is not read from legacy saves
                (int) asLong(mon.get("@exp"), 0),
                asString(mon.get("@name"), null),
                null, null, null, (int) asLong(mon.get("@ballused"), -1),
                null, (int) asLong(mon.get("@item"), 0),
                List.of(), List.copyOf(moves),
                arrayStats(mon.get("@iv")), arrayStats(mon.get("@ev")),
                legacyShiny(personalId, trainerId),
                (int) asLong(mon.get("@gender"), 0),
                (int) asLong(mon.get("@happiness"), 0),
                (int) asLong(mon.get("@pokerus"), 0),
                personalId,
                asString(mon.get("@ot"), ""),
                trainerId,
                (int) asLong(mon.get("@otgender"), 0),
                (int) asLong(mon.get("@language"), 0),
                (int) asLong(mon.get("@obtainLevel"), 0)
        );
    }

    // Split the 32-bit personality value into 16-bit halves x and y;
    // shiny when x ^ y ^ (trainerID >> 16 & 0xFFFF) ^ (trainerID & 0xFFFF) < 8.
    private static boolean legacyShiny(long personalId, long trainerId) {
        // Masking keeps only bits 0 to 31 of each long. For personalId 0x12345678 and trainerId
        // 0x12345679, x ^ a is 0 and y ^ b is 1, so the result is 1 and the Pokemon is shiny.
        long x = (personalId >>> 16) & 0xFFFF;
        long y = personalId & 0xFFFF;
        long a = (trainerId >>> 16) & 0xFFFF;
        long b = trainerId & 0xFFFF;
        return (x ^ y ^ a ^ b) < 8;
    }

    /**
     * {@code "B<body>H<head>"} -> {@code {body, head}}; null for anything that is not
     * the standard fusion symbol shape.
     */
    static int[] parseFusionSymbol(String symbol) {
        // The shortest accepted shape is four characters, like "B1H2". The lookup takes the first
        // H after the leading B; "BH12" is rejected because h is 1, and a trailing "H" is rejected
        // because the head part would be empty.
        if (symbol == null || symbol.length() < 4 || symbol.charAt(0) != 'B') {
            return null;
        }
        int h = symbol.indexOf('H', 1);
        if (h < 2 || h == symbol.length() - 1) {
            return null;
        }
        try {
            // For "B25H6", h is 3, body parses "25" and head parses "6", giving {25, 6}.
            // Non-numeric parts throw and fall through to null.
            int body = Integer.parseInt(symbol.substring(1, h));
            int head = Integer.parseInt(symbol.substring(h + 1));
            return new int[]{body, head};
        } catch (NumberFormatException notAFusion) {
            return null;
        }
    }

    /**
     * Keys are lowercased Symbol names and non-Symbol keys are skipped. Non-numeric values become
     * 0, and a non-Hash input gives an empty map. Map.copyOf returns an immutable map with no
     * defined order.
     */
    private static Map<String, Integer> symbolStatHash(Object value) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = symbolName(entry.getKey());
                if (key != null) {
                    out.put(key.toLowerCase(Locale.ROOT), (int) asLong(entry.getValue(), 0));
                }
            }
        }
        return Map.copyOf(out);
    }

    /**
     * For [31, 0, 15] the result is hp=31, attack=0 and defense=15; a non-List input gives an
     * empty map.
     */
    private static Map<String, Integer> arrayStats(Object value) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (value instanceof List<?> list) {
            for (int i = 0; i < list.size() && i < LEGACY_STAT_ORDER.length; i++) {
                out.put(LEGACY_STAT_ORDER[i], (int) asLong(list.get(i), 0));
            }
        }
        return Map.copyOf(out);
    }

    /**
     * Strings and other non-Symbol values yield null, which callers treat as absent.
     */
    private static String symbolName(Object value) {
        return value instanceof RubyMarshal.Sym sym ? sym.name() : null;
    }

    /**
     * Lowercases an Essentials symbol name and turns spaces into underscores
     * ({@code "Mr Mime"} -> {@code "mr_mime"}, {@code "BLAZIKEN"} -> {@code "blaziken"}).
     * {@code null} passes through.
     */
    static String normalizeSymbol(String symbol) {
        return symbol == null ? null : symbol.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * A linear scan that matches only Symbol keys by name, so a String key with the same text is
     * not found. Null means either the key is missing or its value is nil.
     */
    private static Object symbolValue(Map<?, ?> map, String key) {
        for (var entry : map.entrySet()) {
            if (entry.getKey() instanceof RubyMarshal.Sym sym && sym.name().equals(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String asString(Object value, String fallback) {
        return value instanceof String s ? s : fallback;
    }

    /**
     * Accepts any Number through longValue; callers that cast the result to int keep only its low
     * 32 bits.
     */
    private static long asLong(Object value, long fallback) {
        return value instanceof Number n ? n.longValue() : fallback;
    }

    /**
     * Species-order name list ({@code index -> name}) found in a {@code messages.dat},
     * anchored at index 1 ("Bulbasaur"); {@code null} when no such array exists.
     */
    public static List<String> speciesNameTable(byte[] messagesDat) {
        // The anchor is checked case-insensitively, and index 0 of the table is returned as
        // stored.
        return findAnchoredTable(messagesDat, 1, "Bulbasaur");
    }

    /**
     * Move-order name list ({@code index -> name}), same extraction as
     * {@link #speciesNameTable} but anchored at index 303 ("Tackle").
     */
    public static List<String> moveNameTable(byte[] messagesDat) {
        return findAnchoredTable(messagesDat, 303, "Tackle");
    }

    /** First string-heavy array whose {@code anchorIndex} element equals {@code anchorName}. */
    private static List<String> findAnchoredTable(byte[] messagesDat, int anchorIndex, String anchorName) {
        // Candidates are gathered depth-first across all roots with one shared identity set, so an
        // array reachable from several places is considered once. The first candidate with the
        // anchor at its index wins.
        List<List<?>> arrays = new ArrayList<>();
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object root : RubyMarshal.parseAll(messagesDat)) {
            collectStringArrays(root, arrays, visited, 0);
        }
        for (List<?> candidate : arrays) {
            if (anchorIndex < candidate.size()
                    && candidate.get(anchorIndex) instanceof String anchor
                    && anchor.equalsIgnoreCase(anchorName)) {
                List<String> names = new ArrayList<>(candidate.size());
                for (Object element : candidate) {
                    // Non-String elements become "" so every name keeps the index it had in the
                    // save.
                    names.add(element instanceof String s ? s : "");
                }
                return List.copyOf(names);
            }
        }
        return null;
    }

    private static void collectStringArrays(Object value, List<List<?>> out, Set<Object> visited, int depth) {
        // The depth cap stops very deep nesting from recursing further; anything below depth 30 is
        // never inspected.
        if (value == null || depth > 30) {
            return;
        }
        if (value instanceof List<?> list) {
            // Identity membership, not equals, prevents infinite loops on cyclic references and
            // rescanning shared arrays.
            if (!visited.add(list)) {
                return;
            }
            int strings = 0;
            for (Object element : list) {
                if (element instanceof String) {
                    strings++;
                }
            }
            // A candidate needs more than 50 elements and a strict majority of strings. With 60
            // elements, 31 strings qualifies but 30 does not, since 60 / 2 is 30.
            if (list.size() > 50 && strings > list.size() / 2) {
                out.add(list);
            }
            // Recursion continues even into accepted candidates, so a parent array is listed
            // before any nested string arrays.
            for (Object element : list) {
                collectStringArrays(element, out, visited, depth + 1);
            }
        } else if (value instanceof Map<?, ?> map) {
            if (!visited.add(map)) {
                return;
            }
            // Keys are searched as well as values, since a table could sit on either side of a
            // Hash entry.
            for (var entry : map.entrySet()) {
                collectStringArrays(entry.getKey(), out, visited, depth + 1);
                collectStringArrays(entry.getValue(), out, visited, depth + 1);
            }
        } else if (value instanceof RubyMarshal.RObject object) {
            if (!visited.add(object)) {
                return;
            }
            // Only instance-variable values are followed; the object's class name is never a
            // candidate.
            for (Object ivar : object.ivars.values()) {
                collectStringArrays(ivar, out, visited, depth + 1);
            }
        }
    }

}
