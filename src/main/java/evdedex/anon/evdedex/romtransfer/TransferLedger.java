package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

// ── The duplicate ledger ──────────────────────────────────────────────────
//
// Server-side record of every Pokémon brought in from a game save, keyed by
// its fingerprint, so the same one cannot be brought in twice unless it has
// left again for a game save. The same saved data also holds shelved move
// data and each player's latest route state.
//
// The V2 key combines PID and OTID at 32 bits with the OT name, met data and
// game of origin; for 3DS and Switch records the Encryption Constant is added.
public final class TransferLedger extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NAME = "remote_outputting_machine_transfer_ledger";

    /** Key under which a Pokémon's origin data may carry its fingerprint. */
    public static final String ORIGIN_KEY = "transferFingerprint";

    /** One thing that came in: from which game, which species, when, for which
     *  player (UUID string, or empty), and whether it has since left again. */
    private record Entry(String game, String species, long at, String player, boolean returned) {}

    /** fingerprint -> arrival detail. */
    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * One ledger per world, kept in the overworld's data storage. It is created empty when no
     * saved file exists yet.
     */
    public static TransferLedger of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TransferLedger::new, TransferLedger::load, null), NAME);
    }

    /**
     * Missing sections read back as empty compounds, so a save without "shelves" or "routes" loads
     * with those maps empty. A missing "hash" reads as "", which means no hash.
     */
    private static TransferLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        TransferLedger ledger = new TransferLedger();
        CompoundTag all = tag.getCompound("entries");
        for (String key : all.getAllKeys()) {
            CompoundTag e = all.getCompound(key);
            ledger.entries.put(key, new Entry(
                    e.getString("game"), e.getString("species"),
                    e.getLong("at"), e.getString("player"), e.getBoolean("returned")));
        }
        CompoundTag shelved = tag.getCompound("shelves");
        for (String key : shelved.getAllKeys()) {
            ledger.shelves.put(key, shelved.getCompound(key));
        }
        CompoundTag routes = tag.getCompound("routes");
        for (String key : routes.getAllKeys()) {
            CompoundTag e = routes.getCompound(key);
            ledger.routes.put(key, new RouteEntry(
                    e.getBoolean("out"), e.getLong("at"), e.getString("player"), e.getString("via"),
                    e.getString("hash")));
        }
        return ledger;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        for (Map.Entry<String, Entry> one : entries.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putString("game", one.getValue().game());
            e.putString("species", one.getValue().species());
            e.putLong("at", one.getValue().at());
            e.putString("player", one.getValue().player());
            e.putBoolean("returned", one.getValue().returned());
            all.put(one.getKey(), e);
        }
        tag.put("entries", all);
        CompoundTag shelved = new CompoundTag();
        // Copies are written so the saved tag never shares objects with the live shelf.
        shelves.forEach((k, v) -> shelved.put(k, v.copy()));
        tag.put("shelves", shelved);
        CompoundTag routes = new CompoundTag();
        this.routes.forEach((k, v) -> {
            CompoundTag e = new CompoundTag();
            e.putBoolean("out", v.out());
            e.putLong("at", v.at());
            e.putString("player", v.player());
            e.putString("via", v.via());
            // An empty hash is left out. Loading reads the missing key back as "", so the value
            // round-trips.
            if (!v.hash().isEmpty()) e.putString("hash", v.hash());
            routes.put(k, e);
        });
        tag.put("routes", routes);
        return tag;
    }

    /**
     * A stable identity for one Pokémon from a game save, built from its
     * source game group, its catch data and the given species. Game Boy
     * legacy records use a separate "GB2" hash of OTID, OT name and IVs;
     * everything else uses the "V2" hash. Returns null without a source game.
     */
    public static String fingerprint(RomPokemonRecord record, Species resolvedSpecies) {
        return fingerprint(record, resolvedSpecies == null ? null : resolvedSpecies.showdownId());
    }

    /** Variant taking the species key directly. */
    static String fingerprint(RomPokemonRecord record, String speciesKey) {
        // A null fingerprint turns off the duplicate check: whyRefused allows it and recordArrival
        // ignores it.
        if (record == null || record.sourceGame == null) return null;
        String game = gameKey(record.sourceGame.name());
        String species = speciesKey == null ? "?" : speciesKey;
        if (record.sourceGame.family == RomPokemonRecord.Family.GB_LEGACY) {
            // Only the low 16 bits of OTID count here. IVs {31,0,15} become "31,0,15,".
            return hash("GB2", game, Long.toString(record.otid & 0xFFFFL),
                    clean(record.otName), ivsKey(record.ivs), species);
        }
        // The order and number of parts must stay the same here and in fingerprintOf. Any change
        // alters every key, so stored ledger entries and cached ORIGIN_KEY values would stop
        // matching. The 32-bit masks make a negative int give its unsigned value: -1 becomes
        // "4294967295".
        return hash("V2", game, Long.toString(record.pid & 0xFFFFFFFFL),
                Long.toString(record.otid & 0xFFFFFFFFL),
                clean(keyOtName(record.sourceGame, record.rawRecord, record.otName)),
                Integer.toString(keyMetLocation(record.sourceGame, record.rawRecord, record.metLocationRaw)),
                Integer.toString(keyLevelMet(record.sourceGame, record.rawRecord, record.levelMet)),
                Integer.toString(keyGameOfOrigin(record.sourceGame, record.rawRecord, record.gameOfOriginRaw)),
                encryptionConstant(record.sourceGame, record.rawRecord), species);
    }


    private static boolean gen4Record(RomPokemonRecord.SourceGame game, byte[] raw) {
        // Only an exact 136-byte record from these games is read raw. Any other length falls back
        // to the parsed fields.
        return raw != null && raw.length == 136 && switch (game) {
            case DIAMOND, PEARL, PLATINUM, RENEGADE_PLATINUM, HEARTGOLD, SOULSILVER -> true;
            default -> false;
        };
    }

    /**
     * Only an exact 58-byte record from these games counts. Other lengths keep the parsed met
     * data.
     */
    private static boolean cfru58Record(RomPokemonRecord.SourceGame game, byte[] raw) {
        return raw != null && raw.length == 58 && (game.family == RomPokemonRecord.Family.GBA_RADICAL_RED
                || game.family == RomPokemonRecord.Family.GBA_UNBOUND
                || game == RomPokemonRecord.SourceGame.GAIA);
    }

    private static String keyOtName(RomPokemonRecord.SourceGame game, byte[] raw, String otName) {
        return gen4Record(game, raw)
                // Gen 4 records: decode the OT name straight from the raw bytes.
                ? Gen4Text.legacyAsciiDecode(raw, 0x68, 0x10)
                : otName;
    }

    private static int keyMetLocation(RomPokemonRecord.SourceGame game, byte[] raw, int metLocation) {
        if (gen4Record(game, raw)) {
            // A little-endian 16-bit value at 0x80: bytes 0x34, 0x12 give 0x1234 = 4660.
            return (raw[0x80] & 0xFF) | ((raw[0x81] & 0xFF) << 8);
        }
        // 58-byte CFRU records leave the met location out of the key.
        return cfru58Record(game, raw) ? -1 : metLocation;
    }

    private static int keyLevelMet(RomPokemonRecord.SourceGame game, byte[] raw, int levelMet) {
        return cfru58Record(game, raw) ? -1 : levelMet;
    }

    private static int keyGameOfOrigin(RomPokemonRecord.SourceGame game, byte[] raw, int gameOfOrigin) {
        return cfru58Record(game, raw) ? -1 : gameOfOrigin;
    }

    /**
     * The fingerprint of a Pokémon in this world, taken from its origin data:
     * the cached {@link #ORIGIN_KEY} if present, otherwise recomputed as a
     * "V2" fingerprint. Returns null when there is no origin data, no source
     * game or PID, an unknown source game, or a Game Boy legacy or Essentials
     * source.
     */
    public static String fingerprintOf(CompoundTag origin, Species currentSpecies) {
        // This must give the same string as fingerprint(record, species) for the same Pokémon,
        // because whyRefused compares the two.
        if (origin == null) return null;
        if (origin.contains(ORIGIN_KEY)) return origin.getString(ORIGIN_KEY);
        // Without a PID no fingerprint is rebuilt. A cached ORIGIN_KEY above still wins.
        if (!origin.contains("sourceGame") || !origin.contains("pid")) return null;
        RomPokemonRecord.SourceGame game;
        try {
            game = RomPokemonRecord.SourceGame.valueOf(origin.getString("sourceGame"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        // These families give null here, so whyRefused's PC and party scan never matches them.
        if (game.family == RomPokemonRecord.Family.GB_LEGACY
                || game.family == RomPokemonRecord.Family.ESSENTIALS) return null;
        // Prefer the species recorded at transfer over the current one.
        String species = origin.contains("originSpeciesId")
                ? origin.getString("originSpeciesId")
                : (currentSpecies == null ? "?" : currentSpecies.showdownId());
        // A missing "rawRecord" reads as an empty array. The raw-layout checks then fail, and the
        // Encryption Constant becomes "-".
        byte[] raw = origin.getByteArray("rawRecord");
        return hash("V2", gameKey(origin.getString("sourceGame")),
                Long.toString(origin.getLong("pid") & 0xFFFFFFFFL),
                Long.toString(origin.getLong("otid") & 0xFFFFFFFFL),
                clean(keyOtName(game, raw, origin.getString("otName"))),
                Integer.toString(keyMetLocation(game, raw,
                        origin.getInt("metLocationRaw"))),
                Integer.toString(keyLevelMet(game, raw, origin.getInt("levelMet"))),
                Integer.toString(keyGameOfOrigin(game, raw,
                        origin.getInt("gameOfOriginRaw"))),
                encryptionConstant(game, raw), species);
    }

    /**
     * Games in one interconnect group share a key, so a Pokémon moved between linked games keeps
     * one fingerprint. An unknown name is used as given.
     */
    private static String gameKey(String sourceGameName) {
        try {
            RomPokemonRecord.SourceGame game = RomPokemonRecord.SourceGame.valueOf(sourceGameName);
            RomPokemonRecord.InterconnectGroup group = game.interconnectGroup();
            return group != null ? group.name() : game.name();
        } catch (IllegalArgumentException unknownGame) {
            return sourceGameName;
        }
    }

    /** The 32-bit Encryption Constant from the first four raw bytes of a 3DS or
     *  Switch record (little-endian), or "-" for other formats. */
    private static String encryptionConstant(RomPokemonRecord.SourceGame game, byte[] raw) {
        // Every family whose name starts with "SWITCH" counts, including any added later.
        boolean modern = game.family == RomPokemonRecord.Family.GEN6_3DS
                || game.family.name().startsWith("SWITCH");
        if (!modern || raw == null || raw.length < 4) return "-";
        // Each byte is masked to avoid sign extension. Bytes 0x78 0x56 0x34 0x12 give 0x12345678 =
        // 305419896.
        long ec = (raw[0] & 0xFFL) | ((raw[1] & 0xFFL) << 8)
                | ((raw[2] & 0xFFL) << 16) | ((raw[3] & 0xFFL) << 24);
        return Long.toString(ec);
    }

    private static String ivsKey(int[] ivs) {
        if (ivs == null) return "-";
        StringBuilder out = new StringBuilder();
        for (int iv : ivs) out.append(iv).append(',');
        return out.toString();
    }

    private static String clean(String name) {
        // Trimming keeps surrounding spaces from changing the key. Null counts as "".
        return name == null ? "" : name.trim();
    }

    /**
     * Walk to the bottom of an evolution chain, at most eight steps:
     * {@code raichu} returns {@code pikachu}.
     */
    static String rootSpeciesId(Species species) {
        Species root = species;
        // The cap of eight ends the walk even if pre-evolution links form a cycle.
        for (int hop = 0; hop < 8 && root != null; hop++) {
            try {
                PreEvolution before = root.getPreEvolution();
                if (before == null || before.getSpecies() == null) break;
                root = before.getSpecies();
            } catch (Throwable noChain) {
                break; // no evolution data for it: treat it as its own root
            }
        }
        return root == null ? "?" : root.showdownId();
    }

    /** SHA-256 over the parts, each followed by a 0x1F separator, as hex of the
     *  first 16 bytes. */
    private static String hash(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                // The separator keeps parts apart, so ("ab","c") and ("a","bc") hash differently.
                // A null part hashes as "".
                digest.update((part == null ? "" : part).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0x1F);
            }
            // 16 bytes give 32 hex characters.
            return HexFormat.of().formatHex(digest.digest(), 0, 16);
        } catch (Exception encodingFailed) {
            throw new IllegalStateException("SHA-256 unavailable", encodingFailed);
        }
    }

    /**
     * null if this Pokémon may be brought in now; otherwise the reason to show.
     * Refused when the ledger holds its fingerprint and it has not left again,
     * or when a Pokémon with the same fingerprint is already in the player's
     * PC or party.
     */
    public String whyRefused(ServerPlayer player, String fingerprint) {
        if (fingerprint == null) return null;
        Entry entry = entries.get(fingerprint);
        // An entry marked returned no longer blocks the Pokémon.
        if (entry != null && !entry.returned()) {
            return "This exact Pokémon was already brought into this world"
                    + (entry.at() > 0
                            ? " on " + LocalDate.ofInstant(
                                    Instant.ofEpochMilli(entry.at()), ZoneId.systemDefault())
                            : "")
                    + ". It can't be brought in twice - if its save was restored from a backup, "
                    + "the copy in the save is the duplicate.";
        }
        // This catches a copy already held by the player even when the ledger has no live entry
        // for it.
        try {
            for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getPC(player)) {
                if (pokemon != null && fingerprint.equals(
                        fingerprintOf(RomOriginData.read(pokemon), pokemon.getSpecies())))
                    return "This exact Pokémon is already in your PC.";
            }
            for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
                if (pokemon != null && fingerprint.equals(
                        fingerprintOf(RomOriginData.read(pokemon), pokemon.getSpecies())))
                    return "This exact Pokémon is already in your party.";
            }
        } catch (Throwable boxUnreadable) {
            // Storage could not be read: nothing to compare against, so allow it.
        }
        return null;
    }

    /** Record an arrival. Call {@link #whyRefused} first, not after. */
    public void recordArrival(String fingerprint, String game, String species, ServerPlayer player) {
        if (fingerprint == null) return;
        // Any existing entry is overwritten: the time is reset and returned goes back to false.
        entries.put(fingerprint, new Entry(game, species, System.currentTimeMillis(),
                player == null ? "" : player.getUUID().toString(), false));
        // Without setDirty the change is not written at the next world save.
        setDirty();
    }

    /** The Pokémon has left this world for a game save and may be brought in again. */
    public void recordDeparture(String fingerprint) {
        if (fingerprint == null) return;
        Entry entry = entries.get(fingerprint);
        if (entry == null) return;
        // Records are immutable, so the entry is replaced. The original arrival time and player
        // are kept.
        entries.put(fingerprint, new Entry(entry.game(), entry.species(),
                entry.at(), entry.player(), true));
        setDirty();
        LOGGER.info("[transfershit] ledger: {} left for a game save and may be transferred in again",
                fingerprint);
    }

    /** Number of entries in the ledger. */
    public int size() {
        return entries.size();
    }

    /* ── Shelf ─────────────────────────────────────────────────────────
       Stored data tags, keyed by string, kept as copies. */

    private final Map<String, CompoundTag> shelves = new HashMap<>();

    /** Store a copy of the data under the key; null key or data is ignored. */
    public void shelve(String key, CompoundTag data) {
        if (key == null || data == null) return;
        // A copy is stored, so later edits by the caller do not reach the shelf.
        shelves.put(key, data.copy());
        setDirty();
    }

    /** A copy of the data shelved under the key, or null. */
    public CompoundTag shelfFor(String key) {
        CompoundTag data = key == null ? null : shelves.get(key);
        // A copy is returned, so edits by the caller leave the shelved data unchanged until shelve
        // is called again.
        return data == null ? null : data.copy();
    }

    /* ── Route state ───────────────────────────────────────────────────
       One entry per UUID, overwritten in place with the latest movement:
       out or in, when, which player, via what, and an optional hash. */

    private record RouteEntry(boolean out, long at, String player, String via, String hash) {}

    private final Map<String, RouteEntry> routes = new HashMap<>();

    /** "out", "in", or null when nothing was recorded for the UUID. */
    public String routeState(UUID uuid) {
        RouteEntry entry = uuid == null ? null : routes.get(uuid.toString());
        return entry == null ? null : entry.out() ? "out" : "in";
    }

    /** Record an exit without a hash. */
    public void recordRouteExit(UUID uuid, ServerPlayer player, String via) {
        recordRoute(uuid, true, player, via, null);
    }

    public void recordRouteExit(UUID uuid, ServerPlayer player, String via, String hash) {
        recordRoute(uuid, true, player, via, hash);
    }

    /** The hash stored with an "out" route state, or null when not out or no
     *  hash was stored. */
    public String routeHash(UUID uuid) {
        RouteEntry entry = uuid == null ? null : routes.get(uuid.toString());
        // An empty hash means none was stored. A return always clears it, because recordRouteEntry
        // passes null.
        return entry == null || !entry.out() || entry.hash().isEmpty() ? null : entry.hash();
    }

    /** Record the return. Overwrites the previous route state. */
    public void recordRouteEntry(UUID uuid, ServerPlayer player, String via) {
        recordRoute(uuid, false, player, via, null);
    }

    private void recordRoute(UUID uuid, boolean out, ServerPlayer player, String via, String hash) {
        if (uuid == null) return;
        // The UUID string is the key, and the latest call replaces the previous state, so no
        // history is kept.
        routes.put(uuid.toString(), new RouteEntry(out, System.currentTimeMillis(),
                player == null ? "" : player.getUUID().toString(),
                via == null ? "" : via, hash == null ? "" : hash));
        setDirty();
    }
}
