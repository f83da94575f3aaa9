/*
 * Decodes a Pokemon from NBT through Cobblemon, then checks that the stored species and UUID
 * survived the decode. Every failure, including a decode exception or a null result, is reported
 * as an IllegalStateException carrying a readable message.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

public final class SafePokemonLoad {
    private SafePokemonLoad() {}

    public static Pokemon load(RegistryAccess registries, CompoundTag tag) {
        final Pokemon pokemon;
        try { pokemon = Pokemon.Companion.loadFromNBT(registries, tag); }
        catch (RuntimeException decodeFailed) {
            throw new IllegalStateException("Cobblemon could not read this Pokemon: " + decodeFailed.getMessage(), decodeFailed);
        }
        if (pokemon == null) throw new IllegalStateException("Cobblemon returned no Pokemon");

        String storedSpecies = tag.getString("Species");
        // A tag with no species string skips the check; the comparison ignores case.
        if (!storedSpecies.isEmpty()) {
            String loaded = pokemon.getSpecies().getResourceIdentifier().toString();
            if (!loaded.equalsIgnoreCase(storedSpecies)) {
                throw new IllegalStateException("stored species " + storedSpecies + " came back as " + loaded);
            }
        }

        java.util.UUID storedUuid = storedUuid(tag);
        if (storedUuid != null && !storedUuid.equals(pokemon.getUuid())) {
            throw new IllegalStateException("stored UUID " + storedUuid + " came back as " + pokemon.getUuid());
        }
        return pokemon;
    }

    /**
     * Accepts either the int-array UUID form or a string; a blank, missing or unparseable value
     * gives null, which skips the UUID check.
     */
    private static java.util.UUID storedUuid(CompoundTag tag) {
        try {
            if (tag.hasUUID("UUID")) return tag.getUUID("UUID");
            String text = tag.getString("UUID");
            return text.isBlank() ? null : java.util.UUID.fromString(text);
        } catch (Throwable notAUuid) { return null; }
    }
}
