/*
 * Lets a remote player move Pokemon between the ROM transfer menu and a save file that lives on
 * their own machine. The client uploads its save, and optionally a ROM, in chunks. The server
 * applies the move to its own copy, sends the new save back, and changes the PC or party only
 * after the client confirms the hash of the save it wrote. Each transaction is a folder under the
 * world's rom-machine-transactions directory. It holds the before and after saves, the staged
 * Pokemon as NBT and a state.properties phase (prepared, rollback, committing, done or canceled),
 * and an "active" file names each player's current one. The session and upload maps are keyed by
 * player UUID and live only in memory, while the folders on disk let resume redeliver or finish
 * work later. A self-test drives the same handler through the real codec with a fake player and
 * reports results as text lines.
 */
package remoteoutput.network;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.StorePosition;
import com.cobblemon.mod.common.api.storage.adapter.flatfile.FileStoreAdapter;
import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import evdedex.anon.evdedex.romtransfer.RomOriginData;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord;
import evdedex.anon.evdedex.romtransfer.RomReturnService;
import evdedex.anon.evdedex.romtransfer.RomSpeciesResolver;
import evdedex.anon.evdedex.romtransfer.RomTransferMenu;
import evdedex.anon.evdedex.romtransfer.RomTransferService;
import evdedex.anon.evdedex.romtransfer.SafePokemonLoad;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.extensions.IMenuProviderExtension;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import remoteoutput.client.ClientRomBridge;

public final class RemoteRomBridge {
  /**
   * Last ROM source each player opened through load. Every upload action requires an entry, and
   * ack reopens the menu from it after a commit; entries stay until logout.
   */
  private static final Map<UUID, Session> sessions = new HashMap<>();
  /**
   * At most one upload is reserved per player. It is removed when its END arrives, on any error,
   * on logout, or when any player's start finds it older than two minutes.
   */
  private static final Map<UUID, Upload> uploads = new HashMap<>();
  /** Scopes the return-staging bypass to exactly one copied-file operation on the server thread. */
  private static final ThreadLocal<Boolean> stagingReturn = ThreadLocal.withInitial(() -> false);
  /** Test-only sink; bypasses live networking without registering a different protocol. */
  private static List<RomWire> testSink;
  /**
   * Only wires addressed to this player go to testSink; every other player still uses the network.
   */
  private static UUID testPlayer;
  /**
   * Number of finished or canceled transaction folders that prune keeps per player, newest first.
   */
  private static final int KEEP_FINISHED = 20;
  /**
   * Set while a prune task is queued or running. It is shared by all players, so a second prune
   * request is skipped, not queued.
   */
  private static final AtomicBoolean PRUNING = new AtomicBoolean();

  private RemoteRomBridge() {
  }

  /**
   * One payload type is registered for both directions. The handler runs on the main thread via
   * enqueueWork: a ServerPlayer means the wire came from a client, otherwise the client bridge
   * takes it. The logout listener drops the in-memory state.
   */
  public static void register(PayloadRegistrar r) {
    r.playBidirectional(
        RomWire.TYPE,
        RomWire.CODEC,
        (wire, context) -> context.enqueueWork(() -> {
          Player player = context.player();
          if (player instanceof ServerPlayer sp) {
            receive(sp, wire);
          } else {
            ClientRomBridge.receive(wire);
          }
        }));
    NeoForge.EVENT_BUS.addListener(RemoteRomBridge::logout);
  }

  /**
   * Only the in-memory session and upload are dropped. The transaction folder and active pointer
   * stay on disk, so resume can pick them up when the player loads a source again.
   */
  private static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
    sessions.remove(e.getEntity().getUUID());
    uploads.remove(e.getEntity().getUUID());
  }

  /**
   * True only for the host of an integrated singleplayer server. For that player, load and
   * blockLegacy return false and leave the request to their caller.
   */
  private static boolean localOwner(ServerPlayer p) {
    return p.getServer().isSingleplayer() && p.getServer().isSingleplayerOwner(p.getGameProfile());
  }

  /**
   * True for any server-side player other than the singleplayer host; client-side players get
   * false.
   */
  public static boolean blockLocalClick(Player p) {
    return p instanceof ServerPlayer sp && !localOwner(sp);
  }

  /**
   * Returns false to leave the request to the caller (client side or singleplayer host) and true
   * when this bridge consumed it. An unknown game name makes valueOf throw; the error is reported
   * in chat instead of propagated.
   */
  public static boolean load(LoadRomSourcePayload payload, IPayloadContext context) {
    Player sender = context.player();
    if (!(sender instanceof ServerPlayer sp) || localOwner(sp)) {
      return false;
    }
    // Without an open RomTransferMenu the request is consumed but ignored.
    if (!(sp.containerMenu instanceof RomTransferMenu)) {
      return true;
    }
    try {
      Session s = new Session(
          RomPokemonRecord.SourceGame.valueOf(payload.game()),
          payload.savePath(),
          payload.romPath());
      // Each path is capped at 4096 characters; both are echoed back to the client as menu open
      // data.
      if (s.save.length() > 4096 || s.rom.length() > 4096) {
        throw new IllegalArgumentException("Path too long");
      }
      // The session is stored before the menu opens because RemoteMenu and every later upload read
      // it. resume then reports or redelivers any transaction left from before.
      sessions.put(sp.getUUID(), s);
      open(sp, s);
      resume(sp);
    } catch (Exception e) {
      say(sp, "Could not load ROM source: " + e.getMessage());
    }
    return true;
  }

  private static void open(ServerPlayer sp, Session s) {
    sp.openMenu(new RemoteMenu(s));
  }

  /**
   * Open-data layout: a presence flag before each of save path, ROM path and game enum. selfTest
   * builds a client RomTransferMenu from exactly this buffer.
   */
  private static void writeOpenData(RegistryFriendlyByteBuf b, Session s) {
    b.writeBoolean(true);
    b.writeUtf(s.save);
    b.writeBoolean(true);
    b.writeUtf(s.rom);
    b.writeBoolean(true);
    b.writeEnum(s.game);
  }

  /**
   * While stagingReturn is set on this thread, true is returned and the PC is left untouched;
   * otherwise the Pokemon is removed from the PC and the result of that removal is returned.
   */
  public static boolean removeForReturn(PCStore pc, StorePosition position) {
    return stagingReturn.get() || pc.remove((PCPosition) position);
  }

  public static boolean isStagingReturn() {
    return stagingReturn.get();
  }

  /**
   * Consumes the request for any remote player and shows a chat hint; the singleplayer host and
   * client side get false so the caller proceeds.
   */
  public static boolean blockLegacy(IPayloadContext c) {
    Player sender = c.player();
    if (!(sender instanceof ServerPlayer sp) || localOwner(sp)) {
      return false;
    }
    say(sp, "Use the ROM box grid for server transfers; local save paths cannot be opened by a remote server.");
    return true;
  }

  /**
   * Recognizes single-record files by suffix, ignoring case: "Box1.PK8" gives ".pk8". A null path
   * or any other suffix, such as .sav, gives null, which callers treat as a full save.
   */
  private static String looseExtension(String path) {
    if (path == null) {
      return null;
    }
    String n = path.toLowerCase(Locale.ROOT);
    for (String e : new String[] {".pk8", ".pb8", ".pa8", ".pk9", ".pb7", ".ek8", ".eb8", ".ea8", ".ek9", ".eb7"}) {
      if (n.endsWith(e)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Per-player folder inside the world directory; it holds one subfolder per transaction plus the
   * "active" pointer file.
   */
  private static Path root(ServerPlayer p) {
    return p.getServer().getWorldPath(LevelResource.ROOT)
        .resolve("rom-machine-transactions").resolve(p.getUUID().toString());
  }

  /**
   * Parsing and reprinting the id yields a canonical UUID string. Any other text throws
   * IllegalArgumentException before a path is built.
   */
  private static Path tx(ServerPlayer p, String id) {
    return root(p).resolve(UUID.fromString(id).toString());
  }

  private static void send(ServerPlayer p, RomWire wire) {
    // Wires for the self-test's fake player are captured instead of sent.
    if (testSink != null && p.getUUID().equals(testPlayer)) {
      testSink.add(wire);
    } else {
      PacketDistributor.sendToPlayer(p, wire);
    }
  }

  private static void say(ServerPlayer p, String s) {
    p.sendSystemMessage(Component.literal(s));
  }

  /**
   * Returns the trimmed id from the "active" file, or null when none was ever written. Nothing
   * here clears the pointer after completion, so callers check the phase.
   */
  private static String active(ServerPlayer p) throws Exception {
    Path file = root(p).resolve("active");
    return Files.exists(file) ? Files.readString(file).trim() : null;
  }

  /**
   * Schedules background cleanup of this player's old transaction folders, skipping the active
   * one. Nothing is scheduled if the pointer cannot be read or another scan is already running.
   */
  private static void prune(ServerPlayer p) {
    Path r = root(p);
    String keep;
    try {
      keep = active(p);
    } catch (Exception e) {
      return;
    }
    // Only one background scan runs at a time.
    if (!PRUNING.compareAndSet(false, true)) {
      return;
    }
    // Terminal recovery records are deleted only after they have been idle for a while and only
    // the newest few are retained. Active work is never considered.
    Util.ioPool().execute(() -> {
      try (Stream<Path> dirs = Files.list(r)) {
        List<Path> finished = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Path d : (Iterable<Path>) dirs::iterator) {
          // keep may be null, in which case no folder is skipped by name.
          if (!Files.isDirectory(d) || d.getFileName().toString().equals(keep)) {
            continue;
          }
          Path st = d.resolve("state.properties");
          if (!Files.exists(st)) {
            // An abandoned in-flight upload has no trusted state yet, but must not live forever.
            if (now - Files.getLastModifiedTime(d).toMillis() > 600_000L) {
              deleteTree(d);
            }
            continue;
          }
          // Records touched within the last ten minutes are left alone.
          if (now - Files.getLastModifiedTime(st).toMillis() < 600_000L) {
            continue;
          }
          // Phases other than done or canceled, such as prepared or committing, are never
          // collected.
          String ph = RomFiles.properties(st).getProperty("state");
          if ("done".equals(ph) || "canceled".equals(ph)) {
            finished.add(d);
          }
        }
        // Newest first by state.properties time. A folder whose time cannot be read counts as 0
        // and sorts to the end.
        finished.sort(Comparator.<Path>comparingLong(RemoteRomBridge::modified).reversed());
        // Everything past the first KEEP_FINISHED is removed: with 25 finished folders, indices 20
        // to 24, the five oldest, are deleted.
        for (int i = KEEP_FINISHED; i < finished.size(); i++) {
          deleteTree(finished.get(i));
        }
      } catch (Exception ignored) {
        // A bounded cache cleanup must never disturb the active transfer path.
      } finally {
        // Cleared in finally, so an exception during the scan does not block later prunes.
        PRUNING.set(false);
      }
    });
  }

  /**
   * Returns 0 on any read error so the sort comparator does not throw.
   */
  private static long modified(Path d) {
    try {
      return Files.getLastModifiedTime(d.resolve("state.properties")).toMillis();
    } catch (Exception e) {
      return 0L;
    }
  }

  /**
   * Reverse path order puts children before their parent, so files are deleted before the folders
   * that hold them.
   */
  private static void deleteTree(Path d) {
    try (Stream<Path> all = Files.walk(d)) {
      all.sorted(Comparator.reverseOrder()).forEach(f -> {
        try {
          Files.deleteIfExists(f);
        } catch (Exception ignored) {
          // A locked file is retained; the next cleanup can remove it.
        }
      });
    } catch (Exception ignored) {
      // Cleanup is best-effort.
    }
  }

  /**
   * Continues the player's active transaction after load or a resume request. Done or canceled
   * just repeats the final message, and committing is finished by replaying ack with the stored
   * after hash as the client's answer. Prepared or rollback resends the save the client must
   * write.
   */
  private static void resume(ServerPlayer p) throws Exception {
    String id = active(p);
    if (id == null) {
      return;
    }
    Properties state = RomFiles.properties(tx(p, id).resolve("state.properties"));
    String phase = state.getProperty("state");
    if ("done".equals(phase) || "canceled".equals(phase)) {
      send(p, RomWire.message(
          8,
          id,
          "done".equals(phase) ? "ROM transfer completed." : "ROM transfer canceled; nothing was moved."));
    } else if ("committing".equals(phase)) {
      // An interrupted commit is finished with the already confirmed save hash.
      ack(p, RomWire.message(4, id, state.getProperty("after")));
    } else {
      deliver(p, id, state);
    }
  }

  /**
   * Server-side dispatcher for client wires. Every branch that throws ends in the catch, which
   * drops the player's upload and sends an action 9 error with the message; nothing is rethrown.
   */
  private static void receive(ServerPlayer p, RomWire w) {
    try {
      // A transaction id that is not a UUID is refused before it can reach a path.
      UUID.fromString(w.transaction());
      // Confirmations (4) and resume requests (10) are handled without an open menu or session, so
      // a pending transaction can still be finished after the menu closed.
      if (w.action() == 4) {
        ack(p, w);
        return;
      }
      if (w.action() == 10) {
        resume(p);
        return;
      }
      // Every other action needs the ROM menu open and a session from load.
      if (!(p.containerMenu instanceof RomTransferMenu) || !sessions.containsKey(p.getUUID())) {
        throw new IllegalStateException("Open the ROM Machine first");
      }
      // Action 0 reserves an upload: text is "button:romSize", offset carries the open menu's
      // containerId and total the save length.
      if (w.action() == 0) {
        // Verify recovery is terminal before reserving the client's only upload.
        String active = active(p);
        if (active != null) {
          Properties s = RomFiles.properties(tx(p, active).resolve("state.properties"));
          // A transaction that is not yet done or canceled is redelivered through resume, and this
          // start is refused.
          if (!"done".equals(s.getProperty("state")) && !"canceled".equals(s.getProperty("state"))) {
            resume(p);
            throw new IllegalStateException("Finish the pending ROM transfer first");
          }
        }
        // Expired uploads of all players, not just this one, are dropped here; 120_000 ms is two
        // minutes.
        uploads.values().removeIf(u -> System.currentTimeMillis() - u.created > 120_000L);
        Upload existing = uploads.get(p.getUUID());
        if (existing != null) {
          throw new IllegalStateException("A ROM upload is already in progress");
        }
        // At most four uploads are buffered server-wide at once.
        if (uploads.size() >= 4) {
          throw new IllegalStateException("The server is processing other ROM transfers; retry shortly");
        }
        // offset must echo the containerId of the menu open right now, so a request from a closed
        // or replaced menu is refused.
        if (w.offset() != p.containerMenu.containerId) {
          throw new IllegalStateException("This ROM menu is no longer open");
        }
        String[] fields = w.text().split(":");
        if (fields.length != 2) {
          throw new IllegalArgumentException("Malformed request");
        }
        int button = Integer.parseInt(fields[0]);
        int romSize = Integer.parseInt(fields[1]);
        // Bits 28-29 of button select the direction: 01 (0x10000000) moves into the PC and 10
        // (0x20000000) returns to the ROM; 00 and 11 are refused.
        if ((button & 0x30000000) != 0x10000000 && (button & 0x30000000) != 0x20000000) {
          throw new IllegalArgumentException("Invalid transfer action");
        }
        // A transaction id that already has a state file cannot be reused, even when that
        // transaction finished.
        if (Files.exists(tx(p, w.transaction()).resolve("state.properties"))) {
          throw new IllegalStateException("This transaction has already been used");
        }
        if (w.total() < 1) {
          throw new IllegalArgumentException("Empty source save");
        }
        uploads.put(p.getUUID(), new Upload(w.transaction(), button, sessions.get(p.getUUID()), w.total(), romSize));
        // Each successful reservation also triggers cleanup of this player's old transaction
        // folders.
        prune(p);
        return;
      }
      // Chunk and END actions must carry the id of this player's reserved upload and arrive within
      // two minutes of its start.
      Upload u = uploads.get(p.getUUID());
      if (u == null || !u.id.equals(w.transaction())) {
        throw new IllegalStateException("No matching upload");
      }
      if (System.currentTimeMillis() - u.created > 120_000L) {
        throw new IllegalStateException("ROM upload timed out; retry");
      }
      // Action 1 appends a save chunk and action 2 a ROM chunk at the given offset. Action 3 ends
      // the upload and frees the reservation before prepare runs.
      if (w.action() == 1) {
        u.save.append(w.offset(), w.total(), w.bytes());
      } else if (w.action() == 2) {
        u.rom.append(w.offset(), w.total(), w.bytes());
      } else if (w.action() == 3) {
        uploads.remove(p.getUUID());
        prepare(p, u);
      }
    } catch (Exception error) {
      // Any failure, including one thrown from prepare or ack, frees the player's upload slot so a
      // fresh start can be made.
      uploads.remove(p.getUUID());
      send(p, RomWire.message(9, w.transaction(), "ROM transfer stopped: " + error.getMessage()));
    }
  }

  /**
   * Turns a completed upload into a transaction. It writes the uploaded files into the transaction
   * folder and applies the move to that server copy of the save. It then stages the resulting
   * Pokemon and both save versions, marks the transaction prepared and active, and sends the new
   * save to the client. This method makes no PC or party change itself; ack does that after
   * confirmation.
   */
  private static void prepare(ServerPlayer p, Upload u) throws Exception {
    byte[] before = u.save.complete();
    byte[] romBytes = u.rom.complete();
    Path dir = tx(p, u.id);
    Files.createDirectories(dir);
    String looseExt = looseExtension(u.session.save);
    // The server copy keeps a loose record's suffix, such as source.pk8; anything else is stored
    // as source.sav.
    Path save = dir.resolve(looseExt != null ? "source" + looseExt : "source.sav");
    // An uploaded ROM is written as source.gba. Without one, the save file serves as the ROM when
    // the session paths are equal; otherwise the path is a "no-rom-found" name this method never
    // creates.
    Path rom = romBytes.length > 0 ? dir.resolve("source.gba")
        : (u.session.rom.equals(u.session.save) ? save : dir.resolve("no-rom-found"));
    RomFiles.atomic(save, before);
    if (romBytes.length > 0) {
      RomFiles.atomic(rom, romBytes);
    }
    try {
    // Both stores go through storageFactory first, so a backend without a file-backed factory
    // aborts here before the staged save is changed.
    PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(p);
    storageFactory(p, pc);
    storageFactory(p, Cobblemon.INSTANCE.getStorage().getParty(p));
    boolean returning = (u.button & 0x30000000) == 0x20000000;
    // The bit layout depends on direction. Into the PC: ROM box bits 21-27, ROM slot 15-20, PC box
    // 7-14, PC slot 0-6. Returning: PC box 21-27, PC slot 15-20, ROM box 7-14, ROM slot 0-6.
    // Example: 0x10000000 | 2<<21 | 5<<15 | 3<<7 | 4 moves ROM box 2 slot 5 into PC box 3 slot 4.
    int pcBox = returning ? (u.button >>> 21) & 0x7f : (u.button >>> 7) & 0xff;
    int pcSlot = returning ? (u.button >>> 15) & 0x3f : u.button & 0x7f;
    // Boxes are bounded by the player's PC size, and slots by 30 per box.
    if (pcBox < 0 || pcBox >= pc.getBoxes().size() || pcSlot < 0 || pcSlot >= 30) {
      throw new IllegalArgumentException("Invalid PC slot");
    }
    PCPosition pos = new PCPosition(pcBox, pcSlot);
    String fingerprint = null;
    String sourceGameName = null;
    Pokemon mon;
    if (returning) {
      // The Pokemon stays in the PC while the transfer is staged; only its data is captured below.
      mon = pc.get(pos);
      if (mon == null) {
        throw new IllegalStateException("That PC slot is empty");
      }
      // The flag is cleared in finally even when returnToRom throws, so later removeForReturn
      // calls on this thread remove normally.
      stagingReturn.set(true);
      RomReturnService.Result result;
      try {
        result = RomReturnService.returnToRom(
            p, pcBox, pcSlot, (u.button >>> 7) & 0xff, u.button & 0x7f,
            save, rom, save, u.session.game);
      } finally {
        stagingReturn.remove();
      }
      if (result != RomReturnService.Result.SUCCESS) {
        throw new IllegalStateException(RomTransferMenu.returnFailureMessage(result));
      }
    } else {
      if (pc.get(pos) != null) {
        throw new IllegalStateException("That PC slot is occupied");
      }
      RomTransferMenu source = new RomTransferMenu(0, p.getInventory(), save, rom, u.session.game);
      int box = (u.button >>> 21) & 0x7f;
      int slot = (u.button >>> 15) & 0x3f;
      // A missing box and a slot beyond a box's listed records are both reported as an empty ROM
      // slot.
      if (box >= source.sourceBoxes.size() || slot >= source.sourceBoxes.get(box).size()) {
        throw new IllegalArgumentException("That ROM slot is empty");
      }
      RomPokemonRecord record = source.sourceBoxes.get(box).get(slot);
      // prepareIncoming may refuse, for example an exact duplicate of an earlier import, as the
      // self-test relies on; its refusal text becomes the error.
      RomTransferService.Incoming incoming = RomTransferService.prepareIncoming(record, save, rom, p);
      if (incoming.pokemon() == null) {
        throw new IllegalStateException(incoming.refusal() != null
            ? incoming.refusal() : "The server could not resolve that Pokemon");
      }
      mon = incoming.pokemon();
      // Only a full save has the record erased. A loose record file keeps it, so if nothing else
      // changed the file, the before and after hashes match and ack reports a read-only import.
      if (looseExt == null) {
        RomTransferService.eraseFromSource(record, save);
      }
      fingerprint = incoming.fingerprint();
      sourceGameName = record.sourceGame.name();
    }
    // Stage the final normalized Pokemon before touching storage or claiming a transaction.
    CompoundTag data = mon.saveToNBT(p.registryAccess(), new CompoundTag());
    // The changed server copy, read with a 16 MiB cap, is what the client must write; before.sav
    // keeps the upload for rollback.
    byte[] after = RomFiles.read(save, 16777216);
    RomFiles.atomic(dir.resolve("before.sav"), before);
    RomFiles.atomic(dir.resolve("after.sav"), after);
    NbtIo.writeCompressed(data, dir.resolve("pokemon.nbt"));
    Properties state = new Properties();
    state.setProperty("state", "prepared");
    state.setProperty("return", Boolean.toString(returning));
    state.setProperty("box", Integer.toString(pcBox));
    state.setProperty("slot", Integer.toString(pcSlot));
    state.setProperty("before", RomFiles.hash(before));
    // The before and after hashes let deliver and ack decide which save the client must hold at
    // each phase.
    state.setProperty("after", RomFiles.hash(after));
    state.setProperty("pokemon", mon.getUuid().toString());
    if (fingerprint != null) {
      state.setProperty("fingerprint", fingerprint);
    }
    if (sourceGameName != null) {
      state.setProperty("sourceGame", sourceGameName);
    }
    RomFiles.properties(dir.resolve("state.properties"), state);
    // The active pointer is written only after the state file exists. From here on, new uploads
    // are refused until this transaction is done or canceled.
    RomFiles.atomic(root(p).resolve("active"), u.id.getBytes(StandardCharsets.UTF_8));
    deliver(p, u.id, state);
    } finally {
      // The ROM copy is deleted whether prepare succeeded or threw; when the save serves as the
      // ROM, the save file is kept.
      if (!rom.equals(save)) {
        Files.deleteIfExists(rom);
      }
    }
  }

  /**
   * Streams a save to the client. Action 5 carries "expected:actual" hashes and the length, action
   * 6 sends 24576-byte chunks at their offsets, and action 7 ends the stream. Normally the client
   * gets after.sav and must hold the before hash; in rollback it gets before.sav and must hold the
   * after hash. A 131072-byte save goes out as five full chunks plus one of 8192 bytes.
   */
  private static void deliver(ServerPlayer p, String id, Properties state) throws Exception {
    boolean rollback = "rollback".equals(state.getProperty("state"));
    byte[] bytes = RomFiles.read(tx(p, id).resolve(rollback ? "before.sav" : "after.sav"), 16777216);
    String expected = state.getProperty(rollback ? "after" : "before");
    send(p, new RomWire(5, id, expected + ":" + RomFiles.hash(bytes), 0, bytes.length, new byte[0]));
    for (int i = 0; i < bytes.length; i += 24576) {
      send(p, new RomWire(6, id, "", i, bytes.length,
          Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 24576))));
    }
    send(p, RomWire.message(7, id, ""));
  }

  /**
   * Finds a Pokemon by UUID in the player's PC, then in the party; returns null if it is in
   * neither.
   */
  private static Pokemon own(ServerPlayer p, UUID id) {
    for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getPC(p)) {
      if (mon != null && id.equals(mon.getUuid())) {
        return mon;
      }
    }
    for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getParty(p)) {
      if (mon != null && id.equals(mon.getUuid())) {
        return mon;
      }
    }
    return null;
  }

  /**
   * Handles the client's confirmation, whose text is the hash of the save it wrote or "refused";
   * wires for any transaction other than the active one are ignored. Storage changes only after
   * the hash matches, and the committing phase is written before any change, so resume can replay
   * an interrupted commit.
   */
  private static void ack(ServerPlayer p, RomWire wire) throws Exception {
    if (!wire.transaction().equals(active(p))) {
      return;
    }
    Path dir = tx(p, wire.transaction());
    Properties state = RomFiles.properties(dir.resolve("state.properties"));
    String phase = state.getProperty("state");
    if ("done".equals(phase) || "canceled".equals(phase)) {
      send(p, RomWire.message(
          8,
          wire.transaction(),
          "done".equals(phase) ? "ROM transfer completed." : "ROM transfer canceled; no Pokemon moved."));
      return;
    }
    // In rollback the client was sent before.sav, so its confirmation must carry the before hash.
    boolean rollback = "rollback".equals(phase);
    String expected = state.getProperty(rollback ? "before" : "after");
    if (!wire.text().equals(expected)) {
      // The server has not committed PC state yet; a local write/storage error can cancel.
      // Any hash mismatch after save confirmation has no safe automatic interpretation.
      if ("prepared".equals(phase) && "refused".equals(wire.text())) {
        state.setProperty("state", "canceled");
        RomFiles.properties(dir.resolve("state.properties"), state);
        send(p, RomWire.message(
            8,
            wire.transaction(),
            "The local save changed or could not be written. Nothing was moved."));
      } else {
        send(p, RomWire.message(
            9,
            wire.transaction(),
            "Pending ROM recovery: the local save needs attention. Backups were retained."));
      }
      return;
    }
    // A confirmed rollback ends as canceled, with the original save restored on the client and
    // storage untouched.
    if (rollback) {
      state.setProperty("state", "canceled");
      RomFiles.properties(dir.resolve("state.properties"), state);
      send(p, RomWire.message(
          8,
          wire.transaction(),
          "The PC changed before confirmation. The ROM save was restored; nothing moved."));
      return;
    }
    PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(p);
    UUID uuid = UUID.fromString(state.getProperty("pokemon"));
    Pokemon existing = own(p, uuid);
    CompoundTag tag = NbtIo.readCompressed(dir.resolve("pokemon.nbt"), NbtAccounter.create(8_388_608L));
    // Return direction: the Pokemon leaves the server only if it is the same object in the staged
    // PC slot and its NBT equals the staged copy; otherwise the original save is sent back.
    if (Boolean.parseBoolean(state.getProperty("return"))) {
      // Missing while not yet committing means it moved or left after prepare, so a rollback
      // starts. Missing while committing means an earlier commit already removed it, and only the
      // persist and done steps run.
      if (existing == null && !"committing".equals(phase)) {
        state.setProperty("state", "rollback");
        RomFiles.properties(dir.resolve("state.properties"), state);
        deliver(p, wire.transaction(), state);
        return;
      }
      if (existing != null) {
        if (pc.get(new PCPosition(Integer.parseInt(state.getProperty("box")),
                Integer.parseInt(state.getProperty("slot")))) != existing
            || !existing.saveToNBT(p.registryAccess(), new CompoundTag()).equals(tag)) {
          // The PC changed since prepare; send the original save back.
          state.setProperty("state", "rollback");
          RomFiles.properties(dir.resolve("state.properties"), state);
          deliver(p, wire.transaction(), state);
          return;
        }
        state.setProperty("state", "committing");
        RomFiles.properties(dir.resolve("state.properties"), state);
        CompoundTag origin = RomOriginData.read(existing);
        // The PC is tried first, then the party; if neither removes it, the exception leaves the
        // phase at committing.
        if (!pc.remove(existing) && !Cobblemon.INSTANCE.getStorage().getParty(p).remove(existing)) {
          throw new IllegalStateException("Could not remove the confirmed Pokemon from storage");
        }
        if (origin != null) {
          RomReturnService.recordDeparture(p, origin, existing);
        }
      }
    } else if (existing == null) {
      state.setProperty("state", "committing");
      RomFiles.properties(dir.resolve("state.properties"), state);
      // The Pokemon is rebuilt from the staged NBT, so what arrives is exactly what was prepared
      // before confirmation.
      Pokemon mon = SafePokemonLoad.load(p.registryAccess(), tag);
      PCPosition pos = new PCPosition(Integer.parseInt(state.getProperty("box")),
          Integer.parseInt(state.getProperty("slot")));
      // A full PC leaves the transaction in "committing" so it can be resumed later.
      if (pc.get(pos) == null) {
        pc.set(pos, mon);
      } else if (!pc.add(mon)) {
        send(p, RomWire.message(
            9,
            wire.transaction(),
            "Your PC filled up. The Pokemon is safely staged; free a slot and reopen the ROM Machine to finish."));
        return;
      }
      String fingerprint = state.getProperty("fingerprint");
      if (fingerprint != null) {
        RomTransferService.recordArrival(p, fingerprint, null, mon);
      }
    }
    // Both stores are written and awaited before the phase becomes done. A timeout or failure
    // throws out of ack with the phase still committing.
    persist(p, pc);
    persist(p, Cobblemon.INSTANCE.getStorage().getParty(p));
    state.setProperty("state", "done");
    RomFiles.properties(dir.resolve("state.properties"), state);
    send(p, RomWire.message(
        8,
        wire.transaction(),
        state.getProperty("before").equals(state.getProperty("after"))
            ? "Imported from a read-only save; the original remains in that game."
            : "ROM transfer completed and both saves confirmed."));
    // Reopening with the session resends the open data, but only while a ROM menu is still open.
    Session s = sessions.get(p.getUUID());
    if (s != null && p.containerMenu instanceof RomTransferMenu) {
      open(p, s);
    }
  }

  /**
   * Reads the storage manager's private "factories" field by reflection and returns the
   * file-backed factory that caches this store, or throws. prepare calls it only as that check;
   * persist uses the factory it returns.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static FileBackedPokemonStoreFactory<?> storageFactory(ServerPlayer p, PokemonStore<?> store)
      throws Exception {
    PokemonStoreManager manager = Cobblemon.INSTANCE.getStorage();
    Field field = manager.getClass().getDeclaredField("factories");
    field.setAccessible(true);
    for (Object f : (Iterable<?>) field.get(manager)) {
      if (f instanceof FileBackedPokemonStoreFactory<?> files
          && files.isCached((PokemonStore) store)) {
        return files;
      }
    }
    throw new IllegalStateException("This storage backend does not expose a confirmed file save; nothing was moved");
  }

  /**
   * Runs the server handler against a simulated client, including the packet codecs,
   * menu construction, and real Cobblemon persistence.
   */
  public static List<String> selfTest(MinecraftServer server, RomPokemonRecord.SourceGame game, Path save, Path rom)
      throws Exception {
    // Each step appends a readable line, with OK or FAIL marking its verdict. An exception in the
    // test code itself becomes a FAIL line instead of propagating.
    List<String> out = new ArrayList<>();
    Path dir = server.getServerDirectory().resolve("rom-selftest");
    Files.createDirectories(dir);
    // The test works on a timestamped copy of the given save in the server directory, keeping a
    // loose file's suffix, so the original file is left as is.
    Path client = dir.resolve("remote-client-" + System.currentTimeMillis()
        + (looseExtension(save.toString()) != null ? looseExtension(save.toString()) : ".sav"));
    Files.copy(save, client, StandardCopyOption.REPLACE_EXISTING);
    // With no ROM, the copy's path is used as the ROM path too, which takes prepare's save-as-ROM
    // case.
    String romPath = rom == null ? client.toString() : rom.toString();
    // A fixed name-based UUID gives the fake player the same identity, and so the same PC and
    // transaction folder, on every run.
    GameProfile profile = new GameProfile(
        UUID.nameUUIDFromBytes("rom-remote-selftest".getBytes(StandardCharsets.UTF_8)), "[RomRemoteTest]");
    ServerPlayer fake = FakePlayerFactory.get(server.overworld(), profile);
    List<RomWire> sink = new ArrayList<>();
    // From here on, every send to the fake player lands in sink; the finally block clears both
    // fields.
    testSink = sink;
    testPlayer = fake.getUUID();
    try {
      // 1. The session and menu round-trip through the REAL wire encoding.
      Session s = new Session(game, client.toString(), romPath);
      sessions.put(fake.getUUID(), s);
      RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
      new RemoteMenu(s).writeClientSideData(null, buf);
      RomTransferMenu clientMenu = new RomTransferMenu(0, fake.getInventory(), buf);
      int records = 0;
      for (List<RomPokemonRecord> b : clientMenu.sourceBoxes) {
        records += b.size();
      }
      out.add("open: client menu built from the extra data - game " + clientMenu.sourceGame
          + ", " + records + " records read from " + client.getFileName());

      // 2. Fake players may ignore openMenu, so the server menu is set directly if needed.
      open(fake, s);
      if (!(fake.containerMenu instanceof RomTransferMenu)) {
        fake.containerMenu = new RomTransferMenu(1, fake.getInventory(), null, null, game);
        out.add("open: (fake player ignores openMenu - server menu set directly)");
      }
      // The client's load request round-trips through its codec.
      LoadRomSourcePayload load = new LoadRomSourcePayload(game.name(), client.toString(), romPath);
      ByteBuf loadBuf = Unpooled.buffer();
      LoadRomSourcePayload.STREAM_CODEC.encode(new FriendlyByteBuf(loadBuf), load);
      if (!LoadRomSourcePayload.STREAM_CODEC.decode(new FriendlyByteBuf(loadBuf)).equals(load)) {
        out.add("FAIL: the load request changed on the wire");
      }
      PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(fake);
      int pcBox = -1;
      int pcSlot = -1;
      // First empty PC slot, scanning boxes in order; both values stay -1 if the PC is full.
      for (int b = 0; b < pc.getBoxes().size() && pcBox < 0; b++) {
        for (int i = 0; i < 30; i++) {
          if (pc.get(new PCPosition(b, i)) == null) {
            pcBox = b;
            pcSlot = i;
            break;
          }
        }
      }
      // ms holds the prepare and confirm times of the latest runClient call; wireMax is reset so
      // the final line covers only this run.
      long[] ms = new long[2];
      wireMax[0] = wireMax[1] = 0;
      // Take the first transferable Pokemon that has not been brought in already. On a fresh
      // save that is the first; on a re-test it is the first not yet there (prepareIncoming
      // refuses an exact duplicate, which is correct behavior, not a failure of the machine).
      RomPokemonRecord picked = null;
      String inMsg = null;
      int duplicates = 0;
      int candidates = 0;
      for (int b = 0; b < clientMenu.sourceBoxes.size() && picked == null; b++) {
        for (int i = 0; i < clientMenu.sourceBoxes.get(b).size() && picked == null; i++) {
          RomPokemonRecord r = clientMenu.sourceBoxes.get(b).get(i);
          if (RomSpeciesResolver.whyNotTransferable(r, rom != null ? rom : client) != null) {
            continue;
          }
          candidates++;
          // Each attempt is a full upload and apply. A refusal mentioning "already" is counted and
          // the next candidate is tried; after 60 of them, the next result is taken as it is.
          String msg = runClient(fake, client, rom, RomTransferMenu.encodeTransferId(b, i, pcBox, pcSlot),
              sink, "apply", ms);
          if (msg.startsWith("ERROR") && msg.contains("already") && duplicates < 60) {
            duplicates++;
            continue;
          }
          picked = r;
          inMsg = msg;
        }
      }
      if (picked == null) {
        out.add(candidates == 0
            ? "FAIL: no transferable Pokemon in the save"
            : "(every transferable Pokemon was already brought in by an earlier run - "
            + duplicates + " refused as duplicates, correctly)");
        return out;
      }
      if (duplicates > 0) {
        out.add("(" + duplicates + " Pokemon an earlier run brought in were refused as duplicates, correctly)");
      }
      Pokemon arrived = pc.get(new PCPosition(pcBox, pcSlot));
      out.add("server thread: prepare " + ms[0] + " ms, confirm " + ms[1] + " ms");
      // A loose file is read-only, so its record is expected to remain; a save must lose it.
      boolean gone = true;
      boolean loose = looseExtension(client.toString()) != null;
      RomTransferMenu after = new RomTransferMenu(2, fake.getInventory(), client, rom, game);
      for (List<RomPokemonRecord> b : after.sourceBoxes) {
        for (RomPokemonRecord r : b) {
          // The record is matched by identity fields, IVs and moves, not by slot, since the slot
          // may now be empty.
          if (r.pid == picked.pid && r.otid == picked.otid && r.rawSpeciesIndex == picked.rawSpeciesIndex
              && Objects.equals(r.nickname, picked.nickname) && Objects.equals(r.otName, picked.otName)
              && Arrays.equals(r.ivs, picked.ivs) && Arrays.equals(r.moveIndices, picked.moveIndices)) {
            gone = false;
          }
        }
      }
      // OK needs a Pokemon in the PC, and a source record that vanished if and only if the file is
      // a full save.
      out.add("transfer in: " + inMsg + " | PC " + pcBox + "/" + pcSlot + " = "
          + (arrived == null ? "EMPTY" : arrived.getSpecies().showdownId())
          + " | source slot " + picked.boxNumber + "/" + picked.slotNumber
          + (loose
          ? (gone ? " EMPTIED (a loose file is read-only)" : " kept (a loose file is read-only)")
          : (gone ? " emptied" : " STILL HOLDS IT"))
          + (arrived != null && gone != loose ? "  OK" : "  FAIL"));
      if (arrived == null) {
        return out;
      }
      // These run before the send-back, while the imported Pokemon still fills the PC slot they
      // treat as occupied.
      negativeTests(fake, client, rom, game, pc, pcBox, pcSlot, picked, sink, out);
      if (loose) {
        out.add("send back: a loose record file is read-only - not tried (expected)");
        return out;
      }
      // Games without return support end the test after the import.
      if (!game.supportsReturnToRom()) {
        out.add("send back: " + game + " is one-way - not tried (expected)");
        return out;
      }

      // 3. From the PC back into the ROM save.
      int back = RomTransferMenu.encodeReturnId(pcBox, pcSlot, picked.boxNumber, picked.slotNumber);
      String backMsg = runClient(fake, client, rom, back, sink, "apply", ms);
      out.add("server thread (send back): prepare " + ms[0] + " ms, confirm " + ms[1] + " ms");
      boolean left = pc.get(new PCPosition(pcBox, pcSlot)) == null;
      RomPokemonRecord landed = null;
      RomTransferMenu home = new RomTransferMenu(3, fake.getInventory(), client, rom, game);
      for (List<RomPokemonRecord> b : home.sourceBoxes) {
        for (RomPokemonRecord r : b) {
          if (r.boxNumber == picked.boxNumber && r.slotNumber == picked.slotNumber) {
            landed = r;
          }
        }
      }
      if (game.family == RomPokemonRecord.Family.SWITCH_LGPE) {
        // For LGPE, find the returned record by its raw bytes instead of its slot.
        for (List<RomPokemonRecord> b : home.sourceBoxes) {
          for (RomPokemonRecord r : b) {
            if (r.rawRecord != null && Arrays.equals(r.rawRecord, picked.rawRecord)) {
              landed = r;
            }
          }
        }
      }
      // Byte equality with the original record is reported but does not affect the OK verdict.
      boolean same = landed != null && landed.rawRecord != null && picked.rawRecord != null
          && Arrays.equals(landed.rawRecord, picked.rawRecord);
      out.add("send back: " + backMsg + " | PC slot " + (left ? "emptied" : "STILL HOLDS IT")
          + " | save slot " + (landed == null ? "EMPTY" : landed.nickname + " #" + landed.rawSpeciesIndex)
          + (same ? " byte-identical to the original" : " (record differs)")
          + (left && landed != null ? "  OK" : "  FAIL"));
      return out;
    } catch (Throwable t) {
      out.add("FAIL: the test itself threw " + t);
      return out;
    } finally {
      // wireMax is checked against fixed limits of 32767 bytes client to server and 1048576 bytes
      // server to client.
      out.add("largest packet: client->server " + wireMax[0] + " bytes (limit 32767), server->client "
          + wireMax[1] + " bytes (limit 1048576)"
          + (wireMax[0] <= 32767 && wireMax[1] <= 1_048_576 ? "  OK" : "  FAIL"));
      // A transaction the test left open is refused, so the fake player is not blocked on the next
      // run, and is reported as FAIL.
      try {
        String pending = active(fake);
        if (pending != null) {
          Properties st = RomFiles.properties(tx(fake, pending).resolve("state.properties"));
          String ph = st.getProperty("state");
          if (!"done".equals(ph) && !"canceled".equals(ph)) {
            receive(fake, RomWire.message(4, pending, "refused"));
            out.add("cleanup: a transaction was left " + ph + " - canceled  FAIL");
          }
        }
      } catch (Exception ignored) {
        // Cleanup of the test transaction is best-effort.
      }
      testSink = null;
      testPlayer = null;
      sessions.remove(fake.getUUID());
      uploads.remove(fake.getUUID());
    }
  }

  /**
   * Largest encoded wire seen during the self-test: index 0 is client to server, index 1 server to
   * client.
   */
  private static final int[] wireMax = new int[2];

  /**
   * Encodes and decodes a wire through the real codec, records its size and returns the decoded
   * copy. Leftover bytes or any field that differs after decoding throws.
   */
  private static RomWire wire(RomWire w, boolean toServer) {
    ByteBuf raw = Unpooled.buffer();
    FriendlyByteBuf b = new FriendlyByteBuf(raw);
    RomWire.CODEC.encode(b, w);
    int size = b.readableBytes();
    int dir = toServer ? 0 : 1;
    wireMax[dir] = Math.max(wireMax[dir], size);
    RomWire d = RomWire.CODEC.decode(b);
    if (b.readableBytes() != 0 || d.action() != w.action() || !d.transaction().equals(w.transaction())
        || !d.text().equals(w.text()) || d.offset() != w.offset() || d.total() != w.total()
        || !Arrays.equals(d.bytes(), w.bytes())) {
      throw new IllegalStateException("packet (action " + w.action() + ") changed on the wire");
    }
    return d;
  }

  /**
   * Simulated client send: the handler receives the decoded copy, just as it would after the
   * network.
   */
  private static void toServer(ServerPlayer fake, RomWire w) {
    receive(fake, wire(w, true));
  }

  /**
   * Plays the client side of one transaction: reserve, upload the save and any separate ROM in
   * 24576-byte chunks, send END, rebuild the returned save and check both hashes. mode picks the
   * reply: "apply" writes the save and acks its hash, "refuse" answers "refused", and "badack"
   * sends 64 zeros. The result starts with DONE or ERROR, or describes what went wrong.
   */
  private static String runClient(ServerPlayer fake, Path client, Path rom, int button,
      List<RomWire> sink, String mode, long[] ms) throws Exception {
    sink.clear();
    String id = UUID.randomUUID().toString();
    // Kept so a test can later address a transaction this call left open.
    lastTestId = id;
    byte[] save = RomFiles.read(client, 16_777_216);
    // A ROM is uploaded only when it is a separate file ending in .gba, .gb or .gbc; otherwise a
    // length of 0 is announced.
    byte[] romBytes = rom == null || rom.equals(client) || !rom.toString().toLowerCase(Locale.ROOT)
        .matches(".*\\.(gba|gb|gbc)$") ? new byte[0] : RomFiles.read(rom, 64 * 1024 * 1024);
    // offset carries the open menu's containerId, as the server requires.
    toServer(fake, new RomWire(0, id, button + ":" + romBytes.length,
        fake.containerMenu.containerId, save.length, new byte[0]));
    for (int i = 0; i < save.length; i += 24576) {
      toServer(fake, new RomWire(1, id, "", i, save.length,
          Arrays.copyOfRange(save, i, Math.min(i + 24576, save.length))));
    }
    for (int i = 0; i < romBytes.length; i += 24576) {
      toServer(fake, new RomWire(2, id, "", i, romBytes.length,
          Arrays.copyOfRange(romBytes, i, Math.min(i + 24576, romBytes.length))));
    }
    long t0 = System.nanoTime();
    toServer(fake, RomWire.message(3, id, ""));
    // ms[0] covers END handling, which runs prepare and queues the outgoing save packets
    // synchronously.
    ms[0] = (System.nanoTime() - t0) / 1_000_000;
    ms[1] = 0;
    // Process a snapshot so refusal feedback/log messages cannot grow the current loop.
    String expected = null;
    String result = null;
    RomFiles.Chunks chunks = null;
    byte[] bytes = null;
    for (RomWire sent : new ArrayList<>(sink)) {
      RomWire w = wire(sent, false);
      // An error reply before the save arrives ends the run.
      if (w.action() == 9) {
        return "ERROR " + w.text();
      }
      if (w.action() == 5) {
        // The header text is "expected:actual": the hash the client's current save must have, then
        // the hash of the save being sent.
        String[] h = w.text().split(":");
        expected = h[0];
        result = h[1];
        chunks = new RomFiles.Chunks(w.total(), 16_777_216);
      } else if (w.action() == 6 && chunks != null) {
        chunks.append(w.offset(), w.total(), w.bytes());
      } else if (w.action() == 7 && chunks != null) {
        bytes = chunks.complete();
      }
    }
    if (bytes == null) {
      return "no save came back (" + sink.size() + " messages)";
    }
    if (!RomFiles.hash(bytes).equals(result)) {
      return "returned save checksum mismatch";
    }
    // The server must have expected exactly the save that was uploaded.
    if (!RomFiles.hash(save).equals(expected)) {
      return "server expected a different source save";
    }
    String answer = "refuse".equals(mode) ? "refused" : ("badack".equals(mode) ? "0".repeat(64) : result);
    // Only "apply" updates the client file; "refuse" and "badack" leave it as it was.
    if ("apply".equals(mode)) {
      Files.write(client, bytes);
    }
    sink.clear();
    long t1 = System.nanoTime();
    toServer(fake, RomWire.message(4, id, answer));
    ms[1] = (System.nanoTime() - t1) / 1_000_000;
    // The first finished (8) or error (9) reply decides the result.
    for (RomWire sent : sink) {
      RomWire w = wire(sent, false);
      if (w.action() == 8) {
        return "DONE \"" + w.text() + "\"";
      }
      if (w.action() == 9) {
        return "ERROR after ack: " + w.text();
      }
    }
    return "no confirmation after ack (" + sink.size() + " messages)";
  }

  private static String lastTestId;

  /**
   * Counts occupied PC slots by iterating the store.
   */
  private static int pcCount(PCStore pc) {
    int n = 0;
    for (Pokemon m : pc) {
      if (m != null) {
        n++;
      }
    }
    return n;
  }

  /**
   * Proves the feature's core promise, not just a return code: these failures must leave the save
   * file byte-identical AND the PC unchanged.
   */
  private static void negativeTests(ServerPlayer fake, Path client, Path rom,
      RomPokemonRecord.SourceGame game, PCStore pc, int pcBox, int pcSlot,
      RomPokemonRecord picked, List<RomWire> sink, List<String> out) throws Exception {
    // Baseline taken before any negative test: the save bytes, the occupied count and the Pokemon
    // in the slot just filled.
    byte[] before = Files.readAllBytes(client);
    int count = pcCount(pc);
    Pokemon held = pc.get(new PCPosition(pcBox, pcSlot));
    long[] ms = new long[2];
    // Re-read the save so the menu sees what is left after the transfer above.
    RomTransferMenu now = new RomTransferMenu(4, fake.getInventory(), client, rom, game);
    // First free PC slot.
    int fb = -1;
    int fs = -1;
    for (int b = 0; b < pc.getBoxes().size() && fb < 0; b++) {
      for (int i = 0; i < 30; i++) {
        if (pc.get(new PCPosition(b, i)) == null) {
          fb = b;
          fs = i;
          break;
        }
      }
    }
    List<String> results = new ArrayList<>();
    boolean ok = true;
    // A second transferable Pokemon that has NOT been brought in already - an exact duplicate
    // is correctly refused by prepareIncoming, which would defeat these tests. Its refused
    // transfer is also test 2.
    int ob = -1;
    int os = -1;
    String r2 = null;
    int tries = 0;
    // At most 60 candidates are tried. The attempts run in "refuse" mode, so the chosen
    // candidate's attempt is canceled at the ack and moves nothing.
    for (int b = 0; b < now.sourceBoxes.size() && ob < 0 && tries < 60; b++) {
      for (int i = 0; i < now.sourceBoxes.get(b).size() && tries < 60; i++) {
        RomPokemonRecord r = now.sourceBoxes.get(b).get(i);
        if (RomSpeciesResolver.whyNotTransferable(r, rom != null ? rom : client) != null) {
          continue;
        }
        tries++;
        String res = runClient(fake, client, rom, RomTransferMenu.encodeTransferId(b, i, fb, fs), sink, "refuse", ms);
        if (res.startsWith("ERROR") && res.contains("already")) {
          continue;
        }
        ob = b;
        os = i;
        r2 = res;
        break;
      }
    }
    if (ob >= 0) {
      // 1. A slot that is not empty must refuse - and must not touch the PC.
      String r1 = runClient(fake, client, rom, RomTransferMenu.encodeTransferId(ob, os, pcBox, pcSlot), sink, "apply", ms);
      boolean p1 = r1.startsWith("ERROR") && r1.contains("occupied");
      ok &= p1;
      results.add("into an occupied PC slot: " + (p1 ? "refused" : "NOT REFUSED - " + r1));

      // 2. The client refuses to write its copy: canceled, PC untouched.
      boolean p2 = r2.startsWith("DONE") && pc.get(new PCPosition(fb, fs)) == null;
      ok &= p2;
      results.add("client could not write its save: " + (p2 ? "canceled, nothing moved" : "FAIL - " + r2));

      // 3. A wrong confirmation checksum leaves the transaction open AND refuses any NEW
      //    transfer until it is resolved. Both must happen, not just the first.
      String r3 = runClient(fake, client, rom, RomTransferMenu.encodeTransferId(ob, os, fb, fs), sink, "badack", ms);
      // The badack run leaves its transaction active and prepared; its id is kept so step 4 can
      // cancel it.
      String pendingId = lastTestId;
      boolean p3 = r3.startsWith("ERROR") && pc.get(new PCPosition(fb, fs)) == null;
      // A new start is refused while the active transaction is unfinished, and receive also
      // resends the pending save.
      String r4 = runClient(fake, client, rom, RomTransferMenu.encodeTransferId(ob, os, fb, fs), sink, "apply", ms);
      boolean p4 = r4.contains("Finish the pending") || r4.startsWith("ERROR");
      // 4. Resolving it must actually cancel, not merely allow later work.
      sink.clear();
      toServer(fake, RomWire.message(4, pendingId, "refused"));
      boolean canceled = false;
      for (RomWire w : sink) {
        if (w.action() == 8) {
          canceled = true;
        }
      }
      p3 &= p4 && canceled && pc.get(new PCPosition(fb, fs)) == null;
      ok &= p3;
      results.add("wrong confirmation checksum: " + (p3
          ? "held, new transfers blocked, then canceled" : "FAIL - " + r3 + " / " + r4 + " / canceled=" + canceled));
    } else {
      results.add("(no second transferable Pokemon for the slot tests)");
    }

    // 5. An upload for a menu that is not open is refused.
    sink.clear();
    String id = UUID.randomUUID().toString();
    // 268435456 is 0x10000000, a transfer-in button with all fields zero. It passes the direction
    // check, so the offset, containerId plus 99, is what gets refused.
    toServer(fake, new RomWire(0, id, "268435456:0",
        fake.containerMenu.containerId + 99, before.length, new byte[0]));
    boolean p5 = false;
    for (RomWire w : sink) {
      if (w.action() == 9 && w.text().contains("no longer open")) {
        p5 = true;
      }
    }
    ok &= p5;
    results.add("upload for a closed menu: " + (p5 ? "refused" : "FAIL"));

    // 6. Out-of-order and premature END packets are refused instead of touching files.
    sink.clear();
    id = UUID.randomUUID().toString();
    // Math.max keeps the ids non-negative when no second candidate was found.
    toServer(fake, new RomWire(0, id, RomTransferMenu.encodeTransferId(Math.max(0, ob), Math.max(0, os), Math.max(0, fb), Math.max(0, fs)) + ":0",
        fake.containerMenu.containerId, before.length, new byte[0]));
    // A first chunk at offset 1 instead of 0. The test expects two errors: one for this chunk, and
    // one for the END that follows, which finds no upload because the first error removed it.
    toServer(fake, new RomWire(1, id, "", 1, before.length,
        Arrays.copyOfRange(before, 0, Math.min(16, before.length))));
    toServer(fake, RomWire.message(3, id, ""));
    int errors = 0;
    for (RomWire w : sink) {
      if (w.action() == 9) {
        errors++;
      }
    }
    boolean p6 = errors == 2;
    ok &= p6;
    results.add("out-of-order upload chunk: " + (p6 ? "refused, upload dropped" : "FAIL (" + errors + " errors)"));

    // 7. None of the above touched the source file or the PC.
    boolean untouched = Arrays.equals(before, Files.readAllBytes(client))
        && pcCount(pc) == count && pc.get(new PCPosition(pcBox, pcSlot)) == held;
    // The verdict needs the same save bytes, the same occupied count and the very same Pokemon
    // object in the imported slot.
    ok &= untouched;
    out.add("must-not-move: " + String.join("; ", results) + " | save and PC "
        + (untouched ? "unchanged" : "CHANGED") + (ok ? "  OK" : "  FAIL"));
  }

  /**
   * Writes one store through its factory's own adapter and save executor, both read by reflection
   * from private fields. Serialization runs on the calling thread; the write runs on the executor
   * and is awaited up to 10 seconds, and a timeout, interrupt or write failure is thrown to the
   * caller.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void persist(ServerPlayer p, PokemonStore<?> store) throws Exception {
    Object factoryObject = storageFactory(p, store);
    Class<?> type = FileBackedPokemonStoreFactory.class;
    Field af = type.getDeclaredField("adapter");
    af.setAccessible(true);
    Field ef = type.getDeclaredField("saveExecutor");
    ef.setAccessible(true);
    FileStoreAdapter adapter = (FileStoreAdapter) af.get(factoryObject);
    Object serialized = adapter.serialize(store, p.registryAccess());
    ExecutorService executor = (ExecutorService) ef.get(factoryObject);
    executor.submit(() -> {
      adapter.save(store.getClass(), store.getUuid(), serialized);
      return null;
    }).get(10, TimeUnit.SECONDS);
  }

  /**
   * Source named by the client's load request: the game and the client-side save and ROM paths.
   * This class uses the paths only to echo them as open data and, in prepare, for the save's
   * suffix and to compare the two.
   */
  record Session(RomPokemonRecord.SourceGame game, String save, String rom) {
  }

  /**
   * The server-side menu gets no file paths; the client receives the session's paths and game
   * through writeClientSideData.
   */
  private record RemoteMenu(Session s) implements MenuProvider, IMenuProviderExtension {
    @Override
    public Component getDisplayName() {
      return Component.literal("Remote Outputting Machine");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
      return new RomTransferMenu(id, inv, null, null, s.game);
    }

    @Override
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf b) {
      RemoteRomBridge.writeOpenData(b, s);
    }
  }

  /**
   * A reserved upload; created starts its two-minute window. The save buffer is capped at 16 MiB
   * and the ROM buffer at 64 MiB.
   */
  private static final class Upload {
    final String id;
    final int button;
    final Session session;
    final RomFiles.Chunks save;
    final RomFiles.Chunks rom;
    final long created = System.currentTimeMillis();

    Upload(String id, int button, Session session, int saves, int roms) {
      this.id = id;
      this.button = button;
      this.session = session;
      save = new RomFiles.Chunks(saves, 16_777_216);
      rom = new RomFiles.Chunks(roms, 64 * 1024 * 1024);
    }
  }
}
