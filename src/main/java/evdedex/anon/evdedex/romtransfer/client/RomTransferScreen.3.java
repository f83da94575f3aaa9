package evdedex.anon.evdedex.romtransfer.client;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import evdedex.anon.evdedex.romtransfer.ExpansionBridge;
import evdedex.anon.evdedex.romtransfer.Gen3SpeciesNameTable;
import evdedex.anon.evdedex.romtransfer.HackOrigin;
import evdedex.anon.evdedex.romtransfer.RomImports;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import remoteoutput.network.LoadRomSourcePayload;

public final class RomTransferScreen extends AbstractContainerScreen<RomTransferMenu> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private int leftGridX;
    private int leftGridY;
    private int rightGridX;
    private int rightGridY;

    private boolean showingFileList;
    private boolean showingCandidateList = false;
    private boolean showingCompatibleGames = false;
    private int compatScrollOffset = 0;

    /** Which side's box picker is open (0 = none). */
    private int boxPicker = 0;
    /** Scroll offset (rows) of the open box picker. */
    private int boxPickerScroll = 0;

    // Files listed from the shared ROM imports folder.
    private List<File> folderFiles = List.of();
    private int fileScrollOffset = 0;
    private List<RomPokemonRecord.SourceGame> candidateGames = List.of();
    private volatile String statusMessage = null;

    /** Display name of a source game. */
    public static String gameLabel(RomPokemonRecord.SourceGame game) {
        // This switch has no default, so a new SourceGame constant without a label here fails to
        // compile.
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
            // Any game not listed above, including ones added later, reports UNTESTED.
            default ->
                    Status.UNTESTED;
        };
    }

    // ── Open + Load Source file list ──────────────────────────────────────────
    /** Shared ROM imports folder, created if missing. */
    private static Path romImportsFolder() throws java.io.IOException {
        return RomImports.sharedCreating();
    }

    /** Opens the folder that Load Source reads in the desktop file explorer. */
    private void openImportsFolder() {
        try {
            Path folder = romImportsFolder();
            LOGGER.info("[transfershit] opening ROM imports folder: {}", folder);
            // This opens the folder with the platform's default handler. Any failure is shown as a
            // status message.
            net.minecraft.Util.getPlatform().openFile(folder.toFile());
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not open the ROM imports folder", e);
            this.statusMessage = "Could not open the folder: " + e.getMessage();
        }
    }

    /** Cartridge and archive types that can be scanned. */
    private static boolean isCartridgeOrArchive(String lowercaseName) {
        // The caller must pass a lower-cased name, because the suffix checks are case-sensitive.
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
        // While the box picker is open, it takes every wheel event, even one with no vertical
        // movement. Each notch moves it by two rows.
        if (this.boxPicker != 0) {
            this.boxPickerScroll = clampPickerScroll(this.boxPickerScroll + dir * 2);
            return true;
        }
        // Hovering a box-contents grid scrolls that side's box.
        if (!inOverlay() && dir != 0) {
            // Each grid's hit area is 118 by 98 pixels from its origin, with the right and bottom
            // edges excluded.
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
            compatScrollOffset = Math.max(0, compatScrollOffset + (scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0));
            // When the offset does not move, the event is passed on to the parent screen.
            return compatScrollOffset != before || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // With six or fewer files every row fits, so the list does not scroll.
        if (showingFileList && folderFiles.size() > 6) {
            int before = fileScrollOffset;
            // Clamps the offset to [0, size - 6] so six rows stay filled. For example, 10 files
            // allow offsets 0 to 4. Rows are widgets, so a change needs a rebuild.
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
        // A recognized emulator state closes the list and shows the reason. No scan thread is
        // started for it.
        if (stateReject != null) {
            this.showingFileList = false;
            this.statusMessage = stateReject;
            rebuildStepWidgets();
            return;
        }
        this.showingFileList = false;
        // The file list closes before the background scan starts, so the same row cannot be
        // clicked twice.
        this.statusMessage = "Scanning " + chosen.getName() + " for a known format...";
        rebuildStepWidgets();
        // The scan runs off the client thread. Every UI field it changes is written inside
        // Minecraft.execute, so those writes happen on the client thread.
        Thread scanThread = new Thread(() -> {
            try {
                LOGGER.info("[transfershit] scanning {}", chosen.getAbsolutePath());
                Path p = chosen.toPath();
                // Hacks the machine can't read are recognized by file name and refused.
                String dead = unsupportedHackNamed(chosen.getName());
                if (dead != null) {
                    String msg = chosen.getName() + " looks like a " + dead + " save. "
                            + dead + " isn't supported by the ROM machine, so it isn't "
                            + "offered as any other game.";
                    Minecraft.getInstance().execute(() -> this.statusMessage = msg);
                    return;
                }
                // A pokeemerald-expansion save is only read through its own ROM; without one
                // beside it, it is refused rather than read as another game.
                File expansionRomForSave = expansionRomFor(chosen);
                // Without a same-named ROM, a save that looks like an expansion save, or is named
                // like one, is refused. It is never passed to the other detectors.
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
                // When an expansion ROM was found, only that ROM's game is a candidate. If that
                // list is empty, the general detector is tried as well.
                List<RomPokemonRecord.SourceGame> candidates = expansionRomForSave != null
                        ? List.of(ExpansionBridge.gameFor(expansionRomForSave.toPath()))
                        : legacyCandidates(p);
                if (candidates.isEmpty()) candidates = detectCandidates(p);
                if (candidates.isEmpty()) {
                    LOGGER.warn("[transfershit] {} did not match any known save format", chosen.getAbsolutePath());
                    // 8L * 1024 * 1024 is 8,388,608 bytes. Files larger than that get the extra
                    // hint that they are probably a ROM.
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
                File roomRomFile = expansionRomForSave != null ? expansionRomForSave : chosen;
                if (expansionRomForSave == null && (candidates.get(0).family
                        == RomPokemonRecord.Family.GBA_VANILLA
                        || candidates.get(0).family == RomPokemonRecord.Family.GBA_RADICAL_RED)) {
                    File sib = siblingWithExtension(chosen, ".gba");
                    if (sib != null && sib.isFile()) {
                        roomRomFile = sib;
                        LOGGER.info("[transfershit] found matching ROM next to the save: {}",
                                roomRomFile.getAbsolutePath());
                    } else {
                        LOGGER.info("[transfershit] no matching .gba found next to the save - "
                                + "icons will be unavailable for this session");
                    }
                }
                // These are effectively final copies so the client-thread lambda can capture them.
                File romFile = roomRomFile;
                List<RomPokemonRecord.SourceGame> decided = candidates;
                // Narrowing by ROM happens only when a separate ROM exists. gameFromRom may return
                // null, and then every candidate is still offered.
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
                // decided is never empty at this point, because an empty candidate list returned
                // earlier. So get(0) is in range.
                if (overlaid != null
                        && decided.get(0).family == RomPokemonRecord.Family.GBA_VANILLA) {
                    RomPokemonRecord.SourceGame retail = romFile == chosen ? null
                            : gameFromRom(romFile.toPath(), GEN3_SAME_LAYOUT);
                    // This only counts as the hack's ROM when three things hold. Its header must
                    // name a retail game, it must fit that game as a name-paired ROM, and it must
                    // not be an official release.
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
                    // retail is non-null here, because theHackRom is true only when retail !=
                    // null.
                    decided = List.of(retail);
                }

                // An ambiguous NDS save is settled by the name of a same-named .nds beside it.
                if (decided.size() > 1
                        && decided.get(0).family == RomPokemonRecord.Family.GEN4_5_NDS) {
                    File ndsTwin = siblingWithExtension(chosen, ".nds");
                    RomPokemonRecord.SourceGame byName = ndsTwin == null ? null
                            : gameFromFileName(ndsTwin.getName().toLowerCase(Locale.ROOT));
                    // The .nds name only narrows the list to a game that is already a candidate.
                    // It never adds a new one.
                    if (byName != null && decided.contains(byName)) {
                        LOGGER.info("[transfershit] {} says the save is {}",
                                ndsTwin.getName(), byName);
                        decided = List.of(byName);
                    }
                }
                List<RomPokemonRecord.SourceGame> offered = decided;
                Minecraft.getInstance().execute(() -> {
                    this.statusMessage = null;
                    // With one game left, it loads at once. With several, the files are kept until
                    // the player picks one.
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
                LOGGER.error("[transfershit] scan failed unexpectedly", t);
                Minecraft.getInstance().execute(() -> statusMessage = "Scan error: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, "evdedex-rom-file-scan");
        // As a daemon thread, an unfinished scan does not keep the game process alive on exit.
        scanThread.setDaemon(true);
        scanThread.start();
    }

    /** The save waiting for the player's game pick, and the ROM found for it. */
    private File pendingSaveFile;
    private File pendingRomFile;

    /** Loads the pending save as the game the player picked from the candidate list. */
    private void confirmCandidate(RomPokemonRecord.SourceGame game) {
        this.showingCandidateList = false;
        // Pending files are cleared before loading, so a repeated pick finds save == null and
        // sends nothing.
        File save = pendingSaveFile;
        File rom = pendingRomFile;
        this.pendingSaveFile = null;
        this.pendingRomFile = null;
        if (save == null) return;
        // When no ROM was stored, the save stands in as the proposed ROM.
        sendLoadPayload(game, save, rom != null ? rom : save);
    }

    private void sendLoadPayload(RomPokemonRecord.SourceGame game, File saveFile, File romFile) {
        // The proposed ROM is often a guess by name; its contents decide.
        romFile = bestAvailableRom(saveFile, game, romFile);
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
        // Only the GBA vanilla, Radical Red and Unbound families get a content check. For the
        // rest, a missing ROM falls back to the save file itself.
        if (game.family != RomPokemonRecord.Family.GBA_VANILLA
                && game.family != RomPokemonRecord.Family.GBA_RADICAL_RED
                && game.family != RomPokemonRecord.Family.GBA_UNBOUND) return proposed != null ? proposed : save;

        File dir = save.getParentFile();
        // If the save path has no parent, the placeholder goes beside the save's absolute path
        // instead.
        File noRom = new File(dir != null ? dir : save.getAbsoluteFile().getParentFile(), ".no-rom-found");
        if (proposed != null && proposed.isFile()
                && proposed.getName().toLowerCase(Locale.ROOT).endsWith(".gba")) {
            // The proposed ROM counts as name-paired, so an unofficial dump of a retail game may
            // pass here.
            if (romFits(game, proposed, true)) return proposed;
            LOGGER.info("[transfershit] {} is named like the save but is not a {} ROM - not used",
                    proposed.getName(), game);
        }
        // listFiles returns null when the folder cannot be read, which leads to the placeholder.
        File[] gbas = dir == null ? null : dir.listFiles(f -> f.isFile()
                && f.getName().toLowerCase(Locale.ROOT).endsWith(".gba"));
        if (gbas == null || gbas.length == 0) return noRom;

        File match = null;
        for (File rom : gbas) {
            // Folder candidates are tested with namePaired false. An unofficial dump is therefore
            // only ever accepted as the proposed, same-named ROM.
            if (!romFits(game, rom, false)) continue;
            // A second fitting ROM makes the choice ambiguous. The placeholder is returned rather
            // than either file.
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
        // Anything that is not a ROM image fits no game, so no later check runs on it.
        if (!Gen3SpeciesNameTable.isRomImage(p)) return false;
        RomPokemonRecord.SourceGame owner = ExpansionBridge.gameFor(p);
        // An expansion ROM belongs to exactly one game, so it fits no other game whatever its
        // header or name says.
        if (owner != null) return owner == game;
        RomPokemonRecord.SourceGame byTitle = HackOrigin.namedHackOf(p);
        boolean retail = HackOrigin.officialRelease(p);
        if (isRetailGame(game)) {
            // A ROM whose title names a hack, or whose header names another game, never fits a
            // retail game.
            if (byTitle != null || HackOrigin.headerGame(p) != game) return false;
            if (retail) return true;
            RomPokemonRecord.SourceGame named = gameFromFileName(rom.getName().toLowerCase(Locale.ROOT));
            return namePaired
                    && (named == null || isRetailGame(named)
                    || named.family != RomPokemonRecord.Family.GBA_VANILLA)
                    && Gen3SpeciesNameTable.namesFor(p).size() <= 440;
        }
        if (byTitle != null) return byTitle == game;
        // For a non-retail game, an official release is never that game. Only an unofficial ROM
        // whose file name maps to the game fits.
        if (retail) return false;
        return gameFromFileName(rom.getName().toLowerCase(Locale.ROOT)) == game;
    }

}
