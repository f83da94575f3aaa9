/*
 * Shows the party and boxes of a Gen 1 or Gen 2 save one page at a time as a grid of 18-pixel
 * slots, and sends a take request to the server when a transferable slot is clicked. init reads
 * the party, boxes, page count and box capacity from the file through LegacyTransferService, works
 * out the grid shape and panel layout, then rebuildPageWidgets adds the buttons. mouseClicked,
 * changePage and render all depend on pageIndex, cols, rows and the positions that init computed,
 * so init must run before them. The result of a take arrives in chat; the screen itself only shows
 * a status line.
 */
package evdedex.anon.evdedex.romtransfer.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import evdedex.anon.evdedex.romtransfer.LegacyTransferService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

import remoteoutput.network.TakeLegacyPayload;

/**
 * Browser for a Gen 1/Gen 2 save, showing its party and boxes as grids of slots.
 * Taking a Pokemon is one-way: it is removed from the save and can never be sent back.
 */
public final class LegacyTransferScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final File save;
    private final LegacyTransferService.Generation generation;
    private final Component readingMessage;
    private List<LegacyTransferService.PartyEntry> party = List.of();
    private List<LegacyTransferService.PartyEntry> boxes = List.of();
    private int pageCount = 1, boxCapacity = 20, cols = 5, rows = 4, pageIndex = 0;
    private String statusMessage = null;

    private int imageWidth = 240, imageHeight = 170;
    private int leftPos, topPos;
    private int gridX, gridY, navY;

    private final Path romPath;

    public LegacyTransferScreen(File save, LegacyTransferService.Generation generation) {
        // GEN1 gives "Gen I"; any other generation gives "Gen II".
        super(Component.literal("Legacy Transfer - " + (generation == LegacyTransferService.Generation.GEN1 ? "Gen I" : "Gen II")));
        this.save = save;
        this.generation = generation;
        // romPath can be null; render checks for this and draws a text marker instead of an icon.
        this.romPath = LegacyTransferService.romBesideSave(save.toPath());
        this.readingMessage = Component.literal(
                "One-way: a Pokemon taken here is removed from this save and can never be sent back."
        );
    }

    @Override
    protected void init() {
        // init runs again on every resize and re-reads the save each time, while pageIndex keeps
        // its value unless it is now past the last page.
        party = LegacyTransferService.describeParty(generation, save.toPath());
        boxes = LegacyTransferService.describeBoxes(generation, save.toPath());
        pageCount = LegacyTransferService.pageCount(generation, save.toPath());
        // Derived from the opened file, never hardcoded.
        boxCapacity = Math.max(1, LegacyTransferService.boxCapacity(generation, save.toPath()));
        // 6 wide when the capacity divides by 6, 5 wide otherwise.
        cols = (boxCapacity % 6 == 0) ? 6 : 5;
        // This is ceiling division: a capacity of 20 gives 5 columns and 4 rows, 30 gives 6
        // columns and 5 rows, and 21 gives 5 columns and 5 rows with a single slot in the last
        // row.
        rows = (boxCapacity + cols - 1) / cols;
        if (pageIndex >= pageCount) pageIndex = 0;
        int titleHeight = 13;
        int lineH = font.lineHeight + 1;
        int headerLines = font.split(readingMessage, imageWidth - 16).size();
        // Each slot is 18 pixels plus a 2-pixel gap, and the trailing gap is dropped, so 5 columns
        // come to 98 pixels.
        int gridW = cols * 20 - 2, gridH = rows * 20 - 2;
        // The panel is at least 240 wide; even 6 columns (118 pixels) fit inside that, so the grid
        // only widens the panel for wider grids.
        imageWidth = Math.max(240, gridW + 16);
        // The sections are stacked top to bottom with padding between them: title bar, wrapped
        // header text, the 14-pixel navigation row, the grid, two lines for the status message,
        // and the 16-pixel Close button.
        imageHeight = titleHeight + 3 + headerLines * lineH + 4 + 14 + 4 + gridH + 4 + (2 * lineH) + 4 + 16 + 8;
        leftPos = (this.width - imageWidth) / 2;
        topPos = (this.height - imageHeight) / 2;
        // The navigation row sits just under the header text, and the grid starts 18 pixels below
        // it.
        navY = topPos + titleHeight + 3 + headerLines * lineH + 4;
        gridX = leftPos + (imageWidth - gridW) / 2;
        gridY = navY + 14 + 4;
        rebuildPageWidgets();
    }

    private void rebuildPageWidgets() {
        // Clearing first stops each page change from stacking duplicate buttons.
        clearWidgets();
        int gridW = cols * 20 - 2, gridH = rows * 20 - 2;
        // The arrow buttons appear only when there is more than one page.
        if (pageCount > 1) {
            addRenderableWidget(Button.builder(Component.literal("<"), b -> changePage(-1))
                    .bounds(gridX, navY, 16, 14).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> changePage(1))
                    .bounds(gridX + gridW - 16, navY, 16, 14).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> this.onClose())
                .bounds(leftPos + 8, topPos + imageHeight - 8 - 16, imageWidth - 16, 16).build());
    }

    private void changePage(int delta) {
        // floorMod wraps in both directions; with 3 pages, going back from page 0 lands on page 2.
        pageIndex = Math.floorMod(pageIndex + delta, pageCount);
        // Clearing the status keeps a message about the previous page from showing on the new one.
        statusMessage = null;
        rebuildPageWidgets();
    }

    /** Page 0 is the party; every other page is the box with that number. */
    private List<LegacyTransferService.PartyEntry> currentPage() {
        // Box entries are filtered by boxNumber equal to pageIndex, so boxes are numbered from 1.
        if (pageIndex == 0) return party;
        List<LegacyTransferService.PartyEntry> out = new ArrayList<>();
        for (LegacyTransferService.PartyEntry e : boxes) {
            if (e.boxNumber() == pageIndex) out.add(e);
        }
        return out;
    }

    /** The party page always has 6 slots; a box page has the save's full box capacity,
     *  empties included. */
    private int slotsOnCurrentPage() {
        return pageIndex == 0 ? 6 : boxCapacity;
    }

    private String pageLabel() {
        return pageIndex == 0 ? "Party" : ("Box " + pageIndex);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons get the click first, so a click on an arrow or on Close never also takes a
        // Pokemon.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        LegacyTransferService.PartyEntry hit = entryAt(mouseX, mouseY);
        if (hit != null) {
            take(hit);
            return true;
        }
        return false;
    }

    private LegacyTransferService.PartyEntry entryAt(double mouseX, double mouseY) {
        int slots = slotsOnCurrentPage();
        // Entries outside this page's slots are never hit.
        for (LegacyTransferService.PartyEntry e : currentPage()) {
            // slotNumber is 1-based, so it is converted to a 0-based grid index.
            int index = e.slotNumber() - 1;
            if (index < 0 || index >= slots) continue;
            // For example, slot 7 with 5 columns has index 6, which is column 1 and row 1, so the
            // slot sits at gridX + 20, gridY + 20.
            int x = gridX + (index % cols) * 20;
            int y = gridY + (index / cols) * 20;
            // The hit area covers only the 18-pixel slot, so clicks in the 2-pixel gaps hit
            // nothing.
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
                return e;
            }
        }
        return null;
    }

    private void take(LegacyTransferService.PartyEntry entry) {
        // For an untransferable entry only the status line changes; nothing is sent.
        if (!entry.transferable()) {
            statusMessage = entry.label() + " can't be transferred (unrecognized species).";
            return;
        }
        // GEN1 is sent as "RED" and every other generation as "GOLD".
        String gameName = generation == LegacyTransferService.Generation.GEN1 ? "RED" : "GOLD";
        PacketDistributor.sendToServer(new TakeLegacyPayload(
                gameName,
                save.getAbsolutePath(),
                entry.boxNumber(),
                entry.slotNumber()));
        // The server reports the result in chat.
        statusMessage = "Sent " + entry.label() + " - check your chat for the result.";
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The panel and header bar are filled before super.render so the buttons draw over them,
        // and the text is drawn after the buttons.
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_PANEL_BG);
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 13, COLOR_HEADER_BAR);
        super.render(guiGraphics, mouseX, mouseY, partialTick); // renders the buttons
        guiGraphics.drawCenteredString(font, this.title, leftPos + imageWidth / 2, topPos + 3, 0xFFFFFFFF);
        guiGraphics.drawWordWrap(font, readingMessage, leftPos + 8, topPos + 13 + 3, imageWidth - 16, 0xFFDDDDDD);

        int gridW = cols * 20 - 2, gridH = rows * 20 - 2;
        // The page number is shown 1-based: page 0 is shown as "Party  (1/N)".
        guiGraphics.drawCenteredString(font, pageLabel() + "  (" + (pageIndex + 1) + "/" + pageCount + ")", gridX + gridW / 2, navY + 3, 0xFFFFFFFF);

        // Empty slots are drawn too, so the grid keeps its full size.
        guiGraphics.fill(gridX - 2, gridY - 2, gridX + gridW + 2, gridY + gridH + 2, COLOR_GRID_BACKING);
        int slots = slotsOnCurrentPage();
        // Every slot on the page is first filled as empty, and the entries are then drawn over
        // these fills.
        for (int i = 0; i < slots; i++) {
            int x = gridX + (i % cols) * 20, y = gridY + (i / cols) * 20;
            guiGraphics.fill(x, y, x + 18, y + 18, COLOR_SLOT_EMPTY);
        }
        LegacyTransferService.PartyEntry hovered = null;
        // Same boundary guard as entryAt(): entries outside [0, slots) are not drawn.
        for (LegacyTransferService.PartyEntry e : currentPage()) {
            int index = e.slotNumber() - 1;
            if (index < 0 || index >= slots) continue;
            int x = gridX + (index % cols) * 20, y = gridY + (index / cols) * 20;
            // The icon is looked up by national dex number; when there is no ROM path or no icon,
            // the else branch draws text instead.
            ResourceLocation icon = romPath == null ? null : RomIconTextureCache.getGen2(romPath, e.nationalDex());
            if (icon != null) {
                RenderSystem.enableBlend();
                guiGraphics.blit(icon, x, y, 18, 18, 0f, 0f, 32, 32, 32, 32); // 32x32 icon scaled down to 18x18
                RenderSystem.disableBlend();
            } else {
                // The marker is the first two characters of the label, or "?" when the label is
                // empty.
                String marker = e.label().isEmpty() ? "?" : e.label().substring(0, Math.min(2, e.label().length()));
                guiGraphics.drawCenteredString(font, marker, x + 9, y + 5, COLOR_TEXT_ON_WHITE);
            }
            if (!e.transferable()) {
                // Outline slots that can't be transferred, keeping the sprite legible.
                guiGraphics.fill(x, y, x + 18, y + 1, 0xFFFF00FF);
                guiGraphics.fill(x, y + 18 - 1, x + 18, y + 18, 0xFFFF00FF);
                guiGraphics.fill(x, y, x + 1, y + 18, 0xFFFF00FF);
                guiGraphics.fill(x + 18 - 1, y, x + 18, y + 18, 0xFFFF00FF);
            }
            // When entries overlap, the last one under the mouse becomes the hovered entry.
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
                hovered = e;
            }
        }

        int statusY = gridY + gridH + 4;
        // The status message wraps into the two-line gap reserved below the grid.
        if (statusMessage != null) guiGraphics.drawWordWrap(font, Component.literal(statusMessage), leftPos + 8, statusY, imageWidth - 16, 0xFFFFFF55);

        if (hovered != null) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(hovered.label()));
            lines.add(Component.literal(hovered.transferable() ? "Click to transfer to your PC" : "Unrecognized species"));
            // The tooltip is drawn last so it appears above everything else.
            guiGraphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    private static final int SLOT_SIZE = 18, SLOT_GAP = 2, STRIDE = SLOT_SIZE + SLOT_GAP, TITLE_H = 13, PAD = 8;
    private static final int COLOR_PANEL_BG = 0xF01B6E3F, COLOR_HEADER_BAR = 0xF02FA34D;
    private static final int COLOR_GRID_BACKING = 0xFF14522F, COLOR_SLOT_EMPTY = 0xFFEAF4EC;
    private static final int COLOR_TEXT_ON_WHITE = 0xFF1B3D28;
}
