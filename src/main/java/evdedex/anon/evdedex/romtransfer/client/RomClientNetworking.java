package evdedex.anon.evdedex.romtransfer.client;

import evdedex.anon.evdedex.romtransfer.ChestClientPayload;
import evdedex.anon.evdedex.romtransfer.ForeignSavePayload;
import evdedex.anon.evdedex.romtransfer.ShowBallPayload;
import evdedex.anon.evdedex.romtransfer.pcsync.RomPcDataPayload;
import evdedex.anon.evdedex.romtransfer.pcsync.RomPcSync;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import remoteoutput.client.ClientRomBridge;
import remoteoutput.network.RomWire;

/**
 * Registers the ROM-transfer payload receivers on the client. Each handler
 * runs on the client thread.
 */
public final class RomClientNetworking {
    private RomClientNetworking() {}

    /**
     * Registers every ROM-transfer receiver; call it once during client setup. Each handler only
     * queues its work with execute, so the bridge calls and RomPcSync.accept run on the client
     * thread. Their order is the order in which the packets arrive. Any payload type without a
     * receiver here is not handled by this class.
     */
    public static void register() {
        // Chest payloads are handed to ClientChestBridge.
        ClientPlayNetworking.registerGlobalReceiver(ChestClientPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> ClientChestBridge.handle(payload)));

        // Foreign-save data is handed to ClientSaveBridge.
        ClientPlayNetworking.registerGlobalReceiver(ForeignSavePayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> ClientSaveBridge.receive(payload)));

        // Shows a ball sprite at the given position.
        ClientPlayNetworking.registerGlobalReceiver(ShowBallPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(
                        () -> RomBallDisplay.show(payload.pos(), payload.ballId())));

        // PC data synced from the server.
        ClientPlayNetworking.registerGlobalReceiver(RomPcDataPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(
                        () -> RomPcSync.accept(payload.pc())));

        // Remote output wire messages, decoded by ClientRomBridge.
        ClientPlayNetworking.registerGlobalReceiver(RomWire.TYPE,
                (payload, ctx) -> ctx.client().execute(
                        () -> ClientRomBridge.receive(payload)));
    }
}
