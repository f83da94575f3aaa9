package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import evdedex.anon.evdedex.romtransfer.client.ClientChestBridge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Payload handling for moves between saves and the Cobblemon Chest, plus the one place
 * that removes a Pokemon from one of the owner's own Cobblemon storages:
 * {@link #removeOwned}.
 *
 * <p>"2" is the networking protocol version of these payloads.</p>
 */
@EventBusSubscriber(modid = "remote_outputting_machine")
public final class SaveTransferNetworking {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SaveTransferNetworking() {}

    @SubscribeEvent
    public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Both sides must register this same version string, so change it whenever a codec below
        // changes its wire layout.
        PayloadRegistrar r = event.registrar("2");
        r.playToServer(SaveTransferPayload.TYPE, SaveTransferPayload.STREAM_CODEC, SaveTransferNetworking::handle);
        r.playToServer(ChestTransferPayload.TYPE, ChestTransferPayload.STREAM_CODEC, SaveTransferNetworking::handleChest);
        r.playToServer(ChestResultPayload.TYPE, ChestResultPayload.STREAM_CODEC, SaveTransferNetworking::handleChestResult);
        // This is the only server-to-client payload here, and its handler runs on the receiving
        // client.
        r.playToClient(ChestClientPayload.TYPE, ChestClientPayload.STREAM_CODEC, SaveTransferNetworking::handleChestToClient);
        // Save to save: both directions, one payload.
        r.playBidirectional(ForeignSavePayload.TYPE, ForeignSavePayload.STREAM_CODEC, ForeignSaveBridge::handle);
    }

    /**
     * Removes {@code pokemon} from one of the owner's own storages and reports whether
     * it actually happened.
     *
     * <p>Tries the store the Pokemon reports it is in first, then the player's PC,
     * then the player's party.</p>
     */
    static boolean removeOwned(ServerPlayer player, Pokemon pokemon) {
        // This is the single entry point for removal, so every caller gets the same
        // store-then-PC-then-party fallback.
        return removeFromOwnStorage(player, pokemon);
    }

    private static boolean removeFromOwnStorage(ServerPlayer player, Pokemon pokemon) {
        // Each attempt has its own try so that a throw from one store still lets the next be
        // tried. A store counts only when its remove reports true.
        try {
            StoreCoordinates<?> at = pokemon.getStoreCoordinates().get();
            if (at != null && at.getStore().remove(pokemon)) return true;
        } catch (Throwable ignored) {}
        try {
            if (Cobblemon.INSTANCE.getStorage().getPC(player).remove(pokemon)) return true;
        } catch (Throwable ignored) {}
        try {
            // The party is the last resort, and its result is returned as is.
            return Cobblemon.INSTANCE.getStorage().getParty(player).remove(pokemon);
        } catch (Throwable ignored) {}
        return false;
    }

    // ===========================================================================
    // Cobblemon Chest: the session IS the destination
    // ===========================================================================

    /** Step 1 of the chest handshake, as received from the network. */
    private static void handleChest(ChestTransferPayload payload, IPayloadContext context) {
        // Payloads whose sender is not a server-side player are dropped.
        if (!(context.player() instanceof ServerPlayer player)) return;
        handleChestFor(payload, player);
    }

    /**
     * Step 1 of the chest handshake for a known player: checks that the Pokemon is
     * really in the player's PC, marks it pending and hands its data to the client.
     * Nothing is removed yet.
     */
    static void handleChestFor(ChestTransferPayload payload, ServerPlayer player) {
        if (player == null) return;
        // Only action 0 starts a delivery, and any other value is ignored without reply.
        if (payload.action() != 0) return;

        if (!RouteGuards.machineOpen(player)) {
            toClient(player, ChestClientPayload.message(
                    "Open the ROM Machine to move Pokemon to or from the Chest or another save"
                            + " - nothing was moved."));
            return;
        }

        // Only the PC is searched, so a party Pokemon cannot start a chest delivery.
        Pokemon mine = ownPokemon(player, payload.pokemonUuid());
        if (mine == null) {
            player.sendSystemMessage(Component.literal("That Pokemon is not in your PC any more."));
            return;
        }

        CompoundTag tag;
        try {
            // Serialisation happens before any pending state exists, so a failure here leaves
            // nothing to clean up.
            tag = mine.saveToNBT(player.registryAccess(), new CompoundTag());
        } catch (Throwable writeFailed) {
            player.sendSystemMessage(Component.literal("That Pokemon could not be written to the Chest."));
            return;
        }

        // Identity and content are pinned here, where the server holds the live object.
        String chestHash = RouteGuards.hashesChest(player) ? RouteGuards.chestContentHash(tag) : null;
        // A false result means a delivery for this Pokemon is already pending, so no second copy
        // of its data is sent.
        if (!RouteGuards.beginPending("chest", player,
                mine.getUuid().toString(), chestHash)) {
            toClient(player, ChestClientPayload.message(
                    "That Pokemon is already on its way into your Chest - wait for that to finish."));
            return;
        }
        // The world name is empty when there is no server.
        String world = player.getServer() == null
                ? ""
                : player.getServer().getWorldData().getLevelName();
        String key = WorldIdentity.ofRunning(player.getServer());
        toClient(player, ChestClientPayload.deliver(
                payload.pokemonUuid(), payload.toBox(), payload.toSlot(), world, key, tag));
    }

    /** Step 2 of the chest handshake, as received from the network. */
    private static void handleChestResult(ChestResultPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        handleChestResultFor(payload, player);
    }

    /**
     * The chest result for a known player: withdraws a pending delivery, commits it by
     * removing the Pokemon from the PC, or takes a Pokemon out of the Chest into the PC.
     */
    static void handleChestResultFor(ChestResultPayload payload, ServerPlayer player) {
        if (player == null) return;

        // Action 2 withdraws a delivery: it only clears the pending mark, and the PC is untouched.
        if (payload.action() == 2) {
            RouteGuards.endPending("chest", player, payload.pokemonUuid());
            return;
        }

        // The delivery was written to the Chest: only now is the Pokemon removed here.
        if (payload.action() == 0) {
            // Pending is cleared first, so every path below, rollback included, leaves nothing
            // pending. The result is the hash pinned in step 1, or null.
            String pinnedHash = RouteGuards.endPending("chest", player,
                    payload.pokemonUuid());
            // The PC is searched again because the Pokemon may have moved between step 1 and this
            // result.
            Pokemon mine = ownPokemon(player, payload.pokemonUuid());
            if (mine == null) {
                toClient(player, ChestClientPayload.rollback(
                        payload.pokemonUuid(),
                        "That Pokemon is not in your PC any more, so nothing was stored"
                                + " - the copy written to your Chest has been put in its backups folder."));
                return;
            }
            // No pin was taken in step 1: hash what is about to be removed instead.
            if (pinnedHash == null && RouteGuards.hashesChest(player)) {
                try {
                    pinnedHash = RouteGuards.chestContentHash(
                            mine.saveToNBT(player.registryAccess(), new CompoundTag()));
                } catch (Throwable unhashable) {
                    pinnedHash = null;
                }
            }
            // If removal fails, the client rolls back and no out-record is written.
            if (!removeFromOwnStorage(player, mine)) {
                toClient(player, ChestClientPayload.rollback(
                        payload.pokemonUuid(),
                        "That Pokemon could not be removed from your PC, so nothing was stored"
                                + " - it is still yours. A copy of what would have been written is in"
                                + " your Chest's backups folder."));
                return;
            }
            // On the record once the mon is actually gone.
            RouteGuards.recordOut(player, mine.getUuid(), "chest",
                    RouteGuards.hashesChest(player) ? pinnedHash : null);
            RouteGuards.persist(player);
            toClient(player, ChestClientPayload.committed(payload.pokemonUuid(),
                    "Stored in your Cobblemon Chest - it will keep everything this pack cannot hold."));
            return;
        }

        // Only action 1 (take out of the Chest) remains, and any other value is ignored.
        if (payload.action() != 1) return;

        if (!RouteGuards.machineOpen(player)) {
            toClient(player, ChestClientPayload.message(
                    "Open the ROM Machine to move Pokemon to or from the Chest or another save"
                            + " - nothing was moved."));
            return;
        }

        // The Pokemon's data comes from the client payload, not from server state.
        CompoundTag stored = payload.mon();
        if (stored == null || stored.isEmpty()) {
            toClient(player, ChestClientPayload.message("There is nothing in that slot any more."));
            return;
        }

        // Taken out means entering this world: apply the same import policy as
        // any other Pokemon brought in.
        if (ImportPolicy.check(stored, player.getServer())
                == ImportPolicy.Verdict.IMPORT_REFUSED) {
            toClient(player, ChestClientPayload.message(ImportPolicy.refusalMessage(stored)));
            return;
        }
        // Anything that cannot exist in this pack stays in the Cobblemon Chest.
        List<String> blockers = MinecraftSaveScan.blockersFor(stored);
        if (!blockers.isEmpty()) {
            toClient(player, ChestClientPayload.message(
                    "That Pokemon can't come out here: " + String.join("; ", blockers)
                            + " - nothing was moved."));
            return;
        }
        Pokemon pokemon;
        try {
            // A copy is loaded because the untouched stored tag is compared again by
            // whyChestChanged below.
            pokemon = SafePokemonLoad.load(player.registryAccess(), stored.copy());
        } catch (Throwable malformed) {
            toClient(player, ChestClientPayload.message(
                    "That Pokemon could not be created here - nothing was moved."));
            return;
        }
        // Identity is checked across both the PC and the party, before the route-history checks.
        if (alreadyOwned(player, pokemon.getUuid())) {
            toClient(player, ChestClientPayload.message(
                    "You already have this exact Pokemon (same identity) - nothing was moved,"
                            + " and the Chest still holds its copy."));
            return;
        }
        // The chest can hold a copy of a Pokemon that was transferred elsewhere.
        String duplicate = RouteGuards.whyDuplicate(player, pokemon.getUuid());
        if (duplicate != null) {
            toClient(player, ChestClientPayload.message(duplicate));
            return;
        }
        // What comes back must be what went in.
        String changed = RouteGuards.whyChestChanged(player, pokemon.getUuid(), stored);
        if (changed != null) {
            toClient(player, ChestClientPayload.message(changed));
            return;
        }
        // A false result from placeInPc is reported as a full PC.
        if (!placeInPc(Cobblemon.INSTANCE.getStorage().getPC(player), pokemon,
                payload.pcBox(), payload.pcSlot())) {
            toClient(player, ChestClientPayload.message("Your PC is full - nothing was moved."));
            return;
        }
        // The in-record is written only after the Pokemon is actually in the PC, and release then
        // tells the client to clear the Chest slot.
        RouteGuards.recordIn(player, pokemon.getUuid(), "chest");
        RouteGuards.persist(player);
        toClient(player, ChestClientPayload.release(payload.box(), payload.slot(),
                "Taken out of the Cobblemon Chest."));
    }

    /** Does this player already own a Pokemon with this exact identity? */
    static boolean alreadyOwned(ServerPlayer player, UUID uuid) {
        // A null identity never counts as owned.
        if (uuid == null) return false;
        try {
            // If the storage throws, the Pokemon is treated as not owned and the move may go
            // ahead.
            for (Pokemon p : Cobblemon.INSTANCE.getStorage().getPC(player)) {
                if (p != null && uuid.equals(p.getUuid())) return true;
            }
            for (Pokemon p : Cobblemon.INSTANCE.getStorage().getParty(player)) {
                if (p != null && uuid.equals(p.getUuid())) return true;
            }
        } catch (Throwable ignored) {
            // Cannot see the storage - treat it as not owned.
        }
        return false;
    }

    /** Puts the Pokemon into the requested box and slot, if free, else any free one. */
    static boolean placeInPc(PCStore pc, Pokemon mon, int box, int slot) {
        // A negative box or slot means no preference, for example -1 decoded from a wire value of
        // 0.
        if (box >= 0 && slot >= 0) {
            try {
                PCPosition pos = new PCPosition(box, slot);
                if (pc.isValidPosition(pos) && pc.get(pos) == null) {
                    pc.set(pos, mon);
                    // Success needs the slot to hold this very object on read-back. Anything else
                    // falls through to add().
                    if (pc.get(pos) == mon) return true; // verified by reading the slot back
                }
            } catch (Throwable ignored) {
                // fall through to a free slot
            }
        }
        // add() picks any free slot, and false means none was placed.
        return pc.add(mon);
    }

    private static void toClient(ServerPlayer player, ChestClientPayload payload) {
        // The self-test captures payloads in-process; everything else goes over the wire.
        if (RouteSelfTest.capture(player, payload)) return;
        try {
            // A send failure is logged and swallowed, so the server-side step has already taken
            // effect even if the client never hears.
            PacketDistributor.sendToPlayer(player, payload);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not reach {}", player.getGameProfile().getName(), e);
        }
    }

    private static void handleChestToClient(ChestClientPayload payload, IPayloadContext context) {
        ClientChestBridge.handle(payload);
    }

    // ===========================================================================
    // Foreign save files
    // ===========================================================================

    private static void handle(SaveTransferPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        // Save files are opened only for the singleplayer owner of this server.
        if (player.getServer() == null || !player.getServer().isSingleplayerOwner(player.getGameProfile())) {
            player.sendSystemMessage(Component.literal(
                    "Update the Remote Outputting Machine - this server moves Pokemon between"
                            + " saves with the files kept on your computer."));
            return;
        }

        Path store;
        try {
            // An unparsable path string ends the request before any file is touched.
            store = Path.of(payload.storePath());
        } catch (Throwable bad) {
            player.sendSystemMessage(Component.literal("That save's storage file path is unusable."));
            return;
        }

        MinecraftSaveTransfer.Result result;
        String verb;
        if (payload.pull()) {
            verb = "brought over";
            result = MinecraftSaveTransfer.pull(player, store, payload.party(),
                    payload.box(), payload.slot(), payload.destBox(), payload.destSlot());
        } else {
            verb = "sent across";
            // Pushing needs the Pokemon in this player's PC, while pulling names it by party, box
            // and slot in the file.
            Pokemon mine = ownPokemon(player, payload.pokemonUuid());
            if (mine == null) {
                player.sendSystemMessage(Component.literal("That Pokemon is not in your PC any more."));
                return;
            }
            result = MinecraftSaveTransfer.push(player, store, mine, payload.destBox(), payload.destSlot());
        }
        player.sendSystemMessage(message(result, verb));
    }

    /**
     * A malformed UUID string gives null, the same as not found. Only the PC is searched.
     */
    private static Pokemon ownPokemon(ServerPlayer player, String uuid) {
        UUID wanted;
        try {
            wanted = UUID.fromString(uuid);
        } catch (Throwable bad) {
            return null;
        }
        for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getPC(player)) {
            if (mon != null && mon.getUuid().equals(wanted)) return mon;
        }
        return null;
    }

    private static Component message(MinecraftSaveTransfer.Result result, String verb) {
        // This switch expression has no default, so a new Result constant will not compile until
        // it gets a message here.
        return switch (result) {
            case SUCCESS -> Component.literal(
                    "Pokemon " + verb + ". It has been removed from the save it came from"
                            + " - this is a move, not a copy. A timestamped backup of that save's"
                            + " storage file was written next to it first.");
            case INCOMPATIBLE -> Component.literal(
                    "That Pokemon can't exist in the destination - see the reason listed next to it,"
                            + " nothing was moved.");
            case SLOT_EMPTY -> Component.literal("There is nothing in that slot any more.");
            case DESTINATION_FULL -> Component.literal("The destination has no free PC slot - nothing was moved.");
            case NOT_YOUR_STORE -> Component.literal("That storage file belongs to a different player.");
            case WORLD_IN_USE -> Component.literal(
                    "That save is the world you are in right now, so it can't be edited"
                            + " from underneath the running game.");
            case IO_ERROR -> Component.literal(
                    "Could not read or write that save - nothing was moved."
                            + " The reason is in the game log.");
            case IMPORT_REFUSED -> Component.literal(
                    "That Pokemon is from another world, and this one does not accept Pokemon"
                            + " brought in from elsewhere. Anything that came from HERE can always be moved back in.");
        };
    }
}
