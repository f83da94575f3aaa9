/*
 * Moves Pokémon between a left-hand source and the player's Cobblemon PC box on the right, inside
 * a 360 by 183 container screen. The left source is the game save loaded into RomTransferMenu, the
 * Cobblemon Chest folder, or another world's save found by MinecraftSaveScan; leftSource() picks
 * one from the showingChest, showingMinecraftSaves and openedForeignSave flags, and inOverlay()
 * decides when a list or prompt replaces both grids. Picking a file starts a background scan that
 * narrows the save to candidate games and then sends a LoadRomSourcePayload, or shows a game
 * picker when several fit. ROM transfers and returns go out as encoded menu button ids, Chest
 * moves as Chest payloads or direct folder calls, and save moves through ClientSaveBridge. State
 * changes are followed by rebuildLeftWidgets, rebuildRightWidgets or rebuildStepWidgets, which
 * rebuild widgets from the fields, while containerTick rebuilds the PC side when the box's
 * contents change.
 */
package evdedex.anon.evdedex.romtransfer.client;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import evdedex.anon.evdedex.romtransfer.BdspSaveReader;
import evdedex.anon.evdedex.romtransfer.CapturedForms;
import evdedex.anon.evdedex.romtransfer.ChestResultPayload;
import evdedex.anon.evdedex.romtransfer.ChestTransferPayload;
import evdedex.anon.evdedex.romtransfer.CobblemonChest;
import evdedex.anon.evdedex.romtransfer.ExpansionBridge;
import evdedex.anon.evdedex.romtransfer.GaiaTables;
import evdedex.anon.evdedex.romtransfer.GameCubeBridge;
import evdedex.anon.evdedex.romtransfer.Gen1Gen2ToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.Gen2SaveReader;
import evdedex.anon.evdedex.romtransfer.Gen3SpeciesNameTable;
import evdedex.anon.evdedex.romtransfer.Gen4FormResolver;
import evdedex.anon.evdedex.romtransfer.Gen4StorageWriter;
import evdedex.anon.evdedex.romtransfer.Gen5StorageWriter;
import evdedex.anon.evdedex.romtransfer.Gen6StorageWriter;
import evdedex.anon.evdedex.romtransfer.Gen7StorageWriter;
import evdedex.anon.evdedex.romtransfer.HackOrigin;
import evdedex.anon.evdedex.romtransfer.HomeReturn;
import evdedex.anon.evdedex.romtransfer.LegacyRecordBridge;
import evdedex.anon.evdedex.romtransfer.LegacyTransferService;
import evdedex.anon.evdedex.romtransfer.LegacyVersionDetector;
import evdedex.anon.evdedex.romtransfer.LegendsArceusSaveReader;
import evdedex.anon.evdedex.romtransfer.LegendsZASaveReader;
import evdedex.anon.evdedex.romtransfer.LetsGoSaveReader;
import evdedex.anon.evdedex.romtransfer.LetsGoSaveWriter;
import evdedex.anon.evdedex.romtransfer.MinecraftSaveScan;
import evdedex.anon.evdedex.romtransfer.PmdBridge;
import evdedex.anon.evdedex.romtransfer.PmdToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.PokemonShelf;
import evdedex.anon.evdedex.romtransfer.RadicalRedSaveReader;
import evdedex.anon.evdedex.romtransfer.ReturnArchive;
import evdedex.anon.evdedex.romtransfer.RomBallIdTable;
import evdedex.anon.evdedex.romtransfer.RomIconPaths;
import evdedex.anon.evdedex.romtransfer.RomImports;
import evdedex.anon.evdedex.romtransfer.RomOriginData;
import evdedex.anon.evdedex.romtransfer.RomOriginMemory;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomReturnService;
import evdedex.anon.evdedex.romtransfer.RomSpeciesResolver;
import evdedex.anon.evdedex.romtransfer.RomToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.SafePokemonLoad;
import evdedex.anon.evdedex.romtransfer.ScarletVioletSaveReader;
import evdedex.anon.evdedex.romtransfer.SelectedBallPayload;
import evdedex.anon.evdedex.romtransfer.SwitchLooseFileReader;
import evdedex.anon.evdedex.romtransfer.SwitchReturn;
import evdedex.anon.evdedex.romtransfer.SwitchSaveDetector;
import evdedex.anon.evdedex.romtransfer.UnboundSaveReader;
import evdedex.anon.evdedex.romtransfer.UpwardReturn;
import evdedex.anon.evdedex.romtransfer.VanillaGen3SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen4Gen5SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen6SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen7SaveReader;
import evdedex.anon.evdedex.romtransfer.VanillaGen8SaveReader;
import evdedex.anon.evdedex.romtransfer.VcReturn;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsRecordBridge;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsSaveReader;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsToPokemonConverter;
import evdedex.anon.evdedex.romtransfer.pcsync.RomPcSync;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import remoteoutput.client.ClientRomBridge;
import remoteoutput.network.LoadRomSourcePayload;

/**
 * The ROM transfer screen behind the "ROM Machine" block.
 *
 * Transfer screen with a 6 by 5 source grid on the left and the Cobblemon PC box on the right.
 * Every slot is 18 px, placed on a 20 px pitch. The left source is a ROM save, the Cobblemon Chest
 * or another Minecraft save.
 * Click a Pokemon in the left grid to hold it, then click a slot in the right box to send it.
 */
public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * An 18 px slot plus a 2 px gap gives a 20 px stride, so slot n of a grid sits at ((n % 6) *
     * 20, (n / 6) * 20) from the grid origin; many drawing and hit-test methods below use the
     * literals 18, 20, 118 and 98 that these constants work out to, so changing a constant alone
     * does not move everything.
     */
    private static final int SLOT_SIZE = 18, SLOT_GAP = 2, STRIDE = SLOT_SIZE + SLOT_GAP;
    private static final int COLS = 6, ROWS = 5;
    /**
     * GRID_W = 6 * 20 - 2 = 118: the gap after the last column is dropped, so the grid ends on a
     * slot edge.
     */
    private static final int GRID_W = COLS * STRIDE - SLOT_GAP;
    /**
     * GRID_H = 5 * 20 - 2 = 98 by the same rule for the five rows.
     */
    private static final int GRID_H = ROWS * STRIDE - SLOT_GAP;
    /**
     * Inset of both grids from the panel's sides; init puts the left grid this far in from leftPos
     * and the right grid this far in from the right edge.
     */
    private static final int GRID_PAD = 6;
    /**
     * Size of the small Games button drawn in the title bar's right-hand corner, two pixels in
     * from the edge.
     */
    private static final int COMPAT_BUTTON_W = 46, COMPAT_BUTTON_H = 12;

    /**
     * Vertical space between the top of the content region and both grids; the box arrows and the
     * clickable box title sit in it.
     */
    private static final int MIDDLE_GAP = 20;

    /**
     * TITLE_H, HEADER_H and STATUS_H stack down from topPos; init adds them up to place the header
     * buttons, the status line and the content region.
     */
    private static final int TITLE_H = 13;
    private static final int HEADER_H = 24;
    private static final int STATUS_H = 14;
    private static final int LIST_COLS = 3;
    /**
     * Works out to 3 * 2 = 6, the same six rows per page that the file and save lists lay out with
     * literal sixes.
     */
    private static final int FILES_PER_PAGE = LIST_COLS * 2;
    /**
     * Lifetime of messages set through setTransientMessage and the click handlers; containerTick's
     * rejection feedback uses its own five-second lifetime instead.
     */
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
     * Index into currentSourceBox()'s list (not a grid slot) of the game-save Pokémon picked up
     * for transfer, or -1; render draws it at the cursor and leaves it out of the grid, and every
     * box change resets it.
     */
    private int heldSourceSlotIndex = -1;

    /** Destination PC slot picked up to be returned to the game box, or -1. */
    private int heldReturnSlotIndex = -1;

    /**
     * Zero-based box indices; the transfer button id carries the source box as is, while the
     * return id carries it plus one, together with a one-based slot.
     */
    private int sourceBoxIndex;
    private int destinationBoxIndex;
    /**
     * Model widgets of the occupied PC slots in list order; ROM-mode render walks this list, while
     * the side-grid renderer uses rightWidgetsBySlot so it can skip the held slot.
     */
    private final List<ModelWidget> rightWidgets = new ArrayList<>();

    /**
     * Right-hand (your-PC) widget by slot.
     * Indexed by PC slot 0 to 29 of the six-by-five box grid; null where the slot is empty or no
     * widget was made.
     * Indexed by grid slot 0 to 29, counted row by row across six columns.
     */
    private final ModelWidget[] rightWidgetsBySlot = new ModelWidget[30];
    /** PC slots (box {@code destinationBoxIndex}) that hold a return-compatible Pokemon, for
     *  the return-to-game-box overlay.
     */
    private final boolean[] returnCompatibleSlots = new boolean[30];

    /**
     * Top-left corners of the two grids, set in init from leftPos and topPos; every hit test and
     * widget position derives from them, which is why init sets them before building any widget.
     */
    private int leftGridX, leftGridY, rightGridX, rightGridY;
    // contentY: top of the content region.
    private int headerY, statusY, contentY;

    /**
     * Game the menu carried when this screen was built; the ROM-mode status line and left grid
     * title read it, and it is assigned only in the constructor.
     */
    private RomPokemonRecord.SourceGame pendingGame;

    // Left-pane view state.
    /** Folder-listing view: click a file to load it. */
    private boolean showingFileList = false;

    /** Ambiguity view: the same save is more than one game. */
    private boolean showingCandidateList = false;

    /** Compatible-games window: overlays the transfer UI. */
    private boolean showingCompatibleGames = false;

    /** First visible row of the compatible-games list, scrolled by mouse wheel. */
    private int compatScrollOffset = 0;

    /** The "Minecraft Saves" view: the worlds on this installation, and the contents of one of them. */
    private boolean showingMinecraftSaves = false;

    /**
     * Result of the last scan of the saves folder, in the order the scan returned it; the list
     * view pages through it six at a time.
     */
    private List<MinecraftSaveScan.ForeignSave> foreignSaves = List.of();

    /**
     * The foreign save open for transfer, or null at the list. Non-null means the left-hand column
     * is that save's contents.
     */
    private MinecraftSaveScan.ForeignSave openedForeignSave = null;

    /**
     * First row of the saves list page; it steps by six and wraps to zero after the last page.
     */
    private int foreignScrollOffset = 0;

    /** Left-hand column mode: where the left grid is being drawn from. */
    private enum LeftSource { ROM, CHEST, SAVE }

    /** Whether the Cobblemon Chest is the left-hand source. */
    private boolean showingChest = false;

    /** Everything in the Cobblemon Chest. */
    private List<CobblemonChest.Stored> chestContents = List.of();

    /** Files the Chest found unreadable. */
    private List<CobblemonChest.Damaged> chestDamaged = List.of();

    /** Which Chest box is on the left side. */
    private int chestBox = 0;

    /** Last Chest box viewed; used as the starting box when the Chest is opened again. */
    private static int rememberedChestBox = 0;

    /** Box currently shown for the opened foreign save. */
    private int foreignBox = 0;

    /**
     * Two-click move handling, parallel to heldSourceSlotIndex.
     * {box, slot} of the held left-side Pokémon; null when nothing is held.
     */
    private int[] heldLeft = null;
    /**
     * PC slot picked up in Chest or save mode, or -1; sideGridClick sets it only while heldLeft is
     * null and sets heldLeft only while this is -1, so at most one of the two is held.
     */
    private int heldRight = -1;

    /** Left-hand Pokémon display, one entry per occupied slot. */
    private final ModelWidget[] leftWidgetsBySlot = new ModelWidget[30];
    /**
     * Entry behind each left grid slot, filled by rebuildLeftWidgets even when the model could not
     * be built, so clicks and tooltips still work and drawInitials stands in for the model.
     */
    private final LeftEntry[] leftEntriesBySlot = new LeftEntry[30];

    /** Which box picker is open: 0 = none, 1 = left grid, 2 = right grid. */
    private int boxPicker = 0;

    /** First row visible while the picker is open. */
    private int boxPickerScroll = 0;
    /**
     * Row height in pixels of the box picker; nine rows of 11 px give the 99 px track that its
     * scrollbar drawing and click mapping use.
     */
    private static final int PICKER_ROW_H = 11;

    /**
     * Signature of the Pokémon in the selected destination box. {@link #containerTick()}
     * recomputes it and only rebuilds the right-hand widgets when it changes.
     */
    private int pcSignature = 0;

    /**
     * Tick counter so the PC signature is recomputed only on every fifth container tick rather
     * than every tick.
     */
    private int pcSignatureTick = 0;

    /** Tick countdowns until the open foreign save is rescanned, twice. -1 = idle. */
    private int foreignRescanIn = -1;

    /** A second deferred re-scan behind the first - see rescanOpenedSave(). */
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

    /**
     * Files to display in the list.
     * Files listed from the shared ROM imports folder.
     */
    private List<File> folderFiles = List.of();

    /** Scroll offset for the file list. */
    private int fileScrollOffset = 0;

    /** Games offered by an ambiguous save. */
    private List<RomPokemonRecord.SourceGame> candidateGames = List.of();

    /**
     * Displayed between steps.
     * Status line shown in the left pane. Null means no status.
     * Declared volatile so a write from another thread is seen by the render thread.
     */
    private volatile String statusMessage = null;

    /**
     * A transient one-shot message (e.g. a return that was not accepted); null when none.
     * Short-lived message, shown until {@link #transientMessageExpireAtMs}.
     */
    private String transientMessage = null;
    /**
     * Wall-clock expiry in milliseconds; each render compares the current time against it, so an
     * expired message simply stops being drawn without any tick work.
     */
    private long transientMessageExpireAtMs = 0L;

    /** Last handled return-feedback value, so a fresh rejection is shown once and not on every tick. */
    private int lastReturnFeedback = 0;

    /** The save waiting for the player's game pick, and the ROM found for it. */
    private File pendingSaveFile;

    /**
     * ROM chosen alongside pendingSaveFile by the scan; confirmCandidate falls back to the save
     * itself when this is null.
     */
    private File pendingRomFile;

    /**
     * Shortest shared name prefix, in characters, that lets siblingWithExtension pair a file with
     * a differently named sibling; an exact same-named sibling needs no overlap.
     */
    private static final int MIN_ROM_NAME_OVERLAP = 10;

    /**
     * Only copies state; layout waits for init, because leftPos and topPos are not known until the
     * superclass has centred the panel.
     */
    public RomTransferScreen(
            RomTransferMenu menu,
            Inventory playerInventory,
            Component title
    ) {
        super(menu, playerInventory, title);
        pendingGame = menu.sourceGame;
        // The remembered indices are clamped at zero but not against the box counts here; the
        // box-change methods clamp against the counts when they next run.
        sourceBoxIndex = java.lang.Math.max(0, rememberedSourceBoxIndex);
        destinationBoxIndex = java.lang.Math.max(0, rememberedDestinationBoxIndex);
        // Set before init so the superclass centres a 360 by 183 panel; every layout position in
        // init and below is measured from that panel.
        this.imageWidth = 360;
        this.imageHeight = 183;
    }

    // ---- Seeing Pokémon move ------------------------------------------------------------------

    @Override
    protected void containerTick() {
        // Runs every client tick: it polls the selected PC box for changes, fires the delayed
        // rescans of an open foreign save, and turns new return feedback from the menu into a
        // message.
        super.containerTick();

        // Destination boxes and Pokémon can change while this screen is open. Re-acquire only after
        // an actual change rather than rebuilding every tick.
        if (++pcSignatureTick >= 5) {
            pcSignatureTick = 0;
            // Comparing signatures means a PC change made elsewhere, such as a transfer the server
            // finished, shows within five ticks without rebuilding widgets on quiet ticks.
            int signature = currentPcBoxSignature();
            if (signature != pcSignature) {
                pcSignature = signature;
                rebuildRightWidgets();
            }
        }

        // Delayed rescans of the open foreign save. Idle otherwise.
        if (foreignRescanIn >= 0 && foreignRescanIn-- == 0) {
            // The post-decrement means a countdown set to 10 fires on the eleventh tick and leaves
            // the field at -1, idle; the >= 0 test stops it going lower.
            rescanOpenedSave();
        }
        // The second countdown runs on its own, so the two rescans land separately after a request
        // and give the written result two chances to show up.
        if (foreignRescanAgainIn >= 0 && foreignRescanAgainIn-- == 0) {
            rescanOpenedSave();
        }

        // Rejection feedback arrives from the menu; its low byte is the result ordinal plus one.
        int feedback = ((RomTransferMenu) menu).getReturnFeedback();
        // Zero means no feedback, and an unchanged value was already handled, so each distinct
        // value produces a single message instead of one every tick.
        if (feedback == 0 || feedback == lastReturnFeedback) {
            return;
        }
        lastReturnFeedback = feedback;
        // Only the low byte is decoded: a feedback of 0x0103 gives 3 - 1 = 2, the third Result
        // constant; a low byte of 0 gives -1 and, like anything past the last constant, is ignored
        // below.
        int resultIndex = (feedback & 0x00ff) - 1;
        RomReturnService.Result[] results = RomReturnService.Result.values();
        if (resultIndex < 0 || resultIndex >= results.length) {
            return;
        }
        transientMessage = "This Pokémon cannot be returned: "
                + RomTransferMenu.returnFailureMessage(results[resultIndex]);
        // Rejections stay up for five seconds, two more than the usual transient message.
        transientMessageExpireAtMs = System.currentTimeMillis() + 5000L;
    }

    @Override
    protected void init() {
        super.init();
        headerY = topPos + TITLE_H + 4;
        statusY = topPos + TITLE_H + HEADER_H + 2;
        contentY = topPos + TITLE_H + HEADER_H + STATUS_H;

        // Three columns: source left, destination right, and a gap between them.
        leftGridX = leftPos + GRID_PAD;
        // The right grid is right-aligned: leftPos + 360 - 6 - 118 = leftPos + 236; both grids
        // start 20 px into the content region, at topPos + 71, and end at topPos + 169, inside the
        // 183 px panel.
        rightGridX = leftPos + imageWidth - GRID_PAD - GRID_W;
        leftGridY = contentY + MIDDLE_GAP;
        rightGridY = contentY + MIDDLE_GAP;
        // The PC widgets are built first so returnCompatibleSlots is filled before anything
        // renders; rebuildStepWidgets clears every button before adding its own, so later calls do
        // not duplicate them.
        try {
            rebuildRightWidgets();
            rebuildLeftWidgets();
            rebuildStepWidgets();
            // Check that the first loaded source record has a menu sprite.
            RomPokemonRecord firstVisible = ((RomTransferMenu) menu).sourceBoxes.stream()
                    .flatMap(Collection::stream)
                    .findFirst()
                    .orElse(null);
            // Only the first record across all boxes is checked, once per open; a missing icon
            // there sets a status message, which the ROM status line then shows in place of the
            // loaded-game line.
            if (firstVisible != null && iconFor(firstVisible) == null) {
                statusMessage = "Menu sprite unavailable for this species.";
            }
        } catch (RuntimeException | LinkageError failed) {
            // Report a failed widget build instead of letting init throw.
            LOGGER.error("[transfershit] the ROM Machine screen could not finish opening", failed);
            // LinkageError is caught too, so a class that fails to load while building widgets
            // leaves a logged error and a status message on a partly built screen instead of an
            // exception out of init.
            statusMessage = "Part of the ROM Machine could not be shown: " + failed;
        }
    }

    // Overlay sub-views take over the transfer UI and must not render alongside it.
    // A missing chest folder is the same kind of thing - a sub-view, not a redirect.
    private boolean inOverlay() {
        // True for every view that replaces the grids; renderBg then draws no grids and the mouse
        // handlers skip all slot logic, so an open list cannot receive grid clicks meant for what
        // lies behind it.
        return showingFileList
                || showingCandidateList
                || showingCompatibleGames
                || (showingMinecraftSaves && openedForeignSave == null)
                || (showingChest && !CobblemonChest.exists());
    }

    // ---- Left column ---------------------------------------------------------------------------

    private LeftSource leftSource() {
        // The Chest is checked first; a Chest flag with no folder falls through to ROM here while
        // inOverlay shows the create prompt, and a saves view with no save opened also reads as
        // ROM because the list itself is an overlay.
        if (showingChest && CobblemonChest.exists()) {
            return LeftSource.CHEST;
        }
        if (showingMinecraftSaves && openedForeignSave != null) {
            return LeftSource.SAVE;
        }
        return LeftSource.ROM;
    }

    /**
     * Lays out the buttons for the current step: an overlay's own buttons, or the three source
     * buttons, the source's middle column and the box navigation.
     */
    private void rebuildStepWidgets() {
        // clearWidgets drops every button first, so each branch lays out only its own; the first
        // matching flag wins, so if two view flags were set together only one view's buttons
        // appear.
        clearWidgets();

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

        // The three header buttons share the width less four 6 px pads: (360 - 24) / 3 = 112 px
        // each, placed at leftPos + 6, + 124 and + 242.
        int thirdW = (imageWidth - GRID_PAD * 4) / 3;
        LeftSource source = leftSource();

        // Three equal-width peers at the top: where the left-hand column draws its Pokémon from.
        addRenderableWidget(Button.builder(Component.literal("Load Game..."), b -> {
            // Load Game leaves Chest and saves mode first, dropping any hold, so the file list
            // opens with the ROM source in charge of the left grid.
            leaveChestAndSaves();
            beginLoad();
        }).tooltip(Tooltip.create(Component.literal("Open a ROM save from the imports folder.")))
                .bounds(leftPos + GRID_PAD, headerY, thirdW, HEADER_H - 8).build());
        addRenderableWidget(Button.builder(Component.literal("Minecraft Saves"), b -> {
            // Only the Chest flag is cleared here; beginLoadMinecraftSaves resets the opened save,
            // scroll offset and mode itself.
            showingChest = false;
            beginLoadMinecraftSaves();
        }).tooltip(Tooltip.create(Component.literal(
                "Move Pokémon to and from the other worlds on this installation.")))
                .bounds(leftPos + GRID_PAD * 2 + thirdW, headerY, thirdW, HEADER_H - 8).build());
        addRenderableWidget(Button.builder(Component.literal("Cobblemon Chest"), b -> {
            // Both save-mode fields are cleared before beginChest so leftSource() and inOverlay()
            // stop treating the saves view as active.
            showingMinecraftSaves = false;
            openedForeignSave = null;
            beginChest();
        }).tooltip(Tooltip.create(Component.literal(
                "Storage outside this installation. Survives removing the mod, the pack, or the instance.")))
                .bounds(leftPos + GRID_PAD * 3 + thirdW * 2, headerY, thirdW, HEADER_H - 8).build());

        // The compatible-games window is a fact about the ROM machine, so it is only offered for ROMs.
        if (source == LeftSource.ROM) {
            // In ROM mode the middle column stays empty and the Games button sits in the title
            // bar; the other sources get layoutMiddleColumn's buttons instead and no Games button.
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
        // The arrows sit at the grid's x and at x + 100 (5 * 20), leaving the band from x + 20 to
        // x + 98 for the clickable box title that opens the picker.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> changeLeftBox(-1))
                .bounds(leftGridX, navY, 18, 14).build());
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
        // The box picker is closed too, since a picker opened for the Chest or a save would list
        // that source's boxes; rebuildLeftWidgets then empties the left arrays because the source
        // is now ROM.
        showingChest = false;
        showingMinecraftSaves = false;
        openedForeignSave = null;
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
        // The middle column is the strip between the grids: x = leftPos + 6 + 118 + 8 = leftPos +
        // 132 and width (leftPos + 236 - 8) - x = 96 px, starting two rows (40 px) down the left
        // grid.
        int x = leftGridX + GRID_W + GRID_PAD + 2;
        int w = rightGridX - 8 - x;
        int y = leftGridY + 2 * STRIDE;

        // Restore is offered only while the last Chest scan reported damaged files; each button
        // pushes y down 20 px so the buttons stack without overlapping.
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
                    // Any exception from the platform opener becomes a transient message; the
                    // tooltip shows the Chest path so the folder can also be found by hand.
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
            // Returning to the world list keeps showingMinecraftSaves set but clears the opened
            // save, which makes inOverlay true and the list show; holds are dropped because they
            // name slots of the closed save.
            addRenderableWidget(Button.builder(Component.literal("Other worlds"), b -> {
                openedForeignSave = null;
                heldLeft = null;
                heldRight = -1;
                foreignScrollOffset = 0;
                rebuildLeftWidgets();
                rebuildStepWidgets();
            }).bounds(x, y, w, 16).build());
            y += 20;
        }

        // Back leaves both Chest and saves mode, returning the left column to the loaded game
        // save, and relays the buttons for it.
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
            leaveChestAndSaves();
            rebuildStepWidgets();
        }).tooltip(Tooltip.create(Component.literal("Back to the game save.")))
                .bounds(x, y, w, 16).build());
    }

    // ---- State ---------------------------------------------------------------------------------

    private List<RomPokemonRecord> currentSourceBox() {
        // A box index outside the menu's list yields an empty box instead of an exception, so
        // rendering and hit tests work before a save is loaded.
        List<List<RomPokemonRecord>> boxes = ((RomTransferMenu) menu).sourceBoxes;
        return this.sourceBoxIndex >= 0 && this.sourceBoxIndex < boxes.size()
                ? boxes.get(this.sourceBoxIndex)
                : List.of();
    }

    private int sourceBoxCount() {
        // Without a source game there is a single (empty) box.
        if (((RomTransferMenu) menu).sourceGame == null) {
            // At least one box is always reported, so Math.floorMod in changeSourceBox and
            // changeLeftBox never divides by zero when nothing is loaded.
            return 1;
        }
        // The same floor of one covers a loaded save whose box list is empty.
        return java.lang.Math.max(1, ((RomTransferMenu) menu).sourceBoxes.size());
    }

    private int destinationBoxCount() {
        // With no PC available the count is 1, so wrap-around still works and box 0 is the only
        // choice.
        PCStore pc = clientPc();
        return pc == null ? 1 : java.lang.Math.max(1, pc.getBoxes().size());
    }

    private void changeSourceBox(int amount) {
        // The held pick is dropped because its list index belongs to the old box; the wrap works
        // both ways, e.g. with 12 boxes, box 0 and amount -1 gives floorMod(-1, 12) = 11.
        this.heldSourceSlotIndex = -1;
        this.sourceBoxIndex = Math.floorMod(this.sourceBoxIndex + amount, sourceBoxCount());
        rememberedSourceBoxIndex = this.sourceBoxIndex;
    }

    private void changeDestinationBox(int amount) {
        // Wraps like the source box, then setDestinationBox clamps, records and rebuilds.
        setDestinationBox(Math.floorMod(this.destinationBoxIndex + amount, destinationBoxCount()));
    }

    private void setDestinationBox(int box) {
        // Every hold is cleared because each one names a slot in the box being left; the clamp
        // keeps the index in 0..count - 1, so a box number past the end lands on the last box.
        this.heldSourceSlotIndex = -1;
        this.heldReturnSlotIndex = -1;
        this.heldRight = -1;
        this.destinationBoxIndex = java.lang.Math.max(0, java.lang.Math.min(box, destinationBoxCount() - 1));
        rememberedDestinationBoxIndex = this.destinationBoxIndex;
        rebuildRightWidgets();
    }

    /**
     * The first box index of the left-hand column. An opened save with a party shows it as box -1,
     * before box 0.
     */
    private int leftBoxFirst() {
        // A save's party is shown as an extra box before box 0, so a save's box indices run from
        // -1 to boxCount - 1; the Chest and ROM sources always start at 0.
        return leftSource() == LeftSource.SAVE && openedSaveHasParty() ? -1 : 0;
    }

    private int leftBoxCount() {
        return switch (leftSource()) {
            case ROM -> sourceBoxCount();
            // The Chest always offers 300 boxes of 30, the 9000 places its status line counts
            // against.
            case CHEST -> 300;
            // SAVE is only returned by leftSource() while openedForeignSave is non-null, which
            // this dereference relies on; the party adds one box.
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
        // Clamps into first..first + count - 1: for a save with a party and three boxes that is
        // -1..2, so an out-of-range request shows the nearest end instead of failing.
        int first = leftBoxFirst();
        int clamped = java.lang.Math.max(first, java.lang.Math.min(box, first + leftBoxCount() - 1));
        heldSourceSlotIndex = -1;
        heldReturnSlotIndex = -1;
        heldLeft = null;
        // The ROM and Chest indices are also remembered statically for the next open; a save's box
        // is not, since openForeignSave always starts at box 0.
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
        // Offsets against the first index before wrapping: with a party (first -1) and count 4,
        // stepping back from the party gives -1 + floorMod(-1 + 1 - 1, 4) = 2, the last box.
        setLeftBox(first + Math.floorMod(currentLeftBox() - first + amount, count));
    }

    private String leftBoxName(int box) {
        // Box -1 is named Party only for a save; every other box shows its one-based number, so
        // box 0 reads "Box 1".
        return leftSource() == LeftSource.SAVE && box < 0 ? "Party" : "Box " + (box + 1);
    }

    /** How full a left-hand box is. */
    private int leftBoxFill(int box) {
        return switch (leftSource()) {
            // ROM fill is the number of records the menu holds for that box, not the highest slot
            // used.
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
                    // Party members count only toward box -1 and never toward a box, even when
                    // their box number matches.
                    if (box < 0 ? mon.party() : (!mon.party() && mon.boxNumber() == box)) n++;
                }
                yield n;
            }
        };
    }

    /** How many Pokémon one left-hand box can hold - the party is six, the boxes thirty. */
    private int leftBoxCapacity(int box) {
        // Six only for a save's party row; the picker colours the counter differently once the
        // fill reaches this capacity.
        return leftSource() == LeftSource.SAVE && box < 0 ? 6 : 30;
    }

    private boolean openedSaveHasParty() {
        // Any party member in the scan makes the party row exist; a save with only boxed Pokémon
        // keeps box 0 as its first box.
        if (openedForeignSave == null) return false;
        for (MinecraftSaveScan.ForeignPokemon mon : openedForeignSave.pokemon()) {
            if (mon.party()) return true;
        }
        return false;
    }

    /** The destination box's name, or "Box N" when it has none. */
    private String rightBoxName(int box) {
        PCStore pc = clientPc();
        // A blank name, or any failure reading the box, falls back to the numbered label.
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
        // Counts occupied slots by probing all 30 positions of the box; a null at a position
        // counts as empty.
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
        // The ROM source adds nothing here because its grid is drawn straight from the menu's
        // records in render.
        List<LeftEntry> out = new ArrayList<>();
        LeftSource source = leftSource();

        if (source == LeftSource.CHEST) {
            for (CobblemonChest.Stored stored : chestContents) {
                // Entries of other boxes and entries with no tag are skipped, so they neither draw
                // nor take a click; a failure describing the shelf just leaves the carrying list
                // empty.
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
                // The same party/box test as leftBoxFill: at box -1 only party members show,
                // otherwise boxed Pokémon with a matching box number.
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
                // A non-transferable save entry carries its blockers joined with "; " as its
                // blocker text, which the tooltip shows and the pick-up refusal repeats.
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
        // Both arrays are cleared first, so switching to the ROM source, or having no level yet,
        // leaves an empty left grid rather than stale entries.
        Arrays.fill(leftWidgetsBySlot, null);
        Arrays.fill(leftEntriesBySlot, null);

        // The ROM source gets no model widgets here.
        if (leftSource() == LeftSource.ROM || minecraft == null || minecraft.level == null) {
            return;
        }

        for (LeftEntry entry : leftEntries()) {
            // Slots outside 0..29 are dropped; a later entry with the same slot replaces an
            // earlier one.
            if (entry.slot() < 0 || entry.slot() >= leftEntriesBySlot.length) continue;
            leftEntriesBySlot[entry.slot()] = entry;

            int x = leftGridX + (entry.slot() % COLS) * STRIDE;
            int y = leftGridY + (entry.slot() / COLS) * STRIDE;
            try {
                // The tag is copied before loading, so the load cannot change the entry's tag; any
                // failure leaves the slot without a model, and render falls back to drawInitials
                // for it.
                Pokemon shown = SafePokemonLoad.load(minecraft.level.registryAccess(), entry.tag().copy());
                // The model is inset 2 px into the 18 px slot at 14 px square, the size
                // rebuildRightWidgets also uses on the PC side.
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
        // With no PC the signature is 0; otherwise it folds the box index and each slot's UUID
        // hash into one int.
        PCStore pc = clientPc();
        if (pc == null) {
            return 0;
        }
        // Starting from the box index and multiplying by 31 per slot makes the value depend on
        // order, so a move, addition or removal almost always changes it; overflow just wraps,
        // which leaves it usable as a change key.
        int hash = 17 + destinationBoxIndex;
        for (int slot = 0; slot < 30; slot++) {
            Pokemon pokemon = pc.get(new PCPosition(destinationBoxIndex, slot));
            hash = hash * 31 + (pokemon == null ? 0 : pokemon.getUuid().hashCode());
        }
        return hash;
    }

    private boolean foreignPushMode = false;

    private void beginLoadMinecraftSaves() {
        try {
            // Scans the installation's saves folder, passing the current world's folder name and
            // the player's UUID, or null with no player.
            Path saves = Minecraft.getInstance().gameDirectory.toPath().resolve("saves");
            String current = currentWorldFolderName();
            foreignSaves = MinecraftSaveScan.scan(saves, current,
                    Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID());
            // Opening the list starts at the top with no save open, which makes inOverlay true and
            // shows the list view.
            openedForeignSave = null;
            foreignScrollOffset = 0;
            foreignPushMode = false;
            showingMinecraftSaves = true;
            // Pick up cross-save transfers that are still pending.
            ClientSaveBridge.resumePending();
            // The status is cleared when saves exist, so an older message from another view does
            // not linger over the list.
            statusMessage = foreignSaves.isEmpty()
                    ? "No other Minecraft saves found in " + saves : null;
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not scan Minecraft saves", e);
            statusMessage = "Could not read the saves folder: " + e.getMessage();
        }
        // Buttons are rebuilt on both paths, so a failed scan still replaces the previous view's
        // buttons.
        rebuildStepWidgets();
    }

    /** Folder name of the world this client is playing, or null when there is no server. */
    private String currentWorldFolderName() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // The parent of the world's root path is taken as the world folder, and its file name is
        // what the scan uses to leave the current world out of the list.
        return server == null ? null : server.getWorldPath(LevelResource.ROOT).getParent().getFileName().toString();
    }

    /** Shows {@code message} for a few seconds. */
    private void setTransientMessage(String message) {
        transientMessage = message;
        transientMessageExpireAtMs = System.currentTimeMillis() + TRANSIENT_MESSAGE_DURATION_MS;
    }

    /** Every Pokemon in this player's client-side PC. */
    private List<Pokemon> ownPcPokemon() {
        // Iterates the PCStore directly and skips null entries; an absent PC gives an empty list.
        List<Pokemon> out = new ArrayList<>();
        PCStore pc = clientPc();
        if (pc == null) {
            return out;
        }
        for (Pokemon pokemon : pc) {
            if (pokemon != null) {
                out.add(pokemon);
            }
        }
        return out;
    }

    private void sendSaveTransfer(boolean pull, MinecraftSaveScan.ForeignPokemon mon,
            String ownPokemonUuid, int destBox, int destSlot) {
        // A pull reads from the Pokémon's own store file, a push writes into the opened save's PC
        // store file; if that file is missing there is nowhere to write, so nothing is sent.
        Path store = pull ? mon.storeFile() : openedForeignSave.pcStoreFile();
        if (store == null) {
            setTransientMessage("That save has no PC storage file to write into.");
            return;
        }
        try {
            // A pull takes the scanned record and the target PC box and slot; a push takes the
            // local Pokémon's UUID, the store file and the target box and slot in the other save.
            if (pull) {
                ClientSaveBridge.pull(mon, destBox, destSlot);
            } else {
                ClientSaveBridge.push(ownPokemonUuid, store, destBox, destSlot);
            }
        } catch (Throwable e) {
            LOGGER.error("[transfershit] could not request a cross-save transfer", e);
            setTransientMessage("Could not send that request: " + e.getMessage());
            return;
        }
        // Schedule two re-scans so the written result shows up.
        foreignRescanIn = 10;
        // Both countdowns are restarted by every request, so a quick second move pushes the
        // rescans back rather than stacking extra ones.
        foreignRescanAgainIn = 40;
    }

    /** Re-reads the saves and reopens the save that was open, keeping its box where possible. */
    void rescanOpenedSave() {
        // Does nothing once the saves view is closed, so a countdown that fires after leaving the
        // view has no effect.
        if (!showingMinecraftSaves) {
            return;
        }
        // The open save is remembered by world name rather than by object, because the rescan
        // builds fresh ForeignSave objects.
        String openWorld = openedForeignSave == null ? null : openedForeignSave.worldName();
        int wasBox = foreignBox;
        try {
            Path saves = Minecraft.getInstance().gameDirectory.toPath().resolve("saves");
            foreignSaves = MinecraftSaveScan.scan(saves, currentWorldFolderName(),
                    Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID());
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not re-scan Minecraft saves", e);
            // On a failed scan the current view and its data are left as they were.
            return;
        }
        // If the world has gone from the new scan, the save closes and the world list shows
        // instead.
        openedForeignSave = null;
        if (openWorld != null) {
            for (MinecraftSaveScan.ForeignSave save : foreignSaves) {
                if (save.worldName().equals(openWorld)) {
                    openedForeignSave = save;
                    break;
                }
            }
        }
        if (openedForeignSave != null) {
            int first = leftBoxFirst();
            // The old box is kept but clamped to the new range, e.g. box 4 of a save that now has
            // three boxes and no party becomes box 2.
            foreignBox = Math.max(first, Math.min(wasBox, first + leftBoxCount() - 1));
        }
        // Any held pick is dropped because the slots it named may now hold something else.
        heldLeft = null;
        rebuildLeftWidgets();
        rebuildStepWidgets();
    }

    private void beginChest() {
        // Rescans the whole Chest on every call; refreshChest reuses this after each move or
        // restore.
        try {
            CobblemonChest.Scan found = CobblemonChest.scan();
            chestContents = found.stored();
            chestDamaged = found.damaged();
            // The remembered box is applied only when the Chest is being opened, not on a refresh,
            // so moves inside the Chest keep the current box; 299 is the last of the 300 boxes.
            if (!showingChest) {
                chestBox = Math.max(0, Math.min(rememberedChestBox, 299));
            }
            showingChest = true;
            heldLeft = null;
            heldRight = -1;
            // A successful scan clears statusMessage, which is why callers that want to show a
            // result set it after refreshing.
            statusMessage = null;
        } catch (Exception e) {
            LOGGER.error("[chest] could not read the Chest", e);
            statusMessage = "Could not read the Chest: " + e.getMessage();
        }
        rebuildLeftWidgets();
        rebuildStepWidgets();
    }

    private void layoutChestCreatePrompt() {
        // The buttons sit below a 96 px reserve for the explanation text; each is half the panel
        // width less pads: (360 - 18) / 2 = 171 px.
        int afterListY = contentY + 6 + 96 + 4;
        int halfW = (imageWidth - 18) / 2;
        addRenderableWidget(Button.builder(Component.literal("Create the Chest"), b -> {
            // On success the Chest is scanned and shown at once; on failure the prompt stays up
            // with a message.
            if (CobblemonChest.create()) {
                beginChest();
            } else {
                setTransientMessage("Could not create that folder - see the game log.");
            }
        }).tooltip(Tooltip.create(Component.literal("Creates one folder at that path. Nothing else on your computer is touched.")))
                .bounds(leftPos + 6, afterListY, halfW, 16).build());
        addRenderableWidget(Button.builder(Component.literal("Not now"), b -> {
            // Not now only drops the Chest flag, which returns the left column to the ROM view.
            showingChest = false;
            rebuildLeftWidgets();
            rebuildStepWidgets();
        }).bounds(leftPos + 12 + halfW, afterListY, halfW, 16).build());
    }

    /** Contents of the Chest box currently shown. */
    private List<CobblemonChest.Stored> chestBoxContents() {
        // Filters the last scan rather than the folder, so it is as current as the last
        // beginChest.
        List<CobblemonChest.Stored> out = new ArrayList<>();
        for (CobblemonChest.Stored stored : chestContents) {
            if (stored.box() == chestBox) {
                out.add(stored);
            }
        }
        return out;
    }

    /** First empty slot of a 30-slot Chest box, or -1 when it is full. */
    private int firstFreeChestSlot(int box) {
        // Marks the slots used in the last scan and returns the lowest free one, e.g. slots 0, 1
        // and 3 taken gives 2; slot numbers outside 0..29 are ignored.
        boolean[] taken = new boolean[30];
        for (CobblemonChest.Stored stored : chestContents) {
            if (stored.box() == box && stored.slot() >= 0 && stored.slot() < taken.length) {
                taken[stored.slot()] = true;
            }
        }
        for (int slot = 0; slot < taken.length; slot++) {
            if (!taken[slot]) {
                return slot;
            }
        }
        return -1;
    }

    private void sendChest(ChestTransferPayload payload) {
        try {
            // Send failures are logged and shown instead of escaping into the mouse handler.
            PacketDistributor.sendToServer(payload);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not send the request", e);
            setTransientMessage("Could not send that request: " + e.getMessage());
        }
    }

    private void withdrawFromChest(int box, int slot, int pcBox, int pcSlot) {
        // Reads the slot again from the Chest rather than trusting the scan, so a file removed
        // since the last scan is caught and the view refreshed.
        CobblemonChest.Stored stored = CobblemonChest.at(box, slot);
        if (stored == null) {
            setTransientMessage("There is nothing there any more.");
            refreshChest();
            return;
        }
        // The blocker check runs before withdrawing, so a Pokémon this pack cannot hold stays in
        // the Chest.
        String blocker = chestBlockerFor(stored);
        if (blocker != null) {
            setTransientMessage("That Pok\u00e9mon can't come out here: " + blocker);
            return;
        }
        CompoundTag mon;
        try {
            // The withdraw call gives back the Pokémon's tag, or null when its species or form
            // does not exist here; only a non-null tag is offered to the server.
            mon = CobblemonChest.withdraw(box, slot, PokemonShelf.live(), null);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not read the Pokemon out of the Chest", e);
            setTransientMessage("Could not read that Pok\u00e9mon out of your Chest: " + e.getMessage());
            return;
        }
        if (mon == null) {
            setTransientMessage("That Pok\u00e9mon can't come out here - its species or form does not exist in this pack.");
            return;
        }
        try {
            // The offer carries the Chest box and slot alongside the tag and the target PC box and
            // slot.
            PacketDistributor.sendToServer(ChestResultPayload.offer(box, slot, mon, pcBox, pcSlot));
        } catch (Throwable e) {
            LOGGER.error("[chest] could not offer the Pokemon to the server", e);
            setTransientMessage("Could not send that request: " + e.getMessage());
        }
    }

    private void moveWithinChest(int fromBox, int fromSlot, int toBox, int toSlot) {
        CobblemonChest.Result moved;
        try {
            // The move runs directly against the Chest folder; every result, including success, is
            // followed by a rescan, while an exception returns before it.
            moved = CobblemonChest.moveWithin(fromBox, fromSlot, toBox, toSlot);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not move within the Chest", e);
            setTransientMessage("Could not move it: " + e.getMessage());
            return;
        }
        switch (moved) {
            case SUCCESS:
                break;
            case FULL:
                setTransientMessage("That slot is already taken.");
                break;
            case NOT_FOUND:
                setTransientMessage("There is nothing there any more.");
                break;
            default:
                setTransientMessage("Could not move it - see the game log.");
                break;
        }
        // The rescan redraws the Chest whatever the result, so the grid shows the folder's real
        // state after a move.
        refreshChest();
    }

    private void restoreDamagedChestFiles() {
        // Works from the list of the last scan; each damaged file is recovered on its own, so one
        // failure does not stop the rest.
        List<CobblemonChest.Damaged> damaged = chestDamaged;
        if (damaged.isEmpty()) {
            return;
        }
        int restored = 0;
        List<String> unrecoverable = new ArrayList<>();
        for (CobblemonChest.Damaged one : damaged) {
            CobblemonChest.Result result;
            try {
                result = CobblemonChest.recover(one);
            } catch (Throwable e) {
                LOGGER.error("[chest] could not recover {}", one.file(), e);
                // An exception counts as IO_ERROR, which the switch reports with the default
                // reason.
                result = CobblemonChest.Result.IO_ERROR;
            }
            if (result == CobblemonChest.Result.SUCCESS) {
                restored++;
                continue;
            }
            String reason;
            switch (result) {
                case FULL:
                    reason = "the Chest is full, so there is nowhere to put it";
                    break;
                case NOT_RECOVERABLE:
                    reason = "the Chest has no memory or backup of it";
                    break;
                case NOT_CREATED:
                    reason = "there is no Chest here";
                    break;
                default:
                    reason = "could not be written, see the game log";
                    break;
            }
            unrecoverable.add(one.label() + " - " + reason);
        }
        // With no failures, three restored reads "Restored 3 damaged files. The damaged originals
        // are kept..."; with one restored and one full, "Restored 1. Could not restore: <label> -
        // the Chest is full...".
        String message = unrecoverable.isEmpty()
                ? "Restored " + restored + " damaged file" + (restored == 1 ? "" : "s") + ". The damaged original"
                + (restored == 1 ? " is" : "s are") + " kept in the Chest's backups folder."
                : (restored > 0 ? "Restored " + restored + ". " : "") + "Could not restore: "
                + String.join("; ", unrecoverable);
        // The rescan clears statusMessage, so the summary is set after it to stay visible.
        refreshChest();
        statusMessage = message;
    }

    public void refreshChest() {
        // Only refreshes while the Chest is showing, so a call while another source is shown
        // leaves that source in place.
        if (!showingChest) {
            return;
        }
        beginChest();
    }

    /** Why a stored Pokemon cannot be withdrawn in this pack, or null when it can. */
    private String chestBlockerFor(CobblemonChest.Stored stored) {
        try {
            String speciesId = stored.speciesId();
            // Drops anything up to the first colon, then looks the name up in lower case and,
            // failing that, with underscores removed: "mod:mr_mime" tries "mr_mime", then
            // "mrmime".
            String bare = speciesId.contains(":") ? speciesId.substring(speciesId.indexOf(':') + 1) : speciesId;
            Species species = PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT));
            if (species == null) {
                species = PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT).replace("_", ""));
            }
            // The species may still be null here and is passed as is; any throwable, such as
            // registries that cannot be read, counts as no blocker.
            return PokemonShelf.hardBlocker(stored.mon(), species);
        } catch (Throwable registryUnavailable) {
            return null;
        }
    }

    private void layoutMinecraftSaveButtons() {
        // Six 16 px rows start 6 px into the content region, and the nav row sits 4 px under them:
        // contentY + 6 + 96 + 4.
        int pitch = 16;
        int afterListY = contentY + 6 + 6 * pitch + 4;
        int end = Math.min(foreignSaves.size(), foreignScrollOffset + 6);
        for (int i = foreignScrollOffset; i < end; i++) {
            MinecraftSaveScan.ForeignSave save = foreignSaves.get(i);
            int y = contentY + 6 + (i - foreignScrollOffset) * pitch;
            // A save with a problem shows only its problem; otherwise its counts, e.g. "World -
            // 12/15 transferable, 8 boxes".
            String label = save.problem() != null ? save.worldName() + "  -  " + save.problem()
                    : save.worldName() + "  -  " + save.transferableCount() + "/" + save.pokemon().size()
                    + " transferable, " + save.boxCount() + " boxes";
            Button button = Button.builder(Component.literal(label), b -> openForeignSave(save))
                    .bounds(leftPos + 6, y, imageWidth - 12, 14).build();
            // A row is clickable only if the save has a PC store file to write into or at least
            // one Pokémon to show.
            button.active = save.pcStoreFile() != null || !save.pokemon().isEmpty();
            addRenderableWidget(button);
        }
        int colW = (imageWidth - 18) / 2;
        int navX = leftPos + 6;
        addRenderableWidget(Button.builder(Component.literal("Scroll"), b -> {
            // Pages forward and wraps: with 14 saves the offset goes 0, 6, 12 and then back to 0,
            // because 12 + 6 >= 14.
            int size = foreignSaves.size();
            // Wraps back to the top after the last page.
            foreignScrollOffset = foreignScrollOffset + 6 >= size ? 0 : foreignScrollOffset + 6;
            rebuildStepWidgets();
        }).bounds(navX, afterListY, colW, 16).build());
        navX += colW + 6;
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
            // Back closes the saves view entirely and returns the left column to the ROM view.
            showingMinecraftSaves = false;
            rebuildLeftWidgets();
            rebuildStepWidgets();
        }).bounds(navX, afterListY, colW, 16).build());
    }

    private void openForeignSave(MinecraftSaveScan.ForeignSave save) {
        // Opening a save starts at box 0 even when it has a party, so the party row (-1) is
        // reached by stepping back once.
        openedForeignSave = save;
        foreignScrollOffset = 0;
        foreignBox = 0;
        heldLeft = null;
        heldRight = -1;
        rebuildLeftWidgets();
        rebuildStepWidgets();
    }

    /**
     * Toggles the compatible-games window and closes the file and candidate lists.
     */
    private void toggleCompatibleGamesWindow() {
        // The scroll starts at the top on every toggle, and the file and candidate lists are
        // closed so the window is the only overlay up.
        showingCompatibleGames = !showingCompatibleGames;
        compatScrollOffset = 0;
        showingFileList = false;
        showingCandidateList = false;
        rebuildStepWidgets();
    }

    private void layoutFileButtons() {
        int pitch = 16, rowW = imageWidth - 12;
        // Six files per page from fileScrollOffset; each row's lambda captures its own file.
        int end = Math.min(folderFiles.size(), fileScrollOffset + 6);
        for (int i = fileScrollOffset; i < end; i++) {
            java.io.File file = folderFiles.get(i);
            int y = contentY + 6 + (i - fileScrollOffset) * pitch;
            addRenderableWidget(Button.builder(Component.literal(file.getName()), b -> pickFolderFile(file))
                    .bounds(leftPos + 6, y, rowW, 14).build());
        }

        int afterListY = contentY + 6 + (6 * pitch) + 4;
        // An extra button appears only while this instance still has ROMs of its own to move.
        int leftBehind = RomImports.legacyCount(Minecraft.getInstance().gameDirectory.toPath());
        // The count of per-instance ROMs is read each time the buttons are laid out, so the Move
        // button disappears once none are left.
        int columns = leftBehind > 0 ? 4 : 3;
        // Buttons share the row: (360 - 6 * 4) / 3 = 112 px with three, (360 - 6 * 5) / 4 = 82 px
        // with four.
        int eachW = (imageWidth - 6 * (columns + 1)) / columns;
        int x = leftPos + 6;
        addRenderableWidget(Button.builder(Component.literal("Open ROM Folder"), b -> openImportsFolder())
                .bounds(x, afterListY, eachW, 16).build());
        x += eachW + 6;
        addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> beginLoad())
                .bounds(x, afterListY, eachW, 16).build());
        x += eachW + 6;
        if (leftBehind > 0) {
            Component label = Component.literal("Move " + leftBehind + " here");
            addRenderableWidget(Button.builder(label, b -> {
                // The migration summary is logged, then the list is reloaded to include the moved
                // files.
                String summary = RomImports.migrateLegacy(Minecraft.getInstance().gameDirectory.toPath());
                LOGGER.info("[transfershit] {}", summary);
                statusMessage = summary;
                beginLoad();
            }).tooltip(Tooltip.create(Component.literal(
                    "Move this instance's own ROM folder into the shared one, ROMs included.\n"
                            + "Nothing is overwritten - a clashing name is kept as \"(from <instance>)\".")))
                    .bounds(x, afterListY, eachW, 16).build());
            x += eachW + 6;
        }
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
            showingFileList = false; rebuildStepWidgets();
        }).bounds(x, afterListY, eachW, 16).build());
    }

    /**
     * Lays out a game picker for the supplied {@code games} in three columns,
     * wiring each click to {@code onPick}. When {@code withCancel} is true a
     * Cancel row below clears the pending files and closes the candidate list.
     */
    private void layoutGameButtons(java.util.List<RomPokemonRecord.SourceGame> games,
                                   java.util.function.Consumer<RomPokemonRecord.SourceGame> onPick,
                                   boolean withCancel) {
        // Three columns of (360 - 12) / 3 = 116 px.
        int colW = (imageWidth - 12) / 3;
        // Rows is the ceiling of games / 3: 12 games give 4 rows, placing Cancel at contentY + 6 +
        // 64 + 4.
        int rows = (games.size() + 3 - 1) / 3;
        int pitch = 16;

        for (int i = 0; i < games.size(); i++) {
            RomPokemonRecord.SourceGame game = games.get(i);
            int col = i % 3, row = i / 3;
            int x = leftPos + 6 + col * colW;
            int y = contentY + 6 + row * pitch;
            addRenderableWidget(Button.builder(Component.literal(gameLabel(game)),
                    b -> onPick.accept(game))
                    .bounds(x, y, colW - 2, 14).build());
        }
        if (withCancel) {
            int cancelY = contentY + 6 + rows * pitch + 4;
            addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> {
                // Cancel drops the stashed save and ROM, so a later pick cannot load them.
                showingCandidateList = false;
                pendingSaveFile = null;
                pendingRomFile = null;
                rebuildStepWidgets();
            }).bounds(leftPos + 6, cancelY, imageWidth - 12, 14).build());
        }
    }

    /** Display name of a source game. */
    public static String gameLabel(RomPokemonRecord.SourceGame game) {
        // A switch expression over the enum with no default, so adding a SourceGame constant
        // without a label here fails to compile.
        return switch (game) {
            case INFINITE_FUSION -> "Infinite Fusion";
            case INSURGENCE -> "Insurgence";
            case INFINITY -> "Infinity";
            case XENOVERSE -> "Xenoverse";
            case RED -> "Red";
            case BLUE -> "Blue";
            case YELLOW -> "Yellow";
            case GOLD -> "Gold";
            case SILVER -> "Silver";
            case CRYSTAL -> "Crystal";
            case PRISM -> "Prism";
            case FIRERED -> "FireRed";
            case LEAFGREEN -> "LeafGreen";
            case RUBY -> "Ruby";
            case SAPPHIRE -> "Sapphire";
            case EMERALD -> "Emerald";
            case SNAKEWOOD -> "Snakewood";
            case CLOVER -> "Clover";
            case BLAZING_EMERALD -> "Blazing Emerald";
            case ULTRA_FIRE_RED_XD -> "Ultra FireRed XD";
            case GAIA -> "Pok\u00e9mon Gaia";
            case COLOSSEUM -> "Colosseum";
            case POKEMON_XD -> "XD: Gale of Darkness";
            case PMD_RED_RESCUE_TEAM -> "Mystery Dungeon: Red Rescue Team";
            case PMD_EXPLORERS_OF_SKY -> "Mystery Dungeon: Explorers of Sky";
            case RADICAL_RED -> "Radical Red";
            case UNBOUND -> "Unbound";
            case DIAMOND -> "Diamond";
            case PEARL -> "Pearl";
            case PLATINUM -> "Platinum";
            case HEARTGOLD -> "HeartGold";
            case SOULSILVER -> "SoulSilver";
            case BLACK -> "Black";
            case WHITE -> "White";
            case BLACK2 -> "Black 2";
            case WHITE2 -> "White 2";
            case VOLT_WHITE_2_REDUX -> "Volt White 2 Redux";
            case BLAZE_BLACK_2_REDUX -> "Blaze Black 2 Redux";
            case POKEMON_X -> "Pokemon X";
            case POKEMON_Y -> "Pokemon Y";
            case OMEGA_RUBY -> "Omega Ruby";
            case ALPHA_SAPPHIRE -> "Alpha Sapphire";
            case POKEMON_SUN -> "Pokemon Sun";
            case POKEMON_MOON -> "Pokemon Moon";
            case ULTRA_SUN -> "Ultra Sun";
            case ULTRA_MOON -> "Ultra Moon";
            case SWORD -> "Sword";
            case SHIELD -> "Shield";
            case LETS_GO_PIKACHU -> "Let's Go, Pikachu!";
            case LETS_GO_EEVEE -> "Let's Go, Eevee!";
            case BRILLIANT_DIAMOND -> "Brilliant Diamond";
            case SHINING_PEARL -> "Shining Pearl";
            case LEGENDS_ARCEUS -> "Legends: Arceus";
            case SCARLET -> "Scarlet";
            case VIOLET -> "Violet";
            case LEGENDS_ZA -> "Legends: Z-A";
            case HEART_AND_SOUL -> "Heart & Soul";
            case LAZARUS -> "Lazarus";
            case EXPANSION_HACK -> "Emerald expansion hack";
            case RENEGADE_PLATINUM -> "Renegade Platinum";
        };
    }

    /** How well tested a per-game read is. */

    private enum Status { PROVEN, UNTESTED, LIMITED }

    /** Whether reading a game's saves has been tested. */
    private static Status statusOf(RomPokemonRecord.SourceGame game) {
        // The games listed here are marked [P] in the compatible-games window; every other
        // constant falls to the default and is marked [~].
        return switch (game) {
            case INFINITE_FUSION, INSURGENCE, INFINITY, XENOVERSE, RED, BLUE, YELLOW,
                 GOLD, SILVER, CRYSTAL, PRISM,
                 FIRERED, LEAFGREEN, RUBY, SAPPHIRE, EMERALD, SNAKEWOOD, CLOVER,
                 BLAZING_EMERALD, ULTRA_FIRE_RED_XD,
                 GAIA, COLOSSEUM,
                 POKEMON_XD,
                 PMD_RED_RESCUE_TEAM, PMD_EXPLORERS_OF_SKY,
                 RADICAL_RED,
                 UNBOUND,
                 DIAMOND, PEARL, PLATINUM, HEARTGOLD, SOULSILVER,
                 BLACK, WHITE, BLACK2, WHITE2,
                 VOLT_WHITE_2_REDUX,
                 POKEMON_X,
                 ULTRA_MOON,
                 SWORD,
                 LETS_GO_EEVEE,
                 BRILLIANT_DIAMOND, LEGENDS_ARCEUS,
                 LEGENDS_ZA,
                 HEART_AND_SOUL, LAZARUS,
                 RENEGADE_PLATINUM
                    -> Status.PROVEN;
            default ->
                    Status.UNTESTED;
        };
    }

    // ── Open + Load Source file list ──────────────────────────────────────────
    /** Shared ROM imports folder, created if missing. */
    private static Path romImportsFolder() throws java.io.IOException {
        // An IOException from creating the folder reaches the caller, which turns it into a status
        // message.
        return RomImports.sharedCreating();
    }

    /** Opens the folder that Load Source reads in the desktop file explorer. */
    private void openImportsFolder() {
        try {
            Path folder = romImportsFolder();
            LOGGER.info("[transfershit] opening ROM imports folder: {}", folder);
            net.minecraft.Util.getPlatform().openFile(folder.toFile());
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not open the ROM imports folder", e);
            this.statusMessage = "Could not open the folder: " + e.getMessage();
        }
    }

    /** Cartridge and archive types that can be scanned. */
    private static boolean isCartridgeOrArchive(String lowercaseName) {
        // Matches by extension alone, on a name the caller is expected to have lower-cased.
        return lowercaseName.endsWith(".gba") || lowercaseName.endsWith(".gbc")
                || lowercaseName.endsWith(".gb") || lowercaseName.endsWith(".nds")
                || lowercaseName.endsWith(".3ds") || lowercaseName.endsWith(".cia")
                || lowercaseName.endsWith(".rgssad")
                || lowercaseName.endsWith(".rgss2a") || lowercaseName.endsWith(".rgss3a");
    }

    /** Opens the file list - always scan-and-autodetect. */
    private void beginLoad() {
        // Lists the shared ROM imports folder; clicking a row scans and loads that file.
        try {
            // Lists the shared imports folder through RomImports; the list replaces any previous
            // one and the view starts at the top.
            List<File> files = RomImports.list(Minecraft.getInstance().gameDirectory.toPath());
            this.folderFiles = files;
            this.fileScrollOffset = 0;
            this.showingFileList = true;
            // An empty folder is not an error - the player has not added anything yet.
            this.statusMessage = files.isEmpty()
                    ? "No files here yet - click Open ROM Folder, add your save/ROM files, then Refresh."
                    : null;
            this.rebuildStepWidgets();
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not list the ROM imports folder", e);
            this.statusMessage = "Could not read the ROM imports folder: " + e.getMessage();
        }
    }

    // ── Scroll: hovering the file list scrolls its rows; hovering a box-contents grid
    // scrolls its box. ─────────────────────────────────────────────────────────
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up = previous (scrollY > 0). The box picker captures the wheel while it is
        // open, so nothing behind it can change.
        int dir = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        // While the picker is open it takes every wheel event, two rows per notch, and nothing
        // behind it moves.
        if (this.boxPicker != 0) {
            this.boxPickerScroll = clampPickerScroll(this.boxPickerScroll + dir * 2);
            return true;
        }
        // Hovering a box-contents grid scrolls that side's box.
        if (!inOverlay() && dir != 0) {
            // 118 by 98 is the grid area; the wheel over a grid steps that side's box by one,
            // wrapping at the ends like the arrow buttons.
            if (mouseX >= leftGridX && mouseX < leftGridX + 118
                    && mouseY >= leftGridY && mouseY < leftGridY + 98) {
                changeLeftBox(dir);
                return true;
            }
            if (mouseX >= rightGridX && mouseX < rightGridX + 118
                    && mouseY >= rightGridY && mouseY < rightGridY + 98) {
                changeDestinationBox(dir);
                return true;
            }
        }
        // Compatible-games list scrolls its rows.
        if (showingCompatibleGames) {
            int before = compatScrollOffset;
            // This only clamps at 0; drawCompatibleGamesList clamps the top end on the next frame.
            // True is returned when the offset moved, otherwise the event is passed on.
            compatScrollOffset = Math.max(0, compatScrollOffset + (scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0));
            return compatScrollOffset != before || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // The file list scrolls one row per notch and only with more than six files, clamped so
        // the last page stays full: ten files allow offsets 0 to 4.
        if (showingFileList && folderFiles.size() > 6) {
            int before = fileScrollOffset;
            fileScrollOffset = Math.max(0, Math.min(Math.max(0, folderFiles.size() - 6),
                    fileScrollOffset + dir));
            if (fileScrollOffset != before) {
                rebuildStepWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Scan + auto-load the one file the player clicked. */
    private void pickFolderFile(File chosen) {
        // Emulator save states are rejected before the scanner runs.
        String stateReject = evdedex.anon.evdedex.romtransfer.EmulatorStateDetector.describe(
                chosen.toPath());
        // An emulator save state gets its message and never reaches the background scan.
        if (stateReject != null) {
            this.showingFileList = false;
            this.statusMessage = stateReject;
            rebuildStepWidgets();
            return;
        }
        this.showingFileList = false;
        // The list closes and a scanning line shows before the thread starts, so the player sees
        // progress while it runs.
        this.statusMessage = "Scanning " + chosen.getName() + " for a known format...";
        rebuildStepWidgets();
        // Scanning reads whole files and probes many readers, so it runs off the client thread;
        // every screen change goes back through Minecraft.execute.
        Thread scanThread = new Thread(() -> {
            try {
                LOGGER.info("[transfershit] scanning {}", chosen.getAbsolutePath());
                Path p = chosen.toPath();
                // Hacks the machine can't read are recognized by file name and refused.
                String unsupportedHack = unsupportedHackNamed(chosen.getName());
                // A hack named in the file name as unsupported is refused before any format
                // detection, so it cannot be taken for the game it is built on.
                if (unsupportedHack != null) {
                    String msg = chosen.getName() + " looks like a " + unsupportedHack + " save. "
                            + unsupportedHack + " isn't supported by the ROM machine, so it isn't "
                            + "offered as any other game.";
                    Minecraft.getInstance().execute(() -> this.statusMessage = msg);
                    return;
                }
                // A pokeemerald-expansion save is only read through its own ROM; without one
                // beside it, it is refused rather than read as another game.
                File expansionRomForSave = expansionRomFor(chosen);
                // A save that looks like an expansion save, or is named after an expansion ROM,
                // but has no ROM that owns it is refused rather than tried as another game.
                if (expansionRomForSave == null && (ExpansionBridge.looksLikeExpansionSave(p)
                        || namedAfterExpansionRom(chosen))) {
                    String msg = chosen.getName() + " is a save from a newer ROM hack "
                            + "(pokeemerald-expansion - Heart & Soul, Lazarus...). Put the hack's own "
                            + "ROM (.gba) in the same folder, with the same name as the save "
                            + "(\"Pokemon Lazarus.gba\" for \"Pokemon Lazarus - my save.sav\"), and pick "
                            + "it again. A save is never read through another hack's ROM.";
                    Minecraft.getInstance().execute(() -> this.statusMessage = msg);
                    return;
                }
                // With an owning expansion ROM its game is the only candidate; otherwise Game Boy
                // detection runs first, and detectCandidates only if that found nothing.
                List<RomPokemonRecord.SourceGame> candidates = expansionRomForSave != null
                        ? List.of(ExpansionBridge.gameFor(expansionRomForSave.toPath()))
                        : legacyCandidates(p);
                if (candidates.isEmpty()) candidates = detectCandidates(p);
                if (candidates.isEmpty()) {
                    LOGGER.warn("[transfershit] {} did not match any known save format", chosen.getAbsolutePath());
                    // 8 MiB: an unrecognised file larger than this gets an extra hint that it is
                    // probably the game itself rather than a save.
                    boolean likelySelfContainedRom = Files.size(p) > 8L * 1024 * 1024;
                    String msg = neverSaved(p)
                            ? chosen.getName() + " has no saved game in it yet - past the first "
                            + "few kilobytes it is blank. Load the game, save from its own menu "
                            + "(Start, then Save), close the emulator and try again."
                            : chosen.getName() + " was not recognized as a supported Pokemon save."
                            + (likelySelfContainedRom
                            ? " This file is large enough that it's almost certainly the game itself "
                            + "(a ROM), not save data - for GBA/NDS/3DS games you need the actual "
                            + "save file, which is much smaller and usually separate from the game file."
                            : "");
                    Minecraft.getInstance().execute(() -> this.statusMessage = msg);
                    return;
                }
                LOGGER.info("[transfershit] detected {} candidate game(s): {}", candidates.size(), candidates);
                // Gen 3 saves carry no game id; a same-named .gba beside the save helps tell
                // the games apart.
                File romCandidate = expansionRomForSave != null ? expansionRomForSave : chosen;
                // Only GBA vanilla and Radical Red candidates look for a same-named .gba; other
                // families keep the chosen file as their ROM.
                if (expansionRomForSave == null && (candidates.get(0).family
                        == RomPokemonRecord.Family.GBA_VANILLA
                        || candidates.get(0).family == RomPokemonRecord.Family.GBA_RADICAL_RED)) {
                    File sib = siblingWithExtension(chosen, ".gba");
                    if (sib != null && sib.isFile()) {
                        romCandidate = sib;
                        LOGGER.info("[transfershit] found matching ROM next to the save: {}",
                                romCandidate.getAbsolutePath());
                    } else {
                        LOGGER.info("[transfershit] no matching .gba found next to the save - "
                                + "icons will be unavailable for this session");
                    }
                }
                File romFile = romCandidate;
                List<RomPokemonRecord.SourceGame> decided = candidates;
                // romFile != chosen means a separate ROM was found. With several candidates a ROM
                // that names one of them settles it; with one retail candidate a ROM naming a
                // same-layout hack overrides it; otherwise the candidates stand.
                if (candidates.size() > 1 && romFile != chosen) {
                    // Keep only the candidate the ROM names.
                    RomPokemonRecord.SourceGame byRom = gameFromRom(romFile.toPath(), candidates);
                    if (byRom != null) {
                        LOGGER.info("[transfershit] {} says the save is {}", romFile.getName(), byRom);
                        decided = List.of(byRom);
                    }
                } else if (candidates.size() == 1 && isRetailGame(candidates.get(0))
                        && romFile != chosen) {
                    // A single retail match still yields to a ROM that names a hack with the
                    // same save layout.
                    RomPokemonRecord.SourceGame byRom = gameFromRom(romFile.toPath(), GEN3_SAME_LAYOUT);
                    if (byRom != null && !isRetailGame(byRom)) {
                        LOGGER.info("[transfershit] {} says the save is {}, not {}",
                                romFile.getName(), byRom, candidates.get(0));
                        decided = List.of(byRom);
                    }
                }
                // Hacks that save like the retail game they hack are only read with their own ROM.
                String overlaid = retailReadHackNamed(chosen.getName());
                // For hacks that save like their retail base, the ROM beside the save must have
                // the base's retail header, fit the save and not be an official release, i.e. be
                // the hack's own ROM; anything else refuses the save.
                if (overlaid != null
                        && decided.get(0).family == RomPokemonRecord.Family.GBA_VANILLA) {
                    RomPokemonRecord.SourceGame retail = romFile == chosen ? null
                            : gameFromRom(romFile.toPath(), GEN3_SAME_LAYOUT);
                    boolean theHackRom = retail != null && isRetailGame(retail)
                            && romFits(retail, romFile, true) && !HackOrigin.officialRelease(romFile.toPath());
                    if (!theHackRom) {
                        String msg = chosen.getName() + " is a " + overlaid + " save. " + overlaid
                                + " is a ROM hack that saves like the game it hacks, so it is only "
                                + "read with its own ROM: put " + overlaid + "'s .gba in the same "
                                + "folder, named like the save (\"Pokemon " + overlaid + ".gba\"), "
                                + "and pick it again.";
                        Minecraft.getInstance().execute(() -> this.statusMessage = msg);
                        return;
                    }
                    // retail is non-null here because theHackRom required it, and the save is read
                    // as that base game.
                    decided = List.of(retail);
                }

                // An ambiguous NDS save is settled by the name of a same-named .nds beside it.
                if (decided.size() > 1
                        && decided.get(0).family == RomPokemonRecord.Family.GEN4_5_NDS) {
                    // For an ambiguous DS save, a sibling .nds whose name points at one of the
                    // candidates settles it; a name pointing elsewhere changes nothing.
                    File ndsTwin = siblingWithExtension(chosen, ".nds");
                    RomPokemonRecord.SourceGame byName = ndsTwin == null ? null
                            : gameFromFileName(ndsTwin.getName().toLowerCase(Locale.ROOT));
                    if (byName != null && decided.contains(byName)) {
                        LOGGER.info("[transfershit] {} says the save is {}",
                                ndsTwin.getName(), byName);
                        decided = List.of(byName);
                    }
                }
                // The final list is copied into a new local so the client-thread lambda below can
                // capture it.
                List<RomPokemonRecord.SourceGame> offered = decided;
                Minecraft.getInstance().execute(() -> {
                    this.statusMessage = null;
                    // A single game loads at once; several stash the save and ROM and open the
                    // candidate picker.
                    if (offered.size() == 1) {
                        sendLoadPayload(offered.get(0), chosen, romFile);
                    } else {
                        // Several games fit: stash the save + ROM and let the player pick.
                        this.pendingSaveFile = chosen;
                        this.pendingRomFile = romFile;
                        this.candidateGames = offered;
                        this.showingCandidateList = true;
                        rebuildStepWidgets();
                    }
                });
            } catch (Throwable t) {
                // Any unexpected throwable ends the scan with its class and message in the status
                // line instead of escaping the thread.
                LOGGER.error("[transfershit] scan failed unexpectedly", t);
                Minecraft.getInstance().execute(() -> statusMessage = "Scan error: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, "evdedex-rom-file-scan");
        // A daemon thread, so an unfinished scan does not keep the process alive when the game
        // exits.
        scanThread.setDaemon(true);
        scanThread.start();
    }

    /** Loads the pending save as the game the player picked from the candidate list. */
    private void confirmCandidate(RomPokemonRecord.SourceGame game) {
        // The stash is cleared before loading so a second click cannot load it twice; a null save
        // means nothing was pending.
        this.showingCandidateList = false;
        File save = pendingSaveFile;
        File rom = pendingRomFile;
        this.pendingSaveFile = null;
        this.pendingRomFile = null;
        if (save == null) return;
        sendLoadPayload(game, save, rom != null ? rom : save);
    }

    private void sendLoadPayload(RomPokemonRecord.SourceGame game, File saveFile, File romFile) {
        // The proposed ROM is often a guess by name; its contents decide.
        romFile = bestAvailableRom(saveFile, game, romFile);
        // The ROM passed on may be the proposed one, another fitting .gba, or the placeholder; the
        // server gets the game's name and both absolute paths.
        LOGGER.info("[transfershit] loading as {} - save={} rom={}", game,
                saveFile.getAbsolutePath(), romFile.getAbsolutePath());
        PacketDistributor.sendToServer(new LoadRomSourcePayload(
                game.name(), saveFile.getAbsolutePath(), romFile.getAbsolutePath()));
    }

    /** Which ROM a Gen 3 read will use. Other games keep the proposed file.
     *
     *  The proposed ROM is used if it fits the game; otherwise the single .gba in the save's
     *  folder that fits is used. With none, or more than one, a ".no-rom-found" placeholder
     *  is returned.
     */
    private static File bestAvailableRom(File save,
                                         RomPokemonRecord.SourceGame game,
                                         File proposed) {
        // Non-GBA families keep the proposed file, or the save itself when none was proposed.
        if (game.family != RomPokemonRecord.Family.GBA_VANILLA
                && game.family != RomPokemonRecord.Family.GBA_RADICAL_RED
                && game.family != RomPokemonRecord.Family.GBA_UNBOUND) return proposed != null ? proposed : save;

        File dir = save.getParentFile();
        // Placeholder path inside the save's folder; nothing creates the file here.
        File noRom = new File(dir != null ? dir : save.getAbsoluteFile().getParentFile(), ".no-rom-found");
        // A proposed .gba is tried first with namePaired true, which lets an unofficial dump of a
        // retail game pass when the other checks hold.
        if (proposed != null && proposed.isFile()
                && proposed.getName().toLowerCase(Locale.ROOT).endsWith(".gba")) {
            if (romFits(game, proposed, true)) return proposed;
            LOGGER.info("[transfershit] {} is named like the save but is not a {} ROM - not used",
                    proposed.getName(), game);
        }
        // Otherwise every .gba in the folder is tested with namePaired false; exactly one fit is
        // used, while two or more return the placeholder rather than a guess.
        File[] gbas = dir == null ? null : dir.listFiles(f -> f.isFile()
                && f.getName().toLowerCase(Locale.ROOT).endsWith(".gba"));
        // No folder listing or no .gba at all also gives the placeholder.
        if (gbas == null || gbas.length == 0) return noRom;

        File match = null;
        for (File rom : gbas) {
            if (!romFits(game, rom, false)) continue;
            if (match != null) {
                LOGGER.info("[transfershit] both {} and {} are {} ROMs - not guessing",
                        match.getName(), rom.getName(), game);
                return noRom;
            }
            match = rom;
        }
        return match != null ? match : noRom;
    }

    /** Whether {@code rom} is a cartridge of {@code game} that the save can be read with.
     *  Expansion and named hack ROMs must be that game. A retail game needs a retail header
     *  for it; an unofficial dump of it is accepted only when {@code namePaired} (the ROM
     *  shares the save's name), its own name doesn't claim a vanilla-family hack, and its
     *  species table has at most 440 names. Other games are matched by file name on a
     *  non-official ROM.
     */
    private static boolean romFits(RomPokemonRecord.SourceGame game, File rom, boolean namePaired) {
        Path p = rom.toPath();
        // Anything that is not a GBA ROM image never fits.
        if (!Gen3SpeciesNameTable.isRomImage(p)) return false;
        RomPokemonRecord.SourceGame owner = ExpansionBridge.gameFor(p);
        // An expansion ROM fits only the game it belongs to.
        if (owner != null) return owner == game;
        RomPokemonRecord.SourceGame byTitle = HackOrigin.namedHackOf(p);
        boolean retail = HackOrigin.officialRelease(p);
        if (isRetailGame(game)) {
            // A retail game needs a ROM whose title names no hack and whose header names that same
            // game; an official release then fits outright.
            if (byTitle != null || HackOrigin.headerGame(p) != game) return false;
            if (retail) return true;
            RomPokemonRecord.SourceGame named = gameFromFileName(rom.getName().toLowerCase(Locale.ROOT));
            // An unofficial retail dump must share the save's name, must not be file-named as a
            // vanilla-family hack, and must list at most 440 species, so an expanded hack on a
            // retail header fails.
            return namePaired
                    && (named == null || isRetailGame(named)
                    || named.family != RomPokemonRecord.Family.GBA_VANILLA)
                    && Gen3SpeciesNameTable.namesFor(p).size() <= 440;
        }
        // For a hack: a ROM whose title names a hack fits only that hack, an official release
        // never fits, and otherwise the file name decides.
        if (byTitle != null) return byTitle == game;
        if (retail) return false;
        return gameFromFileName(rom.getName().toLowerCase(Locale.ROOT)) == game;
    }

    private static List<RomPokemonRecord.SourceGame> legacyCandidates(Path path) {
        // Saves that are not from a Game Boy give an empty list, so detectCandidates runs next.
        LegacyTransferService.Generation generation = LegacyTransferService.detect(path);
        if (generation == null) {
            return List.of();
        }
        LegacyVersionDetector.Detected detected = LegacyVersionDetector.detect(generation, path);
        // An exact version match returns one game; otherwise the choice offered depends on the
        // generation and layout.
        if (detected != null && detected.exact()) {
            LOGGER.info("[transfershit] Game Boy save identified exactly as {}", detected.game());
            return List.of(detected.game());
        }
        LOGGER.info("[transfershit] Game Boy {} save - version ambiguous, offering the choice", generation);
        if (generation == LegacyTransferService.Generation.GEN2) {
            // Gen 2 splits by layout: the Crystal layout offers Crystal and Prism, any other Gold
            // and Silver; Gen 1 offers all three of its games.
            return Gen2SaveReader.usesCrystalLayout(path)
                    ? List.of(RomPokemonRecord.SourceGame.CRYSTAL, RomPokemonRecord.SourceGame.PRISM)
                    : List.of(RomPokemonRecord.SourceGame.GOLD, RomPokemonRecord.SourceGame.SILVER);
        }
        return List.of(RomPokemonRecord.SourceGame.RED, RomPokemonRecord.SourceGame.BLUE,
                RomPokemonRecord.SourceGame.YELLOW);
    }

    // True when a Game Boy sized save holds only 0xFF or only 0x00 past its first 8 KiB.
    static boolean neverSaved(Path path) {
        int ff;
        int zero;
        int n;
        try {
            long size = Files.size(path);
            // Only these five sizes are checked; any other size is never called blank.
            if (size != 32768L && size != 32816L && size != 65536L && size != 131072L && size != 131088L) {
                return false;
            }
            byte[] b = Files.readAllBytes(path);
            ff = 0;
            zero = 0;
            n = 0;
            // Sizes with a trailing footer only scan the data part.
            int dataEnd = size == 32816L ? 32768 : size == 131088L ? 131072 : b.length;
            // The footer sizes stop at the data end: 32816 scans bytes 8192 to 32767 and 131088 up
            // to 131071, while the other sizes scan to the end.
            int i = 8192;
            while (i < dataEnd) {
                // A byte of -1 is 0xFF; each byte is counted as 0xFF, 0x00 or neither, and n
                // counts them all.
                if (b[i] == -1) {
                    ff++;
                } else if (b[i] == 0) {
                    zero++;
                }
                i++;
                n++;
            }
        } catch (Exception unreadable) {
            return false;
        }
        // Blank means every scanned byte is the same filler, either all 0xFF or all 0x00.
        return n > 0 && (ff == n || zero == n);
    }

    private static List<RomPokemonRecord.SourceGame> detectCandidates(Path path) {
        // Detectors run from most to least specific and the first non-empty answer wins; each
        // detector's failure is swallowed so detection falls through to the next.
        try {
            long size = Files.size(path);
            // Two exact sizes go to the GameCube bridge, and files up to 1 MiB are then offered to
            // the Mystery Dungeon bridge.
            if (size == 393280L || size == 352320L) {
                RomPokemonRecord.SourceGame gc = GameCubeBridge.gameOf(Files.readAllBytes(path));
                if (gc != null) {
                    return List.of(gc);
                }
            }
            if (size <= 1048576L) {
                RomPokemonRecord.SourceGame pmd = PmdBridge.gameOf(Files.readAllBytes(path));
                if (pmd != null) {
                    return List.of(pmd);
                }
            }
        } catch (Throwable e) {}
        // Essentials detection may give several candidates, which are returned as they are.
        List<RomPokemonRecord.SourceGame> essentials = EssentialsRecordBridge.detectCandidates(path);
        if (!essentials.isEmpty()) {
            return essentials;
        }
        try {
            if (GaiaTables.isGaiaSave(path)) {
                return List.of(RomPokemonRecord.SourceGame.GAIA);
            }
        } catch (Throwable e) {}
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // A game named in the file name is accepted only if its own reader finds data in the file;
        // GBA_EXPANSION is never accepted this way.
        RomPokemonRecord.SourceGame named = gameFromFileName(fileName);
        if (named != null) {
            try {
                // The game named by the file is trusted only if its reader finds data.
                boolean readable = switch (named.family) {
                    case ESSENTIALS -> EssentialsRecordBridge.detectCandidates(path).contains(named);
                    case GB_LEGACY -> !LegacyRecordBridge.readPartyAndBoxes(path, named).isEmpty();
                    case GBA_VANILLA -> named == RomPokemonRecord.SourceGame.GAIA
                            ? !RadicalRedSaveReader.readPartyAndBoxes(path, 1, named).isEmpty()
                            : !VanillaGen3SaveReader.readPartyAndBoxes(path, 1, named).isEmpty();
                    case GBA_RADICAL_RED -> !RadicalRedSaveReader.readPartyAndBoxes(path, 1, named).isEmpty();
                    case GBA_UNBOUND -> !UnboundSaveReader.readPartyAndBoxes(path).isEmpty();
                    case GEN4_5_NDS -> !VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case GEN6_3DS -> switch (named) {
                        case POKEMON_SUN, POKEMON_MOON, ULTRA_SUN, ULTRA_MOON ->
                                !VanillaGen7SaveReader.readPartyAndBoxes(path, named).isEmpty();
                        default -> !VanillaGen6SaveReader.readPartyAndBoxes(path, named).isEmpty();
                    };
                    case SWITCH_SWSH -> !VanillaGen8SaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_LGPE -> !LetsGoSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_BDSP -> !BdspSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_PLA -> !LegendsArceusSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_SV -> !ScarletVioletSaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case SWITCH_ZA -> !LegendsZASaveReader.readPartyAndBoxes(path, named).isEmpty();
                    case GBA_EXPANSION -> false;
                    case PMD -> PmdBridge.gameOf(Files.readAllBytes(path)) == named;
                };
                if (readable) {
                    // For 3DS saves the version byte overrides the name within the same pair: a
                    // file named for X whose byte says Y is read as Y.
                    if (named.family == RomPokemonRecord.Family.GEN6_3DS) {
                        RomPokemonRecord.SourceGame own = threeDsVersion(path);
                        if (own != null && own != named && sameThreeDsPair(own, named)) {
                            return List.of(own);
                        }
                    }
                    return List.of(named);
                }
            } catch (Throwable e) {}
        }
        // A file in a loose Switch format ends detection here: either the read gives its game or
        // the result is empty.
        if (SwitchLooseFileReader.formatFor(path) != null) {
            try {
                SwitchLooseFileReader.LooseFile loose = SwitchLooseFileReader.read(path);
                if (loose != null) {
                    return List.of(loose.record().sourceGame);
                }
            } catch (Throwable e) {}
            return List.of();
        }
        try {
            // The whole file is read once and tested as BDSP with a valid hash, then as Let's Go
            // (exactly 1 MiB with valid checksums), then by the block detector.
            byte[] head = Files.readAllBytes(path);
            if (BdspSaveReader.looksLikeBdsp(head) && BdspSaveReader.hashValid(head)) {
                RomPokemonRecord.SourceGame bdsp = BdspSaveReader.detectGame(head);
                return List.of(bdsp != null ? bdsp : RomPokemonRecord.SourceGame.BRILLIANT_DIAMOND);
            }
            if (head.length == 1048576 && LetsGoSaveWriter.checksumsValid(head)) {
                // The byte at 4100 picks the Let's Go version as the code maps it: 42 is Pikachu,
                // 43 Eevee, and any other value offers both.
                int version = head[4100] & 0xff;
                if (version == 42) {
                    return List.of(RomPokemonRecord.SourceGame.LETS_GO_PIKACHU);
                }
                if (version == 43) {
                    return List.of(RomPokemonRecord.SourceGame.LETS_GO_EEVEE);
                }
                return List.of(RomPokemonRecord.SourceGame.LETS_GO_PIKACHU, RomPokemonRecord.SourceGame.LETS_GO_EEVEE);
            }
            List<RomPokemonRecord.SourceGame> scblock = SwitchSaveDetector.detect(head);
            if (!scblock.isEmpty()) {
                return scblock;
            }
        } catch (Throwable e) {}
        try {
            long exactSize = Files.size(path);
            // The two Gen 7 sizes are tried here, before the Gen 3 probes, and then settled by the
            // version byte.
            if (exactSize == 441856L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.POKEMON_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.POKEMON_SUN,
                        RomPokemonRecord.SourceGame.POKEMON_MOON);
            }
            if (exactSize == 445440L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.ULTRA_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.ULTRA_SUN,
                        RomPokemonRecord.SourceGame.ULTRA_MOON);
            }
        } catch (Throwable e) {}
        try {
            // Data at either Gen 3 offset offers all nine same-layout games; pickFolderFile then
            // narrows them with a ROM found beside the save.
            boolean fireredOffsetHasData = !VanillaGen3SaveReader.readPartyAndBoxes(path, 1,
                    RomPokemonRecord.SourceGame.FIRERED).isEmpty();
            boolean rubyOffsetHasData = !VanillaGen3SaveReader.readPartyAndBoxes(path, 1,
                    RomPokemonRecord.SourceGame.RUBY).isEmpty();
            if (fireredOffsetHasData || rubyOffsetHasData) {
                return List.of(RomPokemonRecord.SourceGame.FIRERED, RomPokemonRecord.SourceGame.LEAFGREEN,
                        RomPokemonRecord.SourceGame.RUBY, RomPokemonRecord.SourceGame.SAPPHIRE,
                        RomPokemonRecord.SourceGame.EMERALD, RomPokemonRecord.SourceGame.SNAKEWOOD,
                        RomPokemonRecord.SourceGame.CLOVER, RomPokemonRecord.SourceGame.BLAZING_EMERALD,
                        RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD);
            }
        } catch (Throwable e) {}
        try {
            if (!RadicalRedSaveReader.readPartyAndBoxes(path, 1).isEmpty()) {
                // A Radical Red read that also fits the vanilla box layout offers Gaia as well.
                return RadicalRedSaveReader.usesVanillaBoxLayout(path)
                        ? List.of(RomPokemonRecord.SourceGame.GAIA, RomPokemonRecord.SourceGame.RADICAL_RED)
                        : List.of(RomPokemonRecord.SourceGame.RADICAL_RED);
            }
        } catch (Throwable e) {}
        try {
            if (!UnboundSaveReader.readPartyAndBoxes(path).isEmpty()) {
                return List.of(RomPokemonRecord.SourceGame.UNBOUND);
            }
        } catch (Throwable e) {}
        try {
            byte[] saveBytes = Files.readAllBytes(path);
            boolean bw = Gen5StorageWriter.validate(saveBytes, RomPokemonRecord.SourceGame.BLACK);
            boolean b2w2 = Gen5StorageWriter.validate(saveBytes, RomPokemonRecord.SourceGame.BLACK2);
            // The B2W2 result is checked first, so a save valid for both offers the B2W2 group.
            if (b2w2) {
                return List.of(RomPokemonRecord.SourceGame.BLACK2, RomPokemonRecord.SourceGame.WHITE2,
                        RomPokemonRecord.SourceGame.VOLT_WHITE_2_REDUX, RomPokemonRecord.SourceGame.BLAZE_BLACK_2_REDUX);
            }
            if (bw) {
                return List.of(RomPokemonRecord.SourceGame.BLACK, RomPokemonRecord.SourceGame.WHITE);
            }
        } catch (Throwable e) {}
        try {
            // A save the Diamond reader can read offers all twelve DS games listed, leaving the
            // choice to a sibling .nds or to the player.
            if (!VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.DIAMOND).isEmpty()) {
                return List.of(new RomPokemonRecord.SourceGame[]{RomPokemonRecord.SourceGame.DIAMOND,
                        RomPokemonRecord.SourceGame.PEARL, RomPokemonRecord.SourceGame.PLATINUM,
                        RomPokemonRecord.SourceGame.RENEGADE_PLATINUM, RomPokemonRecord.SourceGame.HEARTGOLD,
                        RomPokemonRecord.SourceGame.SOULSILVER, RomPokemonRecord.SourceGame.BLACK,
                        RomPokemonRecord.SourceGame.WHITE, RomPokemonRecord.SourceGame.BLACK2,
                        RomPokemonRecord.SourceGame.WHITE2, RomPokemonRecord.SourceGame.VOLT_WHITE_2_REDUX,
                        RomPokemonRecord.SourceGame.BLAZE_BLACK_2_REDUX});
            }
        } catch (Throwable e) {}
        try {
            if (!VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.PLATINUM).isEmpty()) {
                return List.of(RomPokemonRecord.SourceGame.PLATINUM, RomPokemonRecord.SourceGame.RENEGADE_PLATINUM);
            }
            if (!VanillaGen4Gen5SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.HEARTGOLD).isEmpty()) {
                return List.of(RomPokemonRecord.SourceGame.HEARTGOLD, RomPokemonRecord.SourceGame.SOULSILVER);
            }
        } catch (Throwable e) {}
        try {
            if (!VanillaGen6SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.POKEMON_X).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.POKEMON_X, RomPokemonRecord.SourceGame.POKEMON_Y);
            }
        } catch (Throwable e) {}
        try {
            if (!VanillaGen6SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.OMEGA_RUBY).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.OMEGA_RUBY,
                        RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE);
            }
        } catch (Throwable e) {}
        try {
            long size = Files.size(path);
            if (size == 441856L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.POKEMON_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.POKEMON_SUN,
                        RomPokemonRecord.SourceGame.POKEMON_MOON);
            }
            if (size == 445440L
                    && !VanillaGen7SaveReader.readPartyAndBoxes(path, RomPokemonRecord.SourceGame.ULTRA_SUN).isEmpty()) {
                return byVersionByte(path, RomPokemonRecord.SourceGame.ULTRA_SUN,
                        RomPokemonRecord.SourceGame.ULTRA_MOON);
            }
        } catch (Throwable e) {}
        // An empty list means no known format; pickFolderFile turns it into a message.
        return List.of();
    }

    private static RomPokemonRecord.SourceGame gameFromRom(Path rom, List<RomPokemonRecord.SourceGame> candidates) {
        // A game is returned only when it is among the candidates, and any failure gives null.
        try {
            if (!Gen3SpeciesNameTable.isRomImage(rom)) {
                return null;
            }
            // Expansion ROMs are never used to narrow ordinary candidates.
            if (ExpansionBridge.rom(rom) != null) {
                return null;
            }
            RomPokemonRecord.SourceGame byContent = HackOrigin.namedHackOf(rom);
            if (byContent != null) {
                return candidates.contains(byContent) ? byContent : null;
            }
            RomPokemonRecord.SourceGame named = gameFromFileName(rom.getFileName().toString().toLowerCase(Locale.ROOT));
            // A file name naming a hack decides at once; a name naming a retail base is not
            // trusted, and the header decides instead.
            boolean retailBase = named == RomPokemonRecord.SourceGame.FIRERED
                    || named == RomPokemonRecord.SourceGame.LEAFGREEN || named == RomPokemonRecord.SourceGame.RUBY
                    || named == RomPokemonRecord.SourceGame.SAPPHIRE || named == RomPokemonRecord.SourceGame.EMERALD;
            if (named != null && !retailBase && candidates.contains(named)) {
                return named;
            }
            // GBA cartridge header: title at 0xA0, game code at 0xAC.
            byte[] head;
            try (InputStream in = Files.newInputStream(rom)) {
                // 176 bytes cover the header fields read below: the 12-byte title at 160 (0xA0)
                // and the game code at 172 (0xAC), of which three letters are used.
                head = in.readNBytes(176);
            }
            if (head.length < 176) {
                return null;
            }
            String title = new String(head, 160, 12, StandardCharsets.US_ASCII).trim();
            String code = new String(head, 172, 3, StandardCharsets.US_ASCII);
            if (title.startsWith("SNAKEWOOD") && candidates.contains(RomPokemonRecord.SourceGame.SNAKEWOOD)) {
                return RomPokemonRecord.SourceGame.SNAKEWOOD;
            }
            // More species than a retail game means a hack on a retail header.
            if (Gen3SpeciesNameTable.namesFor(rom).size() > 440) {
                // More than 440 species names means a hack on a retail header, so no retail game
                // is claimed.
                return null;
            }
            // The three-letter code maps to a retail game, which is returned only if it is a
            // candidate.
            RomPokemonRecord.SourceGame base = switch (code) {
                case "BPR" -> RomPokemonRecord.SourceGame.FIRERED;
                case "BPG" -> RomPokemonRecord.SourceGame.LEAFGREEN;
                case "AXV" -> RomPokemonRecord.SourceGame.RUBY;
                case "AXP" -> RomPokemonRecord.SourceGame.SAPPHIRE;
                case "BPE" -> RomPokemonRecord.SourceGame.EMERALD;
                default -> null;
            };
            return base != null && candidates.contains(base) ? base : null;
        } catch (Throwable unreadable) {
            return null;
        }
    }

    private static RomPokemonRecord.SourceGame gameFromFileName(String name) {
        // Order matters: longer names are tested before the shorter ones they contain, e.g. "ultra
        // sun" before "sun", "radical red" and "ultra fire red xd" before "fire red", "blazing
        // emerald" before "emerald".
        if (name.contains("ultra") && name.contains("sun")) return RomPokemonRecord.SourceGame.ULTRA_SUN;
        if (name.contains("ultra") && name.contains("moon")) return RomPokemonRecord.SourceGame.ULTRA_MOON;
        if (name.contains("omega") && name.contains("ruby")) return RomPokemonRecord.SourceGame.OMEGA_RUBY;
        if (name.contains("alpha") && name.contains("sapphire")) return RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE;
        if (name.contains("pokemon") && name.contains("sun")) return RomPokemonRecord.SourceGame.POKEMON_SUN;
        if (name.contains("pokemon") && name.contains("moon")) return RomPokemonRecord.SourceGame.POKEMON_MOON;
        // X and Y need the letter alone as the last word, optionally after "pokemon" and before
        // one extension: "pokemon x.sav" and "x.sav" match, "xd.sav" and "max.sav" do not.
        if (name.matches("(?:|.*[^a-z0-9])(?:pokemon[ _-]*)?x(?:\\.[^.]+)?")) return RomPokemonRecord.SourceGame.POKEMON_X;
        if (name.matches("(?:|.*[^a-z0-9])(?:pokemon[ _-]*)?y(?:\\.[^.]+)?")) return RomPokemonRecord.SourceGame.POKEMON_Y;
        if (name.contains("radical") && name.contains("red")) return RomPokemonRecord.SourceGame.RADICAL_RED;
        if (name.contains("gaia")) return RomPokemonRecord.SourceGame.GAIA;
        if (name.contains("ultra") && name.contains("fire") && name.contains("red") && name.contains("xd")) return RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD;
        if (name.contains("blaz") && name.contains("emerald")) return RomPokemonRecord.SourceGame.BLAZING_EMERALD;
        if (name.contains("unbound")) return RomPokemonRecord.SourceGame.UNBOUND;
        if (name.contains("infinite") && name.contains("fusion")) return RomPokemonRecord.SourceGame.INFINITE_FUSION;
        if (name.contains("insurgence")) return RomPokemonRecord.SourceGame.INSURGENCE;
        if (name.contains("xenoverse")) return RomPokemonRecord.SourceGame.XENOVERSE;
        if (name.contains("infinity")) return RomPokemonRecord.SourceGame.INFINITY;
        if (name.contains("renegade")) return RomPokemonRecord.SourceGame.RENEGADE_PLATINUM;
        if (name.contains("volt") && name.contains("white")) return RomPokemonRecord.SourceGame.VOLT_WHITE_2_REDUX;
        if (name.contains("blaze") && name.contains("black")) return RomPokemonRecord.SourceGame.BLAZE_BLACK_2_REDUX;
        if (name.contains("snakewood")) return RomPokemonRecord.SourceGame.SNAKEWOOD;
        if (name.contains("clover")) return RomPokemonRecord.SourceGame.CLOVER;
        if (name.contains("leaf") && name.contains("green")) return RomPokemonRecord.SourceGame.LEAFGREEN;
        if (name.contains("fire") && name.contains("red")) return RomPokemonRecord.SourceGame.FIRERED;
        // Localized spellings of Emerald count as Emerald too
        if (name.contains("emerald")) return RomPokemonRecord.SourceGame.EMERALD;
        if (name.contains("esmeralda") || name.contains("smeraldo")) return RomPokemonRecord.SourceGame.EMERALD;
        if (name.contains("sapphire")) return RomPokemonRecord.SourceGame.SAPPHIRE;
        if (name.contains("ruby")) return RomPokemonRecord.SourceGame.RUBY;
        if (name.contains("brilliant") && name.contains("diamond")) return RomPokemonRecord.SourceGame.BRILLIANT_DIAMOND;
        if (name.contains("shining") && name.contains("pearl")) return RomPokemonRecord.SourceGame.SHINING_PEARL;
        if (name.contains("lets") && name.contains("go") && name.contains("eevee")) return RomPokemonRecord.SourceGame.LETS_GO_EEVEE;
        if (name.contains("lets") && name.contains("go") && name.contains("pikachu")) return RomPokemonRecord.SourceGame.LETS_GO_PIKACHU;
        if (name.contains("platinum")) return RomPokemonRecord.SourceGame.PLATINUM;
        if (name.contains("soul") && name.contains("silver")) return RomPokemonRecord.SourceGame.SOULSILVER;
        if (name.contains("heart") && name.contains("gold")) return RomPokemonRecord.SourceGame.HEARTGOLD;
        if (name.contains("pearl")) return RomPokemonRecord.SourceGame.PEARL;
        if (name.contains("diamond") || name.contains("_d_save")) return RomPokemonRecord.SourceGame.DIAMOND;
        // Italian names: "nero 2" before "nero", "bianco 2" before "bianco"
        if (name.matches(".*(?:^|[^a-z])nero[ _-]*2.*")) return RomPokemonRecord.SourceGame.BLACK2;
        if (name.matches(".*(?:^|[^a-z])bianco[ _-]*2.*")) return RomPokemonRecord.SourceGame.WHITE2;
        // The "2" forms are tested first so "nero 2" is not read as Black; the plain words need a
        // non-letter on both sides or the end of the name.
        if (name.matches(".*(?:^|[^a-z])nero(?:[^a-z].*|)")) return RomPokemonRecord.SourceGame.BLACK;
        if (name.matches(".*(?:^|[^a-z])bianco(?:[^a-z].*|)")) return RomPokemonRecord.SourceGame.WHITE;
        // Game codes with a region letter, as in dumped ROM file names
        Matcher code = Pattern.compile(
                        "(?:^|[^a-z0-9])(ada|apa|cpu|ipk|ipg|irb|ira|ire|ird|axv|axp|bpe|bpr|bpg)[ejpfdisk](?:0\\d)?(?:[^a-z0-9]|$)")
                .matcher(name);
        // A dumped ROM name carries a game code, a region letter and an optional two-digit
        // revision, e.g. "bpre01" gives bpr and so FireRed; the boundaries stop matches inside
        // longer words.
        if (code.find()) {
            return switch (code.group(1)) {
                case "ada" -> RomPokemonRecord.SourceGame.DIAMOND;
                case "apa" -> RomPokemonRecord.SourceGame.PEARL;
                case "cpu" -> RomPokemonRecord.SourceGame.PLATINUM;
                case "ipk" -> RomPokemonRecord.SourceGame.HEARTGOLD;
                case "ipg" -> RomPokemonRecord.SourceGame.SOULSILVER;
                case "irb" -> RomPokemonRecord.SourceGame.BLACK;
                case "ira" -> RomPokemonRecord.SourceGame.WHITE;
                case "ire" -> RomPokemonRecord.SourceGame.BLACK2;
                case "ird" -> RomPokemonRecord.SourceGame.WHITE2;
                case "axv" -> RomPokemonRecord.SourceGame.RUBY;
                case "axp" -> RomPokemonRecord.SourceGame.SAPPHIRE;
                case "bpe" -> RomPokemonRecord.SourceGame.EMERALD;
                case "bpr" -> RomPokemonRecord.SourceGame.FIRERED;
                // The only code left for the default is bpg.
                default -> RomPokemonRecord.SourceGame.LEAFGREEN;
            };
        }
        // Plain "black" and "white" come last; a "2" anywhere in the name makes it the sequel.
        if (name.contains("black") && name.contains("2")) return RomPokemonRecord.SourceGame.BLACK2;
        if (name.contains("white") && name.contains("2")) return RomPokemonRecord.SourceGame.WHITE2;
        if (name.contains("black")) return RomPokemonRecord.SourceGame.BLACK;
        if (name.contains("white")) return RomPokemonRecord.SourceGame.WHITE;
        return null;
    }

    /**
     * The expansion .gba named after the save, or null when there is none, it does not
     * own the save, or another expansion ROM in the folder reads more Pokemon from it.
     */
    private static File expansionRomFor(File save) {
        File parent = save.getParentFile();
        if (parent == null) return null;
        File exact = siblingWithExtension(save, ".gba");
        if (exact == null) return null;
        Path savePath = save.toPath();
        Path romPath = exact.toPath();
        // The namesake must be an expansion ROM, the save must look like an expansion save, and
        // the ROM must claim the save.
        if (ExpansionBridge.gameFor(romPath) == null
                || !ExpansionBridge.looksLikeExpansionSave(savePath)
                || !ExpansionBridge.ownsSave(savePath, romPath)) return null;
        // Any other expansion ROM that reads more valid Pokemon from this save wins over the namesake
        int mine = ExpansionBridge.validMons(savePath, romPath);
        // Every other expansion .gba in the folder is compared by how many valid Pokémon it reads
        // from the save; a strictly higher count refuses the namesake, a tie keeps it.
        File[] siblings = parent.listFiles((dir, fileName) -> fileName.toLowerCase(Locale.ROOT).endsWith(".gba"));
        if (siblings != null) for (File other : siblings) {
            if (other.equals(exact) || ExpansionBridge.gameFor(other.toPath()) == null) continue;
            int theirs = ExpansionBridge.validMons(savePath, other.toPath());
            if (theirs > mine) {
                LOGGER.info("[transfershit] {} reads {} Pokemon with {} but {} with its namesake {} - refusing",
                        save.getName(), theirs, other.getName(), mine, exact.getName());
                return null;
            }
        }
        return exact;
    }

    private static boolean namedAfterExpansionRom(File save) {
        File exact = siblingWithExtension(save, ".gba");
        // Only an expansion ROM with the save's name counts, whether or not it owns the save.
        return exact != null && ExpansionBridge.gameFor(exact.toPath()) != null;
    }

    private static File siblingWithExtension(File file, String extension) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is dropped: "a.b.sav" gives the base "a.b".
        String base = dot >= 0 ? name.substring(0, dot) : name;
        File parent = file.getParentFile();
        if (parent == null) return null;
        File exact = new File(parent, base + extension);
        // An exact same-named file wins outright; this lookup keeps the name's original case,
        // unlike the prefix search.
        if (exact.isFile()) return exact;
        // Otherwise take the candidate whose whole base name is the longest prefix
        // (at least 10 characters) of the file's base name
        File[] candidates = parent.listFiles((dir, fileName) ->
                fileName.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT)));
        if (candidates == null) return null;
        String wanted = base.toLowerCase(Locale.ROOT);
        File best = null;
        int bestOverlap = 0;
        for (File candidate : candidates) {
            String other = candidate.getName();
            int otherDot = other.lastIndexOf('.');
            String otherBase = (otherDot >= 0 ? other.substring(0, otherDot) : other)
                    .toLowerCase(Locale.ROOT);
            int overlap = 0;
            while (overlap < wanted.length() && overlap < otherBase.length()
                    && wanted.charAt(overlap) == otherBase.charAt(overlap)) overlap++;
            // The candidate's whole base must be a prefix of the file's base, at least 10
            // characters long and longer than any earlier match: for "Pokemon Lazarus - my
            // save.sav", "Pokemon Lazarus.gba" (15 characters) qualifies.
            if (overlap == otherBase.length() && overlap > bestOverlap && overlap >= MIN_ROM_NAME_OVERLAP) {
                bestOverlap = overlap;
                best = candidate;
            }
        }
        return best;
    }

    private PCStore clientPc() {
        // Null until a player and level exist.
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return null;
        // Cobblemon's own store first, the synced copy if that fails
        try {
            // Cobblemon's client storage is asked first; if that throws, the synced copy from
            // RomPcSync is used, and a second failure gives null.
            return Cobblemon.INSTANCE.getStorage().getPC(minecraft.player.getUUID(),
                    minecraft.level.registryAccess());
        } catch (Throwable e) {
            try {
                return RomPcSync.get();
            } catch (Throwable alsoNo) {
                return null;
            }
        }
    }

    private void rebuildRightWidgets() {
        // All three per-slot arrays are reset before reading the PC, so an unavailable PC leaves
        // the right grid empty with nothing return-compatible.
        rightWidgets.clear();
        Arrays.fill(rightWidgetsBySlot, null);
        Arrays.fill(returnCompatibleSlots, false);
        PCStore pc = clientPc();
        if (pc == null) return;
        for (int slot = 0; slot < 30; slot++) {
            Pokemon p = pc.get(new PCPosition(destinationBoxIndex, slot));
            if (p == null) continue;
            int col = slot % 6;
            int row = slot / 6;
            int x = rightGridX + col * 20;
            int y = rightGridY + row * 20;
            // Compatibility is computed even when no widget can be made, so the slot still
            // highlights and can still be picked up for a return.
            returnCompatibleSlots[slot] = isReturnCompatible(p);
            ModelWidget widget = ModelWidgets.create(x + 2, y + 2, 14, 14,
                    p.asRenderablePokemon(), 0.7f, 35f, 0.0);
            if (widget != null) {
                rightWidgets.add(widget);
                rightWidgetsBySlot[slot] = widget;
            }
        }
    }

    private boolean isReturnCompatible(Pokemon pokemon) {
        // The origin tag comes from the Pokémon's stored origin data through the return archive;
        // null means it has no usable origin.
        CompoundTag origin = ReturnArchive.forReturn(RomOriginData.read(pokemon));
        var loadedGame = menu.sourceGame;
        // The Switch and HOME routes answer with a preview refusal, null meaning allowed, and both
        // run before the one-way check.
        if (loadedGame != null && origin != null && SwitchReturn.handles(origin, loadedGame)) {
            return SwitchReturn.previewRefusal(origin, loadedGame, pokemon) == null;
        }
        if (loadedGame != null && origin != null && HomeReturn.isHomeTarget(loadedGame)) {
            return HomeReturn.previewRefusal(origin, loadedGame, pokemon) == null;
        }
        // After those routes, a one-way game refuses everything.
        if (loadedGame != null && !loadedGame.supportsReturnToRom()) return false;
        if (loadedGame != null && origin != null && PmdBridge.handles(loadedGame)) {
            return PmdBridge.returnRefusal(pokemon, origin, loadedGame) == null;
        }
        // Past the special routes, both an origin and a loaded game are required.
        if (origin == null || loadedGame == null) return false;
        // Send-on origins answer with their own refusal; null means the origin is not one
        String sent = sendOnRefusal(origin, loadedGame, pokemon);
        // An empty string from sendOnRefusal means allowed and any text means refused; null means
        // no send-on route applies and the checks continue.
        if (sent != null) return sent.isEmpty();
        if (!sameGameOrInterconnected(loadedGame, origin.getString("sourceGame"))) return false;
        if (hackRefusal(origin, loadedGame) != null) return false;
        int dex = pokemon.getSpecies().getNationalPokedexNumber();
        // The raw record is cloned so the form checks below work on a copy rather than on the
        // array taken from the origin tag.
        byte[] raw = origin.getByteArray("rawRecord").clone();
        if (loadedGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            // An expansion game needs its ROM path, then a positive species id for this Pokémon in
            // that ROM; the stored raw species index is passed as a hint, 0 when absent.
            if (menu.romPath == null) return false;
            return ExpansionBridge.speciesIdFor(menu.romPath, pokemon, origin.contains("rawSpeciesIndex") ? origin.getInt("rawSpeciesIndex") : 0) > 0;
        }
        // GBA games with an unchanged species only need a box or party sized record
        if ((loadedGame.family == RomPokemonRecord.Family.GBA_VANILLA ||
                loadedGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED ||
                loadedGame.family == RomPokemonRecord.Family.GBA_UNBOUND)
                && origin.contains("originSpeciesId")
                && origin.getString("originSpeciesId").equals(pokemon.getSpecies().showdownId())) {
            // For a GBA game whose species is unchanged, only 58- and 80-byte records are
            // accepted; any other size refuses.
            return raw.length == 58 || raw.length == 80;
        }
        if (Gen4StorageWriter.supports(loadedGame)) {
            // Gen 4 needs national dex 1 to 493 and a 136-byte record; if the species did not
            // change, the live form must also apply to the record.
            if (!(dex >= 1 && dex <= 493) || raw.length != 136) return false;
            if (origin.getInt("rawSpeciesIndex") == dex
                    && !Gen4FormResolver.applyLiveForm(raw, dex,
                    pokemon.getForm().getName(), pokemon.getAspects())) return false;
            return Gen4FormResolver.supportedByGame(loadedGame, dex, raw);
        }
        if (Gen5StorageWriter.supports(loadedGame)) {
            // Gen 5 follows the same rules with the dex range widened to 649.
            if (!(dex >= 1 && dex <= 649) || raw.length != 136) return false;
            if (origin.getInt("rawSpeciesIndex") == dex
                    && !Gen4FormResolver.applyLiveGen5Form(raw, dex, pokemon)) return false;
            return Gen4FormResolver.supportedByGame(loadedGame, dex, raw);
        }
        if (Gen6StorageWriter.supports(loadedGame)) {
            // Gen 6 needs a 232-byte record and dex 1 to 721.
            return dex >= 1 && dex <= 721 && raw.length == 232;
        }
        if (Gen7StorageWriter.supports(loadedGame)) {
            // Gen 7 needs the same record size with dex up to 807.
            return dex >= 1 && dex <= 807 && raw.length == 232;
        }
        // Any other game asks the species resolver for an id in that game; null refuses.
        return RomSpeciesResolver.reverseResolveForGame(pokemon.getSpecies(), menu.romPath, loadedGame) != null;
    }

    /** Empty string is a legitimate answer (selectable, no message); null means not ours */
    private static String sendOnRefusal(CompoundTag origin,
                                        RomPokemonRecord.SourceGame loadedGame,
                                        Pokemon pokemon) {
        // Game Boy origins answer through the VC route; a null refusal from it still passes the
        // dex cap below.
        if (VcReturn.gameBoyOrigin(origin) != null) {
            String why = VcReturn.previewRefusal(origin, loadedGame);
            // National dex cap: 807 in Ultra Sun/Ultra Moon, 802 otherwise
            int dex = pokemon.getSpecies().getNationalPokedexNumber();
            if (why == null && (dex < 1 || dex > (loadedGame != RomPokemonRecord.SourceGame.ULTRA_SUN
                    && loadedGame != RomPokemonRecord.SourceGame.ULTRA_MOON ? 802 : 807))) {
                why = "This species doesn't exist in " + loadedGame + ".";
            }
            return why == null ? "" : why;
        }
        RomPokemonRecord.SourceGame originGame;
        try {
            // An origin naming no known game is not a send-on case.
            originGame = RomPokemonRecord.SourceGame.valueOf(origin.getString("sourceGame"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        // The same game, a shared interconnect group, or a pair UpwardReturn does not allow
        // returns null, leaving the decision to the ordinary checks.
        if (originGame == loadedGame
                || (originGame.interconnectGroup() != null && originGame.interconnectGroup() == loadedGame.interconnectGroup())
                || !UpwardReturn.allowed(originGame, loadedGame)) return null;
        // Hack refusals come before the upward route's own refusal
        String hack = HackOrigin.refusal(origin, originGame, loadedGame, null);
        // A hack refusal is returned first; only without one does the upward route get asked.
        if (hack != null) return hack;
        String why = UpwardReturn.previewRefusal(origin, originGame, loadedGame,
                pokemon.getSpecies().getNationalPokedexNumber());
        return why == null ? "" : why;
    }

    /** Asks the loaded ROM about the origin. Null when it has nothing to say */
    private String hackRefusal(CompoundTag origin, RomPokemonRecord.SourceGame loadedGame) {
        try {
            RomPokemonRecord.SourceGame originGame = RomPokemonRecord.SourceGame.valueOf(origin.getString("sourceGame"));
            // Unlike the call in sendOnRefusal, this one passes the loaded ROM path.
            return HackOrigin.refusal(origin, originGame, loadedGame, menu.romPath);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static boolean sameGameOrInterconnected(RomPokemonRecord.SourceGame loadedGame, String originGameName) {
        // An exact name match is enough; otherwise a shared non-null interconnect group or an
        // allowed upward route counts, and an unknown name never does.
        if (loadedGame.name().equals(originGameName)) return true;
        RomPokemonRecord.SourceGame originGame;
        try {
            originGame = RomPokemonRecord.SourceGame.valueOf(originGameName);
        } catch (IllegalArgumentException unknown) {
            return false;
        }
        var group = originGame.interconnectGroup();
        return (group != null && group == loadedGame.interconnectGroup())
                || UpwardReturn.allowed(originGame, loadedGame);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The panel background and the 13 px title bar are always drawn; overlays stop here so no
        // grid shows behind them.
        guiGraphics.fill(leftPos, topPos, leftPos + this.imageWidth, topPos + this.imageHeight, 0xf01b6e3f);
        guiGraphics.fill(leftPos, topPos, leftPos + this.imageWidth, topPos + 13, 0xf02fa34d);
        // The overlay replaces both grids
        if (inOverlay()) return;
        // Each grid gets a 2 px backing margin around its 118 by 98 area.
        guiGraphics.fill(leftGridX - 2, leftGridY - 2, leftGridX + 118 + 2, leftGridY + 98 + 2, 0xe8ffffff);
        guiGraphics.fill(rightGridX - 2, rightGridY - 2, rightGridX + 118 + 2, rightGridY + 98 + 2, 0xe8ffffff);
        for (int i = 0; i < 30; i++) {
            int col = i % 6;
            int row = i / 6;
            guiGraphics.fill(leftGridX + col * 20, leftGridY + row * 20,
                    leftGridX + col * 20 + 18, leftGridY + row * 20 + 18, 0x50cdefcd);
            // Return-compatible PC slots are tinted only in ROM mode, the only mode where returns
            // happen.
            int rightColor = returnCompatibleSlots[i] && leftSource() == LeftSource.ROM
                    ? 0x8055ff55 : 0x50cdefcd;
            guiGraphics.fill(rightGridX + col * 20, rightGridY + row * 20,
                    rightGridX + col * 20 + 18, rightGridY + row * 20 + 18, rightColor);
        }
    }

    /**
     * Left empty so the superclass draws no default labels; render draws the title itself.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Overlays draw their header text and return; the grids only draw with no overlay open,
        // and Chest and save modes are handed to renderSideGrids.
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
        if (showingMinecraftSaves && openedForeignSave == null) {
            String header = foreignSaves.isEmpty() ? "No other Minecraft saves found"
                    : "Other saves on this installation (the world you are in is not listed):";
            guiGraphics.drawString(font, header, leftPos + 6, contentY, 16777215, false);
            // In the saves list a status message outranks a live transient message.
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
        // In ROM mode a live transient message outranks everything; once expired it is cleared,
        // and the status line shows, in order, the no-game prompt (or the status), a status
        // message, the one-way notice, then "<game> loaded".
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
        // Draws up to 30 records at the slot each record names rather than at its list index, so
        // gaps in a box stay empty; the held record is left out.
        for (int i = 0; i < box.size() && i < 30; i++) {
            if (i != heldSourceSlotIndex) {
                RomPokemonRecord record = box.get(i);
                // slotNumber is one-based: slotNumber 8 gives physical slot 7, column 1, row 1.
                int physicalSlot = record.slotNumber - 1;
                int col = physicalSlot % 6;
                int row = physicalSlot / 6;
                int x = leftGridX + col * 20;
                int y = leftGridY + row * 20;
                Species species = RomSpeciesResolver.resolve(record, ((RomTransferMenu) this.menu).romPath);
                // A non-null reason means the record cannot move; it gets a border here and the
                // reason in its tooltip.
                boolean transferable = RomSpeciesResolver.whyNotTransferable(record, ((RomTransferMenu) this.menu).romPath)
                        == null;
                drawIcon(guiGraphics, record, x, y, -1);
                // With no icon, the first two characters of the nickname, or "?", stand in.
                if (iconFor(record) == null) {
                    // No icon available: show the first letters of the nickname instead.
                    String marker = record.nickname != null && !record.nickname.isEmpty()
                            ? record.nickname.substring(0, Math.min(2, record.nickname.length())) : "?";
                    guiGraphics.drawCenteredString(font, marker, x + 9, y + 5, record.shiny ? -16744288 : -14979521);
                }
                if (!transferable) {
                    guiGraphics.fill(x, y, x + 18, y + 1, -65281);
                    guiGraphics.fill(x, y + 18 - 1, x + 18, y + 18, -65281);
                    guiGraphics.fill(x, y, x + 1, y + 18, -65281);
                    guiGraphics.fill(x + 18 - 1, y, x + 18, y + 18, -65281);
                }
                // The hovered record also drives the ball report to the server, which
                // syncBallDisplay rate-limits.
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
        // The held record follows the cursor, centred by the 9 px offset.
        if (heldSourceSlotIndex >= 0 && heldSourceSlotIndex < box.size()) {
            RomPokemonRecord held = box.get(heldSourceSlotIndex);
            drawIcon(guiGraphics, held, mouseX - 9, mouseY - 9, -1);
        }
        // A return hold outlines its PC slot and draws that slot's model at the cursor.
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
        // An open picker draws over the grids and suppresses the tooltip.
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
        // Switch-family games get an extra sentence about closing the game first and copying the
        // save back.
        if (game.family.name().startsWith("SWITCH"))
            return base + " Close the game/emulator first, and copy the save back to your console afterwards.";
        return base;
    }

    private void drawGridTitle(GuiGraphics guiGraphics, int gridX, String label, int mouseX, int mouseY) {
        boolean hot = isOverGridTitle(gridX, mouseX, mouseY);
        // Labels wider than 72 px are cut to 66 px plus "..", leaving room for the ▾ marker.
        String fitted = font.plainSubstrByWidth(label, 72);
        if (!fitted.equals(label)) {
            fitted = font.plainSubstrByWidth(label, 66) + "..";
        }
        guiGraphics.drawCenteredString(font, fitted + " \u25be", gridX + 59, contentY + 5, hot ? 16777045 : 16777215);
    }

    private boolean isOverGridTitle(int gridX, double mouseX, double mouseY) {
        // The hot band runs from x + 20 to x + 98 and is 14 px tall, the space between the two
        // arrow buttons.
        return mouseX >= gridX + 20 && mouseX < gridX + 98 && mouseY >= contentY + 2 && mouseY < contentY + 16;
    }

    private int pickerGridX() {
        return boxPicker == 1 ? leftGridX : rightGridX;
    }

    private int pickerFirst() {
        return boxPicker == 1 ? leftBoxFirst() : 0;
    }

    private int pickerCount() {
        return boxPicker == 1 ? leftBoxCount() : destinationBoxCount();
    }

    private int pickerVisibleRows() {
        return 9;
    }

    private void openBoxPicker(int which) {
        // Opening the picker drops every hold, since a box change is about to happen.
        boxPicker = which;
        heldSourceSlotIndex = -1;
        heldReturnSlotIndex = -1;
        heldLeft = null;
        heldRight = -1;
        // Scroll so the current box sits near the middle of the list.
        int current = which == 1 ? currentLeftBox() - leftBoxFirst() : destinationBoxIndex;
        // Centres the current box: at box 150 of the Chest's 300 the scroll is 150 - 4 = 146, then
        // clamped.
        boxPickerScroll = clampPickerScroll(current - pickerVisibleRows() / 2);
    }

    private int clampPickerScroll(int scroll) {
        // Never below 0 and never past the last full page: 300 boxes allow 0 to 291.
        return Math.max(0, Math.min(scroll, Math.max(0, pickerCount() - pickerVisibleRows())));
    }

    private void drawBoxPicker(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x0 = pickerGridX() - 2;
        int y0 = leftGridY - 2;
        int x1 = x0 + 118 + 4;
        int y1 = y0 + 98 + 4;
        // The picker is drawn 400 units forward so it covers the grid contents drawn before it.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 400.0F);
        guiGraphics.fill(x0, y0, x1, y1, -267371486);
        guiGraphics.fill(x0, y0, x1, y0 + 1, -1);
        guiGraphics.fill(x0, y1 - 1, x1, y1, -1);
        int rows = pickerVisibleRows();
        int count = pickerCount();
        int first = pickerFirst();
        int current = boxPicker == 1 ? currentLeftBox() : destinationBoxIndex;
        // With more boxes than the nine visible rows, the right-hand edge gives up room to a
        // scrollbar.
        boolean scrollbar = count > rows;
        int textRight = x1 - (scrollbar ? 6 : 2);
        for (int row = 0; row < rows && boxPickerScroll + row < count; row++) {
            int box = first + boxPickerScroll + row;
            int y = y0 + 2 + row * PICKER_ROW_H;
            boolean hover = mouseX >= x0 && mouseX < textRight && mouseY >= y && mouseY < y + PICKER_ROW_H;
            // The current box stays highlighted even while another row is hovered.
            if (box == current) {
                guiGraphics.fill(x0 + 1, y, textRight, y + PICKER_ROW_H, -2141847723);
            } else if (hover) {
                guiGraphics.fill(x0 + 1, y, textRight, y + PICKER_ROW_H, 1090519039);
            }
            String name = boxPicker == 1 ? leftBoxName(box) : rightBoxName(box);
            int fill = boxPicker == 1 ? leftBoxFill(box) : rightBoxFill(box);
            int capacity = boxPicker == 1 ? leftBoxCapacity(box) : 30;
            String right = fill + "/" + capacity;
            int rightW = font.width(right);
            guiGraphics.drawString(font, font.plainSubstrByWidth(name, textRight - x0 - 8 - rightW), x0 + 4, y + 2,
                    16777215, false);
            // The fill counter is coloured differently for empty, full and partly full boxes.
            guiGraphics.drawString(font, right, textRight - 2 - rightW, y + 2,
                    fill == 0 ? 8978312 : fill >= capacity ? 16746632 : 14540253, false);
        }
        if (scrollbar) {
            int trackTop = y0 + 2;
            int trackHeight = rows * PICKER_ROW_H;
            guiGraphics.fill(x1 - 5, trackTop, x1 - 2, trackTop + trackHeight, 1090519039);
            // Thumb height is proportional with a 6 px minimum: 300 boxes give 99 * 9 / 300 = 2,
            // raised to 6.
            int thumbHeight = Math.max(6, trackHeight * rows / count);
            int maxScroll = count - rows;
            // maxScroll is at least 1 in the divisor; the scrollbar only draws when there are more
            // boxes than rows.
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
        // Clicks inside the picker are always consumed.
        if (!(mouseX < x0) && !(mouseX >= x1) && !(mouseY < y0) && !(mouseY >= y1)) {
            int count = pickerCount();
            if (count > pickerVisibleRows() && mouseX >= x1 - 6) {
                // Click on the scrollbar jumps to that position.
                double fraction = (mouseY - y0 - 2.0) / (pickerVisibleRows() * PICKER_ROW_H);
                // A click on the scrollbar strip jumps by proportion: halfway down the 99 px track
                // with 300 boxes scrolls to round(0.5 * 291) = 146.
                boxPickerScroll = clampPickerScroll((int) Math.round(fraction * (count - pickerVisibleRows())));
                return true;
            }
            // Otherwise the row under the cursor picks a box; the picker closes before the box is
            // set, and a click below the last row is consumed without a change.
            int row = (int) ((mouseY - y0 - 2.0) / PICKER_ROW_H);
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
            return true;
        }
        // A click outside the picker closes it.
        boxPicker = 0;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes an open box picker.
        if (boxPicker != 0 && keyCode == 256) {
            // Key code 256 is Escape; with the picker open it closes the picker instead of the
            // screen.
            boxPicker = 0;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void renderSideGrids(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, LeftSource source) {
        // Status priority here is the transient message, then the status message, then the Chest
        // count line or the save's warning line.
        if (transientMessage != null && System.currentTimeMillis() < transientMessageExpireAtMs) {
            guiGraphics.drawWordWrap(font, Component.literal(transientMessage), leftPos + 6, statusY, imageWidth - 12,
                    16733525);
        } else if (statusMessage != null) {
            guiGraphics.drawWordWrap(font, Component.literal(statusMessage), leftPos + 6, statusY, imageWidth - 12,
                    16777045);
        } else if (source == LeftSource.CHEST) {
            // The count is measured against the 300 boxes of 30.
            String line = "Cobblemon Chest - " + chestContents.size() + " / 9000 stored"
                    + (chestDamaged.isEmpty() ? "" : "   -   " + chestDamaged.size() + " DAMAGED");
            guiGraphics.drawString(font, line, leftPos + 6, statusY, chestDamaged.isEmpty() ? 5635925 : 16755285, false);
        } else {
            guiGraphics.drawString(font,
                    font.plainSubstrByWidth("\"" + openedForeignSave.worldName()
                    + "\" - these are real moves; that save's file is backed up before each one.", imageWidth - 12),
                    leftPos + 6, statusY, 5635925, false);
        }
        // openedForeignSave is non-null in SAVE mode, so the title can read its name.
        String leftTitle = (source == LeftSource.CHEST ? "Chest" : openedForeignSave.worldName()) + " - "
                + leftBoxName(currentLeftBox());
        drawGridTitle(guiGraphics, leftGridX, leftTitle, mouseX, mouseY);
        drawGridTitle(guiGraphics, rightGridX, "Cobblemon - " + rightBoxName(destinationBoxIndex), mouseX, mouseY);
        int midX = leftGridX + 118 + 8;
        int midW = rightGridX - 8 - midX;
        guiGraphics.drawWordWrap(font,
                Component.literal(source == LeftSource.CHEST
                ? "Drag between the boxes. Drag inside the Chest to rearrange."
                : "Drag between the boxes to move a Pok\u00e9mon."), midX, leftGridY, midW, 14540253);
        LeftEntry hovered = null;
        for (int slot = 0; slot < 30; slot++) {
            LeftEntry entry = leftEntriesBySlot[slot];
            // The held entry is left out of its slot and drawn at the cursor further down.
            if (entry != null && (heldLeft == null || heldLeft[1] != slot)) {
                int x = leftGridX + slot % 6 * 20;
                int y = leftGridY + slot / 6 * 20;
                ModelWidget widget = leftWidgetsBySlot[slot];
                if (widget != null) {
                    widget.render(guiGraphics, mouseX, mouseY, partialTick);
                } else {
                    drawInitials(guiGraphics, entry, x, y);
                }
                // Blocked entries get a one-pixel border.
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
            // The held PC slot is skipped so it shows only at the cursor.
            if (widget != null && slot != heldRight) {
                widget.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
        if (heldLeft != null) {
            int slot = heldLeft[1];
            // The held slot is range-checked; with no model, the entry's initials follow the
            // cursor.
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
        // The tooltip shows only when nothing is held, so it does not cover a drag.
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
                // The wording differs by source, since a Pokémon taken from a save leaves that
                // save.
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
        // First two characters of the label, or "?" when there is none.
        String label = entry.label() != null && !entry.label().isEmpty()
                ? entry.label().substring(0, Math.min(2, entry.label().length())) : "?";
        guiGraphics.drawCenteredString(font, label, x + 9, y + 5, -14979521);
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int color, int t) {
        // Four fills draw a t-pixel frame inside the 18 px slot.
        g.fill(x, y, x + 18, y + t, color);
        g.fill(x, y + 18 - t, x + 18, y + 18, color);
        g.fill(x, y, x + t, y + 18, color);
        g.fill(x + 18 - t, y, x + 18, y + 18, color);
    }

    /** Renders the widget centred near the cursor, then puts it back where it was. */
    private static void renderAt(ModelWidget widget, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Moves the widget to the cursor (the 7 px offset centres a 14 px model), draws it, then
        // restores its position so its slot placement is not lost.
        int oldX = widget.getX();
        int oldY = widget.getY();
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
        // The line list is rebuilt every frame from the SourceGame constants.
        List<CompatLine> lines = compatibleGamesLines();
        int listY = contentY + 12;
        int bottom = topPos + imageHeight - 6 - 16 - 4;
        // The list spans from contentY + 12 to 26 px above the panel's bottom; with contentY at
        // topPos + 51 that is (157 - 63) / 10 = 9 rows of 10 px.
        int visibleRows = Math.max(1, (bottom - listY) / 10);
        // The top end is clamped here because the wheel handler only clamps at 0.
        compatScrollOffset = Math.max(0, Math.min(compatScrollOffset,
                Math.max(0, lines.size() - visibleRows)));
        // Legend above the list
        g.drawString(font, "[P] read from a real save   [~] untested, same reader as a [P] in its group"
                + "   * one-way", leftPos + 6, contentY, 0xAAAAAA, false);
        // Two columns per row; the scrollbar takes room from the right edge when shown
        int listRight = leftPos + imageWidth - 6
                - (lines.size() > visibleRows ? 6 : 0);
        // Two columns per row, each half the list width once the scrollbar's room is taken.
        int colW = (listRight - (leftPos + 6)) / 2;
        for (int row = 0; row < visibleRows && compatScrollOffset + row < lines.size(); row++) {
            CompatLine line = lines.get(compatScrollOffset + row);
            int x = leftPos + 6 + line.indent, ry = listY + row * 10;
            // Single-entry lines use the whole width; paired lines split at colW, and both parts
            // are cut to fit.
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
            int thumbH = Math.max(8, trackH * visibleRows / lines.size());
            int maxOffset = lines.size() - visibleRows;
            // The thumb position scales the offset over the free part of the track.
            int thumbY = listY + (maxOffset == 0 ? 0 : (trackH - thumbH) * compatScrollOffset / maxOffset);
            g.fill(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFDDDDDD);
        }
    }

    /** One line of the compatible-games list: left column, optional right column. */
    private record CompatLine(String text, String right, int color, int rightColor, int indent) {}

    private List<CompatLine> compatibleGamesLines() {
        List<CompatLine> out = new ArrayList<>();
        // The LinkedHashMap keeps groups in the order their first game appears in the enum, and
        // games within a group stay in enum order.
        Map<String, List<RomPokemonRecord.SourceGame>> byFamily = new LinkedHashMap<>();
        for (RomPokemonRecord.SourceGame g : RomPokemonRecord.SourceGame.values()) {
            byFamily.computeIfAbsent(groupLabel(g), k -> new ArrayList<>()).add(g);
        }
        for (var e : byFamily.entrySet()) flushFamily(out, e.getKey(), new ArrayList<>(e.getValue()));
        return out;
    }

    /** The header a game groups under: GameCube games together, the rest by family. */
    private static String groupLabel(RomPokemonRecord.SourceGame g) {
        // GameCube games are grouped by bridge rather than by their family.
        if (GameCubeBridge.handles(g)) return "GameCube";
        return familyLabel(g.family);
    }

    /** A family header, then its games two per row. */
    private void flushFamily(List<CompatLine> out, String header,
                             List<RomPokemonRecord.SourceGame> games) {
        // A null header or empty group adds nothing; the list passed in is cleared either way.
        if (header == null || games.isEmpty()) { games.clear(); return; }
        out.add(new CompatLine(header, null, 0xFFFFAA, 0xFFFFAA, 0));
        for (int i = 0; i < games.size(); i += 2) {
            // Games go two per line; an odd last game stands alone with right colour 0.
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
        // " *" marks one-way games, matching the legend above the list.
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
            // All six Switch families share one header, so they merge into one group.
            case SWITCH_SWSH, SWITCH_LGPE, SWITCH_BDSP, SWITCH_PLA, SWITCH_SV, SWITCH_ZA -> "Nintendo Switch";
        };
    }

    // ── Pokemon sprite textures ──

    /** Identity cache of arrival-form icons: no entry = not probed yet, NO_FORM_ICON (the
     *  sentinel below) = no override. Keyed by the record object. */
    private final Map<RomPokemonRecord, Object> arrivalFormIcons =
            new IdentityHashMap<>();
    /**
     * Sentinel meaning "probed, no override", so that a null from get() can still mean "not probed
     * yet".
     */
    private static final Object NO_FORM_ICON = new Object();

    /** The bundled form icon for the form this record arrives with when that differs from
     *  the species' standard form and is not a captured form. One conversion per record per
     *  screen. Any failure falls back to the species icon. */
    private ResourceLocation arrivalFormIcon(RomPokemonRecord r,
            Species species, int nationalDex) {
        // Keyed by record identity, so an equal record from another load is probed again; the
        // cache lives as long as the screen.
        Object cached = arrivalFormIcons.get(r);
        if (cached == null) {
            cached = NO_FORM_ICON;
            try {
                // Only species with more than one form, in games that use form icons, are
                // converted.
                boolean forms = species != null && species.getForms().size() > 1
                        && RomIconPaths.usesFormIcons(r.sourceGame, menu.romPath, iconKeyFor(r));
                if (forms) {
                    // Converts the record as a transfer would, without a player, to see which form
                    // it arrives in; a standard or captured form keeps the species icon.
                    Pokemon arrives = convertLikeATransfer(r);
                    if (arrives != null
                            && !arrives.getForm().getName().equals(
                                arrives.getSpecies().getStandardForm().getName())
                            && !CapturedForms.isCaptured(arrives)) {
                        var arriveDex = arrives.getSpecies().getNationalPokedexNumber();
                        // The first bundled icon found among the candidate paths is used.
                        for (String path : RomIconPaths.formIconCandidates(
                                r.sourceGame, arriveDex, arrives.getForm().getName(),
                                arrives.getAspects())) {
                            ResourceLocation id = RomIconTextureCache.bundled(path);
                            if (id != null) { cached = id; break; }
                        }
                    }
                }
            } catch (Throwable t) { /* a sprite lookup never fails the menu */ }
            // The result, sentinel included, is stored so each record is converted at most once
            // per screen.
            arrivalFormIcons.put(r, cached);
        }
        return cached instanceof ResourceLocation id ? id : null;
    }

    /** Converts the record the way a transfer would, without a target player. */
    private Pokemon convertLikeATransfer(RomPokemonRecord r) {
        // The converter is chosen by family: Mystery Dungeon, Essentials with the save path,
        // legacy Game Boy with the save path, and the ROM converter for everything else; null is
        // passed for the player.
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
        // The dex comes from the record's raw index and the resolved species, -1 when the species
        // is unresolved.
        int dex = RomIconPaths.dexFor(
                r.sourceGame, r.rawSpeciesIndex, species == null ? -1 : species.getNationalPokedexNumber());
        // A bundled form icon overrides the species default
        ResourceLocation form = RomIconTextureCache.bundled(RomIconPaths.formIcon(r, dex));
        if (form != null) return form;
        // Otherwise show the form the Pokemon arrives with, if it differs
        var arrivalForm = arrivalFormIcon(r, species, dex);
        if (arrivalForm != null) return arrivalForm;
        // Fallback: the cached species icon for this ROM, game, key and dex.
        return RomIconTextureCache.get(menu.romPath, menu.sourceGame, iconKeyFor(r), dex);
    }

    /** Essentials records use the decoded species index when one is available; everything
     *  else uses the raw index. */
    private int iconKeyFor(RomPokemonRecord r) {
        // For Essentials a decoded species index, looked up by box and slot, replaces the raw one
        // when it is positive; a lookup failure keeps the raw index.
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
        // No texture means nothing is drawn; the grid then shows initials instead.
        ResourceLocation tex = iconFor(r);
        if (tex == null) return;
        // Icons are 32×32 frames; some games ship two-frame strips (64 tall), drawn from frame 0.
        RenderSystem.enableBlend();
        // Tint is ARGB
        g.setColor(((tintRgba >>> 16) & 0xFF) / 255f, ((tintRgba >>> 8) & 0xFF) / 255f,
                (tintRgba & 0xFF) / 255f, ((tintRgba >>> 24) & 0xFF) / 255f);
        // The tint is ARGB split into 0..1 channels, so -1 gives 1, 1, 1, 1 and leaves the icon
        // unchanged.
        int frameH = RomIconTextureCache
                .isTwoFrameStrip(menu.sourceGame) ? 64 : 32;
        // Draws the top 32 by 32 frame of a 32-wide texture that is frameH tall, scaled into the
        // 18 px slot; the colour is reset after so later drawing is not tinted.
        g.blit(tex, x, y, 18, 18, 0f, 0f, 32, 32, 32, frameH);
        g.setColor(1f, 1f, 1f, 1f);
    }

    // ── Hover tooltip ──

    /** Cursor over a grid slot? */
    private boolean isHovered(int mouseX, int mouseY, int gridX, int gridY) {
        // The bounds are half-open over the 18 px slot, so the 2 px gap belongs to no slot here,
        // unlike in slotAt.
        return mouseX >= gridX && mouseX < gridX + 18 && mouseY >= gridY && mouseY < gridY + 18;
    }

    /** Tooltip for a source-grid Pokemon: name, species, level and gender, plus transfer
     *  warnings. */
    private List<FormattedCharSequence> buildHoverTooltip(RomPokemonRecord record,
                                                          Species species,
                                                          boolean transferable) {
        // An unresolved species shows the raw index with "(unknown)".
        String name = species != null ? species.getName() : "Species #" + record.rawSpeciesIndex + " (unknown)";
        String nick = (record.nickname != null && !record.nickname.isEmpty()) ? record.nickname : name;

        // Level: the decoded level, else computed from experience
        int displayLevel = record.level > 0 ? record.level
                : species != null
                    ? RomToPokemonConverter.levelFromExperience(record.experience, species)
                    : -1;
        // A decoded level of 0 or less is recomputed from experience when the species is known;
        // otherwise the line reads "Lv. ?".
        String levelStr = displayLevel > 0 ? "Lv. " + displayLevel : "Lv. ?";

        // Any gender other than male or female adds nothing.
        String genderStr = switch (RomSpeciesResolver.genderFor(record, species, menu.romPath)) {
            case MALE -> " (M)";
            case FEMALE -> " (F)";
            default -> "";
        };

        List<MutableComponent> lines = new ArrayList<>();
        // Shiny Pokémon show their nickname in aqua.
        lines.add(Component.literal(nick).withStyle(record.shiny
                ? ChatFormatting.AQUA : ChatFormatting.WHITE));
        lines.add(Component.literal(name).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal(levelStr + genderStr).withStyle(ChatFormatting.GRAY));
        // Blocked records show the resolver's reason; one-way games get the two-line warning
        // instead.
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
            // Dungeon-only moves are listed only for Mystery Dungeon records that can transfer.
            var dungeonOnly = PmdBridge.dungeonOnlyMoves(record);
            if (!dungeonOnly.isEmpty()) {
                lines.add(Component.literal(String.join(", ", dungeonOnly) + ": Mystery Dungeon "
                        + "only - Cobblemon has no such move.").withStyle(ChatFormatting.YELLOW));
                lines.add(Component.literal("Kept in its record; it comes back if the Pokémon "
                        + "returns unchanged.").withStyle(ChatFormatting.YELLOW));
            }
        }
        return lines.stream().map(Component::getVisualOrderText).toList();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // For left clicks outside overlays: an open picker takes the click, a grid title opens a
        // picker, Chest and save modes go to sideGridClick, and ROM mode runs the two-click holds
        // below.
        if (button == 0 && !inOverlay()) {
            if (boxPicker != 0) return clickBoxPicker(mouseX, mouseY);
            // Title row = box picker
            if (isOverGridTitle(leftGridX, mouseX, mouseY)) { openBoxPicker(1); return true; }
            if (isOverGridTitle(rightGridX, mouseX, mouseY)) { openBoxPicker(2); return true; }
            if (leftSource() != LeftSource.ROM) {
                return sideGridClick(mouseX, mouseY, false) || super.mouseClicked(mouseX, mouseY, button);
            }
            // A held return is placed only by a click on the left grid; a click anywhere else
            // cancels it, and the same click then carries on below.
            if (heldReturnSlotIndex >= 0) {
                int returnSource = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
                if (returnSource >= 0) {
                    int sourceSlot = heldReturnSlotIndex; heldReturnSlotIndex = -1;
                    // A return only goes to an empty game box slot
                    if (sourceRecordIndexAt(returnSource) >= 0) {
                        transientMessage = "That game box slot is occupied.";
                        transientMessageExpireAtMs = System.currentTimeMillis() + TRANSIENT_MESSAGE_DURATION_MS;
                        return true;
                    }
                    // The return id carries the PC box and slot, then the game box and slot as
                    // one-based numbers.
                    sendMenuButton(RomTransferMenu.encodeReturnId(destinationBoxIndex,
                            sourceSlot, sourceBoxIndex + 1, returnSource + 1));
                    return true;
                }
                // After cancelling, the click can still pick up something on either grid.
                heldReturnSlotIndex = -1; // missed the left grid: cancel the return hold
            }
            if (heldSourceSlotIndex < 0) {
                // Destination grid: return-compatible cells pick up into the return hold
                int destination = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
                if (destination >= 0) {
                    // Only compatible cells are picked up; an occupied incompatible cell gets a
                    // reason from describeReturnIneligibility, and an empty one just consumes the
                    // click.
                    if (returnCompatibleSlots[destination]) {
                        heldReturnSlotIndex = destination;
                    } else {
                        // Say why an occupied cell is not a return target
                        PCStore pc = clientPc();
                        Pokemon occupant = pc == null ? null : pc.get(new PCPosition(destinationBoxIndex, destination));
                        if (occupant != null) {
                            transientMessage = "This Pok\u00e9mon cannot be returned: " + describeReturnIneligibility(occupant);
                            transientMessageExpireAtMs = System.currentTimeMillis() + TRANSIENT_MESSAGE_DURATION_MS;
                        }
                    }
                    return true;
                }
                // Left grid
                var liveSourceBox = currentSourceBox();
                int sIdxPhysical = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
                // The physical slot is mapped back to the record's list index; a click on an empty
                // slot, or off both grids, falls through to the superclass.
                int rec = sourceRecordIndexAt(sIdxPhysical);
                if (rec >= 0) {
                    // ── Preflight transferability guard ──
                    RomPokemonRecord record = liveSourceBox.get(rec);
                    // Transferability is checked at pick-up, so a blocked record is never held.
                    String whyNot = RomSpeciesResolver
                            .whyNotTransferable(record, menu.romPath);
                    if (whyNot == null) {
                        heldSourceSlotIndex = rec;
                    } else {
                        transientMessage = "This Pokemon cannot be transported: " + whyNot;
                        transientMessageExpireAtMs = System.currentTimeMillis() + TRANSIENT_MESSAGE_DURATION_MS;
                    }
                return true;
                }
            } else {
                // With a record held, a click on any PC slot sends the transfer; no occupancy
                // check is made here.
                int d = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
                if (d >= 0) {
                    int sourceIndex = heldSourceSlotIndex;
                    heldSourceSlotIndex = -1;
                    sendMenuButton(RomTransferMenu.encodeTransferId(sourceBoxIndex, sourceIndex, destinationBoxIndex, d));
                    return true;
                }
                // Missed the destination grid: cancel the hold
                heldSourceSlotIndex = -1;
                // Any click off the PC grid cancels the hold and is consumed.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private String describeReturnIneligibility(Pokemon pokemon) {
        // Follows isReturnCompatible's order to name the first check that fails; the last lines
        // are general when no specific cause is found.
        CompoundTag origin = ReturnArchive.forReturn(RomOriginData.read(pokemon));
        RomPokemonRecord.SourceGame loadedGame = menu.sourceGame;
        if (origin == null) {
            return "This Pokémon did not originate from a supported ROM save.";
        }
        if (loadedGame == null) {
            return "No destination game is loaded.";
        }
        if (SwitchReturn.handles(origin, loadedGame)) {
            String back = SwitchReturn.previewRefusal(origin, loadedGame, pokemon);
            return back == null ? "It can go back into this game." : back;
        }
        if (HomeReturn.isHomeTarget(loadedGame)) {
            String home = HomeReturn.previewRefusal(origin, loadedGame, pokemon);
            return home == null ? "It can go in through Pokémon HOME." : home;
        }
        if (PmdBridge.handles(loadedGame)) {
            String why = PmdBridge.returnRefusal(pokemon, origin, loadedGame);
            return why == null ? "It can go back into this game." : why;
        }
        String sent = sendOnRefusal(origin, loadedGame, pokemon);
        if (sent != null && !sent.isEmpty()) return sent;
        if (!sameGameOrInterconnected(loadedGame, origin.getString("sourceGame"))) {
            return "This Pokémon belongs to " + origin.getString("sourceGame")
                + ", which doesn't interconnect with the loaded save.";
        }
        String hack = hackRefusal(origin, loadedGame);
        if (hack != null) return hack;
        if (loadedGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return menu.romPath == null
                ? loadedGame + " needs its ROM beside the save to take a Pokémon back."
                : loadedGame + " has no " + pokemon.getSpecies().getName()
                    + " in the form this one is in.";
        }
        // A Gen 4 or Gen 5 target whose stored record is not 136 bytes points at incomplete origin
        // data.
        if ((Gen4StorageWriter.supports(loadedGame) || Gen5StorageWriter.supports(loadedGame))
                && origin.getByteArray("rawRecord").length != 136) {
            return "Its complete origin memory is missing. Re-import it from the original save with this build before returning it.";
        }
        int dex = pokemon.getSpecies().getNationalPokedexNumber();
        // Above 649 for Gen 5, or 493 otherwise, the species is newer than the loaded game.
        if (dex > (Gen5StorageWriter.supports(loadedGame) ? 649 : 493)) {
            return "This species did not exist in the loaded origin generation.";
        }
        return "This species or form cannot be returned to the loaded game.";
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases finish drags: in Chest and save modes sideGridClick handles drops; in ROM mode
        // a held return dropped on the left grid, or a held record dropped on the PC grid, is sent
        // as a click would send it. Otherwise the hold stays for a second click.
        if (button == 0 && !inOverlay() && boxPicker == 0
                && leftSource() != LeftSource.ROM && (heldLeft != null || heldRight >= 0)
                && sideGridClick(mouseX, mouseY, true)) {
            return true;
        }
        if (button == 0 && heldReturnSlotIndex >= 0 && !inOverlay()) {
            int targetSlot = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
            if (targetSlot >= 0) {
                int returnSlot = heldReturnSlotIndex;
                heldReturnSlotIndex = -1;
                // The same occupied-slot refusal as the click path.
                if (sourceRecordIndexAt(targetSlot) >= 0) {
                    transientMessage = "That game box slot is occupied.";
                    transientMessageExpireAtMs = System.currentTimeMillis() + TRANSIENT_MESSAGE_DURATION_MS;
                    return true;
                }
                sendMenuButton(RomTransferMenu.encodeReturnId(
                    destinationBoxIndex, returnSlot, sourceBoxIndex + 1,
                    targetSlot + 1));
                return true;
            }
        }
        // A press that picked a record up and a release over the PC grid act as a drag.
        if (button == 0 && heldSourceSlotIndex >= 0 && !inOverlay()) {
            int pcSlot = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
            if (pcSlot >= 0) {
                int sourceSlot = heldSourceSlotIndex;
                heldSourceSlotIndex = -1;
                sendMenuButton(RomTransferMenu.encodeTransferId(
                    sourceBoxIndex, sourceSlot, destinationBoxIndex, pcSlot));
                return true;
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** Picks up and drops Pokémon between the left grid (Chest or save) and
     * the PC grid. Returns whether the press or release was consumed. */
    private boolean sideGridClick(double mouseX, double mouseY, boolean release) {
        // Serves both press and release: on release it only completes a drop, returning false on
        // the original slot or empty space so the hold stays for click-to-place.
        LeftSource source = leftSource();
        int leftSlot = slotAt(leftGridX, leftGridY, mouseX, mouseY, 30);
        int rightSlot = slotAt(rightGridX, rightGridY, mouseX, mouseY, 30);
        if (heldLeft != null) {
            int[] from = heldLeft;
            // Releasing on the slot it came from keeps the hold, which is how a plain click picks
            // up.
            if (release && leftSlot == from[1] && from[0] == currentLeftBox()) return false;
            if (rightSlot >= 0) {
                heldLeft = null;
                // PC drops must land on an empty slot; the hold is dropped either way.
                if (pcSlotTaken(rightSlot)) {
                    setTransientMessage("That PC slot is taken - drop it on an empty one.");
                    return true;
                }
                LeftEntry entry = leftEntriesBySlot[from[1]];
                // The entry is read from the current grid, which matches the held box because
                // every box change clears the hold.
                if (entry == null) return true;
                if (source == LeftSource.CHEST) {
                    withdrawFromChest(from[0], from[1], destinationBoxIndex, rightSlot);
                } else if (entry.foreign() != null) {
                    sendSaveTransfer(true, entry.foreign(), null,
                        destinationBoxIndex, rightSlot);
                }
                return true;
            }
            // Inside the Chest a drop on an empty slot of the shown box moves it there; there is
            // no move within another save.
            if (leftSlot >= 0 && source == LeftSource.CHEST) {
                heldLeft = null;
                if (leftEntriesBySlot[leftSlot] != null) {
                    setTransientMessage("That Chest slot is taken.");
                    return true;
                }
                moveWithinChest(from[0], from[1], chestBox, leftSlot);
                return true;
            }
            // A release elsewhere keeps the hold; a press elsewhere cancels it and is consumed
            // only if it landed on a grid.
            if (release) return false;
            heldLeft = null;
            return leftSlot >= 0 || rightSlot >= 0;
        }
        if (heldRight >= 0) {
            int fromSlot = heldRight;
            if (release && rightSlot == fromSlot) return false;
            if (leftSlot >= 0) {
                heldRight = -1;
                if (leftEntriesBySlot[leftSlot] != null) {
                    setTransientMessage("That slot is taken - drop it on an empty one.");
                    return true;
                }
                PCStore pc = clientPc();
                // The PC Pokémon is read again at drop time; if it has gone, nothing is sent.
                Pokemon pokemon = pc == null ? null
                    : pc.get(new PCPosition(destinationBoxIndex, fromSlot));
                if (pokemon == null) return true;
                if (source == LeftSource.CHEST) {
                    sendChest(ChestTransferPayload.deposit(pokemon.getUuid().toString(),
                        chestBox, leftSlot));
                } else if (foreignBox < 0) {
                    setTransientMessage("A save's party can't be sent to - drop it in one of its boxes.");
                } else {
                    sendSaveTransfer(false, null, pokemon.getUuid().toString(),
                        foreignBox, leftSlot);
                }
                return true;
            }
            if (release) return false;
            heldRight = -1;
            return rightSlot >= 0;
        }
        // A release with nothing held does nothing.
        if (release) return false;
        if (leftSlot >= 0) {
            LeftEntry entry = leftEntriesBySlot[leftSlot];
            if (entry == null) return true;
            // Blocked entries refuse to be picked up and say why.
            if (entry.blocker() != null) {
                setTransientMessage("That Pokémon can't come out here: "
                    + entry.blocker());
                return true;
            }
            // The hold records the box as well as the slot.
            heldLeft = new int[] {currentLeftBox(), leftSlot};
            return true;
        }
        if (rightSlot >= 0) {
            // Only an occupied PC slot is picked up; a click on an empty one is still consumed.
            if (pcSlotTaken(rightSlot)) heldRight = rightSlot;
            return true;
        }
        return false;
    }

    private boolean pcSlotTaken(int slot) {
        PCStore pc = clientPc();
        return pc != null && pc.get(new PCPosition(destinationBoxIndex, slot)) != null;
    }

    private void sendMenuButton(int id) {
        // ClientRomBridge gets the first chance to send; if it did not, a negative id means the
        // encoder could not fit the box and slot, and any other id goes through the vanilla
        // container button click.
        if (ClientRomBridge.sendMenuButton(this, id)) {
            return;
        }
        if (id < 0) {
            // The id could not encode this box and slot.
            transientMessage = "That slot is outside the range this screen can address - please report it.";
            transientMessageExpireAtMs = System.currentTimeMillis() + TRANSIENT_MESSAGE_DURATION_MS;
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private int slotAt(int gridX, int gridY, double mouseX, double mouseY, int limit) {
        // Half-open over the 118 by 98 area; inside it each 20 px cell maps to one slot, so gap
        // pixels count toward the slot to their left or above: (45, 25) from the origin gives
        // column 2, row 1, slot 8.
        if (mouseX < gridX || mouseY < gridY
                || mouseX >= gridX + 118
                || mouseY >= gridY + 98) {
            return -1;
        }
        int column = (int) ((mouseX - gridX) / 20.0);
        int row = (int) ((mouseY - gridY) / 20.0);
        int slot = row * 6 + column;
        // limit caps the result; every caller passes 30, the full grid.
        return slot < limit ? slot : -1;
    }

    private int sourceRecordIndexAt(int physicalSlot) {
        // A negative slot, meaning off the grid, matches nothing.
        if (physicalSlot < 0) {
            return -1;
        }
        List<RomPokemonRecord> box = currentSourceBox();
        for (int index = 0; index < box.size(); index++) {
            // slotNumber is one-based, so physical slot 7 matches slotNumber 8; a linear search of
            // at most the box's records.
            if (box.get(index).slotNumber - 1 == physicalSlot) {
                return index;
            }
        }
        return -1;
    }

    /** The ball we last told the server about. */
    private String lastReportedBall = "";
    /**
     * Time of the last report in milliseconds; it starts at 0, so the first report waits for
     * nothing.
     */
    private long lastBallReportAt;
    /**
     * Box-and-slot key of the last reported subject; MIN_VALUE means none yet.
     */
    private int lastSubjectKey = Integer.MIN_VALUE;
    /** Minimum time between reports when the subject has changed. */
    private static final long MIN_BALL_REPORT_INTERVAL_MS = 250L;
    /** Time between repeated reports for an unchanged subject. */
    private static final long BALL_HEARTBEAT_MS = 1000L;

    /** Reports the ball of the held or hovered Pokémon to the server,
     * rate-limited. */
    private void syncBallDisplay(RomPokemonRecord hovered) {
        // A held record wins over the hovered one; its list index is used while held, the hovered
        // record's one-based slotNumber otherwise.
        int subjectSlot = heldSourceSlotIndex >= 0 ? heldSourceSlotIndex
            : (hovered == null ? -1 : hovered.slotNumber);
        // The key is box * 1000 + slot, e.g. box 2 and slot 7 give 2007; no subject gives box *
        // 1000 - 1.
        int subjectKey = sourceBoxIndex * 1000 + subjectSlot;
        boolean changed = subjectKey != lastSubjectKey;
        // A new subject waits the short interval, an unchanged one the heartbeat.
        long sinceLastReport = System.currentTimeMillis() - lastBallReportAt;
        // A changed subject waits 250 ms since the last report, an unchanged one 1000 ms.
        if (sinceLastReport < (changed ? MIN_BALL_REPORT_INTERVAL_MS : BALL_HEARTBEAT_MS))
            return;
        RomPokemonRecord subject = hovered;
        List<RomPokemonRecord> box = currentSourceBox();
        if (heldSourceSlotIndex >= 0 && heldSourceSlotIndex < box.size()) {
            subject = box.get(heldSourceSlotIndex);
        }
        lastSubjectKey = subjectKey;
        // An unresolved ball is reported as the empty string.
        sendBall(ballIdFor(subject));
    }

    /** Resolved ball ids, keyed by game and ball index. */
    private static final Map<String, String> BALL_ID_CACHE = new HashMap<>();
    /**
     * Set on the first send failure; static, so it stays set for later screens in the same run.
     */
    private static boolean ballSendUnavailable;

    private static String ballIdFor(RomPokemonRecord record) {
        try {
            // No record, no game, or a ball index of 0 or less gives "" without touching the
            // cache.
            if (record == null || record.sourceGame == null
                    || record.ballIndex <= 0) return "";
            // The key is "<GAME>:<index>", e.g. "EMERALD:4"; empty results are cached as well.
            String key = record.sourceGame.name() + ":" + record.ballIndex;
            String cached = BALL_ID_CACHE.get(key);
            if (cached != null) return cached;
            // Clover uses its own table, DS and 3DS games the Gen 4 table, and every other game
            // the default table.
            PokeBall ball = record.sourceGame == RomPokemonRecord.SourceGame.CLOVER
                ? RomBallIdTable.resolveClover(record.ballIndex)
                : (record.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS
                || record.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS
                ? RomBallIdTable.resolveGen4(record.ballIndex)
                : RomBallIdTable.resolve(record.ballIndex));
            // A ball with no name resolves to "".
            String id = ball == null || ball.getName() == null ? ""
                : ball.getName().toString();
            BALL_ID_CACHE.put(key, id);
            return id;
        } catch (Throwable cosmeticOnly) {
            return "";
        }
    }

    private void sendBall(String ballId) {
        if (ballSendUnavailable) return;
        try {
            // The time is recorded before sending, so the rate limit counts attempts rather than
            // successes.
            lastReportedBall = ballId;
            lastBallReportAt = System.currentTimeMillis();
            PacketDistributor.sendToServer(new SelectedBallPayload(ballId));
        } catch (Throwable cosmeticOnly) {
            // The ball display is cosmetic; stop sending after the first failure.
            ballSendUnavailable = true;
        }
    }

    @Override
    public void onClose() {
        // Clear the reported ball before closing.
        lastSubjectKey = Integer.MIN_VALUE;
        // Resets the rate-limit state, then sends an empty ball id directly so the server stops
        // showing one.
        lastBallReportAt = 0L;
        sendBall("");
        if (minecraft.level != null && minecraft.player != null) {
            // Plays Cobblemon's PC-off sound locally when that sound event is registered.
            SoundEvent pcOff = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off")
            );
            if (pcOff != null) {
                minecraft.level.playLocalSound(
                    minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(),
                    pcOff, SoundSource.BLOCKS, 0.8f, 1.0f, false
                );
            }
        }
        super.onClose();
        // The icon texture cache is cleared after the screen closes.
        RomIconTextureCache.clear();
    }

    private static boolean isRetailGame(RomPokemonRecord.SourceGame game) {
        // Only the five retail Gen 3 games count; this decides which candidates a ROM header may
        // override.
        return switch (game) {
            case FIRERED, LEAFGREEN, RUBY, SAPPHIRE, EMERALD -> true;
            default -> false;
        };
    }

    /** Gen 3 games that share one storage layout. */
    private static final List<RomPokemonRecord.SourceGame> GEN3_SAME_LAYOUT =
        List.of(
            RomPokemonRecord.SourceGame.FIRERED,
            RomPokemonRecord.SourceGame.LEAFGREEN,
            RomPokemonRecord.SourceGame.RUBY, RomPokemonRecord.SourceGame.SAPPHIRE,
            RomPokemonRecord.SourceGame.EMERALD,
            RomPokemonRecord.SourceGame.SNAKEWOOD, RomPokemonRecord.SourceGame.CLOVER,
            RomPokemonRecord.SourceGame.BLAZING_EMERALD,
            RomPokemonRecord.SourceGame.ULTRA_FIRE_RED_XD);

    private static String spacedName(String fileName) {
        // Lower-cases, turns runs of _ and - into single spaces, then collapses repeated spaces:
        // "Fire_Red--Omega" becomes "fire red omega".
        return fileName.toLowerCase(Locale.ROOT)
            .replaceAll("[_\\-]+", " ").replaceAll(" +", " ");
    }

    /** The name of an unsupported hack recognised from the file name, or null. */
    private static String unsupportedHackNamed(String fileName) {
        String n = spacedName(fileName);
        if (n.contains("mega light platinum")) return "Mega Light Platinum";
        return null;
    }

    /** The name of a hack recognised from the file name, or null when none
     * matches. */
    private static String retailReadHackNamed(String fileName) {
        String n = spacedName(fileName);
        if (n.contains("fire red omega") || n.contains("firered omega")) return "Fire Red Omega";
        if (n.contains("light platinum")) return "Light Platinum";
        if (n.contains("flora sky")) return "Flora Sky";
        if (n.contains("my ass")) return "My Ass";
        return null;
    }

    /** The 3DS game this save file is, from the version byte in the save.
     * Null when the size is unknown, the byte names no 3DS game, or the byte
     * doesn't match the file size. */
    private static RomPokemonRecord.SourceGame threeDsVersion(Path path) {
        try {
            long size = Files.size(path);
            // Offset of the version byte for each known save size.
            int base = size == 415232 || size == 483328 ? 0x14004
                : size == 441856 ? 0x1204
                    : size == 445440 ? 0x1404 : -1;
            // The version byte sits at a different offset for each known save size; any other size
            // gives null.
            if (base < 0) return null;
            int version;
            try (InputStream in = Files.newInputStream(path)) {
                // Reads only up to the version byte; a file too short to hold it gives null.
                byte[] head = in.readNBytes(base + 1);
                if (head.length <= base) return null;
                version = head[base] & 0xff;
            }
            RomPokemonRecord.SourceGame game = switch (version) {
                case 24 -> RomPokemonRecord.SourceGame.POKEMON_X;
                case 25 -> RomPokemonRecord.SourceGame.POKEMON_Y;
                case 26 -> RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE;
                case 27 -> RomPokemonRecord.SourceGame.OMEGA_RUBY;
                case 30 -> RomPokemonRecord.SourceGame.POKEMON_SUN;
                case 31 -> RomPokemonRecord.SourceGame.POKEMON_MOON;
                case 32 -> RomPokemonRecord.SourceGame.ULTRA_SUN;
                case 33 -> RomPokemonRecord.SourceGame.ULTRA_MOON;
                default -> null;
            };
            if (game == null) return null;
            // The version byte must agree with the file's size.
            boolean fits = switch (game) {
                // The named game must also match the size, so a byte of 24 in a Sun/Moon-sized
                // file is rejected.
                case POKEMON_X, POKEMON_Y -> size == 415232;
                case OMEGA_RUBY, ALPHA_SAPPHIRE -> size == 483328;
                case POKEMON_SUN, POKEMON_MOON -> size == 441856;
                default -> size == 445440;
            };
            return fits ? game : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Whether two games belong to the same 3DS version pair. */
    private static boolean sameThreeDsPair(RomPokemonRecord.SourceGame a, RomPokemonRecord.SourceGame b) {
        // Games outside any pair (0) never match, not even each other.
        return threeDsPairOf(a) != 0 && threeDsPairOf(a) == threeDsPairOf(b);
    }

    private static int threeDsPairOf(RomPokemonRecord.SourceGame g) {
        // Pair numbers only group the two versions of each 3DS generation; their values carry no
        // other meaning.
        return switch (g) {
            case POKEMON_X, POKEMON_Y -> 1;
            case OMEGA_RUBY, ALPHA_SAPPHIRE -> 2;
            case POKEMON_SUN, POKEMON_MOON -> 3;
            case ULTRA_SUN, ULTRA_MOON -> 4;
            default -> 0;
        };
    }

    /** The game of the pair that the file's version byte names, or both when
     * it names neither. */
    private static List<RomPokemonRecord.SourceGame> byVersionByte(
            Path path, RomPokemonRecord.SourceGame a, RomPokemonRecord.SourceGame b) {
        RomPokemonRecord.SourceGame own = threeDsVersion(path);
        // A null version matches neither game, so both are offered for the player to choose.
        if (own == a || own == b) return List.of(own);
        return List.of(a, b);
    }
}
