package evdedex.anon.evdedex.romtransfer.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import evdedex.anon.evdedex.romtransfer.ForeignSavePayload;
import evdedex.anon.evdedex.romtransfer.ForeignStoreFiles;
import evdedex.anon.evdedex.romtransfer.MinecraftSaveScan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The client half of moving Pokemon between a foreign save file and the server's PC.
 *
 * <p>Every move is journaled to disk before the save file is touched, so a move that is
 * interrupted can be resumed, or put back into the save, at a later login.
 */
public final class ClientSaveBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private ClientSaveBridge() {}

    /** Request ids sent to the server, with the time they were sent. Resumption skips
     *  these while their reply may still be on its way. */
    private static final Map<String, Long> IN_FLIGHT = new ConcurrentHashMap<>();

    /**
     * How long, in milliseconds, resumePending leaves a sent request alone. A request sent 30 000
     * ms ago is skipped; one sent 61 000 ms ago is resumed.
     */
    private static final long REPLY_GRACE_MS = 60_000;

    /**
     * Each journal is named by its request id with a ".dat" suffix, and finished ones are moved
     * into the "done" subfolder here.
     */
    private static Path journals() {
        return FMLPaths.GAMEDIR.get().resolve("config/remote_outputting_machine/save-transfers");
    }

    // ------------------------------------------------------------------
    // Sending
    // ------------------------------------------------------------------

    /**
     * Move a foreign Pokemon from the opened save file into the PC at the given box and slot.
     *
     * <p>The source slot is removed only <b>after</b> the journal is written and
     * <b>only if it still holds the journaled Pokemon</b>: the list on screen can be
     * older than the click.
     */
    public static void pull(MinecraftSaveScan.ForeignPokemon source, int pcBox, int pcSlot) {
        try {
            CompoundTag root = ForeignStoreFiles.read(source.storeFile());
            CompoundTag mon = ForeignStoreFiles.slot(
                    root, source.party(), source.boxNumber(), source.slotNumber());
            UUID uuid = ForeignStoreFiles.uuidOf(mon);
            // An empty slot, or one without a UUID, ends the pull before anything is journaled or
            // removed.
            if (mon == null || uuid == null) {
                say("There is nothing in that slot any more.");
                return;
            }

            // The request id names the journal file and comes back in every server reply, which
            // ties each reply to its journal.
            String requestId = UUID.randomUUID().toString();
            CompoundTag journal = new CompoundTag();
            journal.putString("kind", "pull");
            journal.putString("phase", "journaled");
            journal.putString("storeFile", source.storeFile().toAbsolutePath().toString());
            journal.putBoolean("party", source.party());
            journal.putInt("box", source.boxNumber());
            journal.putInt("slot", source.slotNumber());
            journal.putString("uuid", uuid.toString());
            // The journal keeps its own copy of the Pokemon, so it can still be offered again or
            // put back after the save file has lost it.
            journal.put("mon", mon.copy());
            journal.putInt("pcBox", pcBox);
            journal.putInt("pcSlot", pcSlot);
            // The journal is written before the save is changed. If the game stops after the
            // removal below, resumption finds the Pokemon missing from the save and offers it
            // again.
            writeJournal(requestId, journal);

            // The removal is checked against the UUID read above. Null means the slot now holds
            // something else or nothing, so the journal is archived and the save is left as it is.
            if (ForeignStoreFiles.removeIfStill(
                    source.storeFile(), source.party(), source.boxNumber(), source.slotNumber(), uuid) == null) {
                deleteJournal(requestId);
                say("That slot changed since the list was read - nothing was moved.");
                return;
            }
            // "offered" means the save no longer holds the Pokemon. From here on only the server's
            // reply, or a resumed offer, finishes the move.
            journal.putString("phase", "offered");
            writeJournal(requestId, journal);
            // This is recorded after the journal write, so resumePending skips the request for
            // REPLY_GRACE_MS while its reply may still arrive.
            IN_FLIGHT.put(requestId, System.currentTimeMillis());

            send(new ForeignSavePayload(
                    0, requestId, uuid.toString(), mon, pcBox, pcSlot, ""));
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not start a cross-save pull", e);
            say("Could not read that save: " + e.getMessage());
        }
    }

    /**
     * Move a Pokemon from the machine's PC into the opened save file. The server takes it
     * out of the PC and sends it back; only that reply touches the save file.
     */
    public static void push(String pokemonUuid, Path storeFile, int destBox, int destSlot) {
        try {
            String requestId = UUID.randomUUID().toString();
            CompoundTag journal = new CompoundTag();
            journal.putString("kind", "push");
            // Nothing is written to the save yet. "requested" means the server has not handed the
            // Pokemon out.
            journal.putString("phase", "requested");
            journal.putString("storeFile", storeFile.toAbsolutePath().toString());
            journal.putString("uuid", pokemonUuid);
            journal.putInt("destBox", destBox);
            journal.putInt("destSlot", destSlot);
            writeJournal(requestId, journal);
            IN_FLIGHT.put(requestId, System.currentTimeMillis());
            send(ForeignSavePayload.of(1, requestId, pokemonUuid, null, ""));
        } catch (Exception e) {
            LOGGER.error("[transfershit] could not start a cross-save push", e);
            say("Could not start that move: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Receiving
    // ------------------------------------------------------------------

    /** The server's reply, handled on the client main thread. */
    public static void receive(ForeignSavePayload p) {
        // Queued onto the main thread, so replies are handled one at a time and in order, together
        // with the screen rescan.
        Minecraft.getInstance().execute(() -> {
            try {
                handle(p);
            } catch (Exception e) {
                // The journal stays on disk, so the move can still be resumed later.
                LOGGER.error("[transfershit] cross-save reply failed", e);
                say("A cross-save move needs attention: " + e.getMessage()
                        + ". Its journal was kept in " + journals() + ".");
            }
            // The screen is rescanned even when handling failed, so it shows the save file as it
            // now is on disk.
            refresh();
        });
    }

    private static void handle(ForeignSavePayload p) throws IOException {
        // Every reply except 12 ends the exchange; 12 is answered with a further message.
        if (p.action() != 12) {
            // With the entry gone, resumePending acts on any journal still left for this request
            // at once rather than after the grace period.
            IN_FLIGHT.remove(p.requestId());
        }
        // This is null when no journal file exists or it cannot be read, and each case below
        // allows for that.
        CompoundTag journal = readJournal(p.requestId());
        switch (p.action()) {
            case 12 -> {
                // The server handed out the pushed Pokemon: write it into the save file,
                // then confirm.
                if (journal != null && "requested".equals(journal.getString("phase"))) {
                    Path store = Path.of(journal.getString("storeFile"));
                    int[] landed;
                    try {
                        // landed[0] is the box and landed[1] the slot the Pokemon actually went
                        // to. These are kept in the journal below.
                        landed = ForeignStoreFiles.place(store, p.mon(), journal.getInt("destBox"), journal.getInt("destSlot"));
                    } catch (ForeignStoreFiles.AlreadyInStore already) {
                        // A second copy of this UUID would be a duplicate. Send the
                        // Pokemon back and write nothing.
                        deleteJournal(p.requestId());
                        send(ForeignSavePayload.of(3, p.requestId(), p.uuid(), null, ""));
                        say("That Pokemon is already in that save - nothing more was written.");
                        return;
                    }
                    if (landed == null) {
                        // No room in the save: send the Pokemon back.
                        deleteJournal(p.requestId());
                        send(ForeignSavePayload.of(3, p.requestId(), p.uuid(), null, ""));
                        say("That save's PC is full - nothing was moved.");
                        return;
                    }
                    // The journal is updated before the confirmation is sent. A stop after this
                    // point resumes as "stored" and sends 2 again instead of writing the Pokemon a
                    // second time.
                    journal.putString("phase", "stored");
                    journal.putInt("landedBox", landed[0]);
                    journal.putInt("landedSlot", landed[1]);
                    writeJournal(p.requestId(), journal);
                    send(ForeignSavePayload.of(2, p.requestId(), p.uuid(), null, ""));
                }
                return;
            }
            case 14 -> {
                // Take a stored push back out of the save file.
                if (journal != null && "stored".equals(journal.getString("phase"))) {
                    Path store = Path.of(journal.getString("storeFile"));
                    UUID uuid = UUID.fromString(journal.getString("uuid"));
                    // The Pokemon is found by UUID, because where it landed can differ from
                    // destBox and destSlot.
                    int[] at = ForeignStoreFiles.find(store, uuid);
                    if (at != null) {
                        ForeignStoreFiles.removeIfStill(store, false, at[0], at[1], uuid);
                    }
                    deleteJournal(p.requestId());
                }
                say(p.text());
            }
            case 11 -> {
                // Return the pulled Pokemon to the save file.
                if (journal == null) {
                    say(p.text());
                    return;
                }
                // If there is no room, putBack throws before the journal is archived, so the catch
                // in receive keeps it on disk.
                putBack(journal);
                deleteJournal(p.requestId());
                say(p.text());
            }
            case 10 -> {
                if (journal != null) deleteJournal(p.requestId());
                say(p.text());
            }
            case 13 -> {
                if (journal != null) deleteJournal(p.requestId());
                say(p.text());
            }
            default -> {
                // Unknown reply: drop a journal that is still waiting for the server.
                if (journal != null && "requested".equals(journal.getString("phase"))) {
                    deleteJournal(p.requestId());
                }
                say(p.text());
            }
        }
    }

    /**
     * Write a journaled Pokemon back into the slot it left, or into a free slot of the
     * same save if that one is taken.
     */
    private static void putBack(CompoundTag journal) throws IOException {
        Path store = Path.of(journal.getString("storeFile"));
        CompoundTag mon = journal.getCompound("mon");
        boolean party = journal.getBoolean("party");
        int box = journal.getInt("box");
        int slot = journal.getInt("slot");

        CompoundTag root = ForeignStoreFiles.read(store);
        if (ForeignStoreFiles.slot(root, party, box, slot) == null) {
            // Party slots sit directly in the root. Box slots sit in a compound named "Box" plus
            // the box number, which is stored back in the root below.
            CompoundTag container = party ? root : root.getCompound("Box" + box);
            container.put("Slot" + slot, mon.copy());
            if (!party) root.put("Box" + box, container);
            ForeignStoreFiles.write(store, root);
            return;
        }

        try {
            // Box and slot -1 are passed when the old slot is taken, so the Pokemon goes to a free
            // slot of the same save.
            if (ForeignStoreFiles.place(store, mon, -1, -1) == null) {
                throw new IOException("its old slot is taken and that save's PC is full");
            }
        } catch (ForeignStoreFiles.AlreadyInStore ignored) {
            // The Pokemon is already back in the save.
        }
    }

    // ------------------------------------------------------------------
    // Resumption
    // ------------------------------------------------------------------

    /** Resume every journal this install left behind. */
    public static void resumePending() {
        Path dir = journals();
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.dat")) {
            for (Path file : files) {
                // The file name without ".dat" is the request id the journal was written under.
                String id = file.getFileName().toString().replace(".dat", "");
                // Skip journals whose reply may still be on its way.
                Long sent = IN_FLIGHT.get(id);
                // Journals from an earlier run have no entry here and are resumed at once. A
                // journal sent during this run waits REPLY_GRACE_MS.
                if (sent != null && System.currentTimeMillis() - sent < REPLY_GRACE_MS) continue;
                CompoundTag journal;
                try {
                    journal = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                } catch (Exception unreadable) {
                    LOGGER.warn("[transfershit] unreadable cross-save journal {}", file, unreadable);
                    continue;
                }
                try {
                    resumeOne(id, journal);
                } catch (Exception e) {
                    // Let a later resume retry this journal.
                    IN_FLIGHT.remove(id);
                    LOGGER.warn("[transfershit] could not resume cross-save journal {}", file, e);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("[transfershit] could not list cross-save journals", e);
        }
    }

    private static void resumeOne(String id, CompoundTag journal) throws IOException {
        // The send time is set now, so a second resumePending within REPLY_GRACE_MS does not send
        // this journal again.
        IN_FLIGHT.put(id, System.currentTimeMillis());

        // A push whose Pokemon already reached the save file continues as stored.
        if ("push".equals(journal.getString("kind")) && "requested".equals(journal.getString("phase"))) {
            Path store = Path.of(journal.getString("storeFile"));
            UUID uuid = UUID.fromString(journal.getString("uuid"));
            // If the UUID is anywhere in the save, place already wrote it before the phase change
            // reached disk.
            if (Files.isRegularFile(store) && ForeignStoreFiles.find(store, uuid) != null) {
                journal.putString("phase", "stored");
                writeJournal(id, journal);
            }
        }

        // A pull whose Pokemon is still in the save file never left it: drop the journal.
        // Otherwise it is offered to the server again.
        if ("pull".equals(journal.getString("kind")) && "journaled".equals(journal.getString("phase"))) {
            Path store = Path.of(journal.getString("storeFile"));
            UUID uuid = UUID.fromString(journal.getString("uuid"));
            CompoundTag still = ForeignStoreFiles.slot(ForeignStoreFiles.read(store),
                    journal.getBoolean("party"), journal.getInt("box"), journal.getInt("slot"));
            // The old slot is checked first, then the whole save by UUID. Either match means the
            // Pokemon is still in the save.
            if (uuid.equals(ForeignStoreFiles.uuidOf(still)) || ForeignStoreFiles.find(store, uuid) != null) {
                IN_FLIGHT.remove(id);
                deleteJournal(id);
                return;
            }
            journal.putString("phase", "offered");
            writeJournal(id, journal);
        }

        // Re-send by kind; a push that never reached the save file is dropped.
        if ("pull".equals(journal.getString("kind"))) {
            // Every pull that reaches here is "offered". It is re-sent with the journaled copy and
            // the PC box and slot first asked for.
            send(new ForeignSavePayload(0, id, journal.getString("uuid"),
                    journal.getCompound("mon"), journal.getInt("pcBox"), journal.getInt("pcSlot"), ""));
        } else if ("stored".equals(journal.getString("phase"))) {
            send(ForeignSavePayload.of(2, id, journal.getString("uuid"), null, ""));
        } else {
            IN_FLIGHT.remove(id);
            deleteJournal(id);
        }
    }

    // ------------------------------------------------------------------
    // Journal files
    // ------------------------------------------------------------------

    private static void writeJournal(String id, CompoundTag tag) throws IOException {
        Files.createDirectories(journals());
        Path file = journals().resolve(UUID.fromString(id) + ".dat");
        // The journal is written to a ".writing" sibling and then moved over the live file, so a
        // reader never sees a half-written journal. The plain move is the fallback where an atomic
        // move fails.
        Path temp = file.resolveSibling(file.getFileName() + ".writing");
        NbtIo.writeCompressed(tag, temp);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static CompoundTag readJournal(String id) {
        try {
            Path file = journals().resolve(UUID.fromString(id) + ".dat");
            return Files.isRegularFile(file)
                    ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
        } catch (Exception unreadable) {
            // An unreadable journal counts as no journal here, while resumePending logs it and
            // skips it.
            return null;
        }
    }

    /** Removes the live journal, keeping an archived copy in the "done" folder. */
    private static void deleteJournal(String id) {
        try {
            Path file = journals().resolve(UUID.fromString(id) + ".dat");
            if (!Files.isRegularFile(file)) return;
            Path done = journals().resolve("done");
            Files.createDirectories(done);
            // If this move fails, the journal stays live and a later resumePending handles it
            // again.
            Files.move(file, done.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.warn("[transfershit] could not archive cross-save journal {}", id, e);
        }
    }

    // ------------------------------------------------------------------

    private static void send(ForeignSavePayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    private static void say(String message) {
        // Null or blank server text shows nothing, so replies without text stay silent.
        if (message == null || message.isBlank()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.literal(message), false);
    }

    /** Rescan the opened save so a completed move disappears (or reappears) at once. */
    private static void refresh() {
        if (Minecraft.getInstance().screen instanceof RomTransferScreen screen) {
            screen.rescanOpenedSave();
        }
    }

}
