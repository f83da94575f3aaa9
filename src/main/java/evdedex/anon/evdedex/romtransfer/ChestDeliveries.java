package evdedex.anon.evdedex.romtransfer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side ledger of chest deliveries not yet confirmed by the server.
 *
 * <p>Delivering a UUID that is already tracked or already has a chest file
 * writes nothing. COMMITTED stops tracking the file; ROLLBACK archives the
 * tracked file if it still exists.</p>
 */
public final class ChestDeliveries {

    public enum Outcome { WRITTEN, ALREADY_IN_CHEST, NOT_CREATED, FULL, IO_ERROR }

    private final Map<String, Path> unconfirmed = new ConcurrentHashMap<>();

    private static String key(String pokemonUuid) {
        // A parsable UUID is rewritten in canonical form, so the same UUID in different case maps
        // to one key. Unparsable text is kept as-is, and null becomes "".
        try { return UUID.fromString(pokemonUuid).toString(); }
        catch (RuntimeException untrustedOrLegacy) {
            return pokemonUuid == null ? "" : pokemonUuid;
        }
    }

    public Outcome deliver(ChestClientPayload payload) {
        if (!CobblemonChest.exists()) return Outcome.NOT_CREATED;
        String uuid = key(payload.pokemonUuid());
        Path existing = CobblemonChest.fileFor(uuid);
        // A UUID already tracked, or with an existing chest file, is never deposited a second
        // time.
        if (unconfirmed.containsKey(uuid) || (existing != null && Files.exists(existing))) {
            return Outcome.ALREADY_IN_CHEST;
        }
        // Deposits a copy, so the payload's tag is not altered by the deposit.
        CobblemonChest.Result result = CobblemonChest.deposit(payload.mon().copy(),
                payload.worldName(), PokemonShelf.live(), payload.box(), payload.slot(), payload.worldKey());
        return switch (result) {
            case SUCCESS -> {
                // Tracked only when fileFor returned a path. Without one, a later rollback has
                // nothing to archive.
                if (existing != null) unconfirmed.put(uuid, existing);
                yield Outcome.WRITTEN;
            }
            case FULL -> Outcome.FULL;
            case NOT_CREATED -> Outcome.NOT_CREATED;
            default -> Outcome.IO_ERROR;
        };
    }

    public void committed(String pokemonUuid) {
        unconfirmed.remove(key(pokemonUuid));
    }

    public boolean rollback(String pokemonUuid) {
        // Removed before archiving, so a repeated rollback for the same UUID returns false.
        Path tracked = unconfirmed.remove(key(pokemonUuid));
        return tracked != null && Files.exists(tracked)
                && CobblemonChest.archive(tracked, "rolled-back");
    }
}
