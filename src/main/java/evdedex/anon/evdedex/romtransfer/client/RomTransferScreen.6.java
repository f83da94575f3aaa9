package evdedex.anon.evdedex.romtransfer.client;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import evdedex.anon.evdedex.romtransfer.CobblemonChest;
import evdedex.anon.evdedex.romtransfer.MinecraftSaveScan;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomSpeciesResolver;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Transfer screen with a 6 by 5 source grid on the left and the Cobblemon PC box on the right.
 * Every slot is 18 px, placed on a 20 px pitch. The left source is a ROM save, the Cobblemon Chest
 * or another Minecraft save.
 */
public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {
    /**
     * -1 means no source slot is held; otherwise this is an index into the current source box
     * list.
     */
    private int heldSourceSlotIndex = -1;
    private int heldReturnSlotIndex = -1;
    private int sourceBoxIndex;
    private int destinationBoxIndex;
    private final List<ModelWidget> rightWidgets = new ArrayList<>();
    /**
     * Indexed by grid slot 0 to 29, counted row by row across six columns.
     */
    private final ModelWidget[] rightWidgetsBySlot = new ModelWidget[30];

    private int leftGridX;
    private int leftGridY;
    private int rightGridX;
    private int rightGridY;

    private int statusY;
    private int contentY;
    private RomPokemonRecord.SourceGame pendingGame;

    private boolean showingFileList = false;
    private boolean showingCandidateList = false;
    private boolean showingCompatibleGames = false;
    private boolean showingMinecraftSaves = false;
    private List<MinecraftSaveScan.ForeignSave> foreignSaves = List.of();
    private MinecraftSaveScan.ForeignSave openedForeignSave = null;
    private boolean showingChest = false;
    private List<CobblemonChest.Stored> chestContents = List.of();
    private List<CobblemonChest.Damaged> chestDamaged = List.of();

    private enum LeftSource { ROM, CHEST, SAVE }

    // Held entry on the left grid as {box, slot}, or null when nothing is held.
    private int[] heldLeft = null;
    /**
     * Held right-grid slot, or -1 when nothing is held.
     */
    private int heldRight = -1;
    private final ModelWidget[] leftWidgetsBySlot = new ModelWidget[30];
    private final LeftEntry[] leftEntriesBySlot = new LeftEntry[30];
    // Open box picker: 0 = none, 1 = left grid, otherwise the right grid.
    private int boxPicker = 0;
    private int boxPickerScroll = 0;

    private record LeftEntry(int box, int slot, CompoundTag tag, String label, String blocker, String origin,
            List<String> carrying, MinecraftSaveScan.ForeignPokemon foreign) {}

    private List<File> folderFiles = List.of();

    /**
     * Declared volatile so a write from another thread is seen by the render thread.
     */
    private volatile String statusMessage = null;
    private String transientMessage = null;
    /**
     * Expiry time in System.currentTimeMillis() terms; the transient message shows only while the
     * clock is below it.
     */
    private long transientMessageExpireAtMs = 0;

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, leftPos + imageWidth / 2, topPos + 3, -1);
        if (showingFileList) {
            String header = folderFiles.isEmpty() ? "No files in the ROM imports folder yet" : "Pick a file:";
            guiGraphics.drawString(font, header, leftPos + 6, contentY, 16777215, false);
            return;
        }
        if (showingCandidateList) {
            guiGraphics.drawString(font, "Which game is this? (can't tell from the save alone)", leftPos + 6, contentY,
                    16777215, false);
            return;
        }
        if (showingCompatibleGames) {
            drawCompatibleGamesList(guiGraphics);
            return;
        }
        // When the Chest exists, rendering falls through to the grid view instead.
        if (showingChest && !CobblemonChest.exists()) {
            guiGraphics.drawString(font, "You don't have a Cobblemon Chest yet.", leftPos + 6, contentY, 16777215,
                    false);
            guiGraphics.drawWordWrap(font,
                    Component.literal("It would be one folder, outside this instance, holding up to 9000 Pok\u00e9mon as ordinary files. It survives removing this mod, this pack, or this instance - and it keeps anything a pack can't hold, so a Pok\u00e9mon can visit a save without its mods and come back whole."),
                    leftPos + 6, contentY + 12, imageWidth - 12, 14540253);
            guiGraphics.drawString(font, CobblemonChest.root().toString(), leftPos + 6, contentY + 12 + 42, 16777045,
                    false);
            return;
        }
        // Only the save list is shown here; once a save is opened, rendering continues on to the
        // grids.
        if (showingMinecraftSaves && openedForeignSave == null) {
            String header = foreignSaves.isEmpty() ? "No other Minecraft saves found"
                    : "Other saves on this installation (the world you are in is not listed):";
            guiGraphics.drawString(font, header, leftPos + 6, contentY, 16777215, false);
            if (statusMessage != null) {
                guiGraphics.drawWordWrap(font, Component.literal(statusMessage), leftPos + 6, statusY, imageWidth - 12,
                        16777045);
            } else if (transientMessage != null && System.currentTimeMillis() < transientMessageExpireAtMs) {
                guiGraphics.drawWordWrap(font, Component.literal(transientMessage), leftPos + 6, statusY,
                        imageWidth - 12, 16733525);
            }
            return;
        }
        LeftSource source = leftSource();
        if (source != LeftSource.ROM) {
            renderSideGrids(guiGraphics, mouseX, mouseY, partialTick, source);
            return;
        }
        // An unexpired transient message takes priority over everything else. Once it expires it
        // is cleared here, and the regular status text shows again.
        if (transientMessage != null && System.currentTimeMillis() < transientMessageExpireAtMs) {
            guiGraphics.drawWordWrap(font, Component.literal(transientMessage), leftPos + 6, statusY, imageWidth - 12,
                    16733525);
        } else {
            transientMessage = null;
            if (pendingGame == null) {
                String msg = statusMessage != null ? statusMessage : "No game loaded - click Load Pokemon Game to start";
                int color = statusMessage != null ? 16777045 : 11184810;
                guiGraphics.drawWordWrap(font, Component.literal(msg), leftPos + 6, statusY, imageWidth - 12, color);
            } else if (statusMessage != null) {
                guiGraphics.drawWordWrap(font, Component.literal(statusMessage), leftPos + 6, statusY, imageWidth - 12,
                        16777045);
            } else if (pendingGame != null && !pendingGame.supportsReturnToRom()) {
                guiGraphics.drawWordWrap(font, Component.literal(oneWayNotice(pendingGame)), leftPos + 6, statusY,
                        imageWidth - 12, 16777045);
            } else {
                guiGraphics.drawString(font, gameLabel(pendingGame) + " loaded", leftPos + 6, statusY, 5635925, false);
            }
        }
        String sourceLabel = pendingGame == null ? "Origin" : gameLabel(pendingGame);
        RomPokemonRecord hoveredRecord = null;
        Species hoveredSpecies = null;
        boolean hoveredTransferable = false;
        drawGridTitle(guiGraphics, leftGridX, sourceLabel + " - Box " + (sourceBoxIndex + 1), mouseX, mouseY);
        drawGridTitle(guiGraphics, rightGridX, "Cobblemon - " + rightBoxName(destinationBoxIndex), mouseX, mouseY);
        List<RomPokemonRecord> box = currentSourceBox();
        for (int i = 0; i < box.size() && i < 30; i++) {
            // The held check compares list positions while placement uses slot numbers. The held
            // record is left out here and drawn at the cursor further down.
            if (i != heldSourceSlotIndex) {
                RomPokemonRecord record = box.get(i);
                // Placement comes from the record's own 1-based slot number, not its list
                // position. For example, slotNumber 8 gives physical slot 7, column 1, row 1, so
                // the icon lands 20 px right and 20 px down from the grid origin.
                int physicalSlot = record.slotNumber - 1;
                int col = physicalSlot % 6;
                int row = physicalSlot / 6;
                int x = leftGridX + col * 20;
                int y = leftGridY + row * 20;
                // Both lookups run for every visible record on every frame. A null reason means
                // the record can be transferred.
                Species species = RomSpeciesResolver.resolve(record, ((RomTransferMenu) this.menu).romPath);
                boolean transferable = RomSpeciesResolver.whyNotTransferable(record, ((RomTransferMenu) this.menu).romPath)
                        == null;
                drawIcon(guiGraphics, record, x, y, -1);
                if (iconFor(record) == null) {
                    // No icon available: show the first letters of the nickname instead.
                    String marker = record.nickname != null && !record.nickname.isEmpty()
                            ? record.nickname.substring(0, Math.min(2, record.nickname.length())) : "?";
                    guiGraphics.drawCenteredString(font, marker, x + 9, y + 5, record.shiny ? -16744288 : -14979521);
                }
                // A 1 px magenta border marks a record that can't be transferred.
                if (!transferable) {
                    guiGraphics.fill(x, y, x + 18, y + 1, -65281);
                    guiGraphics.fill(x, y + 18 - 1, x + 18, y + 18, -65281);
                    guiGraphics.fill(x, y, x + 1, y + 18, -65281);
                    guiGraphics.fill(x + 18 - 1, y, x + 18, y + 18, -65281);
                }
                if (isHovered(mouseX, mouseY, x, y)) {
                    hoveredRecord = record;
                    hoveredSpecies = species;
                    hoveredTransferable = transferable;
                    syncBallDisplay(record);
                }
            }
        }
        for (ModelWidget widget : rightWidgets) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        // Bounds check, because the held index is a list position that may no longer exist in the
        // current box.
        if (heldSourceSlotIndex >= 0 && heldSourceSlotIndex < box.size()) {
            RomPokemonRecord held = box.get(heldSourceSlotIndex);
            drawIcon(guiGraphics, held, mouseX - 9, mouseY - 9, -1);
        }
        // A 2 px green border keeps the held model's home slot visible while the model follows the
        // cursor.
        if (heldReturnSlotIndex >= 0) {
            int col = heldReturnSlotIndex % 6;
            int row = heldReturnSlotIndex / 6;
            int x = rightGridX + col * 20;
            int y = rightGridY + row * 20;
            guiGraphics.fill(x, y, x + 18, y + 2, -11141291);
            guiGraphics.fill(x, y + 18 - 2, x + 18, y + 18, -11141291);
            guiGraphics.fill(x, y, x + 2, y + 18, -11141291);
            guiGraphics.fill(x + 18 - 2, y, x + 18, y + 18, -11141291);
            ModelWidget held = rightWidgetsBySlot[heldReturnSlotIndex];
            if (held != null) {
                // Draw the held model at the cursor, then put it back in its slot.
                int oldX = held.getX();
                int oldY = held.getY();
                held.setX(mouseX - 7);
                held.setY(mouseY - 7);
                held.render(guiGraphics, mouseX, mouseY, partialTick);
                held.setX(oldX);
                held.setY(oldY);
            }
        }
        // The picker is drawn after everything else and returns early, so no slot tooltip shows
        // through it.
        if (boxPicker != 0) {
            drawBoxPicker(guiGraphics, mouseX, mouseY);
            return;
        }
        if (hoveredRecord != null) {
            guiGraphics.renderTooltip(font, buildHoverTooltip(hoveredRecord, hoveredSpecies, hoveredTransferable),
                    mouseX, mouseY);
        }
    }

    private static String oneWayNotice(RomPokemonRecord.SourceGame game) {
        String base = gameLabel(game)
                + " loaded - ONE-WAY: a Pok\u00e9mon taken from here is removed from this save and can never be sent back.";
        // Only games whose family name starts with SWITCH get the extra close-and-copy-back
        // advice.
        if (game.family.name().startsWith("SWITCH"))
            return base + " Close the game/emulator first, and copy the save back to your console afterwards.";
        return base;
    }

    private void drawGridTitle(GuiGraphics guiGraphics, int gridX, String label, int mouseX, int mouseY) {
        boolean hot = isOverGridTitle(gridX, mouseX, mouseY);
        // A label wider than 72 px is cut to 66 px and given "..", so the shortened text still
        // fits the title area. The arrow after it marks the title as a box picker.
        String fitted = font.plainSubstrByWidth(label, 72);
        if (!fitted.equals(label)) {
            fitted = font.plainSubstrByWidth(label, 66) + "..";
        }
        guiGraphics.drawCenteredString(font, fitted + " \u25be", gridX + 59, contentY + 5, hot ? 16777045 : 16777215);
    }

    private boolean isOverGridTitle(int gridX, double mouseX, double mouseY) {
        // The hit area is 78 px wide, from 20 to 98, and sits centered on the title drawn at gridX
        // + 59.
        return mouseX >= gridX + 20 && mouseX < gridX + 98 && mouseY >= contentY + 2 && mouseY < contentY + 16;
    }

    private int pickerGridX() {
        return boxPicker == 1 ? leftGridX : rightGridX;
    }

    private int pickerFirst() {
        // The left list starts at leftBoxFirst() and the right at 0. A row's box number is first +
        // scroll + row.
        return boxPicker == 1 ? leftBoxFirst() : 0;
    }

    private int pickerCount() {
        return boxPicker == 1 ? leftBoxCount() : destinationBoxCount();
    }

    private int pickerVisibleRows() {
        return 9;
    }

    /**
     * Opening a picker drops anything held on either grid.
     */
    private void openBoxPicker(int which) {
        boxPicker = which;
        heldSourceSlotIndex = -1;
        heldReturnSlotIndex = -1;
        heldLeft = null;
        heldRight = -1;
        // Scroll so the current box sits near the middle of the list.
        int current = which == 1 ? currentLeftBox() - leftBoxFirst() : destinationBoxIndex;
        boxPickerScroll = clampPickerScroll(current - pickerVisibleRows() / 2);
    }

    private int clampPickerScroll(int scroll) {
        // Keeps the scroll within 0 to count - rows. With 40 boxes the highest scroll is 31; with
        // 9 or fewer boxes it is always 0.
        return Math.max(0, Math.min(scroll, Math.max(0, pickerCount() - pickerVisibleRows())));
    }

    /**
     * The picker covers one 118 x 98 grid plus a 2 px margin. Nine rows of 11 px fill 99 px of it.
     */
    private void drawBoxPicker(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x0 = pickerGridX() - 2;
        int y0 = leftGridY - 2;
        int x1 = x0 + 118 + 4;
        int y1 = y0 + 98 + 4;
        guiGraphics.pose().pushPose();
        // Lifting the picker 400 units in depth puts it in front of the model widgets and icons
        // already drawn.
        guiGraphics.pose().translate(0.0F, 0.0F, 400.0F);
        guiGraphics.fill(x0, y0, x1, y1, -267371486);
        guiGraphics.fill(x0, y0, x1, y0 + 1, -1);
        guiGraphics.fill(x0, y1 - 1, x1, y1, -1);
        int rows = pickerVisibleRows();
        int count = pickerCount();
        int first = pickerFirst();
        int current = boxPicker == 1 ? currentLeftBox() : destinationBoxIndex;
        boolean scrollbar = count > rows;
        // Leaves room on the right for the scrollbar only when some boxes don't fit.
        int textRight = x1 - (scrollbar ? 6 : 2);
        for (int row = 0; row < rows && boxPickerScroll + row < count; row++) {
            int box = first + boxPickerScroll + row;
            int y = y0 + 2 + row * 11;
            boolean hover = mouseX >= x0 && mouseX < textRight && mouseY >= y && mouseY < y + 11;
            if (box == current) {
                guiGraphics.fill(x0 + 1, y, textRight, y + 11, -2141847723);
            } else if (hover) {
                guiGraphics.fill(x0 + 1, y, textRight, y + 11, 1090519039);
            }
            String name = boxPicker == 1 ? leftBoxName(box) : rightBoxName(box);
            int fill = boxPicker == 1 ? leftBoxFill(box) : rightBoxFill(box);
            // Right-side boxes always hold 30; left-side capacity comes from the source.
            int capacity = boxPicker == 1 ? leftBoxCapacity(box) : 30;
            String right = fill + "/" + capacity;
            int rightW = font.width(right);
            guiGraphics.drawString(font, font.plainSubstrByWidth(name, textRight - x0 - 8 - rightW), x0 + 4, y + 2,
                    16777215, false);
            guiGraphics.drawString(font, right, textRight - 2 - rightW, y + 2,
                    fill == 0 ? 8978312 : fill >= capacity ? 16746632 : 14540253, false);
        }
        if (scrollbar) {
            int trackTop = y0 + 2;
            int trackHeight = rows * 11;
            guiGraphics.fill(x1 - 5, trackTop, x1 - 2, trackTop + trackHeight, 1090519039);
            // The thumb is sized in proportion to the share of boxes visible, with a 6 px minimum.
            // For example, 30 boxes over a 99 px track gives 99 * 9 / 30 = 29 px, and the thumb
            // travels the remaining 70 px over scroll 0 to 21.
            int thumbHeight = Math.max(6, trackHeight * rows / count);
            int maxScroll = count - rows;
            int thumbTop = trackTop + (trackHeight - thumbHeight) * boxPickerScroll / Math.max(1, maxScroll);
            guiGraphics.fill(x1 - 5, thumbTop, x1 - 2, thumbTop + thumbHeight, -2236963);
        }
        guiGraphics.pose().popPose();
    }

    private boolean clickBoxPicker(double mouseX, double mouseY) {
        int x0 = pickerGridX() - 2;
        int y0 = leftGridY - 2;
        int x1 = x0 + 118 + 4;
        int y1 = y0 + 98 + 4;
        if (!(mouseX < x0) && !(mouseX >= x1) && !(mouseY < y0) && !(mouseY >= y1)) {
            int count = pickerCount();
            // The rightmost 6 px act as the scrollbar only while one is drawn.
            if (count > pickerVisibleRows() && mouseX >= x1 - 6) {
                // Click on the scrollbar jumps to that position.
                double fraction = (mouseY - y0 - 2.0) / (pickerVisibleRows() * 11);
                boxPickerScroll = clampPickerScroll((int) Math.round(fraction * (count - pickerVisibleRows())));
                return true;
            }
            // Casting truncates toward zero, so a click in the two-pixel strip above the first row
            // gives row 0 and picks the first visible box.
            int row = (int) ((mouseY - y0 - 2.0) / 11.0);
            int index = boxPickerScroll + row;
            if (row >= 0 && index < count) {
                int box = pickerFirst() + index;
                int which = boxPicker;
                boxPicker = 0;
                if (which == 1) {
                    setLeftBox(box);
                } else {
                    setDestinationBox(box);
                }
            }
            // Every click inside the picker is consumed, even on a row past the last box.
            return true;
        }
        // A click outside the picker closes it.
        boxPicker = 0;
        // A click outside also reports as handled, so it does nothing but close the picker.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes an open box picker.
        if (boxPicker != 0 && keyCode == 256) {
            boxPicker = 0;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void renderSideGrids(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, LeftSource source) {
        // The message order here matches the ROM view, but an expired transient message is only
        // hidden and not cleared.
        if (transientMessage != null && System.currentTimeMillis() < transientMessageExpireAtMs) {
            guiGraphics.drawWordWrap(font, Component.literal(transientMessage), leftPos + 6, statusY, imageWidth - 12,
                    16733525);
        } else if (statusMessage != null) {
            guiGraphics.drawWordWrap(font, Component.literal(statusMessage), leftPos + 6, statusY, imageWidth - 12,
                    16777045);
        } else if (source == LeftSource.CHEST) {
            String line = "Cobblemon Chest - " + chestContents.size() + " / 9000 stored"
                    + (chestDamaged.isEmpty() ? "" : "   -   " + chestDamaged.size() + " DAMAGED");
            guiGraphics.drawString(font, line, leftPos + 6, statusY, chestDamaged.isEmpty() ? 5635925 : 16755285, false);
        } else {
            // This branch reads openedForeignSave, so it must be set whenever the left source is
            // not the Chest.
            guiGraphics.drawString(font,
                    font.plainSubstrByWidth("\"" + openedForeignSave.worldName()
                    + "\" - these are real moves; that save's file is backed up before each one.", imageWidth - 12),
                    leftPos + 6, statusY, 5635925, false);
        }
        String leftTitle = (source == LeftSource.CHEST ? "Chest" : openedForeignSave.worldName()) + " - "
                + leftBoxName(currentLeftBox());
        drawGridTitle(guiGraphics, leftGridX, leftTitle, mouseX, mouseY);
        drawGridTitle(guiGraphics, rightGridX, "Cobblemon - " + rightBoxName(destinationBoxIndex), mouseX, mouseY);
        // The middle column runs from 8 px past the left grid to 8 px before the right grid.
        int midX = leftGridX + 118 + 8;
        int midW = rightGridX - 8 - midX;
        guiGraphics.drawWordWrap(font,
                Component.literal(source == LeftSource.CHEST
                ? "Drag between the boxes. Drag inside the Chest to rearrange."
                : "Drag between the boxes to move a Pok\u00e9mon."), midX, leftGridY, midW, 14540253);
        LeftEntry hovered = null;
        for (int slot = 0; slot < 30; slot++) {
            LeftEntry entry = leftEntriesBySlot[slot];
            // Only the slot is compared for the held entry. It is skipped here and drawn at the
            // cursor below.
            if (entry != null && (heldLeft == null || heldLeft[1] != slot)) {
                int x = leftGridX + slot % 6 * 20;
                int y = leftGridY + slot / 6 * 20;
                ModelWidget widget = leftWidgetsBySlot[slot];
                if (widget != null) {
                    widget.render(guiGraphics, mouseX, mouseY, partialTick);
                } else {
                    drawInitials(guiGraphics, entry, x, y);
                }
                if (entry.blocker() != null) {
                    drawBorder(guiGraphics, x, y, -65281, 1);
                }
                if (isHovered(mouseX, mouseY, x, y)) {
                    hovered = entry;
                }
            }
        }
        for (int slot = 0; slot < 30; slot++) {
            ModelWidget widget = rightWidgetsBySlot[slot];
            if (widget != null && slot != heldRight) {
                widget.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
        if (heldLeft != null) {
            int slot = heldLeft[1];
            // Guards the array lookups against a held slot outside 0 to 29.
            ModelWidget widget = slot >= 0 && slot < 30 ? leftWidgetsBySlot[slot] : null;
            LeftEntry entry = slot >= 0 && slot < 30 ? leftEntriesBySlot[slot] : null;
            if (widget != null) {
                renderAt(widget, guiGraphics, mouseX, mouseY, partialTick);
            } else if (entry != null) {
                drawInitials(guiGraphics, entry, mouseX - 9, mouseY - 9);
            }
        }
        if (heldRight >= 0) {
            int x = rightGridX + heldRight % 6 * 20;
            int y = rightGridY + heldRight / 6 * 20;
            drawBorder(guiGraphics, x, y, -11141291, 2);
            ModelWidget widget = rightWidgetsBySlot[heldRight];
            if (widget != null) {
                renderAt(widget, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
        if (boxPicker != 0) {
            drawBoxPicker(guiGraphics, mouseX, mouseY);
            return;
        }
        // The tooltip is suppressed while anything is held on either side.
        if (hovered != null && heldLeft == null && heldRight < 0) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            lines.add(Component.literal(hovered.label()).withStyle(ChatFormatting.WHITE).getVisualOrderText());
            if (hovered.origin() != null) {
                lines.add(Component.literal("Originally " + hovered.origin()).withStyle(ChatFormatting.GRAY)
                        .getVisualOrderText());
            }
            if (hovered.blocker() != null) {
                lines.add(Component.literal("Can't come out here: " + hovered.blocker()).withStyle(ChatFormatting.RED)
                        .getVisualOrderText());
            } else {
                lines.add(Component.literal(source == LeftSource.CHEST ? "Drag to your PC to take it out."
                        : "Drag to your PC to bring it here - it leaves that save.").withStyle(ChatFormatting.GRAY)
                        .getVisualOrderText());
            }
            if (!hovered.carrying().isEmpty()) {
                lines.add(Component.literal("Carrying: " + String.join(", ", hovered.carrying()))
                        .withStyle(ChatFormatting.YELLOW).getVisualOrderText());
            }
            guiGraphics.renderTooltip(font, lines, mouseX, mouseY);
        }
    }

    private void drawInitials(GuiGraphics guiGraphics, LeftEntry entry, int x, int y) {
        // Shows the first two characters of the label, or "?" when the label is null or empty.
        String label = entry.label() != null && !entry.label().isEmpty()
                ? entry.label().substring(0, Math.min(2, entry.label().length())) : "?";
        guiGraphics.drawCenteredString(font, label, x + 9, y + 5, -14979521);
    }
}
