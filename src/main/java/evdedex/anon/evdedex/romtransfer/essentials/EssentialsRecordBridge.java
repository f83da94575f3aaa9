/*
 * Turns an Essentials save file into transfer records and answers per-slot questions about it.
 * Every public entry point goes through load(), which parses a save once and reuses the parse
 * until the file's size or modification time changes. detectCandidates picks the game from path
 * keywords, falling back on the save schema. readPartyAndBoxes converts each parsed Pokémon
 * through EssentialsSpeciesRules, while lookup, moveSymbols and verdictFor read a single slot back
 * by box and slot number. For legacy index-based saves, species names come from a messages table
 * in an RGSS archive next to the save that has the same stem.
 */
package evdedex.anon.evdedex.romtransfer.essentials;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import evdedex.anon.evdedex.romtransfer.RomCaches;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;

/** Cached bridge from Essentials save files to transfer records. */
public final class EssentialsRecordBridge {
    /**
     * size and modified are the freshness check. speciesNames stays null unless the save uses
     * legacy indices and an archive supplied names, and bySlot is keyed by slotKey.
     */
    private record Cached(long size, long modified, EssentialsSaveReader.EssentialsSave save, List<String> speciesNames, Map<Integer, EssentialsSaveReader.EssentialsPokemon> bySlot) {}
    /**
     * Only touched inside the synchronized load method.
     */
    private static final Map<String, Cached> CACHE = RomCaches.oldestOut(4);
    private EssentialsRecordBridge() {}

    /** Returns the source game only when detection yields exactly one candidate. */
    public static RomPokemonRecord.SourceGame detect(Path savePath) {
        // Both an unreadable save (empty list) and an ambiguous legacy save (three candidates)
        // give null.
        var candidates = detectCandidates(savePath);
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    /** The save path decides first; otherwise the save schema narrows the candidates. */
    public static List<RomPokemonRecord.SourceGame> detectCandidates(Path savePath) {
        try {
            // Parsing comes first, so a file that is not a readable save yields no candidates even
            // if its path names a game.
            Cached cached = load(savePath); if (cached == null) return List.of();
            // The whole absolute path is searched, so folder names count, and the first keyword
            // matched in this order wins.
            String path = savePath.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
            if (path.contains("infinitefusion") || path.contains("infinite fusion")) return List.of(RomPokemonRecord.SourceGame.INFINITE_FUSION);
            if (path.contains("insurgence")) return List.of(RomPokemonRecord.SourceGame.INSURGENCE);
            if (path.contains("xenoverse")) return List.of(RomPokemonRecord.SourceGame.XENOVERSE);
            if (path.contains("infinity")) return List.of(RomPokemonRecord.SourceGame.INFINITY);
            // Only the modern symbol schema points to a single game; a legacy save leaves three
            // candidates.
            return cached.save().schema() == EssentialsSaveReader.Schema.MODERN_SYMBOLS
                    ? List.of(RomPokemonRecord.SourceGame.INFINITE_FUSION)
                    : List.of(RomPokemonRecord.SourceGame.INSURGENCE, RomPokemonRecord.SourceGame.INFINITY, RomPokemonRecord.SourceGame.XENOVERSE);
        } catch (IOException | RuntimeException notThisFormat) { return List.of(); }
    }

    /**
     * Unlike the other entry points, read errors propagate here, and a path that is not a regular
     * file gives an empty list.
     */
    public static List<RomPokemonRecord> readPartyAndBoxes(Path savePath, RomPokemonRecord.SourceGame game) throws IOException {
        Cached c = load(savePath); if (c == null) return List.of(); List<RomPokemonRecord> out = new ArrayList<>();
        for (var p : c.save().pokemon()) out.add(toRecord(p, game, c.speciesNames()));
        return out;
    }
    public static EssentialsSaveReader.EssentialsPokemon lookup(Path savePath, int boxNumber, int slotNumber) {
        try { Cached c = load(savePath); return c == null ? null : c.bySlot().get(slotKey(boxNumber, slotNumber)); } catch (IOException | RuntimeException unreadable) { return null; }
    }
    /**
     * Null covers an unreadable save, a non-legacy save and a legacy save without a usable archive
     * alike.
     */
    public static List<String> speciesNames(Path savePath) { try { Cached c = load(savePath); return c == null ? null : c.speciesNames(); } catch (IOException | RuntimeException unreadable) { return null; } }
    /** Lower-cased alphanumeric move symbols of the record's save slot. */
    public static List<String> moveSymbols(Path savePath, RomPokemonRecord record) {
        var p = lookup(savePath, record.boxNumber, record.slotNumber);
        if (p == null || p.moveSymbols() == null) return List.of();
        List<String> out = new ArrayList<>();
        // Keeps only lower-case letters and digits, so "Will-O-Wisp" becomes "willowisp"; null or
        // blank symbols are dropped.
        for (String symbol : p.moveSymbols()) if (symbol != null && !symbol.isBlank()) out.add(symbol.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
        return List.copyOf(out);
    }
    /** Re-reads the record's save slot and evaluates the species rules; refuses when the slot can't be read. */
    public static EssentialsSpeciesRules.Verdict verdictFor(Path savePath, RomPokemonRecord record) {
        var p = lookup(savePath, record.boxNumber, record.slotNumber);
        // A verdict with no species and dex -1 carries the refusal text.
        if (p == null) return new EssentialsSpeciesRules.Verdict(null, -1, "This save slot could not be read back - refusing rather than transferring something unverified.");
        // The second load is normally a cache hit, since the file has not changed.
        return EssentialsSpeciesRules.evaluate(p, speciesNames(savePath), record.sourceGame);
    }
    /**
     * Box 2, slot 15 gives 2015; keys stay distinct only for slots 0 to 999.
     */
    private static int slotKey(int box, int slot) { return box * 1000 + slot; }
    private static RomPokemonRecord toRecord(EssentialsSaveReader.EssentialsPokemon p, RomPokemonRecord.SourceGame game, List<String> speciesNames) {
        EssentialsSpeciesRules.Verdict verdict = EssentialsSpeciesRules.evaluate(p, speciesNames, game);
        int dex = verdict.nationalDex();
        // When the rules give no dex but do give a species id, Cobblemon's national number is
        // used. An unknown name leaves dex as it was, and the clamp below turns -1 into 0.
        if (dex <= 0 && verdict.speciesId() != null) {
            try { Species s = PokemonSpecies.getByName(verdict.speciesId()); if (s != null) dex = s.getNationalPokedexNumber(); }
            catch (RuntimeException invalidIdentifier) { dex = 0; }
        } if (dex < 0) dex = 0;
        // The same -1 array is passed for both six-value arguments. At most four moves are copied,
        // null or negative indices become 0, and missing moves stay 0.
        int[] unknown = {-1,-1,-1,-1,-1,-1}; int[] moves = new int[4];
        for (int i = 0; i < moves.length && i < p.moveIndices().size(); i++) { Integer raw = p.moveIndices().get(i); moves[i] = raw == null ? 0 : Math.max(0, raw); }
        return new RomPokemonRecord(game, RomPokemonRecord.Completeness.FULL, dex, p.level(), p.experience(), -1, p.happiness(), -1, null, moves, unknown, unknown, p.nickname(), p.otName(), p.shiny(), 0, p.personalId(), p.otId(), p.boxNumber(), p.slotNumber(), p.pokerus(), -1, p.obtainLevel(), -1, p.otGender(), new int[]{0,0,0,0,0,0}, 0L);
    }
    /**
     * Synchronized so parsing and cache reads and writes cannot interleave between threads.
     */
    private static synchronized Cached load(Path savePath) throws IOException {
        // Normalizing the absolute path lets different spellings of one file share a cache entry.
        Path key = savePath.toAbsolutePath().normalize(); if (!Files.isRegularFile(key)) return null;
        long size = Files.size(key); long modified = Files.getLastModifiedTime(key).toMillis(); Cached c = CACHE.get(key.toString());
        // Both values must match; a rewrite with the same size but a new timestamp is parsed
        // again.
        if (c != null && c.size() == size && c.modified() == modified) return c;
        EssentialsSaveReader.EssentialsSave save = EssentialsSaveReader.read(key);
        List<String> names = save.schema() == EssentialsSaveReader.Schema.LEGACY_INDICES ? speciesNamesFromSiblingArchive(key) : null;
        // If two parsed Pokémon share a slot key, the later one wins.
        Map<Integer, EssentialsSaveReader.EssentialsPokemon> bySlot = new HashMap<>(); for (var p : save.pokemon()) bySlot.put(slotKey(p.boxNumber(), p.slotNumber()), p);
        Cached fresh = new Cached(size, modified, save, names, Map.copyOf(bySlot)); CACHE.put(key.toString(), fresh); return fresh;
    }
    private static List<String> speciesNamesFromSiblingArchive(Path savePath) {
        // "Save.dat" gives the stem "Save"; a name whose only dot is its first character is kept
        // whole.
        Path folder = savePath.getParent(); if (folder == null) return null; String name = savePath.getFileName().toString(); int dot = name.lastIndexOf('.'); String stem = dot > 0 ? name.substring(0, dot) : name;
        // Extensions are tried in order; one that does not exist, or has no messages entry, moves
        // on to the next.
        for (String ext : new String[]{".rgssad", ".rgss2a", ".rgss3a", ".RGSSAD"}) { Path archive = folder.resolve(stem + ext); if (!Files.isRegularFile(archive)) continue;
            // The first entry ending in messages.dat supplies the names. A read or parse failure
            // returns null at once without trying the remaining extensions.
            try { byte[] bytes = Files.readAllBytes(archive); for (var e : Rgssad.list(bytes)) if (e.name().toLowerCase(Locale.ROOT).endsWith("messages.dat")) return EssentialsSaveReader.speciesNameTable(Rgssad.read(bytes, e)); } catch (IOException | RuntimeException unreadable) { return null; } }
        return null;
    }
}
