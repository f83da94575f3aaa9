/*
 * Tests a take, then edits made to the world's saved PC file, then a return, by driving the
 * program through console lines sent to Host.run. take pulls Pokemon from save files into PC box 0
 * in order. editPc rewrites that box's NBT between runs. return writes a new copy of the target
 * save, which the game's own reader then checks field by field. All runs share one world folder
 * under the temp directory, so the PC carries over from run to run. The last test calls
 * PokemonToRomConverter directly for move id bounds and its one-shot refusal message.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;
import saves.DsSaves;
import saves.GbaSaves;
import saves.SwitchSaves;

/**
 * take, a change to the Pokemon while it sits in the PC (its saved PC file edited between launcher runs), then
 * return: what each target game keeps of the change, what it refuses, and the moves take gives a Pokemon without any.
 */
class ReturnChangesJobsTest {
    /**
     * JVM option passed to each run so the printed output, which contains "é" in "Pokémon",
     * decodes the same in the test.
     */
    private static final List<String> UTF8_OUT = List.of("-Dstdout.encoding=UTF-8");

    @TempDir
    Path dir;

    private Path save(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes);
    }

    /**
     * Each call runs the given console lines against the world folder under the temp directory.
     * The tests depend on the PC written by one call being read by the next.
     */
    private String run(String... lines) throws Exception {
        return Host.run(dir.resolve("world"), UTF8_OUT, lines);
    }

    /**
     * Paths are quoted so a temp directory with spaces stays one argument of the command.
     */
    private static String q(Path p) {
        return "\"" + p + "\"";
    }

    private static void assertHas(String out, String... parts) {
        // On failure, the message shows the missing part followed by the whole output.
        for (String part : parts) assertTrue(out.contains(part), part + "\n---\n" + out);
    }

    private static GbaSaves.Mon bulbasaur(long pid, long exp) {
        return new GbaSaves.Mon(1, pid, 0x0001_2345L, "BULBA", exp);
    }

    /** The player's saved PC file in the world folder. */
    private Path pcFile() throws Exception {
        // The walk stream is closed by try-with-resources. orElseThrow fails the test if no take
        // has written a .dat file yet.
        try (Stream<Path> files = Files.walk(dir.resolve("world/pokemon/pcstore"))) {
            return files.filter(p -> p.toString().endsWith(".dat")).findFirst().orElseThrow();
        }
    }

    /** Edits PC box 1 in the saved PC file, as an editor would between two runs. */
    private void editPc(Consumer<CompoundTag> edit) throws Exception {
        // The PC file is gzip-compressed NBT. The edit changes Box0 through the compound returned
        // by getCompound, and the whole store is then written back over the file.
        CompoundTag store = NbtIo.readCompressed(pcFile(), NbtAccounter.unlimitedHeap());
        edit.accept(store.getCompound("Box0"));
        NbtIo.writeCompressed(store, pcFile());
    }

    private static void moves(CompoundTag mon, String... names) {
        // The move list is replaced wholesale, so moves the Pokemon had before are dropped; each
        // entry gets 5 PP.
        ListTag list = new ListTag();
        for (String n : names) {
            CompoundTag m = new CompoundTag();
            m.putString("MoveName", n);
            m.putInt("MovePP", 5);
            list.add(m);
        }
        mon.put("MoveSet", list);
    }

    /** Evolved and trained to level 20, renamed, taught moves, minted Adamant, given EVs, an Attack IV and an Oran Berry. */
    private static void grow(CompoundTag mon, String species, String nickname, boolean item, String... moveNames) {
        mon.putString("Species", "cobblemon:" + species);
        mon.putInt("Level", 20);
        // The readers return this experience, 5460, and level 20 unchanged for every target.
        mon.putInt("Experience", 5460); // medium slow, level 20
        mon.putString("Nickname", nickname);
        moves(mon, moveNames);
        // These puts go into the EVs and IVs compounds already in the record. Set HP 100 and Speed
        // 50 read back as [100, 0, 0, 50, 0, 0], with Speed fourth.
        mon.getCompound("EVs").putInt("HP", 100);
        mon.getCompound("EVs").putInt("SPEED", 50);
        mon.getCompound("IVs").putInt("ATTACK", 20);
        mon.putString("MintedNature", "cobblemon:adamant");
        if (item) {
            CompoundTag held = new CompoundTag();
            held.putString("id", "cobblemon:oran_berry");
            held.putInt("count", 1);
            mon.put("HeldItem", held);
        }
    }

    private static List<Object> fields(RomPokemonRecord r) {
        // ivs[1] is Attack, which grow sets to 20; the nickname, OT name and nature show what each
        // writer keeps from the origin record.
        return List.of(r.rawSpeciesIndex, r.experience, r.heldItemIndex, List.of(r.moveIndices[0], r.moveIndices[1],
                r.moveIndices[2], r.moveIndices[3]), Arrays.toString(r.evs), r.ivs[1], r.nickname, r.otName, r.nature);
    }

    @Test
    void aPokemonChangedInThePcGoesBackAsEachGameHoldsIt() throws Exception {
        // One save per game family, each holding a single record. Take fills PC slots 0 to 5 in
        // this order, which the return commands then address as box 0 and slots 0 to 5.
        Path fr = save("fr.sav", GbaSaves.vanilla().box(1, 1, GbaSaves.pk3(bulbasaur(0x12345678L, 135), false)).bytes());
        Path rr = save("rr.sav", GbaSaves.radicalRed().pc(4, GbaSaves.cfruBox(bulbasaur(0x12345678L, 135))).bytes());
        Path pt = save("pt.sav", DsSaves.gen4(false, DsSaves.pk45(false, 387, 0x12345678L, 135, 65, "TURTWIG", 33, 45)));
        Path x = save("x.sav", DsSaves.gen6(false, DsSaves.pk67(650, 0xCAFEBABEL, 0x0BADF00DL, 135, 65, "Chespin", 33, 45)));
        Path sw = save("sw.sav", SwitchSaves.save(SourceGame.SWORD, SwitchSaves.mon(SwitchPokeCrypto.Format.PK8, 44, 810, 65, 135, 5, 10, 45)));
        Path us = save("us.sav", DsSaves.gen7(true, DsSaves.pk67(722, 0x13572468L, 0x24681357L, 135, 65, "Rowlet", 33, 45)));
        // An empty Sword save receives the Ultra Sun Pokemon, a return to a game other than its
        // source, which the output reports as going through Pokémon HOME.
        Path swordEmpty = save("sword.sav", SwitchSaves.save(SourceGame.SWORD));
        run("/openrommachine take FIRERED 1 " + q(fr) + " -", "/openrommachine take RADICAL_RED 1 " + q(rr) + " -",
                "/openrommachine take PLATINUM 1 " + q(pt) + " -", "/openrommachine take POKEMON_X 1 " + q(x) + " -",
                "/openrommachine take SWORD 1 " + q(sw) + " -", "/openrommachine take ULTRA_SUN 1 " + q(us) + " -");
        // Each slot evolves one stage and learns one move that may be newer than its source game:
        // Seed Bomb, Pin Missile or Branch Poke.
        editPc(box -> {
            grow(box.getCompound("Slot0"), "ivysaur", "IVY", true, "vinewhip", "tackle", "razorleaf");
            grow(box.getCompound("Slot1"), "ivysaur", "IVY", true, "vinewhip", "tackle", "seedbomb");
            grow(box.getCompound("Slot2"), "grotle", "Shelly", true, "razorleaf", "seedbomb", "tackle");
            grow(box.getCompound("Slot3"), "quilladin", "Spiky", true, "seedbomb", "tackle", "pinmissile");
            grow(box.getCompound("Slot4"), "thwackey", "Drummer", false, "branchpoke", "scratch", "razorleaf");
            grow(box.getCompound("Slot5"), "dartrix", "Darty", false, "leafage", "tackle", "razorleaf");
        });
        // Each return names a separate output file, so the originals stay as take left them. The
        // second "!pc" must show an empty PC once all six have gone back.
        String out = run("!pc", "/openrommachine return 0 0 FIRERED " + q(fr) + " - " + q(dir.resolve("fr2.sav")),
                "/openrommachine return 0 1 RADICAL_RED " + q(rr) + " - " + q(dir.resolve("rr2.sav")),
                "/openrommachine return 0 2 PLATINUM " + q(pt) + " - " + q(dir.resolve("pt2.sav")),
                "/openrommachine return 0 3 POKEMON_X " + q(x) + " - " + q(dir.resolve("x2.sav")),
                "/openrommachine return 0 4 SWORD " + q(sw) + " - " + q(dir.resolve("sw2.sav")),
                "/openrommachine return 0 5 SWORD " + q(swordEmpty) + " - " + q(dir.resolve("home.sav")), "!pc");
        assertHas(out, "0/0: Ivysaur, level 20, nickname IVY\n0/1: Ivysaur, level 20, nickname IVY\n0/2: Grotle, level 20, nickname Shelly",
                "[Player] Pokémon HOME: its mint (adamant) goes with it", "The PC is empty.");
        for (String f : new String[] {"fr2", "rr2", "pt2", "x2", "sw2", "home"}) assertHas(out, "Sent back into a new copy of the save at " + f + ".sav");
        // Gen 3 and 4 keep the PID's nature (Gentle), X its nature byte; only the Switch games hold a mint.
        assertEquals(List.of(2, 5460, 139, List.of(22, 33, 75, 0), "[100, 0, 0, 50, 0, 0]", 20, "IVY", "ASH", "Gentle"),
                fields(VanillaGen3SaveReader.readPartyAndBoxes(dir.resolve("fr2.sav"), 14, SourceGame.FIRERED).get(0)));
        // Radical Red keeps Seed Bomb as 402, which vanilla FireRed has no id for.
        assertEquals(List.of(2, 5460, 139, List.of(22, 33, 402, 0), "[100, 0, 0, 50, 0, 0]", 20, "IVY", "ASH", "Gentle"),
                fields(RadicalRedSaveReader.readPartyAndBoxes(dir.resolve("rr2.sav"), 25, SourceGame.RADICAL_RED).get(0)));
        // Platinum keeps the MoveSet order (Razor Leaf, Seed Bomb, Tackle), raw species 388 for
        // Grotle and item 155 for the Oran Berry.
        assertEquals(List.of(388, 5460, 155, List.of(75, 402, 33, 0), "[100, 0, 0, 50, 0, 0]", 20, "Shelly", "ASH", "Gentle"),
                fields(VanillaGen4Gen5SaveReader.readPartyAndBoxes(dir.resolve("pt2.sav"), SourceGame.PLATINUM).get(0)));
        // X keeps the Gen VI record's own OT name, RED, and its nature, Relaxed.
        assertEquals(List.of(651, 5460, 155, List.of(402, 33, 42, 0), "[100, 0, 0, 50, 0, 0]", 20, "Spiky", "RED", "Relaxed"),
                fields(VanillaGen6SaveReader.readPartyAndBoxes(dir.resolve("x2.sav"), SourceGame.POKEMON_X).get(0)));
        for (String f : new String[] {"sw2.sav", "home.sav"}) {
            RomPokemonRecord s = VanillaGen8SaveReader.readPartyAndBoxes(dir.resolve(f), SourceGame.SWORD).get(0);
            // In the Sword copies, byte 0x20 keeps each origin record's nature (0 and 7), while
            // byte 0x21, checked next, holds 3, Adamant in the standard nature order, from the
            // mint.
            assertEquals(f.equals("sw2.sav") ? List.of(811, 785, 10, "Drummer", "Ash", 0) : List.of(723, 670, 33, "Darty", "RED", 7),
                    List.of(s.rawSpeciesIndex, s.moveIndices[0], s.moveIndices[1], s.nickname, s.otName, (int) s.rawRecord[0x20]));
            // Neither Sword copy has a held item, because both slots were grown without the Oran
            // Berry.
            assertEquals(List.of(5460, 0, "[100, 0, 0, 50, 0, 0]", 20, 3), List.of(s.experience, s.heldItemIndex,
                    Arrays.toString(s.evs), s.ivs[1], (int) s.rawRecord[0x21]), f);
        }
    }

    @Test
    void whatTheTargetCantHoldIsRefusedAndTheSaveIsLeftUnchanged() throws Exception {
        // Two Bulbasaur in FireRed box 1 become PC slots 0 and 1; Platinum and X follow in slots 2
        // and 3.
        Path fr = save("fr.sav", GbaSaves.vanilla().box(1, 1, GbaSaves.pk3(bulbasaur(0x12345678L, 135), false))
                .box(1, 2, GbaSaves.pk3(bulbasaur(0x11111111L, 135), false)).bytes());
        Path pt = save("pt.sav", DsSaves.gen4(false, DsSaves.pk45(false, 387, 0x12345678L, 135, 65, "TURTWIG", 33, 45)));
        Path x = save("x.sav", DsSaves.gen6(false, DsSaves.pk67(650, 0xCAFEBABEL, 0x0BADF00DL, 135, 65, "Chespin", 33, 45)));
        run("/openrommachine take FIRERED 1 " + q(fr) + " -", "/openrommachine take FIRERED 2 " + q(fr) + " -",
                "/openrommachine take PLATINUM 1 " + q(pt) + " -", "/openrommachine take POKEMON_X 1 " + q(x) + " -");
        // Taking erases the records, so the bytes compared later are the saves as they stood after
        // take.
        List<byte[]> taken = new ArrayList<>();
        for (Path p : List.of(fr, pt, x)) taken.add(Files.readAllBytes(p));
        // Each edit gives a target something it lacks: Shadow Claw in FireRed, Roserade (#407) in
        // FireRed, Coil in Platinum, and Dartrix (#723) in X.
        editPc(box -> {
            moves(box.getCompound("Slot0"), "tackle", "shadowclaw");
            box.getCompound("Slot1").putString("Species", "cobblemon:roserade");
            moves(box.getCompound("Slot2"), "tackle", "coil");
            box.getCompound("Slot3").putString("Species", "cobblemon:dartrix");
        });
        String out = run("/openrommachine return 0 0 FIRERED " + q(fr) + " - " + q(dir.resolve("o1.sav")),
                "/openrommachine return 0 1 FIRERED " + q(fr) + " - " + q(dir.resolve("o2.sav")),
                "/openrommachine return 0 2 PLATINUM " + q(pt) + " - " + q(dir.resolve("o3.sav")),
                "/openrommachine return 0 3 POKEMON_X " + q(x) + " - " + q(dir.resolve("o4.sav")), "!pc");
        // Every refusal message ends with this shared sentence.
        String after = "\nThis Pokemon's current species has no real match in that ROM (likely a fakemon evolution) - it can't be returned as-is.\n";
        assertHas(out, "[Player] Bulbasaur knows Shadow Claw, which Pokémon FireRed/LeafGreen doesn't have. Forget it before returning." + after,
                "[Player] Pokémon #407 (#407) doesn't exist in Pokémon FireRed/LeafGreen - it was added in Diamond/Pearl." + after,
                "[Player] Turtwig knows Coil, which Pokémon Platinum doesn't have. Forget it before returning." + after,
                "[Player] Pokémon #723 (#723) doesn't exist in Pokémon X/Y - it was added in Sun/Moon." + after,
                "0/0: Bulbasaur, level 5, nickname BULBA\n0/1: Roserade, level 5, nickname BULBA\n0/2: Turtwig, level 5\n0/3: Dartrix, level 5\n4 Pokemon");
        // A refused return leaves the source save byte-identical and writes no output file, and
        // the Pokemon stays in the PC.
        for (int i = 0; i < 3; i++) assertArrayEquals(taken.get(i), Files.readAllBytes(List.of(fr, pt, x).get(i)));
        for (int i = 1; i <= 4; i++) assertTrue(Files.notExists(dir.resolve("o" + i + ".sav")));
    }

    /** A record with no moves gets the latest level-up moves its game has: FireRed lacks Seed Bomb (Gen IV), Platinum has it. */
    @Test
    void takeGivesAMovelessPokemonOnlyMovesItsGameHas() throws Exception {
        // Experience 5460 puts the Pokemon at level 20; zeroed moves and PP make the record
        // moveless.
        GbaSaves.Mon bulba = bulbasaur(0x12345678L, 5460);
        bulba.moves = new int[4];
        bulba.pp = new int[4];
        Path fr = save("fr.sav", GbaSaves.vanilla().box(1, 1, GbaSaves.pk3(bulba, false)).bytes());
        Path pt = save("pt.sav", DsSaves.gen4(false, DsSaves.pk45(false, 1, 0x12345678L, 5460, 65, "BULBASAUR")));
        String out = run("/openrommachine take FIRERED 1 " + q(fr) + " -", "/openrommachine take PLATINUM 1 " + q(pt) + " -", "!pc");
        assertHas(out, "0/0: Bulbasaur, level 20, nickname BULBA\n0/1: Bulbasaur, level 20\n");
        CompoundTag box = NbtIo.readCompressed(pcFile(), NbtAccounter.unlimitedHeap()).getCompound("Box0");
        List<List<String>> learned = new ArrayList<>();
        for (String slot : List.of("Slot0", "Slot1")) {
            ListTag set = box.getCompound(slot).getList("MoveSet", 10);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < set.size(); i++) names.add(set.getCompound(i).getString("MoveName"));
            learned.add(names);
        }
        // Each game gets the last four level-up moves up to level 20 that it has. FireRed stops at
        // Sleep Powder and keeps Leech Seed, while Platinum drops Leech Seed to fit Seed Bomb in
        // last.
        assertEquals(List.of(List.of("leechseed", "razorleaf", "poisonpowder", "sleeppowder"),
                List.of("razorleaf", "poisonpowder", "sleeppowder", "seedbomb")), learned);
    }

    @Test
    void moveIdsAreBoundedByEachTargetsMoveListAndARefusalIsHandedBackOnce() {
        String[] probe = {"tackle", "shadowclaw", "coil", "leafage", "photongeyser", "nosuchmove"};
        // Each row gives the id expected for each probe move in order, with null where that target
        // lacks the move; "nosuchmove" is null for every game.
        Object[][] want = {
            {SourceGame.FIRERED, 33, null, null, null, null, null},
            {SourceGame.RADICAL_RED, 33, 421, null, null, null, null},
            {SourceGame.PLATINUM, 33, 421, null, null, null, null},
            {SourceGame.BLACK2, 33, 421, 489, null, null, null},
            {SourceGame.POKEMON_X, 33, 421, 489, null, null, null},
            {SourceGame.POKEMON_SUN, 33, 421, 489, 670, null, null},
            {SourceGame.ULTRA_SUN, 33, 421, 489, 670, 722, null}};
        for (Object[] row : want) {
            for (int i = 0; i < probe.length; i++)
                assertEquals(row[i + 1], PokemonToRomConverter.moveIdFor((SourceGame) row[0], probe[i], null), row[0] + " " + probe[i]);
        }
        // With no target game there is no move list to look in, so the result is null.
        assertNull(PokemonToRomConverter.moveIdFor(null, "tackle", null));
        // importedMoveId reads raw ids by source game; Radical Red's 421 becomes shadowclaw.
        assertEquals(List.of("tackle", "psychoboost", "shadowclaw"), List.of(PokemonToRomConverter.importedMoveId(SourceGame.FIRERED, 33),
                PokemonToRomConverter.importedMoveId(SourceGame.EMERALD, 354), PokemonToRomConverter.importedMoveId(SourceGame.RADICAL_RED, 421)));
        assertNull(PokemonToRomConverter.importedMoveId(SourceGame.GAIA, 402));

        // A DS record archived without its full 136 bytes can't be patched: refused, and the reason is handed back once.
        Pokemon p = new Pokemon();
        p.setSpecies(PokemonSpecies.getByName("turtwig"));
        CompoundTag archived = new CompoundTag();
        // 80 bytes is short of the 136 a DS record needs for patching.
        archived.putByteArray("rawRecord", new byte[80]);
        assertNull(PokemonToRomConverter.buildReturnRecord(p, archived, null, SourceGame.PLATINUM));
        // The refusal text is kept and handed to the next takeLastRefusal call; the call after
        // that returns null, so a reason is never reported twice.
        assertEquals("Its complete origin memory is missing. Re-import it from the original save with this build before returning it.",
                PokemonToRomConverter.takeLastRefusal());
        assertNull(PokemonToRomConverter.takeLastRefusal());
    }
}
