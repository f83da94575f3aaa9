package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import evdedex.anon.evdedex.romtransfer.client.ClientSaveBridge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server side of moving one Pokemon between this world and another save.
 */
public final class ForeignSaveBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private ForeignSaveBridge() {
    }

    /** Transport entry. Servers answer here; on the client the packet goes to ClientSaveBridge. */
    static void handle(ForeignSavePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            handleFor(payload, player);
        } else {
            ClientSaveBridge.receive(payload);
        }
    }

    /** Runs one client request for this player; a failure is answered instead of thrown. */
    static void handleFor(ForeignSavePayload payload, ServerPlayer player) {
        if (player == null) {
            return;
        }
        try {
            switch (payload.action()) {
                case ForeignSavePayload.PULL_OFFER -> pullOffer(player, payload);

                case ForeignSavePayload.PUSH_REQUEST -> pushRequest(player, payload);

                case ForeignSavePayload.PUSH_STORED -> pushStored(player, payload);

                case ForeignSavePayload.PUSH_DECLINED ->
                        RouteGuards.endPending("save", player, payload.uuid());
                default -> {
                }
            }
        } catch (Throwable failure) {
            LOGGER.error("[transfershit] cross-save request failed", failure);
            reply(player, ForeignSavePayload.of(payload.action() == ForeignSavePayload.PULL_OFFER
                            ? ForeignSavePayload.PULL_REFUSED : ForeignSavePayload.MESSAGE,
                    payload.requestId(), payload.uuid(), null,
                    "That move could not be completed: " + failure.getMessage()));
        }
    }

    /**
     * Brings a Pokemon from the other save into this player's PC, after checking
     * it may exist here and is not already here.
     */
    private static void pullOffer(ServerPlayer player, ForeignSavePayload payload) {
        CompoundTag mon = payload.mon();
        UUID uuid = ForeignStoreFiles.uuidOf(mon);
        if (mon == null || mon.isEmpty() || uuid == null) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_REFUSED, payload.requestId(),
                    payload.uuid(), null, "That Pokemon's data was empty - nothing was moved."));
            return;
        }

        // Already in this player's storage: reported as placed.
        if (SaveTransferNetworking.alreadyOwned(player, uuid)) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_PLACED, payload.requestId(),
                    uuid.toString(), null, "Already in your storage."));
            return;
        }

        if (!RouteGuards.machineOpen(player)) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_REFUSED, payload.requestId(),
                    uuid.toString(), null,
                    "Open the ROM Machine to move Pokemon to or from the Chest or another save - nothing was moved."));
            return;
        }

        List<String> blockers = MinecraftSaveScan.blockersFor(mon);
        if (!blockers.isEmpty()) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_REFUSED, payload.requestId(),
                    uuid.toString(), null, "That Pokemon can't exist here: " + String.join("; ", blockers)));
            return;
        }
        if (ImportPolicy.check(mon, player.getServer()) == ImportPolicy.Verdict.IMPORT_REFUSED) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_REFUSED, payload.requestId(),
                    uuid.toString(), null, ImportPolicy.refusalMessage(mon)));
            return;
        }
        String duplicate = RouteGuards.whyDuplicate(player, uuid);
        if (duplicate != null) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_REFUSED, payload.requestId(),
                    uuid.toString(), null, duplicate));
            return;
        }

        // Work on a copy, unshelved and shelved again under the live shelf.
        CompoundTag arriving = mon.copy();
        PokemonShelf.unshelve(arriving, PokemonShelf.live());
        PokemonShelf.shelve(arriving, PokemonShelf.live());

        // Loading malformed data can throw; that refuses the pull.
        Pokemon pokemon;
        try {
            pokemon = SafePokemonLoad.load(player.registryAccess(), arriving);
        } catch (Throwable malformed) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_REFUSED, payload.requestId(),
                    uuid.toString(), null, "That Pokemon could not be created here ("
                            + malformed.getMessage() + ") - it was put back."));
            return;
        }

        // Seat it at the requested box/slot if possible; only a full PC refuses.
        if (!SaveTransferNetworking.placeInPc(Cobblemon.INSTANCE.getStorage().getPC(player),
                pokemon, payload.pcBox(), payload.pcSlot())) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_REFUSED, payload.requestId(),
                    uuid.toString(), null, "Your PC is full - it was put back where it was."));
            return;
        }

        RouteGuards.recordIn(player, uuid, "save");
        RouteGuards.persist(player);
        reply(player, ForeignSavePayload.of(ForeignSavePayload.PULL_PLACED, payload.requestId(),
                uuid.toString(), null, "Brought over - it has left that save. A timestamped backup of that save's storage file was kept."));
    }

    /**
     * Hands one of this player's Pokemon to the client so it can be written into
     * the other save. Nothing leaves the PC until PUSH_STORED arrives.
     */
    private static void pushRequest(ServerPlayer player, ForeignSavePayload payload) {
        if (!RouteGuards.machineOpen(player)) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.MESSAGE, payload.requestId(),
                    payload.uuid(), null,
                    "Open the ROM Machine to move Pokemon to or from the Chest or another save - nothing was moved."));
            return;
        }

        Pokemon mine = ownPokemon(player, payload.uuid());
        if (mine == null) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.MESSAGE, payload.requestId(),
                    payload.uuid(), null, "That Pokemon is not in your PC any more."));
            return;
        }
        // While this Pokemon is on its way out, it cannot be sent again.
        if (!RouteGuards.beginPending("save", player, mine.getUuid().toString())) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.MESSAGE, payload.requestId(),
                    payload.uuid(), null, "That Pokemon is already on its way to that save - wait for that to finish."));
            return;
        }
        // The outgoing NBT carries this world as its home.
        CompoundTag leaving = mine.saveToNBT(player.registryAccess(), new CompoundTag());
        WorldIdentity.stampHome(leaving, WorldIdentity.ofRunning(player.getServer()));
        reply(player, ForeignSavePayload.of(ForeignSavePayload.PUSH_DELIVER, payload.requestId(),
                payload.uuid(), leaving, ""));
    }

    /**
     * The other save now holds the Pokemon: remove it from this player's storage,
     * or ask the client to roll the written copy back if it will not leave.
     */
    private static void pushStored(ServerPlayer player, ForeignSavePayload payload) {
        // The send-once guard is lifted whatever happens next.
        RouteGuards.endPending("save", player, payload.uuid());

        Pokemon mine = ownPokemon(player, payload.uuid());
        if (mine == null) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PUSH_COMMITTED, payload.requestId(),
                    payload.uuid(), null, "Sent across - it has left your PC."));
            return;
        }
        if (!SaveTransferNetworking.removeOwned(player, mine)) {
            reply(player, ForeignSavePayload.of(ForeignSavePayload.PUSH_ROLLBACK, payload.requestId(),
                    payload.uuid(), null, "It would not leave your PC, so the copy written to the other save is being removed again."));
            return;
        }
        RouteGuards.recordOut(player, mine.getUuid(), "save");
        RouteGuards.persist(player);
        reply(player, ForeignSavePayload.of(ForeignSavePayload.PUSH_COMMITTED, payload.requestId(),
                payload.uuid(), null, "Sent across - it has left your PC. A timestamped backup of that save's storage file was kept."));
    }

    /** Find one of OUR live Pokemon by the uuid the client sent. Null when it is not here. */
    private static Pokemon ownPokemon(ServerPlayer player, String uuid) {
        UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (Throwable notAUuid) {
            return null;
        }
        for (Pokemon p : Cobblemon.INSTANCE.getStorage().getPC(player)) {
            if (p != null && id.equals(p.getUuid())) {
                return p;
            }
        }
        for (Pokemon p : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (p != null && id.equals(p.getUuid())) {
                return p;
            }
        }
        return null;
    }

    private static void reply(ServerPlayer player, ForeignSavePayload payload) {
        // Self-test runs capture the answer instead of sending it.
        if (RouteSelfTest.capture(player, payload)) {
            return;
        }
        try {
            PacketDistributor.sendToPlayer(player, payload);
        } catch (Throwable e) {
            LOGGER.error("[transfershit] could not reach {}", player.getGameProfile().getName(), e);
        }
    }
}
