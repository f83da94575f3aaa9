// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.world.entity.player.Player;

/** Stand-in only: a context for a launcher; queued work runs at once on the calling thread. */
public record DirectPayloadContext(Player player) implements IPayloadContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(DirectPayloadContext.class);

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            LOGGER.error("Queued payload work failed", t);
            return CompletableFuture.failedFuture(t);
        }
    }
}
