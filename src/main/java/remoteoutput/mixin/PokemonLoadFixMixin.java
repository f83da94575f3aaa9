/*
 * Adds a loading flag to Cobblemon's Pokemon and uses it to stop stored moves being regenerated
 * during copy and decode. The flag is raised at the start of copyFrom or by the codec mixin, and
 * cleared when copyFrom or initialize returns. Separately, the Pokemon's form after updateForm and
 * its characteristic can be replaced by values from PokemonLoadFix. require = 0 lets each
 * injection be skipped when its target method is absent.
 */
package remoteoutput.mixin;

import com.cobblemon.mod.common.pokemon.Characteristic;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import evdedex.anon.evdedex.romtransfer.PokemonLoadFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import remoteoutput.RomLoadingPokemon;

@Mixin(value = Pokemon.class, remap = false)
public abstract class PokemonLoadFixMixin implements RomLoadingPokemon {
  @Shadow private FormData form;
  /**
   * True between the start of a copy or decode and the matching copyFrom or initialize return.
   */
  @Unique private boolean remoteoutput$loading;

  @Override public boolean remoteoutput$isLoading() {
    return remoteoutput$loading;
  }

  @Override public void remoteoutput$setLoading(boolean loading) {
    remoteoutput$loading = loading;
  }

  // While loading or copying, keep the stored moves instead of re-deriving them from the form.
  @Inject(method = "updateMovesOnFormChange(Lcom/cobblemon/mod/common/pokemon/FormData;)V",
      at = @At("HEAD"), cancellable = true, require = 0)
  private void remoteoutput$keepStoredMoves(FormData newForm, CallbackInfo ci) {
    if (remoteoutput$loading) ci.cancel();
  }

  @Inject(method = "copyFrom(Lcom/cobblemon/mod/common/pokemon/Pokemon;)Lcom/cobblemon/mod/common/pokemon/Pokemon;",
      at = @At("HEAD"), require = 0)
  private void remoteoutput$copyStarts(Pokemon other, CallbackInfoReturnable<Pokemon> cir) {
    // The copy is bracketed by this head hook and the return hook below, so form-change move
    // updates inside copyFrom are cancelled.
    remoteoutput$loading = true;
  }

  @Inject(method = "copyFrom(Lcom/cobblemon/mod/common/pokemon/Pokemon;)Lcom/cobblemon/mod/common/pokemon/Pokemon;",
      at = @At("RETURN"), require = 0)
  private void remoteoutput$copyEnds(Pokemon other, CallbackInfoReturnable<Pokemon> cir) {
    remoteoutput$loading = false;
  }

  @Inject(method = "initialize()Lcom/cobblemon/mod/common/pokemon/Pokemon;",
      at = @At("RETURN"), require = 0)
  private void remoteoutput$loaded(CallbackInfoReturnable<Pokemon> cir) {
    // Decoding raises the flag in the codec mixin, and the end of initialize is where it drops.
    remoteoutput$loading = false;
  }

  @Inject(method = "updateForm()V", at = @At("TAIL"), require = 0)
  private void remoteoutput$exactForm(CallbackInfo ci) {
    FormData exact = PokemonLoadFix.exactForm((Pokemon) (Object) this);
    // A null result keeps whatever form updateForm picked.
    if (exact != null) form = exact;
  }

  @Inject(method = "getCharacteristic()Lcom/cobblemon/mod/common/pokemon/Characteristic;",
      at = @At("HEAD"), cancellable = true, require = 0)
  private void remoteoutput$characteristic(CallbackInfoReturnable<Characteristic> cir) {
    Characteristic stable = PokemonLoadFix.characteristic((Pokemon) (Object) this);
    // A non-null characteristic short-circuits the original method; a null result lets the default
    // computation run.
    if (stable != null) cir.setReturnValue(stable);
  }
}
