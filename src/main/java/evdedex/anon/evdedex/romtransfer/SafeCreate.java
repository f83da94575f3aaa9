/*
 * Builds a Pokemon from PokemonProperties. If creation throws and a held item was set, it clears
 * the item on the properties object itself and tries once more. A per-thread flag records whether
 * the item was dropped.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class SafeCreate {
    private SafeCreate() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ThreadLocal<Boolean> DROPPED =
        ThreadLocal.<Boolean>withInitial(() -> Boolean.FALSE);

    public static Pokemon create(PokemonProperties props, ServerPlayer player) {
        // Reset first, so droppedLastItem reflects only the most recent create on this thread.
        DROPPED.set(Boolean.FALSE);
        try {
            return props.create(player);
        } catch (RuntimeException firstTry) {
            // Without a held item there is nothing to retry without, so the original error is
            // rethrown.
            if (props.getHeldItem() == null) throw firstTry;
            LOGGER.warn("[transfershit] creating {} with held item {} failed ({}); importing it without the item",
                props.getSpecies(), props.getHeldItem(), firstTry.toString());
            props.setHeldItem(null);
            DROPPED.set(Boolean.TRUE);
            // A failure here propagates, and the flag stays true.
            return props.create(player);
        }
    }

    public static boolean droppedLastItem() {
        Boolean v = DROPPED.get();
        return v != null && v;
    }
}
