/*
 * Moves a Pokemon out of the player's Cobblemon PC and writes it into a box slot of an external
 * game save. The route depends on the archived origin data and the target game. returnToRom tries
 * the Switch, Mystery Dungeon and HOME handlers in that order; every other target gets a return
 * record that encodeReturn encodes and writeReturn writes. On every successful path, the Pokemon
 * is removed from the PC only after the save write has succeeded. The departure is then recorded
 * in the transfer ledger unless a staged return is running.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import remoteoutput.network.RemoteRomBridge;

public final class RomReturnService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private RomReturnService() {
    }

    /**
     * Only SUCCESS is returned after the Pokemon has been removed from the PC; every other value
     * leaves it in place.
     */
    public enum Result {
        SUCCESS,
        NOT_FOUND,
        NO_ORIGIN_DATA,
        UNSUPPORTED_FORMAT,
        NO_REAL_SPECIES_IN_ROM,
        PARTY_FULL,
        UNSUPPORTED_ORIGIN_SLOT,
        ORIGIN_SLOT_OCCUPIED,
        IO_ERROR,
        /** A cross-game return refused by the target game. */
        INCOMPATIBLE_TARGET_GAME
    }

    /**
     * Writes the PC Pokemon into the chosen box slot of the target game's save. The displayed PC slot and
     * the ROM slot are separate; ROM-only fields come from the archived origin data.
     */
    public static Result returnToRom(ServerPlayer player,
                                      int box,
                                      int slot,
                                      int targetRomBox,
                                      int targetRomSlot,
                                      Path sourceSavePath,
                                      Path romPath,
                                      Path outputSavePath,
                                      RomPokemonRecord.SourceGame targetGame) {
        // box and slot address the Cobblemon PC, while targetRomBox and targetRomSlot address the
        // external save; the two pairs are independent.
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        PCPosition position = new PCPosition(box, slot);
        Pokemon pokemon = pc.get(position);
        if (pokemon == null) {
            return Result.NOT_FOUND;
        }

        // Every return path needs the archived origin compound, so a PC Pokemon without it is
        // rejected before any file is touched.
        CompoundTag archived = RomOriginData.read(pokemon);
        if (archived == null) {
            return Result.NO_ORIGIN_DATA;
        }
        // Switch targets are handled by SwitchReturn; a refusal leaves the Pokemon in the PC.
        if (SwitchReturn.handles(archived, targetGame)) {
            try {
                // The handler edits outputSavePath, so the source save is copied there first; when
                // both paths are the same file, the save is edited in place.
                if (!sourceSavePath.equals(outputSavePath)) {
                    Files.copy(sourceSavePath, outputSavePath, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                return Result.IO_ERROR;
            }
            SwitchReturn.Sent sent = SwitchReturn.send(
                pokemon, archived, targetGame, outputSavePath, targetRomBox, targetRomSlot);
            if (!sent.ok()) {
                LOGGER.info("[transfershit] Switch return refused: {}", sent.refusal());
                player.sendSystemMessage(Component.literal(sent.refusal()));
                // The result is picked by matching the start of the refusal text, so rewording
                // that message in SwitchReturn would turn an occupied-slot refusal into
                // INCOMPATIBLE_TARGET_GAME.
                return sent.refusal().startsWith("That box slot isn't empty")
                    ? Result.ORIGIN_SLOT_OCCUPIED
                    : Result.INCOMPATIBLE_TARGET_GAME;
            }
            if (!sent.notes().isEmpty()) {
                player.sendSystemMessage(Component.literal(String.join("; ", sent.notes())));
            }
            // The shelf records the box and slot reported back by the send, not the requested
            // targetRomBox and targetRomSlot.
            ReturnShelf.remember(player.getServer(), targetGame, outputSavePath,
                romPath, sent.box(), sent.slot(), pokemon);
            // Removal comes after the send succeeded, so any refusal or IO failure above keeps the
            // Pokemon in the PC.
            RemoteRomBridge.removeForReturn(pc, position);
            // Staged returns skip the ledger here, so the departure is not recorded twice.
            if (!RemoteRomBridge.isStagingReturn()) recordDeparture(player, archived, pokemon);
            return Result.SUCCESS;
        }

        // Mystery Dungeon targets take the archived raw record back into their own save.
        if (PmdBridge.handles(targetGame)) {
            // A null refusal means the Mystery Dungeon target accepts this Pokemon.
            String why = PmdBridge.returnRefusal(pokemon, archived, targetGame);
            if (why != null) {
                player.sendSystemMessage(Component.literal(why));
                return Result.INCOMPATIBLE_TARGET_GAME;
            }
            try {
                if (!sourceSavePath.equals(outputSavePath)) {
                    Files.copy(sourceSavePath, outputSavePath, StandardCopyOption.REPLACE_EXISTING);
                }
                // The range check runs after the copy, so a rejected slot still leaves the output
                // file as a fresh copy of the source. Boxes are numbered from 1 up to the bridge's
                // box count, and slots from 1 to 30; box 0 or slot 31 gives
                // UNSUPPORTED_ORIGIN_SLOT.
                if (targetRomBox < 1 || targetRomBox > PmdBridge.boxCount(targetGame) || targetRomSlot < 1 || targetRomSlot > 30) {
                    return Result.UNSUPPORTED_ORIGIN_SLOT;
                }
                if (!PmdBridge.isSlotEmpty(outputSavePath, targetGame, targetRomBox, targetRomSlot)) {
                    return Result.ORIGIN_SLOT_OCCUPIED;
                }
                // The archived raw bytes are written back as they are; nothing about the Pokemon's
                // current PC state is converted into them.
                PmdBridge.put(outputSavePath, targetGame, targetRomBox, targetRomSlot, archived.getByteArray("rawRecord"));
            } catch (IOException e) {
                LOGGER.error("Mystery Dungeon return failed for {} box {} slot {}", targetGame, targetRomBox, targetRomSlot, e);
                player.sendSystemMessage(Component.literal("It stayed here: " + e.getMessage()));
                return Result.IO_ERROR;
            }
            RemoteRomBridge.removeForReturn(pc, position);
            if (!RemoteRomBridge.isStagingReturn()) recordDeparture(player, archived, pokemon);
            return Result.SUCCESS;
        }

        // Pokemon HOME targets are written by HomeReturn; every other target skips this block.
        if (HomeReturn.isHomeTarget(targetGame)) {
            try {
                if (!sourceSavePath.equals(outputSavePath)) {
                    Files.copy(sourceSavePath, outputSavePath, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                return Result.IO_ERROR;
            }
            HomeReturn.Sent sent = HomeReturn.send(
                pokemon, archived, targetGame, outputSavePath, targetRomBox, targetRomSlot);
            if (!sent.ok()) {
                LOGGER.info("[transfershit] HOME send refused: {}", sent.refusal());
                player.sendSystemMessage(Component.literal(sent.refusal()));
                // A slot-occupied result needs a non-null outcome whose status is SLOT_OCCUPIED; a
                // refusal without an outcome is reported as INCOMPATIBLE_TARGET_GAME.
                return sent.outcome() != null
                    && sent.outcome().status() == HomeSaveWriter.Status.SLOT_OCCUPIED
                    ? Result.ORIGIN_SLOT_OCCUPIED
                    : Result.INCOMPATIBLE_TARGET_GAME;
            }
            if (!sent.notes().isEmpty()) {
                player.sendSystemMessage(Component.literal("Pok\u00e9mon HOME: "
                    + String.join("; ", sent.notes())));
            }
            // Let's GO targets are remembered on the return shelf at the slot the writer chose.
            if (HomeReturn.isLgpe(targetGame)) {
                ReturnShelf.remember(player.getServer(), targetGame, outputSavePath,
                    romPath, sent.outcome().box(), sent.outcome().slot(), pokemon);
            }
            RemoteRomBridge.removeForReturn(pc, position);
            if (!RemoteRomBridge.isStagingReturn()) recordDeparture(player, archived, pokemon);
            return Result.SUCCESS;
        }

        // This is the archive as prepared for a plain return; the VC and upward conversions below
        // may replace it.
        CompoundTag returnArchived = ReturnArchive.forReturn(archived);
        // Game Boy origins go through the VC return path; the target game then stands in as the origin.
        RomPokemonRecord.SourceGame originGame;
        if (VcReturn.gameBoyOrigin(archived) != null) {
            UpwardReturn.Prepared vcPrep = VcReturn.prepare(archived, targetGame, sourceSavePath);
            if (vcPrep.refusal() != null) {
                player.sendSystemMessage(Component.literal(vcPrep.refusal()));
                return Result.INCOMPATIBLE_TARGET_GAME;
            }
            returnArchived = vcPrep.archived();
            // Setting the origin to the target makes the cross-game block below see equal games
            // and skip the upward conversion.
            originGame = targetGame;
        } else {
            try {
                // The stored name must match a SourceGame constant exactly; any other value makes
                // valueOf throw, and the return is reported as UNSUPPORTED_FORMAT.
                originGame = RomPokemonRecord.SourceGame.valueOf(archived.getString("sourceGame"));
            } catch (IllegalArgumentException e) {
                return Result.UNSUPPORTED_FORMAT;
            }
        }

        // Hack-specific refusals keep the Pokemon in the PC.
        String hack = HackOrigin.refusal(archived, originGame, targetGame, romPath);
        if (hack != null) {
            player.sendSystemMessage(Component.literal(hack));
            return Result.INCOMPATIBLE_TARGET_GAME;
        }

        // The same interconnect group returns raw. Any other cross-game return must be allowed and is
        // converted by UpwardReturn.prepare().
        if (targetGame != originGame) {
            // An origin without an interconnect group never counts as sharing a group. Its returns
            // to another game always go through UpwardReturn.allowed and prepare.
            RomPokemonRecord.InterconnectGroup originGroup = originGame.interconnectGroup();
            // For example, two different games in the same non-null group skip this block and
            // return the archive unchanged.
            if (originGroup == null || originGroup != targetGame.interconnectGroup()) {
                if (!UpwardReturn.allowed(originGame, targetGame)) {
                    return Result.INCOMPATIBLE_TARGET_GAME;
                }
                UpwardReturn.Prepared prep = UpwardReturn.prepare(archived, originGame, targetGame, sourceSavePath, pokemon);
                if (prep.refusal() != null) {
                    player.sendSystemMessage(Component.literal(prep.refusal()));
                    return Result.INCOMPATIBLE_TARGET_GAME;
                }
                returnArchived = prep.archived();
            }
        }

        // The write goes to the player's chosen target game.
        RomPokemonRecord.SourceGame sourceGame = targetGame;
        // encodeReturn falls back to the Radical Red encoder for any game it does not match. This
        // check keeps families outside this list from reaching that fallback.
        boolean supported = sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED
            || sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION
            || sourceGame.family == RomPokemonRecord.Family.GBA_UNBOUND
            || sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA
            || Gen4StorageWriter.supports(sourceGame)
            || Gen5StorageWriter.supports(sourceGame)
            || Gen6StorageWriter.supports(sourceGame)
            || Gen7StorageWriter.supports(sourceGame);
        if (!supported) {
            return Result.UNSUPPORTED_FORMAT;
        }

        byte[] encoded;
        try {
            // A null record is reported as NO_REAL_SPECIES_IN_ROM. The converter's last refusal
            // text, when there is one, is shown to the player.
            RomPokemonRecord returnRecord = PokemonToRomConverter.buildReturnRecord(pokemon, returnArchived, romPath, sourceGame);
            if (returnRecord == null) {
                String reason = PokemonToRomConverter.takeLastRefusal();
                if (reason != null) player.sendSystemMessage(Component.literal(reason));
                return Result.NO_REAL_SPECIES_IN_ROM;
            }
            encoded = encodeReturn(sourceGame, returnRecord);
        } catch (Exception e) {
            LOGGER.error("ROM return conversion failed for PC box {} slot {} to {} box {} slot {}",
                    box, slot, sourceGame, targetRomBox, targetRomSlot, e);
            return Result.IO_ERROR;
        }

        // The ROM save only changes after conversion succeeded.
        try {
            if (!sourceSavePath.equals(outputSavePath)) {
                Files.copy(sourceSavePath, outputSavePath, StandardCopyOption.REPLACE_EXISTING);
            }
            // Non-success results from writeReturn, such as an occupied or out-of-range slot, are
            // passed straight back with the Pokemon still in the PC.
            Result written = writeReturn(sourceGame, outputSavePath, targetRomBox, targetRomSlot, encoded, romPath, returnArchived);
            if (written != Result.SUCCESS) return written;
            // The shelf entry is added only after a successful write, and it uses the requested
            // ROM box and slot.
            ReturnShelf.remember(player.getServer(), sourceGame, outputSavePath, romPath, targetRomBox, targetRomSlot, pokemon);
        } catch (IOException e) {
            LOGGER.error("ROM return write failed for {} box {} slot {} at {}", sourceGame, targetRomBox, targetRomSlot, outputSavePath, e);
            return Result.IO_ERROR;
        }

        RemoteRomBridge.removeForReturn(pc, position);
        // Staged returns don't record the departure here.
        if (!RemoteRomBridge.isStagingReturn()) recordDeparture(player, archived, pokemon);
        return Result.SUCCESS;
    }

    /**
     * Encodes the return record in the target game's box record format.
     */
    static byte[] encodeReturn(RomPokemonRecord.SourceGame sourceGame, RomPokemonRecord returnRecord) throws Exception {
        // The checks run in a fixed order: Expansion first, then Gen 6/7, 5 and 4 by writer
        // support. GAIA is tested before the family checks, so it gets its own encoder whatever
        // its family.
        if (sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            return ExpansionBridge.encode(returnRecord);
        }
        if (Gen6StorageWriter.supports(sourceGame) || Gen7StorageWriter.supports(sourceGame)) {
            return Gen67ReturnRecordEncoder.encode(returnRecord, returnRecord.rawRecord);
        }
        if (Gen5StorageWriter.supports(sourceGame)) {
            return Gen5ReturnRecordEncoder.encode(returnRecord, returnRecord.rawRecord);
        }
        if (Gen4StorageWriter.supports(sourceGame)) {
            return Gen4ReturnRecordEncoder.encode(returnRecord, returnRecord.rawRecord);
        }
        if (sourceGame == RomPokemonRecord.SourceGame.GAIA) {
            return GaiaRecordEncoder.encode(returnRecord, returnRecord.rawRecord);
        }
        if (sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
            return Gen3OriginPreservingEncoder.encode(returnRecord, returnRecord.rawRecord);
        }
        if (sourceGame.family == RomPokemonRecord.Family.GBA_UNBOUND) {
            return UnboundStorageWriter.encode(returnRecord, returnRecord.rawRecord);
        }
        // Every game not matched above, including the Radical Red family, is encoded as a Radical
        // Red box record.
        return RadicalRedRecordEncoder.encodeBoxRecord(returnRecord, returnRecord.rawRecord);
    }

    /**
     * Writes the encoded record into the target save slot. Where the target format has an empty-slot
     * check, returns ORIGIN_SLOT_OCCUPIED instead of overwriting.
     */
    static Result writeReturn(RomPokemonRecord.SourceGame sourceGame, Path outputSavePath, int targetRomBox, int targetRomSlot, byte[] encoded) throws IOException {
        // Delegates with a null romPath; the three-argument chain ends with a null archive as
        // well.
        return writeReturn(sourceGame, outputSavePath, targetRomBox, targetRomSlot, encoded, null);
    }

    static Result writeReturn(RomPokemonRecord.SourceGame sourceGame, Path outputSavePath, int targetRomBox, int targetRomSlot,
                              byte[] encoded, Path romPath) throws IOException {
        return writeReturn(sourceGame, outputSavePath, targetRomBox, targetRomSlot, encoded, romPath, null);
    }

    // The archive is only passed on to GameCube targets; the shorter overloads pass null.
    static Result writeReturn(RomPokemonRecord.SourceGame sourceGame, Path outputSavePath, int targetRomBox, int targetRomSlot,
                              byte[] encoded, Path romPath, CompoundTag archived) throws IOException {
        // GameCube targets are checked first and take their box count from the bridge; they are
        // the only branch that receives the archive.
        if (GameCubeBridge.handles(sourceGame)) {
            // Boxes and slots are 1-based with 30 slots per box, so box 1 slot 1 is the first
            // accepted position.
            if (targetRomBox < 1 || targetRomBox > GameCubeBridge.boxCount(sourceGame)
                || targetRomSlot < 1 || targetRomSlot > 30) {
                // Out-of-range positions are rejected before the save is read or written.
                return Result.UNSUPPORTED_ORIGIN_SLOT;
            }
            if (!GameCubeBridge.isSlotEmpty(outputSavePath, sourceGame, targetRomBox, targetRomSlot)) {
                return Result.ORIGIN_SLOT_OCCUPIED;
            }
            // The slot was checked empty just above, so put is never asked to overwrite an
            // occupied slot.
            GameCubeBridge.put(outputSavePath, sourceGame, targetRomBox, targetRomSlot, encoded, archived);
            return Result.SUCCESS;
        }
        if (sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            // Expansion saves are written by ExpansionBridge, which uses the loaded ROM to find the layout.
            return ExpansionBridge.write(outputSavePath, romPath, targetRomBox, targetRomSlot, encoded);
        }
        // Every path below writes through RomSaveWriteGuard: backup, write, validate, restore on failure.
        if (Gen7StorageWriter.supports(sourceGame)) {
            // The accepted box range differs per generation: 32 here, 31 for Gen 6, 24 for Gen 5
            // and 18 for Gen 4, each with 30 slots.
            if (targetRomBox < 1 || targetRomBox > 32 || targetRomSlot < 1 || targetRomSlot > 30) {
                return Result.UNSUPPORTED_ORIGIN_SLOT;
            }
            // If the write throws or the generation's validator rejects the new bytes,
            // guardedWrite restores the backup and rethrows. The caller reports this as IO_ERROR.
            RomSaveWriteGuard.guardedWrite(outputSavePath,
                bytes -> Gen7StorageWriter.validate(bytes, sourceGame),
                () -> Gen7StorageWriter.writeBoxRecord(outputSavePath, sourceGame, targetRomBox, targetRomSlot, encoded));
        } else if (Gen6StorageWriter.supports(sourceGame)) {
            if (targetRomBox < 1 || targetRomBox > 31 || targetRomSlot < 1 || targetRomSlot > 30) {
                return Result.UNSUPPORTED_ORIGIN_SLOT;
            }
            RomSaveWriteGuard.guardedWrite(outputSavePath,
                bytes -> Gen6StorageWriter.validate(bytes, sourceGame),
                () -> Gen6StorageWriter.writeBoxRecord(outputSavePath, sourceGame, targetRomBox, targetRomSlot, encoded));
        } else if (Gen5StorageWriter.supports(sourceGame)) {
            if (targetRomBox < 1 || targetRomBox > 24 || targetRomSlot < 1 || targetRomSlot > 30) {
                return Result.UNSUPPORTED_ORIGIN_SLOT;
            }
            RomSaveWriteGuard.guardedWrite(outputSavePath,
                bytes -> Gen5StorageWriter.validate(bytes, sourceGame),
                () -> Gen5StorageWriter.writeBoxRecord(outputSavePath, sourceGame, targetRomBox, targetRomSlot, encoded));
        } else if (Gen4StorageWriter.supports(sourceGame)) {
            if (targetRomBox < 1 || targetRomBox > 18 || targetRomSlot < 1 || targetRomSlot > 30) {
                return Result.UNSUPPORTED_ORIGIN_SLOT;
            }
            RomSaveWriteGuard.guardedWrite(outputSavePath,
                bytes -> Gen4StorageWriter.validate(bytes, sourceGame),
                () -> Gen4StorageWriter.writeBoxRecord(outputSavePath, sourceGame, targetRomBox, targetRomSlot, encoded));
        } else if (sourceGame == RomPokemonRecord.SourceGame.GAIA
            || sourceGame.family == RomPokemonRecord.Family.GBA_UNBOUND
            || sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED) {
            // GAIA accepts boxes 1 to 14, and the Unbound and Radical Red families accept boxes 1
            // to 25.
            int maxBox = sourceGame == RomPokemonRecord.SourceGame.GAIA ? 14 : 25;
            if (targetRomBox < 1 || targetRomBox > maxBox || targetRomSlot < 1 || targetRomSlot > 30) {
                return Result.UNSUPPORTED_ORIGIN_SLOT;
            }
            if (!HackBoxStorage.isSlotEmpty(outputSavePath, sourceGame, targetRomBox, targetRomSlot)) {
                return Result.ORIGIN_SLOT_OCCUPIED;
            }
            // Hack saves are validated against the layout read from the target save itself.
            Gen3SaveLayout layout = Gen3SaveLayout.forGame(sourceGame, Files.readAllBytes(outputSavePath));
            RomSaveWriteGuard.guardedWrite(outputSavePath,
                RomSaveWriteGuard.gen3SectionsValid(layout),
                () -> HackBoxStorage.writeBox(outputSavePath, sourceGame, targetRomBox, targetRomSlot, encoded));
        } else if (sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA) {
            // Expansion saves use a different box layout; the vanilla slot math would hit wrong offsets.
            if (ExpansionBridge.looksLikeExpansionSave(outputSavePath)) {
                return Result.UNSUPPORTED_FORMAT;
            }
            if (targetRomBox < 1 || targetRomBox > 14 || targetRomSlot < 1 || targetRomSlot > 30) {
                return Result.UNSUPPORTED_ORIGIN_SLOT;
            }
            // Logical PC offset: a 4-byte header, then 80-byte records, 30 per box.
            int logical = 4 + (((targetRomBox - 1) * 30 + (targetRomSlot - 1)) * 80);
            // Only the 80 bytes of that record are checked, so a non-empty slot is never
            // overwritten.
            if (!Gen3SectorWriter.isPcRangeEmpty(outputSavePath, logical, 80)) {
                return Result.ORIGIN_SLOT_OCCUPIED;
            }
            // Strict validation: the written generation must be complete and checksummed.
            RomSaveWriteGuard.guardedWrite(outputSavePath, RomSaveWriteGuard.GEN3_SECTIONS_VALID,
                () -> Gen3SectorWriter.writePcBytesNewGeneration(outputSavePath, logical, encoded));
        } else {
            return Result.UNSUPPORTED_FORMAT;
        }
        // Each guarded branch reaches this line only when its write and validation passed;
        // failures leave as exceptions.
        return Result.SUCCESS;
    }

    // A ledger failure is logged and never breaks the return flow.
    public static void recordDeparture(ServerPlayer player, CompoundTag archived, Pokemon pokemon) {
        // Throwable is caught because the Pokemon has already left the PC by this point. A ledger
        // error must not turn a completed return into a failure.
        try {
            TransferLedger.of(player.getServer()).recordDeparture(
                    TransferLedger.fingerprintOf(archived, pokemon.getSpecies()));
        } catch (Throwable ledgerUnavailable) {
            LOGGER.error("[transfershit] could not update the transfer ledger after a return", ledgerUnavailable);
        }
    }
}
