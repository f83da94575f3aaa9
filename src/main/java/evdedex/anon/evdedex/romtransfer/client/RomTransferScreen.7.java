package evdedex.anon.evdedex.romtransfer.client;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import evdedex.anon.evdedex.romtransfer.CapturedForms;
import evdedex.anon.evdedex.romtransfer.GameCubeBridge;
import evdedex.anon.evdedex.romtransfer.Gen1Gen2ToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.PmdBridge;
import evdedex.anon.evdedex.romtransfer.PmdToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.RomIconPaths;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomSpeciesResolver;
import evdedex.anon.evdedex.romtransfer.RomToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsRecordBridge;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsSaveReader;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsToPokemonConverter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Two-pane transfer screen: a source box grid on the left and a PC box grid on the right.
 * Click a Pokemon in the left grid to hold it, then click a slot in the right box to send it.
 */
public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {

    private int heldSourceSlotIndex = -1;
    /** Destination PC slot picked up to be returned to the game box, or -1. */
    private int heldReturnSlotIndex = -1;
    private int sourceBoxIndex;
    private int destinationBoxIndex;
    /** PC slots (box {@code destinationBoxIndex}) that hold a return-compatible Pokemon, for
     *  the return-to-game-box overlay.
     */
    private final boolean[] returnCompatibleSlots = new boolean[30];

    private int leftGridX;
    private int leftGridY;
    private int rightGridX;
    private int rightGridY;
    private int contentY;

    /** First visible row of the compatible-games list, scrolled by mouse wheel. */
    private int compatScrollOffset = 0;

    /** Where the left grid's Pokemon come from. */
    private enum LeftSource {
        ROM,
        CHEST,
        SAVE
    }

    /** Which box picker is open: 0 = none, 1 = left grid, 2 = right grid. */
    private int boxPicker = 0;
    private String transientMessage = null;
    private long transientMessageExpireAtMs = 0L;

    /**
     * This draws an 18×18 cell border of thickness t from four fills: top, bottom, left and right.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int color, int t) {
        g.fill(x, y, x + 18, y + t, color);
        g.fill(x, y + 18 - t, x + 18, y + 18, color);
        g.fill(x, y, x + t, y + 18, color);
        g.fill(x + 18 - t, y, x + 18, y + 18, color);
    }

    /** Renders the widget centred near the cursor, then puts it back where it was. */
    private static void renderAt(ModelWidget widget, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int oldX = widget.getX();
        int oldY = widget.getY();
        // This puts the widget 7 px up and left of the cursor. Its old position is restored
        // afterwards, so the laid-out position used by later renders does not change.
        widget.setX(mouseX - 7);
        widget.setY(mouseY - 7);
        widget.render(g, mouseX, mouseY, partialTick);
        widget.setX(oldX);
        widget.setY(oldY);
    }

    /**
     * Compatible-games reference: a list grouped by family that scrolls with the mouse wheel,
     * with a scrollbar when it does not fit.
     */
    private void drawCompatibleGamesList(GuiGraphics g) {
        List<CompatLine> lines = compatibleGamesLines();
        int listY = contentY + 12;
        int bottom = topPos + imageHeight - 6 - 16 - 4;
        // Rows are 10 px tall. At least one row is always shown, even when the space is smaller
        // than that.
        int visibleRows = Math.max(1, (bottom - listY) / 10);
        // The offset is clamped on every draw, so it stays in range when the wheel overshoots or
        // the list shrinks. With 25 lines and 10 visible rows it stays within 0..15.
        compatScrollOffset = Math.max(0, Math.min(compatScrollOffset,
                Math.max(0, lines.size() - visibleRows)));
        // Legend above the list
        g.drawString(font, "[P] read from a real save   [~] untested, same reader as a [P] in its group"
                + "   * one-way", leftPos + 6, contentY, 0xAAAAAA, false);
        // Two columns per row; the scrollbar takes room from the right edge when shown
        int listRight = leftPos + imageWidth - 6
                - (lines.size() > visibleRows ? 6 : 0);
        int colW = (listRight - (leftPos + 6)) / 2;
        for (int row = 0; row < visibleRows && compatScrollOffset + row < lines.size(); row++) {
            CompatLine line = lines.get(compatScrollOffset + row);
            int x = leftPos + 6 + line.indent, ry = listY + row * 10;
            // A line with no right column may use the full width. Otherwise the left text is cut
            // at its column, less the indent and a 2 px gap.
            int leftMax = line.right == null ? listRight - x : colW - line.indent - 2;
            g.drawString(font, font.plainSubstrByWidth(line.text, leftMax), x, ry, line.color, false);
            if (line.right != null) {
                int rx = leftPos + 6 + colW + line.indent;
                g.drawString(font, font.plainSubstrByWidth(line.right, listRight - rx), rx, ry,
                        line.rightColor, false);
            }
        }
        if (lines.size() > visibleRows) {
            int barX = leftPos + imageWidth - 6 - 4;
            int trackH = visibleRows * 10;
            g.fill(barX, listY, barX + 3, listY + trackH, 0x40000000);
            // The thumb is proportional to the visible share, with a minimum of 8 px. A 100 px
            // track with 10 of 25 rows visible gives a 40 px thumb. At offset 15 of 15 its top
            // sits at 60 px, flush with the bottom of the track.
            int thumbH = Math.max(8, trackH * visibleRows / lines.size());
            int maxOffset = lines.size() - visibleRows;
            int thumbY = listY + (maxOffset == 0 ? 0 : (trackH - thumbH) * compatScrollOffset / maxOffset);
            g.fill(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFDDDDDD);
        }
    }

    /** One line of the compatible-games list: left column, optional right column. */
    private record CompatLine(String text, String right, int color, int rightColor, int indent) {}

    private List<CompatLine> compatibleGamesLines() {
        List<CompatLine> out = new ArrayList<>();
        // LinkedHashMap keeps groups in the order of their first enum constant, which fixes the
        // order of the headers.
        Map<String, List<RomPokemonRecord.SourceGame>> byFamily = new LinkedHashMap<>();
        for (RomPokemonRecord.SourceGame g : RomPokemonRecord.SourceGame.values()) {
            byFamily.computeIfAbsent(groupLabel(g), k -> new ArrayList<>()).add(g);
        }
        // A copy is passed because flushFamily clears the list it is given.
        for (var e : byFamily.entrySet()) flushFamily(out, e.getKey(), new ArrayList<>(e.getValue()));
        return out;
    }

    /** The header a game groups under: GameCube games together, the rest by family. */
    private static String groupLabel(RomPokemonRecord.SourceGame g) {
        // GameCube is checked before the family, so GameCube games share one header whatever their
        // family is.
        if (GameCubeBridge.handles(g)) return "GameCube";
        return familyLabel(g.family);
    }

    /** A family header, then its games two per row. */
    private void flushFamily(List<CompatLine> out, String header,
                             List<RomPokemonRecord.SourceGame> games) {
        if (header == null || games.isEmpty()) { games.clear(); return; }
        out.add(new CompatLine(header, null, 0xFFFFAA, 0xFFFFAA, 0));
        for (int i = 0; i < games.size(); i += 2) {
            boolean pair = i + 1 < games.size();
            out.add(new CompatLine(entryText(games.get(i)),
                    pair ? entryText(games.get(i + 1)) : null,
                    entryColor(games.get(i)),
                    pair ? entryColor(games.get(i + 1)) : 0, 6));
        }
        games.clear();
    }

    /** Status mark, game name, and " *" for one-way games. */
    private static String entryText(RomPokemonRecord.SourceGame g) {
        String mark = switch (statusOf(g)) {
            case PROVEN    -> "[P] ";
            case UNTESTED  -> "[~] ";
            case LIMITED   -> "[!] ";
        };
        return mark + gameLabel(g) + (g.supportsReturnToRom() ? "" : " *");
    }

    private static int entryColor(RomPokemonRecord.SourceGame g) {
        return switch (statusOf(g)) {
            case PROVEN    -> 0x55FF55;
            case UNTESTED  -> 0xDDDDDD;
            case LIMITED   -> 0xFFAA55;
        };
    }

    private static String familyLabel(RomPokemonRecord.Family f) {
        return switch (f) {
            case GB_LEGACY -> "Game Boy / Color";
            case GBA_VANILLA -> "Game Boy Advance";
            case GBA_EXPANSION -> "Game Boy Advance - expansion hack";
            case GBA_RADICAL_RED -> "Game Boy Advance - Radical Red";
            case GBA_UNBOUND -> "Game Boy Advance - Unbound";
            case ESSENTIALS -> "RPG Maker (Essentials)";
            case PMD -> "Mystery Dungeon";
            case GEN4_5_NDS -> "Nintendo DS";
            case GEN6_3DS -> "Nintendo 3DS";
            case SWITCH_SWSH, SWITCH_LGPE, SWITCH_BDSP, SWITCH_PLA, SWITCH_SV, SWITCH_ZA -> "Nintendo Switch";
        };
    }

    // ── Pokemon sprite textures ──

    /** Identity cache of arrival-form icons: no entry = not probed yet, NO_FORM_ICON (the
     *  sentinel below) = no override. Keyed by the record object. */
    private final Map<RomPokemonRecord, Object> arrivalFormIcons =
            new IdentityHashMap<>();
    private static final Object NO_FORM_ICON = new Object();

    /** The bundled form icon for the form this record arrives with when that differs from
     *  the species' standard form and is not a captured form. One conversion per record per
     *  screen. Any failure falls back to the species icon. */
    private ResourceLocation arrivalFormIcon(RomPokemonRecord r,
            Species species, int nationalDex) {
        // A missing entry means not probed yet, so the sentinel is stored before the try. A
        // conversion that throws is then cached as "no override" and is not retried on every
        // frame. The map is keyed by identity, so a new record object for the same Pokemon is
        // probed again.
        Object cached = arrivalFormIcons.get(r);
        if (cached == null) {
            cached = NO_FORM_ICON;
            try {
                // A trial conversion runs only for species with more than one form whose game uses
                // form icons. Single-form species never pay for the conversion.
                boolean forms = species != null && species.getForms().size() > 1
                        && RomIconPaths.usesFormIcons(r.sourceGame, menu.romPath, iconKeyFor(r));
                if (forms) {
                    // There is no target player, so this conversion only previews the arriving
                    // form and is never given to anyone.
                    Pokemon arrives = convertLikeATransfer(r);
                    if (arrives != null
                            && !arrives.getForm().getName().equals(
                                arrives.getSpecies().getStandardForm().getName())
                            && !CapturedForms.isCaptured(arrives)) {
                        var arriveDex = arrives.getSpecies().getNationalPokedexNumber();
                        for (String path : RomIconPaths.formIconCandidates(
                                r.sourceGame, arriveDex, arrives.getForm().getName(),
                                arrives.getAspects())) {
                            ResourceLocation id = RomIconTextureCache.bundled(path);
                            if (id != null) { cached = id; break; }
                        }
                    }
                }
            } catch (Throwable t) { /* a sprite lookup never fails the menu */ }
            arrivalFormIcons.put(r, cached);
        }
        // The sentinel and any non-icon value both come back as null, which tells iconFor to fall
        // through to the species icon.
        return cached instanceof ResourceLocation id ? id : null;
    }

    /** Converts the record the way a transfer would, without a target player. */
    private Pokemon convertLikeATransfer(RomPokemonRecord r) {
        if (r.sourceGame.family == RomPokemonRecord.Family.PMD) {
            return PmdToPokemonConverter.convert(r, null);
        }
        if (r.sourceGame.family == RomPokemonRecord.Family.ESSENTIALS) {
            return EssentialsToPokemonConverter
                    .convert(menu.sourceSavePath, r, null);
        }
        if (r.isLegacyGameBoy()) {
            return Gen1Gen2ToPokemonConverter.convertLegacy(r, null, menu.sourceSavePath);
        }
        return RomToPokemonConverter.convert(r, null, menu.romPath);
    }

    private ResourceLocation iconFor(RomPokemonRecord r) {
        var species = RomSpeciesResolver.resolve(r, menu.romPath);
        int dex = RomIconPaths.dexFor(
                r.sourceGame, r.rawSpeciesIndex, species == null ? -1 : species.getNationalPokedexNumber());
        // A bundled form icon overrides the species default
        ResourceLocation form = RomIconTextureCache.bundled(RomIconPaths.formIcon(r, dex));
        if (form != null) return form;
        // Otherwise show the form the Pokemon arrives with, if it differs
        var arrivalForm = arrivalFormIcon(r, species, dex);
        if (arrivalForm != null) return arrivalForm;
        return RomIconTextureCache.get(menu.romPath, menu.sourceGame, iconKeyFor(r), dex);
    }

    /** Essentials records use the decoded species index when one is available; everything
     *  else uses the raw index. */
    private int iconKeyFor(RomPokemonRecord r) {
        // Essentials records take the species index decoded from the save when it is positive. On
        // a null result, zero, or any exception, the raw index is used.
        if (r.sourceGame != null && r.sourceGame.family
                == RomPokemonRecord.Family.ESSENTIALS) {
            try {
                EssentialsSaveReader.EssentialsPokemon rec = EssentialsRecordBridge
                        .lookup(menu.romPath, r.boxNumber, r.slotNumber);
                if (rec != null && rec.speciesIndex() > 0) return rec.speciesIndex();
            } catch (Throwable ignored) {}
            return r.rawSpeciesIndex;
        }
        return r.rawSpeciesIndex;
    }

    private void drawIcon(GuiGraphics g, RomPokemonRecord r, int x, int y, int tintRgba) {
        ResourceLocation tex = iconFor(r);
        // With no texture at all, the slot is left blank.
        if (tex == null) return;
        // Icons are 32×32 frames; some games ship two-frame strips (64 tall), drawn from frame 0.
        RenderSystem.enableBlend();
        // Tint is ARGB
        g.setColor(((tintRgba >>> 16) & 0xFF) / 255f, ((tintRgba >>> 8) & 0xFF) / 255f,
                (tintRgba & 0xFF) / 255f, ((tintRgba >>> 24) & 0xFF) / 255f);
        int frameH = RomIconTextureCache
                .isTwoFrameStrip(menu.sourceGame) ? 64 : 32;
        // Only the top 32×32 region is sampled. Declaring a 64-tall texture for strips keeps the
        // second frame from being squeezed into the 18 px cell.
        g.blit(tex, x, y, 18, 18, 0f, 0f, 32, 32, 32, frameH);
        // The colour is reset so later draws are not tinted.
        g.setColor(1f, 1f, 1f, 1f);
    }

    // ── Hover tooltip ──

    /** Cursor over a grid slot? */
    private boolean isHovered(int mouseX, int mouseY, int gridX, int gridY) {
        // Bounds are half-open, so a pixel on the next cell's edge counts only for that cell.
        return mouseX >= gridX && mouseX < gridX + 18 && mouseY >= gridY && mouseY < gridY + 18;
    }

    /** Tooltip for a source-grid Pokemon: name, species, level and gender, plus transfer
     *  warnings. */
    private List<FormattedCharSequence> buildHoverTooltip(RomPokemonRecord record,
                                                          Species species,
                                                          boolean transferable) {
        String name = species != null ? species.getName() : "Species #" + record.rawSpeciesIndex + " (unknown)";
        String nick = (record.nickname != null && !record.nickname.isEmpty()) ? record.nickname : name;

        // Level: the decoded level, else computed from experience
        int displayLevel = record.level > 0 ? record.level
                : species != null
                    ? RomToPokemonConverter.levelFromExperience(record.experience, species)
                    : -1;
        String levelStr = displayLevel > 0 ? "Lv. " + displayLevel : "Lv. ?";

        String genderStr = switch (RomSpeciesResolver.genderFor(record, species, menu.romPath)) {
            case MALE -> " (M)";
            case FEMALE -> " (F)";
            default -> "";
        };

        List<MutableComponent> lines = new ArrayList<>();
        lines.add(Component.literal(nick).withStyle(record.shiny
                ? ChatFormatting.AQUA : ChatFormatting.WHITE));
        lines.add(Component.literal(name).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal(levelStr + genderStr).withStyle(ChatFormatting.GRAY));
        if (!transferable) {
            lines.add(Component.literal("Cannot be transferred: "
                    + RomSpeciesResolver.whyNotTransferable(
                        record, menu.romPath)).withStyle(ChatFormatting.RED));
        } else if (record.sourceGame != null && !record.sourceGame.supportsReturnToRom()) {
            lines.add(Component.literal("One-way: taking this removes it from "
                    + gameLabel(record.sourceGame) + " permanently.").withStyle(ChatFormatting.YELLOW));
            lines.add(Component.literal("It can never be sent back.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        // Mystery Dungeon-only moves have no Cobblemon counterpart - say so on the hover
        if (transferable && record.sourceGame != null
                && record.sourceGame.family == RomPokemonRecord.Family.PMD) {
            var dungeonOnly = PmdBridge.dungeonOnlyMoves(record);
            if (!dungeonOnly.isEmpty()) {
                lines.add(Component.literal(String.join(", ", dungeonOnly) + ": Mystery Dungeon "
                        + "only - Cobblemon has no such move.").withStyle(ChatFormatting.YELLOW));
                lines.add(Component.literal("Kept in its record; it comes back if the Pokémon "
                        + "returns unchanged.").withStyle(ChatFormatting.YELLOW));
            }
        }
        // Tooltip rendering takes visual-order sequences, so each line is converted here.
        return lines.stream().map(Component::getVisualOrderText).toList();
    }



    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && !inOverlay()) {
            // While a box picker is open, every left click goes to the picker.
            if (boxPicker != 0) return clickBoxPicker(mouseX, mouseY);
            // Title row = box picker
            if (isOverGridTitle(leftGridX, mouseX, mouseY)) { openBoxPicker(1); return true; }
            if (isOverGridTitle(rightGridX, mouseX, mouseY)) { openBoxPicker(2); return true; }
            // Chest and save sources use their own click path and fall back to the default
            // handling when that path does not take the click. The hold and return logic below
            // applies only to ROM boxes.
            if (leftSource() != LeftSource.ROM) {
                return sideGridClick(mouseX, mouseY, false) || super.mouseClicked(mouseX, mouseY, button);
            }
            if (heldReturnSlotIndex >= 0) {
                int returnSource = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
                if (returnSource >= 0) {
                    // The return hold is cleared before the occupancy check. Clicking an occupied
                    // game slot therefore drops the held Pokemon instead of keeping it held.
                    int sourceSlot = heldReturnSlotIndex; heldReturnSlotIndex = -1;
                    // A return only goes to an empty game box slot
                    if (sourceRecordIndexAt(returnSource) >= 0) {
                        transientMessage = "That game box slot is occupied.";
                        // Transient messages last three seconds from the click.
                        transientMessageExpireAtMs = System.currentTimeMillis() + 3000L;
                        return true;
                    }
                    // The PC box and PC slot stay zero-based, while the game box and game slot are
                    // sent one-based. For example, left cell 0 in source box 2 goes out as box 3,
                    // slot 1.
                    sendMenuButton(RomTransferMenu.encodeReturnId(destinationBoxIndex,
                            sourceSlot, sourceBoxIndex + 1, returnSource + 1));
                    return true;
                }
                // This does not return, so the same click falls through and can pick up a new hold
                // from either grid.
                heldReturnSlotIndex = -1; // missed the left grid: cancel the return hold
            }
            if (heldSourceSlotIndex < 0) {
                // Destination grid: return-compatible cells pick up into the return hold
                int destination = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
                if (destination >= 0) {
                    // An empty cell that is not return-compatible still consumes the click without
                    // showing a message.
                    if (returnCompatibleSlots[destination]) {
                        heldReturnSlotIndex = destination;
                    } else {
                        // Say why an occupied cell is not a return target
                        PCStore pc = clientPc();
                        Pokemon occupant = pc == null ? null : pc.get(new PCPosition(destinationBoxIndex, destination));
                        if (occupant != null) {
                            transientMessage = "This Pok\u00e9mon cannot be returned: " + describeReturnIneligibility(occupant);
                            transientMessageExpireAtMs = System.currentTimeMillis() + 3000L;
                        }
                    }
                    return true;
                }
                // Left grid
                var liveSourceBox = currentSourceBox();
                int sIdxPhysical = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
                // A result below zero means an empty cell or a click outside the left grid. Such a
                // click falls through to the default handling.
                int rec = sourceRecordIndexAt(sIdxPhysical);
                if (rec >= 0) {
                    // ── Preflight transferability guard ──
                    RomPokemonRecord record = liveSourceBox.get(rec);
                    String whyNot = RomSpeciesResolver
                            .whyNotTransferable(record, menu.romPath);
                    if (whyNot == null) {
                        // This stores the index into the source box's record list, not the
                        // physical grid slot. That record index is what encodeTransferId receives
                        // as the source.
                        heldSourceSlotIndex = rec;
                    } else {
                        transientMessage = "This Pokemon cannot be transported: " + whyNot;
                        transientMessageExpireAtMs = System.currentTimeMillis() + 3000L;
                    }
                return true;
                }
            } else {
                int d = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
                if (d >= 0) {
                    int sourceIndex = heldSourceSlotIndex;
                    // The hold is cleared before the packet is sent, so a failed transfer leaves
                    // nothing held.
                    heldSourceSlotIndex = -1;
                    sendMenuButton(RomTransferMenu.encodeTransferId(sourceBoxIndex, sourceIndex, destinationBoxIndex, d));
                    return true;
                }
                // Missed the destination grid: cancel the hold
                heldSourceSlotIndex = -1;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

}
