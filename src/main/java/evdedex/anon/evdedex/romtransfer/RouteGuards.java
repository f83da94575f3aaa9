/*
 * Decides whether a Pokemon move between this world, the Chest and other saves may go ahead, and
 * records the outcome. A caller claims a move with beginPending, which refuses a second claim on
 * the same route, player and Pokemon for a while, and releases it with endPending, which hands
 * back any hash stored with the claim. whyDuplicate and whyChestChanged consult the server's
 * TransferLedger and return a refusal message, or null to allow. recordIn and recordOut write
 * arrivals and departures to that ledger, and persist forces the player's PC and party to disk.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.adapter.flatfile.FileStoreAdapter;
import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class RouteGuards {
    private RouteGuards() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String CHEST = "chest";
    public static final String SAVE = "save";

    /**
     * Two minutes. beginPending uses it as the window in which a repeat claim is refused, and ten
     * times it (twenty minutes) as the age at which claims are purged.
     */
    static final long PENDING_GRACE_MS = 120_000L;

    private record Pending(long at, String hash) {}
    /**
     * Claims keyed by key(); the concurrent map lets different threads add and remove claims.
     */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    static final String MACHINE_CLOSED = "Open the ROM Machine to move Pokemon to or from the Chest or another save - nothing was moved.";
    static final String CHEST_CHANGED = "This Pokemon's Chest file was changed outside the game - it no longer matches what was deposited from this world, so it can't come back. Nothing was moved.";

    static boolean machineOpen(ServerPlayer player) {
        return player != null && player.containerMenu instanceof RomTransferMenu;
    }

    /**
     * The UUID text is normalised through UUID.fromString, so upper- and lower-case spellings of
     * one id give the same key; text that does not parse is kept as it is. A null player or id
     * becomes an empty segment, e.g. "chest::" plus the id.
     */
    private static String key(String route, ServerPlayer player, String pokemonUuid) {
        String id = pokemonUuid == null ? "" : pokemonUuid;
        try { id = java.util.UUID.fromString(id).toString(); } catch (IllegalArgumentException ignored) {}
        return route + ":" + (player == null ? "" : player.getUUID()) + ":" + id;
    }

    static boolean beginPending(String route, ServerPlayer player, String pokemonUuid) {
        return beginPending(route, player, pokemonUuid, null);
    }

    /**
     * Returns false when a claim on this key is younger than the grace window. An older claim is
     * overwritten, so a claim that was never ended stops blocking after two minutes. Example: a
     * claim at t=0 refuses a call at t=60s, but one at t=130s succeeds and replaces it. The hash,
     * which may be null, is kept for endPending.
     */
    static boolean beginPending(String route, ServerPlayer player, String pokemonUuid, String hash) {
        long now = System.currentTimeMillis();
        PENDING.values().removeIf(pending -> now - pending.at() > PENDING_GRACE_MS * 10);
        String k = key(route, player, pokemonUuid);
        Pending pending = PENDING.get(k);
        if (pending != null && now - pending.at() < PENDING_GRACE_MS) return false;
        PENDING.put(k, new Pending(now, hash));
        return true;
    }

    /**
     * Returns null when there was no claim or no hash was stored with it.
     */
    static String endPending(String route, ServerPlayer player, String pokemonUuid) {
        Pending pending = PENDING.remove(key(route, player, pokemonUuid));
        return pending == null ? null : pending.hash();
    }

    /**
     * Null means the move may proceed: no server or uuid, ImportPolicy not blocking duplicates, a
     * ledger state other than "in", or a ledger error, which is only logged.
     */
    static String whyDuplicate(ServerPlayer player, UUID uuid) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null || uuid == null || !ImportPolicy.blocksDuplicates(server)) return null;
        try {
            if (!"in".equals(TransferLedger.of(server).routeState(uuid))) return null;
            return "This exact Pokemon (same identity) already came back into this world and has not left since"
                 + " - the copy you are moving is a duplicate, e.g. from a restored backup. Nothing was moved.";
        } catch (Throwable ledgerUnavailable) {
            LOGGER.warn("[transfershit] route ledger unavailable - duplicate check skipped", ledgerUnavailable);
            return null;
        }
    }

    /**
     * Failures are logged and swallowed, so a ledger problem never aborts the move that is already
     * under way.
     */
    static void recordIn(ServerPlayer player, UUID uuid, String route) {
        try {
            TransferLedger.of(player.getServer()).recordRouteEntry(uuid, player, route);
        } catch (Throwable ledgerUnavailable) {
            LOGGER.error("[transfershit] could not record an arrival in the route ledger", ledgerUnavailable);
        }
    }

    static void recordOut(ServerPlayer player, UUID uuid, String route) {
        recordOut(player, uuid, route, null);
    }

    /**
     * The hash goes to the ledger with the departure; whyChestChanged later reads it back through
     * routeHash.
     */
    static void recordOut(ServerPlayer player, UUID uuid, String route, String hash) {
        try {
            TransferLedger.of(player.getServer()).recordRouteExit(uuid, player, route, hash);
        } catch (Throwable ledgerUnavailable) {
            LOGGER.error("[transfershit] could not record a departure in the route ledger", ledgerUnavailable);
        }
    }

    /**
     * True only on a dedicated server; integrated servers skip Chest hashing.
     */
    static boolean hashesChest(ServerPlayer player) {
        return player != null && player.getServer() != null && player.getServer().isDedicatedServer();
    }

    /**
     * Works on a copy so the caller's tag is untouched. The Chest placement fields and the
     * home-world marker are removed, and an emptied PersistentData is dropped, so the same Pokemon
     * hashes alike whatever its slot or origin. The unshelve-then-shelve round trip hashes the
     * form that shelving produces. The result is 64 lowercase hex characters.
     */
    static String chestContentHash(CompoundTag mon) {
        CompoundTag copy = mon.copy();
        for (String name : new String[] {"ChestBox", "ChestSlot", "ChestDepositedFrom", "ChestDepositedAtMillis"}) {
            copy.remove(name);
        }
        PokemonShelf.unshelve(copy, PokemonShelf.live());
        PokemonShelf.shelve(copy, PokemonShelf.live());
        if (copy.contains("PersistentData")) {
            CompoundTag persistent = copy.getCompound("PersistentData");
            persistent.remove("evdedex_home_world");
            if (persistent.isEmpty()) copy.remove("PersistentData");
        }

        StringBuilder canonical = new StringBuilder();
        canonical(copy, canonical);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    // Key-order-independent text form of an NBT tree, so equal content always hashes the same.
    private static void canonical(Tag tag, StringBuilder out) {
        if (tag instanceof CompoundTag compound) {
            out.append('{');
            for (String key : new TreeSet<>(compound.getAllKeys())) {
                // The length prefix keeps keys unambiguous, e.g. key "ab" is written as "2:ab=".
                out.append(key.length()).append(':').append(key).append('=');
                canonical(compound.get(key), out);
                out.append(';');
            }
            out.append('}');
        } else if (tag instanceof ListTag list) {
            out.append('[');
            // List order is kept, since element order is part of a list's content.
            for (Tag element : list) {
                canonical(element, out);
                out.append(',');
            }
            out.append(']');
        } else {
            // The type id is written before the tag's text, so leaves whose text matches but whose
            // types differ still produce different output.
            out.append(tag.getId()).append('#').append(tag);
        }
    }

    /**
     * Allows (null) when no hash was recorded for this Pokemon, when the fresh hash of the offered
     * tag matches it, or when the ledger cannot be read.
     */
    static String whyChestChanged(ServerPlayer player, UUID uuid, CompoundTag offered) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null || uuid == null || offered == null) return null;
        try {
            String expected = TransferLedger.of(server).routeHash(uuid);
            if (expected == null) return null;
            if (expected.equals(chestContentHash(offered))) return null;

            LOGGER.warn("[transfershit] {} offered Chest Pokemon {} whose content no longer matches its deposit",
                player.getGameProfile().getName(), uuid);
            return CHEST_CHANGED;
        } catch (Throwable ledgerUnavailable) {
            LOGGER.warn("[transfershit] route ledger unavailable - Chest content check skipped", ledgerUnavailable);
            return null;
        }
    }

    /**
     * PC first, then party; a failure in either is logged, and Cobblemon's own saving remains the
     * fallback.
     */
    static void persist(ServerPlayer player) {
        try {
            persistStore(player, Cobblemon.INSTANCE.getStorage().getPC(player));
            persistStore(player, Cobblemon.INSTANCE.getStorage().getParty(player));
        } catch (Throwable e) {
            LOGGER.warn("[transfershit] could not force-save {}'s Pokemon storage (Cobblemon will save it on its own schedule)",
                player.getGameProfile().getName(), e);
        }
    }

    // Reaches into Cobblemon's file-backed factory to write the store now and wait for it.
    @SuppressWarnings("unchecked")
    private static void persistStore(ServerPlayer player, PokemonStore<?> store) throws Exception {
        // Finds the first file-backed factory that has this store cached, serialises the store on
        // the calling thread, then runs the save on that factory's executor and blocks for up to
        // ten seconds. A timeout or save error propagates to persist.
        PokemonStoreManager manager = Cobblemon.INSTANCE.getStorage();
        Field field = manager.getClass().getDeclaredField("factories");
        field.setAccessible(true);
        Class<?> type = FileBackedPokemonStoreFactory.class;
        for (Object factory : (Iterable<?>) field.get(manager)) {
            if (factory instanceof FileBackedPokemonStoreFactory<?> fileFactory && fileFactory.isCached((PokemonStore) store)) {
                Field adapterField = type.getDeclaredField("adapter");
                adapterField.setAccessible(true);
                Field executorField = type.getDeclaredField("saveExecutor");
                executorField.setAccessible(true);
                FileStoreAdapter adapter = (FileStoreAdapter) adapterField.get(fileFactory);
                Object serialized = adapter.serialize((PokemonStore) store, player.registryAccess());
                ExecutorService executor = (ExecutorService) executorField.get(fileFactory);
                executor.submit(() -> adapter.save(store.getClass(), store.getUuid(), serialized)).get(10, TimeUnit.SECONDS);
                return;
            }
        }
        throw new IllegalStateException("this storage backend does not expose a file save");
    }
}
