/*
 * Raises the loading flag on the target Pokemon when the decoded codec data starts being applied,
 * so stored moves are not regenerated during decode.
 */
package remoteoutput.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.codec.internal.PokemonP1;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import remoteoutput.RomLoadingPokemon;

@Mixin(value = PokemonP1.class, remap = false)
public abstract class PokemonP1LoadMixin {
  // Mark the target as loading before decoded data is applied to it.
  @Inject(method = "into(Lcom/cobblemon/mod/common/pokemon/Pokemon;)Lcom/cobblemon/mod/common/pokemon/Pokemon;",
      at = @At("HEAD"), require = 0)
  private void remoteoutput$loadStarts(Pokemon other, CallbackInfoReturnable<Pokemon> cir) {
    // Pokemon implements the interface through the loading-flag mixin; the flag stays set until
    // initialize returns.
    if (other instanceof RomLoadingPokemon loading) loading.remoteoutput$setLoading(true);
  }
}
