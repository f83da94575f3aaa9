/*
 * Drives the transfer command from end to end. Each test builds GBA or GameCube save bytes in a
 * temp folder, runs a list of /openrommachine and !pc lines through Host.run against a world
 * folder, then checks the printed output and the bytes left in the saves. The lines of one
 * Host.run share a session, so a take changes what later reads, takes and the !pc listing show. A
 * return removes the mon from the PC and writes it into a new copy of the save, named by the
 * command's last argument. Byte checks go through record, which slices one PC record out of a
 * file, so a cleared slot shows as zeros and a returned one as the exact record built here.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.gamecube.GcSave;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;
import saves.GcSaves;
import saves.GbaSaves;
import saves.GbaSaves.Mon;

/** read, take and return for the GBA games and Colosseum, run from the program's start on saves built here. */
class GbaJobsTest {
    /**
     * Passed as JVM options to Host.run so that output containing é, as in "Pokémon", decodes as
     * UTF-8 and matches the expected text; the Turkish-locale test leaves it out because it never
     * reads the output.
     */
    private static final List<String> UTF8_OUT = List.of("-Dstdout.encoding=UTF-8");

    /**
     * JUnit gives each test a fresh folder, and every save, ROM, copy and the world itself go
     * inside it, so tests never see one another's files.
     */
    @TempDir
    Path dir;

    /**
     * Every test mon shares the same third and fifth arguments, so only species, PID and nickname
     * vary; with these values each transferred mon lists as level 5.
     */
    private static Mon mon(int species, long pid, String nickname) {
        return new Mon(species, pid, 0x0001_2345L, nickname, 135);
    }

    private Path write(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes);
    }

    /**
     * Wraps a path in double quotes so the command line treats it as one argument.
     */
    private static String q(Path p) {
        return "\"" + p + "\"";
    }

    /**
     * Checks each expected block on its own as a substring, so other output may sit between
     * blocks; a failure prints the missing block, a dashed line, then the whole output.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + "\n---\n" + out);
    }

    /**
     * Reads the save back from disk and cuts out length bytes at the given chunk and offset
     * through GbaSaves.pcBytes, the same addressing the builders write with; with 80-byte records,
     * slot 1 starts at offset 4 and slot 2 at 84.
     */
    private static byte[] record(Path save, int chunk, int offset, int length) throws Exception {
        return GbaSaves.pcBytes(Files.readAllBytes(save), chunk, offset, length);
    }

    @Test
    void fireRedAndEmeraldBoxesAreReadTakenAndReturned() throws Exception {
        // The Bulbasaur and Treecko bytes are kept in variables so they can be compared with the
        // files afterwards; species 260 is the one the vanilla table must refuse.
        byte[] bulba = GbaSaves.pk3(mon(1, 0x12345678L, "BULBA"), false), treecko = GbaSaves.pk3(mon(277, 0x0BADCAFEL, "TREECKO"), false);
        Path fr = write("fr.sav", GbaSaves.vanilla().party(GbaSaves.PARTY_FRLG, GbaSaves.pk3(mon(4, 0x11111111L, "CHARMANDER"), true))
                .box(1, 1, bulba).box(1, 2, treecko).box(1, 3, GbaSaves.pk3(mon(260, 0x22222222L, "GLITCH"), false)).bytes());
        Path em = write("em.sav", GbaSaves.vanilla().party(GbaSaves.PARTY_RSE, GbaSaves.pk3(mon(4, 0x11111112L, "CHARMANDER"), true))
                .box(1, 1, GbaSaves.pk3(mon(7, 0x33333333L, "SQUIRTLE"), false)).bytes());
        Path back = dir.resolve("fr_back.sav");
        // Order matters here: the second take of slot 1 finds it already empty, and the take of
        // slot 3 is refused. The first !pc lists Bulbasaur at 0/0 and Squirtle at 0/1, because the
        // Emerald take lands after the FireRed one. Return 0 0 then sends Bulbasaur into
        // fr_back.sav, leaving only Squirtle.
        String out = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine read FIRERED " + q(fr) + " -",
                "/openrommachine take FIRERED 1 " + q(fr) + " -", "/openrommachine take FIRERED 1 " + q(fr) + " -",
                "/openrommachine take FIRERED 3 " + q(fr) + " -", "/openrommachine read EMERALD " + q(em) + " -",
                "/openrommachine take EMERALD 1 " + q(em) + " -", "!pc",
                "/openrommachine return 0 0 FIRERED " + q(fr) + " \"-\" " + back, "!pc");
        assertHas(out, """
                Box 1 of fr.sav:
                  [1] species#1 "BULBA" (boxed, level from EXP)
                  [2] species#277 "TREECKO" (boxed, level from EXP)
                  [3] species#260 "GLITCH" (boxed, level from EXP) - CANNOT TRANSFER: Species index 260 is not present in the vanilla Generation III species table.
                """, """
                Transferred species#1 into your PC, and removed it from the source save.
                Box 1 slot 1 is empty.
                That Pokemon can't be transferred: Species index 260 is not present in the vanilla Generation III species table.
                Box 1 of em.sav:
                  [1] species#7 "SQUIRTLE" (boxed, level from EXP)
                Transferred species#7 into your PC, and removed it from the source save.
                0/0: Bulbasaur, level 5, nickname BULBA
                0/1: Squirtle, level 5
                2 Pokemon in the PC.
                """, "Sent back into a new copy of the save at fr_back.sav and removed it from your PC.\n0/1: Squirtle, level 5\n1 Pokemon in the PC.");
        // Slot 1 of fr.sav is zeroed over its 80 bytes, while the Treecko record right after it at
        // offset 84 is unchanged, so the take cleared only its own record.
        assertArrayEquals(new byte[80], record(fr, 3968, 4, 80));
        assertArrayEquals(treecko, record(fr, 3968, 84, 80));
        // The copy at fr_back.sav holds Bulbasaur's record byte for byte as it was built, and the
        // Emerald take cleared its slot the same way.
        assertArrayEquals(bulba, record(back, 3968, 4, 80));
        assertArrayEquals(new byte[80], record(em, 3968, 4, 80));
    }

    @Test
    void takeKeepsTheNatureUnderATurkishLocale() throws Exception {
        // PID 8 is Impish, whose capital I lowercases to a dotless i under a Turkish locale.
        Path fr = write("fr.sav", GbaSaves.vanilla().box(1, 1, GbaSaves.pk3(mon(1, 8L, "BULBA"), false)).bytes());
        // Only the JVM locale changes here; the output is ignored, and the result is read from the
        // stored PC file instead.
        Host.run(dir.resolve("world"), List.of("-Duser.language=tr", "-Duser.country=TR"), "/openrommachine take FIRERED 1 " + q(fr) + " -");
        // The host player's PC file sits under pcstore/a0, a folder named, as in
        // OtherWorld.storeFile, by the first two characters of the owner's UUID; the test takes
        // the first file found there.
        Path pc = Files.list(dir.resolve("world/pokemon/pcstore/a0")).findFirst().orElseThrow();
        // The only taken mon lands in box 0 slot 0, and its nature id must be all ASCII lowercase.
        assertEquals("cobblemon:impish", NbtIo.readCompressed(pc, NbtAccounter.unlimitedHeap()).getCompound("Box0").getCompound("Slot0").getString("Nature"));
    }

    @Test
    void radicalRedBoxIsReadTakenAndReturnedIntoACopy() throws Exception {
        // CFRU box records are 58 bytes wide, so pc(4, ...) fills slot 1 and pc(4 + 58, ...) fills
        // slot 2; species 500 is refused because no ROM sits beside rr.sav.
        byte[] bulba = GbaSaves.cfruBox(mon(1, 0x12345678L, "BULBA"));
        Path rr = write("rr.sav", GbaSaves.radicalRed().party(GbaSaves.PARTY_FRLG, GbaSaves.cfruParty(mon(4, 0x11111111L, "CHARMANDER")))
                .pc(4, bulba).pc(4 + 58, GbaSaves.cfruBox(mon(500, 0x44444444L, "ODD"))).bytes());
        Path back = dir.resolve("rr_back.sav");
        // After the take, reading the same file as FIRERED lists box 1 empty. A FIRERED return is
        // refused with nothing written, so the later RADICAL_RED return still finds the mon at PC
        // 0/0.
        String out = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine read RADICAL_RED " + q(rr) + " -",
                "/openrommachine take RADICAL_RED 2 " + q(rr) + " -", "/openrommachine take RADICAL_RED 1 " + q(rr) + " -",
                "/openrommachine read FIRERED " + q(rr) + " -", "/openrommachine return 0 0 FIRERED " + q(rr) + " \"-\" " + back,
                "/openrommachine return 0 0 RADICAL_RED " + q(rr) + " \"-\" " + back, "!pc");
        // The species 500 refusal appears twice, in the listing and for take 2, so it is built
        // once and spliced in; the \s keeps the trailing space that the text block would otherwise
        // strip.
        String rom = "Which Pokémon this is depends on the game's version - put the RADICAL_RED ROM (.gba) beside the save.";
        assertHas(out, """
                Box 1 of rr.sav:
                  [1] species#1 "BULBA" (boxed, level from EXP)
                  [2] species#500 "ODD" (boxed, level from EXP) - CANNOT TRANSFER:\s""" + rom + "\nThat Pokemon can't be transferred: " + rom,
                """
                Transferred species#1 into your PC, and removed it from the source save.
                Box 1 of rr.sav:
                  (Box 1 is empty)
                This Pokemon's origin game doesn't interconnect with FIRERED - nothing was written, and your PC copy is untouched.
                """, "Sent back into a new copy of the save at rr_back.sav and removed it from your PC.\nThe PC is empty.");
        // Slot 1 of rr.sav is zeroed over the 58-byte CFRU record, and rr_back.sav holds that
        // record byte for byte.
        assertArrayEquals(new byte[58], record(rr, 4080, 4, 58));
        assertArrayEquals(bulba, record(back, 4080, 4, 58));
    }

    @Test
    void gaiaBoxIsReadAndTakenFromItsCfruLayout() throws Exception {
        // Gaia's PC: plain 80-byte records (the CFRU party record less its tail) in the CFRU sections.
        Path gaia = write("gaia.sav", GbaSaves.radicalRed().pc(4, Arrays.copyOf(GbaSaves.cfruParty(mon(1, 0x12345678L, "BULBA")), 80)).bytes());
        // The listing check stops after the nickname, so no level text is pinned for Gaia.
        String out = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine read GAIA " + q(gaia) + " -",
                "/openrommachine take GAIA 1 " + q(gaia) + " -", "!pc");
        assertHas(out, "Box 1 of gaia.sav:\n  [1] species#1 \"BULBA\"", "Transferred species#1 into your PC", "0/0: Bulbasaur, level 5, nickname BULBA");
        // The take clears all 80 bytes of the Gaia record, not only the 58 of a CFRU box record.
        assertArrayEquals(new byte[80], record(gaia, 4080, 4, 80));
    }

    @Test
    void unboundBoxIsReadTakenAndReturnedIntoACopy() throws Exception {
        byte[] bulba = GbaSaves.cfruBox(mon(1, 0x12345678L, "BULBA"));
        // Slots step by 58 bytes as in Radical Red, but species 2400 is refused because no
        // Cobblemon species matches it, not for want of a ROM.
        Path ub = write("ub.sav", GbaSaves.unbound().pc(4, bulba).pc(4 + 58, GbaSaves.cfruBox(mon(2400, 0x44444444L, "ODD"))).bytes());
        Path back = dir.resolve("ub_back.sav");
        // After the take, the FIRERED read again lists box 1 empty, and the return goes straight
        // to UNBOUND.
        String out = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine read UNBOUND " + q(ub) + " -",
                "/openrommachine take UNBOUND 2 " + q(ub) + " -", "/openrommachine take UNBOUND 1 " + q(ub) + " -",
                "/openrommachine read FIRERED " + q(ub) + " -", "/openrommachine return 0 0 UNBOUND " + q(ub) + " \"-\" " + back, "!pc");
        assertHas(out, """
                Box 1 of ub.sav:
                  [1] species#1 "BULBA" (boxed, level from EXP)
                  [2] species#2400 "ODD" (boxed, level from EXP) - CANNOT TRANSFER: Species index 2400 doesn't match any known Cobblemon species.
                That Pokemon can't be transferred: Species index 2400 doesn't match any known Cobblemon species.
                """, """
                Transferred species#1 into your PC, and removed it from the source save.
                Box 1 of ub.sav:
                  (Box 1 is empty)
                """, "Sent back into a new copy of the save at ub_back.sav and removed it from your PC.\nThe PC is empty.");
        // The taken slot is zeroed, and ub_back.sav holds the original 58 bytes.
        assertArrayEquals(new byte[58], record(ub, 4080, 4, 58));
        assertArrayEquals(bulba, record(back, 4080, 4, 58));
    }

    /** The hack's ROM sits beside the save as {@code <stem>.gba}; species 9 is none of the ROM's. */
    @Test
    void expansionHackIsReadWithItsRomTakenAndReturned() throws Exception {
        // Expansion records are 80 bytes wide, like vanilla ones; with the ROM passed, listings
        // show Lv5 rather than "level from EXP".
        byte[] bulba = GbaSaves.expansionRecord(mon(1, 0x12345678L, "BULBA"), false);
        byte[] save = GbaSaves.expansion().party(GbaSaves.PARTY_RSE, GbaSaves.expansionRecord(mon(4, 0x11111111L, "Charmander"), true))
                .box(1, 1, bulba).box(1, 2, GbaSaves.expansionRecord(mon(7, 0x33333333L, "Squirtle"), false))
                .box(1, 3, GbaSaves.expansionRecord(mon(9, 0x44444444L, "ODD"), false)).bytes();
        Path hack = write("hack.sav", save), rom = write("hack.gba", GbaSaves.expansionRom("EXPANSIONTST"));
        // emerald.sav holds the same bytes, so the EMERALD take can show that opening an expansion
        // save as Emerald is refused and leaves the file as it was.
        Path asEmerald = write("emerald.sav", save), back = dir.resolve("hack_back.sav");
        // Takes 1 and 2 fill PC 0/0 and 0/1, so return 0 0 sends Bulbasaur back and leaves
        // Squirtle in the PC for the second session below.
        String out = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine read EXPANSION_HACK " + q(hack) + " " + rom,
                "/openrommachine take EXPANSION_HACK 3 " + q(hack) + " " + rom, "/openrommachine take EXPANSION_HACK 1 " + q(hack) + " " + rom,
                "/openrommachine take EXPANSION_HACK 2 " + q(hack) + " " + rom, "/openrommachine take EMERALD 3 " + q(asEmerald) + " -",
                "/openrommachine return 0 0 EXPANSION_HACK " + q(hack) + " " + q(rom) + " " + back, "!pc");
        assertHas(out, """
                Box 1 of hack.sav:
                  [1] species#1 "BULBA" Lv5
                  [2] species#7 "Squirtle" Lv5
                  [3] species#9 "ODD" Lv5 - CANNOT TRANSFER: Species 9 is not a Pokémon in this game.
                That Pokemon can't be transferred: Species 9 is not a Pokémon in this game.
                """, """
                Transferred species#1 into your PC, and removed it from the source save.
                Transferred species#7 into your PC, and removed it from the source save.
                """, "[Player] That Pokémon stayed in the save - nothing was changed. Reason: This is a save from a pokeemerald-expansion hack"
                        + " - load it with its ROM beside it. Nothing was removed.\nNothing was transferred - your PC and the source save are unchanged.",
                "Sent back into a new copy of the save at hack_back.sav and removed it from your PC.\n0/1: Squirtle, level 5\n1 Pokemon in the PC.");
        // The refused Emerald attempt left emerald.sav identical to what was written, while
        // hack.sav lost slot 1 and hack_back.sav gained it byte for byte.
        assertArrayEquals(save, Files.readAllBytes(asEmerald));
        assertArrayEquals(new byte[80], record(hack, 3968, 4, 80));
        assertArrayEquals(bulba, record(back, 3968, 4, 80));

        // Evolved in Cobblemon into a species the hack doesn't have, it can't go back.
        Path pc = Files.list(dir.resolve("world/pokemon/pcstore/a0")).findFirst().orElseThrow();
        // Edits the stored PC between sessions, turning Squirtle at box 0 slot 1 into Pikachu; the
        // file is written back before the next Host.run loads it.
        CompoundTag store = NbtIo.readCompressed(pc, NbtAccounter.unlimitedHeap());
        store.getCompound("Box0").getCompound("Slot1").putString("Species", "cobblemon:pikachu");
        NbtIo.writeCompressed(store, pc);
        // This return is refused, and the PC still lists 0/1 as Pikachu.
        out = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine return 0 1 EXPANSION_HACK " + q(hack) + " " + q(rom) + " " + back, "!pc");
        assertHas(out, "[Player] EXPANSION_HACK has no Pikachu in the form this one is in.\nThis Pokemon's current species has no real match in"
                + " that ROM (likely a fakemon evolution) - it can't be returned as-is.\n0/1: Pikachu, level 5");
    }

    @Test
    void colosseumBoxIsReadTakenAndReturnedThroughTheGameCubeBridge() throws Exception {
        // GameCube records come from GcSaves.ck3 built from the same mons as the GBA tests, so the
        // species 260 refusal reads the same as on FireRed.
        byte[] bulba = GcSaves.ck3(mon(1, 0x12345678L, "BULBA"));
        Path colo = write("colo.gci", GcSaves.colosseum("WES", 0x2345, 1, bulba, GcSaves.ck3(mon(277, 0x0BADCAFEL, "TREECKO")),
                GcSaves.ck3(mon(260, 0x22222222L, "GLITCH"))));
        Path back = dir.resolve("colo_back.gci");
        // Reading the Colosseum file as POKEMON_XD is refused by game, the take of slot 3 is
        // refused, and slot 1 is taken and then returned into colo_back.gci.
        String out = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine read COLOSSEUM " + q(colo) + " -",
                "/openrommachine read POKEMON_XD " + q(colo) + " -", "/openrommachine take COLOSSEUM 3 " + q(colo) + " -",
                "/openrommachine take COLOSSEUM 1 " + q(colo) + " -", "/openrommachine return 0 0 COLOSSEUM " + q(colo) + " \"-\" " + back, "!pc");
        assertHas(out, """
                Box 1 of colo.gci:
                  [1] species#1 "BULBA" (boxed, level from EXP)
                  [2] species#277 "TREECKO" (boxed, level from EXP)
                  [3] species#260 "GLITCH" (boxed, level from EXP) - CANNOT TRANSFER: Species index 260 is not present in the vanilla Generation III species table.
                Could not read that save: This is a COLOSSEUM save, not POKEMON_XD.
                """, "That Pokemon can't be transferred: Species index 260 is not present in the vanilla Generation III species table.",
                "Transferred species#1 into your PC, and removed it from the source save.",
                "Sent back into a new copy of the save at colo_back.gci and removed it from your PC.\nThe PC is empty.");
        // GcSave reads both files back on its own: box 1 slot 1 of colo.gci is empty, and the copy
        // holds the record byte for byte.
        assertTrue(GcSave.read(colo).boxes().isEmpty(1, 1));
        assertArrayEquals(bulba, GcSave.read(back).boxes().raw(1, 1));
    }
}
