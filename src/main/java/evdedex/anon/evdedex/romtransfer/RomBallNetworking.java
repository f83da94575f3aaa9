package evdedex.anon.evdedex.romtransfer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import evdedex.anon.evdedex.romtransfer.client.RomBallDisplay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Packet wiring for the ROM-transfer ball display.
 *
 * <p>The client sends only the selected ball id. The server finds the machine itself by searching
 * the blocks around the player, so the client never tells the server where the ball is drawn, and
 * broadcasts machine position plus ball id to players tracking that chunk. An empty id clears the
 * player's claim and the display.
 */
@EventBusSubscriber(modid = "remote_outputting_machine")
public final class RomBallNetworking {
    /** The machine each player currently has claimed. */
    private static final Map<UUID, BlockPos> OPEN_MACHINE = new ConcurrentHashMap<>();
    /** Last time a player's search found no machine; searches are throttled by {@link #MISS_RETRY_MS}. */
    private static final Map<UUID, Long> LAST_MISS = new ConcurrentHashMap<>();
    /**
     * Within this window after a failed search, further selections from the same player are
     * dropped without searching.
     */
    private static final long MISS_RETRY_MS = 1000L;
    private static final String MACHINE_PATH = "remote_outputting_machine";
    /**
     * The search box is 9 x 7 x 9 blocks (567 positions) centred on the player.
     */
    private static final int SEARCH_H = 4;
    private static final int SEARCH_V = 3;

    private RomBallNetworking() {}

    @SubscribeEvent
    public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(SelectedBallPayload.TYPE, SelectedBallPayload.STREAM_CODEC, RomBallNetworking::handleSelectedBall);
        registrar.playToClient(ShowBallPayload.TYPE, ShowBallPayload.STREAM_CODEC, RomBallNetworking::handleShowBall);
    }

    /** Clear the display and drop the player's claim. No-op for a player that had no claimed machine. */
    public static void closed(ServerPlayer player) {
        if (player == null) return;
        // Clearing the miss time lets the next selection search immediately.
        LAST_MISS.remove(player.getUUID());
        BlockPos pos = OPEN_MACHINE.remove(player.getUUID());
        // Sending the empty id tells every client tracking that chunk to clear the ball display.
        if (pos != null) broadcast(player, pos, "");
    }

    /** Claim dropped on logout. */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, a departed player's claim and miss time would stay in the maps.
        if (event.getEntity() instanceof ServerPlayer sp) closed(sp);
    }

    private static void handleSelectedBall(SelectedBallPayload msg, IPayloadContext ctx) {
        // The work runs on the server thread, where block reads and sends happen.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            String ballId = msg.ballId();
            // empty id: drop the claim and clear the display.
            if (ballId == null || ballId.isEmpty()) {
                closed(player);
                return;
            }
            // Once a machine is claimed, its position is reused until closed, without searching
            // again.
            BlockPos machine = OPEN_MACHINE.get(player.getUUID());
            if (machine == null) {
                // Throttle the search: after a miss, wait before searching again.
                long now = System.currentTimeMillis();
                Long miss = LAST_MISS.get(player.getUUID());
                if (miss != null && now - miss < MISS_RETRY_MS) return;
                machine = findMachineNear(player);
                // The miss time starts the throttle for this player.
                if (machine == null) { LAST_MISS.put(player.getUUID(), now); return; }
                LAST_MISS.remove(player.getUUID());
                OPEN_MACHINE.put(player.getUUID(), machine);
            }
            broadcast(player, machine, ballId);
        });
    }

    /** The nearest machine in a small box around the player - never a client coordinate. */
    private static BlockPos findMachineNear(ServerPlayer player) {
        BlockPos center = player.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(
                center.offset(-SEARCH_H, -SEARCH_V, -SEARCH_H),
                center.offset(SEARCH_H, SEARCH_V, SEARCH_H))) {
            // Only the registry path is matched, so a block with that path in any namespace counts
            // as a machine.
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(candidate).getBlock());
            if (key == null || !MACHINE_PATH.equals(key.getPath())) continue;
            // Distances are squared. On a tie, the first position found is kept because the
            // comparison is strict.
            double dist = candidate.distSqr(center);
            // betweenClosed hands out one reused mutable position, so the winner has to be copied.
            if (dist < bestDist) { bestDist = dist; best = candidate.immutable(); }
        }
        return best;
    }

    private static void broadcast(ServerPlayer from, BlockPos machine, String ballId) {
        if (!(from.level() instanceof ServerLevel level)) return;
        // The recipients are players tracking the machine's chunk, not the sender's chunk.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(machine),
                new ShowBallPayload(machine, ballId == null ? "" : ballId));
    }

    private static void handleShowBall(ShowBallPayload msg, IPayloadContext ctx) {
        // The dist check keeps a dedicated server from touching client-only display code.
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() -> ClientBallHook.show(msg));
    }

    /**
     * RomBallDisplay is referenced only inside this holder, so it is reached only when show runs,
     * which the dist check limits to the client.
     */
    private static final class ClientBallHook {
        static void show(ShowBallPayload msg) {
            RomBallDisplay.show(msg.pos(), msg.ballId());
        }
    }
}
