/*
 * Builds the server and client state of the ROM Transfer screen and carries out its transfer and
 * return requests. readBoxes picks a save reader from the source game's family and sorts the
 * returned records into box lists, on the server and again on the client from the open data that
 * RomTransferMenuProvider writes. The client packs a source and a destination position into one
 * button id with encodeTransferId or encodeReturnId, and clickMenuButton unpacks it on the server
 * and calls RomTransferService or RomReturnService. After a success the menu is reopened through a
 * new provider so both sides reread the save, while a failed return is reported through a synced
 * data slot.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsRecordBridge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import remoteoutput.network.RemoteRomBridge;

/**
 * Container menu behind the ROM Transfer screen.
 *
 * It holds no item slots; it keeps the boxes read from the source save and the
 * player's Cobblemon PC, and handles transfer and return requests sent as
 * packed menu-button ids.
 */
public final class RomTransferMenu extends AbstractContainerMenu {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Minimum number of source boxes, and the most the packed button id can address.
    private static final int MIN_BOXES = 32;
    /**
     * 128 is SRC_BOX_MASK + 1: source box indexes 0..127 fit in the seven source-box bits.
     */
    private static final int MAX_ADDRESSABLE_BOXES = 128;
    /**
     * Id layout from bit 0 up: destination slot in bits 0-6, destination box in bits 7-14, source
     * slot in bits 15-20, source box in bits 21-27, leaving bits 28-29 for the tag.
     */
    private static final int DEST_SLOT_BITS = 7;
    private static final int DEST_BOX_BITS = 8;
    private static final int SRC_SLOT_BITS = 6;
    private static final int SRC_BOX_BITS = 7;
    private static final int DEST_SLOT_SHIFT = 0;
    private static final int DEST_BOX_SHIFT = DEST_SLOT_BITS;
    private static final int SRC_SLOT_SHIFT = DEST_SLOT_SHIFT + DEST_SLOT_BITS + DEST_BOX_BITS;
    private static final int SRC_BOX_SHIFT = SRC_SLOT_SHIFT + SRC_SLOT_BITS;
    private static final int DEST_SLOT_MASK = (1 << DEST_SLOT_BITS) - 1;
    private static final int DEST_BOX_MASK = (1 << DEST_BOX_BITS) - 1;
    private static final int SRC_SLOT_MASK = (1 << SRC_SLOT_BITS) - 1;
    private static final int SRC_BOX_MASK = (1 << SRC_BOX_BITS) - 1;
    /**
     * The tags sit above the source-box field, so they never overlap a position; TAG_MASK takes
     * both tag bits, so an id with neither tag bit or with both is rejected.
     */
    private static final int TRANSFER_TAG = 0x10000000;
    private static final int RETURN_TAG = 0x20000000;
    private static final int TAG_MASK = 0x30000000;

    // Boxes from source ROM save
    public final List<List<RomPokemonRecord>> sourceBoxes;

    // Container for the Cobblemon PC (destination)
    public final PCStore destinationPC;

    // Source path for transfers
    public final Path sourceSavePath;
    // ROM the source save belongs to; may be null.
    public final Path romPath;

    // Game of the source save; null when the menu was opened without one.
    public final SourceGame sourceGame;

    // Feedback for a failed return: a rolling serial in bits 8-15 and the
    // result's ordinal + 1 in the low byte.
    private final DataSlot returnFeedback = DataSlot.standalone();
    /**
     * Wraps within 0..255 and changes on each failed return, so two identical failures in a row
     * still give the slot a new value.
     */
    private int returnFeedbackSerial;

    /**
     * Runs on both sides, so the source save is read on the client too, using the paths and game
     * from the open data.
     */
    public RomTransferMenu(int containerId, Inventory playerInventory,
                           Path sourceSavePath, Path romPath, SourceGame sourceGame) {
        super(EvdedexMenusRomTransfer.ROM_TRANSFER.get(), containerId);
        this.sourceSavePath = sourceSavePath;
        this.romPath = romPath;
        this.sourceGame = sourceGame;
        // Registering the slot is what carries server-side set calls on returnFeedback to the
        // client menu.
        addDataSlot(returnFeedback);

        // Read the source save's boxes when the menu opens.
        this.sourceBoxes = readBoxes(sourceSavePath, sourceGame, romPath);

        // Get the player's Cobblemon PC as destination
        this.destinationPC = playerInventory.player instanceof ServerPlayer serverPlayer
            ? Cobblemon.INSTANCE.getStorage().getPC(serverPlayer)
            : null;
    }

    /**
     * Without a ROM path, a GBA_EXPANSION save falls back to ExpansionBridge.siblingRom.
     */
    static List<List<RomPokemonRecord>> readBoxes(Path sourceSavePath, SourceGame sourceGame) {
        return readBoxes(sourceSavePath, sourceGame, null);
    }

    static List<List<RomPokemonRecord>> readBoxes(Path sourceSavePath,
                                                  SourceGame sourceGame,
                                                  Path romPath) {
        // Always starts with 32 empty lists, so even a null path, a null game or a failed read
        // gives callers boxes 0..31 to index.
        List<List<RomPokemonRecord>> boxes = new ArrayList<>(MIN_BOXES);
        for (int i = 0; i < MIN_BOXES; i++) {
            boxes.add(new ArrayList<>());
        }

        if (sourceSavePath == null || sourceGame == null) {
            return boxes;
        }

        // A loose single-Pokemon file skips the family switch and yields at most one record, put
        // in the first box.
        if (SwitchLooseFileReader.formatFor(sourceSavePath) != null) {
            try {
                SwitchLooseFileReader.LooseFile loose = SwitchLooseFileReader.read(sourceSavePath);
                if (loose != null) {
                    // Arrays.copyOf trims the decrypted bytes to the format's stored length before
                    // conversion.
                    boxes.get(0).add(SwitchBoxReader.toRecord(
                        Arrays.copyOf(loose.decrypted(), loose.format().stored),
                        loose.format(),
                        loose.record().sourceGame,
                        1,
                        1
                    ));
                }
            } catch (Exception e) {
                LOGGER.error("[transfershit] could not read loose file {}", sourceSavePath, e);
            }
            return boxes;
        }

        try {
            // Each branch returns one flat list of records, each carrying its own 1-based
            // boxNumber, which the loop below sorts into boxes.
            List<RomPokemonRecord> all = switch (sourceGame.family) {
                case ESSENTIALS -> EssentialsRecordBridge.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case GB_LEGACY -> LegacyRecordBridge.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case GBA_RADICAL_RED -> RadicalRedSaveReader.readPartyAndBoxes(
                    sourceSavePath, 25, sourceGame
                );
                case GBA_UNBOUND -> UnboundSaveReader.readPartyAndBoxes(sourceSavePath);
                // Checked in order: GameCube saves first, then saves that look like expansion
                // saves, which give no records here, then GAIA through the Radical Red reader, and
                // anything else through the vanilla Gen 3 reader.
                case GBA_VANILLA -> GameCubeBridge.handles(sourceGame)
                    ? GameCubeBridge.readBoxes(sourceSavePath, sourceGame)
                    : ExpansionBridge.looksLikeExpansionSave(sourceSavePath)
                        ? List.of()
                        : sourceGame == SourceGame.GAIA
                            ? RadicalRedSaveReader.readPartyAndBoxes(sourceSavePath, 14, sourceGame)
                            : VanillaGen3SaveReader.readPartyAndBoxes(sourceSavePath, 14, sourceGame);
                case GEN4_5_NDS -> VanillaGen4Gen5SaveReader.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                // The 3DS family covers two generations; only the four Gen 7 titles go to the Gen
                // 7 reader.
                case GEN6_3DS -> switch (sourceGame) {
                    case POKEMON_SUN, POKEMON_MOON, ULTRA_SUN, ULTRA_MOON ->
                        VanillaGen7SaveReader.readPartyAndBoxes(sourceSavePath, sourceGame);
                    default -> VanillaGen6SaveReader.readPartyAndBoxes(sourceSavePath, sourceGame);
                };
                case SWITCH_SWSH -> VanillaGen8SaveReader.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case SWITCH_LGPE -> LetsGoSaveReader.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case SWITCH_BDSP -> BdspSaveReader.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case SWITCH_PLA -> LegendsArceusSaveReader.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case SWITCH_SV -> ScarletVioletSaveReader.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case SWITCH_ZA -> LegendsZASaveReader.readPartyAndBoxes(
                    sourceSavePath, sourceGame
                );
                case PMD -> PmdBridge.readBoxes(sourceSavePath, sourceGame);
                // An explicit ROM path wins; otherwise the ROM is looked up next to the save.
                case GBA_EXPANSION -> ExpansionBridge.readPartyAndBoxes(
                    sourceSavePath,
                    romPath != null ? romPath : ExpansionBridge.siblingRom(sourceSavePath),
                    sourceGame
                );
            };

            int highestBox = 0;
            for (RomPokemonRecord record : all) {
                highestBox = Math.max(highestBox, record.boxNumber);
            }
            // Grows the list to the highest box used, never below 32 or above 128. For example, a
            // highest box of 40 gives 40 lists, 10 keeps 32, and 200 stops at 128.
            int needed = Math.min(Math.max(highestBox, MIN_BOXES), MAX_ADDRESSABLE_BOXES);
            while (boxes.size() < needed) {
                boxes.add(new ArrayList<>());
            }
            if (highestBox > MAX_ADDRESSABLE_BOXES) {
                // The packed button id only has room for this many source boxes.
                LOGGER.warn("[transfershit] {} has {} boxes; only the first {} can be addressed",
                    sourceGame, highestBox, MAX_ADDRESSABLE_BOXES);
            }

            // boxNumber is 1-based, so box 1 goes to index 0; records with a box number below 1 or
            // above the list size are dropped.
            for (RomPokemonRecord record : all) {
                if (record.boxNumber >= 1 && record.boxNumber <= boxes.size()) {
                    boxes.get(record.boxNumber - 1).add(record);
                }
            }
        } catch (Exception | LinkageError | StackOverflowError e) {
            // The save is untrusted input; nothing thrown while reading it may
            // escape this method. Whatever was read so far is kept.
            LOGGER.error("[transfershit] could not read ROM boxes: game={} save={}",
                sourceGame, sourceSavePath, e);
        }

        return boxes;
    }

    /**
     * Client-side constructor, reading the open data written by
     * {@link RomTransferMenuProvider}.
     */
    public RomTransferMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, playerInventory, OpenData.read(extraData));
    }

    private RomTransferMenu(int containerId, Inventory playerInventory, OpenData data) {
        this(containerId, playerInventory, data.save(), data.rom(), data.game());
    }

    /**
     * Open data sent to the client; missing or unreadable data opens the menu empty.
     */
    private record OpenData(Path save, Path rom, SourceGame game) {
        /**
         * Reads fields in the order RomTransferMenuProvider.writeClientSideData writes them: a
         * presence flag and text for the save path, the same for the ROM path, then a flag and the
         * game's ordinal.
         */
        static OpenData read(RegistryFriendlyByteBuf b) {
            if (b == null) return new OpenData(null, null, null);
            try {
                Path save = b.readBoolean() ? Path.of(b.readUtf()) : null;
                Path rom = b.readBoolean() ? Path.of(b.readUtf()) : null;
                SourceGame game = null;
                if (b.readBoolean()) {
                    int ordinal = b.readVarInt();
                    SourceGame[] all = SourceGame.values();
                    // An ordinal outside SourceGame's range gives a null game, which makes
                    // readBoxes return only the empty boxes.
                    game = (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : null;
                }
                return new OpenData(save, rom, game);
            } catch (RuntimeException unreadable) {
                LOGGER.error("[transfershit] could not read the ROM Machine's open data "
                        + "- opening it empty", unreadable);
                return new OpenData(null, null, null);
            }
        }
    }

    /**
     * Returns -1 when any field is negative or exceeds its mask, instead of letting it spill into
     * a neighbouring field.
     */
    private static int pack(int tag, int srcBox, int srcSlot, int destBox, int destSlot) {
        if (srcBox < 0 || srcBox > SRC_BOX_MASK
            || srcSlot < 0 || srcSlot > SRC_SLOT_MASK
            || destBox < 0 || destBox > DEST_BOX_MASK
            || destSlot < 0 || destSlot > DEST_SLOT_MASK) {
            return -1;
        }
        // For example, pack(TRANSFER_TAG, 2, 5, 1, 10) is 0x10000000 | 2<<21 | 5<<15 | 1<<7 | 10 =
        // 0x1042808A.
        return tag
            | (srcBox << SRC_BOX_SHIFT)
            | (srcSlot << SRC_SLOT_SHIFT)
            | (destBox << DEST_BOX_SHIFT)
            | (destSlot << DEST_SLOT_SHIFT);
    }

    public static int encodeTransferId(int srcBox, int srcSlot, int destBox, int destSlot) {
        return pack(TRANSFER_TAG, srcBox, srcSlot, destBox, destSlot);
    }

    /**
     * Reuses the source fields for the PC position and the destination fields for the ROM
     * position, so the PC box is limited to 0..127, the PC slot to 0..63, the ROM box to 0..255
     * and the ROM slot to 0..127.
     */
    public static int encodeReturnId(int pcBox, int pcSlot, int romBox, int romSlot) {
        return pack(RETURN_TAG, pcBox, pcSlot, romBox, romSlot);
    }

    /**
     * Only a ServerPlayer acts on the id; it returns true only when the transfer or return
     * succeeded.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // When RemoteRomBridge.blockLocalClick returns true for this player, the click is refused
        // before the id is read.
        if (RemoteRomBridge.blockLocalClick(player)) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Return request: move a Pokemon from the PC back into the source save.
            if ((id & TAG_MASK) == RETURN_TAG) {
                // Same unpacking as for a transfer, with the destination fields read as the ROM
                // position and the source fields as the PC position.
                int romSlot = (id >>> DEST_SLOT_SHIFT) & DEST_SLOT_MASK;
                int romBox = (id >>> DEST_BOX_SHIFT) & DEST_BOX_MASK;
                int pcSlot = (id >>> SRC_SLOT_SHIFT) & SRC_SLOT_MASK;
                int pcBox = (id >>> SRC_BOX_SHIFT) & SRC_BOX_MASK;
                RomReturnService.Result returned = RomReturnService.returnToRom(
                    serverPlayer, pcBox, pcSlot, romBox, romSlot,
                    sourceSavePath, romPath, sourceSavePath, sourceGame
                );
                LOGGER.info(
                    "[transfershit] return result={} game={} pcBox={} pcSlot={} "
                        + "romBox={} romSlot={} save={}",
                    returned, sourceGame, pcBox, pcSlot, romBox, romSlot, sourceSavePath
                );
                if (returned == RomReturnService.Result.SUCCESS) {
                    // Rebuild the client from the now-current source save.
                    serverPlayer.openMenu(new RomTransferMenuProvider(sourceSavePath, romPath, sourceGame));
                } else {
                    // Example: serial 3 with a result of ordinal 4 stores (3 << 8) | 5 = 773;
                    // adding 1 to the ordinal keeps 0 meaning that no failure has been reported.
                    returnFeedbackSerial = (returnFeedbackSerial + 1) & 0xFF;
                    returnFeedback.set((returnFeedbackSerial << 8) | (returned.ordinal() + 1));
                }
                return returned == RomReturnService.Result.SUCCESS;
            }
            // Any id that is neither a return nor a transfer, such as the -1 from a failed pack,
            // is refused here.
            if ((id & TAG_MASK) != TRANSFER_TAG) {
                return false;
            }

            // id encodes source box/slot and destination PC box/slot
            int destinationSlot = (id >>> DEST_SLOT_SHIFT) & DEST_SLOT_MASK;
            int destinationBox = (id >>> DEST_BOX_SHIFT) & DEST_BOX_MASK;
            int sourceSlot = (id >>> SRC_SLOT_SHIFT) & SRC_SLOT_MASK;
            int sourceBox = (id >>> SRC_BOX_SHIFT) & SRC_BOX_MASK;

            // The masks make the fields non-negative; the real limits are the box list size and
            // the number of records in the box.
            if (sourceBox < 0 || sourceBox >= sourceBoxes.size()) return false;
            List<RomPokemonRecord> box = sourceBoxes.get(sourceBox);
            if (sourceSlot < 0 || sourceSlot >= box.size()) return false;

            // Get destination from player's PC
            if (destinationPC == null) return false;
            // Cobblemon's PC may hold fewer boxes than the eight box bits can address, so the box
            // index is checked against the PC's own list.
            if (destinationBox < 0 || destinationBox >= destinationPC.getBoxes().size()) {
                LOGGER.warn(
                    "[transfershit] refused transfer to box {} - this PC only has {} boxes",
                    destinationBox, destinationPC.getBoxes().size()
                );
                return false;
            }
            PCPosition destination = new PCPosition(destinationBox, destinationSlot);

            // Transfers only fill empty slots; an occupied slot refuses the request and leaves the
            // source save untouched.
            Pokemon existing = destinationPC.get(destination);
            if (existing != null) {
                // Slot occupied
                return false;
            }

            RomPokemonRecord record = box.get(sourceSlot);
            RomTransferService.Result result;
            try {
                result = RomTransferService.transfer(
                    record, sourceSavePath, romPath, serverPlayer, destination);
            } catch (Exception transferException) {
                LOGGER.error(
                    "[transfershit] transfer crashed: game={} box={} slot={} "
                        + "targetBox={} targetSlot={} save={}",
                    sourceGame, record.boxNumber, record.slotNumber,
                    destinationBox, destinationSlot, sourceSavePath, transferException
                );
                return false;
            }
            LOGGER.info(
                "[transfershit] transfer result={} game={} box={} slot={} "
                    + "targetBox={} targetSlot={}",
                result, sourceGame, record.boxNumber, record.slotNumber,
                destinationBox, destinationSlot
            );

            if (result == RomTransferService.Result.SUCCESS) {
                // Removing shifts the later records in the box down one slot; the reopen below
                // then replaces the lists from the rewritten save.
                box.remove(sourceSlot);

                // Rebuild the client list from the rewritten source save.
                serverPlayer.openMenu(new RomTransferMenuProvider(sourceSavePath, romPath, sourceGame));
            }
            return result == RomTransferService.Result.SUCCESS;
        }
        return false;
    }

    /**
     * Read on the client; the low byte minus 1 is the RomReturnService.Result ordinal, and the
     * high byte only changes to mark a new failure.
     */
    public int getReturnFeedback() { return returnFeedback.get(); }

    /**
     * Turns a failed return result into text for the screen.
     */
    public static String returnFailureMessage(RomReturnService.Result result) {
        return switch (result) {
            case NOT_FOUND -> "The selected Cobblemon slot is empty.";
            case NO_ORIGIN_DATA -> "This Pok\u00e9mon did not originate from a supported ROM save.";
            case UNSUPPORTED_FORMAT -> "Returning to this game format is not supported yet.";
            case NO_REAL_SPECIES_IN_ROM -> "This species or form does not exist in the loaded origin game.";
            case PARTY_FULL -> "The destination area is full.";
            case UNSUPPORTED_ORIGIN_SLOT -> "The selected destination slot is invalid.";
            case ORIGIN_SLOT_OCCUPIED -> "The selected game box slot is occupied.";
            case IO_ERROR -> "The save could not be updated safely; its backup was retained.";
            case INCOMPATIBLE_TARGET_GAME -> "This Pok\u00e9mon's origin game doesn't interconnect with the loaded save.";
            // Any result without its own message, SUCCESS among them, shows its enum name.
            default -> result.name();
        };
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu holds no block or item it depends on, so it stays open until the player closes
        // it or it is reopened.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no item slots there is nothing to shift-click, so the empty stack ends the move.
        return ItemStack.EMPTY;
    }
}
