/*
 * Runs the client side of a ROM save transfer with a remote server. A menu button press reads the
 * local save, and optionally the ROM, on a background task and journals the transaction to disk.
 * It then uploads both files in chunks, followed by a commit. Replies arrive through receive,
 * which may stream back a replacement save, verify its checksum, and write it only if the local
 * file still matches the expected hash, keeping a backup. Both paths share the static pending id,
 * the remembered connection and the incoming buffer.
 */
package remoteoutput.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.client.RomTransferScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import remoteoutput.network.RomFiles;
import remoteoutput.network.RomWire;

public final class ClientRomBridge {
    /**
     * Set while a transfer is uploading or awaiting the server; while it is set, further menu
     * button presses are refused.
     */
    private static String pendingTransactionId;
    private static Object connection;
    private static Incoming incoming;

    private record Incoming(String id, String expected, String result, RomFiles.Chunks chunks) {
    }

    private ClientRomBridge() {
    }

    private static Path root() {
        return FMLPaths.GAMEDIR.get().resolve("config/remote_outputting_machine/transactions");
    }

    private static Path journal(final String id) {
        // UUID.fromString throws for an id that is not a UUID, and the re-printed canonical form
        // becomes a single folder name under root().
        return root().resolve(UUID.fromString(id).toString()).resolve("client.properties");
    }

    private static String server() {
        final ServerData info = Minecraft.getInstance().getCurrentServer();
        return info == null ? "lan" : info.ip;
    }

    private static void say(final String message) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) p.displayClientMessage(Component.literal(message), false);
    }

    private static void send(final RomWire p) {
        PacketDistributor.sendToServer(p);
    }

    /** @return true if {@code button} was handled here. */
    public static boolean sendMenuButton(final RomTransferScreen screen, final int button) {
        final Minecraft mc = Minecraft.getInstance();
        // In singleplayer, false lets the caller handle the button itself.
        if (mc.getSingleplayerServer() != null) return false;
        // A different connection object starts fresh: the pending transfer and any partial
        // download from the old connection are forgotten in memory, but their journals stay on
        // disk.
        if (connection != mc.getConnection()) {
            connection = mc.getConnection();
            pendingTransactionId = null;
            incoming = null;
        }
        // A negative button only refreshes the connection state above and is reported as handled.
        if (button < 0) return true;
        if (pendingTransactionId != null) {
            say("A ROM transfer is awaiting confirmation. Reopen the ROM Machine to resume it.");
            return true;
        }
        final RomTransferMenu menu = (RomTransferMenu) screen.getMenu();
        if (menu.sourceSavePath == null || menu.sourceGame == null) {
            say("Load a ROM save first.");
            return true;
        }
        final String id = UUID.randomUUID().toString();
        final String host = server();
        pendingTransactionId = id;
        say("Preparing ROM transfer. Keep the source game closed until confirmation.");
        CompletableFuture.runAsync(() -> {
            try {
                // The caps are 16 << 20 = 16,777,216 bytes for the save and 64 << 20 = 67,108,864
                // bytes for the ROM.
                final byte[] save = RomFiles.read(menu.sourceSavePath, 16 << 20);
                byte[] rom = new byte[0];
                // The ROM is sent only when it is a separate file ending in .gba, .gb or .gbc;
                // otherwise it stays empty, and a length of 0 is announced.
                if (menu.romPath != null && !menu.romPath.equals(menu.sourceSavePath)) {
                    final String name = menu.romPath.toString().toLowerCase(Locale.ROOT);
                    if (name.endsWith(".gba") || name.endsWith(".gb") || name.endsWith(".gbc")) {
                        rom = RomFiles.read(menu.romPath, 64 << 20);
                    }
                }
                final Properties p = new Properties();
                p.setProperty("save", menu.sourceSavePath.toAbsolutePath().normalize().toString());
                p.setProperty("server", host);
                p.setProperty("before", RomFiles.hash(save));
                p.setProperty("state", "uploading");
                // The journal is written with state uploading before anything is sent, and it
                // records the pre-transfer hash that later server replies are checked against.
                RomFiles.properties(journal(id), p);
                final byte[] finalRom = rom;
                mc.execute(() -> {
                    // Back on the client thread, the upload is abandoned if the player left this
                    // menu or moved to another server while the files were being read.
                    if (mc.player == null || mc.player.containerMenu.containerId != menu.containerId || !host.equals(server())) {
                        pendingTransactionId = null;
                        say("The ROM menu closed before upload. Nothing was moved.");
                        return;
                    }
                    // Actions: 0 begin, 1 save chunk, 2 ROM chunk, 3 commit.
                    send(new RomWire(0, id, button + ":" + finalRom.length, menu.containerId,
                            save.length, new byte[0]));
                    chunks(1, id, save);
                    chunks(2, id, finalRom);
                    send(RomWire.message(3, id, ""));
                });
            } catch (Exception e) {
                mc.execute(() -> {
                    pendingTransactionId = null;
                    say("Could not prepare ROM transfer: " + e.getMessage());
                });
            }
        });
        return true;
    }

    private static void chunks(final int action, final String id, final byte[] bytes) {
        // Slices are at most 24,576 bytes: a 131,072-byte save goes out as five full chunks plus
        // one of 8,192 bytes at offset 122,880, and an empty array sends nothing.
        for (int i = 0; i < bytes.length; i += 24576) {
            send(new RomWire(action, id, "", i, bytes.length,
                    Arrays.copyOfRange(bytes, i, Math.min(i + 24576, bytes.length))));
        }
    }

    public static void receive(final RomWire w) {
        try {
            // Throws for a malformed id, which the catch below turns into a recovery message.
            UUID.fromString(w.transaction());
            if (!Files.exists(journal(w.transaction()))) {
                say("A pending ROM transfer needs the original client save to resume.");
                return;
            }
            final Properties p = RomFiles.properties(journal(w.transaction()));
            // A reply is acted on only while connected to the same host that the journal recorded.
            if (!server().equals(p.getProperty("server"))) throw new IllegalStateException("Transfer belongs to another server");
            // Action 5 announces a returned save as two hashes, "expected:result", each 64
            // lowercase hex digits.
            if (w.action() == 5) {
                final String[] hashes = w.text().split(":");
                if (hashes.length != 2 || !hashes[0].matches("[0-9a-f]{64}") || !hashes[1].matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Invalid save checksum");
                }
                final String before = p.getProperty("before"), after = p.getProperty("after");
                // The expected revision may be either the hash recorded before upload or a result
                // already written earlier in this transaction.
                if (!hashes[0].equals(before) && !hashes[0].equals(after)) {
                    throw new IllegalStateException("Unexpected source save revision");
                }
                pendingTransactionId = w.transaction();
                incoming = new Incoming(w.transaction(), hashes[0], hashes[1], new RomFiles.Chunks(w.total(), 16 << 20));
            } else if (w.action() == 6) {
                // Chunks for an unannounced or different transaction throw instead of mixing into
                // the buffer.
                if (incoming == null || !incoming.id.equals(w.transaction())) throw new IllegalStateException("No matching save update");
                incoming.chunks.append(w.offset(), w.total(), w.bytes());
            } else if (w.action() == 7) {
                final Incoming update = incoming;
                if (update == null || !update.id.equals(w.transaction())) throw new IllegalStateException("No matching save update");
                // The buffer is cleared before it is assembled, so a failed check below cannot
                // leave a stale update behind.
                incoming = null;
                final byte[] bytes = update.chunks.complete();
                if (!RomFiles.hash(bytes).equals(update.result)) throw new IllegalStateException("Transferred save checksum mismatch");
                final Path save = Path.of(p.getProperty("save"));
                // For a save named game.sav, the backup is game.sav.rom-server-<transaction
                // id>.bak in the same folder.
                final Path backup = save.resolveSibling(save.getFileName() + ".rom-server-" + w.transaction() + ".bak");
                if (!update.result.equals(p.getProperty("before"))) {
                    p.setProperty("after", update.result);
                }
                // State applying is journaled before the file is touched, so an interrupted write
                // stays visible in the journal.
                p.setProperty("state", "applying");
                RomFiles.properties(journal(w.transaction()), p);
                boolean replaced;
                try {
                    // The file is written only if it still matches the expected hash; any
                    // exception counts as a refusal.
                    replaced = RomFiles.replaceIfUnchanged(save, update.expected, bytes, backup);
                } catch (final Exception failure) {
                    replaced = false;
                }
                if (replaced) {
                    p.setProperty("state", "applied");
                    RomFiles.properties(journal(w.transaction()), p);
                    // Action 4 reports the written hash, or "refused", back to the server.
                    send(RomWire.message(4, w.transaction(), update.result));
                } else {
                    send(RomWire.message(4, w.transaction(), "refused"));
                    say("The local save changed or could not be written. The transfer was stopped.");
                }
            } else if (w.action() == 8) {
                p.setProperty("state", "done");
                RomFiles.properties(journal(w.transaction()), p);
                if (w.transaction().equals(pendingTransactionId)) pendingTransactionId = null;
                say(w.text());
            } else if (w.action() == 9) {
                // Action 9 shows the server's text, but it unblocks new transfers only while the
                // journal still says uploading; once a save update has begun, the id stays
                // pending.
                if ("uploading".equals(p.getProperty("state")) && w.transaction().equals(pendingTransactionId)) pendingTransactionId = null;
                say(w.text());
            }
        } catch (Exception error) {
            // Errors are only reported here; the journal and any backup files are left in place.
            say("ROM transfer needs recovery: " + error.getMessage() + ". Backups have been retained.");
        }
    }
}
