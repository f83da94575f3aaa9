// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Sends nothing: every payload is appended to {@link #SENT} for a launcher to inspect. */
public final class PacketDistributor {
    /** target: null (to the server), a ServerPlayer, or a ChunkPos (players tracking it). */
    public record Sent(Object target, CustomPacketPayload payload) {
    }

    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<>());

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        record(null, payload, more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        record(player, payload, more);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        record(chunk, payload, more);
    }

    private static void record(Object target, CustomPacketPayload payload, CustomPacketPayload[] more) {
        SENT.add(new Sent(target, payload));
        for (CustomPacketPayload p : more) SENT.add(new Sent(target, p));
    }
}
