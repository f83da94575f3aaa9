/*
 * Resolves a game's raw move index to a registered Cobblemon move id, and back. Forward lookups
 * pick a source by game: the expansion bridge for GBA_EXPANSION games, a table read from the ROM
 * when GbaRomMoves accepts the ROM, and otherwise a per-game registry, the bundled Unbound list,
 * RomMoveIdTable for raws up to 354, or the Gaia and gen-4 tables above that. The resulting name
 * is then checked against the Moves registry. Reverse lookups try the game's direct inverse first
 * and accept it only if the forward path names the same move; otherwise they scan forward results
 * into cached inverse maps. All name comparisons go through nameKeyFor.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RomMoveMappings {
    private RomMoveMappings() {}

    /**
     * Raw move index -> registered Cobblemon move id, or null when the raw maps to no
     * registered move.
     */
    public static String idFor(RomPokemonRecord.SourceGame game, int raw) {
        // Passes a null ROM, so the GbaRomMoves branch is never taken.
        return idFor(game, raw, null);
    }

    /** ROM-aware: GBA games read the move table from the given ROM when available, falling back
     *  to the built-in tables. Expansion records resolve through the expansion bridge. */
    public static String idFor(RomPokemonRecord.SourceGame game, int raw, Path rom) {
        // Expansion games return here and never reach tableName. A null game skips this check, and
        // the null-safe chain in tableName then falls through to the default tables.
        if (game != null && game.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return ExpansionBridge.moveId(rom, raw);
        }
        String id = tableName(game, raw, rom);
        if (id == null) return null;
        try {
            // A table name counts only when Moves knows it. Otherwise RomMoveNameRecovery may
            // rewrite it, and the rewrite is kept only if it is registered too, so any non-null
            // result names a registered move.
            MoveTemplate t = Moves.getByName(id);
            if (t != null) return id;
            String recovered = RomMoveNameRecovery.recover(id);
            return recovered != null && Moves.getByName(recovered) != null ? recovered : null;
        } catch (Throwable ignored) {
            return null; // move registry unavailable
        }
    }

    static String tableName(RomPokemonRecord.SourceGame game, int raw, Path rom) {
        if (raw <= 0) return null;
        // The ROM table is used only when a ROM path is given, GbaRomMoves applies to the game and
        // reports the ROM available; otherwise the built-in chain is used.
        if (rom != null && GbaRomMoves.applies(game) && GbaRomMoves.available(rom)) {
            return GbaRomMoves.idFor(rom, game, raw);
        }
        return tableName(game, raw);
    }

    static String tableName(RomPokemonRecord.SourceGame game, int raw) {
        if (raw <= 0) return null;
        // The five named games use their own source for any raw, so the 354 cut never applies to
        // them. For any other game, raw 38 gives "doubleedge", and raw 400 goes to GaiaTables for
        // GAIA or to Gen4IdTables otherwise.
        return game == RomPokemonRecord.SourceGame.UNBOUND
                ? UNBOUND_MOVES.get(raw)
                : game == RomPokemonRecord.SourceGame.RADICAL_RED ? RadicalRedMoveRegistry.idForRaw(raw)
                : game == RomPokemonRecord.SourceGame.CLOVER ? CloverMoveRegistry.idForRaw(raw)
                : game == RomPokemonRecord.SourceGame.SNAKEWOOD ? SnakewoodMoveRegistry.idForRaw(raw)
                : game == RomPokemonRecord.SourceGame.BLAZING_EMERALD ? BlazingEmeraldMoveRegistry.idForRaw(raw)
                : raw <= 354 ? RomMoveIdTable.idFor(raw)
                : game == RomPokemonRecord.SourceGame.GAIA ? GaiaTables.move(raw)
                : Gen4IdTables.move(raw);
    }

    /** Per-game inverse tables: normalized move id -> raw index. */
    private static final Map<RomPokemonRecord.SourceGame, Map<String, Integer>> INVERSE = new ConcurrentHashMap<>();

    public static Integer rawFor(RomPokemonRecord.SourceGame game, String id, Path rom) {
        if (id == null) return null;
        // Unlike idFor, this method reads game.family directly, so game must be non-null.
        if (game.family == RomPokemonRecord.Family.GBA_EXPANSION) return ExpansionBridge.moveRaw(rom, id);
        if (rom != null && GbaRomMoves.applies(game) && GbaRomMoves.available(rom)) {
            // The cache key joins the game name with the absolute normalized path, so different
            // spellings of one ROM path share a single inverse map.
            Map<String, Integer> inv = ROM_INVERSE.computeIfAbsent(game.name() + "|" + rom.toAbsolutePath().normalize(), k -> {
                Map<String, Integer> m = new HashMap<>();
                // Scans raws 1 to 1024 through the registry-checked forward lookup. putIfAbsent
                // keeps the lowest raw when several raws resolve to the same normalized name.
                for (int r = 1; r <= 1024; r++) { String n = idFor(game, r, rom); if (n != null) m.putIfAbsent(nameKeyFor(n), r); }
                // When computeIfAbsent receives null it stores nothing, so a ROM that yields no
                // names is scanned again on every call.
                return m.isEmpty() ? null : m;
            });
            return inv == null ? null : inv.get(nameKeyFor(id));
        }
        return rawFor(game, id);
    }

    /** Per-ROM inverse tables, bounded in size. */
    private static final Map<String, Map<String, Integer>> ROM_INVERSE = new RomCaches.Bounded<>(32);

    public static Integer rawFor(RomPokemonRecord.SourceGame game, String id) {
        if (id == null) return null;
        Integer direct = directRawFor(game, id);
        // a direct hit counts only if the forward mapping names the same move for that raw
        String direct_id = direct == null ? null : idFor(game, direct);
        if (direct != null && nameKeyFor(id).equals(nameKeyFor(direct_id))) return direct;
        // Scans raws 1 to 2048 once per game, keeping the lowest raw for each name. A null game
        // would fail here because ConcurrentHashMap rejects null keys, and an empty result is not
        // cached.
        Map<String, Integer> inv = INVERSE.computeIfAbsent(game, g -> { Map<String, Integer> m = new HashMap<>();
            for (int r = 1; r <= 2048; r++) { String n = idFor(g, r); if (n != null) m.putIfAbsent(nameKeyFor(n), r); } return m.isEmpty() ? null : m; });
        Integer found = inv == null ? null : inv.get(nameKeyFor(id));
        if (found != null) return found;
        // fall back to the raw table name when it matches the requested id
        String tn = direct == null ? null : tableName(game, direct);
        // tableName skips the Moves check, so this still accepts the direct raw when its table
        // name matches but the registry rejected the name or could not be reached.
        return tn != null && nameKeyFor(tn).equals(nameKeyFor(id)) ? direct : null;
    }

    private static Integer directRawFor(RomPokemonRecord.SourceGame game, String id) {
        // Only the Unbound branch normalizes the id before its lookup. For GAIA, a miss in
        // GaiaTables falls through to RomMoveIdTable.indexFor, which knows only raws 1 to 354.
        return game == RomPokemonRecord.SourceGame.UNBOUND
                ? UNBOUND_RAW.get(nameKeyFor(id))
                : game == RomPokemonRecord.SourceGame.RADICAL_RED ? RadicalRedMoveRegistry.rawForId(id)
                : game == RomPokemonRecord.SourceGame.CLOVER ? CloverMoveRegistry.rawForId(id)
                : game == RomPokemonRecord.SourceGame.SNAKEWOOD ? SnakewoodMoveRegistry.rawForId(id)
                : game == RomPokemonRecord.SourceGame.BLAZING_EMERALD ? BlazingEmeraldMoveRegistry.rawForId(id)
                : game == RomPokemonRecord.SourceGame.GAIA && GaiaTables.moveRaw(id) != null ? GaiaTables.moveRaw(id)
                : RomMoveIdTable.indexFor(id);
    }

    /**
     * UNBOUND_RAW is built from UNBOUND_MOVES, so this declaration order matters: static
     * initializers run top to bottom.
     */
    private static final Map<Integer, String> UNBOUND_MOVES = loadUnboundMoves();
    private static final Map<String, Integer> UNBOUND_RAW = reverse(UNBOUND_MOVES);

    private static Map<Integer, String> loadUnboundMoves() {
        Map<Integer, String> m = new HashMap<>();
        try (InputStream in = RomMoveMappings.class.getResourceAsStream(
                "/data/evdedex/romtransfer/unbound_moves.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(
                     in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Each line has the form "number:name". c <= 0 skips lines with no colon or an
                // empty number, and a number that fails to parse is dropped by the catch below.
                int c = line.indexOf(':');
                if (c <= 0) continue;
                try {
                    String n = nameKeyFor(line.substring(c + 1));
                    // The name is normalized and then replaced by its ALIASES entry when one
                    // exists. If a number repeats, the later line's name wins.
                    m.put(Integer.parseInt(line.substring(0, c)),
                            RadicalRedMoveRegistry.ALIASES.getOrDefault(n, n));
                } catch (NumberFormatException ignored) {}
            }
        } catch (Exception e) {
            // missing or unreadable resource leaves the table empty
        }
        return Map.copyOf(m);
    }

    private static Map<String, Integer> reverse(Map<Integer, String> src) {
        Map<String, Integer> m = new HashMap<>();
        // When two raws share a normalized name, the one kept is whichever comes first in the
        // source map's iteration order, and Map.copyOf does not define that order.
        src.forEach((k, v) -> m.putIfAbsent(nameKeyFor(v), k));
        return Map.copyOf(m);
    }

    /** Lower-cases and strips non-alphanumerics for name matching. */
    private static String nameKeyFor(String s) {
        // Lower-casing runs before the filter so that capital letters survive it: "Will-O-Wisp"
        // becomes "willowisp". Non-ASCII letters are removed.
        return s == null ? null : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
