/*
 * Runs when the mod-bus payload registration event fires. It binds the request payload to a server
 * handler and the data payload to a client handler. On a request, the server serializes the
 * requesting player's Cobblemon PC and sends it back as a data payload. The client handler then
 * passes that tag to RomPcSync.accept. Both handlers defer their work to the main thread through
 * enqueueWork.
 */
package evdedex.anon.evdedex.romtransfer.pcsync;

import com.cobblemon.mod.common.Cobblemon;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.LoggerFactory;

/**
 * Registers the two custom payloads for the ROM-transfer PC sync and wires their
 * handlers.
 */
@EventBusSubscriber(modid = "remote_outputting_machine", bus = EventBusSubscriber.Bus.MOD)
public final class RomPcSyncNetworking {

    private RomPcSyncNetworking() {}

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // "1" = the payload protocol version.
        PayloadRegistrar registrar = event.registrar("1");

        // Client asks for the PC.
        registrar.playToServer(
                RomPcRequestPayload.TYPE,
                RomPcRequestPayload.CODEC,
                RomPcSyncNetworking::handleRequest);

        // Server sends the PC snapshot.
        registrar.playToClient(
                RomPcDataPayload.TYPE,
                RomPcDataPayload.CODEC,
                RomPcSyncNetworking::handleData);
    }

    private static void handleRequest(RomPcRequestPayload payload, IPayloadContext context) {
        // Moves the work off the network thread, so the storage lookup and the reply run on the
        // main thread.
        context.enqueueWork(() -> {
            // Nothing is sent unless the context player is a ServerPlayer.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                try {
                    RegistryAccess registryAccess = serverPlayer.registryAccess();
                    // The same registry access is used both to look up the PC and to serialize it
                    // into a fresh tag.
                    CompoundTag data = Cobblemon.INSTANCE.getStorage()
                            .getPC(serverPlayer.getUUID(), registryAccess)
                            .saveToNBT(new CompoundTag(), registryAccess);
                    PacketDistributor.sendToPlayer(serverPlayer, new RomPcDataPayload(data));
                } catch (Throwable t) {
                    LoggerFactory.getLogger("remote_outputting_machine")
                            .warn("Failed to send ROM PC snapshot", t);
                }
            }
        });
    }

    private static void handleData(RomPcDataPayload payload, IPayloadContext context) {
        // Runs RomPcSync.accept on the client main thread, which keeps it aligned with the screen
        // re-layout that accept performs.
        context.enqueueWork(() -> RomPcSync.accept(payload.pc()));
    }

}
