/*
 * Draws extra origin text at the bottom of Cobblemon's summary info widget for Pokemon that carry
 * ROM-origin data. After the widget renders, it reads the stored origin tag and picks a game
 * label. It adds an optional original-nickname line and a met description, then stacks the lines
 * vertically centred and scales each one to fit a fixed width.
 */
package remoteoutput.mixin;

import com.cobblemon.mod.common.client.gui.summary.widgets.SoundlessWidget;
import com.cobblemon.mod.common.client.gui.summary.widgets.screens.info.InfoWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import evdedex.anon.evdedex.romtransfer.MetLocationNames;
import evdedex.anon.evdedex.romtransfer.OriginGameNames;
import evdedex.anon.evdedex.romtransfer.RomOriginData;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.client.RomTransferScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InfoWidget.class)
public abstract class InfoWidgetOriginGameMixin extends SoundlessWidget {
  /**
   * The widget's own Pokemon, read for the stored origin tag and the names compared in
   * originalName.
   */
  @Shadow @Final private Pokemon pokemon;

  protected InfoWidgetOriginGameMixin(int x, int y, int width, int height, Component component) {
    super(x, y, width, height, component);
  }

  /**
   * Runs at the end of the widget's render, so the text draws over what the widget painted.
   */
  @Inject(method = "renderWidget", at = @At("TAIL"))
  private void evdedex$drawOriginGame(
      GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
    CompoundTag legacy = RomOriginData.read(this.pokemon);
    if (legacy == null) {
      return;
    }
    RomPokemonRecord.SourceGame saveGame = null;
    String label;
    try {
      // A missing key yields an empty string and valueOf then throws, as it does for any unknown
      // name. The catch falls back to the stored label, and saveGame stays null for the met
      // description.
      saveGame = RomPokemonRecord.SourceGame.valueOf(legacy.getString("sourceGame"));
      label = RomTransferScreen.gameLabel(saveGame);
    } catch (IllegalArgumentException ignored) {
      label = legacy.getString("legacyGameLabel");
      if (label == null || label.isEmpty()) return;
    }
    String trueOrigin = OriginGameNames.nameFor(legacy.getInt("gameOfOriginRaw"));
    // A recognised game-of-origin code replaces the save-based label.
    if (trueOrigin != null) label = trueOrigin;
    String met = MetLocationNames.describe(legacy.getInt("metLocationRaw"),
        legacy.getInt("levelMet"), saveGame, legacy.getString("metLocationName"));
    String originalName = originalName(legacy);
    int textX = this.getX() + 8;
    // The text area starts 30 pixels above the widget's bottom edge.
    int top = this.getY() + this.getHeight() - 30;
    Font font = Minecraft.getInstance().font;
    List<String> lines = new ArrayList<>();
    List<Integer> colors = new ArrayList<>();
    // lines and colors are parallel lists, so each add to one needs a matching add to the other.
    if (originalName != null) {
      lines.add("Original name: " + originalName);
      colors.add(0xAAAAAA);
    }
    lines.add("Origin: " + label);
    colors.add(0xAAAAAA);
    if (met != null) {
      lines.add(met);
      colors.add(0x8899AA);
    }
    // Center the block of lines vertically around top + 14.5.
    float spacing = 6.0F;
    float contentHeight = 4.0F + (lines.size() - 1) * spacing;
    // With three lines, contentHeight = 4 + 2×6 = 16 and firstY = top + 6.5, giving rows at top +
    // 6.5, 12.5 and 18.5.
    float firstY = top + 14.5F - contentHeight / 2.0F;
    for (int i = 0; i < lines.size(); i++) {
      drawFitted(guiGraphics, font, lines.get(i), textX, firstY + i * spacing, colors.get(i));
    }
  }

  private String originalName(CompoundTag legacy) {
    String stored = legacy.getString("nickname").trim();
    // A blank stored nickname means no extra line.
    if (stored.isEmpty()) return null;
    String species = this.pokemon.getSpecies().getName();
    String translated = this.pokemon.getSpecies().getTranslatedName().getString();
    String shown = this.pokemon.getNickname() != null
        ? this.pokemon.getNickname().getString() : translated;
    // The stored name is shown only when it differs, ignoring case, from the displayed name, the
    // species name and the translated species name.
    if (stored.equalsIgnoreCase(shown) || stored.equalsIgnoreCase(species)
        || stored.equalsIgnoreCase(translated)) {
      return null;
    }
    return stored;
  }

  private static final float FIT_WIDTH = 60.0F;

  private static void drawFitted(GuiGraphics guiGraphics, Font font, String text, float x, float y, int color) {
    // Text is drawn at most half size and shrunk further so it spans 60 units. A width of 200
    // gives min(0.5, 0.3) = 0.3, and max(1, …) avoids dividing by zero for empty text.
    float scale = Math.min(0.5F, FIT_WIDTH / Math.max(1, font.width(text)));
    // Push and pop keep the translate and scale from affecting later drawing.
    guiGraphics.pose().pushPose();
    guiGraphics.pose().translate(x, y, 0.0F);
    guiGraphics.pose().scale(scale, scale, 1.0F);
    guiGraphics.drawString(font, text, 0, 0, color, false);
    guiGraphics.pose().popPose();
  }
}
