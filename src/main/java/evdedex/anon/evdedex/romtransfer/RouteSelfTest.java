/*
 * Runs the Pokemon transfer routes between a server PC and two outside stores against scratch
 * copies with fresh UUIDs, and reports what happened; the stores are a Cobblemon Chest folder of
 * per-Pokemon NBT files and another world's Cobblemon PC store file. The public entry points copy
 * a fixture, install the capture hook so the real handlers' replies for the test player land in
 * the run's list, then script transfers in and out, refusals, occupied-slot drops, repeat sends
 * and restored backups. The test plays the client itself: every packet passes through its stream
 * codec, and pump alternates server handlers and client reactions until nothing is queued. Each
 * step adds a report line ending in OK or FAIL, and the lines are also written beside the copy.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Drives every Chest and foreign-save operation through the real packet handlers,
 * against a copy of the fixture (fresh UUIDs), and reports what happened: where
 * each Pokemon ended up, whether its NBT survived the trip, and whether every
 * refusal really refused. The client side is played by this class; outbound
 * server payloads for the test player are captured instead of sent.
 */
public final class RouteSelfTest {

    /** The player whose outbound payloads are captured, and where they go. */
    private static volatile UUID capturePlayer;
    /**
     * The list capture adds to while a run is active; begin sets it together with capturePlayer
     * and end clears both. Both fields are volatile, so a thread calling capture sees the values
     * begin and end last wrote.
     */
    private static volatile List<CustomPacketPayload> inbox;

    /**
     * Only static members; the class is never instantiated.
     */
    private RouteSelfTest() {}

    /**
     * Whether an outbound payload belongs to the exchange in progress; if so it is
     * captured into the inbox instead of being sent.
     */
    static boolean capture(ServerPlayer player, CustomPacketPayload packet) {
        // Both fields are read once into locals, so the check and the add use one consistent pair
        // even if end clears the fields meanwhile.
        UUID testing = capturePlayer;
        List<CustomPacketPayload> box = inbox;
        // Outside a run, or for any other player, this returns false and the caller goes on
        // sending the payload normally.
        if (testing == null || box == null || player == null || !testing.equals(player.getUUID())) {
            return false;
        }
        box.add(packet);
        return true;
    }

    /** Keys the Chest writes to a Cobblemon-compatible NBT file. */
    private static final String[] CHEST_KEYS = {
            "ChestBox", "ChestSlot", "ChestDepositedFrom", "ChestDepositedAtMillis"
    };

    /** Home-world stamp of a world that is not this one. */
    private static final String ELSEWHERE = "0:route-selftest-another-world";

    /**
     * The named identity fields checked per transfer: a display name followed by the
     * NBT keys (dotted paths for nested ones) that make it up.
     */
    private static final String[][] FIELDS = {
            {"species", "Species"},
            {"form", "FormId"},
            {"aspects", "ForcedAspects"},
            {"moves+PP", "MoveSet", "BenchedMoves"},
            {"ability", "Ability"},
            {"nature", "Nature", "MintedNature"},
            {"EVs", "EVs"},
            {"IVs", "IVs"},
            {"OT", "PokemonOriginalTrainer", "PokemonOriginalTrainerType"},
            {"shiny", "Shiny"},
            {"held item", "HeldItem"},
            {"friendship", "Friendship"},
            {"ribbons/marks", "Marks", "ActiveMark", "PotentialMarks"},
            {"ROM origin", "PersistentData.evdedex_rom_origin"},
            {"UUID", "UUID"},
            {"level/exp", "Level", "Experience"},
            {"nickname", "Nickname"},
            {"ball", "CaughtBall"},
            {"gender", "Gender"}
    };

    /** Everything one test run shares: the server, the test player and the transcript. */
    private static final class Run {
        /**
         * Per-run state; a fresh Run is built by each public entry point, and every helper below
         * takes it as its first argument.
         */
        final MinecraftServer server;
        final ServerPlayer player;
        final List<String> out = new ArrayList<>();
        /**
         * Updated by wire for each leg; end compares both maxima with the packet limits it prints.
         */
        final int[] max = new int[2]; // [client->server, server->client] payload bytes
        /**
         * Payloads already decoded from the wire, waiting for their handler in the next pump
         * round.
         */
        final Deque<CustomPacketPayload> toServer = new ArrayDeque<>();
        /**
         * Decoded replies waiting to be played to the simulated client in the current pump round.
         */
        final Deque<CustomPacketPayload> toClient = new ArrayDeque<>();
        /** What a packet handler sent back, in order - one exchange's inbox. */
        final List<CustomPacketPayload> captured = new ArrayList<>();
        /** Packet labels and client messages, in the order they went by. */
        final List<String> events = new ArrayList<>();
        /** The simulated client's foreign-save journals, by request id. */
        final Map<String, CompoundTag> journals = new HashMap<>();
        /** The simulated client's Chest writer. */
        final ChestDeliveries chest = new ChestDeliveries();
        /** The ROM Machine menu; opening and closing it sets the player's containerMenu. */
        RomTransferMenu machine;
        /** The NBT the client last offered from the Chest. */
        CompoundTag lastOffered;
        /** The NBT the client last pulled from a foreign save. */
        CompoundTag lastPulled;
        /** The last Chest delivery and foreign-save push delivery, kept for replaying. */
        ChestClientPayload lastDeliver;
        /**
         * Replayed by saveTest to check that a second write of the same Pokemon into the store is
         * refused.
         */
        ForeignSavePayload lastPushDeliver;
        /**
         * The longest single handler call, timed in pump; handlerCalls counts the calls, and end
         * prints both.
         */
        long longestNanos;
        int handlerCalls;

        Run(MinecraftServer server, ServerPlayer player) {
            this.server = server;
            this.player = player;
        }

        /**
         * Fetched from Cobblemon storage on every call rather than cached, so each check sees the
         * PC as the handlers left it.
         */
        PCStore pc() {
            return Cobblemon.INSTANCE.getStorage().getPC(player);
        }

        /**
         * This world's identity string, compared with each Pokemon's home stamp to tell this
         * world's Pokemon from another world's.
         */
        String here() {
            return WorldIdentity.ofRunning(server);
        }
    }

    // ====---- Cobblemon Chest ----=====================================================

    /**
     * The Cobblemon Chest operations against a copy of {@code fixture}, which may be
     * either the Chest's own folder, a folder containing {@code Cobblemon Chest/}, or
     * a single Pokemon file. {@code pick} selects which Pokemon (species substring or
     * {@code box/slot}; {@code null} = the most identity-carrying one).
     */
    public static List<String> chest(MinecraftServer server, ServerPlayer fake, Path fixture, String pick) {
        // Point the Chest at a scratch copy, run the scenario, and always restore the Chest root
        // and the capture hook in the finally block.
        Run r = new Run(server, fake);
        Path copy = null;
        try {
            copy = copyChest(server, fixture);
            CobblemonChest.testRoot(copy);
            // Checked before any transfer, so the scenario never runs unless the Chest is really
            // pointed at the copy.
            if (!CobblemonChest.root().equals(copy)) {
                throw new IllegalStateException("the Chest could not be pointed at the copy");
            }
            begin(r);
            chestTest(r, pick);
        } catch (Throwable t) {
            r.out.add("FAIL: the test itself threw " + t);
        } finally {
            // end must run before the Chest root is reset, so it clears the capture hook and
            // closes the menu whatever happened.
            end(r);
            CobblemonChest.testRoot(null);
            if (copy != null) {
                r.out.add("(the Chest copy the test worked on: " + copy + ")");
                // The copy is the "Cobblemon Chest" folder, so its parent is the timestamped work
                // folder that receives report.txt.
                report(r, copy.getParent());
            }
        }
        return r.out;
    }

    /**
     * The Chest scenario in numbered stages: transfer in, refusals that must not move anything,
     * occupied slot, back out, edited file, repeat deposit, then restored backups. Each stage
     * depends on the Pokemon being where the previous one left it, so a failed transfer returns
     * early.
     */
    private static void chestTest(Run r, String pick) throws Exception {
        String here = r.here();
        boolean imports = ImportPolicy.allowsImports(r.server);
        // An unstamped Pokemon counts as an import refusal only on a dedicated server whose import
        // policy refuses imports; singleplayer accepts it.
        boolean refuseUnstamped = r.server.isDedicatedServer() && !imports;
        List<CobblemonChest.Stored> all = CobblemonChest.scan().stored();
        List<CobblemonChest.Stored> movable = new ArrayList<>();
        List<CobblemonChest.Stored> blocked = new ArrayList<>();
        int unstampedCount = 0;
        int elsewhereCount = 0;
        String firstBlock = null;
        // Pokemon this server cannot hold (species/form/moves missing) are kept apart.
        for (CobblemonChest.Stored s : all) {
            CompoundTag mon = s.mon();
            // A Chest file that could not be read has no NBT; it is left out of every count and
            // never picked.
            if (mon == null) {
                continue;
            }
            String blocker = chestBlocker(s);
            if (blocker != null) {
                blocked.add(s);
                // Only the first blocked Pokemon's reason is kept, for the fixture line.
                firstBlock = firstBlock == null ? describe(mon) + ": " + blocker : firstBlock;
                continue;
            }
            movable.add(s);
            String home = WorldIdentity.homeOf(mon);
            if (home == null) {
                unstampedCount++;
            } else if (!home.equals(here)) {
                elsewhereCount++;
            }
        }
        r.out.add("fixture: " + all.size() + " Pokemon in the Chest copy (fresh UUIDs) - "
                + movable.size() + " this pack can hold (" + unstampedCount + " unstamped, "
                + elsewhereCount + " stamped by another world), " + blocked.size() + " blocked"
                + (firstBlock == null ? "" : " (" + clip(firstBlock, 80) + ")")
                + "; " + (r.server.isDedicatedServer() ? "dedicated" : "singleplayer") + " server, imports "
                + (imports ? "allowed" : "refused"));

        // Among movable Pokemon, the pick match with the highest interest score wins; with no
        // pick, every one matches.
        CobblemonChest.Stored first = choose(movable, pick, true);
        if (first == null) {
            // When nothing movable matches, the blocked list is searched with the same pick so the
            // report can say why that Pokemon was skipped.
            CobblemonChest.Stored wanted = pick == null ? null : choose(blocked, pick, false);
            if (wanted != null) {
                r.out.add("skipped: \"" + pick + "\" = " + describe(wanted.mon())
                        + " cannot come out on this server (" + clip(chestBlocker(wanted), 80) + ")");
            } else {
                r.out.add("FAIL: nothing in this Chest can exist on this server"
                        + (pick != null ? " matching \"" + pick + "\"" : ""));
            }
            return;
        }
        // The arrival's PC slot; the occupied-slot stage later drops a second Pokemon on this same
        // slot.
        int[] dest = firstFree(r.pc(), null);
        if (dest == null) {
            r.out.add("FAIL: the test player's PC is full");
            return;
        }
        // Copied now because the transfers below move and archive the Chest file this NBT came
        // from.
        CompoundTag original = first.mon().copy();
        UUID id = UUID.fromString(CobblemonChest.uuidOf(original));
        String uuid = id.toString();
        int box = first.box();
        int slot = first.slot();
        // A Pokemon this server refuses as an import is instead placed in the PC
        // directly (as a Pokemon of this world) and sent out and back in first.
        boolean admissible = ImportPolicy.check(original, r.server) != ImportPolicy.Verdict.IMPORT_REFUSED;
        r.out.add("testing " + describe(original) + " from Chest box " + box + " slot " + slot
                + (admissible ? "" : " - an import on this server, so it starts in the test player's PC as a Pokemon of this server: out to the Chest, back in, out again"));
        // What the Chest file should hold again after the round trip, compared as a whole.
        CompoundTag tripOriginal = admissible ? stripChest(original) : withoutHome(stripChest(original));

        // (1) into the PC
        Pokemon arrived;
        if (admissible) {
            arrived = chestIn(r, "transfer in", box, slot, dest);
        } else {
            // Setup for a refused import: the Pokemon goes straight into the PC as this world's,
            // then goes out to the Chest, so the transfer in below is one the server accepts.
            arrived = giveFromChest(r, first, dest);
            if (arrived == null) {
                r.out.add("FAIL: the setup could not give the test player " + describe(original));
                return;
            }
            if (!chestOut(r, "send out", arrived, box, slot, tripOriginal)) {
                return;
            }
            arrived = chestIn(r, "transfer in", box, slot, dest);
        }
        if (arrived == null) {
            return;
        }

        // (2) the refusals; nothing in the Chest or the PC may move
        CompoundTag offeredCopy = r.lastOffered;
        CobblemonChest.Stored foreign = null;
        CobblemonChest.Stored unstamped = null;
        CobblemonChest.Stored anyOther = null;
        // Picks, from what the Chest holds now, the first unstamped Pokemon, the first stamped by
        // another world, and the first of any kind; blocked ones and the tested Pokemon are
        // skipped.
        for (CobblemonChest.Stored s : CobblemonChest.list()) {
            if (s.mon() == null || chestBlocker(s) != null || uuid.equals(CobblemonChest.uuidOf(s.mon()))) {
                continue;
            }
            String home = WorldIdentity.homeOf(s.mon());
            anyOther = anyOther == null ? s : anyOther;
            unstamped = unstamped == null && home == null ? s : unstamped;
            foreign = foreign == null && home != null && !home.equals(here) ? s : foreign;
        }
        String plantedNote = "";
        if (!imports && foreign == null) {
            // With imports refused and no foreign-stamped Pokemon in the fixture, a clone stamped
            // with the other-world identity is deposited into the Chest so that refusal can still
            // be tried.
            foreign = plantChestClone(original, ELSEWHERE, 29);
            plantedNote += " (stamped clone planted)";
        }
        if (refuseUnstamped && unstamped == null) {
            unstamped = plantChestClone(original, null, 28);
            plantedNote += " (unstamped clone planted)";
        }
        // The closed-machine withdrawal below needs some Pokemon; a planted clone serves when the
        // fixture had no other.
        anyOther = anyOther != null ? anyOther : (foreign != null ? foreign : unstamped);

        // Baseline for the must-not-move check: the Chest files by name with their NBT, and the PC
        // count.
        Map<String, CompoundTag> chestBefore = chestSnapshot();
        int countBefore = pcCount(r.pc());
        List<String> results = new ArrayList<>();
        boolean ok = true;

        // The offer that already brought this Pokemon in, sent again.
        int m = r.events.size();
        // With a full PC, -1/-1 is sent as the target.
        int[] free = firstFree(r.pc(), null);
        sendToServer(r, ChestResultPayload.offer(box, slot, offeredCopy.copy(),
                free == null ? -1 : free[0], free == null ? -1 : free[1]));
        pump(r);
        // Refused means the PC count is unchanged and the server never told the client to release
        // the Chest file.
        boolean p = pcCount(r.pc()) == countBefore && !sawAction(r, m, "RELEASE");
        ok &= p;
        results.add("the same Pokemon offered again: "
                + (p ? "refused (" + lastText(r, m, 40) + ")" : "NOT REFUSED - " + transcript(r, m)));

        // A Pokemon this server cannot hold, offered without the client-side check.
        CobblemonChest.Stored blockedOne = blocked.isEmpty() ? null : blocked.get(0);
        if (blockedOne != null) {
            int m1 = r.events.size();
            int[] free1 = firstFree(r.pc(), null);
            // The client-side eligibility check is skipped here, so it is the server's own check
            // that must refuse.
            clientWithdraw(r, blockedOne.box(), blockedOne.slot(), free1[0], free1[1], false);
            pump(r);
            boolean p1 = pcCount(r.pc()) == countBefore && !sawAction(r, m1, "RELEASE")
                    && CobblemonChest.at(blockedOne.box(), blockedOne.slot()) != null;
            ok &= p1;
            results.add("species/form this server lacks, offered anyway: "
                    + (p1 ? "refused, the Chest keeps it (" + lastText(r, m1, 40) + ")"
                    : "FAIL - " + transcript(r, m1)));
        } else {
            results.add("(no Pokemon this server lacks in the fixture - that refusal not tried)");
        }

        if (!imports && foreign != null) {
            ok &= chestRefusal(r, results, "stamped by another world, imports refused here", foreign, countBefore, null);
        } else {
            results.add("(this server accepts imports - the stamped-import refusal is not tried)");
        }
        if (refuseUnstamped && unstamped != null) {
            ok &= chestRefusal(r, results,
                    "UNSTAMPED Pokemon on a dedicated server with imports refused", unstamped, countBefore, null);
        } else {
            results.add("(" + (r.server.isDedicatedServer() ? "allow-imports=true" : "singleplayer")
                    + ": an unstamped Pokemon is not an import refusal here)");
        }

        // Withdrawal and deposit without the ROM Machine open, a deposit of an id
        // nothing in the PC owns, and a "stored" confirmation for such an id.
        closeMachine(r);
        int m1 = r.events.size();
        if (anyOther != null) {
            int[] free1 = firstFree(r.pc(), null);
            clientWithdraw(r, anyOther.box(), anyOther.slot(), free1[0], free1[1], true);
            pump(r);
        }
        // A slot of -1 is passed for this deposit.
        sendToServer(r, ChestTransferPayload.deposit(uuid, box, -1));
        pump(r);
        // Passing needs no RELEASE and no DELIVER in either direction, the open-machine text, and
        // an unchanged PC count.
        boolean p1 = !sawAction(r, m1, "RELEASE") && !sawAction(r, m1, "DELIVER")
                && sawText(r, m1, "Open the ROM Machine") && pcCount(r.pc()) == countBefore;
        // Reopened at once, because every later handler call needs the machine open.
        openMachine(r);
        ok &= p1;
        results.add("ROM Machine not open: "
                + (p1 ? "withdrawal and deposit both refused" : "FAIL - " + transcript(r, m1)));
        int m2 = r.events.size();
        // A random UUID belongs to nothing in the PC, so no delivery may follow.
        sendToServer(r, ChestTransferPayload.deposit(UUID.randomUUID().toString(), box, -1));
        pump(r);
        boolean p2 = !sawAction(r, m2, "DELIVER");
        ok &= p2;
        results.add("deposit of a Pokemon not in the PC: "
                + (p2 ? "nothing handed down" : "FAIL - " + transcript(r, m2)));
        int m3 = r.events.size();
        // A "stored" confirmation for an unknown UUID must be answered with ROLLBACK and must take
        // nothing out of the PC.
        sendToServer(r, ChestResultPayload.stored(UUID.randomUUID().toString()));
        pump(r);
        boolean p3 = sawAction(r, m3, "ROLLBACK") && pcCount(r.pc()) == countBefore;
        ok &= p3;
        results.add("\"stored\" for a Pokemon not in the PC: "
                + (p3 ? "rolled back, nothing removed" : "FAIL - " + transcript(r, m3)));

        // Also checks the arrival is still the very same object at its slot, not merely some
        // Pokemon there.
        boolean untouched =
                chestSnapshot().equals(chestBefore)
                && pcCount(r.pc()) == countBefore
                && r.pc().get(new PCPosition(dest[0], dest[1])) == arrived;
        ok &= untouched;
        r.out.add("must-not-move" + plantedNote + ": " + String.join("; ", results)
                + " | Chest and PC " + (untouched ? "unchanged" : "CHANGED")
                + (ok ? "  OK" : "  FAIL"));

        // (3) the occupied-slot rule - a second Pokemon dropped on the slot the first
        // one holds. If the fixture has no second one, a clone is planted.
        CobblemonChest.Stored second = null;
        // The second Pokemon must still be in the Chest and not be a refused import, or the drop
        // would fail for another reason.
        for (CobblemonChest.Stored s : movable) {
            if (s != first && CobblemonChest.at(s.box(), s.slot()) != null
                    && ImportPolicy.check(s.mon(), r.server) != ImportPolicy.Verdict.IMPORT_REFUSED) {
                second = s;
                break;
            }
        }
        String secondNote = "";
        if (second == null) {
            // A clone stamped with this world is accepted whatever the import policy says.
            second = plantChestClone(original, here, 27);
            secondNote = " (a clone stamped by this world planted)";
        }
        if (second != null) {
            String uuid2 = CobblemonChest.uuidOf(second.mon());
            String name2 = describe(second.mon());
            int b2 = second.box();
            int s2 = second.slot();
            int m4 = r.events.size();
            // Dropped on the slot the first Pokemon holds; the server must put it elsewhere and
            // leave the occupant untouched.
            clientWithdraw(r, b2, s2, dest[0], dest[1], true);
            pump(r);
            int[] at2 = whereInPc(r.pc(), UUID.fromString(uuid2));
            Pokemon occupant = r.pc().get(new PCPosition(dest[0], dest[1]));
            // The second Pokemon must be found somewhere in the PC, the occupant must be the same
            // object, and the Chest slot must now be empty.
            boolean p4 = at2 != null && occupant == arrived && CobblemonChest.at(b2, s2) == null;
            String line = "occupied PC slot" + secondNote + ": " + name2 + " dropped on " + dest[0] + "/" + dest[1]
                    + " (holding " + describe(nbt(r, arrived)) + ") "
                    + (at2 == null ? "was NOT placed - " + transcript(r, m4)
                    : "went to " + at2[0] + "/" + at2[1] + ", the Pokemon there "
                    + (occupant == arrived ? "untouched" : "REPLACED"));
            if (at2 != null) {
                int mb = r.events.size();
                // Sent back to its own Chest box and slot, so the Chest is as it was before this
                // stage.
                sendToServer(r, ChestTransferPayload.deposit(uuid2, b2, s2));
                pump(r);
                CobblemonChest.Stored back = CobblemonChest.at(b2, s2);
                boolean home = back != null
                        && uuid2.equals(CobblemonChest.uuidOf(back.mon()))
                        && whereInPc(r.pc(), UUID.fromString(uuid2)) == null;
                p4 &= home;
                line += "; deposited back to Chest " + b2 + "/" + s2
                        + (home ? "" : " FAILED - " + transcript(r, mb));
            }
            r.out.add(line + (p4 ? "  OK" : "  FAIL"));
        } else {
            r.out.add("FAIL: no second Pokemon for the occupied-slot case");
        }

        // (4) back into the Chest
        if (!chestOut(r, "send back", arrived, box, slot, tripOriginal)) {
            return;
        }

        // (5) a Chest file edited while the Pokemon is out of it
        chestContentCheck(r, box, slot);

        // (6) out again for the repeat-deposit case
        int[] again = firstFree(r.pc(), null);
        int m4 = r.events.size();
        clientWithdraw(r, box, slot, again[0], again[1], true);
        pump(r);
        if (whereInPc(r.pc(), id) == null) {
            r.out.add("FAIL: could not take it out again for the repeat-deposit case - " + transcript(r, m4));
            return;
        }

        // Two deposits before the first is confirmed, then the same delivery again:
        // the Pokemon must end up in exactly one place.
        int mr = r.events.size();
        // Both deposits are queued before pumping, so the second reaches the handler before the
        // client has confirmed the first delivery.
        sendToServer(r, ChestTransferPayload.deposit(uuid, box, slot));
        sendToServer(r, ChestTransferPayload.deposit(uuid, box, slot));
        pump(r);
        // The Chest file's existence is counted as one place and any PC or party copy as another;
        // exactly one place passes.
        boolean inChest = Files.exists(CobblemonChest.fileFor(uuid));
        // whereOwned also searches the party, so a Pokemon moved there still counts as not having
        // left.
        boolean stillInPc = whereOwned(r, id) != null;
        int places = (inChest ? 1 : 0) + (stillInPc ? 1 : 0);
        boolean secondRefused = sawText(r, mr, "already on its way");
        // Read now, so the replay below can prove the client did not rewrite the file.
        CompoundTag fileNow = inChest ? ForeignStoreFiles.read(CobblemonChest.fileFor(uuid)) : null;
        int mc = r.events.size();
        // The last delivery is replayed to the client as if the server had sent it twice; the
        // Chest writer must refuse it and send no STORED.
        if (r.lastDeliver != null) {
            r.toClient.add(r.lastDeliver);
            pump(r);
        }
        boolean clientWroteNothing = r.lastDeliver != null && !sawAction(r, mc, "STORED")
                && fileNow != null && fileNow.equals(ForeignStoreFiles.read(CobblemonChest.fileFor(uuid)));
        // A late "stored" must not archive the already confirmed Chest file.
        int ml = r.events.size();
        // Reaching this point means the delivery was confirmed; a second "stored" must get a
        // ROLLBACK that leaves the Chest file in place.
        sendToServer(r, ChestResultPayload.stored(uuid));
        pump(r);
        boolean lateRollbackHarmless = sawAction(r, ml, "ROLLBACK") && Files.exists(CobblemonChest.fileFor(uuid));
        boolean p4 = places == 1 && inChest && secondRefused && clientWroteNothing
                && lateRollbackHarmless;
        r.out.add("repeat deposit before confirmation: " + transcript(r, mr, mc)
                + " | now in " + places + " place(s)"
                + (places == 1 ? (inChest ? " (the Chest)" : " (the PC)")
                : places == 0 ? " - LOST (only backups/" + backupsNamed(uuid, ".rolled-back.") + ")"
                : " - DUPLICATED")
                + " | second deposit " + (secondRefused ? "refused by the server" : "NOT refused")
                + " | the same delivery again: " + (clientWroteNothing ? "client wrote nothing" : "CLIENT WROTE AGAIN")
                + " | a late rollback: " + (lateRollbackHarmless ? "the confirmed Chest file stays" : "ARCHIVED THE CONFIRMED FILE")
                + (p4 ? "  OK" : "  FAIL"));

        // The last two cases rely on the duplicate-transfer refusal, so they are only reported as
        // not tried when the server switches it off.
        if (!ImportPolicy.blocksDuplicates(r.server)) {
            r.out.add("(block-duplicate-transfers=false on this server - restored-backup and grandfather refusals are switched off, not tried)");
            return;
        }

        // (7) a restored backup of a withdrawn Pokemon, and a grandfathered one
        restoredChestBackup(r, "restored backup", box, slot);
        // A clone stamped with this world, placed in the Chest so that it never went through any
        // earlier transfer.
        CobblemonChest.Stored grand = plantChestClone(original, here, 26);
        if (grand == null) {
            r.out.add("FAIL: could not plant the grandfathered Pokemon");
            return;
        }
        restoredChestBackup(r, "grandfathered (stamped by this world, never seen by the ledger)",
                grand.box(), grand.slot());
    }

    /**
     * Withdraw, release the Pokemon from the PC, copy its withdrawn backup file back
     * into the Chest, and withdraw again: the second withdrawal must be refused.
     */
    private static void restoredChestBackup(Run r, String what, int box, int slot) throws Exception {
        // Take it out, delete it from the PC, put its archived file back into the Chest, and try
        // again; only "already came back" with nothing released passes.
        CobblemonChest.Stored s = CobblemonChest.at(box, slot);
        if (s == null || s.mon() == null) {
            r.out.add("FAIL: " + what + ": nothing at Chest " + box + "/" + slot);
            return;
        }
        String uuid = CobblemonChest.uuidOf(s.mon());
        UUID id = UUID.fromString(uuid);
        String name = describe(s.mon());
        int[] free = firstFree(r.pc(), null);
        int m = r.events.size();
        clientWithdraw(r, box, slot, free[0], free[1], true);
        pump(r);
        // Removing it from the PC stands in for a release, so the only copy left is the backup
        // file.
        int[] at = whereInPc(r.pc(), id);
        boolean in = at != null;
        String first = transcript(r, m);
        if (in) {
            r.pc().remove(r.pc().get(new PCPosition(at[0], at[1])));
        }

        // The newest backup named for this UUID with the withdrawal reason; an empty name means no
        // file was archived and the rest of the case is skipped.
        String backup = backupsNamed(uuid, ".withdrawn.");
        boolean restored = in && !backup.isEmpty();
        if (restored) {
            // The restored Chest file is byte-for-byte what was withdrawn, so only the server's
            // record of the earlier withdrawal can tell it apart.
            Files.copy(CobblemonChest.backupDir().resolve(backup),
                    CobblemonChest.fileFor(uuid));
        }

        int count = pcCount(r.pc());
        int m2 = r.events.size();
        if (restored) {
            int[] free2 = firstFree(r.pc(), null);
            clientWithdraw(r, box, slot, free2[0], free2[1], true);
            pump(r);
        }
        // The Chest file must still exist after the attempt, the PC count must be unchanged and
        // the Pokemon must be nowhere in PC or party.
        boolean refused = restored && !sawAction(r, m2, "RELEASE")
                && pcCount(r.pc()) == count && whereOwned(r, id) == null
                && Files.exists(CobblemonChest.fileFor(uuid))
                && sawText(r, m2, "already came back");
        r.out.add(what + ": " + name
                + (in ? " came out (" + clip(first, 60) + "), was released, its withdrawn file restored into the Chest"
                : " was NOT let out - " + first)
                + (restored ? ", offered again: " + (refused
                ? "refused (" + lastText(r, m2, 50) + ")" : "NOT REFUSED - " + transcript(r, m2)) : "")
                + (in && refused ? "  OK" : "  FAIL"));
    }

    /**
     * A Chest file edited outside the game must not be withdrawn; the unedited file,
     * written back, must be withdrawn and deposited again.
     */
    private static void chestContentCheck(Run r, int box, int slot) throws Exception {
        // Runs after the Pokemon went back into the Chest, so its file was written by a deposit
        // this server confirmed.
        CobblemonChest.Stored s = CobblemonChest.at(box, slot);
        if (s == null || s.mon() == null) {
            r.out.add("FAIL: edited Chest file: nothing at Chest " + box + "/" + slot);
            return;
        }
        // Singleplayer deposits record no content hash, so there is nothing to compare an edit
        // against.
        if (!r.server.isDedicatedServer()) {
            r.out.add("(singleplayer: Chest deposits record no content hash - the edited-file refusal applies on dedicated servers only)");
            return;
        }
        String uuid = CobblemonChest.uuidOf(s.mon());
        UUID id = UUID.fromString(uuid);
        String name = describe(s.mon());
        Path file = CobblemonChest.fileFor(uuid);
        // Kept so the file can be written back unedited after the refusal.
        byte[] unedited = Files.readAllBytes(file);
        CompoundTag edited = ForeignStoreFiles.read(file);
        int level = edited.getInt("Level");
        // Stays within level bounds: level 100 becomes 99, level 37 becomes 38.
        int newLevel = level >= 100 ? level - 1 : level + 1;
        edited.putInt("Level", newLevel);
        // Written compressed like the Chest's own files, so the file still reads; only its content
        // differs.
        NbtIo.writeCompressed(edited, file);

        int count = pcCount(r.pc());
        int[] free = firstFree(r.pc(), null);
        int m = r.events.size();
        clientWithdraw(r, box, slot, free[0], free[1], true);
        pump(r);
        // The file must still exist, so a refused withdrawal did not remove it from the Chest.
        boolean refused = !sawAction(r, m, "RELEASE") && pcCount(r.pc()) == count
                && whereOwned(r, id) == null && Files.exists(file)
                && sawText(r, m, "changed outside the game");
        String refusedText = lastText(r, m, 60);
        // The original bytes are put back; they must match what the server recorded, so the
        // withdrawal must now succeed.
        Files.write(file, unedited);
        int m2 = r.events.size();
        int[] free2 = firstFree(r.pc(), null);
        clientWithdraw(r, box, slot, free2[0], free2[1], true);
        pump(r);
        // Accepted needs both the PC arrival and the server's RELEASE of the Chest file.
        boolean accepted = whereInPc(r.pc(), id) != null && sawAction(r, m2, "RELEASE");
        boolean back = false;
        if (accepted) {
            // Deposited back so the Chest again holds it for the stages that follow.
            sendToServer(r, ChestTransferPayload.deposit(uuid, box, slot));
            pump(r);
            CobblemonChest.Stored again = CobblemonChest.at(box, slot);
            back = again != null && again.mon() != null
                    && uuid.equals(CobblemonChest.uuidOf(again.mon()))
                    && whereOwned(r, id) == null;
        }
        r.out.add("edited Chest file: " + name + " Level " + level + " -> " + newLevel
                + " written into its file while it was out: "
                + (refused ? "withdraw refused (" + refusedText + ")"
                : "NOT REFUSED - " + transcript(r, m, m2))
                + " | the unedited file: " + (accepted ? "accepted"
                : "NOT ACCEPTED - " + transcript(r, m2))
                + (accepted ? (back ? ", deposited again" : " (could NOT deposit it again)") : "")
                + (refused && accepted && back ? "  OK" : "  FAIL"));
    }

    /** Withdraw one the policy refuses, and check the refusal: nothing new in the PC,
     *  no release sent, and the Chest still holds it. */
    private static boolean chestRefusal(Run r, List<String> results, String what,
                                        CobblemonChest.Stored s,
                                        int countBefore, String unused)
            throws IOException {
        // Used for the import refusals; the client check is honoured, so the offer reaches the
        // server only when the client's own check passes.
        int m = r.events.size();
        int[] free = firstFree(r.pc(), null);
        clientWithdraw(r, s.box(), s.slot(), free[0], free[1], true);
        pump(r);
        // The Chest slot must still hold the Pokemon, so a refusal does not release its file.
        boolean p = pcCount(r.pc()) == countBefore && !sawAction(r, m, "RELEASE")
                && CobblemonChest.at(s.box(), s.slot()) != null;
        results.add(what + " (" + describe(s.mon()) + "): "
                + (p ? "refused, the Chest keeps it (" + lastText(r, m, 40) + ")"
                : "FAIL - " + transcript(r, m)));
        return p;
    }

    /** into the PC, whole. Returns the arrival (null = it did not arrive). */
    private static Pokemon chestIn(Run r, String label, int box, int slot, int[] dest)
            throws Exception {
        // Withdraw into dest through the client and server, and report the transcript, where it
        // landed, whether the Chest slot emptied and whether the PC was saved to disk.
        CobblemonChest.Stored stored = CobblemonChest.at(box, slot);
        if (stored == null || stored.mon() == null) {
            r.out.add("FAIL: " + label + ": nothing at Chest " + box + "/" + slot);
            return null;
        }
        CompoundTag original = stored.mon().copy();
        String uuid = CobblemonChest.uuidOf(original);
        UUID id = UUID.fromString(uuid);
        // Compared by savedNote afterwards to tell whether the PC file was rewritten during the
        // exchange.
        long saved0 = pcFileTime(r);
        int mark = r.events.size();
        boolean offered = clientWithdraw(r, box, slot, dest[0], dest[1], true);
        pump(r);
        Pokemon arrived = r.pc().get(new PCPosition(dest[0], dest[1]));
        boolean inPc = arrived != null && arrived.getUuid().equals(id);
        // Emptied means both that the Chest lists nothing at that slot and that the file named for
        // the UUID is gone.
        boolean emptied = CobblemonChest.at(box, slot) == null
                && !Files.exists(CobblemonChest.fileFor(uuid));
        String disk = savedNote(r, saved0);
        // A disk note containing NOT means the PC file was not rewritten, which fails the step.
        r.out.add(label + ": " + transcript(r, mark)
                + " | PC " + dest[0] + "/" + dest[1] + " = "
                + (arrived == null ? "EMPTY" : describe(nbt(r, arrived)))
                + " | Chest slot " + box + "/" + slot + (emptied ? " emptied" : " STILL HOLDS IT")
                + (backupNamed(uuid, ".withdrawn.") ? " (file moved to backups/)" : "") + disk
                + (offered && inPc && emptied && !disk.contains("NOT") ? "  OK" : "  FAIL"));
        if (!inPc) {
            return null;
        }
        // The original as this pack's shelf keeps it; identity compares it with the arrival, once
        // directly and once after a Cobblemon load and save.
        CompoundTag shelvedIn = shelved(stripChest(original));
        identity(r, "identity in", stripChest(original), shelvedIn, cobblemonNorm(r, shelvedIn), nbt(r, arrived));
        return arrived;
    }

    /** out of the PC, into the slot that held it. Returns whether it left. */
    private static boolean chestOut(Run r, String label, Pokemon mon, int box, int slot,
                                    CompoundTag tripOriginal) throws Exception {
        // Deposit back to the given Chest box and slot, then compare the Chest file with what left
        // the PC and, when given, with the original Chest file.
        UUID id = mon.getUuid();
        String uuid = id.toString();
        // Taken before the deposit, because afterwards the Pokemon is no longer in the PC.
        CompoundTag before = nbt(r, mon);
        long saved0 = pcFileTime(r);
        int mark = r.events.size();
        sendToServer(r, ChestTransferPayload.deposit(uuid, box, slot));
        pump(r);
        // Left means neither PC nor party holds the UUID any more.
        boolean left = whereOwned(r, id) == null;
        CobblemonChest.Stored landed = CobblemonChest.at(box, slot);
        CompoundTag file = landed != null && landed.mon() != null ? landed.mon().copy() : null;
        // The slot must hold a file for this UUID; anything else there means the Pokemon did not
        // land where asked.
        boolean same = file != null && uuid.equals(CobblemonChest.uuidOf(file));
        String disk = savedNote(r, saved0);
        r.out.add(label + ": " + transcript(r, mark) + " | PC slot " + (left ? "emptied" : "STILL HOLDS IT")
                + " | Chest slot " + box + "/" + slot + " = " + (file == null ? "EMPTY" : describe(file))
                + disk + (left && same && !disk.contains("NOT") ? "  OK" : "  FAIL"));
        if (!same) {
            return false;
        }

        // What the Chest file should hold: the PC's NBT, shelved and stamped with this world.
        CompoundTag expected = before.copy();
        PokemonShelf.shelve(expected, PokemonShelf.live());
        WorldIdentity.stampHome(expected, r.here());

        List<String> route = diff(expected, stripChest(file));
        // The Chest's own keys must name the target box and slot and this server's level name.
        boolean keys = file.getInt("ChestBox") == box && file.getInt("ChestSlot") == slot
                && file.getString("ChestDepositedFrom").equals(r.server.getWorldData().getLevelName());
        // A null tripOriginal skips the comparison with the original Chest file.
        List<String> trip = tripOriginal == null ? List.of() : diff(tripOriginal, stripChest(file));
        boolean tripGood = tripOriginal == null || tripOk(r, tripOriginal, stripChest(file), trip);
        r.out.add("identity " + (label.equals("send back") ? "back" : "out") + ": "
                + (route.isEmpty() ? "the Chest file holds exactly what left the PC"
                : "the Chest file DIFFERS from what left the PC: " + paths(route))
                + (keys ? "" : " | Chest box/slot/world keys WRONG")
                + (tripOriginal == null ? "" : " | vs the original Chest file: "
                + explainTrip(tripOriginal, stripChest(file), trip))
                + (route.isEmpty() && keys && tripGood ? "  OK" : "  FAIL"));
        // Returns whether it left the PC; the caller already got false above if it did not land in
        // the slot.
        return left;
    }

    /** Test setup: load the Chest Pokemon (without its home stamp) straight into the
     *  PC and archive its Chest file. */
    private static Pokemon giveFromChest(Run r, CobblemonChest.Stored stored, int[] dest) {
        // The Chest's keys and home stamp are removed and the NBT is shelved, so it loads as a
        // Pokemon of this world.
        CompoundTag tag = shelved(withoutHome(stripChest(stored.mon().copy())));
        Pokemon pokemon = SafePokemonLoad.load(r.server.registryAccess(), tag);
        // The Chest file is archived before the PC gets the Pokemon, so it is never in both at
        // once; if archiving fails the setup gives up.
        if (!CobblemonChest.archive(stored.file(), "test-setup")) {
            return null;
        }
        PCPosition at = new PCPosition(dest[0], dest[1]);
        r.pc().set(at, pokemon);
        // Read back and checked as the same object, so a set that the PC ignored counts as a
        // failed setup.
        return r.pc().get(at) == pokemon ? pokemon : null;
    }

    // ====---- Other Minecraft saves ----====================

    /**
     * The foreign-save operations against a copy of {@code world} (a world folder
     * or a single PC store file): pull a Pokemon in, send it back, and the refusals.
     * {@code pick} = species substring or {@code box/slot}.
     */
    public static List<String> minecraftSave(MinecraftServer server, ServerPlayer fake, Path world, String pick) {
        // Works like chest but on a copy of a world's PC store; there is no Chest root to point
        // anywhere, since the store path is passed around directly.
        Run r = new Run(server, fake);
        Path copy = null;
        try {
            copy = copyWorld(server, world);
            begin(r);
            saveTest(r, copy, pick);
        } catch (Throwable t) {
            r.out.add("FAIL: the test itself threw " + t);
        } finally {
            end(r);
            if (copy != null) {
                r.out.add("(the world copy the test worked on: " + copy + ")");
                // The world copy sits in the work folder's saves folder, so the report goes two
                // levels up, into the timestamped work folder.
                report(r, copy.getParent().getParent());
            }
        }
        return r.out;
    }

    /**
     * The foreign-save scenario in the same stages as chestTest, except that there is no
     * edited-file case; pulls and sends go through client journals keyed by request id.
     */
    private static void saveTest(Run r, Path world, String pick) throws Exception {
        String here = r.here();
        boolean imports = ImportPolicy.allowsImports(r.server);
        boolean refuseUnstamped = r.server.isDedicatedServer() && !imports;

        // The owner UUID comes from the first store file's name and is passed to the scan.
        UUID owner = storeOwner(world);
        // The scan runs over the saves folder holding the copy; the first save found is the one
        // tested.
        List<MinecraftSaveScan.ForeignSave> saves = MinecraftSaveScan.scan(world.getParent(), null, owner);
        MinecraftSaveScan.ForeignSave save = saves.isEmpty() ? null : saves.get(0);
        if (save == null || save.pcStoreFile() == null) {
            r.out.add("FAIL: no Cobblemon PC store in " + world);
            return;
        }
        Path store = save.pcStoreFile();

        List<MinecraftSaveScan.ForeignPokemon> movable = new ArrayList<>();
        List<MinecraftSaveScan.ForeignPokemon> blocked = new ArrayList<>();
        int party = 0;
        int unstampedCount = 0;
        // Party Pokemon are counted for the fixture line but never tested.
        for (MinecraftSaveScan.ForeignPokemon p : save.pokemon()) {
            if (p.party()) {
                party++;
                continue;
            }
            if (!p.transferable()) {
                blocked.add(p);
                continue;
            }
            movable.add(p);
            if (WorldIdentity.homeOf(p.tag()) == null) {
                unstampedCount++;
            }
        }
        r.out.add("fixture: " + save.pokemon().size() + " Pokemon in \"" + save.worldName()
                + "\" copy (fresh UUIDs; " + save.boxCount() + " boxes, " + party
                + " in its party) - " + movable.size() + " this pack can hold (" + unstampedCount
                + " unstamped), " + blocked.size() + " blocked"
                + (blocked.isEmpty() ? "" : " (" + clip(describe(blocked.get(0).tag()) + ": "
                + blocked.get(0).blockers().get(0), 80) + ")")
                + "; " + (r.server.isDedicatedServer() ? "dedicated" : "singleplayer") + " server, imports "
                + (imports ? "allowed" : "refused"));

        MinecraftSaveScan.ForeignPokemon first = chooseForeign(movable, pick);
        if (first == null) {
            MinecraftSaveScan.ForeignPokemon wanted = pick == null ? null : chooseForeign(blocked, pick);
            if (wanted != null) {
                r.out.add("skipped: \"" + pick + "\" = " + describe(wanted.tag())
                        + " cannot come to this server (" + clip(wanted.blockers().get(0), 80) + ")");
            } else {
                r.out.add("FAIL: nothing in that save can exist on this server"
                        + (pick != null ? " matching \"" + pick + "\"" : ""));
            }
            return;
        }

        int[] dest = firstFree(r.pc(), null);
        if (dest == null) {
            r.out.add("FAIL: the test player's PC is full");
            return;
        }

        // Copied before the pull removes it from the store.
        CompoundTag original = first.tag().copy();
        UUID id = ForeignStoreFiles.uuidOf(original);
        int box = first.boxNumber();
        int slot = first.slotNumber();
        boolean admissible = ImportPolicy.check(original, r.server) != ImportPolicy.Verdict.IMPORT_REFUSED;
        r.out.add("testing " + describe(original) + " from PC box " + box + " slot " + slot
                + (admissible ? "" : " - an import on this server, so it starts in the test player's PC as a Pokemon of this server: out to that save, back in, out again"));
        // See chestTest: what the save slot should hold again after the round trip.
        CompoundTag tripOriginal = admissible ? original : withoutHome(original);

        Pokemon arrived;
        if (admissible) {
            arrived = saveIn(r, "transfer in", store, box, slot, dest);
        } else {
            arrived = giveFromSave(r, store, box, slot, original, dest);
            if (arrived == null) {
                r.out.add("FAIL: the setup could not give the test player " + describe(original));
                return;
            }
            if (!saveOut(r, "send out", arrived, store, box, slot, tripOriginal)) {
                return;
            }
            arrived = saveIn(r, "transfer in", store, box, slot, dest);
        }
        if (arrived == null) {
            return;
        }

        // (2) the refusals; nothing in the save or the PC may move
        MinecraftSaveScan.ForeignPokemon second = null;
        for (MinecraftSaveScan.ForeignPokemon p : movable) {
            if (p != first && ImportPolicy.check(p.tag(), r.server) != ImportPolicy.Verdict.IMPORT_REFUSED) {
                second = p;
                break;
            }
        }
        int[] foreign = null;      // a slot whose Pokemon carries ANOTHER world's stamp
        int[] unstamped = null;    // a slot holding a Pokemon with no stamp at all
        String plantedNote = "";
        if (!imports) {
            // The tested Pokemon's own box and slot are excluded, so the clone never takes the
            // slot the Pokemon returns to.
            foreign = plantStoreClone(store, original, ELSEWHERE, box, slot);
            if (foreign != null) {
                plantedNote += " (stamped clone planted at " + foreign[0] + "/" + foreign[1] + ")";
            }
        }
        if (refuseUnstamped) {
            // A real unstamped Pokemon is preferred, but only if its slot in the store still holds
            // something.
            for (MinecraftSaveScan.ForeignPokemon p : movable) {
                if (p != first && WorldIdentity.homeOf(p.tag()) == null
                        && ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false,
                        p.boxNumber(), p.slotNumber()) != null) {
                    unstamped = new int[]{p.boxNumber(), p.slotNumber()};
                    break;
                }
            }
            if (unstamped == null) {
                unstamped = plantStoreClone(store, original, null, box, slot);
                if (unstamped != null) {
                    plantedNote += " (unstamped clone planted at " + unstamped[0] + "/" + unstamped[1] + ")";
                }
            }
        }

        // Baseline for the must-not-move check: the whole store root and the PC count.
        CompoundTag storeBefore = ForeignStoreFiles.read(store);
        int countBefore = pcCount(r.pc());
        List<String> results = new ArrayList<>();
        boolean ok = true;

        // A resumed client journal offers the already placed Pokemon again; the server
        // must answer already-placed without making a second copy.
        int m = r.events.size();
        String rid = UUID.randomUUID().toString();
        // The journal a client would have left when its offer was sent but no answer arrived; the
        // offer is sent again under a new request id with the NBT pulled earlier.
        CompoundTag journal = pullJournal(store, false, box, slot, id, r.lastPulled != null ? r.lastPulled : original, dest[0], dest[1]);
        journal.putString("phase", "offered");
        r.journals.put(rid, journal);
        sendToServer(r, new ForeignSavePayload(0, rid, id.toString(), (r.lastPulled != null ? r.lastPulled : original).copy(), dest[0], dest[1], ""));
        pump(r);
        // Already placed must be answered with PULL_PLACED and no second copy in the PC.
        boolean p = pcCount(r.pc()) == countBefore && sawAction(r, m, "PULL_PLACED");
        ok &= p;
        results.add("the same Pokemon offered again (resumed journal): "
                + (p ? "answered already-placed, no second copy" : "FAIL - " + transcript(r, m)));

        // A slot emptied since the list was read
        int m1 = r.events.size();
        // The tested slot was emptied by the pull, so the client must find nothing and send
        // nothing; clientPull returns false in that case.
        boolean p1 = !clientPull(r, store, false, box, slot, dest[0], dest[1]);
        pump(r);
        p1 &= pcCount(r.pc()) == countBefore;
        ok &= p1;
        results.add("pull from a slot emptied since the list was read: "
                + (p1 ? "client sent nothing (" + lastText(r, m1, 40) + ")" : "FAIL - " + transcript(r, m1)));

        // Every refused pull must be put back in its slot.
        if (!blocked.isEmpty()) {
            MinecraftSaveScan.ForeignPokemon b = blocked.get(0);
            ok &= saveRefusal(r, results, "species/form this server lacks, offered anyway ("
                    + describe(b.tag()) + ")",
                    store, b.boxNumber(), b.slotNumber(), countBefore);
        } else {
            results.add("(no Pokemon this server lacks in the fixture - that refusal not tried)");
        }
        if (foreign != null) {
            ok &= saveRefusal(r, results, "stamped by another world, imports refused here", store, foreign[0], foreign[1], countBefore);
        } else {
            results.add("(this server accepts imports - the stamped-import refusal is not tried)");
        }
        if (unstamped != null) {
            ok &= saveRefusal(r, results, "UNSTAMPED Pokemon on a dedicated server with imports refused",
                    store, unstamped[0], unstamped[1], countBefore);
        } else {
            results.add("(" + (r.server.isDedicatedServer() ? "allow-imports=true" : "singleplayer")
                    + ": an unstamped Pokemon is not an import refusal here)");
        }

        // Pull and send without the ROM Machine open, a send of an id nothing in the
        // PC owns, and a "stored" confirmation for such an id.
        closeMachine(r);
        int m2 = r.events.size();
        // Any occupied slot will do, since the closed machine must refuse the pull whatever it
        // holds.
        int[] any = anyInStore(store);
        if (any != null) {
            int[] free = firstFree(r.pc(), null);
            clientPull(r, store, false, any[0], any[1], free[0], free[1]);
            pump(r);
        }
        // A send of the Pokemon already in the PC, which must also be refused while the machine is
        // closed.
        clientPush(r, id.toString(), store, box, slot);
        pump(r);
        // The refused pull must be put back rather than placed, and the send must never be
        // delivered.
        boolean p2 = !sawAction(r, m2, "PULL_PLACED") && !sawAction(r, m2, "PUSH_DELIVER")
                && sawText(r, m2, "Open the ROM Machine") && pcCount(r.pc()) == countBefore;
        openMachine(r);
        ok &= p2;
        results.add("ROM Machine not open: "
                + (p2 ? "pull refused (put back) and send refused" : "FAIL - " + transcript(r, m2)));
        int m3 = r.events.size();
        // A random UUID belongs to nothing in the PC, so no delivery may follow.
        clientPush(r, UUID.randomUUID().toString(), store, box, slot);
        pump(r);
        boolean p3 = !sawAction(r, m3, "PUSH_DELIVER");
        ok &= p3;
        results.add("send of a Pokemon not in the PC: "
                + (p3 ? "nothing handed down (" + lastText(r, m3, 30) + ")" : "FAIL - " + transcript(r, m3)));
        int m4 = r.events.size();
        // Action 2 is the "stored" confirmation, sent for a request and a Pokemon the server never
        // saw.
        sendToServer(r, ForeignSavePayload.of(2, UUID.randomUUID().toString(), UUID.randomUUID().toString(), null, ""));
        pump(r);
        boolean p4 = pcCount(r.pc()) == countBefore;
        ok &= p4;
        results.add("\"stored\" for a Pokemon not in the PC: "
                + (p4 ? "nothing removed" : "FAIL - " + transcript(r, m4)));

        // Also checks the arrival is still the very same object at its slot.
        boolean untouched = ForeignStoreFiles.read(store).equals(storeBefore)
                && pcCount(r.pc()) == countBefore
                && r.pc().get(new PCPosition(dest[0], dest[1])) == arrived;
        ok &= untouched;
        r.out.add("must-not-move" + plantedNote + ": " + String.join("; ", results)
                + " | save and PC " + (untouched ? "unchanged" : "CHANGED")
                + (ok ? "  OK" : "  FAIL"));

        // (3) the occupied-slot rule - a second Pokemon pulled onto the slot the first
        // one holds. If the save has no second one, a clone is planted.
        int[] secondAt = second == null ? null : new int[]{second.boxNumber(), second.slotNumber()};
        String secondNote = "";
        // If there is no second Pokemon, or its slot has been emptied since the scan, a clone
        // stamped with this world is planted instead.
        if (secondAt == null || ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, secondAt[0], secondAt[1]) == null) {
            secondAt = plantStoreClone(store, original, here, box, slot);
            secondNote = " (a clone stamped by this world planted)";
        }
        if (secondAt != null) {
            CompoundTag tag2 = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, secondAt[0], secondAt[1]);
            UUID id2 = ForeignStoreFiles.uuidOf(tag2);
            int b2 = secondAt[0];
            int s2 = secondAt[1];
            int m5 = r.events.size();
            // Pulled onto the slot the first Pokemon holds; it must land elsewhere, leave the
            // occupant alone and leave no copy in the store.
            clientPull(r, store, false, b2, s2, dest[0], dest[1]);
            pump(r);
            int[] at2 = whereInPc(r.pc(), id2);
            Pokemon occupant = r.pc().get(new PCPosition(dest[0], dest[1]));
            boolean p5 = at2 != null && occupant == arrived && copiesInStore(store, id2) == 0;
            String line = "occupied PC slot" + secondNote + ": " + describe(tag2)
                    + " dropped on " + dest[0] + "/" + dest[1] + " (holding "
                    + describe(nbt(r, arrived)) + ") "
                    + (at2 == null ? "was NOT placed - " + transcript(r, m5)
                    : "went to " + at2[0] + "/" + at2[1] + ", the Pokemon there "
                    + (occupant == arrived ? "untouched" : "REPLACED"));
            if (at2 != null) {
                int mb = r.events.size();
                // Sent back to its own box and slot, so the store is as it was before this stage.
                clientPush(r, id2.toString(), store, b2, s2);
                pump(r);
                CompoundTag home = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, b2, s2);
                boolean ok2 = home != null && id2.equals(ForeignStoreFiles.uuidOf(home))
                        && whereOwned(r, id2) == null;
                p5 &= ok2;
                line += "; sent back to box " + b2 + " slot " + s2 + (ok2 ? "" : " FAILED - " + transcript(r, mb));
            }
            r.out.add(line + (p5 ? "  OK" : "  FAIL"));
        } else {
            r.out.add("FAIL: no second Pokemon for the occupied-slot case");
        }

        // (4) back into the save
        if (!saveOut(r, "send back", arrived, store, box, slot, tripOriginal)) {
            return;
        }

        // (5) in again for the repeat-send case
        int[] again = firstFree(r.pc(), null);
        int m5 = r.events.size();
        // The Pokemon is pulled back in so the repeat-send case has something to send.
        clientPull(r, store, false, box, slot, again[0], again[1]);
        pump(r);
        if (whereInPc(r.pc(), id) == null) {
            r.out.add("FAIL: could not bring it in again for the repeat-send case - " + transcript(r, m5));
            return;
        }

        // Two sends before the first is confirmed, then the same delivery again:
        // the save must end up with exactly one copy and the PC with none.
        int mr = r.events.size();
        // Both requests are queued before pumping, so the second reaches the server before the
        // first is confirmed.
        clientPush(r, id.toString(), store, box, slot);
        clientPush(r, id.toString(), store, box, slot);
        pump(r);
        int copies = copiesInStore(store, id);
        boolean stillInPc = whereOwned(r, id) != null;
        boolean secondRefused   = sawText(r, mr, "already on its way");
        int mc = r.events.size();
        boolean placeRefused = false;
        // The client dropped the original journal once the push was committed, so a
        // requested-phase journal is put back under the same request id to make the client act on
        // the replayed delivery.
        if (r.lastPushDeliver != null) {
            CompoundTag pushJournal = new CompoundTag();
            pushJournal.putString("kind", "push");
            pushJournal.putString("phase", "requested");
            pushJournal.putString("storeFile", store.toAbsolutePath().toString());
            pushJournal.putString("uuid", id.toString());
            pushJournal.putInt("destBox", box);
            pushJournal.putInt("destSlot", slot);
            r.journals.put(r.lastPushDeliver.requestId(), pushJournal);
            r.toClient.add(r.lastPushDeliver);
            pump(r);
            // place must throw AlreadyInStore, which makes the client decline and print "already
            // in that save" instead of sending PUSH_STORED.
            placeRefused = copiesInStore(store, id) == 1 && !sawAction(r, mc, "PUSH_STORED")
                    && sawText(r, mc, "already in that save");
        }
        boolean p5 = copies == 1 && !stillInPc
                && secondRefused && placeRefused;
        r.out.add("repeat send before confirmation: " + transcript(r, mr, mc)
                + " | copies in the other save: " + copies + ", in the PC: "
                + (stillInPc ? 1 : 0)
                + " | second send " + (secondRefused ? "refused by the server" : "NOT refused")
                + " | the same delivery again: " + (placeRefused ? "ForeignStoreFiles.place refused a second copy" : "NOT REFUSED (copies now "
                + copiesInStore(store, id) + ")")
                + (p5 ? "  OK" : "  FAIL"));

        if (!ImportPolicy.blocksDuplicates(r.server)) {
            r.out.add("(block-duplicate-transfers=false on this server - restored-backup and grandfather refusals are switched off, not tried)");
            return;
        }

        // (6) a restored backup of the other save, and a grandfathered Pokemon
        restoredSaveBackup(r, "restored backup", store, box, slot);
        int[] grand = plantStoreClone(store, original, here, box, slot);
        if (grand == null) {
            r.out.add("FAIL: could not plant the grandfathered Pokemon");
            return;
        }
        restoredSaveBackup(r, "grandfathered (stamped by this world, never seen by the ledger)",
                store, grand[0], grand[1]);
    }

    /** Pull one in, release it, restore the store file from before the pull, and pull
     *  again: the second pull must be refused and put back. */
    private static void restoredSaveBackup(Run r, String what, Path store, int box, int slot)
            throws Exception {
        // Pull it in, delete it from the PC, write back the store bytes saved before the pull, and
        // pull again.
        CompoundTag tag = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, box, slot);
        if (tag == null) {
            r.out.add("FAIL: " + what + ": nothing at box " + box + " slot " + slot);
            return;
        }
        UUID id = ForeignStoreFiles.uuidOf(tag);
        String name = describe(tag);
        // The store bytes before the pull; writing them back later makes the store hold the
        // Pokemon the server already took in once.
        byte[] backup = Files.readAllBytes(store);
        int[] free = firstFree(r.pc(), null);
        int m = r.events.size();
        clientPull(r, store, false, box, slot, free[0], free[1]);
        pump(r);
        int[] at = whereInPc(r.pc(), id);
        boolean in = at != null;
        String first = transcript(r, m);
        if (in) {
            // Removing it from the PC stands in for a release.
            r.pc().remove(r.pc().get(new PCPosition(at[0], at[1])));
        }
        if (in) {
            Files.write(store, backup);
        }
        int count = pcCount(r.pc());
        int m2 = r.events.size();
        if (in) {
            int[] free2 = firstFree(r.pc(), null);
            clientPull(r, store, false, box, slot, free2[0], free2[1]);
            pump(r);
        }
        // Passing needs PULL_REFUSED with "already came back", no PC change, and exactly one copy
        // in the store after the client put it back.
        boolean refused = in && sawAction(r, m2, "PULL_REFUSED") && pcCount(r.pc()) == count
                && whereOwned(r, id) == null && copiesInStore(store, id) == 1
                && sawText(r, m2, "already came back");
        r.out.add(what + ": " + name
                + (in ? " came in (" + clip(first, 60) + "), was released, the other world restored from its backup"
                : " was NOT let in - " + first)
                + (in ? ", pulled again: " + (refused ? "refused, put back ("
                + lastText(r, m2, 50) + ")" : "NOT REFUSED - " + transcript(r, m2)) : "")
                + (in && refused ? "  OK" : "  FAIL"));
    }

    /** Pull one the policy refuses, and check the refusal: nothing new in the PC, and
     *  the same Pokemon back in its slot. */
    private static boolean saveRefusal(Run r, List<String> results, String what, Path store,
                                       int box, int slot, int countBefore) throws IOException {
        // Read before the pull, so the UUID can be compared with whatever is in the slot
        // afterwards.
        CompoundTag tag = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, box, slot);
        int m = r.events.size();
        int[] free = firstFree(r.pc(), null);
        clientPull(r, store, false, box, slot, free[0], free[1]);
        pump(r);
        CompoundTag back = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, box, slot);
        // The client takes the Pokemon out before offering it, so the refusal only passes if
        // PULL_REFUSED made it write the same UUID back into that slot.
        boolean p = tag != null && pcCount(r.pc()) == countBefore && sawAction(r, m, "PULL_REFUSED")
                && back != null && Objects.equals(ForeignStoreFiles.uuidOf(back), ForeignStoreFiles.uuidOf(tag));
        results.add(what + ": "
                + (p ? "refused, put back in its slot (" + lastText(r, m, 40) + ")"
                : "FAIL - " + transcript(r, m)));
        return p;
    }

    /** into the PC, whole. Returns the arrival (null = it did not arrive). */
    private static Pokemon saveIn(Run r, String label, Path store, int box, int slot, int[] dest)
            throws Exception {
        // Pull into dest through the client and server, and report the transcript, where it
        // landed, whether the source slot emptied and whether the PC was saved to disk.
        CompoundTag original = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, box, slot);
        if (original == null) {
            r.out.add("FAIL: " + label + ": nothing at box " + box + " slot " + slot);
            return null;
        }
        // Copied because the pull removes the slot from the store file.
        original = original.copy();
        UUID id = ForeignStoreFiles.uuidOf(original);
        long saved0 = pcFileTime(r);
        int mark = r.events.size();
        boolean sent = clientPull(r, store, false, box, slot, dest[0], dest[1]);
        pump(r);
        Pokemon arrived = r.pc().get(new PCPosition(dest[0], dest[1]));
        boolean inPc = arrived != null && arrived.getUuid().equals(id);
        // Emptied means the slot is empty and no other slot of the store holds the UUID either.
        boolean emptied = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, box, slot) == null
                && copiesInStore(store, id) == 0;
        String disk = savedNote(r, saved0);
        r.out.add(label + ": " + transcript(r, mark) + " | PC " + dest[0] + "/" + dest[1] + " = "
                + (arrived == null ? "EMPTY" : describe(nbt(r, arrived)))
                + " | source box " + box + " slot " + slot + (emptied ? " emptied" : " STILL HOLDS IT")
                + disk + (sent && inPc && emptied && !disk.contains("NOT") ? "  OK" : "  FAIL"));
        if (!inPc) {
            return null;
        }
        // Kept for the resumed-journal case, which offers this exact NBT again.
        r.lastPulled = original.copy();

        // Store NBT has no Chest keys, so the original is shelved as it is.
        CompoundTag shelvedIn = shelved(original);
        identity(r, "identity in", original, shelvedIn, cobblemonNorm(r, shelvedIn), nbt(r, arrived));
        return arrived;
    }

    /** out of the PC, into the slot that held it. Returns whether it left. */
    private static boolean saveOut(Run r, String label, Pokemon mon, Path store, int box, int slot,
                                   CompoundTag tripOriginal) throws Exception {
        // Send back to the given store box and slot, then compare the slot's NBT with what left
        // the PC and with the original.
        UUID id = mon.getUuid();
        CompoundTag before = nbt(r, mon);
        long saved0 = pcFileTime(r);
        int mark = r.events.size();
        clientPush(r, id.toString(), store, box, slot);
        pump(r);
        boolean left = whereOwned(r, id) == null;
        CompoundTag landed = ForeignStoreFiles.slot(ForeignStoreFiles.read(store), false, box, slot);
        boolean same = landed != null && id.equals(ForeignStoreFiles.uuidOf(landed));
        // Exactly one copy must be in the store; two would mean a duplicate.
        int copies = copiesInStore(store, id);
        String disk = savedNote(r, saved0);
        r.out.add(label + ": " + transcript(r, mark) + " | PC slot " + (left ? "emptied" : "STILL HOLDS IT")
                + " | save box " + box + " slot " + slot + " = " + (landed == null ? "EMPTY" : describe(landed))
                + " | copies in the save: " + copies + disk
                + (left && same && copies == 1 && !disk.contains("NOT") ? "  OK" : "  FAIL"));
        if (!same) {
            return false;
        }
        // Unlike chestOut, nothing is shelved: the store is expected to hold the PC's NBT plus
        // this world's home stamp.
        CompoundTag expected = before.copy();
        WorldIdentity.stampHome(expected, r.here());
        List<String> route = diff(expected, landed);
        List<String> trip = diff(tripOriginal, landed);
        r.out.add("identity " + (label.equals("send back") ? "back" : "out") + ": "
                + (route.isEmpty() ? "the save holds exactly what left the PC"
                : "the save DIFFERS from what left the PC: " + paths(route))
                + " | vs the original: " + explainTrip(tripOriginal, landed, trip)
                + (route.isEmpty() && tripOk(r, tripOriginal, landed, trip) ? "  OK" : "  FAIL"));
        return left;
    }

    /** Test setup: load the save's Pokemon (without its home stamp) straight into the
     *  PC and remove it from the save. */
    private static Pokemon giveFromSave(Run r, Path store, int box, int slot, CompoundTag original, int[] dest)
            throws IOException {
        // Loaded before the store is touched, so a load failure leaves the store as it was.
        Pokemon pokemon = SafePokemonLoad.load(r.server.registryAccess(), shelved(withoutHome(original)));
        // Removed only if that slot still holds the same UUID; null means it did not, and the
        // setup gives up without touching the PC.
        if (ForeignStoreFiles.removeIfStill(store, false, box, slot, ForeignStoreFiles.uuidOf(original)) == null) {
            return null;
        }
        PCPosition at = new PCPosition(dest[0], dest[1]);
        r.pc().set(at, pokemon);
        return r.pc().get(at) == pokemon ? pokemon : null;
    }

    // ====---- The client side, played by the test ----====================

    /**
     * The client side of a Chest withdrawal: optionally apply the client's own
     * eligibility check, take the Pokemon out of the Chest and offer it to the server.
     */
    private static boolean clientWithdraw(Run r, int box, int slot, int pcBox, int pcSlot, boolean honourClientCheck) {
        // Withdraw from the Chest as the client would, and send the offer; false means no offer
        // was sent, and the reason is recorded as a client message.
        CobblemonChest.Stored stored = CobblemonChest.at(box, slot);
        if (stored == null) {
            say(r, "There is nothing there any more.");
            return false;
        }
        // When honoured, a Pokemon this server cannot hold never leaves the Chest; the refusal
        // tests turn this off to reach the server's own check.
        if (honourClientCheck) {
            String blocker = chestBlocker(stored);
            if (blocker != null) {
                say(r, "That Pokemon can't come out here: " + blocker);
                return false;
            }
        }
        // The real Chest-side withdrawal; null means the Chest would not let it out.
        CompoundTag mon = CobblemonChest.withdraw(box, slot, PokemonShelf.live(), null);
        if (mon == null) {
            say(r, "That Pokemon can't come out here.");
            return false;
        }
        // A copy is kept, because the tag itself goes into the outgoing payload.
        r.lastOffered = mon.copy();
        sendToServer(r, ChestResultPayload.offer(box, slot, mon, pcBox, pcSlot));
        return true;
    }

    /**
     * The client's reactions to Chest packets, keyed by the action codes that label names:
     * deliver, committed, rollback, release.
     */
    private static void clientChest(Run r, ChestClientPayload p) {
        switch (p.action()) {
            case 0 -> { // deliver
                // Recorded before writing, so the repeat-deposit case can replay exactly this
                // delivery.
                r.lastDeliver = p;
                ChestDeliveries.Outcome outcome;
                try {
                    // A write that throws is only reported; no result is sent back in that case.
                    outcome = r.chest.deliver(p);
                } catch (Throwable e) {
                    say(r, "Could not write to your Chest - " + e);
                    return;
                }
                // Only a real write is confirmed as stored; every other outcome, including a
                // Pokemon the Chest already holds, is declined.
                if (outcome == ChestDeliveries.Outcome.WRITTEN) {
                    sendToServer(r, ChestResultPayload.stored(p.pokemonUuid()));
                } else {
                    say(r, outcome == ChestDeliveries.Outcome.ALREADY_IN_CHEST
                            ? "Your Chest already holds this Pokemon - nothing more was written."
                            : "Chest refused the write: " + outcome);
                    sendToServer(r, ChestResultPayload.declined(p.pokemonUuid()));
                }
            }
            case 1 -> r.chest.committed(p.pokemonUuid());
            case 2 -> r.chest.rollback(p.pokemonUuid());
            case 3 -> { // release
                // Release archives the Chest file at the given box and slot; a failure is recorded
                // as a client message.
                if (!CobblemonChest.release(p.box(), p.slot())) {
                    say(r, "(client: the Chest file could NOT be archived)");
                }
            }
            default -> {
            }
        }
    }

    /**
     * The journal record a pull leaves on the client: where the Pokemon came from, its NBT and the
     * target PC slot, which is what putBack needs to restore it.
     */
    private static CompoundTag pullJournal(Path store, boolean party, int box, int slot,
                                           UUID uuid, CompoundTag mon, int pcBox, int pcSlot) {
        CompoundTag journal = new CompoundTag();
        journal.putString("kind", "pull");
        journal.putString("phase", "journaled");
        journal.putString("storeFile", store.toAbsolutePath().toString());
        journal.putBoolean("party", party);
        journal.putInt("box", box);
        journal.putInt("slot", slot);
        journal.putString("uuid", uuid.toString());
        journal.put("mon", mon.copy());
        journal.putInt("pcBox", pcBox);
        journal.putInt("pcSlot", pcSlot);
        return journal;
    }

    /**
     * The client side of a pull: journal the Pokemon's NBT, remove it from the store
     * only if the slot still holds it, then offer it to the server.
     */
    private static boolean clientPull(Run r, Path store, boolean party, int box, int slot,
                                      int pcBox, int pcSlot) throws IOException {
        // Read fresh, so a slot emptied since the listing is noticed here.
        CompoundTag root = ForeignStoreFiles.read(store);
        CompoundTag tag = ForeignStoreFiles.slot(root, party, box, slot);
        UUID uuid = ForeignStoreFiles.uuidOf(tag);
        if (tag == null || uuid == null) {
            say(r, "There is nothing in that slot any more.");
            return false;
        }
        // A new request id for each pull; the server's answer names it, and clientSave finds the
        // journal by it.
        String id = UUID.randomUUID().toString();
        CompoundTag journal = pullJournal(store, party, box, slot, uuid, tag, pcBox, pcSlot);
        // The journal is stored before the Pokemon leaves the store, so a refusal can always put
        // it back.
        r.journals.put(id, journal);
        // Removed only if the slot still holds this UUID; otherwise the journal is dropped and
        // nothing is sent.
        if (ForeignStoreFiles.removeIfStill(store, party, box, slot, uuid) == null) {
            r.journals.remove(id);
            say(r, "That slot changed since the list was read - nothing was moved.");
            return false;
        }
        // The journal is marked offered only once the removal succeeded.
        journal.putString("phase", "offered");
        sendToServer(r, new ForeignSavePayload(0, id, uuid.toString(), tag, pcBox, pcSlot, ""));
        return true;
    }

    /** The client side of a send: journal the request and ask the server for the Pokemon. */
    private static void clientPush(Run r, String uuid, Path store, int destBox, int destSlot) {
        // Only the UUID and the destination are sent; the Pokemon's NBT arrives later in the
        // server's delivery.
        String id = UUID.randomUUID().toString();
        CompoundTag journal = new CompoundTag();
        journal.putString("kind", "push");
        journal.putString("phase", "requested");
        journal.putString("storeFile", store.toAbsolutePath().toString());
        journal.putString("uuid", uuid);
        journal.putInt("destBox", destBox);
        journal.putInt("destSlot", destSlot);
        r.journals.put(id, journal);
        // Action 1 is the send request, labelled PUSH_REQUEST.
        sendToServer(r, ForeignSavePayload.of(1, id, uuid, null, ""));
    }

    /**
     * The client's reactions to foreign-save packets; each answer is matched to its journal by
     * request id, and a missing journal makes most cases do nothing.
     */
    private static void clientSave(Run r, ForeignSavePayload p) throws IOException {
        CompoundTag journal = r.journals.get(p.requestId());
        switch (p.action()) {
            // Placed: the journal has done its job.
            case 10 -> r.journals.remove(p.requestId()); // pull placed
            // Refused: the Pokemon is written back from the journal's NBT before the journal is
            // dropped.
            case 11 -> { // pull refused: put the Pokemon back
                if (journal == null) {
                    return;
                }
                putBack(journal);
                r.journals.remove(p.requestId());
            }
            case 12 -> { // push delivered: write it into the store
                // Recorded before any check, so the repeat-send case can replay it.
                r.lastPushDeliver = p;
                // Acts only on a journal still in the requested phase, so a delivery arriving
                // after one was stored writes nothing.
                if (journal == null || !"requested".equals(journal.getString("phase"))) return;
                Path store = Path.of(journal.getString("storeFile"));
                int[] landed;
                try {
                    // AlreadyInStore means the store already holds this UUID; the client declines,
                    // action 3, rather than writing a second copy.
                    landed = ForeignStoreFiles.place(store, p.mon(), journal.getInt("destBox"), journal.getInt("destSlot"));
                } catch (ForeignStoreFiles.AlreadyInStore already) {
                    r.journals.remove(p.requestId());
                    sendToServer(r, ForeignSavePayload.of(3, p.requestId(), p.uuid(), null, ""));
                    say(r, "That Pokemon is already in that save - nothing more was written.");
                    return;
                }
                // A null landing means the store had no free slot; the client declines the same
                // way.
                if (landed == null) {
                    r.journals.remove(p.requestId());
                    sendToServer(r, ForeignSavePayload.of(3, p.requestId(), p.uuid(), null, ""));
                    say(r, "That save's PC is full - nothing was moved.");
                    return;
                }
                // The landing slot is recorded and the server told the Pokemon is stored, action
                // 2; the journal stays until commit or rollback.
                journal.putString("phase", "stored");
                journal.putInt("landedBox", landed[0]);
                journal.putInt("landedSlot", landed[1]);
                sendToServer(r, ForeignSavePayload.of(2, p.requestId(), p.uuid(), null, ""));
            }
            case 13 -> r.journals.remove(p.requestId()); // push committed
            // Rollback only undoes a stored write: the UUID is found wherever it landed and
            // removed only if that slot still holds it.
            case 14 -> { // push rolled back: take the written copy out again
                if (journal == null || !"stored".equals(journal.getString("phase"))) return;
                Path store = Path.of(journal.getString("storeFile"));
                UUID uuid = UUID.fromString(journal.getString("uuid"));
                int[] at = ForeignStoreFiles.find(store, uuid);
                if (at != null) ForeignStoreFiles.removeIfStill(store, false, at[0], at[1], uuid);
                r.journals.remove(p.requestId());
            }
            default -> {
                // Anything else ends a request that has not written anything yet.
                if (journal != null && "requested".equals(journal.getString("phase"))) {
                    r.journals.remove(p.requestId());
                }
            }
        }
    }

    /**
     * Restore a pulled Pokemon from its journal: into its old slot when that is still empty,
     * otherwise into any free slot of the store.
     */
    private static void putBack(CompoundTag journal) throws IOException {
        Path store = Path.of(journal.getString("storeFile"));
        CompoundTag mon = journal.getCompound("mon");
        boolean party = journal.getBoolean("party");
        int box = journal.getInt("box");
        int slot = journal.getInt("slot");
        CompoundTag root = ForeignStoreFiles.read(store);
        // A party slot is written straight into the root; a box slot goes into that box's
        // compound.
        if (ForeignStoreFiles.slot(root, party, box, slot) == null) {
            // Its old slot is still free: put it back exactly there.
            CompoundTag container = party ? root : root.getCompound("Box" + box);
            container.put("Slot" + slot, mon.copy());
            if (!party) {
                // When the box is absent, getCompound hands back a new detached compound, so it is
                // put back into the root to be saved.
                root.put("Box" + box, container);
            }
            ForeignStoreFiles.write(store, root);
            return;
        }
        // The slot has been taken in the meantime: any free slot of the store.
        try {
            // -1/-1 lets place pick any free slot; null means the store is full, which becomes an
            // IOException.
            if (ForeignStoreFiles.place(store, mon, -1, -1) == null) {
                throw new IOException("its old slot is taken and that save's PC is full");
            }
        } catch (ForeignStoreFiles.AlreadyInStore already) {
            // Already back in the store; nothing more to do.
        }
    }

    // ====---- The menu, the wire, and the tally ----====================================

    private static void begin(Run r) {
        // From here on, replies the handlers send to this player are collected in the run's list
        // instead of going out.
        inbox = r.captured;
        capturePlayer = r.player.getUUID();
        // The handlers only act for a player who has the ROM Machine open.
        r.machine = new RomTransferMenu(1, r.player.getInventory(), null, null, null);
        openMachine(r);
    }

    private static void openMachine(Run r) {
        // Opening and closing only swap the player's container menu; no packet is sent.
        r.player.containerMenu = r.machine;
    }

    private static void closeMachine(Run r) {
        r.player.containerMenu = r.player.inventoryMenu;
    }

    private static void end(Run r) {
        // Cleared first, so anything sent to this player afterwards goes out normally.
        capturePlayer = null;
        inbox = null;
        closeMachine(r);
        r.out.add("server thread: longest single handler " + (r.longestNanos / 1_000_000L)
                + " ms over " + r.handlerCalls + " handler calls");
        // Each direction's largest encoded payload is checked against the limit printed with it.
        r.out.add("largest packet: client->server " + r.max[0] + " bytes (limit 32767), server->client "
                + r.max[1] + " bytes (limit 1048576)"
                + (r.max[0] <= 32767 && r.max[1] <= 1048576 ? "  OK" : "  FAIL"));
    }

    /** Queue a client packet for the server, after a round trip through its codec. */
    private static void sendToServer(Run r, CustomPacketPayload p) {
        // The label is recorded before encoding, so the transcript shows what the client meant to
        // send even if the codec throws.
        r.events.add(label(p));
        // The handler receives the decoded copy, exactly what survived the codec, never the object
        // that was built.
        r.toServer.add(wireAny(r, p, true));
    }

    /**
     * Deliver queued packets until the exchange settles: server-bound packets go to
     * their handlers, every captured reply goes through its codec and to the
     * simulated client.
     */
    private static void pump(Run r) throws IOException {
        // Each round runs every queued server packet, then plays every reply to the client; client
        // reactions queue new server packets for the next round.
        int round = 0;
        while (!r.toServer.isEmpty() || !r.toClient.isEmpty()) {
            // More than a hundred rounds means the two sides keep answering each other, and the
            // exchange is stopped.
            if (round++ > 100) {
                throw new IllegalStateException("the exchange did not settle");
            }
            // Copied and cleared first, so anything queued while handling waits for the next
            // round.
            List<CustomPacketPayload> batch = new ArrayList<>(r.toServer);
            r.toServer.clear();
            for (CustomPacketPayload p : batch) {
                // Cleared before each handler, so each call's replies are collected on their own
                // and go out in order.
                r.captured.clear();
                long t0 = System.nanoTime();
                if (p instanceof ChestTransferPayload c) {
                    SaveTransferNetworking.handleChestFor(c, r.player);
                } else if (p instanceof ChestResultPayload c) {
                    SaveTransferNetworking.handleChestResultFor(c, r.player);
                } else if (p instanceof ForeignSavePayload f) {
                    ForeignSaveBridge.handleFor(f, r.player);
                }
                // The time covers only the handler call, not the codec legs or the client side.
                r.longestNanos = Math.max(r.longestNanos, System.nanoTime() - t0);
                r.handlerCalls++;
                // Each captured reply passes through its codec before the client sees it, like the
                // server-bound leg.
                for (CustomPacketPayload reply : new ArrayList<>(r.captured)) {
                    r.toClient.add(wireAny(r, reply, false));
                }
                r.captured.clear();
            }
            batch = new ArrayList<>(r.toClient);
            r.toClient.clear();
            for (CustomPacketPayload p : batch) {
                // Client-bound packets are labelled here, on delivery, while server-bound ones
                // were labelled when sent.
                r.events.add(label(p));
                if (p instanceof ChestClientPayload c) {
                    clientChest(r, c);
                } else if (p instanceof ForeignSavePayload f) {
                    clientSave(r, f);
                }
            }
        }
    }

    /** Send a payload through the stream codec that owns its wire format. */
    private static CustomPacketPayload wireAny(Run r, CustomPacketPayload p, boolean toServer) {
        // Each payload type goes through its own stream codec; any other type ends the run with an
        // exception.
        if (p instanceof ChestTransferPayload c) return wire(r, ChestTransferPayload.STREAM_CODEC, c, toServer);
        if (p instanceof ChestResultPayload c) return wire(r, ChestResultPayload.STREAM_CODEC, c, toServer);
        if (p instanceof ChestClientPayload c) return wire(r, ChestClientPayload.STREAM_CODEC, c, toServer);
        if (p instanceof ForeignSavePayload f) return wire(r, ForeignSavePayload.STREAM_CODEC, f, toServer);
        throw new IllegalArgumentException("not a Chest/save payload: " + p);
    }

    /**
     * One leg over the wire: encode, record the size for the direction, decode, and
     * check that every byte was read and every record component survived.
     */
    private static <T extends CustomPacketPayload> T wire(Run r,
                                                          StreamCodec<FriendlyByteBuf, T> codec, T p, boolean toServer) {
        // One encode and decode per leg; any difference throws, which the entry point's catch
        // reports as the test having thrown.
        byte[] bytes = encode(codec, p);
        int dir = toServer ? 0 : 1;
        // Index 0 is client to server and index 1 server to client.
        r.max[dir] = Math.max(r.max[dir], bytes.length);
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        T decoded = codec.decode(in);
        // Unread bytes are checked first; only a fully read buffer goes on to the component
        // comparison.
        String changed = in.readableBytes() != 0 ? in.readableBytes() + " bytes left unread"
                : componentDiff(p, decoded);
        if (changed != null) {
            throw new IllegalStateException(p.getClass().getSimpleName()
                    + " changed on the wire: " + changed);
        }
        return decoded;
    }

    /** Null when every record component survived the wire, else the name of the first
     *  that did not. A missing tag counts as an empty one. */
    private static String componentDiff(Object a, Object b) {
        if (!a.getClass().isRecord()) {
            // Non-record payloads are compared as a whole, with null handled as Objects.equals
            // would.
            return Arrays.equals(new Object[]{a}, new Object[]{b}) ? null : "value";
        }
        try {
            // Components are compared in declaration order, so the name reported is the first one
            // that changed.
            for (RecordComponent c : a.getClass().getRecordComponents()) {
                Object x = c.getAccessor().invoke(a);
                Object y = c.getAccessor().invoke(b);
                // A null tag on one side and an empty compound on the other compare equal, e.g. a
                // request sent with no NBT that decodes with an empty tag.
                if (x instanceof CompoundTag || y instanceof CompoundTag) {
                    x = x == null ? new CompoundTag() : x;
                    y = y == null ? new CompoundTag() : y;
                }
                if (!Objects.equals(x, y)) {
                    return c.getName();
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            return "unreadable: " + e;
        }
    }

    /**
     * Encodes into an unpooled heap buffer and copies out exactly the bytes written.
     */
    private static <T> byte[] encode(StreamCodec<FriendlyByteBuf, T> codec, T p) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, p);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** One transcript word per packet - its action, and any text it carries. */
    private static String label(CustomPacketPayload p) {
        if (p instanceof ChestTransferPayload c) {
            // Action 0 is the deposit; any other code is labelled by its number.
            return c.action() == 0 ? "DEPOSIT" : "CHEST#" + c.action();
        }
        if (p instanceof ChestResultPayload c) {
            String name = switch (c.action()) {
                case 0 -> "STORED";
                case 1 -> "OFFER";
                case 2 -> "DECLINED";
                default -> "CHEST_RESULT#" + c.action();
            };
            return name;
        }
        if (p instanceof ChestClientPayload c) {
            String name = switch (c.action()) {
                case 0 -> "DELIVER";
                case 1 -> "COMMITTED";
                case 2 -> "ROLLBACK";
                case 3 -> "RELEASE";
                default -> "MESSAGE";
            };

            // Message text is quoted and clipped, so lastText can pull it out again.
            return name + (c.message().isBlank() ? "" : " \"" + clip(c.message(), 60) + "\"");
        }
        if (p instanceof ForeignSavePayload f) {
            String name = switch (f.action()) {
                case 0 -> "PULL_OFFER";
                case 1 -> "PUSH_REQUEST";
                case 10 -> "PULL_PLACED";
                case 11 -> "PULL_REFUSED";
                case 12 -> "PUSH_DELIVER";
                case 2 -> "PUSH_STORED";
                case 13 -> "PUSH_COMMITTED";
                case 3 -> "PUSH_DECLINED";
                case 14 -> "PUSH_ROLLBACK";
                default -> "MESSAGE";
            };
            // An unknown code becomes MESSAGE, and its text follows in quotes when not blank.
            return name + (f.text().isBlank() ? "" : " \"" + clip(f.text(), 60) + "\"");
        }
        return p.getClass().getSimpleName();
    }

    /**
     * Client lines start with "client:", so they never match an action prefix, but sawText and
     * lastText still see their text.
     */
    private static void say(Run r, String text) {
        r.events.add("client: \"" + clip(text, 60) + "\"");
    }

    /** The events since {@code from}, as one readable line. */
    private static String transcript(Run r, int from) {
        return transcript(r, from, r.events.size());
    }

    /** The events in {@code [from, to)}, as one readable line. */
    private static String transcript(Run r, int from, int to) {
        // Clamped, so a mark past the end gives "(nothing exchanged)" instead of throwing.
        int end = Math.min(to, r.events.size());
        List<String> part = r.events.subList(Math.min(from, end), end);
        return part.isEmpty() ? "(nothing exchanged)" : String.join(" > ", part);
    }

    /**
     * Prefix match: "STORED" matches a STORED label but not PUSH_STORED, and "RELEASE" matches it
     * with or without a quoted message.
     */
    private static boolean sawAction(Run r, int from, String action) {
        for (int i = from; i < r.events.size(); i++) {
            if (r.events.get(i).startsWith(action)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any event since {@code from}, in either direction, contains {@code text}. */
    private static boolean sawText(Run r, int from, String text) {
        // Substring match over every event since the mark, so server message text and client
        // messages both count.
        for (int i = from; i < r.events.size(); i++) {
            if (r.events.get(i).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches backwards for the newest event carrying a quote and returns its text with all
     * quotes removed: ROLLBACK "Open the ROM Machine" gives Open the ROM Machine; with none it
     * returns "no message".
     */
    private static String lastText(Run r, int from, int max) {
        for (int i = r.events.size() - 1; i >= from; i--) {
            String e = r.events.get(i);
            int q = e.indexOf('"');
            if (q >= 0) {
                return clip(e.substring(q + 1).replace("\"", ""), max);
            }
        }
        return "no message";
    }

    /**
     * The identity check, per named field and over the whole NBT: {@code shelved} is
     * the original as this pack shelves it, {@code norm} that after a Cobblemon
     * load/save, and {@code actual} what arrived. Differences explained by the shelf
     * or by Cobblemon's own normalisation are reported but not failed.
     */
    private static void identity(Run r, String what, CompoundTag original, CompoundTag shelved,
                                 CompoundTag norm, CompoundTag actual) {
        // The whole-NBT comparison is against the normalised original, so the shelf's and
        // Cobblemon's own changes are already in the expected side.
        List<String> route = diff(norm, actual);
        // Paths that differ between two loads of the same input are Cobblemon's, not the route's.
        List<String> unstable = diff(norm, cobblemonNorm(r, shelved));
        route.removeAll(unstable);
        List<String> shelf = diff(original, shelved);
        List<String> cobble = diff(shelved, norm);
        List<String> fieldsDiffer = new ArrayList<>();
        List<String> explained = new ArrayList<>();
        for (String[] f : FIELDS) {
            boolean differs = false;
            for (int i = 1; i < f.length; i++) {
                // Each field differs if any of its keys differs between the raw original and the
                // arrival, read by dotted path.
                if (!Objects.equals(at(original, f[i]), at(actual, f[i]))) {
                    differs = true;
                }
            }
            if (differs) {
                boolean byShelf = false;
                boolean byCobble = false;
                for (int i = 1; i < f.length; i++) {
                    for (String s : shelf) {
                        // Diff entries start with one of +, - or ~, which is dropped before
                        // matching a field key as a path prefix.
                        if (s.substring(1).startsWith(f[i])) {
                            byShelf = true;
                        }
                    }
                    for (String s : cobble) {
                        if (s.substring(1).startsWith(f[i])) {
                            byCobble = true;
                        }
                    }
                    for (String s : unstable) {
                        if (s.substring(1).startsWith(f[i])) {
                            byCobble = true;
                        }
                    }
                }
                // A field counts as changed only when no shelf, Cobblemon or per-load difference
                // accounts for it.
                if (!byShelf && !byCobble) {
                    fieldsDiffer.add(f[0]);
                } else {
                    explained.add(f[0] + (byShelf ? " (shelved - this pack lacks it)" : " (Cobblemon rewrites it on load)"));
                }
            }
        }

        StringBuilder line = new StringBuilder(what).append(": ");
        line.append(fieldsDiffer.isEmpty()
                ? "species form aspects moves+PP ability nature EVs IVs OT shiny held-item friendship ribbons/marks ROM-origin UUID identical"
                : "CHANGED " + String.join(", ", fieldsDiffer));
        if (!explained.isEmpty()) {
            line.append(" (").append(String.join(", ", explained)).append(")");
        }
        line.append(" | full NBT: ").append(route.isEmpty() ? "identical"
                : "the route changed " + paths(route));
        if (!cobble.isEmpty()) {
            line.append(" | Cobblemon's own load/save rewrites ").append(paths(cobble));
        }
        if (!unstable.isEmpty()) {
            line.append(" | Cobblemon re-rolls on every load: ").append(paths(unstable));
        }
        if (!shelf.isEmpty()) {
            line.append(" | on the shelf here: ").append(paths(shelf));
        }
        // Explained field changes do not fail; only unexplained ones or a remaining whole-NBT
        // difference do.
        line.append(fieldsDiffer.isEmpty() && route.isEmpty() ? "  OK" : "  FAIL");
        r.out.add(line.toString());
    }

    /** Describe an original->final diff, naming an added home-world stamp as such. */
    private static String explainTrip(CompoundTag original, CompoundTag landed, List<String> trip) {
        if (trip.isEmpty()) {
            return "byte-identical NBT";
        }
        List<String> named = new ArrayList<>();
        for (String d : trip) {
            // Each entry that is the added home stamp is named as such; every other entry is shown
            // as its path.
            named.add(isStamp(d, original, landed) ? "home-world stamp added (it left this world)" : d);
        }
        return "differs only in " + String.join(", ", named);
    }

    /** True when this diff entry is the home-world stamp added to a Pokemon that had none. */
    private static boolean isStamp(String d, CompoundTag original, CompoundTag landed) {
        // A Pokemon that already had a home stamp must not gain one.
        if (WorldIdentity.homeOf(original) != null) {
            return false;
        }
        // The stamp added under an existing PersistentData compound.
        if (d.equals("+PersistentData.evdedex_home_world")) {
            return true;
        }
        // A whole new PersistentData counts as the stamp only if its sole key is the home stamp.
        if (d.equals("+PersistentData")) {
            return landed.getCompound("PersistentData").getAllKeys().equals(Set.of("evdedex_home_world"));
        }
        return false;
    }

    /**
     * Whether every difference of a round trip is allowed: the home-world stamp, the
     * shelf's own changes, or Cobblemon's normalisation of the shelved NBT.
     */
    private static boolean tripOk(Run r, CompoundTag original, CompoundTag landed, List<String> trip) {
        // The differences allowed are the ones the shelf itself makes and the ones a Cobblemon
        // load and save make to the shelved NBT.
        CompoundTag sh = shelved(original);
        List<String> allowed = new ArrayList<>(diff(original, sh));
        try {
            CompoundTag norm = cobblemonNorm(r, sh);
            allowed.addAll(diff(sh, norm));
            // A second normalisation adds the paths that come out differently on each load.
            allowed.addAll(diff(norm, cobblemonNorm(r, sh))); // differs between two loads of the same input
        } catch (Throwable e) {
            // the Pokemon may not load at all - the shelf diff stands
        }
        // Any entry that is neither the added stamp nor an allowed path fails the round trip; e.g.
        // a changed ~Level passes only if the shelf or Cobblemon changes it too.
        for (String d : trip) {
            if (isStamp(d, original, landed)) {
                continue;
            }
            if (!allowed.contains(d)) {
                return false;
            }
        }
        return true;
    }

    // ---- NBT tree diff, with an exact path ----

    /**
     * Every NBT path where two tags differ: {@code ~A.B} (changed), {@code -A}
     * (dropped), {@code +A} (added). Compounds are compared key by key, recursively.
     */
    static List<String> diff(Tag a, Tag b) {
        List<String> out = new ArrayList<>();
        // The root path is empty, so top-level keys appear bare, such as ~Level or -HeldItem.
        diff(a, b, "", out);
        return out;
    }

    private static void diff(Tag a, Tag b, String path, List<String> out) {
        if (a instanceof CompoundTag ca && b instanceof CompoundTag cb) {
            // A sorted union of both key sets, so entries come out in the same order on every run.
            TreeSet<String> keys = new TreeSet<>(ca.getAllKeys());
            keys.addAll(cb.getAllKeys());
            for (String k : keys) {
                String p = path.isEmpty() ? k : path + "." + k;
                Tag x = ca.get(k);
                Tag y = cb.get(k);
                // Present only in the second tag means added; only in the first means dropped.
                if (x == null) {
                    out.add("+" + p);
                    continue;
                }
                if (y == null) {
                    out.add("-" + p);
                    continue;
                }
                diff(x, y, p, out);
            }
        } else if (!Objects.equals(a, b)) {
            out.add("~" + path);
        }
    }

    /** The value at a dotted path ("MoveSet", "PersistentData.evdedex_rom_origin"),
     *  or null where anything along that path is missing. */
    private static Tag at(CompoundTag t, String path) {
        Tag cur = t;
        // Each part must be a key of a compound; a missing key or a non-compound on the way gives
        // null.
        for (String part : path.split("\\.")) {
            if (!(cur instanceof CompoundTag c) || !c.contains(part)) {
                return null;
            }
            cur = c.get(part);
        }
        return cur;
    }

    private static String paths(List<String> diffs) {
        // At most eight paths are listed: with eleven, the first eight are shown and then "(+3
        // more)".
        return diffs.size() <= 8 ? String.join(", ", diffs)
                : String.join(", ", diffs.subList(0, 8)) + " (+" + (diffs.size() - 8) + " more)";
    }

    /** {@code t} with its home-world stamp removed. */
    private static CompoundTag withoutHome(CompoundTag t) {
        // Works on a copy; the PersistentData compound taken from it belongs to the copy, so
        // removing from it changes the copy.
        CompoundTag c = t.copy();
        if (c.contains("PersistentData")) {
            c.getCompound("PersistentData").remove("evdedex_home_world");
        }
        return c;
    }

    /** {@code t} without the Chest's own four keys. */
    private static CompoundTag stripChest(CompoundTag t) {
        // Removes the four keys in CHEST_KEYS from a copy, leaving the Pokemon's own NBT.
        CompoundTag c = t.copy();
        for (String k : CHEST_KEYS) {
            c.remove(k);
        }
        return c;
    }

    /** The NBT as this pack's shelf keeps it: unshelved and shelved again. */
    private static CompoundTag shelved(CompoundTag t) {
        // Unshelved and shelved again, so the result matches what the shelf keeps regardless of
        // what state the input was in.
        CompoundTag c = t.copy();
        PokemonShelf.unshelve(c, PokemonShelf.live());
        PokemonShelf.shelve(c, PokemonShelf.live());
        return c;
    }

    /** The NBT loaded through the same safe path the transfer uses, then saved straight back. */
    private static CompoundTag cobblemonNorm(Run r, CompoundTag t) {
        // Goes through the same load the transfers use and saves straight back, so the result
        // shows what Cobblemon itself rewrites.
        return SafePokemonLoad.load(r.server.registryAccess(), t.copy())
                .saveToNBT(r.server.registryAccess(), new CompoundTag());
    }

    private static CompoundTag nbt(Run r, Pokemon p) {
        // Saved into a new compound each call, so callers may change the result freely.
        return p.saveToNBT(r.server.registryAccess(), new CompoundTag());
    }

    /** Write the findings next to the copy they describe. Best-effort: a report that
     *  cannot be written must not fail the run. */
    private static void report(Run r, Path work) {
        try {
            // The line naming the report is added before writing, so report.txt lists itself.
            Path file = work.resolve("report.txt");
            r.out.add("(full report: " + file + ")");
            // Any failure to write the report is ignored, so the run's output is still returned.
            Files.write(file, r.out, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    // ---- Fixture preparation: the test never works on the fixture itself ----

    /** A fresh, timestamped folder under {@code rom-selftest/} in the server directory. */
    private static Path workDir(MinecraftServer server, String kind) throws IOException {
        // Named by kind and the current time in milliseconds, so each run writes to a new folder.
        Path dir = server.getServerDirectory().resolve("rom-selftest").resolve(kind + "-" + System.currentTimeMillis());
        Files.createDirectories(dir);
        return dir;
    }

    /** A scratch copy of a Cobblemon Chest, every Pokemon given a fresh UUID. */
    private static Path copyChest(MinecraftServer server, Path fixture) throws IOException {
        Path source = fixture;
        // A folder that has no pokemon/ of its own but contains "Cobblemon Chest" is taken as the
        // parent of a Chest.
        if (Files.isDirectory(source) && !Files.isDirectory(source.resolve("pokemon"))
                && Files.isDirectory(source.resolve("Cobblemon Chest"))) {
            source = source.resolve("Cobblemon Chest");
        }
        Path copy = workDir(server, "chest").resolve("Cobblemon Chest");
        // The copy starts with empty memory and backups folders, so the test begins with nothing
        // in the Chest's memory or backups.
        Files.createDirectories(copy.resolve("pokemon"));
        Files.createDirectories(copy.resolve("memory"));
        Files.createDirectories(copy.resolve("backups"));
        List<Path> files = new ArrayList<>();
        if (Files.isRegularFile(source)) {
            files.add(source);
        } else if (Files.isDirectory(source.resolve("pokemon"))) {
            try (Stream<Path> list = Files.list(source.resolve("pokemon"))) {
                // Only .dat files, in name order, so the copies are made in the same order every
                // run.
                list.filter(p -> p.getFileName().toString().endsWith(".dat")).sorted().forEach(files::add);
            }
        } else {
            throw new IOException("not a Cobblemon Chest folder (no pokemon/ inside): " + fixture);
        }
        for (Path f : files) {
            CompoundTag mon = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            UUID fresh = UUID.randomUUID();
            // Every copy gets a fresh UUID and a file named after it, so the test never meets the
            // fixture's own Pokemon.
            mon.putUUID("UUID", fresh);
            NbtIo.writeCompressed(mon, copy.resolve("pokemon").resolve(fresh + ".dat"));
        }
        return copy;
    }

    /**
     * A scratch copy of a world's Cobblemon PC and party stores (or of a single PC
     * store file), every Pokemon given a fresh UUID.
     */
    private static Path copyWorld(MinecraftServer server, Path fixture) throws IOException {
        Path root = workDir(server, "mcsave");
        Path saves = root.resolve("saves");
        Path world;
        // A lone store file is placed in a made-up world under pokemon/pcstore and its first two
        // name characters; a name shorter than two characters goes under xx.
        if (Files.isRegularFile(fixture)) {
            String name = fixture.getFileName().toString();
            world = saves.resolve("store-" + name.replace(".dat", ""));
            Path dir = world.resolve("pokemon/pcstore").resolve(name.length() >= 2 ? name.substring(0, 2) : "xx");
            Files.createDirectories(dir);
            copyStoreFresh(fixture, dir.resolve(name));
        } else if (Files.isDirectory(fixture.resolve("pokemon/pcstore"))) {
            world = saves.resolve(fixture.getFileName().toString());
            Files.createDirectories(world);
            // level.dat is copied only when present.
            if (Files.isRegularFile(fixture.resolve("level.dat"))) {
                Files.copy(fixture.resolve("level.dat"), world.resolve("level.dat"));
            }
            // Only the PC and party stores are copied; a missing one is skipped.
            for (String sub : new String[]{"pokemon/pcstore", "pokemon/playerpartystore"}) {
                Path from = fixture.resolve(sub);
                if (!Files.isDirectory(from)) {
                    continue;
                }
                // Store files sit at <store>/<first two uuid chars>/<uuid>.dat.
                try (Stream<Path> files = Files.walk(from, 2)) {
                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().endsWith(".dat"))::iterator) {
                        // Each file keeps its path relative to its store, so the two-character
                        // folders are rebuilt as they were.
                        Path target = world.resolve(sub).resolve(from.relativize(f).toString());
                        Files.createDirectories(target.getParent());
                        copyStoreFresh(f, target);
                    }
                }
            }
        } else {
            throw new IOException("not a world with a Cobblemon PC (no pokemon/pcstore): " + fixture);
        }
        return world;
    }

    private static void copyStoreFresh(Path from, Path to) throws IOException {
        CompoundTag root = NbtIo.readCompressed(from, NbtAccounter.unlimitedHeap());
        // Root-level slots are the party's; each Box compound holds a PC box's slots.
        freshUuids(root);
        for (String key : root.getAllKeys()) {
            if (key.startsWith("Box") && root.get(key) instanceof CompoundTag box) {
                freshUuids(box);
            }
        }
        NbtIo.writeCompressed(root, to);
    }

    private static void freshUuids(CompoundTag box) {
        for (String key : box.getAllKeys()) {
            // Only non-empty slot compounds that already carry a UUID get a new one; everything
            // else is written back unchanged.
            if (key.startsWith("Slot") && box.get(key) instanceof CompoundTag mon && !mon.isEmpty() && mon.contains("UUID")) {
                mon.putUUID("UUID", UUID.randomUUID());
            }
        }
    }

    /** The player UUID the first PC store file is named for, or null. */
    private static UUID storeOwner(Path world) throws IOException {
        // Takes the first .dat file the walk yields; a name that is not a UUID gives null instead
        // of trying further files.
        try (Stream<Path> files = Files.walk(world.resolve("pokemon/pcstore"), 2)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = f.getFileName().toString();
                if (!name.endsWith(".dat")) {
                    continue;
                }
                try {
                    return UUID.fromString(name.substring(0, name.length() - 4));
                } catch (IllegalArgumentException notNamedForAPlayer) {
                    return null;
                }
            }
            return null;
        }
    }

    /** How many slots of the store hold {@code uuid}. */
    private static int copiesInStore(Path store, UUID uuid) throws IOException {
        CompoundTag root = ForeignStoreFiles.read(store);
        int n = 0;
        // Every box up to the store's box count with thirty slots each, so a Pokemon written twice
        // counts twice.
        for (int b = 0; b < MinecraftSaveTransfer.boxCount(root); b++) {
            if (root.contains("Box" + b)) {
                CompoundTag box = root.getCompound("Box" + b);
                for (int s = 0; s < 30; s++) {
                    if (box.contains("Slot" + s)
                            && uuid.equals(ForeignStoreFiles.uuidOf(box.getCompound("Slot" + s)))) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** The first occupied slot of the store, or null. */
    private static int[] anyInStore(Path store) throws IOException {
        CompoundTag root = ForeignStoreFiles.read(store);
        // Box order then slot order; a slot holding an empty compound counts as free.
        for (int b = 0; b < MinecraftSaveTransfer.boxCount(root); b++) {
            if (root.contains("Box" + b)) {
                CompoundTag box = root.getCompound("Box" + b);
                for (int s = 0; s < 30; s++) {
                    if (box.contains("Slot" + s) && !box.getCompound("Slot" + s).isEmpty()) {
                        return new int[]{b, s};
                    }
                }
            }
        }
        return null;
    }

    /** The last empty slot in the store other than {@code notBox}/{@code notSlot}, or
     *  null. Counts down from the end of the store. */
    private static int[] lastFreeStoreSlot(Path store, int notBox, int notSlot) throws IOException {
        CompoundTag root = ForeignStoreFiles.read(store);
        // Searches from the last box and slot backwards, skipping the excluded position, and only
        // looks in boxes present in the root.
        for (int b = MinecraftSaveTransfer.boxCount(root) - 1; b >= 0; b--) {
            if (root.contains("Box" + b)) {
                CompoundTag box = root.getCompound("Box" + b);
                for (int s = 29; s >= 0; s--) {
                    if ((b != notBox || s != notSlot) && !box.contains("Slot" + s)) {
                        return new int[]{b, s};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Write a copy of {@code like} with a fresh UUID into a free store slot, stamped
     * with {@code home} ({@code null} = unstamped). Returns where it landed, or null.
     */
    private static int[] plantStoreClone(Path store, CompoundTag like, String home, int notBox, int notSlot)
            throws IOException {
        // Any existing home stamp is removed before stampHome, so a null home leaves the clone
        // unstamped.
        CompoundTag clone = like.copy();
        clone.putUUID("UUID", UUID.randomUUID());
        if (clone.contains("PersistentData")) {
            clone.getCompound("PersistentData").remove("evdedex_home_world");
        }
        WorldIdentity.stampHome(clone, home);
        int[] spot = lastFreeStoreSlot(store, notBox, notSlot);
        // place reports where the clone really landed, which is what the caller uses.
        return spot == null ? null : ForeignStoreFiles.place(store, clone, spot[0], spot[1]);
    }

    /** Deposit a copy of {@code like} with a fresh UUID into the Chest at box 299,
     *  slot {@code slotInLastBox}, stamped with {@code home} ({@code null} = unstamped). */
    private static CobblemonChest.Stored plantChestClone(CompoundTag like, String home, int slotInLastBox) {
        // The Chest keys are stripped and a fresh UUID given, so the deposit writes the clone as a
        // new Chest file.
        CompoundTag clone = stripChest(like);
        UUID fresh = UUID.randomUUID();
        clone.putUUID("UUID", fresh);
        if (clone.contains("PersistentData")) {
            clone.getCompound("PersistentData").remove("evdedex_home_world");
        }
        // Any result other than SUCCESS leaves nothing planted and returns null.
        if (CobblemonChest.deposit(clone, "route-selftest", PokemonShelf.live(), 299, slotInLastBox, home)
                != CobblemonChest.Result.SUCCESS) {
            return null;
        }
        // The Chest is listed again to return the record for the new file, found by its UUID.
        for (CobblemonChest.Stored s : CobblemonChest.list()) {
            if (fresh.toString().equals(CobblemonChest.uuidOf(s.mon()))) {
                return s;
            }
        }
        return null;
    }

    /** Every Pokemon file of the Chest, by file name, as read NBT. */
    private static Map<String, CompoundTag> chestSnapshot() throws IOException {
        // Keyed by file name, so the map comparison catches files added, removed or changed.
        Map<String, CompoundTag> out = new HashMap<>();
        Path dir = CobblemonChest.pokemonDir();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files
                    .filter(p -> p.getFileName().toString().endsWith(".dat"))::iterator) {
                out.put(f.getFileName().toString(), ForeignStoreFiles.read(f));
            }
        }
        return out;
    }

    private static boolean backupNamed(String uuid, String why) throws IOException {
        return !backupsNamed(uuid, why).isEmpty();
    }

    /** The last (by name) backup file for this Pokemon with the given reason, or "". */
    private static String backupsNamed(String uuid, String why) throws IOException {
        Path dir = CobblemonChest.backupDir();
        if (!Files.isDirectory(dir)) {
            return "";
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Backup names start with the UUID and the reason, such as "<uuid>.withdrawn."; the
            // last one in name order is returned.
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith(uuid + why))
                    .sorted()
                    .reduce((a, b) -> b)
                    .orElse("");
        }
    }

    /** Modification time of the test player's PC file at
     *  pcstore/&lt;first two uuid chars&gt;/&lt;uuid&gt;.dat or .json, or -1. */
    private static long pcFileTime(Run r) {
        try {
            String u = r.player.getUUID().toString();
            // The PC file lives under the world's pokemon/pcstore, in a folder named by the first
            // two characters of the player UUID.
            Path dir = r.server.getWorldPath(LevelResource.ROOT).resolve("pokemon").resolve("pcstore")
                    .resolve(u.substring(0, 2));
            for (String ext : new String[]{".dat", ".json"}) {
                Path f = dir.resolve(u + ext);
                if (Files.isRegularFile(f)) {
                    return Files.getLastModifiedTime(f).toMillis();
                }
            }
            // No file with either extension, or any error reading it, gives -1.
            return -1L;
        } catch (Throwable t) {
            return -1L;
        }
    }

    /**
     * Whether the PC file was rewritten since {@code before}, judged by its
     * modification time. Reports unknown when no file is found.
     */
    private static String savedNote(Run r, long before) {
        long after = pcFileTime(r);
        if (after < 0) {
            return " | (no PC file found - not file storage?)";
        }
        // Only a strictly later time counts as rewritten; a file written within the same
        // millisecond shows as not rewritten.
        return after > before ? " | PC saved to disk" : " | PC file NOT rewritten";
    }

    // ---- Pokemon inventory / selection, shared by both runs ----

    /** Why this server cannot hold the Pokemon, or null if it can. */
    private static String chestBlocker(CobblemonChest.Stored stored) {
        try {
            // A failed lookup or a throwing check counts as no blocker.
            return PokemonShelf.hardBlocker(
                    stored.mon(), species(stored.speciesId()));
        } catch (Throwable registryUnavailable) {
            return null;
        }
    }

    /** The species for a raw id, with or without namespace, also tried without underscores. */
    private static Species species(String speciesId) {
        // The namespace is dropped and the id lower-cased, and underscores are removed for a
        // second try: cobblemon:Mr_Mime tries mr_mime, then mrmime.
        String bare = speciesId.contains(":")
                ? speciesId.substring(speciesId.indexOf(':') + 1)
                : speciesId;
        Species s = PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT));
        return s != null ? s : PokemonSpecies.getByName(bare.toLowerCase(Locale.ROOT).replace("_", ""));
    }

    /** "PC box/slot", "party", or null - where the test player holds this Pokemon. */
    private static String whereOwned(Run r, UUID uuid) {
        // The PC is searched first, then the party, so a Pokemon is reported in only one place.
        int[] pc = whereInPc(r.pc(), uuid);
        if (pc != null) {
            return "PC " + pc[0] + "/" + pc[1];
        }
        for (Pokemon p : Cobblemon.INSTANCE.getStorage().getParty(r.player)) {
            if (p != null && uuid.equals(p.getUuid())) {
                return "party";
            }
        }
        return null;
    }

    private static int[] whereInPc(PCStore pc, UUID uuid) {
        // Thirty slots per box, for every box the PC has.
        for (int b = 0; b < pc.getBoxes().size(); b++) {
            for (int s = 0; s < 30; s++) {
                Pokemon p = pc.get(new PCPosition(b, s));
                if (p != null && uuid.equals(p.getUuid())) {
                    return new int[]{b, s};
                }
            }
        }
        return null;
    }

    /** The first empty PC slot in box order, optionally skipping one position. */
    private static int[] firstFree(PCStore pc, int[] except) {
        // Box order then slot order; the first empty slot that is not the excluded position wins.
        for (int b = 0; b < pc.getBoxes().size(); b++) {
            for (int s = 0; s < 30; s++) {
                if (except == null || except[0] != b || except[1] != s) {
                    if (pc.get(new PCPosition(b, s)) == null) {
                        return new int[]{b, s};
                    }
                }
            }
        }
        return null;
    }

    private static int pcCount(PCStore pc) {
        int n = 0;
        // Counts the non-null entries as the PC's iteration yields them.
        for (Pokemon p : pc) {
            if (p != null) {
                n++;
            }
        }
        return n;
    }

    /** How identity-carrying a Pokemon is, for picking a representative one - ROM
     *  origin, form, aspects, a species outside the national dex range, shininess,
     *  held item. */
    private static int interest(CompoundTag t) {
        // Scores add up: ROM origin 4, a named form 4, forced aspects 3, a species outside the dex
        // range 3, shiny 1 and a held item 1; e.g. a shiny with a held item scores 2.
        int score = 0;
        if (t.getCompound("PersistentData").contains("evdedex_rom_origin")) {
            score += 4;
        }
        String form = t.getString("FormId");
        if (!form.isBlank() && !form.equalsIgnoreCase("normal")) {
            score += 4;
        }
        if (t.contains("ForcedAspects") && !t.getList("ForcedAspects", 8).isEmpty()) {
            score += 3;
        }
        // A species lookup that throws just adds nothing.
        try {
            Species s = species(t.getString("Species"));
            if (s != null && (s.getNationalPokedexNumber() <= 0 || s.getNationalPokedexNumber() > 1025)) {
                score += 3;
            }
        } catch (Throwable e) {
        }
        if (t.getBoolean("Shiny")) {
            score++;
        }
        if (t.contains("HeldItem")) {
            score++;
        }
        return score;
    }

    /** Does this Pokemon match the requested pick (species substring, "box/slot",
     *  or no pick at all)? */
    private static boolean matches(String pick, int box, int slot, CompoundTag t) {
        if (pick == null || pick.isBlank()) {
            return true;
        }
        String p = pick.trim().toLowerCase(Locale.ROOT);
        // A pick like 3/12 must equal the box and slot exactly; any other pick is matched as a
        // substring of the lower-cased species, so char matches charmeleon.
        if (p.matches("\\d+/\\d+")) {
            return p.equals(box + "/" + slot);
        }
        return t.getString("Species").toLowerCase(Locale.ROOT).contains(p);
    }

    private static CobblemonChest.Stored choose(List<CobblemonChest.Stored> list, String pick, boolean byInterest) {
        CobblemonChest.Stored best = null;
        int bestScore = -1;
        for (CobblemonChest.Stored s : list) {
            CompoundTag t = s.mon();
            if (t == null || !matches(pick, s.box(), s.slot(), t)) {
                continue;
            }
            int score = byInterest ? interest(t) : 0;
            // Only a strictly higher score replaces the best, so on a tie the earlier entry stays;
            // without byInterest the first match wins.
            if (score > bestScore) {
                best = s;
                bestScore = score;
            }
        }
        return best;
    }

    private static MinecraftSaveScan.ForeignPokemon chooseForeign(
            List<MinecraftSaveScan.ForeignPokemon> list, String pick) {
        MinecraftSaveScan.ForeignPokemon best = null;
        int bestScore = -1;
        for (MinecraftSaveScan.ForeignPokemon p : list) {
            if (!matches(pick, p.boxNumber(), p.slotNumber(), p.tag())) {
                continue;
            }
            int score = interest(p.tag());
            // Ties go to the lower box, then the lower slot, so the choice does not depend on list
            // order.
            if (score > bestScore || score == bestScore
                    && best != null && (p.boxNumber() < best.boxNumber()
                    || p.boxNumber() == best.boxNumber() && p.slotNumber() < best.slotNumber())) {
                best = p;
                bestScore = score;
            }
        }
        return best;
    }

    /** A short, identity-revealing description for the transcript, e.g.
     *  "charmeleon [fire_breather] shiny {home X}". */
    static String describe(CompoundTag t) {
        if (t == null) {
            return "?";
        }
        String species = t.getString("Species");
        // The namespace is dropped from the species for display.
        if (species.contains(":")) {
            species = species.substring(species.indexOf(':') + 1);
        }
        StringBuilder s = new StringBuilder(species.isEmpty() ? "?" : species);
        String form = t.getString("FormId");
        if (!form.isBlank() && !form.equalsIgnoreCase("normal")) {
            s.append("-").append(form);
        }
        if (t.contains("ForcedAspects")) {
            ListTag aspects = t.getList("ForcedAspects", 8);
            if (!aspects.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (int i = 0; i < aspects.size(); i++) {
                    names.add(aspects.getString(i));
                }
                s.append(" ").append(names);
            }
        }
        if (t.getBoolean("Shiny")) {
            s.append(" shiny");
        }
        // An absent PersistentData or origin reads as empty, so no origin text is added.
        CompoundTag origin = t.getCompound("PersistentData").getCompound("evdedex_rom_origin");
        if (!origin.isEmpty()) {
            s.append(" (ROM origin ").append(origin.getString("sourceGame")).append(")");
        }
        String home = WorldIdentity.homeOf(t);
        if (home != null) {
            s.append(" {home ").append(home).append("}");
        }
        return s.toString();
    }

    private static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        String one = s.replace('\n', ' ');
        // Newlines become spaces, and over-long text keeps max minus three characters plus an
        // ellipsis: with max 40, a 50-character string becomes 37 characters and "...".
        return one.length() <= max ? one : one.substring(0, max - 3) + "...";
    }
}
