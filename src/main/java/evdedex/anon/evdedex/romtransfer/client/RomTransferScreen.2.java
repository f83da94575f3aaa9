package evdedex.anon.evdedex.romtransfer.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import evdedex.anon.evdedex.romtransfer.ChestResultPayload;
import evdedex.anon.evdedex.romtransfer.ChestTransferPayload;
import evdedex.anon.evdedex.romtransfer.CobblemonChest;
import evdedex.anon.evdedex.romtransfer.MinecraftSaveScan;
import evdedex.anon.evdedex.romtransfer.PokemonShelf;
import evdedex.anon.evdedex.romtransfer.RomImports;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Player-facing window for Rom Transfer.
 */
public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Top of the content region. */
    private int contentY;

    // Left-pane view state.
    private boolean showingFileList = false;
    private boolean showingCandidateList = false;
    private boolean showingCompatibleGames = false;
    /** Scroll offset (first visible row) of the compatible-games window. */
    private int compatScrollOffset = 0;
    private boolean showingMinecraftSaves = false;
    private List<MinecraftSaveScan.ForeignSave> foreignSaves = List.of();
    private MinecraftSaveScan.ForeignSave openedForeignSave = null;
    private int foreignScrollOffset = 0;
    private boolean foreignPushMode = false;

    private boolean showingChest = false;
    private List<CobblemonChest.Stored> chestContents = List.of();
    private List<CobblemonChest.Damaged> chestDamaged = List.of();
    private int chestBox = 0;
    /** Last Chest box viewed; used as the starting box when the Chest is opened again. */
    private static int rememberedChestBox = 0;
    /** Box currently shown for the opened foreign save. */
    private int foreignBox = 0;
    private int fileScrollOffset = 0;
    /**
     * Status line shown in the left pane. Null means no status.
     */
    private volatile String statusMessage = null;
    /** Short-lived message, shown until {@link #transientMessageExpireAtMs}. */
    private String transientMessage = null;
    private long transientMessageExpireAtMs = 0L;
    private File pendingSaveFile;
    private File pendingRomFile;

    private void beginLoadMinecraftSaves() {
        try {
            Path saves = Minecraft.getInstance().gameDirectory.toPath().resolve("saves");
            String current = currentWorldFolderName();
            foreignSaves = MinecraftSaveScan.scan(saves, current,
                    Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID());
            openedForeignSave = null;
            foreignScrollOffset = 0;
            foreignPushMode = false;
            showingMinecraftSaves = true;
            // Pick up cross-save transfers that are still pending.
            ClientSaveBridge.resumePending();
            // The status is set only when no saves were found. Otherwise any old status is
            // cleared.
            statusMessage = foreignSaves.isEmpty()
                    ? "No other Minecraft saves found in " + saves : null;
        } catch (Exception e) {
            // On failure, the saves view is not switched on, but the widgets are still rebuilt so
            // the error shows.
            LOGGER.error("[transfershit] could not scan Minecraft saves", e);
            statusMessage = "Could not read the saves folder: " + e.getMessage();
        }
        rebuildStepWidgets();
    }

    /** Folder name of the world this client is playing, or null when there is no server. */
    private String currentWorldFolderName() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // LevelResource.ROOT resolves to the world folder plus ".", so its parent is the world
        // folder itself and getFileName yields that folder's name.
        return server == null ? null : server.getWorldPath(LevelResource.ROOT).getParent().getFileName().toString();
    }

    /** Shows {@code message} for a few seconds. */
    private void setTransientMessage(String message) {
        transientMessage = message;
        // The message lasts 3000 ms from the moment it is set. A newer message replaces it and
        // restarts the timer.
        transientMessageExpireAtMs = System.currentTimeMillis() + 3000L;
    }

    /** Every Pokemon in this player's client-side PC. */
    private List<Pokemon> ownPcPokemon() {
        List<Pokemon> out = new ArrayList<>();
        PCStore pc = clientPc();
        if (pc == null) {
            return out;
        }
        // Empty PC slots come back as null and are skipped.
        for (Pokemon pokemon : pc) {
            if (pokemon != null) {
                out.add(pokemon);
            }
        }
        return out;
    }

    private void sendSaveTransfer(boolean pull, MinecraftSaveScan.ForeignPokemon mon,
            String ownPokemonUuid, int destBox, int destSlot) {
        // A pull reads the Pokemon's own store file. A push writes into the opened save's PC store
        // file. When that file is null, nothing is sent and no re-scan is scheduled.
        Path store = pull ? mon.storeFile() : openedForeignSave.pcStoreFile();
        if (store == null) {
            setTransientMessage("That save has no PC storage file to write into.");
            return;
        }
        try {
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
        foreignRescanAgainIn = 40;
    }

    /** Re-reads the saves and reopens the save that was open, keeping its box where possible. */
    void rescanOpenedSave() {
        if (!showingMinecraftSaves) {
            return;
        }
        // The open world name and box are captured first, because the scan builds new ForeignSave
        // objects. The open save is then found again by world name, not by identity.
        String openWorld = openedForeignSave == null ? null : openedForeignSave.worldName();
        int wasBox = foreignBox;
        try {
            Path saves = Minecraft.getInstance().gameDirectory.toPath().resolve("saves");
            foreignSaves = MinecraftSaveScan.scan(saves, currentWorldFolderName(),
                    Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID());
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not re-scan Minecraft saves", e);
            // If the re-scan fails, the previous list and open save stay as they were.
            return;
        }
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
            // The old box is clamped into the reopened save's range. With first 0, a count of 30
            // and wasBox 35, the result is 29. With a count of 0 it falls back to first.
            foreignBox = Math.max(first, Math.min(wasBox, first + leftBoxCount() - 1));
        }
        // A held pick-up may point into the old scan, so it is dropped.
        heldLeft = null;
        rebuildLeftWidgets();
        rebuildStepWidgets();
    }

    private void beginChest() {
        try {
            CobblemonChest.Scan found = CobblemonChest.scan();
            chestContents = found.stored();
            chestDamaged = found.damaged();
            // refreshChest calls back into this method, so the remembered box is only applied on
            // first opening. A refresh keeps the box being viewed.
            if (!showingChest) {
                // Box indices are clamped to 0..299.
                chestBox = Math.max(0, Math.min(rememberedChestBox, 299));
            }
            showingChest = true;
            heldLeft = null;
            heldRight = -1;
            statusMessage = null;
        } catch (Exception e) {
            LOGGER.error("[chest] could not read the Chest", e);
            // The Chest view is left in whatever state it was in, and the error is shown as the
            // status.
            statusMessage = "Could not read the Chest: " + e.getMessage();
        }
        rebuildLeftWidgets();
        rebuildStepWidgets();
    }

    private void layoutChestCreatePrompt() {
        int afterListY = contentY + 6 + 96 + 4;
        int halfW = (imageWidth - 18) / 2;
        addRenderableWidget(Button.builder(Component.literal("Create the Chest"), b -> {
            // The view is reopened only when creation reports success. Otherwise the prompt stays.
            if (CobblemonChest.create()) {
                beginChest();
            } else {
                setTransientMessage("Could not create that folder - see the game log.");
            }
        }).tooltip(Tooltip.create(Component.literal("Creates one folder at that path. Nothing else on your computer is touched.")))
                .bounds(leftPos + 6, afterListY, halfW, 16).build());
        addRenderableWidget(Button.builder(Component.literal("Not now"), b -> {
            showingChest = false;
            rebuildLeftWidgets();
            rebuildStepWidgets();
        }).bounds(leftPos + 12 + halfW, afterListY, halfW, 16).build());
    }

    /** Contents of the Chest box currently shown. */
    private List<CobblemonChest.Stored> chestBoxContents() {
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
        // Slot numbers outside 0..29 are ignored. If all 30 slots are taken, the result is -1.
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
            PacketDistributor.sendToServer(payload);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not send the request", e);
            setTransientMessage("Could not send that request: " + e.getMessage());
        }
    }

    private void withdrawFromChest(int box, int slot, int pcBox, int pcSlot) {
        // The slot is looked up again at click time. If it is now empty, the view is refreshed to
        // match.
        CobblemonChest.Stored stored = CobblemonChest.at(box, slot);
        if (stored == null) {
            setTransientMessage("There is nothing there any more.");
            refreshChest();
            return;
        }
        // The blocker check runs before the withdraw call, so a Pokemon that can't come out here
        // is not read out of the Chest.
        String blocker = chestBlockerFor(stored);
        if (blocker != null) {
            setTransientMessage("That Pok\u00e9mon can't come out here: " + blocker);
            return;
        }
        CompoundTag mon;
        try {
            mon = CobblemonChest.withdraw(box, slot, PokemonShelf.live(), null);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not read the Pokemon out of the Chest", e);
            setTransientMessage("Could not read that Pok\u00e9mon out of your Chest: " + e.getMessage());
            return;
        }
        // A null tag is reported to the player as a species or form missing from this pack.
        if (mon == null) {
            setTransientMessage("That Pok\u00e9mon can't come out here - its species or form does not exist in this pack.");
            return;
        }
        try {
            // The offer carries both the Chest box and slot and the target PC box and slot.
            PacketDistributor.sendToServer(ChestResultPayload.offer(box, slot, mon, pcBox, pcSlot));
        } catch (Throwable e) {
            LOGGER.error("[chest] could not offer the Pokemon to the server", e);
            setTransientMessage("Could not send that request: " + e.getMessage());
        }
    }

    private void moveWithinChest(int fromBox, int fromSlot, int toBox, int toSlot) {
        CobblemonChest.Result moved;
        try {
            moved = CobblemonChest.moveWithin(fromBox, fromSlot, toBox, toSlot);
        } catch (Throwable e) {
            LOGGER.error("[chest] could not move within the Chest", e);
            setTransientMessage("Could not move it: " + e.getMessage());
            return;
        }
        // Only SUCCESS shows no message. The refresh below runs for every result, but not when
        // moveWithin threw.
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
        refreshChest();
    }

    private void restoreDamagedChestFiles() {
        // One entry that throws is counted as IO_ERROR and the loop goes on, so the other files
        // are still tried.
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
        // With 1 restored and no failures, this reads "Restored 1 damaged file. The damaged
        // original is kept...". With 2 restored and one failure, it reads "Restored 2. Could not
        // restore: <label> - <reason>".
        String message = unrecoverable.isEmpty()
                ? "Restored " + restored + " damaged file" + (restored == 1 ? "" : "s") + ". The damaged original"
                + (restored == 1 ? " is" : "s are") + " kept in the Chest's backups folder."
                : (restored > 0 ? "Restored " + restored + ". " : "") + "Could not restore: "
                + String.join("; ", unrecoverable);
        // The refresh comes before the status is set, because a successful beginChest clears
        // statusMessage and would wipe this summary.
        refreshChest();
        statusMessage = message;
    }

    public void refreshChest() {
        if (!showingChest) {
            return;
        }
        beginChest();
    }

    /** Why a stored Pokemon cannot be withdrawn in this pack, or null when it can. */
    private String chestBlockerFor(CobblemonChest.Stored stored) {
        try {
            String speciesId = stored.speciesId();
            // A namespaced id is cut after the first colon, so "ns:some_name" becomes "some_name".
            // If that is not found, the underscores are dropped and "somename" is tried.
            String bare = speciesId.contains(":") ? speciesId.substring(speciesId.indexOf(':') + 1) : speciesId;
            Species species = PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT));
            if (species == null) {
                species = PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT).replace("_", ""));
            }
            return PokemonShelf.hardBlocker(stored.mon(), species);
        } catch (Throwable registryUnavailable) {
            return null;
        }
    }

    private void layoutMinecraftSaveButtons() {
        int pitch = 16;
        // Six rows of 16 pixels start at contentY + 6, with a 4-pixel gap after them, so the nav
        // row sits at contentY + 106.
        int afterListY = contentY + 6 + 6 * pitch + 4;
        int end = Math.min(foreignSaves.size(), foreignScrollOffset + 6);
        for (int i = foreignScrollOffset; i < end; i++) {
            MinecraftSaveScan.ForeignSave save = foreignSaves.get(i);
            int y = contentY + 6 + (i - foreignScrollOffset) * pitch;
            String label = save.problem() != null ? save.worldName() + "  -  " + save.problem()
                    : save.worldName() + "  -  " + save.transferableCount() + "/" + save.pokemon().size()
                    + " transferable, " + save.boxCount() + " boxes";
            Button button = Button.builder(Component.literal(label), b -> openForeignSave(save))
                    .bounds(leftPos + 6, y, imageWidth - 12, 14).build();
            // A save with neither a PC store file nor any Pokemon gets a disabled row.
            button.active = save.pcStoreFile() != null || !save.pokemon().isEmpty();
            addRenderableWidget(button);
        }
        int colW = (imageWidth - 18) / 2;
        int navX = leftPos + 6;
        addRenderableWidget(Button.builder(Component.literal("Scroll"), b -> {
            int size = foreignSaves.size();
            // Wraps back to the top after the last page.
            foreignScrollOffset = foreignScrollOffset + 6 >= size ? 0 : foreignScrollOffset + 6;
            rebuildStepWidgets();
        }).bounds(navX, afterListY, colW, 16).build());
        navX += colW + 6;
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
            showingMinecraftSaves = false;
            rebuildLeftWidgets();
            rebuildStepWidgets();
        }).bounds(navX, afterListY, colW, 16).build());
    }

    private void openForeignSave(MinecraftSaveScan.ForeignSave save) {
        openedForeignSave = save;
        foreignScrollOffset = 0;
        // Opening a save always starts at box 0 with nothing held on either side.
        foreignBox = 0;
        heldLeft = null;
        heldRight = -1;
        rebuildLeftWidgets();
        rebuildStepWidgets();
    }

    /** Pokemon picked up on the left and right panes; null and -1 when nothing is held. */
    private int[] heldLeft = null;
    private int heldRight = -1;
    /** Ticks until the deferred re-scan, or -1 when none is pending. */
    private int foreignRescanIn = -1;
    /** A second deferred re-scan behind the first - see rescanOpenedSave(). */
    private int foreignRescanAgainIn = -1;

    private List<java.io.File> folderFiles = List.of();

    /**
     * Toggles the compatible-games window and closes the file and candidate lists.
     */
    private void toggleCompatibleGamesWindow() {
        showingCompatibleGames = !showingCompatibleGames;
        // The scroll position resets on every toggle, whether the window is opening or closing.
        compatScrollOffset = 0;
        showingFileList = false;
        showingCandidateList = false;
        rebuildStepWidgets();
    }

    private void layoutFileButtons() {
        int pitch = 16, rowW = imageWidth - 12;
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
        int columns = leftBehind > 0 ? 4 : 3;
        // Widths leave a 6-pixel gap before, between and after the buttons. For a width of 200,
        // three columns gives (200 - 24) / 3 = 58 each.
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
                // The summary returned here becomes the status line and is also logged.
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
        int colW = (imageWidth - 12) / 3;
        // This is ceiling division: 7 games need 3 rows, so Cancel sits at contentY + 6 + 48 + 4.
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
                showingCandidateList = false;
                pendingSaveFile = null;
                pendingRomFile = null;
                rebuildStepWidgets();
            }).bounds(leftPos + 6, cancelY, imageWidth - 12, 14).build());
        }
    }

}
