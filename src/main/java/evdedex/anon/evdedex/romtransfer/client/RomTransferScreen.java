package evdedex.anon.evdedex.romtransfer.client;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import evdedex.anon.evdedex.romtransfer.CobblemonChest;
import evdedex.anon.evdedex.romtransfer.MinecraftSaveScan;
import evdedex.anon.evdedex.romtransfer.PokemonShelf;
import evdedex.anon.evdedex.romtransfer.RomOriginMemory;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomReturnService;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.SafePokemonLoad;
import net.minecraft.Util;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.slf4j.Logger;

/** The ROM transfer screen behind the "ROM Machine" block. */
public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each slot is 18 px with a 2 px gap, so one step along the grid is 20 px. A 6×5 grid is
     * 6*20-2 = 118 px wide and 5*20-2 = 98 px tall, because there is no gap after the last slot.
     */
    private static final int SLOT_SIZE = 18, SLOT_GAP = 2, STRIDE = SLOT_SIZE + SLOT_GAP;
    private static final int COLS = 6, ROWS = 5;
    private static final int GRID_W = COLS * STRIDE - SLOT_GAP;
    private static final int GRID_H = ROWS * STRIDE - SLOT_GAP;
    private static final int GRID_PAD = 6;
    private static final int COMPAT_BUTTON_W = 46, COMPAT_BUTTON_H = 12;

    private static final int MIDDLE_GAP = 20;

    private static final int TITLE_H = 13;
    private static final int HEADER_H = 24;
    private static final int STATUS_H = 14;
    private static final int LIST_COLS = 3;
    /**
     * Two rows of three columns, so 6 files per page.
     */
    private static final int FILES_PER_PAGE = LIST_COLS * 2;
    private static final long TRANSIENT_MESSAGE_DURATION_MS = 3000;

    private static final int COLOR_PANEL_BG = -266637761;
    private static final int COLOR_HEADER_BAR = -265313459;
    private static final int COLOR_GRID_BACKING = -385875969;
    private static final int COLOR_SLOT_EMPTY = 1355673549;
    private static final int COLOR_TEXT_ON_GREEN = -1;
    private static final int COLOR_TEXT_ON_WHITE = -14979521;

    /** Source box kept across reopening the screen. */
    private static int rememberedSourceBoxIndex = 0;

    /** Remembered alongside the source-box index, for the same reason: reopen where you left off. */
    private static int rememberedDestinationBoxIndex = 0;

    /**
     * -1 means nothing is held. Any other value is a slot index in the current source box.
     */
    private int heldSourceSlotIndex = -1;

    private int heldReturnSlotIndex = -1;

    private int sourceBoxIndex;
    private int destinationBoxIndex;
    private final List<ModelWidget> rightWidgets = new ArrayList<>();

    /** Right-hand (your-PC) widget by slot. */
    private final ModelWidget[] rightWidgetsBySlot = new ModelWidget[30];
    /** Per destination slot: whether a return into it is allowed. */
    private final boolean[] returnCompatibleSlots = new boolean[30];

    private int leftGridX, leftGridY, rightGridX, rightGridY;
    private int headerY, statusY, contentY;

    private RomPokemonRecord.SourceGame pendingGame;

    /** Folder-listing view: click a file to load it. */
    private boolean showingFileList = false;

    /** Ambiguity view: the same save is more than one game. */
    private boolean showingCandidateList = false;

    /** Compatible-games window: overlays the transfer UI. */
    private boolean showingCompatibleGames = false;

    /** First game shown by the compatible-games window. */
    private int compatScrollOffset = 0;

    /** The "Minecraft Saves" view: the worlds on this installation, and the contents of one of them. */
    private boolean showingMinecraftSaves = false;

    private List<MinecraftSaveScan.ForeignSave> foreignSaves = List.of();

    /**
     * The foreign save open for transfer, or null at the list. Non-null means the left-hand column
     * is that save's contents.
     */
    private MinecraftSaveScan.ForeignSave openedForeignSave = null;

    private int foreignScrollOffset = 0;

    /** Left-hand column mode: where the left grid is being drawn from. */
    private enum LeftSource { ROM, CHEST, SAVE }

    /** Whether the Cobblemon Chest is the left-hand source. */
    private boolean showingChest = false;

    /** Everything in the Cobblemon Chest. */
    private List<CobblemonChest.Stored> chestContents = List.of();

    /** Files the Chest found unreadable. */
    private List<CobblemonChest.Damaged> chestDamaged = List.of();

    private int chestBox = 0;

    /** Last Chest box shown. */
    private static int rememberedChestBox = 0;

    private int foreignBox = 0;

    /** Two-click move handling, parallel to heldSourceSlotIndex. */
    private int[] heldLeft = null;
    /**
     * -1 means no destination slot is held. Changing the destination box always resets it.
     */
    private int heldRight = -1;

    /** Left-hand Pokémon display, one entry per occupied slot. */
    private final ModelWidget[] leftWidgetsBySlot = new ModelWidget[30];
    /**
     * Indexed by slot (0-29), in parallel with leftWidgetsBySlot. Null means the slot is empty.
     */
    private final LeftEntry[] leftEntriesBySlot = new LeftEntry[30];

    private int boxPicker = 0;

    /** First row visible while the picker is open. */
    private int boxPickerScroll = 0;
    private static final int PICKER_ROW_H = 11;

    /**
     * Signature of the Pokémon in the selected destination box. {@link #containerTick()}
     * recomputes it and only rebuilds the right-hand widgets when it changes.
     */
    private int pcSignature = 0;

    private int pcSignatureTick = 0;

    /** Tick countdowns until the open foreign save is rescanned, twice. -1 = idle. */
    private int foreignRescanIn = -1;

    private int foreignRescanAgainIn = -1;

    /**
     * One row in the left-hand column, whatever it is.
     *
     * @param box the box it lives in.
     * @param slot its slot in that box.
     * @param tag its data.
     * @param label what the card says under it.
     * @param blocker why this source refuses it, or null if it would move.
     * @param origin the game this Pokémon came from, or null if unknown.
     * @param carrying its shelved items and warnings.
     * @param foreign the save-file record when this is a foreign save's Pokémon, else null.
     */
    private record LeftEntry(int box, int slot, CompoundTag tag, String label, String blocker,
            String origin, List<String> carrying, MinecraftSaveScan.ForeignPokemon foreign) {
    }

    /** Files to display in the list. */
    private List<File> folderFiles = List.of();

    /** Scroll offset for the file list. */
    private int fileScrollOffset = 0;

    /** Games offered by an ambiguous save. */
    private List<RomPokemonRecord.SourceGame> candidateGames = List.of();

    /** Displayed between steps. */
    private volatile String statusMessage = null;

    /** A transient one-shot message (e.g. a return that was not accepted); null when none. */
    private String transientMessage = null;
    private long transientMessageExpireAtMs = 0L;

    /** Last handled return-feedback value, so a fresh rejection is shown once and not on every tick. */
    private int lastReturnFeedback = 0;

    /** The game being loaded, and where it came from. */
    private File pendingSaveFile;

    private File pendingRomFile;

    private static final int MIN_ROM_NAME_OVERLAP = 10;

    public RomTransferScreen(
            RomTransferMenu menu,
            Inventory playerInventory,
            Component title
    ) {
        super(menu, playerInventory, title);
        pendingGame = menu.sourceGame;
        // Clamped at 0 so a negative remembered index never reaches the box lookup. The upper
        // bound is enforced later by setDestinationBox and currentSourceBox.
        sourceBoxIndex = java.lang.Math.max(0, rememberedSourceBoxIndex);
        destinationBoxIndex = java.lang.Math.max(0, rememberedDestinationBoxIndex);
        this.imageWidth = 360;
        this.imageHeight = 183;
    }

    // ---- Seeing Pokémon move ------------------------------------------------------------------

    @Override
    protected void containerTick() {
        super.containerTick();

        // Destination boxes and Pokémon can change while this screen is open. Re-acquire only after
        // an actual change rather than rebuilding every tick.
        if (++pcSignatureTick >= 5) {
            pcSignatureTick = 0;
            // The signature is cheap to compute. The widget rebuild is the costly step, so it runs
            // only when the signature differs.
            int signature = currentPcBoxSignature();
            if (signature != pcSignature) {
                pcSignature = signature;
                rebuildRightWidgets();
            }
        }

        // Delayed rescans of the open foreign save. Idle otherwise.
        if (foreignRescanIn >= 0 && foreignRescanIn-- == 0) {
            rescanOpenedSave();
        }
        if (foreignRescanAgainIn >= 0 && foreignRescanAgainIn-- == 0) {
            rescanOpenedSave();
        }

        // Rejection feedback arrives from the menu; its low byte is the result ordinal plus one.
        int feedback = ((RomTransferMenu) menu).getReturnFeedback();
        // 0 means no feedback. A value equal to the last one handled was already shown, so the
        // same rejection is not shown again on every tick.
        if (feedback == 0 || feedback == lastReturnFeedback) {
            return;
        }
        lastReturnFeedback = feedback;
        // Only the low byte carries the result. For example, 0x0103 gives ordinal 2; the upper
        // bits are ignored.
        int resultIndex = (feedback & 0x00ff) - 1;
        RomReturnService.Result[] results = RomReturnService.Result.values();
        // An ordinal outside the enum, including one from a low byte of 0, is dropped silently.
        if (resultIndex < 0 || resultIndex >= results.length) {
            return;
        }
        transientMessage = "This Pokémon cannot be returned: "
                + RomTransferMenu.returnFailureMessage(results[resultIndex]);
        // This message stays up for five seconds.
        transientMessageExpireAtMs = System.currentTimeMillis() + 5000L;
    }

    @Override
    protected void init() {
        super.init();
        // contentY = topPos + 13 + 24 + 14 = topPos + 51. The grids start 20 px below that, at
        // topPos + 71, and end at topPos + 169, inside the 183 px panel.
        headerY = topPos + TITLE_H + 4;
        statusY = topPos + TITLE_H + HEADER_H + 2;
        contentY = topPos + TITLE_H + HEADER_H + STATUS_H;

        // Three columns: source left, destination right, and a gap between them.
        leftGridX = leftPos + GRID_PAD;
        // 360 - 6 - 118 puts the right grid at leftPos + 236. That leaves 112 px between the grids
        // for the middle column.
        rightGridX = leftPos + imageWidth - GRID_PAD - GRID_W;
        leftGridY = contentY + MIDDLE_GAP;
        rightGridY = contentY + MIDDLE_GAP;
        // If any of these three builds fails, the screen still opens and shows the failure in the
        // status line.
        try {
            rebuildRightWidgets();
            rebuildLeftWidgets();
            rebuildStepWidgets();
            // Check that the first loaded source record has a menu sprite.
            RomPokemonRecord firstVisible = ((RomTransferMenu) menu).sourceBoxes.stream()
                    .flatMap(Collection::stream)
                    .findFirst()
                    .orElse(null);
            // Only the first record across all source boxes is checked.
            if (firstVisible != null && iconFor(firstVisible) == null) {
                statusMessage = "Menu sprite unavailable for this species.";
            }
        } catch (RuntimeException | LinkageError failed) {
            // Report a failed widget build instead of letting init throw.
            LOGGER.error("[transfershit] the ROM Machine screen could not finish opening", failed);
            statusMessage = "Part of the ROM Machine could not be shown: " + failed;
        }
    }

    // Overlay sub-views take over the transfer UI and must not render alongside it.
    // A missing chest folder is the same kind of thing - a sub-view, not a redirect.
    private boolean inOverlay() {
        return showingFileList
                || showingCandidateList
                || showingCompatibleGames
                || (showingMinecraftSaves && openedForeignSave == null)
                || (showingChest && !CobblemonChest.exists());
    }

    // ---- Left column ---------------------------------------------------------------------------

    private LeftSource leftSource() {
        // A Chest that does not exist yet never becomes the source. The create prompt covers the
        // screen instead, and the left column falls back to ROM.
        if (showingChest && CobblemonChest.exists()) {
            return LeftSource.CHEST;
        }
        if (showingMinecraftSaves && openedForeignSave != null) {
            // The world list alone is an overlay. The left column switches to SAVE only once a
            // save is opened.
            return LeftSource.SAVE;
        }
        return LeftSource.ROM;
    }

    /**
     * Lays out the buttons for the current step: an overlay's own buttons, or the three source
     * buttons, the source's middle column and the box navigation.
     */
    private void rebuildStepWidgets() {
        // Every button is rebuilt from scratch, so each branch below must add all the buttons its
        // view needs.
        clearWidgets();

        // Overlays are checked first and each returns early, so at most one overlay's buttons
        // exist at a time.
        if (showingFileList) {
            layoutFileButtons();
            return;
        }
        if (showingCandidateList) {
            layoutGameButtons(candidateGames, this::confirmCandidate, true);
            return;
        }
        if (showingMinecraftSaves && openedForeignSave == null) {
            layoutMinecraftSaveButtons();
            return;
        }
        if (showingChest && !CobblemonChest.exists()) {
            layoutChestCreatePrompt();
            return;
        }
        if (showingCompatibleGames) {
            this.addRenderableWidget(
                    Button.builder(
                            Component.literal("Back"),
                            b -> toggleCompatibleGamesWindow())
                            .bounds(leftPos + GRID_PAD, topPos + imageHeight - GRID_PAD - 16,
                                    imageWidth - GRID_PAD * 2, 16)
                            .build());
            return;
        }

        // (360 - 24) / 3 = 112. The three buttons sit at x = 6, 124 and 242, and the last one ends
        // 6 px from the panel edge.
        int thirdW = (imageWidth - GRID_PAD * 4) / 3;
        LeftSource source = leftSource();

        // Three equal-width peers at the top: where the left-hand column draws its Pokémon from.
        addRenderableWidget(Button.builder(Component.literal("Load Game..."), b -> {
            // Leaving first also drops held selections, so nothing picked in the Chest or a save
            // carries over into the ROM load.
            leaveChestAndSaves();
            beginLoad();
        }).tooltip(Tooltip.create(Component.literal("Open a ROM save from the imports folder.")))
                .bounds(leftPos + GRID_PAD, headerY, thirdW, HEADER_H - 8).build());
        addRenderableWidget(Button.builder(Component.literal("Minecraft Saves"), b -> {
            showingChest = false;
            beginLoadMinecraftSaves();
        }).tooltip(Tooltip.create(Component.literal(
                "Move Pokémon to and from the other worlds on this installation.")))
                .bounds(leftPos + GRID_PAD * 2 + thirdW, headerY, thirdW, HEADER_H - 8).build());
        addRenderableWidget(Button.builder(Component.literal("Cobblemon Chest"), b -> {
            // A save must be closed before the Chest opens, or leftSource() would still see SAVE
            // whenever the Chest is missing.
            showingMinecraftSaves = false;
            openedForeignSave = null;
            beginChest();
        }).tooltip(Tooltip.create(Component.literal(
                "Storage outside this installation. Survives removing the mod, the pack, or the instance.")))
                .bounds(leftPos + GRID_PAD * 3 + thirdW * 2, headerY, thirdW, HEADER_H - 8).build());

        // The compatible-games window is a fact about the ROM machine, so it is only offered for ROMs.
        if (source == LeftSource.ROM) {
            // For ROMs this button takes the place of the middle column.
            addRenderableWidget(Button.builder(Component.literal("Games"), b -> toggleCompatibleGamesWindow())
                    .tooltip(Tooltip.create(Component.literal("Which games this machine can read, and how completely.")))
                    .bounds(leftPos + imageWidth - 2 - COMPAT_BUTTON_W, topPos,
                            COMPAT_BUTTON_W, COMPAT_BUTTON_H)
                    .build());
        } else {
            layoutMiddleColumn(source);
        }

        // Box navigation on its own row, for both columns.
        int navY = contentY + 2;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> changeLeftBox(-1))
                .bounds(leftGridX, navY, 18, 14).build());
        // 5 * 20 = 100, and with an 18 px width the button ends at 118. That aligns it with the
        // grid's right edge.
        addRenderableWidget(Button.builder(Component.literal(">"), b -> changeLeftBox(1))
                .bounds(leftGridX + 5 * STRIDE, navY, 18, 14).build());
        addRenderableWidget(Button.builder(Component.literal("<"), b -> changeDestinationBox(-1))
                .bounds(rightGridX, navY, 18, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> changeDestinationBox(1))
                .bounds(rightGridX + 5 * STRIDE, navY, 18, 14).build());
    }

    /**
     * Leaving the chosen source also drops any held selection, so a selection made against one
     * source cannot be applied to another.
     */
    private void leaveChestAndSaves() {
        showingChest = false;
        showingMinecraftSaves = false;
        openedForeignSave = null;
        // Clearing the held left and right selections here is what keeps a selection from being
        // applied to a different source.
        heldLeft = null;
        heldRight = -1;
        boxPicker = 0;
        rebuildLeftWidgets();
    }

    /**
     * Whatever the source contributes to the middle column.
     *
     * <p>For the Chest this includes a repair: unreadable files are surfaced here and restored on demand.
     */
    private void layoutMiddleColumn(LeftSource source) {
        // x = leftGridX + 118 + 6 + 2 = leftPos + 132, and w = 236 - 8 - 132 = 96 px. Buttons
        // start two rows down the grid and stack 20 px apart.
        int x = leftGridX + GRID_W + GRID_PAD + 2;
        int w = rightGridX - 8 - x;
        int y = leftGridY + 2 * STRIDE;

        if (source == LeftSource.CHEST && !chestDamaged.isEmpty()) {
            addRenderableWidget(Button.builder(Component.literal("Restore " + chestDamaged.size()),
                    b -> restoreDamagedChestFiles())
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(net.minecraft.network.chat.Component.literal(
                            chestDamaged.size() + " file(s) in the Chest folder cannot be read.\n"
                            + "Rebuilds each from what the Chest remembers, into a free slot.\n"
                            + "The damaged originals are kept in backups, never deleted.")))
                    .bounds(x, y, w, 16).build());
            y += 20;
        }

        // Opens the Chest folder in the system file browser.
        if (source == LeftSource.CHEST) {
            addRenderableWidget(Button.builder(Component.literal("Open folder"), b -> {
                try {
                    // A failure to open the folder becomes a transient message instead of an
                    // exception out of the click handler.
                    Util.getPlatform().openFile(CobblemonChest.root().toFile());
                } catch (Exception e) {
                    setTransientMessage("Could not open the folder: " + e.getMessage());
                }
            })
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                            net.minecraft.network.chat.Component.literal(
                                    CobblemonChest.root().toString())))
                    .bounds(x, y, w, 16).build());
            y += 20;
        }

        // Back to the list of worlds.
        if (source == LeftSource.SAVE) {
            addRenderableWidget(Button.builder(Component.literal("Other worlds"), b -> {
                // Returning to the world list clears the held selections and the list scroll, so
                // the next save opens fresh.
                openedForeignSave = null;
                heldLeft = null;
                heldRight = -1;
                foreignScrollOffset = 0;
                rebuildLeftWidgets();
                rebuildStepWidgets();
            }).bounds(x, y, w, 16).build());
            y += 20;
        }

        addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
            leaveChestAndSaves();
            rebuildStepWidgets();
        }).tooltip(Tooltip.create(Component.literal("Back to the game save.")))
                .bounds(x, y, w, 16).build());
    }

    // ---- State ---------------------------------------------------------------------------------

    private List<RomPokemonRecord> currentSourceBox() {
        List<List<RomPokemonRecord>> boxes = ((RomTransferMenu) menu).sourceBoxes;
        // An index outside the loaded boxes yields an empty box, not an exception.
        return this.sourceBoxIndex >= 0 && this.sourceBoxIndex < boxes.size()
                ? boxes.get(this.sourceBoxIndex)
                : List.of();
    }

    private int sourceBoxCount() {
        // Without a source game there is a single (empty) box.
        if (((RomTransferMenu) menu).sourceGame == null) {
            // Both counts are at least 1, so the floorMod calls that wrap box indexes never divide
            // by zero.
            return 1;
        }
        return java.lang.Math.max(1, ((RomTransferMenu) menu).sourceBoxes.size());
    }

    private int destinationBoxCount() {
        PCStore pc = clientPc();
        return pc == null ? 1 : java.lang.Math.max(1, pc.getBoxes().size());
    }

    private void changeSourceBox(int amount) {
        this.heldSourceSlotIndex = -1;
        // floorMod wraps in both directions. For example, box 0 minus 1 with 3 boxes gives box 2.
        this.sourceBoxIndex = Math.floorMod(this.sourceBoxIndex + amount, sourceBoxCount());
        rememberedSourceBoxIndex = this.sourceBoxIndex;
    }

    private void changeDestinationBox(int amount) {
        setDestinationBox(Math.floorMod(this.destinationBoxIndex + amount, destinationBoxCount()));
    }

    private void setDestinationBox(int box) {
        this.heldSourceSlotIndex = -1;
        this.heldReturnSlotIndex = -1;
        this.heldRight = -1;
        // With a single box this always lands on 0.
        this.destinationBoxIndex = java.lang.Math.max(0, java.lang.Math.min(box, destinationBoxCount() - 1));
        rememberedDestinationBoxIndex = this.destinationBoxIndex;
        rebuildRightWidgets();
    }

    /**
     * The first box index of the left-hand column. An opened save with a party shows it as box -1,
     * before box 0.
     */
    private int leftBoxFirst() {
        // The party comes before box 0 only when the opened save actually has party members.
        return leftSource() == LeftSource.SAVE && openedSaveHasParty() ? -1 : 0;
    }

    private int leftBoxCount() {
        return switch (leftSource()) {
            case ROM -> sourceBoxCount();
            // The Chest always offers 300 boxes, however many are filled.
            case CHEST -> 300;
            // When a party exists it adds one extra page to the count.
            case SAVE -> openedForeignSave.boxCount() + (openedSaveHasParty() ? 1 : 0);
        };
    }

    private int currentLeftBox() {
        return switch (leftSource()) {
            case ROM -> sourceBoxIndex;
            case CHEST -> chestBox;
            case SAVE -> foreignBox;
        };
    }

    /** One write site for "which box does the left grid show". */
    private void setLeftBox(int box) {
        int first = leftBoxFirst();
        // The clamp range is [first, first + count - 1]. With a party and 4 boxes, that is -1 to
        // 3.
        int clamped = java.lang.Math.max(first, java.lang.Math.min(box, first + leftBoxCount() - 1));
        heldSourceSlotIndex = -1;
        heldReturnSlotIndex = -1;
        heldLeft = null;
        switch (leftSource()) {
            case ROM -> {
                sourceBoxIndex = clamped;
                rememberedSourceBoxIndex = clamped;
            }
            case CHEST -> {
                chestBox = clamped;
                rememberedChestBox = clamped;
            }
            case SAVE -> foreignBox = clamped;
        }
        rebuildLeftWidgets();
    }

    private void changeLeftBox(int amount) {
        int first = leftBoxFirst();
        int count = leftBoxCount();
        // The index is shifted by first so the wrap covers the party page. For example, first =
        // -1, count = 5, at -1 going back: floorMod(-1, 5) = 4, which is box 3.
        setLeftBox(first + Math.floorMod(currentLeftBox() - first + amount, count));
    }

    private String leftBoxName(int box) {
        return leftSource() == LeftSource.SAVE && box < 0 ? "Party" : "Box " + (box + 1);
    }

    /** How full a left-hand box is. */
    private int leftBoxFill(int box) {
        return switch (leftSource()) {
            case ROM -> box >= 0 && box < ((RomTransferMenu) menu).sourceBoxes.size()
                    ? ((RomTransferMenu) menu).sourceBoxes.get(box).size()
                    : 0;
            case CHEST -> {
                int n = 0;
                for (CobblemonChest.Stored stored : chestContents) {
                    if (stored.box() == box) n++;
                }
                yield n;
            }
            case SAVE -> {
                int n = 0;
                for (MinecraftSaveScan.ForeignPokemon mon : openedForeignSave.pokemon()) {
                    // Party members never count toward a numbered box, even if their box number
                    // matches.
                    if (box < 0 ? mon.party() : (!mon.party() && mon.boxNumber() == box)) n++;
                }
                yield n;
            }
        };
    }

    /** How many Pokémon one left-hand box can hold - the party is six, the boxes thirty. */
    private int leftBoxCapacity(int box) {
        return leftSource() == LeftSource.SAVE && box < 0 ? 6 : 30;
    }

    private boolean openedSaveHasParty() {
        if (openedForeignSave == null) return false;
        for (MinecraftSaveScan.ForeignPokemon mon : openedForeignSave.pokemon()) {
            if (mon.party()) return true;
        }
        return false;
    }

    /** The destination box's name, or "Box N" when it has none. */
    private String rightBoxName(int box) {
        PCStore pc = clientPc();
        try {
            if (pc != null && box >= 0 && box < pc.getBoxes().size()) {
                String name = pc.getBoxes().get(box).getName();
                if (name != null && !name.isBlank()) return name;
            }
        } catch (Throwable ignored) {
        }
        return "Box " + (box + 1);
    }

    /** How full the given destination box is. */
    private int rightBoxFill(int box) {
        PCStore pc = clientPc();
        if (pc == null || box < 0 || box >= pc.getBoxes().size()) return 0;
        int n = 0;
        // Every destination box is assumed to have 30 slots.
        for (int slot = 0; slot < 30; slot++) {
            if (pc.get(new PCPosition(box, slot)) != null) n++;
        }
        return n;
    }

    /**
     * The entries now sitting in the left-hand grid, from whichever source is connected.
     * Empty for the ROM source.
     */
    private List<LeftEntry> leftEntries() {
        List<LeftEntry> out = new ArrayList<>();
        LeftSource source = leftSource();

        if (source == LeftSource.CHEST) {
            for (CobblemonChest.Stored stored : chestContents) {
                // Chest entries without data are left out of the grid entirely.
                if (stored.box() != chestBox || stored.mon() == null) continue;
                List<String> carrying;
                try {
                    carrying = PokemonShelf.describeShelf(stored.mon());
                } catch (Throwable unreadable) {
                    carrying = List.of();
                }
                out.add(new LeftEntry(stored.box(), stored.slot(), stored.mon(),
                        stored.label(), chestBlockerFor(stored), stored.originGame(), carrying, null));
            }
        } else if (source == LeftSource.SAVE) {
            for (MinecraftSaveScan.ForeignPokemon mon : openedForeignSave.pokemon()) {
                boolean here = foreignBox < 0 ? mon.party() : (!mon.party() && mon.boxNumber() == foreignBox);
                if (!here) continue;
                List<String> carrying;
                try {
                    carrying = MinecraftSaveScan.shelvedWarningsFor(mon.tag());
                } catch (Throwable unreadable) {
                    carrying = List.of();
                }
                String origin = null;
                try {
                    origin = RomOriginMemory.describe(mon.tag());
                } catch (Throwable ignored) {
                }
                out.add(new LeftEntry(foreignBox, mon.slotNumber(), mon.tag(),
                        mon.label(),
                        mon.transferable() ? null : String.join("; ", mon.blockers()),
                        origin, carrying, mon));
            }
        }
        return out;
    }

    /** Build the widgets for the left-hand column's current source. */
    private void rebuildLeftWidgets() {
        // Both arrays are cleared before anything else, so an early return leaves an empty column
        // and no stale entries.
        Arrays.fill(leftWidgetsBySlot, null);
        Arrays.fill(leftEntriesBySlot, null);

        // The ROM source gets no model widgets here.
        if (leftSource() == LeftSource.ROM || minecraft == null || minecraft.level == null) {
            return;
        }

        for (LeftEntry entry : leftEntries()) {
            // An entry whose slot falls outside 0-29 is dropped, not placed.
            if (entry.slot() < 0 || entry.slot() >= leftEntriesBySlot.length) continue;
            leftEntriesBySlot[entry.slot()] = entry;

            // For example, slot 7 is column 1, row 1, drawn at grid origin + (20, 20).
            int x = leftGridX + (entry.slot() % COLS) * STRIDE;
            int y = leftGridY + (entry.slot() / COLS) * STRIDE;
            try {
                // Loading works on a copy, so the tag held by the entry is not changed by loading
                // it.
                Pokemon shown = SafePokemonLoad.load(minecraft.level.registryAccess(), entry.tag().copy());
                // The model is inset 2 px on each side, giving a 14×14 area inside the 18 px slot.
                leftWidgetsBySlot[entry.slot()] = ModelWidgets.create(
                        x + 2, y + 2, SLOT_SIZE - 4, SLOT_SIZE - 4,
                        shown.asRenderablePokemon(), 0.7F, 35.0F, 0.0);
            } catch (Throwable ignored) {
                // A single unreadable entry must not take the whole column with it.
            }
        }
    }

    /** Compute a signature of the Pokémon in the selected destination box. */
    private int currentPcBoxSignature() {
        PCStore pc = clientPc();
        if (pc == null) {
            // Without a PC the signature is a constant 0, so no rebuild is triggered until a PC
            // appears.
            return 0;
        }
        // The box index is part of the seed, so switching between two empty boxes still changes
        // the signature. Equal signatures are treated as no change.
        int hash = 17 + destinationBoxIndex;
        for (int slot = 0; slot < 30; slot++) {
            Pokemon pokemon = pc.get(new PCPosition(destinationBoxIndex, slot));
            hash = hash * 31 + (pokemon == null ? 0 : pokemon.getUuid().hashCode());
        }
        return hash;
    }

}
