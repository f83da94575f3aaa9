/*
 * Runs the DS and 3DS save jobs from end to end. Each test builds saves in memory with DsSaves
 * (one with GbaSaves), writes them into the JUnit temporary directory and feeds /openrommachine
 * commands, often ending with "!pc", to Host.run against a world folder. It then checks the
 * returned text and reads the files again to check raw bytes, checksums and what the mod's own
 * readers find. The static records hold decoded PK4/PK5 (136-byte) or PK6/PK7 (232-byte) data and
 * are shared with DsFormatRulesTest, which also calls read. Commands in one Host.run share one PC,
 * so the PC slot numbers in later commands depend on the order of the earlier takes.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;
import saves.DsSaves;
import saves.GbaSaves;

/** read, take, return and the upward return for DS and 3DS saves, run from the program's start on saves built here. */
class DsSaveJobsTest {
    /**
     * pk45's first argument is false for the Gen IV records here and true for SNIVY, which goes
     * into Black 2 saves. held then gives PIPLUP item 155 and form 0.
     */
    static final byte[] PIPLUP = held(DsSaves.nicknamed(DsSaves.pk45(false, 393, 0x12345678L, 8000, 67, "Pippy", 1, 145)), 155, 0);
    static final byte[] CYNDAQUIL = DsSaves.pk45(false, 155, 0x0BCD1234L, 8000, 66, "CYNDAQUIL", 33, 52);
    static final byte[] SNIVY = DsSaves.nicknamed(DsSaves.pk45(true, 495, 0x2468ACE0L, 8000, 65, "Leafy", 33, 22));
    static final byte[] FENNEKIN = held(DsSaves.pk67(653, 0xCAFEBABEL, 0x0BADF00DL, 8000, 66, "Fennekin", 10, 52), 234, 0);
    static final byte[] TORCHIC = DsSaves.pk67(255, 0x11223344L, 0x55667788L, 8000, 66, "Torchic", 10, 52);
    static final byte[] ROWLET = DsSaves.nicknamed(DsSaves.pk67(722, 0x13572468L, 0x24681357L, 8000, 65, "Hoot", 33, 670));
    /** Alolan Vulpix holding a Sitrus Berry. */
    static final byte[] VULPIX = held(DsSaves.pk67(37, 0x31415926L, 0x27182818L, 8000, 81, "Vulpix", 181, 39), 158, 1);

    @TempDir
    Path dir;

    /** Gives a decoded record a held item and a form. */
    private static byte[] held(byte[] d, int item, int form) {
        // The item is a 16-bit value at 0x0A in both layouts. The form goes into bit 3 and up of
        // byte 0x40 for a 136-byte record and of byte 0x1D for any other length.
        DsSaves.p16(d, 0x0A, item);
        // OR keeps whatever the byte already holds, so this only gives the intended form on a form
        // field that is still zero. Form 1 sets bit 3 (adds 8), and form 0 changes nothing.
        d[d.length == 136 ? 0x40 : 0x1D] |= (byte) (form << 3);
        return d;
    }

    private Path save(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes);
    }

    private static String q(Path p) {
        // Wraps the path in double quotes so that a temporary path containing spaces stays one
        // command argument.
        return "\"" + p + "\"";
    }

    /** The decoded records the mod's reader finds in a save. */
    static List<RomPokemonRecord> read(Path p, SourceGame g) throws Exception {
        // Picks the reader by the game's family: the Gen IV/V NDS family goes to
        // VanillaGen4Gen5SaveReader, and every other family goes to VanillaGen6SaveReader.
        return g.family == RomPokemonRecord.Family.GEN4_5_NDS
                ? VanillaGen4Gen5SaveReader.readPartyAndBoxes(p, g) : VanillaGen6SaveReader.readPartyAndBoxes(p, g);
    }

    @Test
    void readListsBox1OfEachDsAnd3dsSave() throws Exception {
        // Seven saves, one for each game tested, each with its records in box 1; pt.sav carries
        // two.
        Path pt = save("pt.sav", DsSaves.gen4(false, PIPLUP, CYNDAQUIL)), hg = save("hg.sav", DsSaves.gen4(true, CYNDAQUIL));
        Path b2 = save("b2.sav", DsSaves.b2w2(SNIVY)), x = save("x.sav", DsSaves.gen6(false, FENNEKIN));
        Path or = save("or.sav", DsSaves.gen6(true, TORCHIC)), sun = save("sun.sav", DsSaves.gen7(false, ROWLET));
        Path us = save("us.sav", DsSaves.gen7(true, VULPIX));
        // All reads run in one Host.run and the expected text is a single block, so the listings
        // must come out in command order with nothing between them.
        String out = Host.run(dir.resolve("world"), "/openrommachine read PLATINUM " + q(pt) + " -",
                "/openrommachine read HEARTGOLD " + q(hg) + " -", "/openrommachine read BLACK2 " + q(b2) + " -",
                "/openrommachine read POKEMON_X " + q(x) + " -", "/openrommachine read OMEGA_RUBY " + q(or) + " -",
                "/openrommachine read POKEMON_SUN " + q(sun) + " -", "/openrommachine read ULTRA_SUN " + q(us) + " -");
        assertTrue(out.contains("""
                Box 1 of pt.sav:
                  [1] species#393 "Pippy" (boxed, level from EXP)
                  [2] species#155 "CYNDAQUIL" (boxed, level from EXP)
                Box 1 of hg.sav:
                  [1] species#155 "CYNDAQUIL" (boxed, level from EXP)
                Box 1 of b2.sav:
                  [1] species#495 "Leafy" (boxed, level from EXP)
                Box 1 of x.sav:
                  [1] species#653 "Fennekin" (boxed, level from EXP)
                Box 1 of or.sav:
                  [1] species#255 "Torchic" (boxed, level from EXP)
                Box 1 of sun.sav:
                  [1] species#722 "Hoot" (boxed, level from EXP)
                Box 1 of us.sav:
                  [1] species#37 "Vulpix" (boxed, level from EXP)
                """), out);
    }

    @Test
    void takeMovesEachIntoThePcAndEmptiesItsSlot() throws Exception {
        Path hg = save("hg.sav", DsSaves.gen4(true, CYNDAQUIL)), b2 = save("b2.sav", DsSaves.b2w2(SNIVY));
        Path or = save("or.sav", DsSaves.gen6(true, TORCHIC)), sun = save("sun.sav", DsSaves.gen7(false, ROWLET));
        byte[] sunBefore = Files.readAllBytes(sun);
        // Takes box 1 slot 1 from each of four saves; "!pc" then lists where each one landed.
        String out = Host.run(dir.resolve("world"), "/openrommachine take HEARTGOLD 1 " + q(hg) + " -",
                "/openrommachine take BLACK2 1 " + q(b2) + " -", "/openrommachine take OMEGA_RUBY 1 " + q(or) + " -",
                "/openrommachine take POKEMON_SUN 1 " + q(sun) + " -", "!pc");
        for (int s : new int[] {155, 495, 255, 722})
            assertTrue(out.contains("Transferred species#" + s + " into your PC, and removed it from the source save."), out);
        assertTrue(out.contains("""
                0/0: Cyndaquil, level 22
                0/1: Snivy, level 22, nickname Leafy
                0/2: Torchic, level 22
                0/3: Rowlet, level 22, nickname Hoot
                4 Pokemon in the PC."""), out);
        byte[] h = Files.readAllBytes(hg), w = Files.readAllBytes(b2), o = Files.readAllBytes(or), s = Files.readAllBytes(sun);
        // Gen 4-6 slots are zeroed under a fresh block checksum; Gen 7 gets a blank record and the signed table stays as it was.
        assertTrue(DsSaves.u32(h, 0xF700) == 0 && DsSaves.u16(h, 0xF700 + 0x12310 - 2) == DsSaves.ccitt(h, 0xF700, 0x12300), "HeartGold");
        // Black 2: the slot at 0x400 is zero and its block checksum over 0xFF0 bytes is at 0x13F2.
        // The same value is repeated at 0x25F02, and that table at 0x25F00 has its own checksum
        // over 0x94 bytes at 0x25FA2, so both levels must have been refreshed.
        assertTrue(DsSaves.u32(w, 0x400) == 0 && DsSaves.u16(w, 0x13F2) == DsSaves.ccitt(w, 0x400, 0xFF0)
                && DsSaves.u16(w, 0x25F02) == DsSaves.u16(w, 0x13F2) && DsSaves.u16(w, 0x25FA2) == DsSaves.ccitt(w, 0x25F00, 0x94), "Black 2");
        // Omega Ruby: the block checksum sits in an 8-byte entry of the table 0x200 bytes from the
        // end of the save. Entry 0x38 starts 0x14 + 0x38 × 8 bytes in, so the checksum lands at
        // 0x75E00 + 0x14 + 0x1C0 + 6 = 0x75FDA.
        assertTrue(DsSaves.u32(o, 0x33000) == 0 && DsSaves.u16(o, 0x76000 - 0x200 + 0x14 + 0x38 * 8 + 6) == DsSaves.ccitt(o, 0x33000, 0x34AD0), "Omega Ruby");
        // Sun: the slot at 0x4E00 holds the encryption of an all-zero record, not plain zero
        // bytes. The checksum at 0x6BC8A matches arc over the box block, and the table region is
        // unchanged from before the take.
        assertArrayEquals(DsSaves.encrypt67(new byte[232]), Arrays.copyOfRange(s, 0x4E00, 0x4E00 + 232));
        assertEquals(DsSaves.u16(s, 0x6BC8A), DsSaves.arc(s, 0x4E00, 0x36600));
        assertArrayEquals(Arrays.copyOfRange(sunBefore, 0x6BB00, 0x6BE00), Arrays.copyOfRange(s, 0x6BB00, 0x6BE00));
    }

    @Test
    void returnWritesItBackIntoACopyOfItsSave() throws Exception {
        Path pt = save("pt.sav", DsSaves.gen4(false, PIPLUP)), b2 = save("b2.sav", DsSaves.b2w2(SNIVY));
        Path x = save("x.sav", DsSaves.gen6(false, FENNEKIN)), us = save("us.sav", DsSaves.gen7(true, VULPIX));
        // The four takes fill PC 0/0 to 0/3 in command order. Each return then sends one of them
        // into a new file named in its last argument.
        String out = Host.run(dir.resolve("world"), "/openrommachine take PLATINUM 1 " + q(pt) + " -",
                "/openrommachine take BLACK2 1 " + q(b2) + " -", "/openrommachine take POKEMON_X 1 " + q(x) + " -",
                "/openrommachine take ULTRA_SUN 1 " + q(us) + " -",
                "/openrommachine return 0 0 PLATINUM " + q(pt) + " - " + q(dir.resolve("pt2.sav")),
                "/openrommachine return 0 1 BLACK2 " + q(b2) + " - " + q(dir.resolve("b22.sav")),
                "/openrommachine return 0 2 POKEMON_X " + q(x) + " - " + q(dir.resolve("x2.sav")),
                "/openrommachine return 0 3 ULTRA_SUN " + q(us) + " - " + q(dir.resolve("us2.sav")), "!pc");
        for (String f : new String[] {"pt2", "b22", "x2", "us2"})
            assertTrue(out.contains("Sent back into a new copy of the save at " + f + ".sav and removed it from your PC."), out);
        // Every return removed its Pokemon, so the final "!pc" reports an empty PC.
        assertTrue(out.contains("The PC is empty."), out);
        // The unchanged Pokemon goes back byte for byte, stored as the documented encryption has it.
        assertArrayEquals(DsSaves.encrypt45(PIPLUP), Arrays.copyOfRange(Files.readAllBytes(dir.resolve("pt2.sav")), 0xCF30, 0xCF30 + 136));
        assertArrayEquals(DsSaves.encrypt45(SNIVY), Arrays.copyOfRange(Files.readAllBytes(dir.resolve("b22.sav")), 0x400, 0x400 + 136));
        assertArrayEquals(DsSaves.encrypt67(FENNEKIN), Arrays.copyOfRange(Files.readAllBytes(dir.resolve("x2.sav")), 0x22600, 0x22600 + 232));
        byte[] us2 = Files.readAllBytes(dir.resolve("us2.sav")), usAfterTake = Files.readAllBytes(us);
        // Ultra Sun: the record goes to 0x5200, and its box checksum at 0x6CA8A covers 0x36600
        // bytes from there. The table region 0x6C100–0x6CC00 is the same as in the source save
        // after the take.
        assertArrayEquals(DsSaves.encrypt67(VULPIX), Arrays.copyOfRange(us2, 0x5200, 0x5200 + 232));
        assertEquals(DsSaves.u16(us2, 0x6CA8A), DsSaves.arc(us2, 0x5200, 0x36600));
        assertArrayEquals(Arrays.copyOfRange(usAfterTake, 0x6C100, 0x6CC00), Arrays.copyOfRange(us2, 0x6C100, 0x6CC00));
        // The new copy holds exactly the one returned record.
        assertEquals(1, read(dir.resolve("pt2.sav"), SourceGame.PLATINUM).size());
        assertEquals(0, read(pt, SourceGame.PLATINUM).size()); // the source save is left as take left it
    }

    @Test
    void wrongSavesAndOccupiedOrFullSlotsGetTheCodesRefusal() throws Exception {
        Path pt = save("pt.sav", DsSaves.gen4(false, PIPLUP)), hg = save("hg.sav", DsSaves.gen4(true, CYNDAQUIL));
        Path x = save("x.sav", DsSaves.gen6(false, FENNEKIN)), b2 = save("b2.sav", DsSaves.b2w2(SNIVY));
        // shortX is an X save cut to 300000 bytes. Reading it must show an empty box 1, and a
        // return into it must fail.
        Path shortX = save("short.sav", Arrays.copyOf(DsSaves.gen6(false, FENNEKIN), 300000));
        // All 960 slots share the same ROWLET array; only full[0] is replaced by a fresh blank
        // array.
        byte[][] full = new byte[960][];
        Arrays.fill(full, ROWLET);
        full[0] = new byte[232]; // box 1 slot 1 is free, no other slot is
        // ptTaken is a Platinum save whose box 1 slot 1 already holds CYNDAQUIL.
        Path sunFull = save("sunfull.sav", DsSaves.gen7(false, full)), ptTaken = save("pt5.sav", DsSaves.gen4(false, CYNDAQUIL));
        byte[] teamed = DsSaves.gen7(false, ROWLET);
        DsSaves.p16(teamed, 0x4800 + 0x4C4, 0); // box 1 slot 1 is in battle team 1
        Path sunTeam = save("sunteam.sav", teamed);
        // Order matters here. The HEARTGOLD take from pt finds its slot empty, the PLATINUM take
        // moves PIPLUP to PC 0/0 and the X take moves FENNEKIN to 0/1; the take from sunTeam is
        // refused. The five returns then use those two PC slots.
        String out = Host.run(dir.resolve("world"), "/openrommachine read POKEMON_X " + q(shortX) + " -",
                "/openrommachine read HEARTGOLD " + q(pt) + " -", "/openrommachine take HEARTGOLD 1 " + q(pt) + " -",
                "/openrommachine take PLATINUM 1 " + q(pt) + " -", "/openrommachine take POKEMON_X 1 " + q(x) + " -",
                "/openrommachine take POKEMON_SUN 1 " + q(sunTeam) + " -",
                "/openrommachine return 0 0 PLATINUM " + q(hg) + " - " + q(dir.resolve("o1.sav")),
                "/openrommachine return 0 0 PLATINUM " + q(ptTaken) + " - " + q(dir.resolve("o5.sav")),
                "/openrommachine return 0 0 BLACK2 " + q(b2) + " - " + q(dir.resolve("o2.sav")),
                "/openrommachine return 0 1 POKEMON_X " + q(shortX) + " - " + q(dir.resolve("o3.sav")),
                "/openrommachine return 0 1 POKEMON_SUN " + q(sunFull) + " - " + q(dir.resolve("o4.sav")), "!pc");
        assertTrue(out.contains("Box 1 of short.sav:\n  (Box 1 is empty)\nBox 1 of pt.sav:\n  (Box 1 is empty)\nBox 1 slot 1 is empty."), out);
        // split with a limit of -1 keeps trailing empty strings, so the piece count minus one is
        // the number of times the message appears, even when it ends the output.
        assertEquals(5, out.split("Could not write the save copy - your PC copy is untouched.", -1).length - 1, out);
        for (String why : new String[] {"No checksum-valid Gen IV storage block", "The selected Gen IV destination slot is occupied",
                "The selected Generation V destination slot is occupied", "Generation VI box checksum is invalid",
                "The save needs one empty box slot"})
            assertTrue(out.contains(why), why); // the writer's reason, in the server log
        // Both Pokemon whose returns failed are still in the PC.
        assertTrue(out.contains("0/0: Piplup, level 22, nickname Pippy\n0/1: Fennekin, level 22\n2 Pokemon in the PC."), out);
        assertTrue(out.contains("stayed in the save - nothing was changed. Reason: This Pokemon is in a battle team"), out);
        // The refused take must leave the teamed save byte for byte as built, and each compared
        // output file must be an exact copy of its target save; o3, from the truncated save, is
        // not compared.
        assertArrayEquals(teamed, Files.readAllBytes(sunTeam));
        assertArrayEquals(Files.readAllBytes(hg), Files.readAllBytes(dir.resolve("o1.sav")));
        assertArrayEquals(Files.readAllBytes(b2), Files.readAllBytes(dir.resolve("o2.sav")));
        assertArrayEquals(Files.readAllBytes(ptTaken), Files.readAllBytes(dir.resolve("o5.sav")));
        assertArrayEquals(Files.readAllBytes(sunFull), Files.readAllBytes(dir.resolve("o4.sav")));
    }

    @Test
    void returnIntoANewerGameCarriesItForward() throws Exception {
        Path pt = save("pt.sav", DsSaves.gen4(false, PIPLUP)), hg = save("hg.sav", DsSaves.gen4(true, CYNDAQUIL));
        Path b2 = save("b2.sav", DsSaves.b2w2(SNIVY)), x = save("x.sav", DsSaves.gen6(false, FENNEKIN));
        Path sun = save("sun.sav", DsSaves.gen7(false, ROWLET));
        // The packed number puts 54321 in the upper 16 bits and 12345 in the lower 16. woody goes
        // into box 1 slot 1 of a FireRed save, so the upward path starts from a GBA record.
        GbaSaves.Mon woody = new GbaSaves.Mon(277, 0x89ABCDEFL, 54321L << 16 | 12345, "Woody", 1500);
        woody.ot = "RED";
        Path fr = save("fr.sav", GbaSaves.vanilla().box(1, 1, GbaSaves.pk3(woody, false)).bytes());
        // The target saves have no records, so reading each output afterwards finds the returned
        // Pokemon at index 0.
        Path ptEmpty = save("pte.sav", DsSaves.gen4(false)), b2Empty = save("b2e.sav", DsSaves.b2w2()), orEmpty = save("ore.sav", DsSaves.gen6(true));
        Path xEmpty = save("xe.sav", DsSaves.gen6(false)), usEmpty = save("use.sav", DsSaves.gen7(true));
        // Six takes fill PC 0/0 to 0/5 in order: PIPLUP, CYNDAQUIL, SNIVY, FENNEKIN, ROWLET and
        // woody. Each return moves one of them into a newer game, and the last one tries to put
        // ROWLET into Platinum.
        String out = Host.run(dir.resolve("world"), "/openrommachine take PLATINUM 1 " + q(pt) + " -",
                "/openrommachine take HEARTGOLD 1 " + q(hg) + " -", "/openrommachine take BLACK2 1 " + q(b2) + " -",
                "/openrommachine take POKEMON_X 1 " + q(x) + " -", "/openrommachine take POKEMON_SUN 1 " + q(sun) + " -",
                "/openrommachine take FIRERED 1 " + q(fr) + " -",
                "/openrommachine return 0 5 PLATINUM " + q(ptEmpty) + " - " + q(dir.resolve("up4.sav")),
                "/openrommachine return 0 0 BLACK2 " + q(b2Empty) + " - " + q(dir.resolve("up5.sav")),
                "/openrommachine return 0 1 POKEMON_X " + q(xEmpty) + " - " + q(dir.resolve("up46.sav")),
                "/openrommachine return 0 2 OMEGA_RUBY " + q(orEmpty) + " - " + q(dir.resolve("up6.sav")),
                "/openrommachine return 0 3 ULTRA_SUN " + q(usEmpty) + " - " + q(dir.resolve("up7.sav")),
                "/openrommachine return 0 4 PLATINUM " + q(pt) + " - " + q(dir.resolve("down.sav")), "!pc");
        for (String f : new String[] {"up4", "up5", "up46", "up6", "up7"})
            assertTrue(out.contains("Sent back into a new copy of the save at " + f + ".sav and removed it from your PC."), out);
        // The refusal writes no file, and ROWLET stays at 0/4 as the only Pokemon left.
        assertTrue(out.contains("This Pokemon's origin game doesn't interconnect with PLATINUM - nothing was written, and your PC copy is untouched."), out);
        assertTrue(out.contains("0/4: Rowlet, level 22, nickname Hoot\n1 Pokemon in the PC."), out);
        assertTrue(Files.notExists(dir.resolve("down.sav")));
        // Each result is read back with the reader for its target game.
        RomPokemonRecord t4 = read(dir.resolve("up4.sav"), SourceGame.PLATINUM).get(0);
        RomPokemonRecord p5 = read(dir.resolve("up5.sav"), SourceGame.BLACK2).get(0);
        RomPokemonRecord c6 = read(dir.resolve("up46.sav"), SourceGame.POKEMON_X).get(0);
        RomPokemonRecord s6 = read(dir.resolve("up6.sav"), SourceGame.OMEGA_RUBY).get(0);
        RomPokemonRecord f7 = read(dir.resolve("up7.sav"), SourceGame.ULTRA_SUN).get(0);
        // FireRed -> Platinum: Treecko's national number, Pal Park as the met place.
        assertEquals(List.of(252, 0x89ABCDEFL, "Woody", "RED", 55, 13, 4), List.of(t4.rawSpeciesIndex, t4.pid, t4.nickname,
                t4.otName, t4.metLocationRaw, t4.levelMet, t4.gameOfOriginRaw));
        // Platinum -> Black 2: Poke Transfer's met place, met at its level, nature byte from the PID.
        assertEquals(List.of(393, 0x12345678L, "Pippy", "ASH", 30001, 22, 21), List.of(p5.rawSpeciesIndex, p5.pid, p5.nickname,
                p5.otName, p5.metLocationRaw, p5.levelMet, p5.rawRecord[0x41] & 0xFF));
        // HeartGold -> X (through Black 2) and Black 2 -> Omega Ruby: the target save's trainer handles it now.
        assertEquals(List.of(155, "Cyndaquil", "SERENA", 1, 2), List.of(c6.rawSpeciesIndex, c6.nickname,
                VanillaGen6SaveReader.decodeName(c6.rawRecord, 0x78, 12), (int) c6.rawRecord[0x93], (int) c6.rawRecord[0xE3]));
        assertEquals(List.of(495, "Leafy", 0x2468ACE0L, "SERENA", 3), List.of(s6.rawSpeciesIndex, s6.nickname, s6.pid,
                VanillaGen6SaveReader.decodeName(s6.rawRecord, 0x78, 12), (int) s6.rawRecord[0x1C]));
        // FENNEKIN's first 32-bit word keeps the value it was built with, while the name at 0x78
        // becomes ELIO.
        assertEquals(List.of(653, 0xCAFEBABEL, "ELIO", 1), List.of(f7.rawSpeciesIndex, DsSaves.u32(f7.rawRecord, 0),
                VanillaGen6SaveReader.decodeName(f7.rawRecord, 0x78, 12), (int) f7.rawRecord[0x93]));
    }
}
