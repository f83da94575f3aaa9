package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import evdedex.anon.evdedex.romtransfer.essentials.EssentialsSaveWriter;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsToPokemonConverter;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Runs one transfer end to end: check, convert, place the Pokemon in the
 * player's PC, and only then erase it from the originating save.
 *
 * Ordering matters. Every refusal happens before anything is written; if the
 * erase from the source save fails after the PC insert, the insert is undone
 * so the Pokemon is never duplicated, and the player is told why.
 *
 * A successful transfer also leaves origin data on the Pokemon
 * (RomOriginData), lets ReturnShelf restore anything it holds for it, and
 * records the fingerprint in the transfer ledger (TransferLedger).
 */
public final class RomTransferService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private RomTransferService() {}

    public enum Result {
        /** Added to the PC and erased from the source save. */
        SUCCESS,
        /** The Pokemon is not transferable or could not be created here. */
        INCOMPATIBLE_SPECIES,
        /** No room in the PC (or the chosen slot is taken); the save was not modified. */
        PC_FULL,
        /** The source save could not be safely modified. If the Pokemon also
            reached the PC, it was removed again - see {@link #transfer}. */
        IO_ERROR,
        /** Refused by the transfer ledger as a duplicate of an earlier transfer. */
        DUPLICATE
    }

    /** Transfers into the first free PC slot. */
    public static Result transfer(RomPokemonRecord record, Path sourceSavePath, Path romPath, ServerPlayer player) {
        return transfer(record, sourceSavePath, romPath, player, null);
    }

    /**
     * Same as {@link #transfer(RomPokemonRecord, Path, Path, ServerPlayer)}, but
     * deposits into {@code target} when it is given. If that slot is already
     * taken, PC_FULL is returned and the source save is left untouched.
     */
    public static Result transfer(RomPokemonRecord record, Path sourceSavePath, Path romPath, ServerPlayer player,
            com.cobblemon.mod.common.api.storage.pc.PCPosition target) {
        // Everything that can refuse before a byte is written runs in
        // prepareIncoming.
        Incoming incoming = prepareIncoming(record, sourceSavePath, romPath, player);
        // Only a duplicate refusal is reported to the player here. Every other refusal is just
        // returned, and the caller reports it using incoming.refusal().
        if (incoming.pokemon() == null) {
            if (incoming.refusal() != null && incoming.result() == Result.DUPLICATE) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(incoming.refusal()));
            }
            return incoming.result();
        }
        Pokemon pokemon = incoming.pokemon();

        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        // With no target, take the first free slot; with one, use only that slot.
        boolean placed;
        if (target == null) {
            placed = pc.add(pokemon);
        } else {
            // An occupied target is refused before anything changes, so neither the PC nor the
            // save is modified.
            if (pc.get(target) != null) return Result.PC_FULL;
            pc.set(target, pokemon);
            // Placement is confirmed by identity after set. If the PC ignored the set, the result
            // is PC_FULL and the save is never erased.
            placed = (pc.get(target) == pokemon);
        }
        if (!placed) return Result.PC_FULL;

        try {
            // The erase runs only after the PC insert succeeds. If the order were swapped, a
            // failed insert would lose the Pokemon instead of leaving it in the save.
            eraseFromSource(record, sourceSavePath);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[transfershit] could not erase from the source save, so the transfer "
                    + "was rolled back and nothing was duplicated: game={} box={} slot={} save={}",
                    record.sourceGame, record.boxNumber, record.slotNumber, sourceSavePath, e);
            // Reverse the PC insert so a failed move-out cannot leave a
            // duplicate behind.
            pc.remove(pokemon);
            if (player != null) {
                // A null or blank exception message falls back to a fixed reason, so the player
                // always sees some text.
                String why = e.getMessage() != null && !e.getMessage().isBlank()
                        ? e.getMessage() : "the save could not be written safely";
                player.sendSystemMessage(
                        net.minecraft.network.chat.Component.literal(
                                "That Pokémon stayed in the save - nothing was changed. Reason: " + why)
                                .withStyle(net.minecraft.ChatFormatting.RED));
            }
            return Result.IO_ERROR;
        }

        // The ledger is written only after the erase succeeded. A ledger failure is logged inside
        // recordArrival and does not undo the transfer.
        recordArrival(player, incoming.fingerprint(), record, pokemon);

        return Result.SUCCESS;
    }

    /**
     * Everything about a move-out that can fail without touching a byte.
     * {@code pokemon} is non-null exactly when the Pokemon may move right
     * now; otherwise {@code result}/{@code refusal} say why
     * (INCOMPATIBLE_SPECIES / IO_ERROR / DUPLICATE).
     */
    public record Incoming(Pokemon pokemon, String fingerprint, Result result, String refusal) {}

    /**
     * Builds the Pokemon without touching the save, the PC or the ledger's records. Callers must
     * not place the result anywhere but through the erase-then-record sequence in transfer, or the
     * ledger and the source save fall out of step.
     */
    public static Incoming prepareIncoming(RomPokemonRecord record, Path sourceSavePath, Path romPath,
            ServerPlayer player) {
        // Intake never pulls a Pokemon out of a save that cannot be written
        // back safely.
        if (record.sourceGame.family == RomPokemonRecord.Family.GEN4_5_NDS
                && !Gen4StorageWriter.supports(record.sourceGame)
                && !Gen5StorageWriter.supports(record.sourceGame)) {
            return new Incoming(null, null, Result.IO_ERROR,
                    "This game does not support safe save updates.");
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.GEN6_3DS
                && !Gen6StorageWriter.supports(record.sourceGame)
                && !Gen7StorageWriter.supports(record.sourceGame)) {
            return new Incoming(null, null, Result.IO_ERROR,
                    "This game does not support safe save updates.");
        }

        // A null reason means the species may move. Any text is the player-facing refusal.
        String why = RomSpeciesResolver.whyNotTransferable(record, romPath);
        if (why != null) {
            return new Incoming(null, null, Result.INCOMPATIBLE_SPECIES, why);
        }

        // The ledger is defense-in-depth: if it cannot be read or written,
        // log it and let the transfer through rather than trap a Pokemon.
        String fingerprint = null;
        // Catching Throwable keeps a broken ledger from blocking intake. If fingerprint() itself
        // throws, fingerprint stays null, and nothing is stashed on the Pokemon or recorded on
        // arrival.
        try {
            fingerprint = TransferLedger.fingerprint(record, RomSpeciesResolver.resolve(record, romPath));
            TransferLedger ledger = TransferLedger.of(player.getServer());
            // The ledger is consulted for duplicates only when the import policy blocks them.
            // Otherwise the fingerprint is still computed so the arrival can be recorded.
            String duplicate = ImportPolicy.blocksDuplicates(player.getServer())
                    ? ledger.whyRefused(player, fingerprint) : null;
            if (duplicate != null) {
                LOGGER.info("[transfershit] refused duplicate: game={} box={} slot={} fingerprint={}",
                        record.sourceGame, record.boxNumber, record.slotNumber, fingerprint);
                return new Incoming(null, fingerprint, Result.DUPLICATE, duplicate);
            }
        } catch (Throwable ledgerUnavailable) {
            LOGGER.error("[transfershit] transfer ledger unavailable", ledgerUnavailable);
        }

        Pokemon pokemon;
        try {
            // Dispatch order matters: PMD and Essentials are picked by family before the legacy
            // Game Boy check, and everything else goes through the ROM converter.
            pokemon = record.sourceGame.family == RomPokemonRecord.Family.PMD
                    ? PmdToPokemonConverter.convert(record, player)
                    : record.sourceGame.family == RomPokemonRecord.Family.ESSENTIALS
                    ? EssentialsToPokemonConverter.convert(sourceSavePath, record, player)
                    : record.isLegacyGameBoy()
                    ? Gen1Gen2ToPokemonConverter.convertLegacy(record, player, sourceSavePath)
                    : RomToPokemonConverter.convert(record, player, romPath);
        } catch (Exception e) {
            // Any conversion exception becomes INCOMPATIBLE_SPECIES. Nothing has been written yet,
            // so there is nothing to undo.
            LOGGER.error("[transfershit] conversion failed: game={} species={} box={} slot={}",
                    record.sourceGame, record.rawSpeciesIndex, record.boxNumber, record.slotNumber, e);
            return new Incoming(null, fingerprint, Result.INCOMPATIBLE_SPECIES,
                    "That Pokemon could not be created here: " + e.getMessage());
        }
        if (pokemon == null) {
            return new Incoming(null, fingerprint, Result.INCOMPATIBLE_SPECIES,
                    "That Pokemon could not be created here.");
        }

        if (fingerprint != null) {
            RomOriginData.stashFingerprint(pokemon, fingerprint);
        }
        // Origin details that vanilla Cobblemon does not store, computed in
        // OriginExtras and carried on the Pokémon.
        RomOriginData.stashExtras(pokemon, OriginExtras.forRecord(record));

        // Remember which Switch save this came from, so a later return can put
        // it back there.
        if (SwitchReturn.isSwitch(record.sourceGame)) {
            SwitchReturn.rememberOriginSave(pokemon, record.sourceGame, sourceSavePath);
        }

        // Remember which GameCube slot this came from, so a later return can put
        // it back there.
        if (GameCubeBridge.handles(record.sourceGame)) {
            GameCubeBridge.rememberOrigin(pokemon, record, sourceSavePath);
        }

        // ReturnShelf is reached only with a player attached to a server. Without one, whatever it
        // holds for this Pokemon is not restored.
        if (player != null && player.getServer() != null) {
            ReturnShelf.restore(player.getServer(), record,
                    RomSpeciesResolver.resolve(record, romPath), pokemon);
        }

        // Gen 3 only: stash the ROM's own name for the met location.
        if (romPath != null && (record.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA
                || record.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED)) {
            RomOriginData.stashMetLocationName(pokemon,
                    Gen3LocationNames.nameFor(romPath, record.metLocationRaw));
        }

        return new Incoming(pokemon, fingerprint, Result.SUCCESS, null);
    }

    /** Remove one occupied party slot by compacting a mutable section copy. */
    static void removePartyMember(byte[] section, int local, int slotNumber) {
        // Worked example: slot 3 of a party of 5 gives index 2 and partyStart = local - 200, with
        // the count byte at local - 204. Slots 4-5 (200 bytes) shift down onto slot 3, slot 5's
        // old 100 bytes are zeroed, and the count becomes 4.
        int index = slotNumber - 1;
        int partyStart = local - (index * 100);
        int countAt = partyStart - 4;
        int count = section[countAt] & 0xff;
        // Every check runs before any byte moves, so a refused slot leaves the section copy
        // unchanged. The party area must have room for all six 100-byte entries.
        if (index < 0 || index >= 6 || count < slotNumber || count > 6 || partyStart + 600 > section.length) {
            throw new IllegalStateException("party slot " + slotNumber
                    + " is not a member of a party of " + count);
        }
        // Copies (count - 1 - index) entries. Removing the last member copies zero bytes and only
        // clears its slot.
        System.arraycopy(section, partyStart + ((index + 1) * 100),
                section, partyStart + (index * 100), (count - 1 - index) * 100);
        Arrays.fill(section, partyStart + ((count - 1) * 100),
                partyStart + (count * 100), (byte) 0);
        section[countAt] = (byte) (count - 1);
    }

    /**
     * Record a completed arrival in the transfer ledger. Best-effort: a ledger
     * failure is logged, never thrown, because the Pokemon has already arrived.
     */
    public static void recordArrival(ServerPlayer player, String fingerprint,
            RomPokemonRecord record, Pokemon pokemon) {
        // A null fingerprint means the ledger was unavailable at intake, so there is nothing to
        // record.
        if (fingerprint == null) return;
        try {
            TransferLedger.of(player.getServer()).recordArrival(
                    fingerprint,
                    record == null ? "" : record.sourceGame.name(),
                    pokemon.getSpecies().showdownId(),
                    player);
        } catch (Throwable ledgerUnavailable) {
            LOGGER.error("[transfershit] could not record the arrival in the transfer ledger",
                    ledgerUnavailable);
        }
    }

    /** Best-effort twin erase: a second file we could not reach must never
        fail the transfer that already happened - log it, move on. */
    private static void eraseSwitchTwin(RomPokemonRecord record, Path sourceSavePath) {
        // Only Sword/Shield keeps a twin file. A file named "backup" (case-insensitive) pairs with
        // "main", and any other name pairs with "backup".
        if (record.sourceGame.family != RomPokemonRecord.Family.SWITCH_SWSH) return;
        Path twin = sourceSavePath.resolveSibling(
                sourceSavePath.getFileName().toString().equalsIgnoreCase("backup") ? "main" : "backup");
        // A missing twin is skipped quietly. Only the main file's erase decides the transfer's
        // outcome.
        if (!java.nio.file.Files.isRegularFile(twin)) return;
        try {
            SwitchSaveWriter.Outcome outcome = SwitchSaveWriter.erase(
                    twin, record.sourceGame, record.boxNumber, record.slotNumber, record.rawRecord);
            LOGGER.info("[transfershit] Sword/Shield twin {}: {} - {}",
                    twin.getFileName(), outcome.result(), outcome.detail());
        } catch (Throwable twinFailed) {
            LOGGER.warn("[transfershit] could not erase the same Pokemon from {}", twin, twinFailed);
        }
    }

    /**
     * Erase the record from the source save, leaving a valid, loadable file.
     */
    public static void eraseFromSource(RomPokemonRecord record, Path sourceSavePath) throws IOException {
        // GameCube and Mystery Dungeon are matched by game before any family check, so their
        // bridges always win over the generic paths below.
        if (GameCubeBridge.handles(record.sourceGame)) {
            GameCubeBridge.erase(sourceSavePath, record);
            return;
        }
        // Mystery Dungeon saves are erased by their own bridge.
        if (PmdBridge.handles(record.sourceGame)) {
            PmdBridge.erase(sourceSavePath, record);
            return;
        }
        // An expansion-hack save must not be edited as a vanilla Gen 3 save;
        // refuse before touching it.
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_VANILLA
                && ExpansionBridge.looksLikeExpansionSave(sourceSavePath)) {
            throw new java.io.IOException(
                    "This is a save from a pokeemerald-expansion hack - load it "
                            + "with its ROM beside it. Nothing was removed.");
        }
        // Loose single-Pokemon files: check that the file still holds the same
        // record, then move it into a transferred/ folder beside it.
        if (SwitchLooseFileReader.formatFor(sourceSavePath) != null) {
            // If the bytes changed since the read, refuse.
            SwitchLooseFileReader.LooseFile now = SwitchLooseFileReader.read(sourceSavePath);
            // Only the first format().stored bytes of the decrypted data are compared with
            // rawRecord. A record without rawRecord is always refused.
            if (now == null || record.rawRecord == null
                    || !java.util.Arrays.equals(
                            java.util.Arrays.copyOf(now.decrypted(), now.format().stored),
                            record.rawRecord)) {
                throw new java.io.IOException(
                        "The loose file changed since it was read - not moved.");
            }
            java.nio.file.Path folder = sourceSavePath.resolveSibling("transferred");
            java.nio.file.Files.createDirectories(folder);
            java.nio.file.Path target = folder.resolve(sourceSavePath.getFileName());
            // A name already taken in transferred/ gets a millisecond-timestamp prefix. If the
            // move still finds the target existing, it throws an IOException and the transfer
            // rolls back.
            if (java.nio.file.Files.exists(target)) {
                target = folder.resolve(System.currentTimeMillis() + " " + sourceSavePath.getFileName());
            }
            java.nio.file.Files.move(sourceSavePath, target);
            LOGGER.info("[transfershit] loose file transferred, moved to {}", target);
            return;
        }

        // Games with a dedicated storage writer: clear the box record under
        // the write guard.
        if (Gen7StorageWriter.supports(record.sourceGame)) {
            RomSaveWriteGuard.guardedWrite(
                    sourceSavePath,
                    bytes -> Gen7StorageWriter.validate(bytes, record.sourceGame),
                    () -> Gen7StorageWriter.clearBoxRecord(sourceSavePath, record));
            return;
        }
        if (Gen6StorageWriter.supports(record.sourceGame)) {
            RomSaveWriteGuard.guardedWrite(
                    sourceSavePath,
                    bytes -> Gen6StorageWriter.validate(bytes, record.sourceGame),
                    () -> Gen6StorageWriter.clearBoxRecord(sourceSavePath, record));
            return;
        }
        if (Gen4StorageWriter.supports(record.sourceGame)) {
            RomSaveWriteGuard.guardedWrite(
                    sourceSavePath,
                    bytes -> Gen4StorageWriter.validate(bytes, record.sourceGame),
                    () -> Gen4StorageWriter.clearBoxRecord(sourceSavePath, record));
            return;
        }
        if (Gen5StorageWriter.supports(record.sourceGame)) {
            RomSaveWriteGuard.guardedWrite(
                    sourceSavePath,
                    bytes -> Gen5StorageWriter.validate(bytes, record.sourceGame),
                    () -> Gen5StorageWriter.clearBoxRecord(sourceSavePath, record));
            return;
        }
        // Essentials: box slots are removed through EssentialsSaveWriter;
        // other slots are left as they are.
        if (record.sourceGame.family == RomPokemonRecord.Family.ESSENTIALS) {
            if (record.boxNumber > 0) {
                EssentialsSaveWriter.Result removal = EssentialsSaveWriter.removeBoxSlot(sourceSavePath, record.boxNumber,
                        record.slotNumber, record.pid);
                if (removal != EssentialsSaveWriter.Result.SUCCESS) {
                    throw new java.io.IOException("Could not remove the Pokemon from its Essentials box: " + removal);
                }
            }
            return;
        }
        // pokeemerald-expansion hacks are erased through ExpansionBridge.
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            ExpansionBridge.erase(sourceSavePath, record);
            return;
        }
        // Unbound uses its own save layout, so its box is erased through
        // HackBoxStorage and checked against that layout.
        if (record.sourceGame.family == RomPokemonRecord.Family.GBA_UNBOUND) {
            RomSaveWriteGuard.guardedWrite(sourceSavePath,
                    RomSaveWriteGuard.gen3SectionsValid(Gen3SaveLayout.CFRU_UNBOUND),
                    () -> HackBoxStorage.eraseBox(sourceSavePath, record));
            return;
        }
        // Game Boy saves: re-read the slot and refuse if it no longer matches
        // the record (species, OT id, experience, IVs, OT name), then remove
        // it with Gen12BoxWriter.
        if (record.sourceGame.family == RomPokemonRecord.Family.GB_LEGACY) {
            if (record.boxNumber > 0) {
                RomPokemonRecord now = null;
                // Every box is scanned, and the last record matching the box and slot is the one
                // compared.
                for (java.util.List<RomPokemonRecord> box : RomTransferMenu.readBoxes(sourceSavePath, record.sourceGame)) {
                    for (RomPokemonRecord r : box) {
                        if (r.boxNumber == record.boxNumber && r.slotNumber == record.slotNumber) now = r;
                    }
                }
                // Any difference in species, OT id, experience, IVs or OT name means the slot was
                // edited since it was read, so nothing is removed.
                if (now == null || now.rawSpeciesIndex != record.rawSpeciesIndex
                        || now.otid != record.otid || now.experience != record.experience
                        || !java.util.Arrays.equals(now.ivs, record.ivs)
                        || !java.util.Objects.equals(now.otName, record.otName)) {
                    throw new java.io.IOException(
                            "The Game Boy save changed since it was read - nothing was removed.");
                }
                Gen12BoxWriter.Result removal = Gen12BoxWriter.removeBoxSlot(sourceSavePath,
                        LegacyVersionDetector.generationOf(record.sourceGame),
                        record.boxNumber, record.slotNumber);
                if (removal != Gen12BoxWriter.Result.SUCCESS) {
                    throw new java.io.IOException(
                            "Could not remove the Pokemon from its Game Boy box: " + removal);
                }
            }
            return;
        }
        // Let's Go, BDSP and Legends Z-A each erase through their own writer,
        // given the raw record that was read.
        if (record.sourceGame.family == RomPokemonRecord.Family.SWITCH_LGPE) {
            LetsGoSaveWriter.Result result = LetsGoSaveWriter.erase(sourceSavePath, record.boxNumber,
                    record.slotNumber, record.rawRecord);
            if (result.status() != LetsGoSaveWriter.Status.SUCCESS) {
                throw new java.io.IOException("Let's Go erase refused: " + result.status() + " - " + result.detail());
            }
            return;
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.SWITCH_BDSP) {
            BdspSaveWriter.Result result = BdspSaveWriter.erase(sourceSavePath, record.boxNumber,
                    record.slotNumber, record.rawRecord);
            if (result.status() != BdspSaveWriter.Status.SUCCESS) {
                throw new java.io.IOException("BDSP erase refused: " + result.status() + " - " + result.detail());
            }
            return;
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.SWITCH_ZA) {
            LegendsZASaveWriter.Outcome outcome = LegendsZASaveWriter.erase(sourceSavePath, record.boxNumber,
                    record.slotNumber, record.rawRecord);
            if (!outcome.ok()) {
                throw new java.io.IOException("Legends: Z-A erase refused: "
                        + outcome.status() + " - " + outcome.detail());
            }
            return;
        }
        if (record.sourceGame.family == RomPokemonRecord.Family.SWITCH_SWSH
                || record.sourceGame.family == RomPokemonRecord.Family.SWITCH_PLA
                || record.sourceGame.family == RomPokemonRecord.Family.SWITCH_SV) {
            SwitchSaveWriter.Outcome outcome = SwitchSaveWriter.erase(
                    sourceSavePath, record.sourceGame, record.boxNumber, record.slotNumber, record.rawRecord);
            if (outcome.result() != SwitchSaveWriter.Result.SUCCESS) {
                throw new java.io.IOException(
                        "Switch erase refused: " + outcome.result() + " - " + outcome.detail());
            }
            // Sword/Shield only, best-effort: mirror the erase to the twin
            // save file once the main erase succeeded.
            eraseSwitchTwin(record, sourceSavePath);
            return;
        }
        // Gaia and Radical Red: box slots go through HackBoxStorage, party
        // slots are removed by compacting the party in a new save generation.
        if (record.sourceGame == RomPokemonRecord.SourceGame.GAIA
                || record.sourceGame.family == RomPokemonRecord.Family.GBA_RADICAL_RED) {
            // The layout is chosen from the save's current bytes, and the same layout validates
            // both box and party writes.
            Gen3SaveLayout layout = Gen3SaveLayout.forGame(
                    record.sourceGame, java.nio.file.Files.readAllBytes(sourceSavePath));
            if (record.boxNumber > 0) {
                RomSaveWriteGuard.guardedWrite(sourceSavePath,
                        RomSaveWriteGuard.gen3SectionsValid(layout),
                        () -> HackBoxStorage.eraseBox(sourceSavePath, record));
                return;
            }
            // The party record is located before the guarded write, so its offset reflects the
            // file as it is now.
            int absolute = RadicalRedRecordLocator.locate(sourceSavePath, record);
            RomSaveWriteGuard.guardedWrite(sourceSavePath,
                    RomSaveWriteGuard.gen3SectionsValid(layout),
                    () -> Gen3SectorWriter.writeNewGeneration(sourceSavePath, layout, 1,
                            (section, local) -> removePartyMember(section, absolute - local, record.slotNumber)));
            return;
        }
        // No default branch, so adding a Family constant without deciding its erase path here is a
        // compile error rather than a silent fall-through.
        int absoluteOffset = switch (record.sourceGame.family) {
            case GBA_VANILLA -> VanillaGen3RecordLocator.locate(sourceSavePath, record);
            case GEN4_5_NDS -> VanillaGen4Gen5RecordLocator.locate(sourceSavePath, record);
            case GEN6_3DS -> VanillaGen6RecordLocator.locate(sourceSavePath, record);
            case GBA_RADICAL_RED ->
                    throw new IllegalStateException("Gaia/Radical Red saves are erased above (HackBoxStorage), not here");
            case GBA_EXPANSION ->
                    throw new IllegalStateException("Expansion saves are erased above (ExpansionBridge), not here");
            case GBA_UNBOUND -> throw new IllegalStateException("Unbound saves are erased above, not here");
            case PMD ->
                    throw new IllegalStateException("Mystery Dungeon saves are erased above (PmdBridge), not here");
            case GB_LEGACY -> throw new IllegalStateException("Game Boy saves are erased above, not here");
            case ESSENTIALS -> throw new IllegalStateException("Essentials saves use EssentialsSaveWriter, not this path");
            case SWITCH_SWSH, SWITCH_LGPE, SWITCH_BDSP, SWITCH_PLA, SWITCH_SV, SWITCH_ZA ->
                    throw new IllegalStateException(
                            "Switch saves are handled above, never here");
        };
        // Gen 3 checks its sections after the write. NDS and 3DS only require the file length to
        // stay the same, measured here before anything is written.
        RomSaveWriteGuard.Validator validator = switch (record.sourceGame.family) {
            case GBA_VANILLA -> RomSaveWriteGuard.GEN3_SECTIONS_VALID;
            case GEN4_5_NDS, GEN6_3DS -> RomSaveWriteGuard.sizePreserved(java.nio.file.Files.size(sourceSavePath));
            case GBA_RADICAL_RED ->
                    throw new IllegalStateException("Gaia/Radical Red saves are erased above (HackBoxStorage), not here");
            case GBA_EXPANSION ->
                    throw new IllegalStateException("Expansion saves are erased above (ExpansionBridge), not here");
            case GBA_UNBOUND -> throw new IllegalStateException("Unbound saves are erased above, not here");
            case PMD ->
                    throw new IllegalStateException("Mystery Dungeon saves are erased above (PmdBridge), not here");
            case GB_LEGACY -> throw new IllegalStateException("Game Boy saves are erased above, not here");
            case ESSENTIALS -> throw new IllegalStateException("Essentials saves use EssentialsSaveWriter, not this path");
            case SWITCH_SWSH, SWITCH_LGPE, SWITCH_BDSP, SWITCH_PLA, SWITCH_SV, SWITCH_ZA ->
                    throw new IllegalStateException(
                            "Switch saves are handled above, never here");
        };
        RomSaveWriteGuard.guardedWrite(sourceSavePath, validator, () -> {
        switch (record.sourceGame.family) {
            case GBA_VANILLA -> {
                if (record.boxNumber > 0) {
                    // Box records are 80 bytes, 30 per box, after a 4-byte header.
                    int logical = 4
                            + ((record.boxNumber - 1) * 30 + (record.slotNumber - 1))
                            * 80;
                    Gen3SectorWriter.writePcBytesNewGeneration(sourceSavePath, logical,
                            new byte[80]);
                } else {
                    // Copied into a local so the lambda captures a fixed slot number.
                    int partySlotNumber = record.slotNumber;
                    Gen3SectorWriter.writeNewGeneration(sourceSavePath, 1, (section, local) ->
                            removePartyMember(section,
                                    absoluteOffset - local, partySlotNumber));
                }
            }
            // Only GEN4_5_NDS and GEN6_3DS can reach this branch, because every other family threw
            // above.
            default -> {
            try (java.io.RandomAccessFile raf =
                         new java.io.RandomAccessFile(sourceSavePath.toFile(), "rw")) {
                raf.seek(absoluteOffset);
                // Zero the first 8 bytes of the record to empty the slot.
                raf.write(new byte[8]);
            }
            }
        }
        });
    }
}
