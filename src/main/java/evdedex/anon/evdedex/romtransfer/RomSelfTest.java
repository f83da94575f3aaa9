/*
 * Drives the ROM-save transfer and return routes end to end as one fixed fake player, working only
 * on copies, and writes a text report. run goes through roundTrip, which picks the first
 * transferable box record and brings it into the player's PC. It checks that the record left the
 * save, returns it into its original slot, brings it in again to compare NBT with the first
 * arrival, and returns it once more. runUpward goes through upward, which brings a record in from
 * one game and returns it into the first empty box slot of another game's save, where only the
 * CARRIED fields must survive. Each step appends one line ending in OK or FAIL, and report turns
 * these lines into the verdict.
 */
package evdedex.anon.evdedex.romtransfer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * The ROM save routes driven end to end as a fake player, on copies under
 * {@code rom-selftest/} in the server directory: the real transfer into the PC, the real
 * return into the save, and what each step changed. The given files are only read.
 * Report lines end in OK or FAIL; the first line is the verdict.
 */
public final class RomSelfTest {

    /** What an upward carry must keep; everything else it may change, and is only listed. */
    private static final Set<String> CARRIED = Set.of("species", "PID", "OT", "IVs", "level", "nature", "shiny");

    private RomSelfTest() {}

    /**
     * Into the PC and back into the same slot of a copy of {@code save}, twice: the second
     * arrival's NBT must match the first. {@code rom} may be null.
     */
    public static Path run(MinecraftServer server, RomPokemonRecord.SourceGame game, Path save, Path rom)
            throws Exception {
        // Each run gets its own timestamped folder, so every write lands on the copy and never on
        // the given save.
        Path work = workDir(server, "rom");
        Path copy = work.resolve(save.getFileName());
        Files.copy(save, copy);
        // An expansion save without a ROM reads the one beside the original, not beside the copy.
        if (rom == null && game.family == RomPokemonRecord.Family.GBA_EXPANSION) {
            rom = ExpansionBridge.siblingRom(save);
        }
        List<String> out = new ArrayList<>();
        // Anything the route throws becomes a FAIL line, so the report is still written and
        // counted.
        try {
            roundTrip(server, fake(server), game, copy, rom, out);
        } catch (Throwable t) {
            out.add("FAIL: the test itself threw " + t);
        }
        // This line ends in neither OK nor FAIL, so report does not count it as a check.
        out.add("(the save copy the test worked on: " + copy + ")");
        return report(work, "ROM self-test " + game + " on " + save.getFileName(), out);
    }

    /**
     * Into the PC from a copy of {@code save}, then up into the first free box slot of a copy
     * of {@code targetSave}, through the return service's upward path.
     */
    public static Path runUpward(MinecraftServer server, RomPokemonRecord.SourceGame game, Path save,
            RomPokemonRecord.SourceGame target, Path targetSave) throws Exception {
        Path work = workDir(server, "up");
        // Source and target copies go in separate subfolders, so two saves with the same file name
        // don't collide.
        Path from = Files.createDirectories(work.resolve("source")).resolve(save.getFileName());
        Path to = Files.createDirectories(work.resolve("target")).resolve(targetSave.getFileName());
        Files.copy(save, from);
        Files.copy(targetSave, to);
        List<String> out = new ArrayList<>();
        try {
            upward(server, fake(server), game, from, target, to, out);
        } catch (Throwable t) {
            out.add("FAIL: the test itself threw " + t);
        }
        out.add("(the copies the test worked on: " + from + " and " + to + ")");
        return report(work, "Upward self-test " + game + " -> " + target + " on " + save.getFileName()
                + " -> " + targetSave.getFileName(), out);
    }

    private static void roundTrip(MinecraftServer server, ServerPlayer fake, RomPokemonRecord.SourceGame game,
            Path copy, Path rom, List<String> out) throws Exception {
        // This first read is the baseline that the later reads are counted against.
        List<RomPokemonRecord> records = read(copy, game, rom);
        out.add("read: " + records.size() + " Pokemon in the boxes of " + copy.getFileName());
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(fake);
        RomPokemonRecord picked = null;
        RomTransferService.Incoming first = null;
        int duplicates = 0;
        // Each record is only previewed here; the first one that yields a Pokemon is picked.
        // Duplicate refusals are counted so that a save already emptied by earlier runs of this
        // same fake player is reported without a FAIL.
        for (RomPokemonRecord r : records) {
            RomTransferService.Incoming in = RomTransferService.prepareIncoming(r, copy, rom, fake);
            if (in.pokemon() != null) {
                picked = r;
                first = in;
                break;
            }
            if (in.result() == RomTransferService.Result.DUPLICATE) duplicates++;
        }
        if (picked == null) {
            // The duplicate note has no OK or FAIL ending, so if nothing else is written, the
            // verdict is "nothing tested".
            out.add(duplicates == 0 ? "FAIL: no transferable Pokemon in the save"
                    : "(every transferable Pokemon was already brought in by an earlier run - "
                    + duplicates + " refused as duplicates, correctly)");
            return;
        }
        // Paths that differ between two conversions of the same record are the converter's own
        // re-rolls, not the route's.
        Pokemon twin = RomTransferService.prepareIncoming(picked, copy, rom, fake).pokemon();
        List<String> unstable = twin == null ? new ArrayList<>()
                : RouteSelfTest.diff(nbt(server, first.pokemon()), nbt(server, twin));

        PCPosition dest = firstFree(pc);
        if (dest == null) {
            out.add("FAIL: the test player's PC is full");
            return;
        }
        // transfer changes both the PC slot and the save copy, so the lines below check both
        // sides.
        RomTransferService.Result in = RomTransferService.transfer(picked, copy, rom, fake, dest);
        Pokemon arrived = pc.get(dest);
        CompoundTag arrivedNbt = arrived == null ? null : nbt(server, arrived);
        List<RomPokemonRecord> after = read(copy, game, rom);
        // The record must be gone and the count must drop by exactly one; for example, 12 before
        // means 11 after. A write that also removed some other record fails the count.
        boolean gone = find(after, picked) == null && after.size() == records.size() - 1;
        out.add("transfer in: " + in + " | PC " + dest.getBox() + "/" + dest.getSlot() + " = "
                + (arrived == null ? "EMPTY" : RouteSelfTest.describe(arrivedNbt))
                + " | save box " + picked.boxNumber + " slot " + picked.slotNumber
                + (gone ? " emptied" : " STILL HOLDS IT") + ", " + after.size() + " left (was " + records.size() + ")"
                + (in == RomTransferService.Result.SUCCESS && arrived != null && gone ? "  OK" : "  FAIL"));
        if (arrived == null) return;
        // A non-null format means the copy is a loose record file rather than a save, so there is
        // nowhere to return it to.
        if (SwitchLooseFileReader.formatFor(copy) != null) {
            out.add("send back: a loose record file has no save to go back into - not tried (expected)");
            return;
        }
        if (!game.supportsReturnToRom()) {
            out.add("send back: " + game + " is one-way - not tried (expected); it stays in the test player's PC");
            return;
        }

        // sendBack returns the record now in the slot only when the return succeeded and the PC
        // slot emptied; otherwise the second trip is skipped.
        RomPokemonRecord landed = sendBack(fake, pc, dest, picked, copy, rom, game, records.size(), out, "send back");
        if (landed == null) return;
        // Brought in again, it must be the same Pokemon as the first time.
        PCPosition again = firstFree(pc);
        RomTransferService.Result in2 = RomTransferService.transfer(landed, copy, rom, fake, again);
        Pokemon second = pc.get(again);
        // The second arrival is compared with arrivedNbt, which was captured before the first send
        // back.
        List<String> trip = second == null ? new ArrayList<>() : RouteSelfTest.diff(arrivedNbt, nbt(server, second));
        // Paths that vary between two conversions anyway are removed, so the converter's re-rolls
        // don't fail the round trip.
        trip.removeAll(unstable);
        out.add("transfer in again: " + in2 + " | NBT "
                + (second == null ? "-" : trip.isEmpty() ? "identical to the first arrival" : "differs from the first arrival in "
                + String.join(", ", trip))
                + (unstable.isEmpty() ? "" : " | differs between two conversions anyway: " + String.join(", ", unstable))
                + (in2 == RomTransferService.Result.SUCCESS && second != null && trip.isEmpty() ? "  OK" : "  FAIL"));
        if (second != null) {
            // The reference here is landed, the record as the first return wrote it, not the
            // originally picked one.
            sendBack(fake, pc, again, landed, copy, rom, game, records.size(), out, "send back again");
        }
    }

    /** Returns the Pokemon at {@code pos} into {@code picked}'s slot and reports how it landed. */
    private static RomPokemonRecord sendBack(ServerPlayer fake, PCStore pc, PCPosition pos, RomPokemonRecord picked,
            Path copy, Path rom, RomPokemonRecord.SourceGame game, int count, List<String> out, String label) {
        // The save copy is passed in both save positions, and the target slot is the picked
        // record's own box and slot.
        RomReturnService.Result back = RomReturnService.returnToRom(fake, pos.getBox(), pos.getSlot(),
                picked.boxNumber, picked.slotNumber, copy, rom, copy, game);
        boolean left = pc.get(pos) == null;
        List<RomPokemonRecord> home = read(copy, game, rom);
        // Falls back to finding the record by identity when the writer put it somewhere other than
        // the requested slot.
        RomPokemonRecord landed = landed(home, picked, picked.boxNumber, picked.slotNumber);
        // Passing false compares the raw species index and all the same-game fields.
        List<String> changed = changed(picked, landed, false);
        out.add(label + ": " + back + " | PC slot " + (left ? "emptied" : "STILL HOLDS IT")
                + " | save box " + picked.boxNumber + " slot " + picked.slotNumber + " "
                + (landed == null ? "EMPTY"
                : Arrays.equals(picked.rawRecord, landed.rawRecord) ? "byte-identical to the original"
                : changed.isEmpty() ? "same in every compared field (raw bytes differ)"
                : "CHANGED " + String.join(", ", changed))
                + ", " + home.size() + " in the save (was " + count + ")"
                + (back == RomReturnService.Result.SUCCESS && left && landed != null && changed.isEmpty()
                && home.size() == count ? "  OK" : "  FAIL"));
        // A null result stops roundTrip; a successful return whose slot now reads empty also
        // yields null.
        return back == RomReturnService.Result.SUCCESS && left ? landed : null;
    }

    private static void upward(MinecraftServer server, ServerPlayer fake, RomPokemonRecord.SourceGame game, Path from,
            RomPokemonRecord.SourceGame target, Path to, List<String> out) {
        // Both saves in the upward route are read without a ROM.
        List<RomPokemonRecord> records = read(from, game, null);
        List<RomPokemonRecord> targets = read(to, target, null);
        out.add("read: " + records.size() + " Pokemon in the boxes of " + from.getFileName() + ", "
                + targets.size() + " in " + to.getFileName());
        // The first Pokemon that would both come in and go up; both previews write nothing.
        RomPokemonRecord picked = null;
        String refusal = null;
        // A candidate must both convert, which gives it an archived origin tag, and pass
        // UpwardReturn.prepare for the target. The first refusal met is kept for the failure
        // message.
        for (RomPokemonRecord r : records) {
            RomTransferService.Incoming in = RomTransferService.prepareIncoming(r, from, null, fake);
            CompoundTag archived = in.pokemon() == null ? null : RomOriginData.read(in.pokemon());
            String why = archived == null ? in.refusal()
                    : UpwardReturn.prepare(archived, game, target, to, in.pokemon()).refusal();
            if (archived != null && why == null) {
                picked = r;
                break;
            }
            if (refusal == null) refusal = why;
        }
        if (picked == null) {
            out.add("FAIL: no Pokemon in " + from.getFileName() + " can be carried to " + target
                    + (refusal == null ? "" : " (first refusal: " + refusal + ")"));
            return;
        }
        // One free slot in the target save and one free slot in the player's PC are both needed
        // before anything is written.
        int[] slot = firstEmpty(targets);
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(fake);
        PCPosition dest = firstFree(pc);
        if (slot == null || dest == null) {
            out.add("FAIL: " + (slot == null ? "the target save has no free box slot" : "the test player's PC is full"));
            return;
        }
        RomTransferService.Result in = RomTransferService.transfer(picked, from, null, fake, dest);
        Pokemon arrived = pc.get(dest);
        List<RomPokemonRecord> after = read(from, game, null);
        boolean gone = find(after, picked) == null && after.size() == records.size() - 1;
        out.add("transfer in: " + in + " | PC " + dest.getBox() + "/" + dest.getSlot() + " = "
                + (arrived == null ? "EMPTY" : RouteSelfTest.describe(nbt(server, arrived)))
                + " | source box " + picked.boxNumber + " slot " + picked.slotNumber
                + (gone ? " emptied" : " STILL HOLDS IT")
                + (in == RomTransferService.Result.SUCCESS && arrived != null && gone ? "  OK" : "  FAIL"));
        if (arrived == null) return;

        RomReturnService.Result up = RomReturnService.returnToRom(fake, dest.getBox(), dest.getSlot(),
                slot[0], slot[1], to, null, to, target);
        boolean left = pc.get(dest) == null;
        List<RomPokemonRecord> now = read(to, target, null);
        RomPokemonRecord landed = landed(now, null, slot[0], slot[1]);
        // Passing true compares species by Cobblemon id, because raw indices differ between games,
        // and leaves out the per-generation fields.
        List<String> changed = changed(picked, landed, true);
        // The differences are split in two. broken keeps those in CARRIED, which fail the step;
        // changed keeps the rest, which are only listed. If IVs and nickname both differ, IVs
        // counts as broken and nickname is shown as carried with a new value.
        List<String> broken = new ArrayList<>(changed);
        broken.retainAll(CARRIED);
        changed.removeAll(CARRIED);
        // The OK also requires the target's count to grow by exactly one.
        out.add("send up: " + up + " | PC slot " + (left ? "emptied" : "STILL HOLDS IT")
                + " | " + target + " box " + slot[0] + " slot " + slot[1] + " "
                + (landed == null ? "EMPTY" : broken.isEmpty() ? "holds it, species PID OT IVs level nature shiny kept"
                : "CHANGED " + String.join(", ", broken))
                + (landed == null || changed.isEmpty() ? "" : " (carried with new " + String.join(", ", changed) + ")")
                + ", " + now.size() + " in the target (was " + targets.size() + ")"
                + (up == RomReturnService.Result.SUCCESS && left && landed != null && broken.isEmpty()
                && now.size() == targets.size() + 1 ? "  OK" : "  FAIL"));
    }

    // ---- Saves ----

    /** Every box record of the save, as the transfer menu reads it. */
    private static List<RomPokemonRecord> read(Path save, RomPokemonRecord.SourceGame game, Path rom) {
        // Flattens the per-box lists from readBoxes into one list in box order.
        List<RomPokemonRecord> all = new ArrayList<>();
        for (List<RomPokemonRecord> box : RomTransferMenu.readBoxes(save, game, rom)) {
            all.addAll(box);
        }
        return all;
    }

    /** The record still in the save that is {@code r}, unchanged, or null. */
    private static RomPokemonRecord find(List<RomPokemonRecord> records, RomPokemonRecord r) {
        for (RomPokemonRecord x : records) {
            // Matches by identity fields rather than by position, so a record moved to another
            // slot still counts as present; level and EXP are not part of the match.
            if (x.pid == r.pid && x.otid == r.otid && x.rawSpeciesIndex == r.rawSpeciesIndex
                    && Objects.equals(x.nickname, r.nickname) && Objects.equals(x.otName, r.otName)
                    && Arrays.equals(x.ivs, r.ivs) && Arrays.equals(x.moveIndices, r.moveIndices)) {
                return x;
            }
        }
        return null;
    }

    /** What is at box/slot now; failing that (a writer that appends), the record that is {@code like}. */
    private static RomPokemonRecord landed(List<RomPokemonRecord> records, RomPokemonRecord like, int box, int slot) {
        // The position match wins over the identity match.
        for (RomPokemonRecord x : records) {
            if (x.boxNumber == box && x.slotNumber == slot) return x;
        }
        // With no like record, as in the upward route and firstEmpty, there is no identity
        // fallback.
        return like == null ? null : find(records, like);
    }

    /** The first 1-based box/slot no record occupies. */
    private static int[] firstEmpty(List<RomPokemonRecord> records) {
        // Scans from box 1 slot 1 to box 32 slot 30 and returns null when all 960 positions are
        // taken. For example, records at 1/1 and 1/2 give {1, 3}.
        for (int box = 1; box <= 32; box++) {
            for (int slot = 1; slot <= 30; slot++) {
                if (landed(records, null, box, slot) == null) return new int[] {box, slot};
            }
        }
        return null;
    }

    /** The names of the fields that differ; {@code upward} compares species by Cobblemon id. */
    private static List<String> changed(RomPokemonRecord a, RomPokemonRecord b, boolean upward) {
        List<String> out = new ArrayList<>();
        // A missing record gives no differences; the callers test for null separately.
        if (b == null) return out;
        Map<String, Object> x = fields(a, upward);
        Map<String, Object> y = fields(b, upward);
        // Only a's keys are walked; both maps come from fields with the same flag, so they share
        // the same keys.
        for (String k : x.keySet()) {
            if (!Objects.equals(x.get(k), y.get(k))) out.add(k);
        }
        return out;
    }

    private static Map<String, Object> fields(RomPokemonRecord r, boolean upward) {
        // Insertion order fixes the order in which changed field names are reported.
        Map<String, Object> f = new LinkedHashMap<>();
        // Within one game the raw index is compared; across games it is the resolved Cobblemon id.
        f.put("species", upward ? speciesOf(r) : (Object) r.rawSpeciesIndex);
        f.put("PID", r.pid);
        // Name and id are joined, so a change in either shows up as an OT change.
        f.put("OT", r.otName + " " + r.otid);
        f.put("IVs", Arrays.toString(r.ivs));
        f.put("level", r.level);
        f.put("nature", r.nature);
        f.put("shiny", r.shiny);
        f.put("nickname", r.nickname);
        f.put("moves", Arrays.toString(r.moveIndices));
        f.put("EVs", Arrays.toString(r.evs));
        // Item, ball, ability and met data are numbered per generation; compared in the same game only.
        if (!upward) {
            f.put("EXP", r.experience);
            f.put("held item", r.heldItemIndex);
            f.put("ball", r.ballIndex);
            f.put("ability", r.abilityIndexOrId);
            f.put("friendship", r.friendship);
            f.put("met", r.metLocationRaw + "/" + r.levelMet + "/" + r.gameOfOriginRaw);
            f.put("ribbons", r.ribbonsRaw);
        }
        return f;
    }

    private static String speciesOf(RomPokemonRecord r) {
        // An unresolved species or a runtime failure becomes "?", so two unresolved species
        // compare as equal.
        try {
            Species s = RomSpeciesResolver.resolve(r, null);
            return s == null ? "?" : s.showdownId();
        } catch (RuntimeException e) {
            return "?";
        }
    }

    // ---- The player, the PC and the report ----

    /** The same fake player every run, so the ledger and its PC carry over between runs. */
    private static ServerPlayer fake(MinecraftServer server) {
        // nameUUIDFromBytes derives the same UUID from the same string every time, which gives the
        // same player on every run.
        return FakePlayerFactory.get(server.overworld(), new GameProfile(
                UUID.nameUUIDFromBytes("rom-selftest".getBytes(StandardCharsets.UTF_8)), "[RomSelfTest]"));
    }

    private static PCPosition firstFree(PCStore pc) {
        // PC boxes and slots are 0-based, unlike the save's 1-based numbers, and 30 slots are
        // scanned per box.
        for (int b = 0; b < pc.getBoxes().size(); b++) {
            for (int s = 0; s < 30; s++) {
                PCPosition p = new PCPosition(b, s);
                if (pc.get(p) == null) return p;
            }
        }
        return null;
    }

    private static CompoundTag nbt(MinecraftServer server, Pokemon p) {
        // Serialized with the server's registry access into a fresh tag.
        return p.saveToNBT(server.registryAccess(), new CompoundTag());
    }

    /** A fresh, timestamped folder under {@code rom-selftest/} in the server directory. */
    private static Path workDir(MinecraftServer server, String kind) throws Exception {
        return Files.createDirectories(server.getServerDirectory().resolve("rom-selftest")
                .resolve(kind + "-" + System.currentTimeMillis()));
    }

    /** {@code report.txt} in the work folder: the verdict, then every line. */
    private static Path report(Path work, String title, List<String> lines) throws Exception {
        // A line counts as a check when it ends in "  OK" or "  FAIL" (two spaces), or starts with
        // "FAIL". For example, one OK line, one FAIL line and one untagged note give "FAIL (1 of 2
        // checks failed)".
        int checks = 0;
        int failed = 0;
        for (String l : lines) {
            if (l.endsWith("  OK")) checks++;
            if (l.endsWith("  FAIL") || l.startsWith("FAIL")) {
                checks++;
                failed++;
            }
        }
        List<String> all = new ArrayList<>();
        // With no checks at all, the verdict is "nothing tested" rather than PASS.
        all.add(title + ": " + (failed > 0 ? "FAIL (" + failed + " of " + checks + " checks failed)"
                : checks == 0 ? "nothing tested" : "PASS (" + checks + " checks)"));
        all.addAll(lines);
        Path file = work.resolve("report.txt");
        // Creates report.txt, or replaces the contents of an existing one.
        Files.write(file, all, StandardCharsets.UTF_8);
        return file;
    }
}
