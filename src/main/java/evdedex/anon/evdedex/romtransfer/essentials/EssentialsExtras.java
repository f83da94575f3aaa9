/*
 * Reads an Essentials save's Ruby Marshal streams into a MarshalDoc node tree and turns single
 * party or box entries from it into nested maps of plain Java values for export. Doc.parse or
 * Doc.read walks the tree once, collecting located entries in stream order. GameData.load
 * separately gathers item and map names from loose files or an RGSSAD archive. build takes one
 * Located entry, the Doc's schema flag and an optional GameData, and emits source position,
 * re-encoded bytes with their hash, a generic ivar projection through plain, and a per-game
 * decoded view. The small helpers at the end strip Ivars, UserClass and Extended wrappers before
 * any type test, and every stage uses them.
 */
package evdedex.anon.evdedex.romtransfer.essentials;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;

/**
 * The extras layer for the Pokémon Essentials source games (Infinity, Insurgence, Infinite Fusion,
 * Xenoverse).
 *
 * <p>Parses a save's Ruby Marshal streams into a lossless document and turns one Pokémon's
 * object graph into the export's {@code extras}: source position, the re-encoded Marshal bytes
 * ({@code raw.marshal}), every ivar the object carries ({@code ivars}) and a named, per-game
 * {@code decoded} view.
 */
public final class EssentialsExtras {

    /**
     * Only static members and nested types are used, so no instance is ever made.
     */
    private EssentialsExtras() {}

    /** Extras block format version. */
    public static final int FORMAT_VERSION = 1;

    // ================================================================================
    //  The save document — lossless, with slot provenance and collision evidence.
    // ================================================================================

    /**
     * A parsed Essentials save: the Marshal stream list, the found Pokémon, and the box/slot
     * positions that occur in more than one storage.
     */
    public static final class Doc {
        /** Every object in the save stream, lossless. */
        public final List<MarshalDoc.Node> streams;
        /** {@code true} when the first stream is a hash with {@code :player} and {@code :storage_system}. */
        public final boolean modern;
        /** Every located Pokémon (party + every non-empty storage-box slot). */
        private final List<Located> all = new ArrayList<>();
        /** {@code "boxNumber:slot"} values found in more than one storage. */
        public final List<String> storageCollisions = new ArrayList<>();

        /**
         * Detection and collection both happen here. An empty stream list gives modern false and
         * collects nothing, because the legacy loop has no streams to visit.
         */
        private Doc(List<MarshalDoc.Node> streams) {
            this.streams = streams;
            // The first stream may be wrapped, for example in an Ivars node, so it is unwrapped
            // before the hash test.
            MarshalDoc.Node first = streams.isEmpty() ? null : unwrap(streams.get(0));
            // Both keys must be present. A hash with only one of them is treated as legacy, and
            // the legacy loop then skips it because it is not an Obj.
            modern = first instanceof MarshalDoc.Hsh h
                && hashGet(h, "player") != null && hashGet(h, "storage_system") != null;

            if (modern) {
                MarshalDoc.Hsh h = (MarshalDoc.Hsh) first;
                if (unwrap(hashGet(h, "player")) instanceof MarshalDoc.Obj player) {
                    // Party entries get box 0 and storage ordinal -1. The collision check skips
                    // box 0, and find matches party entries regardless of ordinal.
                    addSlots(ivar(player, "@party"), 0, -1);
                }
                if (unwrap(hashGet(h, "storage_system")) instanceof MarshalDoc.Obj storage) {
                    // The modern layout has one storage object, so all of its boxes carry ordinal
                    // 0.
                    addBoxes(storage, 0);
                }
            } else {
                // Counts PokemonStorage objects in stream order. The first one gets 0, and it is
                // the only storage whose box entries find returns.
                int storageOrdinal = 0;
                for (int i = 0; i < streams.size(); i++) {
                    if (!(unwrap(streams.get(i)) instanceof MarshalDoc.Obj o)) continue;
                    String cls = className(o);
                    // Class names must match exactly. Each PokeBattle_Trainer adds its party at
                    // box 0, and any other class is ignored.
                    if ("PokeBattle_Trainer".equals(cls)) {
                        addSlots(ivar(o, "@party"), 0, -1);
                    } else if ("PokemonStorage".equals(cls)) {
                        addBoxes(o, storageOrdinal++);
                    }
                }
            }

            // Record box positions that occur in more than one storage.
            Map<String, Integer> seen = new HashMap<>();
            // The map keeps the last ordinal seen for each "box:slot" key, so an entry is reported
            // when it differs from the one just before it. If storages 0, 1 and 0 all hold box 1
            // slot 5, "1:5" is added twice.
            for (Located l : all) {
                Integer prev = seen.put(l.boxNumber + ":" + l.slotNumber, l.storageOrdinal);
                // prev is an Integer and storageOrdinal an int, so != unboxes and compares values.
                // Party entries (box 0) never count as collisions.
                if (prev != null && prev != l.storageOrdinal && l.boxNumber > 0) {
                    storageCollisions.add(l.boxNumber + ":" + l.slotNumber);
                }
            }
        }

        /**
         * No exception is caught here, so anything parseAll throws reaches the caller.
         */
        public static Doc parse(byte[] save) {
            return new Doc(MarshalDoc.parseAll(save));
        }

        /**
         * Reads the whole file into memory before parsing; an I/O failure propagates as
         * IOException.
         */
        public static Doc read(Path save) throws IOException {
            return parse(Files.readAllBytes(save));
        }

        private void addBoxes(MarshalDoc.Obj storage, int storageOrdinal) {
            if (!(unwrap(ivar(storage, "@boxes")) instanceof MarshalDoc.Arr boxes)) return;
            for (int b = 0; b < boxes.items.size(); b++) {
                if (!(unwrap(boxes.items.get(b)) instanceof MarshalDoc.Obj box)) continue;
                addSlots(ivar(box, "@pokemon"), b + 1, storageOrdinal);
            }
        }

        /**
         * Slot numbers are 1-based array positions, and empty or non-object slots still take their
         * position. For a slot array [nil, obj], the object becomes slot 2.
         */
        private void addSlots(MarshalDoc.Node slots, int box, int storageOrdinal) {
            if (!(unwrap(slots) instanceof MarshalDoc.Arr arr)) return;
            for (int i = 0; i < arr.items.size(); i++) {
                if (!(unwrap(arr.items.get(i)) instanceof MarshalDoc.Obj mon)) continue;
                MarshalDoc.Node sp = unwrap(ivar(mon, "@species"));
                // In a modern save a slot counts as filled when @species is a symbol. In a legacy
                // save it must be a positive integer, so nil, 0 or a negative species marks the
                // slot empty. longOf is called twice because the first call only tests for null.
                boolean filled = modern
                    ? sp instanceof MarshalDoc.Sym
                    : longOf(sp) != null && longOf(sp) > 0;
                if (!filled) continue;
                all.add(new Located(box, i + 1, storageOrdinal, mon));
            }
        }

        /**
         * The view cannot be modified, but it shows the same Located records that find returns.
         */
        public List<Located> pokemon() {
            return Collections.unmodifiableList(all);
        }

        /**
         * Returns the first match in collection order, or null. For box 0 any party entry matches.
         * For a box only an entry from storage ordinal 0 is returned, so entries in later legacy
         * storages are reachable only through pokemon().
         */
        public Located find(int boxNumber, int slotNumber) {
            for (Located l : all) {
                if (l.boxNumber != boxNumber || l.slotNumber != slotNumber) continue;
                if (boxNumber == 0 || l.storageOrdinal == 0) return l;
            }
            return null;
        }
    }

    /**
     * One located Pokémon. {@code boxNumber} 0 is the party; {@code storageOrdinal} tells apart
     * several storage objects in one save (-1 for the party).
     */
    public record Located(int boxNumber, int slotNumber, int storageOrdinal, MarshalDoc.Obj node) {}

    // ================================================================================
    //  Game item / map data — loaded from the game's own data files.
    // ================================================================================

    /**
     * Per-save name dictionaries: item names from {@code english.dat} / {@code messages.dat},
     * map names from {@code MapInfos.rxdata}, read from a data directory or an RGSSAD archive.
     */
    public static final class GameData {
        /** Index-ordered item names. */
        public final List<String> itemNames;
        /** mapId -> map name (MapInfos.rxdata). */
        public final Map<Integer, String> mapNames;

        /**
         * Null arguments become empty immutable collections, so decode can index and look up
         * without null checks. Non-null arguments are stored as passed.
         */
        public GameData(List<String> itemNames, Map<Integer, String> mapNames) {
            this.itemNames = itemNames == null ? List.of() : itemNames;
            this.mapNames = mapNames == null ? Map.of() : mapNames;
        }

        /**
         * Never throws. Runtime and I/O errors are swallowed and whatever was read so far is
         * returned. A path that is neither a directory nor a regular file gives empty
         * dictionaries, and items left null become an empty list in the constructor.
         */
        public static GameData load(Path dataDirOrArchive) {
            List<String> items = null;
            Map<Integer, String> maps = new HashMap<>();
            try {
                // Collect the relevant files from a directory or an RGSSAD archive as name -> bytes.
                Map<String, byte[]> files = new LinkedHashMap<>();
                // In a directory only the three exact file names are looked up, so matching case
                // follows the file system.
                if (Files.isDirectory(dataDirOrArchive)) {
                    for (String n : new String[]{"english.dat", "messages.dat", "MapInfos.rxdata"}) {
                        Path f = dataDirOrArchive.resolve(n);
                        if (Files.isRegularFile(f)) {
                            files.put(n, Files.readAllBytes(f));
                        }
                    }
                } else if (Files.isRegularFile(dataDirOrArchive)) {
                    // The archive is read whole into memory. Rgssad.list enumerates its entries
                    // and Rgssad.read extracts the bytes of the ones kept.
                    byte[] arc = Files.readAllBytes(dataDirOrArchive);
                    for (Rgssad.Entry e : Rgssad.list(arc)) {
                        // For an entry named Data\Messages.DAT the base is Messages.DAT, which
                        // matches case-insensitively and is stored under messages.dat.
                        String n = e.name().replace('\\', '/');
                        String base = n.substring(n.lastIndexOf('/') + 1);
                        if (base.equalsIgnoreCase("messages.dat")
                            || base.equalsIgnoreCase("english.dat")
                            || base.equalsIgnoreCase("MapInfos.rxdata")) {
                            // The path is normalised to forward slashes and matched on its base
                            // name only. A later archive entry with the same base name replaces an
                            // earlier one. The entry is stored under the expected spelling.
                            String key = base.equalsIgnoreCase("messages.dat") ? "messages.dat"
                                : base.equalsIgnoreCase("english.dat") ? "english.dat" : "MapInfos.rxdata";
                            files.put(key, Rgssad.read(arc, e));
                        }
                    }
                }

                // english.dat is tried first. messages.dat is used only when english.dat is
                // absent, fails to parse or has no anchored array, because any non-null result
                // ends the search.
                for (String n : new String[]{"english.dat", "messages.dat"}) {
                    if (items != null || !files.containsKey(n)) continue;
                    try {
                        // anchoredStringArray returns null when no array holds both anchor
                        // strings, which leaves items null and lets the next file be tried.
                        items = anchoredStringArray(files.get(n), "Leftovers", "Master Ball");
                    } catch (RuntimeException ignored) {
                        // unreadable copy -> try the next candidate
                    }
                }
                // Map names come from a separate try block, so a bad MapInfos file does not
                // discard the item names already found.
                byte[] mi = files.get("MapInfos.rxdata");
                try {
                    if (mi != null
                        && RubyMarshal.parse(mi) instanceof Map<?, ?> m) {
                        for (var e : m.entrySet()) {
                            // An entry is kept only when its key is numeric and its value is an
                            // object whose @name is a String; every other entry is skipped
                            // silently.
                            if (e.getKey() instanceof Number k
                                && e.getValue() instanceof RubyMarshal.RObject info
                                && info.get("@name") instanceof String name) {
                                maps.put(k.intValue(), name);
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                    // keep the map names read so far
                }
            } catch (IOException | RuntimeException ignored) {
                // keep whatever was loaded so far
            }
            // items is still null when no candidate matched; the constructor then substitutes an
            // empty list.
            return new GameData(items, maps);
        }

        /**
         * Finds the first string array of more than 50 entries that contains both anchors and
         * returns it with non-string entries as {@code null}; {@code null} when none matches.
         */
        private static List<String> anchoredStringArray(byte[] data, String a, String b) {
            // Candidates are gathered in pre-order over every root stream, so an outer list is
            // tested before the lists nested inside it. A parse failure propagates to load, which
            // moves on to the next file.
            List<List<?>> found = new ArrayList<>();
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object root : RubyMarshal.parseAll(data)) collect(root, found, seen, 0);
            for (List<?> l : found) {
                // Both anchors must occur as equal elements of the same list, in any positions.
                if (!l.contains(a) || !l.contains(b)) continue;
                List<String> out = new ArrayList<>(l.size());
                // Non-strings become null instead of being dropped, so element n of the result
                // still corresponds to stored index n.
                for (Object x : l) out.add(x instanceof String s ? s : null);
                return out;
            }
            return null;
        }

        private static void collect(Object v, List<List<?>> out, Set<Object> seen, int depth) {
            // Walking stops below depth 30, which bounds the recursion on deeply nested data. Null
            // values are ignored.
            if (v == null || depth > 30) return;
            if (v instanceof List<?> l) {
                // The identity set visits each container once, even when it is shared or cyclic.
                // Two equal but distinct lists are both visited.
                if (!seen.add(l)) return;
                // Only lists with more than 50 elements are candidates. A list of exactly 50 is
                // not collected, but its elements are still walked.
                if (l.size() > 50) out.add(l);
                for (Object x : l) collect(x, out, seen, depth + 1);
            } else if (v instanceof Map<?, ?> m) {
                if (!seen.add(m)) return;
                for (Object x : m.values()) collect(x, out, seen, depth + 1);
            } else if (v instanceof RubyMarshal.RObject r) {
                if (!seen.add(r)) return;
                for (Object x : r.ivars.values()) collect(x, out, seen, depth + 1);
            }
        }
    }

    // ================================================================================
    //  The extras builder
    // ================================================================================

    /**
     * Build the complete {@code extras} document for one located Pokémon.
     *
     * @param doc   the parsed save (used for the schema flavor)
     * @param p     the located Pokémon
     * @param game  the source game (selects the per-game decoding)
     * @param data  item / map name dictionaries, may be {@code null}
     */
    public static LinkedHashMap<String, Object> build(Doc doc, Located p, RomPokemonRecord.SourceGame game,
                                                      GameData data) {
        // The key order is fixed by the LinkedHashMap: formatVersion, source, raw, ivars, decoded.
        // Of doc, only the modern flag is read here.
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("formatVersion", FORMAT_VERSION);

        LinkedHashMap<String, Object> src = new LinkedHashMap<>();
        src.put("game", game.name());
        // The schema label follows the same flag that selected the modern or legacy collection
        // path in Doc.
        src.put("schema", doc.modern ? "MODERN_SYMBOLS" : "LEGACY_INDICES");
        // container is derived only from box number 0. For party entries storageOrdinal is -1 and
        // box is 0.
        src.put("container", p.boxNumber == 0 ? "party" : "box");
        src.put("box", p.boxNumber);
        src.put("slot", p.slotNumber);
        src.put("storageOrdinal", p.storageOrdinal);
        src.put("className", className(p.node));
        m.put("source", src);

        // The object re-encoded on its own as a Marshal stream, with its hash.
        byte[] marshal = marshalBytes(p.node);
        LinkedHashMap<String, Object> raw = new LinkedHashMap<>();
        // The byte array itself is stored, not an encoded text form; serialising it is left to
        // whatever consumes the map.
        raw.put("marshal", marshal);
        // The digest covers the re-encoded bytes, not the original slice of the save file.
        raw.put("marshalSha256", sha256(marshal));
        m.put("raw", raw);

        // Every recorded ivar, lossless
        m.put("ivars", plainObject(p.node, new IdentityHashMap<>()));

        // Decoded, named, per game
        m.put("decoded", decode(p.node, game, doc.modern, data, 0));
        return m;
    }

    /** Re-encode one node as a Marshal stream. */
    public static byte[] marshalBytes(MarshalDoc.Node node) {
        // The single node is handed to emitAll as a one-element stream list.
        return MarshalDoc.emitAll(List.of(node));
    }

    /**
     * Indexed by a value modulo 25. A masked personalID of 30 gives 30 % 25 = 5, which is bold.
     */
    private static final String[] NATURES = {
        "hardy", "lonely", "brave", "adamant", "naughty",
        "bold", "docile", "relaxed", "impish", "lax",
        "timid", "hasty", "serious", "jolly", "naive",
        "modest", "mild", "quiet", "bashful", "rash",
        "calm", "gentle", "sassy", "careful", "quirky"};

    /**
     * decode maps integer statuses 0 to 5 through this table and passes any other status value
     * through unchanged.
     */
    private static final String[] STATUSES = {"none", "sleep", "poison", "burn", "paralysis", "frozen"};

    /** Obtain-mode names by index. */
    private static final String[] OBTAIN_MODES = {"met", "egg", "traded", "unused3", "fateful_encounter"};

    /**
     * Ball names by index for the standard set; each game's own extra balls follow these, and
     * indices beyond a game's list decode to null.
     */
    private static final String[] BALLS_STANDARD = {
        "POKEBALL", "GREATBALL", "SAFARIBALL", "ULTRABALL", "MASTERBALL", "NETBALL", "DIVEBALL",
        "NESTBALL", "REPEATBALL", "TIMERBALL", "LUXURYBALL", "PREMIERBALL", "DUSKBALL", "HEALBALL",
        "QUICKBALL", "CHERISHBALL", "FASTBALL", "LEVELBALL", "LUREBALL", "HEAVYBALL", "LOVEBALL",
        "FRIENDBALL", "MOONBALL"};

    /**
     * BALLS_STANDARD holds 23 names (indices 0 to 22), so for INFINITY index 23 is SPORTBALL, 24
     * is ARKBALL and 25 or more decodes to null. The INSURGENCE list covers 23 to 30 and the
     * XENOVERSE list 23 to 28.
     */
    private static final String[] BALLS_INFINITY_EXTRA = {"SPORTBALL", "ARKBALL"};

    /** Insurgence extra balls, following BALLS_STANDARD. */
    private static final String[] BALLS_INSURGENCE_EXTRA = {
        "SPORTBALL", "NUZLOCKEBALL", "ANCIENTBALL", "DELTABALL", "SNOREBALL", "SHINYBALL",
        "SYNCBALL", "MASTERBALL2"};

    /** Xenoverse extra balls, following BALLS_STANDARD. */
    private static final String[] BALLS_XENOVERSE_EXTRA = {
        "OLDBALL", "XENOBALL", "TERRORBALL", "SILVABALL", "GEOBALL", "FURIABALL"};

    // ---- Ribbon name tables (saved ribbon value -> name; index 0 unused). ----
    private static final String[] RIBBONS_STANDARD = (
        "-,HOENNCOOL,HOENNCOOLSUPER,HOENNCOOLHYPER,HOENNCOOLMASTER,"
            + "HOENNBEAUTY,HOENNBEAUTYSUPER,HOENNBEAUTYHYPER,HOENNBEAUTYMASTER,"
            + "HOENNCUTE,HOENNCUTESUPER,HOENNCUTEHYPER,HOENNCUTEMASTER,"
            + "HOENNSMART,HOENNSMARTSUPER,HOENNSMARTHYPER,HOENNSMARTMASTER,"
            + "HOENNTOUGH,HOENNTOUGHSUPER,HOENNTOUGHHYPER,HOENNTOUGHMASTER,"
            + "SINNOHCOOL,SINNOHCOOLSUPER,SINNOHCOOLHYPER,SINNOHCOOLMASTER,"
            + "SINNOHBEAUTY,SINNOHBEAUTYSUPER,SINNOHBEAUTYHYPER,SINNOHBEAUTYMASTER,"
            + "SINNOHCUTE,SINNOHCUTESUPER,SINNOHCUTEHYPER,SINNOHCUTEMASTER,"
            + "SINNOHSMART,SINNOHSMARTSUPER,SINNOHSMARTHYPER,SINNOHSMARTMASTER,"
            + "SINNOHTOUGH,SINNOHTOUGHSUPER,SINNOHTOUGHHYPER,SINNOHTOUGHMASTER,"
            + "WINNING,VICTORY,ABILITY,GREATABILITY,DOUBLEABILITY,MULTIABILITY,PAIRABILITY,WORLDABILITY,"
            + "CHAMPION,SINNOHCHAMP,RECORD,EVENT,LEGEND,GORGEOUS,ROYAL,GORGEOUSROYAL,"
            + "ALERT,SHOCK,DOWNCAST,CARELESS,RELAX,SNOOZE,SMILE,FOOTPRINT,ARTIST,EFFORT,"
            + "BIRTHDAY,SPECIAL,CLASSIC,PREMIER,SOUVENIR,WISHING,NATIONAL,COUNTRY,"
            + "BATTLECHAMPION,REGIONALCHAMPION,EARTH,WORLD,NATIONALCHAMPION,WORLDCHAMPION").split(",");

    // = standard table with 32 gym badges in slots 1..32 and the Infinity-specific
    //   entries at slots 50, 52, 53 and 77.
    private static final String[] RIBBONS_INFINITY;
    static {
        // The clone leaves RIBBONS_STANDARD unchanged. Both tables have 81 entries (0 to 80), and
        // the overridden slots 50, 52, 53 and 77 hold SINNOHCHAMP, EVENT, LEGEND and EARTH in the
        // standard table.
        RIBBONS_INFINITY = RIBBONS_STANDARD.clone();
        String[] gyms = ("BOULDER,CASCADE,THUNDER,RAINBOW,SOUL,MARSH,VOLCANO,EARTH,"
            + "ZEPHYR,HIVE,PLAIN,FOG,STORM,MINERAL,GLACIER,RISING,"
            + "STONE,KNUCKLE,DYNAMO,HEAT,BALANCE,FEATHER,MIND,RAIN,"
            + "COAL,FOREST,COBBLE,FEN,RELIC,MINE,ICICLE,BEACON").split(",");
        // Copying 32 names into 1..32 replaces all twenty HOENN entries and the first twelve
        // SINNOH ones. Slots 33 to 40 keep their standard SINNOH names.
        System.arraycopy(gyms, 0, RIBBONS_INFINITY, 1, 32);
        RIBBONS_INFINITY[50] = "CHAMPION2";
        RIBBONS_INFINITY[52] = "CHAMPION3";
        RIBBONS_INFINITY[53] = "CHAMPION4";
        RIBBONS_INFINITY[77] = "EARTH2";
    }

    /** Ivar name -> how the decoder treats it; ivars not listed here are reported as unclassified. */
    public static final Map<String, String> CLASSIFICATION;
    static {
        // Insertion order is kept, so iteration lists the decoded group first, then the
        // battle-state group, then the trainer-data keys. unclassifiedIvars only tests membership.
        CLASSIFICATION = new LinkedHashMap<>();
        String decoded = "decoded";
        for (String k : new String[]{"@species", "@form", "@exp", "@name", "@personalID", "@iv", "@ev", "@moves",
            "@item", "@mail", "@happiness", "@status", "@statusCount", "@pokerus", "@markings", "@ribbons", "@hp",
            "@totalhp", "@attack", "@defense", "@speed", "@spatk", "@spdef", "@fused", "@timeReceived",
            "@timeEggHatched", "@ballused", "@obtainMode", "@obtainMap", "@obtainText", "@obtainLevel",
            "@hatchedMap", "@ot", "@trainerID", "@otgender", "@language", "@abilityflag", "@genderflag",
            "@natureflag", "@shinyflag", "@eggsteps", "@firstmoves", "@forcedForm", "@forcedform", "@formTime",
            "@deltaflag", "@eggmovesarray", "@heartgauge", "@hypermode", "@shadow", "@savedev", "@savedexp",
            "@shadowmoves", "@shadowmovenum", "@hue", "@reversed", "@perma_faint", "@armorHeld", "@ballcapsule0",
            "@ballcapsule1", "@ballcapsule2", "@ballcapsule3", "@ballcapsule4", "@ballcapsule5", "@ballcapsule6",
            "@ballcapsule7", "@megaFlygon", "@megaTyranitar", "@normalMewtwo", "@normalMegaMewtwoX",
            "@normalMegaMewtwoY", "@shadowMewtwo", "@shadowMegaMewtwo", "@zygardeForm", "@eggswitchlvl",
            "@ribbonsAllowed", "@pokerusTime", "@game_code", "@ultraDeltaOmega", "@hpMoltiplier", "@boss",
            "@bossBg", "@normalhp", "@statsOverride", "@abilityOverride", "@chatter", "@level", "@nature",
            "@nature_for_stats", "@ability", "@ability_index", "@gender", "@shiny", "@natural_shiny",
            "@debug_shiny", "@radar_shiny", "@head_shiny", "@body_shiny", "@glitter", "@hiddenPowerType", "@type1",
            "@type2", "@ivMaxed", "@first_moves", "@learned_moves", "@poke_ball", "@obtain_method", "@obtain_map",
            "@obtain_text", "@obtain_level", "@hatched_map", "@owner", "@steps_to_hatch", "@cool", "@beauty",
            "@cute", "@smart", "@tough", "@sheen", "@heart_gauge", "@hyper_mode", "@saved_exp", "@saved_ev",
            "@shadow_moves", "@forced_form", "@time_form_set", "@size_category", "@species_data", "@original_body",
            "@original_head", "@exp_when_fused_head", "@exp_when_fused_body", "@exp_gained_since_fused",
            "@exp_gained_with_player", "@body_original_ability_index", "@head_original_ability_index",
            "@evolve_from_party", "@pif_sprite", "@preEvolved_pif_sprite", "@spriteform_body", "@spriteform_head",
            "@sprite_letter", "@sprite_scale", "@hat", "@hat_x", "@hat_y", "@hat_mirrored_horizontal",
            "@hat_mirrored_vertical", "@ow_coordinates", "@force_disobey"}) {
            // Every name in this group carries the same label text.
            CLASSIFICATION.put(k, decoded);
        }
        for (String k : new String[]{"@itemInitial", "@itemRecycle", "@belch", "@burstAttack", "@primalBattle",
            "@busted", "@canPrimal"}) {
            // These keys carry a label instead of "decoded"; decode still reads some of them, for
            // example @itemInitial, @itemRecycle and @belch.
            CLASSIFICATION.put(k, "battle-state (decoded as-is, reset by the game after each battle)");
        }
        CLASSIFICATION.put("@moves_hard", "trainer-data only");
        CLASSIFICATION.put("@moves_easy", "trainer-data only");
    }

    /** XOR threshold below which a Pokémon is shiny, per game. */
    public static int shinyThreshold(RomPokemonRecord.SourceGame game) {
        // Any game not listed, including future enum constants, falls to the default of 8. decode
        // passes the result to xorShiny.
        return switch (game) {
            case INFINITE_FUSION, INSURGENCE -> 16;
            case INFINITY -> 22;
            case XENOVERSE -> 26;
            default -> 8;
        };
    }

    /** Shiny rule: the XOR of the two 16-bit halves of (personalID ^ trainerID) is below the threshold. */
    public static boolean xorShiny(long personalId, long trainerId, int threshold) {
        // Masking to 32 bits makes a negative stored ID count as unsigned. For personalId
        // 0x12345678 and trainerId 0, the halves are 0x5678 and 0x1234, their XOR is 0x444C
        // (17484), and that is not shiny at any threshold here.
        long a = (personalId ^ trainerId) & 0xFFFF_FFFFL;
        // The comparison is strict. With personalId 0x00010000 and trainerId 0 the halves are 0
        // and 1, the XOR is 1, and 1 < 8 is shiny under the default threshold.
        return ((a & 0xFFFFL) ^ ((a >>> 16) & 0xFFFFL)) < threshold;
    }

    /**
     * Gender of a legacy-save Pokémon: 0 male, 1 female, 2 genderless (negative male ratio).
     * A stored gender flag wins; otherwise the low personalID byte is compared with the
     * species' female rate.
     */
    public static int legacyGender(RomPokemonRecord.SourceGame game, long personalId, Long genderFlag,
                                   float maleRatio) {
        // The ratio checks run before the flag, so a stored gender flag is only consulted for
        // species with a ratio strictly between 0 and 1. Only the flag's lowest bit is used.
        if (maleRatio < 0.0f) return 2;
        if (maleRatio >= 1.0f) return 0;
        if (maleRatio <= 0.0f) return 1;
        if (genderFlag != null) return (int) (genderFlag & 1L);
        int b = (int) (personalId & 0xFF);
        float femaleShare = 1.0f - maleRatio;
        // The female share picks a bucket. maleRatio 0.875 gives a share of 0.125 and rate 31; a
        // share of 0.5 gives 127.
        int rate = femaleShare < 0.19f ? 31
            : femaleShare < 0.38f ? 63 : femaleShare < 0.63f ? 127 : femaleShare < 0.82f ? 191 : 223;
        // The games differ only at bucket edges. With rate 31 and personalID low byte 31, the
        // default rule (31 <= 31) says female while INSURGENCE (31 <= 30) says male. For rate 63
        // both rules use <=.
        boolean female = switch (game) {
            case INSURGENCE -> rate == 31 ? b <= 30
                : rate == 63 ? b <= 63 : rate == 127 ? b <= 126 : rate == 191 ? b <= 190 : b < rate;
            default -> b <= rate;
        };
        return female ? 1 : 0;
    }

    /** Ball name -> Cobblemon-style id guess; null for names not ending in BALL and for MASTERBALL2. */
    static String ballId(String ball) {
        // POKEBALL becomes poke_ball and GREATBALL becomes great_ball. Any other name ending in
        // BALL keeps its lower-cased stem; MASTERBALL2 and names not ending in BALL return null.
        String b = ball.toUpperCase(Locale.ROOT);
        if (!b.endsWith("BALL") || b.equals("MASTERBALL2")) return null;
        String stem = b.substring(0, b.length() - 4).toLowerCase(Locale.ROOT);
        if (stem.equals("poke")) return "poke_ball";
        return stem + "_ball";
    }

    // ---- The decode itself ----

    private static LinkedHashMap<String, Object> decode(MarshalDoc.Obj mon, RomPokemonRecord.SourceGame game,
                                                        boolean modern, GameData data, int depth) {
        // Fields come from the same ivars under two layouts: modern symbols and snake_case names,
        // or legacy integer indices and camelCase names. A null data falls back to empty
        // dictionaries, so name lookups give null instead of failing.
        LinkedHashMap<String, Object> d = new LinkedHashMap<>();
        GameData gd = data == null ? new GameData(null, null) : data;
        // personalID as an unsigned 32-bit value
        Long pid = lng(mon, "@personalID");
        // Masking keeps the modulo and bit tests non-negative. A stored -1 becomes 4294967295, and
        // 4294967295 % 25 = 20 gives calm. A missing personalID counts as 0 here while the
        // personalId field stays null.
        long pidV = pid == null ? 0 : (pid & 0xFFFF_FFFFL);

        // ---- Species identity ----
        LinkedHashMap<String, Object> sp = new LinkedHashMap<>();
        if (modern) {
            String sym = sym(mon, "@species");
            sp.put("symbol", sym);
            // A non-null result marks a fused species, with the body number at index 0 and the
            // head number at index 1.
            int[] fusion = EssentialsSaveReader.parseFusionSymbol(sym);
            sp.put("fused", fusion != null);
            if (fusion != null) {
                sp.put("bodyNumber", fusion[0]);
                sp.put("headNumber", fusion[1]);
                sp.put("numberNote", "Infinite Fusion's own dex numbers (equal to National Dex "
                    + "only up to 251)");
            }
            // Only an object under @species_data is read; its class name and @id_number are copied
            // as stored.
            if (unwrap(ivar(mon, "@species_data")) instanceof MarshalDoc.Obj sd) {
                sp.put("speciesDataClass", className(sd));
                sp.put("speciesDataIdNumber", lng(sd, "@id_number"));
            }
            sp.put("form", lng(mon, "@form"));
            sp.put("forcedForm", lng(mon, "@forced_form"));
            // epoch turns integer seconds into a map of seconds and ISO-8601 UTC text, and leaves
            // null as null.
            sp.put("timeFormSet", epoch(lng(mon, "@time_form_set")));
            sp.put("sizeCategory", sym(mon, "@size_category"));
        } else {
            sp.put("index", lng(mon, "@species")); // legacy species index
            sp.put("form", lng(mon, "@form"));
            // Both spellings of the forced-form ivar are read, and @forcedForm wins when both are
            // set.
            sp.put("forcedForm", firstNonNull(lng(mon, "@forcedForm"), lng(mon, "@forcedform")));
            sp.put("formTime", epoch(lng(mon, "@formTime")));
            // The key is added only when the ivar exists. A value that is present but not boolean
            // is reported as null.
            if (has(mon, "@deltaflag")) sp.put("deltaFlag", bool(mon, "@deltaflag"));
        }
        d.put("species", sp);

        // ---- Level (stored only in the modern format) ----
        LinkedHashMap<String, Object> lv = new LinkedHashMap<>();
        lv.put("experience", lng(mon, "@exp"));
        // Legacy saves report level null and levelStored false. The experience value is then the
        // only level evidence.
        lv.put("level", modern ? lng(mon, "@level") : null);
        lv.put("levelStored", modern);
        d.put("level", lv);

        // ---- Nickname (nil when not set) ----
        String name = str(mon, "@name");
        LinkedHashMap<String, Object> nk = new LinkedHashMap<>();
        nk.put("text", name);
        // isNil is true for nil, for a missing ivar and for any value that is not a string,
        // because str returns null in all three cases.
        nk.put("isNil", name == null);
        d.put("nickname", nk);

        // ---- Identity: nature, ability, gender, shininess ----
        LinkedHashMap<String, Object> id = new LinkedHashMap<>();
        id.put("personalId", pid);
        if (modern) {
            // Modern saves store nature, ability, gender and shiny directly.
            id.put("nature", sym(mon, "@nature"));
            id.put("natureForStats", sym(mon, "@nature_for_stats"));
            // The nature derived from personalID is reported next to the stored one so the two can
            // be compared; with no personalID it is always hardy.
            id.put("natureFromPid", NATURES[(int) (pidV % 25)]);
            id.put("ability", sym(mon, "@ability"));
            id.put("abilityIndex", lng(mon, "@ability_index"));
            // The ability slot derived from personalID is its lowest bit, so 0 or 1.
            id.put("abilityIndexFromPid", pidV & 1);
            id.put("gender", lng(mon, "@gender"));
            Object shiny = plain(ivar(mon, "@shiny"));
            id.put("shinyStored", shiny);
            // Shininess by the personalID / owner-ID XOR rule
            Long ownerId = null;
            if (unwrap(ivar(mon, "@owner")) instanceof MarshalDoc.Obj owner) ownerId = lng(owner, "@id");
            // The formula needs the owner's @id. Without an owner object or ID, shinyByFormula is
            // false.
            boolean formula = ownerId != null && xorShiny(pidV, ownerId, shinyThreshold(game));
            id.put("shinyByFormula", formula);
            // A stored boolean always wins over the formula; the formula decides only when @shiny
            // is nil, missing or not boolean.
            id.put("shiny", shiny instanceof Boolean b ? b : formula);
            id.put("naturalShiny", bool(mon, "@natural_shiny"));
            id.put("debugShiny", bool(mon, "@debug_shiny"));
            id.put("radarShiny", bool(mon, "@radar_shiny"));
            id.put("headShiny", bool(mon, "@head_shiny"));
            id.put("bodyShiny", bool(mon, "@body_shiny"));
            id.put("glitter", bool(mon, "@glitter"));
            id.put("hiddenPowerType", sym(mon, "@hiddenPowerType"));
            id.put("type1Override", sym(mon, "@type1"));
            id.put("type2Override", sym(mon, "@type2"));
        } else {
            // Legacy saves derive nature, ability slot and shininess from personalID unless a flag overrides them.
            Long natureFlag = lng(mon, "@natureflag");
            id.put("natureFlag", natureFlag);
            // The flag overrides personalID. natureFlag 13 gives jolly; with no flag a masked
            // personalID of 30 gives bold.
            int natureIndex = natureFlag != null ? (int) (natureFlag % 25) : (int) (pidV % 25);
            id.put("nature", NATURES[natureIndex]);
            id.put("natureSource", natureFlag != null ? "@natureflag" : "personalID % 25");
            Long abilityFlag = lng(mon, "@abilityflag");
            id.put("abilityFlag", abilityFlag);
            // Without @abilityflag the slot is the personalID's low bit, so 0 or 1; only a stored
            // flag can give higher slots.
            long abilitySlot = abilityFlag != null ? abilityFlag : (pidV & 1);
            id.put("abilitySlot", abilitySlot);
            // Slot 0 reads "normal ability 1", slot 1 "normal ability 2" and slot 2 "hidden
            // ability 1".
            id.put("abilitySlotMeaning", abilitySlot <= 1 ? "normal ability " + (abilitySlot + 1)
                : "hidden ability " + (abilitySlot - 1));
            Object gf = plain(ivar(mon, "@genderflag"));
            id.put("genderFlag", gf);
            // The low personalID byte is exported so legacyGender can be applied later, once the
            // species' male ratio is known.
            id.put("genderPidByte", pidV & 0xFF);
            id.put("genderNote", "legacy saves store no gender: use legacyGender(game, personalId, "
                + "genderFlag, species maleRatio)");
            Object shinyFlag = plain(ivar(mon, "@shinyflag"));
            id.put("shinyFlag", shinyFlag);
            Long tid = lng(mon, "@trainerID");
            // The trainer ID sits on the mon object itself in legacy saves; a missing @trainerID
            // makes the formula false.
            boolean formula = tid != null && xorShiny(pidV, tid, shinyThreshold(game));
            id.put("shinyByFormula", formula);
            id.put("shinyThreshold", shinyThreshold(game));
            // Insurgence: a formula-shiny obtained in the Friend Safari is shiny even when the flag says otherwise.
            boolean shiny;
            if (game == RomPokemonRecord.SourceGame.INSURGENCE) {
                // The map name is taken from GameData, so without map names the name-based rule
                // never applies. A missing @obtainMap looks up -1.
                String map = gd.mapNames.get(intOr(lng(mon, "@obtainMap"), -1));
                // The order matters: a true flag wins first, then the formula plus the exact map
                // name can override a false flag, and otherwise a boolean flag decides, with the
                // formula used when the flag is absent.
                if (Boolean.TRUE.equals(shinyFlag)) {
                    shiny = true;
                } else if (formula && "Friend Safari".equals(map)) {
                    shiny = true;
                } else {
                    shiny = shinyFlag instanceof Boolean b ? b : formula;
                }
            } else {
                shiny = shinyFlag instanceof Boolean b ? b : formula;
            }
            id.put("shiny", shiny);
            // @hue is reported here only when present, and again in the INFINITY game-specific
            // block.
            if (has(mon, "@hue")) id.put("hue", lng(mon, "@hue"));
        }
        id.put("superShinyConcept", "none of these four games has one");
        d.put("identity", id);

        // ---- IVs / EVs: modern = Hash keyed by stat symbol, legacy = positional array ----
        d.put("ivs", stats(ivar(mon, "@iv"), modern));
        d.put("evs", stats(ivar(mon, "@ev"), modern));
        // Every symbol key of @ivMaxed is listed, lower-cased, whatever its value is; non-symbol
        // keys are skipped.
        if (modern && unwrap(ivar(mon, "@ivMaxed")) instanceof MarshalDoc.Hsh h) {
            List<String> maxed = new ArrayList<>();
            for (MarshalDoc.Node[] kv : h.pairs) {
                if (unwrap(kv[0]) instanceof MarshalDoc.Sym s) maxed.add(s.name.toLowerCase(Locale.ROOT));
            }
            d.put("hyperTrained", maxed);
        }

        // ---- Stats as stored; Xenoverse HP is divided by @ultraDeltaOmega ----
        LinkedHashMap<String, Object> st = new LinkedHashMap<>();
        Long hp = lng(mon, "@hp");
        Long udo = lng(mon, "@ultraDeltaOmega");
        st.put("hpStored", hp);
        // This applies only to XENOVERSE with a positive divisor and a stored HP. Integer division
        // truncates, so a stored 301 with divisor 3 reports 100. hpStored always keeps the raw
        // value.
        if (game == RomPokemonRecord.SourceGame.XENOVERSE && udo != null && udo > 0 && hp != null) {
            st.put("hp", hp / udo);
            st.put("hpObfuscationMultiplier", udo);
        } else {
            st.put("hp", hp);
        }
        st.put("totalHp", lng(mon, "@totalhp"));
        st.put("attack", lng(mon, "@attack"));
        st.put("defense", lng(mon, "@defense"));
        st.put("speed", lng(mon, "@speed"));
        st.put("specialAttack", lng(mon, "@spatk"));
        st.put("specialDefense", lng(mon, "@spdef"));
        d.put("storedStats", st);

        // ---- Moves: modern symbols, legacy ids ----
        List<Object> moves = new ArrayList<>();
        // A missing or non-array @moves gives an empty list. Slot numbers are 1-based positions.
        if (unwrap(ivar(mon, "@moves")) instanceof MarshalDoc.Arr arr) {
            for (int i = 0; i < arr.items.size(); i++) {
                LinkedHashMap<String, Object> mv = new LinkedHashMap<>();
                mv.put("slot", i + 1);
                if (unwrap(arr.items.get(i)) instanceof MarshalDoc.Obj mo) {
                    // Modern move IDs are symbols under "symbol"; legacy ones are integers under
                    // "id". A move without @id gets null.
                    mv.put(modern ? "symbol" : "id", modern ? sym(mo, "@id") : lng(mo, "@id"));
                    mv.put("pp", lng(mo, "@pp"));
                    mv.put("ppUps", lng(mo, "@ppup"));
                } else {
                    // Non-object slots, including nil, keep only their slot and their plain value.
                    mv.put("value", plain(arr.items.get(i)));
                }
                moves.add(mv);
            }
        }
        d.put("moves", moves);
        // The ivar name depends on the layout, and only the matching spelling is read.
        d.put("firstMoves", plain(ivar(mon, modern ? "@first_moves" : "@firstmoves")));
        if (modern) d.put("learnedMoves", plain(ivar(mon, "@learned_moves")));
        if (has(mon, "@eggmovesarray")) d.put("eggMoves", plain(ivar(mon, "@eggmovesarray")));

        // ---- Held item (symbol vs index into the item name list) ----
        LinkedHashMap<String, Object> it = new LinkedHashMap<>();
        if (modern) {
            String isym = sym(mon, "@item");
            it.put("symbol", isym);
            // The id guess is just the item symbol lower-cased, with no other mapping.
            it.put("cobblemonIdGuess", isym == null ? null : isym.toLowerCase(Locale.ROOT));
        } else {
            Long idx = lng(mon, "@item");
            it.put("index", idx);
            // Index 0, negative indices and indices past the name list give no name. Index n reads
            // itemNames.get(n), which stays aligned because anchoredStringArray keeps nulls in
            // place.
            String nm = idx != null && idx > 0 && idx < gd.itemNames.size()
                ? gd.itemNames.get(idx.intValue()) : null;
            it.put("name", nm);
            // The guess comes only from the looked-up display name; an unnamed index gets no
            // guess.
            it.put("cobblemonIdGuess", nm == null ? null : idGuess(nm));
            it.put("itemInitial", lng(mon, "@itemInitial"));
            it.put("itemRecycle", lng(mon, "@itemRecycle"));
        }
        d.put("heldItem", it);
        d.put("mail", plain(ivar(mon, "@mail")));

        // ---- Ball: modern symbol, legacy index ----
        LinkedHashMap<String, Object> ball = new LinkedHashMap<>();
        if (modern) {
            String b = sym(mon, "@poke_ball");
            ball.put("symbol", b);
            // ballId returns null for names it cannot map, so an unknown symbol yields a null
            // guess.
            ball.put("cobblemonIdGuess", b == null ? null : ballId(b));
        } else {
            Long b = lng(mon, "@ballused");
            ball.put("index", b);
            // A missing @ballused becomes -1, which ballName maps to null.
            String bn = ballName(game, b == null ? -1 : b.intValue());
            ball.put("name", bn);
            ball.put("cobblemonIdGuess", bn == null ? null : ballId(bn));
            // Insurgence ball capsule seals (@ballcapsule0..7 set to true)
            if (game == RomPokemonRecord.SourceGame.INSURGENCE) {
                List<Integer> seals = new ArrayList<>();
                // Only capsule ivars that are exactly true are listed; false, nil and absent ones
                // are left out.
                for (int i = 0; i < 8; i++) {
                    if (Boolean.TRUE.equals(bool(mon, "@ballcapsule" + i))) seals.add(i);
                }
                ball.put("ballCapsuleSealsOn", seals);
            }
        }
        d.put("ball", ball);

        // ---- Origin / OT ----
        LinkedHashMap<String, Object> or = new LinkedHashMap<>();
        Long mode = lng(mon, modern ? "@obtain_method" : "@obtainMode");
        or.put("mode", mode);
        // Only values 0 to 4 have names. A value of 1 gives egg, and anything outside that range
        // gives null.
        or.put("modeName", mode == null || mode < 0 || mode >= OBTAIN_MODES.length ? null : OBTAIN_MODES[mode.intValue()]);
        Long map = lng(mon, modern ? "@obtain_map" : "@obtainMap");
        or.put("map", map);
        // Map names come from GameData, so without loaded names every mapName is null while the
        // numeric map is kept.
        or.put("mapName", map == null ? null : gd.mapNames.get(map.intValue()));
        or.put("text", str(mon, modern ? "@obtain_text" : "@obtainText"));
        or.put("level", lng(mon, modern ? "@obtain_level" : "@obtainLevel"));
        Long hm = lng(mon, modern ? "@hatched_map" : "@hatchedMap");
        or.put("hatchedMap", hm);
        or.put("hatchedMapName", hm == null ? null : gd.mapNames.get(hm.intValue()));
        // Each timer may be integer seconds or a Time object; timeValue handles both, and nil
        // gives null.
        or.put("timeReceived", timeValue(ivar(mon, "@timeReceived")));
        or.put("timeEggHatched", timeValue(ivar(mon, "@timeEggHatched")));
        d.put("origin", or);

        LinkedHashMap<String, Object> ow = new LinkedHashMap<>();
        // A modern entry without an owner object gets an empty owner map, because the legacy
        // branch is skipped when modern is true.
        if (modern && unwrap(ivar(mon, "@owner")) instanceof MarshalDoc.Obj owner) {
            Long oid = lng(owner, "@id");
            ow.put("id", oid);
            // The 32-bit ID splits into two 16-bit halves. An ID of 0x00010002 gives publicId 2
            // and secretId 1.
            ow.put("publicId", oid == null ? null : (oid & 0xFFFFL));
            ow.put("secretId", oid == null ? null : ((oid >>> 16) & 0xFFFFL));
            ow.put("name", str(owner, "@name"));
            ow.put("gender", lng(owner, "@gender"));
            ow.put("language", lng(owner, "@language"));
        } else if (!modern) {
            Long tid = lng(mon, "@trainerID");
            ow.put("id", tid);
            ow.put("publicId", tid == null ? null : (tid & 0xFFFFL));
            ow.put("secretId", tid == null ? null : ((tid >>> 16) & 0xFFFFL));
            ow.put("name", str(mon, "@ot"));
            ow.put("gender", lng(mon, "@otgender"));
            ow.put("language", lng(mon, "@language"));
            if (game == RomPokemonRecord.SourceGame.INSURGENCE) {
                ow.put("languageNote", "Insurgence stores a continent REGION code here "
                    + "(pbGetLanguage -> getRegion), not a language");
            }
        }
        d.put("owner", ow);

        // ---- Condition: happiness, status, pokerus, eggsteps, markings ----
        LinkedHashMap<String, Object> cond = new LinkedHashMap<>();
        cond.put("happiness", lng(mon, "@happiness"));
        Object status = plain(ivar(mon, "@status"));
        // Integer statuses 0 to 5 become names, so 2 reads poison. Any other value, including nil
        // or a symbol, is reported as its plain value.
        cond.put("status", status instanceof Long l && l >= 0 && l < STATUSES.length
            ? STATUSES[l.intValue()] : status);
        cond.put("statusCount", lng(mon, "@statusCount"));
        Long pk = lng(mon, "@pokerus");
        if (pk != null) {
            LinkedHashMap<String, Object> pr = new LinkedHashMap<>();
            pr.put("raw", pk);
            // The high bits hold the strain and the low four bits the days. A raw value of 0x23
            // gives strain 2, days 3 and infected; 0x20 gives cured; 0 gives none.
            pr.put("strain", pk >> 4);
            pr.put("days", pk & 0x0F);
            pr.put("state", pk == 0 ? "none" : ((pk & 0x0F) == 0 ? "cured" : "infected"));
            cond.put("pokerus", pr);
        }
        // The legacy spelling wins when both exist. Only a positive step count marks an egg; 0, a
        // negative value or null does not.
        Long eggSteps = firstNonNull(lng(mon, "@eggsteps"), lng(mon, "@steps_to_hatch"));
        cond.put("eggSteps", eggSteps);
        cond.put("isEgg", eggSteps != null && eggSteps > 0);
        Long markings = lng(mon, "@markings");
        cond.put("markings", markings);
        if (markings != null) {
            List<Integer> bits = new ArrayList<>();
            // Only the low eight bits are tested. Markings of 5 (binary 101) list bits 0 and 2.
            for (int i = 0; i < 8; i++) if (((markings >> i) & 1) != 0) bits.add(i);
            cond.put("markingBits", bits);
        }
        d.put("condition", cond);

        // ---- Ribbons: raw values, plus names for legacy saves via the per-game table ----
        LinkedHashMap<String, Object> rb = new LinkedHashMap<>();
        Object ribbons = plain(ivar(mon, "@ribbons"));
        rb.put("values", ribbons);
        // Names are added only for legacy saves whose ribbon value is a list; modern ribbons stay
        // as raw values.
        if (!modern && ribbons instanceof List<?> rl) {
            String[] table = game == RomPokemonRecord.SourceGame.INFINITY
                ? RIBBONS_INFINITY : RIBBONS_STANDARD;
            List<String> names = new ArrayList<>();
            for (Object x : rl) {
                // Values 1 to 80 are looked up. A value of 50 reads CHAMPION2 under INFINITY and
                // SINNOHCHAMP otherwise, while 0, out-of-range numbers and non-integers are shown
                // as their string form.
                names.add(x instanceof Long i && i > 0 && i < table.length
                    ? table[i.intValue()] : String.valueOf(x));
            }
            rb.put("names", names);
        }
        d.put("ribbons", rb);

        // ---- Contest stats (only when present) ----
        if (has(mon, "@cool") || has(mon, "@sheen")) {
            LinkedHashMap<String, Object> cs = new LinkedHashMap<>();
            for (String k : new String[]{"@cool", "@beauty", "@cute", "@smart", "@tough", "@sheen"}) {
                cs.put(k.substring(1), lng(mon, k));
            }
            d.put("contest", cs);
        }

        // ---- Shadow Pokémon fields (only those present) ----
        LinkedHashMap<String, Object> sh = new LinkedHashMap<>();
        // Both spellings of each shadow field are checked, so a save can contribute either or
        // both. The exported key drops the leading @ and keeps the spelling found.
        for (String k : new String[]{"@shadow", "@heartgauge", "@heart_gauge", "@hypermode",
            "@hyper_mode", "@savedev", "@saved_ev", "@savedexp", "@saved_exp",
            "@shadowmoves", "@shadow_moves", "@shadowmovenum"}) {
            if (has(mon, k)) sh.put(k.substring(1), plain(ivar(mon, k)));
        }
        d.put("shadow", sh);

        // ---- Game-specific ivars ----
        LinkedHashMap<String, Object> gs = new LinkedHashMap<>();
        // The per-game blocks mostly copy plain values. Except where has() is tested, a missing
        // ivar still produces its key with a null value.
        switch (game) {
            case INFINITE_FUSION -> {
                LinkedHashMap<String, Object> fu = new LinkedHashMap<>();
                for (String k : new String[]{"@exp_when_fused_head", "@exp_when_fused_body",
                    "@exp_gained_since_fused", "@exp_gained_with_player",
                    "@body_original_ability_index", "@head_original_ability_index",
                    "@evolve_from_party"}) {
                    fu.put(k.substring(1), plain(ivar(mon, k)));
                }
                // The pre-fusion Pokémon, decoded recursively up to a fixed depth
                if (depth < 3) {
                    // The originals are decoded only while depth < 3, so nesting stops three
                    // levels below the top. Each is decoded as modern with the same game and data.
                    if (unwrap(ivar(mon, "@original_body")) instanceof MarshalDoc.Obj ob)
                        fu.put("originalBody", decode(ob, game, true, data, depth + 1));
                    if (unwrap(ivar(mon, "@original_head")) instanceof MarshalDoc.Obj oh)
                        fu.put("originalHead", decode(oh, game, true, data, depth + 1));
                }
                gs.put("fusion", fu);
                LinkedHashMap<String, Object> look = new LinkedHashMap<>();
                look.put("pifSprite", plain(ivar(mon, "@pif_sprite")));
                look.put("preEvolvedPifSprite", plain(ivar(mon, "@preEvolved_pif_sprite")));
                look.put("spriteformBody", plain(ivar(mon, "@spriteform_body")));
                look.put("spriteformHead", plain(ivar(mon, "@spriteform_head")));
                look.put("spriteLetter", plain(ivar(mon, "@sprite_letter")));
                look.put("spriteScale", plain(ivar(mon, "@sprite_scale")));
                look.put("hat", plain(ivar(mon, "@hat")));
                look.put("hatX", plain(ivar(mon, "@hat_x")));
                look.put("hatY", plain(ivar(mon, "@hat_y")));
                look.put("hatMirroredHorizontal", plain(ivar(mon, "@hat_mirrored_horizontal")));
                look.put("hatMirroredVertical", plain(ivar(mon, "@hat_mirrored_vertical")));
                gs.put("appearance", look);
                gs.put("kyuremFused", plain(ivar(mon, "@fused")));
                gs.put("owCoordinates", plain(ivar(mon, "@ow_coordinates")));
                gs.put("forceDisobey", plain(ivar(mon, "@force_disobey")));
            }
            case INSURGENCE -> {
                for (String k : new String[]{"@armorHeld", "@burstAttack", "@megaFlygon",
                    "@megaTyranitar", "@normalMewtwo", "@normalMegaMewtwoX", "@normalMegaMewtwoY",
                    "@shadowMewtwo", "@shadowMegaMewtwo", "@primalBattle", "@zygardeForm",
                    "@eggswitchlvl", "@ribbonsAllowed", "@pokerusTime", "@game_code"}) {
                    if (has(mon, k)) gs.put(k.substring(1), plain(ivar(mon, k)));
                }
                gs.put("kyuremFused", plain(ivar(mon, "@fused")));
            }
            case INFINITY -> {
                gs.put("hue", plain(ivar(mon, "@hue")));
                for (String k : new String[]{"@reversed", "@perma_faint"}) {
                    if (has(mon, k)) gs.put(k.substring(1), plain(ivar(mon, k)));
                }
                gs.put("kyuremFused", plain(ivar(mon, "@fused")));
            }
            case XENOVERSE -> {
                // These XENOVERSE values are copied as stored; lng and bool give null when the
                // type does not match.
                gs.put("ultraDeltaOmega", lng(mon, "@ultraDeltaOmega"));
                gs.put("boss", bool(mon, "@boss"));
                gs.put("bossBg", plain(ivar(mon, "@bossBg")));
                gs.put("hpMoltiplier", lng(mon, "@hpMoltiplier"));
                gs.put("busted", bool(mon, "@busted"));
                gs.put("canPrimal", bool(mon, "@canPrimal"));
                for (String k : new String[]{"@normalhp", "@statsOverride", "@abilityOverride", "@chatter"}) {
                    if (has(mon, k)) gs.put(k.substring(1), plain(ivar(mon, k)));
                }
                gs.put("kyuremFused", plain(ivar(mon, "@fused")));
            }
            default -> { }
        }
        // @belch is added for every game, including those that fall to the empty default case.
        gs.put("belch", plain(ivar(mon, "@belch")));
        d.put("gameSpecific", gs);

        return d;
    }

    // ---- decode helpers ----

    private static LinkedHashMap<String, Object> stats(MarshalDoc.Node v, boolean modern) {
        // Hash keys that are symbols are lower-cased, so :SPECIAL_ATTACK becomes special_attack.
        // Non-symbol keys use the string form of their plain value, and a repeated key overwrites
        // the earlier one.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        v = unwrap(v);
        if (v instanceof MarshalDoc.Hsh h) {
            for (MarshalDoc.Node[] kv : h.pairs) {
                String k = unwrap(kv[0]) instanceof MarshalDoc.Sym s
                    ? s.name.toLowerCase(Locale.ROOT) : String.valueOf(plain(kv[0]));
                out.put(k, plain(kv[1]));
            }
        } else if (v instanceof MarshalDoc.Arr a) {
            String[] order = {"hp", "attack", "defense", "speed", "special_attack", "special_defense"};
            for (int i = 0; i < a.items.size(); i++) {
                // The array is positional. Index 1 is attack, and a seventh element is reported as
                // extra6.
                out.put(i < order.length ? order[i] : "extra" + i, plain(a.items.get(i)));
            }
        }
        return out;
    }

    /**
     * Indices below 23 use the standard table, and higher ones use the game's extra table shifted
     * by 23. Negative indices, and games without extras past the standard range, give null.
     */
    private static String ballName(RomPokemonRecord.SourceGame game, int idx) {
        if (idx < 0) return null;
        if (idx < BALLS_STANDARD.length) return BALLS_STANDARD[idx];
        int e = idx - BALLS_STANDARD.length;
        String[] extra = switch (game) {
            case INSURGENCE -> BALLS_INSURGENCE_EXTRA;
            case INFINITY -> BALLS_INFINITY_EXTRA;
            case XENOVERSE -> BALLS_XENOVERSE_EXTRA;
            default -> new String[0];
        };
        return e < extra.length ? extra[e] : null;
    }

    /** Reproducible best-effort guess from a display name ("Poké Ball" -> "poke_ball"). */
    static String idGuess(String displayName) {
        // King's Rock becomes kings rock and then kings_rock; X Sp. Atk becomes x sp atk and then
        // x_sp_atk. Runs of other characters collapse to one underscore, and underscores at either
        // end are removed.
        String s = displayName.toLowerCase(Locale.ROOT).replace("é", "e").replace("'", "")
            .replace("’", "").replace(".", "");
        return s.trim().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    /** Ivar names present on this object that {@link #CLASSIFICATION} does not list. */
    public static List<String> unclassifiedIvars(MarshalDoc.Obj mon) {
        // Each ivar is reported once per occurrence, in stored order. A non-symbol key is reported
        // by its node's string form.
        List<String> out = new ArrayList<>();
        for (MarshalDoc.Node[] kv : mon.ivars) {
            String k = unwrap(kv[0]) instanceof MarshalDoc.Sym s ? s.name : String.valueOf(kv[0]);
            if (!CLASSIFICATION.containsKey(k)) out.add(k);
        }
        return out;
    }

    /** Nested class names that {@link #unknownNestedClasses} does not report. */
    public static final Set<String> KNOWN_NESTED_CLASSES = new LinkedHashSet<>(List.of(
        "PBMove", "Pokemon::Move", "Pokemon::Owner", "PIFSprite",
        "GameData::Species", "GameData::FusedSpecies",
        "Pokemon", "PokeBattle_Pokemon", "PokemonMail", "Mail",
        "Pokemon::Mail",
        "Time"));

    /** Class names of nested objects and user-defined values that are not in {@link #KNOWN_NESTED_CLASSES}. */
    public static Set<String> unknownNestedClasses(MarshalDoc.Obj mon) {
        // The root object's own class is never reported; only objects and user-defined values
        // nested below it are.
        Set<String> out = new LinkedHashSet<>();
        walkClasses(mon, out, Collections.newSetFromMap(new IdentityHashMap<>()), true);
        return out;
    }

    private static void walkClasses(MarshalDoc.Node n, Set<String> out,
                                    Set<Object> seen, boolean root) {
        // Wrappers are stripped, but a UserDef stays as it is, so its class name can still be
        // checked below.
        n = unwrapKeepUserDef(n);
        // The identity set stops cycles and repeat visits, so a class reached twice is still
        // reported only once.
        if (n == null || !seen.add(n)) return;
        if (n instanceof MarshalDoc.Obj o) {
            String c = className(o);
            if (!root && !KNOWN_NESTED_CLASSES.contains(c)) out.add(c);
            if (c.startsWith("GameData::")) return; // terminal in plainObject too
            for (MarshalDoc.Node[] kv : o.ivars) walkClasses(kv[1], out, seen, false);
        } else if (n instanceof MarshalDoc.Arr a) {
            for (MarshalDoc.Node c : a.items) walkClasses(c, out, seen, false);
        } else if (n instanceof MarshalDoc.Hsh h) {
            for (MarshalDoc.Node[] kv : h.pairs) {
                walkClasses(kv[0], out, seen, false);
                walkClasses(kv[1], out, seen, false);
            }
        } else if (n instanceof MarshalDoc.UserDef u) {
            // A user-defined value whose class node is not a symbol is reported as "?".
            String c = unwrap(u.className()) instanceof MarshalDoc.Sym s ? s.name : "?";
            if (!KNOWN_NESTED_CLASSES.contains(c)) out.add(c);
        }
    }

    // ---- Lossless generic projection ----

    /**
     * Project any node into plain Java values (maps, lists, strings, numbers). A container that is
     * reached again on its own path becomes {@code "_cycle"}.
     */
    public static Object plain(MarshalDoc.Node n) {
        // Each top-level call starts a fresh path map, so cycle markers never leak between calls.
        return plain(n, new IdentityHashMap<>());
    }

    private static Object plain(MarshalDoc.Node n, IdentityHashMap<MarshalDoc.Node, Boolean> onPath) {
        if (n == null) return null;

        // Wrapper nodes first
        if (n instanceof MarshalDoc.Ivars v) {
            // The wrapped value is projected first, because both the collapsed and the expanded
            // forms need it.
            Object inner = plain(v.inner, onPath);
            // Wrappers that only carry the string encoding collapse to their value
            boolean onlyEncoding = true;
            for (MarshalDoc.Node[] kv : v.ivars) {
                String k = unwrap(kv[0]) instanceof MarshalDoc.Sym s ? s.name : "";
                if (!k.equals("E") && !k.equals("encoding")) onlyEncoding = false;
            }
            // A string whose only wrapper ivar is the encoding marker becomes the bare string; any
            // other ivar keeps the full wrapper map.
            if (onlyEncoding) return inner;
            LinkedHashMap<String, Object> w = new LinkedHashMap<>();
            w.put("_value", inner);
            for (MarshalDoc.Node[] kv : v.ivars) {
                // The key is projected too, so a symbol key @x becomes "_ivar:@x" because plain
                // prefixes symbols with a colon.
                w.put("_ivar" + plain(kv[0], onPath), plain(kv[1], onPath));
            }
            // A wrapped Time also gets a decoded "_time" entry that includes the wrapper's ivars.
            if (v.inner instanceof MarshalDoc.UserDef u && "Time".equals(symName(u.className()))) {
                w.put("_time", decodeTime(u.payload(), v));
            }
            return w;
        }
        // A user subclass of a built-in keeps its class name next to the projected inner value.
        if (n instanceof MarshalDoc.UserClass uc) {
            LinkedHashMap<String, Object> w = new LinkedHashMap<>();
            w.put("_userClass", plain(uc.className, onPath));
            w.put("_value", plain(uc.inner, onPath));
            return w;
        }
        if (n instanceof MarshalDoc.Extended ext) {
            LinkedHashMap<String, Object> w = new LinkedHashMap<>();
            w.put("_extendedBy", plain(ext.moduleName, onPath));
            w.put("_value", plain(ext.inner, onPath));
            return w;
        }

        if (n instanceof MarshalDoc.Nil) return null;
        if (n instanceof MarshalDoc.Bool b) return b.value();
        if (n instanceof MarshalDoc.Fix f) return f.value();
        // BigNum: Long when it fits, decimal string otherwise
        if (n instanceof MarshalDoc.BigNum big) return bigToString(big);
        if (n instanceof MarshalDoc.Flt f) {
            // Marshal float text is parsed with Java's parser. Text it rejects, such as inf or
            // nan, is kept as "float:" followed by the text.
            String t = new String(f.text(), StandardCharsets.US_ASCII);
            try { return Double.parseDouble(t); } catch (NumberFormatException e) { return "float:" + t; }
        }
        // The colon keeps symbols apart from strings with the same text.
        if (n instanceof MarshalDoc.Sym s) return ":" + s.name;
        if (n instanceof MarshalDoc.Str s) {
            String t = utf8(s.bytes());
            return t != null ? t : s.bytes().clone(); // non-UTF-8 content kept as raw bytes
        }
        // The payload is copied, so changing the projected map does not touch the node's bytes. A
        // Time value also gets a decoded "_time" map.
        if (n instanceof MarshalDoc.UserDef u) {
            LinkedHashMap<String, Object> w = new LinkedHashMap<>();
            w.put("_userDef", symName(u.className()));
            w.put("_payload", u.payload().clone());
            if ("Time".equals(symName(u.className()))) w.put("_time", decodeTime(u.payload(), null));
            return w;
        }

        // Containers: guard against cycles on the current path
        if (onPath.containsKey(n)) return "_cycle";
        onPath.put(n, Boolean.TRUE);
        try {
            if (n instanceof MarshalDoc.Arr a) {
                List<Object> out = new ArrayList<>(a.items.size());
                for (MarshalDoc.Node c : a.items) out.add(plain(c, onPath));
                return out;
            }
            if (n instanceof MarshalDoc.Hsh h) {
                // Keys become the string form of their plain value.
                LinkedHashMap<String, Object> out = new LinkedHashMap<>();
                for (MarshalDoc.Node[] kv : h.pairs) {
                    // Keys are stringified plain values, so :hp becomes ":hp". Two keys that
                    // stringify alike keep only the later value.
                    out.put(String.valueOf(plain(kv[0], onPath)), plain(kv[1], onPath));
                }
                return out;
            }
            // An object already marked here reaches plainObject with added false, so only this
            // finally block removes it.
            if (n instanceof MarshalDoc.Obj o) return plainObject(o, onPath);
        } finally {
            onPath.remove(n);
        }
        // Node types with no case above fall back to their toString.
        return String.valueOf(n);
    }

    private static LinkedHashMap<String, Object> plainObject(MarshalDoc.Obj o,
                                                             IdentityHashMap<MarshalDoc.Node, Boolean> onPath) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        String cls = className(o);
        out.put("_class", cls);
        // GameData objects stop here without walking their ivars. Their few fields are projected
        // with a fresh path map.
        if (cls.startsWith("GameData::")) {
            // Static species data: only identifying fields (complete copy in raw.marshal)
            out.put("id", plain(ivar(o, "@id")));
            out.put("id_number", plain(ivar(o, "@id_number")));
            out.put("species", plain(ivar(o, "@species")));
            out.put("form", plain(ivar(o, "@form")));
            out.put("_elided", "static species data; complete in raw.marshal");
            return out;
        }
        // Mark the object on the path; only the visit that added it removes it again.
        boolean added = !onPath.containsKey(o);
        onPath.put(o, Boolean.TRUE);
        try {
            for (MarshalDoc.Node[] kv : o.ivars) {
                String k = unwrap(kv[0]) instanceof MarshalDoc.Sym s ? s.name : String.valueOf(plain(kv[0], onPath));
                // Symbol keys lose their leading @, so @species becomes species. Other keys keep
                // their projected string form.
                out.put(k.startsWith("@") ? k.substring(1) : k, plain(kv[1], onPath));
            }
        } finally {
            if (added) onPath.remove(o);
        }
        return out;
    }

    // ---- Structural comparison: same node types and contents, with a consistent node pairing ----

    public static boolean sameTree(MarshalDoc.Node a, MarshalDoc.Node b) {
        // Each call gets a fresh pairing map, so earlier comparisons cannot affect it.
        return same(a, b, new IdentityHashMap<>());
    }

    private static boolean same(MarshalDoc.Node a, MarshalDoc.Node b,
                                IdentityHashMap<MarshalDoc.Node, MarshalDoc.Node> pairs) {
        // Two nulls compare equal; a single null does not.
        if (a == null || b == null) return a == b;
        if (a.getClass() != b.getClass()) return false;
        MarshalDoc.Node seen = pairs.get(a);
        // A node of a that was already paired must meet the same node of b again. This makes
        // sharing and cycles in the two trees match in structure.
        if (seen != null) return seen == b;
        // The pair is recorded before the children are compared, so a cycle returns on its second
        // visit instead of recursing forever.
        pairs.put(a, b);
        if (a instanceof MarshalDoc.Nil) return true;
        if (a instanceof MarshalDoc.Bool x) return x.value() == ((MarshalDoc.Bool) b).value();
        if (a instanceof MarshalDoc.Fix x) return x.value() == ((MarshalDoc.Fix) b).value();
        if (a instanceof MarshalDoc.Sym x) return x.name.equals(((MarshalDoc.Sym) b).name);
        // Only the bytes are compared here; an encoding held by an Ivars wrapper is compared when
        // that wrapper is.
        if (a instanceof MarshalDoc.Str x) return Arrays.equals(x.bytes(), ((MarshalDoc.Str) b).bytes());
        if (a instanceof MarshalDoc.Flt x) return Arrays.equals(x.text(), ((MarshalDoc.Flt) b).text());
        // A big number compares sign and little-endian byte words; the same value with extra zero
        // bytes counts as different.
        if (a instanceof MarshalDoc.BigNum x)
            return x.sign() == ((MarshalDoc.BigNum) b).sign()
                && Arrays.equals(x.words(), ((MarshalDoc.BigNum) b).words());
        if (a instanceof MarshalDoc.UserDef x)
            return same(x.className(), ((MarshalDoc.UserDef) b).className(), pairs)
                && Arrays.equals(x.payload(), ((MarshalDoc.UserDef) b).payload());
        if (a instanceof MarshalDoc.Arr x) {
            MarshalDoc.Arr y = (MarshalDoc.Arr) b;
            if (x.items.size() != y.items.size()) return false;
            for (int i = 0; i < x.items.size(); i++) if (!same(x.items.get(i), y.items.get(i), pairs)) return false;
            return true;
        }
        if (a instanceof MarshalDoc.Hsh x) return samePairs(x.pairs, ((MarshalDoc.Hsh) b).pairs, pairs);
        if (a instanceof MarshalDoc.Obj x)
            return same(x.className, ((MarshalDoc.Obj) b).className, pairs)
                && samePairs(x.ivars, ((MarshalDoc.Obj) b).ivars, pairs);
        if (a instanceof MarshalDoc.Ivars x)
            return same(x.inner, ((MarshalDoc.Ivars) b).inner, pairs)
                && samePairs(x.ivars, ((MarshalDoc.Ivars) b).ivars, pairs);
        if (a instanceof MarshalDoc.UserClass x)
            return same(x.className, ((MarshalDoc.UserClass) b).className, pairs)
                && same(x.inner, ((MarshalDoc.UserClass) b).inner, pairs);
        if (a instanceof MarshalDoc.Extended x)
            return same(x.moduleName, ((MarshalDoc.Extended) b).moduleName, pairs)
                && same(x.inner, ((MarshalDoc.Extended) b).inner, pairs);
        // A node type not listed above never compares equal.
        return false;
    }

    private static boolean samePairs(List<MarshalDoc.Node[]> x, List<MarshalDoc.Node[]> y,
                                     IdentityHashMap<MarshalDoc.Node, MarshalDoc.Node> pairs) {
        // Pairs are compared in order, so a hash or ivar list with the same entries in another
        // order is not the same.
        if (x.size() != y.size()) return false;
        for (int i = 0; i < x.size(); i++) {
            if (!same(x.get(i)[0], y.get(i)[0], pairs) || !same(x.get(i)[1], y.get(i)[1], pairs)) return false;
        }
        return true;
    }

    // ---- Small tree helpers ----

    static MarshalDoc.Node unwrap(MarshalDoc.Node n) {
        // Nested wrappers are stripped in any order until a plain node remains. Null passes
        // through as null.
        while (true) {
            if (n instanceof MarshalDoc.Ivars v) { n = v.inner; continue; }
            if (n instanceof MarshalDoc.UserClass v) { n = v.inner; continue; }
            if (n instanceof MarshalDoc.Extended v) { n = v.inner; continue; }
            return n;
        }
    }

    /**
     * It delegates to unwrap, which strips only Ivars, UserClass and Extended wrappers, so a
     * UserDef leaf stays as it is.
     */
    private static MarshalDoc.Node unwrapKeepUserDef(MarshalDoc.Node n) {
        return unwrap(n); // wrappers unwrapped; a UserDef leaf is returned as itself
    }

    /**
     * The first matching symbol key wins. The value is returned still wrapped, so callers unwrap
     * before testing its type. A missing ivar gives null.
     */
    static MarshalDoc.Node ivar(MarshalDoc.Obj o, String name) {
        for (MarshalDoc.Node[] kv : o.ivars) {
            if (unwrap(kv[0]) instanceof MarshalDoc.Sym s && s.name.equals(name)) return kv[1];
        }
        return null;
    }

    /**
     * True even when the stored value is nil; it only tests that the key exists.
     */
    static boolean has(MarshalDoc.Obj o, String name) {
        for (MarshalDoc.Node[] kv : o.ivars) {
            if (unwrap(kv[0]) instanceof MarshalDoc.Sym s && s.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Only symbol keys match, so a string key with the same text is not found.
     */
    static MarshalDoc.Node hashGet(MarshalDoc.Hsh h, String symbol) {
        for (MarshalDoc.Node[] kv : h.pairs) {
            if (unwrap(kv[0]) instanceof MarshalDoc.Sym s && s.name.equals(symbol)) return kv[1];
        }
        return null;
    }

    static String className(MarshalDoc.Obj o) {
        return symName(o.className);
    }

    /**
     * A class name that is not a symbol falls back to the node's toString.
     */
    private static String symName(MarshalDoc.Node n) {
        return unwrap(n) instanceof MarshalDoc.Sym s ? s.name : String.valueOf(n);
    }

    /**
     * Fixnums pass through. A big number is decoded only up to eight bytes, and anything else,
     * including strings and floats, gives null.
     */
    static Long longOf(MarshalDoc.Node n) {
        n = unwrap(n);
        if (n instanceof MarshalDoc.Fix f) return f.value();
        if (n instanceof MarshalDoc.BigNum b && b.words().length <= 8) {
            long v = 0;
            // The words are little-endian bytes. Words {0x00, 0x00, 0x00, 0x80} with sign '+' give
            // 0x80000000, which is 2147483648.
            for (int i = b.words().length - 1; i >= 0; i--) v = (v << 8) | (b.words()[i] & 0xFF);
            return b.sign() == '-' ? -v : v;
        }
        return null;
    }

    private static Long lng(MarshalDoc.Obj o, String name) {
        return longOf(ivar(o, name));
    }

    private static String sym(MarshalDoc.Obj o, String name) {
        // Returns null for a missing ivar or any non-symbol value.
        return unwrap(ivar(o, name)) instanceof MarshalDoc.Sym s ? s.name : null;
    }

    /**
     * Returns null unless the value is true or false, so a nil flag is null, not false.
     */
    private static Boolean bool(MarshalDoc.Obj o, String name) {
        return unwrap(ivar(o, name)) instanceof MarshalDoc.Bool b ? b.value() : null;
    }

    private static String str(MarshalDoc.Obj o, String name) {
        if (unwrap(ivar(o, name)) instanceof MarshalDoc.Str s) {
            String t = utf8(s.bytes());
            // Bytes that are not valid UTF-8 are read as ISO-8859-1, which maps every byte to a
            // character, so a stored string is never lost to null here.
            return t != null ? t : new String(s.bytes(), StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /**
     * The value is narrowed with intValue, so it wraps to its low 32 bits.
     */
    private static int intOr(Long v, int fallback) {
        return v == null ? fallback : v.intValue();
    }

    @SafeVarargs
    private static <T> T firstNonNull(T... v) {
        for (T t : v) if (t != null) return t;
        return null;
    }

    /** Strict UTF-8 strings become Java Strings; anything else returns null. */
    private static String utf8(byte[] b) {
        // REPORT makes any malformed or unmappable sequence throw instead of being replaced, so a
        // null result means the bytes are not strict UTF-8.
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /**
     * The words are read from the most significant end down. Values of up to 62 bits become a
     * Long, and larger ones become decimal strings, so 2^63 - 1 with bitLength 63 is returned as
     * text.
     */
    private static Object bigToString(MarshalDoc.BigNum b) {
        BigInteger v = BigInteger.ZERO;
        byte[] w = b.words();
        for (int i = w.length - 1; i >= 0; i--) {
            v = v.shiftLeft(8).or(BigInteger.valueOf(w[i] & 0xFF));
        }
        if (b.sign() == '-') v = v.negate();
        return v.bitLength() < 63 ? v.longValue() : v.toString();
    }

    private static Object epoch(Long seconds) {
        if (seconds == null) return null;
        LinkedHashMap<String, Object> t = new LinkedHashMap<>();
        t.put("epochSeconds", seconds);
        // Instant.toString gives ISO-8601 UTC text. A value outside Instant's range makes
        // ofEpochSecond throw.
        t.put("utc", Instant.ofEpochSecond(seconds).toString());
        return t;
    }

    /** A timer value: integer epoch seconds, or a Time object (possibly wrapped with ivars). */
    private static Object timeValue(MarshalDoc.Node n) {
        // A bare integer counts as epoch seconds. A Time user-defined value is decoded, and
        // anything else falls back to the generic projection.
        MarshalDoc.Node u = unwrap(n);
        if (u == null || u instanceof MarshalDoc.Nil) return null;
        Long s = longOf(u);
        if (s != null) return epoch(s);
        if (u instanceof MarshalDoc.UserDef ud && "Time".equals(symName(ud.className()))) {
            // Wrapper ivars are passed only when the original node is itself an Ivars wrapper; a
            // UserClass or Extended wrapper contributes none.
            return decodeTime(ud.payload(), n instanceof MarshalDoc.Ivars iv ? iv : null);
        }
        return plain(n);
    }

    /** Ruby Marshal Time: 8 little-endian payload bytes, plus the ivars of its wrapper if given. */
    private static Object decodeTime(byte[] payload, MarshalDoc.Ivars wrapper) {
        LinkedHashMap<String, Object> t = new LinkedHashMap<>();
        // A payload shorter than 8 bytes is marked undecodable, and wrapper ivars are not added.
        if (payload.length < 8) {
            t.put("undecodable", true);
            return t;
        }
        // The payload is two little-endian 32-bit words: p carries the date and hour, s the
        // minutes, seconds and microseconds.
        long p = (payload[0] & 0xFFL) | ((payload[1] & 0xFFL) << 8)
            | ((payload[2] & 0xFFL) << 16) | ((payload[3] & 0xFFL) << 24);
        long s = (payload[4] & 0xFFL) | ((payload[5] & 0xFFL) << 8)
            | ((payload[6] & 0xFFL) << 16) | ((payload[7] & 0xFFL) << 24);
        // With bit 31 of p clear, p is read as plain epoch seconds and s as microseconds.
        if ((p & 0x80000000L) == 0) {
            t.put("epochSeconds", p);
            t.put("usec", s);
        } else {
            // Otherwise p holds the year minus 1900 in bits 14 to 29, a zero-based month in bits
            // 10 to 13, the day in bits 5 to 9 and the hour in bits 0 to 4. s holds minutes in
            // bits 26 to 31, seconds in bits 20 to 25 and microseconds in bits 0 to 19.
            int year = (int) ((p >>> 14) & 0xFFFF) + 1900;
            int mon = (int) ((p >>> 10) & 0xF);
            int day = (int) ((p >>> 5) & 0x1F);
            int hour = (int) (p & 0x1F);
            int min = (int) ((s >>> 26) & 0x3F);
            int sec = (int) ((s >>> 20) & 0x3F);
            int usec = (int) (s & 0xFFFFF);
            // The month is shifted to 1-based and microseconds become nanoseconds. Out-of-range
            // fields make LocalDateTime.of throw a DateTimeException, which is not caught here.
            LocalDateTime utc = LocalDateTime.of(year, mon + 1, day, hour, min, sec, usec * 1000);
            t.put("utc", utc.toString() + "Z");
            t.put("epochSeconds", utc.toEpochSecond(ZoneOffset.UTC));
            // Bit 30 of p is reported as given, without changing how the time is read.
            t.put("utcFlag", (p >>> 30) & 1);
        }
        if (wrapper != null) {
            // Wrapper ivars are added as "ivar_" plus the symbol name. Every non-symbol key maps
            // to "ivar_?", so a later one replaces an earlier one.
            for (MarshalDoc.Node[] kv : wrapper.ivars) {
                String k = unwrap(kv[0]) instanceof MarshalDoc.Sym sy ? sy.name : "?";
                t.put("ivar_" + k, plain(kv[1]));
            }
        }
        return t;
    }

    private static String sha256(byte[] b) {
        try {
            // Only the given bytes are digested. A platform without SHA-256 makes this return
            // null.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(b);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lower-case hex digits, so the result is 64 characters.
            for (byte x : h) sb.append(String.format("%02x", x & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
