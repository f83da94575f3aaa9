package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the move names a GBA-family ROM displays and resolves each raw
 * move index to a registry move id, preferring the ROM's own name over
 * the retail table when the two disagree.
 */
public final class GbaRomMoves {

    /** Old or variant ROM spellings mapped to the registry spelling. */
    private static final Map<String, String> SPELLING = Map.of(
            "vicegrip", "visegrip",
            "hijumpkick", "highjumpkick",
            "faintattack", "feintattack",
            "smellingsalt", "smellingsalts",
            "selfdestruct", "selfdestruct");

    /** Per-ROM tables, keyed by absolute normalized path. */
    private static final Map<Path, Map<Integer, String>> NAMES = new RomCaches.Bounded<>(32);
    private static final Map<Path, Map<Integer, String>> IDS = new RomCaches.Bounded<>(32);

    private GbaRomMoves() {
    }

    /**
     * Only the Gen 3 GBA titles listed here use the ROM name table; every other game returns
     * false.
     */
    static boolean applies(RomPokemonRecord.SourceGame game) {
        return switch (game) {
            case FIRERED, LEAFGREEN, RUBY, SAPPHIRE, EMERALD,
                    ULTRA_FIRE_RED_XD -> true;
            default -> false;
        };
    }

    static boolean available(Path rom) {
        return !names(rom).isEmpty();
    }

    /**
     * Resolves a raw move index to a move id, or null when none applies.
     * An empty string in the cache records a null result; results are
     * cached only once the move registry is ready.
     */
    static String idFor(Path rom, RomPokemonRecord.SourceGame game, int raw) {
        // A ConcurrentHashMap cannot hold null values, so a null result is stored as "" and turned
        // back into null on the way out.
        var ids = IDS.computeIfAbsent(key(rom), k -> new ConcurrentHashMap<>());
        var cached = ids.get(raw);
        if (cached != null) {
            return cached.isEmpty() ? null : cached;
        }
        var id = decide(rom, game, raw);
        // A lookup made before the registry loads can wrongly come out null, and caching it would
        // keep that answer after the registry is ready.
        if (registryReady()) {
            ids.put(raw, id == null ? "" : id);
        }
        return id;
    }

    private static String decide(Path rom, RomPokemonRecord.SourceGame game, int raw) {
        var romName = names(rom).get(raw);
        if (romName == null) {
            return null;
        }
        var own = spell(romName);
        var retail = RomMoveMappings.tableName(game, raw);
        var retailNorm = retail == null ? "" : norm(retail);
        // A ROM name of 10 or more characters that is a prefix of the retail name still counts as
        // the same move, since the fixed 13-byte slot cuts long names short.
        if (!own.equals(retailNorm)
                && !(own.length() >= 10 && retailNorm.startsWith(own))) {
            // The ROM names a different move than the retail table:
            // prefer the ROM's name when the registry knows it.
            var known = registered(own);
            if (known != null) {
                return known;
            }
            // Otherwise fall back to the retail id only when the ROM's
            // battle data for the slot matches that move.
            if (retail != null && raw <= 354 && sameBattleData(rom, raw, retail)) {
                return retail;
            }
            return own;
        }
        return retail;
    }

    static Map<Integer, String> names(Path rom) {
        // A missing path or a non-file yields an empty map and leaves the cache untouched.
        if (rom == null || !Files.isRegularFile(rom)) {
            return Map.of();
        }
        return NAMES.computeIfAbsent(key(rom), GbaRomMoves::scan);
    }

    /**
     * Locates the 13-byte move name table by its Pound/Karate Chop
     * entries, picking the candidate with the most pointers to it.
     */
    private static Map<Integer, String> scan(Path rom) {
        try {
            var data = Files.readAllBytes(rom);
            var best = -1;
            var bestRefs = 0;
            // Both casings are tried, and the best-referenced hit across both wins.
            for (var pair : new String[][]{
                    {"Pound", "Karate Chop"},
                    {"POUND", "KARATE CHOP"}}) {
                var pattern = RadicalRedSaveReader.encodeGen3Text(pair[0], pair[0].length() + 1);
                var target = RadicalRedSaveReader.encodeGen3Text(pair[1], pair[1].length() + 1);
                // A hit at o is Pound's entry at index 1, so the table base is 13 bytes earlier.
                // Starting o at 13 keeps that base non-negative.
                for (var o = 13; o + 13 + target.length < data.length; o++) {
                    if (data[o] != pattern[0]) {
                        continue;
                    }
                    var ok = true;
                    for (var i = 0; i < pattern.length && ok; i++) {
                        ok = data[o + i] == pattern[i];
                    }
                    for (var i = 0; i < target.length && ok; i++) {
                        ok = data[o + 13 + i] == target[i];
                    }
                    if (ok) {
                        // The GBA maps cartridge ROM at 0x08000000, so this is the pointer code
                        // would hold to the table base.
                        var refs = references(data, 0x08000000 | (o - 13));
                        if (refs > bestRefs) {
                            bestRefs = refs;
                            best = o - 13;
                        }
                    }
                }
            }
            if (best < 0) {
                return Map.of();
            }
            var out = new HashMap<Integer, String>();
            // Slot 0 is never read. Reading stops at the first blank name, after index 1023, or at
            // end of file.
            for (var i = 1; i < 1024 && best + (i + 1) * 13 <= data.length; i++) {
                var n = RadicalRedSaveReader.decodeGen3Text(data, best + i * 13, 13);
                if (n.isBlank()) {
                    break; // end of the name table
                }
                out.put(i, n);
            }
            // Fewer than 300 names is taken as a false match, and the empty result is cached like
            // any other.
            return out.size() >= 300 ? Map.copyOf(out) : Map.of();
        } catch (Exception unreadable) {
            return Map.of();
        }
    }

    /** Normalizes a ROM spelling and maps it to its registry spelling. */
    private static String spell(String romName) {
        var n = norm(romName);
        n = SPELLING.getOrDefault(n, n);
        // Local spelling fixes run first, so the alias lookup sees the corrected spelling.
        return RadicalRedMoveRegistry.ALIASES.getOrDefault(n, n);
    }

    private static String registered(String id) {
        try {
            // Name recovery is tried only when the exact id is unknown, and a registry that throws
            // counts as unknown.
            if (Moves.getByName(id) != null) {
                return id;
            }
            var recovered = RomMoveNameRecovery.recover(id);
            return recovered != null && Moves.getByName(recovered) != null
                    ? recovered : null;
        } catch (Throwable registryUnavailable) {
            return null;
        }
    }

    /**
     * Whether the ROM's battle data for the slot agrees with the retail
     * move in type, status/damaging split and (roughly) power.
     */
    private static boolean sameBattleData(Path rom, int raw, String retailId) {
        try {
            var e = GbaBattleMoves.entry(rom, raw);
            MoveTemplate retail = Moves.getByName(retailId);
            if (e == null || retail == null) {
                return false;
            }
            var type = GbaRomTypes.names(new int[]{e[1]}).iterator().next();
            if (!type.equalsIgnoreCase(retail.getElementalType().getName())) {
                return false;
            }
            // e[0] is compared with power and e[1] is decoded as a type. Power 0 or 1 counts as a
            // status move on both sides.
            var status = e[0] <= 1;
            var retailStatus = retail.getPower() <= 1.0;
            if (status != retailStatus) {
                return false;
            }
            // Damaging moves agree within 20 power: ROM 70 against retail 90 passes, and 100
            // against 75 fails.
            return status || Math.abs(e[0] - retail.getPower()) <= 20;
        } catch (Throwable unreadable) {
            return false;
        }
    }

    /** Keeps lookups made before the registry is loaded out of the cache. */
    private static boolean registryReady() {
        try {
            return Moves.getByName("tackle") != null;
        } catch (Throwable notYet) {
            return false;
        }
    }

    private static Path key(Path rom) {
        // An absolute, normalized path keeps different spellings of one file on a single cache
        // entry.
        return rom.toAbsolutePath().normalize();
    }

    private static String norm(String s) {
        // Keeps only lowercase letters and digits: "Vice Grip" becomes "vicegrip".
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static int references(byte[] data, int pointer) {
        var refs = 0;
        var b0 = (byte) pointer;
        var b1 = (byte) (pointer >>> 8);
        var b2 = (byte) (pointer >>> 16);
        var b3 = (byte) (pointer >>> 24);
        // Only 4-byte-aligned words are compared, in little-endian order: pointer 0x08123450
        // matches the bytes 50 34 12 08.
        for (var o = 0; o + 4 <= data.length; o += 4) {
            if (data[o] == b0 && data[o + 1] == b1 && data[o + 2] == b2 && data[o + 3] == b3) {
                refs++;
            }
        }
        return refs;
    }
}
