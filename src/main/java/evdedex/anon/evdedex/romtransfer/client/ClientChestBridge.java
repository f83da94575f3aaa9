/*
 * Carries out the chest payloads sent by the server, chosen by an action code. Code 0 writes a
 * deposit and replies with a stored or declined result. Code 1 marks a deposit committed, code 2
 * rolls one back, code 3 moves a withdrawn file to backups, and any other code only shows the
 * message. Every path reports to the player through chat messages and rebuilds the Chest view if
 * the transfer screen is open. DELIVERIES is kept across the session, so commit and rollback refer
 * to deposits that deliver recorded earlier.
 */
package evdedex.anon.evdedex.romtransfer.client;

import com.mojang.logging.LogUtils;

import evdedex.anon.evdedex.romtransfer.ChestClientPayload;
import evdedex.anon.evdedex.romtransfer.ChestDeliveries;
import evdedex.anon.evdedex.romtransfer.ChestResultPayload;
import evdedex.anon.evdedex.romtransfer.CobblemonChest;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Client side of the Cobblemon Chest: acts on the chest payloads the server sends. */
public final class ClientChestBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private ClientChestBridge() {}

    /** Deposits handled during this session. */
    private static final ChestDeliveries DELIVERIES = new ChestDeliveries();

    /**
     * Action codes: 0 deliver, 1 commit, 2 rollback, 3 release. Any other code writes nothing.
     */
    public static void handle(ChestClientPayload payload) {
        switch (payload.action()) {
            case 0 -> deliver(payload);
            case 1 -> {
                // Shows the server's message after the uuid is passed to DELIVERIES.
                DELIVERIES.committed(payload.pokemonUuid());
                say(payload.message());
                refresh();
            }
            case 2 -> rollback(payload);
            case 3 -> release(payload);
            // Unknown codes only show the message and rebuild the view; no file is touched.
            default -> {
                say(payload.message());
                refresh();
            }
        }
    }

    /** Writes the Pokemon to the Chest; the server is told it was stored only after a
     *  successful write, and told it was declined otherwise. */
    private static void deliver(ChestClientPayload payload) {
        // Checked before DELIVERIES is called, so a missing Chest declines without any write
        // attempt.
        if (!CobblemonChest.exists()) {
            say("You do not have a Cobblemon Chest yet. Open the Chest screen and choose \"Create the Chest\" - it would be created on YOUR computer, at " + CobblemonChest.root() + ". Your Pokemon has not been moved.");
            send(ChestResultPayload.declined(payload.pokemonUuid()));
            refresh();
            return;
        }
        ChestDeliveries.Outcome result;
        // Throwable rather than Exception, so even an Error during the write still sends a
        // declined reply instead of leaving the server without an answer.
        try {
            result = DELIVERIES.deliver(payload);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not write the deposit", e);
            say("Could not write to your Chest - nothing was moved. See the game log.");
            send(ChestResultPayload.declined(payload.pokemonUuid()));
            refresh();
            return;
        }
        // Every outcome other than WRITTEN declines. The switch only chooses the wording of the
        // message.
        if (result != ChestDeliveries.Outcome.WRITTEN) {
            String message = switch (result) {
                case FULL -> "Your Cobblemon Chest is full (9000 Pokemon).";
                case NOT_CREATED -> "You do not have a Cobblemon Chest yet - open the Chest screen and create one first.";
                case ALREADY_IN_CHEST -> "Your Chest already holds this Pokemon - nothing more was written.";
                // Covers any outcome not named above with the generic write-failure text.
                default -> "Could not write to your Chest - nothing was moved. See the game log.";
            };
            say(message);
            send(ChestResultPayload.declined(payload.pokemonUuid()));
            refresh();
            return;
        }
        // On success nothing is shown and nothing is refreshed here; only the stored result is
        // sent.
        send(ChestResultPayload.stored(payload.pokemonUuid()));
    }

    /** Undoes a deposit on the server's request. */
    private static void rollback(ChestClientPayload payload) {
        boolean undone;
        try {
            // A thrown error counts the same as a false return, and both get the "could NOT be
            // removed" message.
            undone = DELIVERIES.rollback(payload.pokemonUuid());
        } catch (Throwable e) {
            LOGGER.error("[chest] could not roll back the deposit", e);
            undone = false;
        }
        // On success the text comes from the server's payload; on failure a fixed warning is
        // shown.
        say(undone ? payload.message() : "The deposit was cancelled, but its file could NOT be removed from your Chest - your Chest still has a copy. See the game log.");
        refresh();
    }

    /** Moves a withdrawn Pokemon's file out of the Chest to its backups. */
    private static void release(ChestClientPayload payload) {
        boolean gone;
        try {
            // The box and slot carried in the payload pick the file to move.
            gone = CobblemonChest.release(payload.box(), payload.slot());
        } catch (Throwable e) {
            LOGGER.error("[chest] could not archive the withdrawn file", e);
            gone = false;
        }
        say(gone ? payload.message() : "Taken out of the Chest, but its file could NOT be moved to backups - your Chest still has a copy. See the game log.");
        refresh();
    }

    /**
     * A failed send is logged and told to the player; the result is not sent again.
     */
    private static void send(ChestResultPayload payload) {
        try {
            PacketDistributor.sendToServer(payload);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not confirm the write", e);
            say("Wrote it to your Chest, but could not tell the server - it may still be in your PC.");
            refresh();
        }
    }

    private static void say(String message) {
        // Empty messages are skipped, and with no player present (for example, outside a world)
        // nothing is shown.
        if (message == null || message.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(message), false);
        }
    }

    /** Rebuilds the Chest view when the transfer screen is open. */
    private static void refresh() {
        Minecraft minecraft = Minecraft.getInstance();
        // The view is only rebuilt when the transfer screen is the current screen; otherwise
        // nothing happens.
        if (minecraft.screen instanceof RomTransferScreen screen) screen.refreshChest();
    }
}
