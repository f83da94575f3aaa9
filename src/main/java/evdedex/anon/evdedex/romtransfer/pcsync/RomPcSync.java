package evdedex.anon.evdedex.romtransfer.pcsync;

import com.cobblemon.mod.common.api.storage.pc.PCStore;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side holder for the Cobblemon PC snapshot pushed by the server
 * ({@link RomPcDataPayload}).
 *
 * {@link #get()} fires a request (rate-limited) and returns null until the
 * server's reply is {@link #accept received}. Each new payload replaces the
 * whole store. Every entry point catches {@code Throwable} so a Cobblemon class
 * problem can never crash the client — it just reads as "PC not received".
 */
public final class RomPcSync {

    /** Re-request at most this often (ms). */
    private static final long REQUEST_COOLDOWN_MS = 2000;

    private static volatile PCStore store;
    private static long lastRequestAt;

    private RomPcSync() {}

    /**
     * The latest PC for this session, requesting a (re)sync from the server if
     * the cooldown has elapsed. Null until the first payload arrives.
     */
    public static PCStore get() {
        try {
            long now = System.currentTimeMillis();
            // After clear() resets lastRequestAt to 0, the next call requests at once. Calling
            // get() every frame still sends at most one request per 2000 ms.
            if (now - lastRequestAt > REQUEST_COOLDOWN_MS) {
                // The timestamp advances even when nothing is sent (no player or connection), so
                // the next attempt waits a full cooldown.
                lastRequestAt = now;
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.player != null && mc.getConnection() != null) {
                    PacketDistributor.sendToServer(new RomPcRequestPayload());
                }
            }
        } catch (Throwable ignored) {
            // never crash the client over a sync problem
        }
        return store;
    }

    /** Called when a {@link RomPcDataPayload} arrives on the client. */
    public static void accept(CompoundTag data) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.player == null || mc.level == null || data == null) {
                return;
            }
            // The store is built aside and swapped in only after loading succeeds, so readers
            // never see a half-loaded store. A failed load keeps the previous one.
            PCStore fresh = new PCStore(mc.player.getUUID());
            fresh.loadFromNBT(data, mc.level.registryAccess());
            store = fresh;
            // Re-layout an open RomTransferScreen so it picks up the new store.
            if (mc.screen != null
                    && mc.screen.getClass().getName().endsWith(".RomTransferScreen")) {
                mc.screen.resize(mc, mc.getWindow().getGuiScaledWidth(),
                        mc.getWindow().getGuiScaledHeight());
            }
        } catch (Throwable ignored) {
            // malformed/unparseable payload — keep whatever we had
        }
    }

    /** Drop the snapshot and reset the request cooldown. */
    public static void clear() {
        store = null;
        lastRequestAt = 0;
    }
}
