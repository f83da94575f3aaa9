/*
 * Runs the Game Boy save jobs on saves built with GbSaves. Version detection runs in a child JVM,
 * legacyread and legacytake go through Host.run, and a take from Red is followed by returns into a
 * hand-built Sun save. The read and take tests also check that the Game Boy saves are left
 * untouched and what lands in the PC's NBT file. The return test decrypts the written slots and
 * checks their PK7 fields and the Sun table. red() and gold() write the files anew on each call.
 */
package evdedex.anon.evdedex.romtransfer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.GbSaves.Mon;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;

/** The Game Boy save jobs run from the program's start on saves built here. */
class GameBoyJobsTest {
    /**
     * A JVM option that makes standard output UTF-8, given to Host.run for the run whose log holds
     * "Pokémon" with its é.
     */
    private static final List<String> UTF8_OUT = List.of("-Dstdout.encoding=UTF-8");

    @TempDir
    Path dir;

    /** Red: Bulbasaur, a MissingNo. index (31) and Pikachu in the party, Charmander and Mew in box 1. */
    private Path red() throws Exception {
        // The party records come first, then the two box records. The final Mon arguments end up
        // as Charmander's moves 10, 45 and 52 in the Sun return.
        return Files.write(dir.resolve("red.sav"), GbSaves.gen1(new Mon[] {
                new Mon(153, 5, 135, 0xA5C3, 12345, "BULBY", "ASH", 33, 45),
                new Mon(31, 10, 560, 0x1234, 12345, "GLITCH", "ASH", 1),
                new Mon(84, 12, 1728, 0xAAAA, 12345, "PIKACHU", "ASH", 84, 45)},
                new Mon(176, 8, 314, 0x7777, 12345, "CHARMANDER", "ASH", 10, 45, 52),
                new Mon(21, 20, 5460, 0x9ABC, 23456, "MEW", "GARY", 1)));
    }

    /** Gold: Chikorita, a record whose species byte (252) is no species, Cyndaquil. */
    private Path gold() throws Exception {
        byte[] save = GbSaves.gen2(new Mon(152, 5, 135, 0xA5C3, 54321, "CHIKO", "GOLD", 33, 45),
                new Mon(252, 9, 500, 0x1111, 54321, "ODD", "GOLD", 33),
                new Mon(155, 7, 300, 0xAAAA, 54321, "CYNDAQUIL", "GOLD", 33, 43));
        // 0x288A + 2 is the party species-list entry for the second member, the same spot the egg
        // test sets. The list therefore shows 200, while that record's own species byte is 252.
        save[0x288A + 2] = (byte) 200; // the species list itself stays plausible
        // The ten bytes from 0x28F2 + 11 become 10, 10, 20, 20 … 50, 50: five 16-bit words, each
        // 257 times a multiple of ten, for example 0x1414 = 5140. The PC check later expects HP
        // 10, Attack 20, Defence 30, Speed 40 and 50 for both special stats.
        for (int i = 0; i < 10; i++) save[0x28F2 + 11 + i] = (byte) (10 * (i / 2 + 1)); // Cyndaquil's stat exp, 2570 up
        return Files.write(dir.resolve("gold.sav"), save);
    }

    private static String q(Path p) {
        return "\"" + p + "\"";
    }

    @Test
    void testDetectionPrintsGenerationAndVersionOfEachFile() throws Exception {
        Path red = red(), gold = gold(), text = Files.writeString(dir.resolve("notes.txt"), "not a save\n");
        byte[] rom = new byte[0x150];
        System.arraycopy("POKEMON RED".getBytes(UTF_8), 0, rom, 0x134, 11);
        Files.write(dir.resolve("red.gb"), rom);
        // Starts a separate JVM with the test class path, using Surefire's when that property is
        // set, and runs TestDetection on three files with standard error merged into the same
        // stream.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstdout.encoding=UTF-8", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "TestDetection", red.toString(), gold.toString(), text.toString()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so a child that fills the pipe cannot
        // stall. waitFor then gives it at most one minute.
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertTrue(p.waitFor(1, TimeUnit.MINUTES), out);
        // Red must be detected exactly, Gold only as the Gold/Silver pair, and the text file must
        // get null for both.
        assertTrue(out.contains("red.sav generation=GEN1 version=Detected[game=RED, label=Pokémon Red, exact=true]"), out);
        assertTrue(out.contains("gold.sav generation=GEN2 version=Detected[game=GOLD, label=Pokémon Gold/Silver, exact=false]"), out);
        assertTrue(out.contains("notes.txt generation=null version=null"), out);
    }

    @Test
    void legacyReadListsThePartyOfBothGenerations() throws Exception {
        // A Gen 2 party of two members.
        byte[] eggs = GbSaves.gen2(new Mon(158, 5, 135, 0xA5C3, 54321, "TOTO", "GOLD", 33, 43),
                new Mon(175, 5, 135, 0x1111, 54321, "EGG", "GOLD", 33));
        eggs[0x288A + 2] = (byte) 0xFD; // the second is an egg
        String out = Host.run(dir.resolve("world"), "/openrommachine legacyread RED " + q(red()),
                "/openrommachine legacyread GOLD " + q(gold()), "/openrommachine legacyread SILVER " + q(Files.write(dir.resolve("eggs.sav"), eggs)),
                "/openrommachine legacyread GREEN " + q(red()));
        // The expected text is one contiguous block, so the records left out must be absent: Red's
        // box Pokemon, Gold's second record and the egg. Index 31 is listed but marked as not
        // transferable, and GREEN is refused by name.
        assertTrue(out.contains("""
                  [1] species#153 "BULBY" Lv5
                  [2] species#31 "GLITCH" Lv10 - CANNOT TRANSFER: unrecognized internal species index
                  [3] species#84 "PIKACHU" Lv12
                  [1] dex#152 "CHIKO" Lv5
                  [3] dex#155 "CYNDAQUIL" Lv7
                  [1] dex#158 "TOTO" Lv5
                Unknown legacy game "GREEN" - expected one of RED, BLUE, YELLOW, GOLD, SILVER, CRYSTAL
                """), out);
    }

    @Test
    void legacyTakeMovesOneIntoThePcAndLeavesTheSaveAsItWas() throws Exception {
        Path red = red(), gold = gold();
        byte[] redBefore = Files.readAllBytes(red), goldBefore = Files.readAllBytes(gold);
        // Party slots: Red 1 is taken, Red 2 (index 31) is refused and Red 5 is past the
        // three-member party. Gold 2 (species byte 252) reads as empty, and Gold 3 is taken.
        String out = Host.run(dir.resolve("world"), "/openrommachine legacytake RED 1 " + q(red),
                "/openrommachine legacytake RED 2 " + q(red), "/openrommachine legacytake RED 5 " + q(red),
                "/openrommachine legacytake GOLD 2 " + q(gold), "/openrommachine legacytake GOLD 3 " + q(gold), "!pc");
        assertTrue(out.contains("Transferred into your PC. This save was only READ, not modified"), out);
        assertTrue(out.contains("That Pokemon can't be transferred (unrecognized species).\nParty slot 5 is empty.\n"
                + "Party slot 2 is empty.\nTransferred into your PC."), out);
        assertTrue(out.contains("0/0: Bulbasaur, level 5, nickname BULBY\n0/1: Cyndaquil, level 7, nickname CYNDAQUIL\n"
                + "2 Pokemon in the PC."), out);
        // legacytake must only read its save, so both saves are byte-identical afterwards.
        assertArrayEquals(redBefore, Files.readAllBytes(red));
        assertArrayEquals(goldBefore, Files.readAllBytes(gold));
        // Finds the first .dat file under the PC store folder and reads it as compressed NBT. Box0
        // Slot1 is CYNDAQUIL, the second take, and its EVs come from the stat exp set in gold().
        try (Stream<Path> files = Files.walk(dir.resolve("world/pokemon/pcstore"))) {
            Path pc = files.filter(p -> p.toString().endsWith(".dat")).findFirst().orElseThrow();
            assertEquals("{ATTACK:20,DEFENCE:30,HP:10,SPECIAL_ATTACK:50,SPECIAL_DEFENCE:50,SPEED:40}", NbtIo.readCompressed(pc,
                    NbtAccounter.unlimitedHeap()).getCompound("Box0").getCompound("Slot1").getCompound("EVs").toString());
        }
    }

    @Test
    void virtualConsoleReturnWritesWhatPokemonBankWouldIntoSunAndMoon() throws Exception {
        Path red = red(), sun = Files.write(dir.resolve("sun.sav"), sunSave()), out = dir.resolve("sun-out.sav");
        // The take of slot 2 moves MEW to PC 0/0, and the take of slot 1 moves CHARMANDER
        // (species#176) to 0/1. The return of 0/1 as FIRERED is refused, so Charmander is still
        // there for the Sun return.
        String log = Host.run(dir.resolve("world"), UTF8_OUT, "/openrommachine take RED 2 " + q(red) + " -",
                "/openrommachine take RED 1 " + q(red) + " -",
                "/openrommachine return 0 1 FIRERED " + q(sun) + " - " + q(dir.resolve("fr.sav")),
                "/openrommachine return 0 1 POKEMON_SUN " + q(sun) + " - " + q(out),
                "/openrommachine return 0 0 POKEMON_SUN " + q(sun) + " - " + q(dir.resolve("mew-out.sav")), "!pc");
        assertTrue(log.contains("Transferred species#176 into your PC, and removed it from the source save."), log);
        assertTrue(log.contains("Game Boy Pokémon go on only through Pokémon Bank, into Sun, Moon, Ultra Sun or Ultra Moon."), log);
        assertTrue(log.contains("Sent back into a new copy of the save at mew-out.sav and removed it from your PC.\n"
                + "The PC is empty."), log);
        // Each written slot at 0x4E00 is decrypted with VcToPk7 before its fields are read.
        // Species 151 confirms that MEW came from PC 0/0.
        byte[] mew = VcToPk7.decryptFromStorage(Arrays.copyOfRange(Files.readAllBytes(dir.resolve("mew-out.sav")), 0x4E00, 0x4E00 + 232));
        assertEquals(151, VanillaGen6SaveReader.u16(mew, 0x08));
        assertTrue(flawlessIvs(mew) >= 5, "Mew keeps the five flawless IVs the VC leg drew");
        byte[] save = Files.readAllBytes(out);
        byte[] pk7 = VcToPk7.decryptFromStorage(Arrays.copyOfRange(save, 0x4E00, 0x4E00 + 232));
        // Charmander's checks cover species 4, ability 94 with 4 at 0x15, and nature 314 % 25 = 14
        // from its EXP of 314. They also cover the VC met location and version, ID 12345 and OT
        // ASH from the Red record, SUN from the save's trainer, the nickname in mixed case and its
        // three moves.
        assertTrue(flawlessIvs(pk7) >= 3, "three flawless IVs for any other species");
        assertEquals(4, VanillaGen6SaveReader.u16(pk7, 0x08)); // Charmander
        assertEquals(94, pk7[0x14]); // Solar Power, its hidden ability
        assertEquals(4, pk7[0x15]);
        assertEquals(314 % 25, pk7[0x1C]); // nature = EXP % 25
        assertEquals(VcToPk7.MET_LOCATION_VC1, VanillaGen6SaveReader.u16(pk7, 0xDA));
        assertEquals(VcToPk7.VER_RD, pk7[0xDF]);
        assertEquals(12345, VanillaGen6SaveReader.u16(pk7, 0x0C));
        assertEquals("ASH", UpwardText.decodeGen6(pk7, 0xB0, 24));
        assertEquals("SUN", UpwardText.decodeGen6(pk7, 0x78, 24));
        assertEquals("Charmander", UpwardText.decodeGen6(pk7, 0x40, 24));
        assertEquals(List.of(10, 45, 52), List.of(VanillaGen6SaveReader.u16(pk7, 0x5A),
                VanillaGen6SaveReader.u16(pk7, 0x5C), VanillaGen6SaveReader.u16(pk7, 0x5E)));
        // The save holding Charmander must still pass the writer's own validation.
        assertTrue(Gen7StorageWriter.validate(save, RomPokemonRecord.SourceGame.POKEMON_SUN));
    }

    private static int flawlessIvs(byte[] pk7) {
        // The IVs are six 5-bit fields packed from bit 0 of the word at 0x74. A field of 31 counts
        // as flawless, so a word whose low 15 bits are all set gives 3.
        long word = VanillaGen6SaveReader.u32(pk7, 0x74);
        int n = 0;
        for (int i = 0; i < 6; i++) if ((word >>> (5 * i) & 31) == 31) n++;
        return n;
    }

    /** An empty Sun save: trainer SUN (English, Americas), "BEEF" table, box block CRC in the table. */
    private static byte[] sunSave() {
        // The save is 0x6BE00 bytes long, so the table 0x200 bytes from its end starts at 0x6BC00.
        byte[] s = new byte[0x6BE00];
        // Trainer fields sit in the block at 0x1200. The name "SUN" is written one character every
        // two bytes from 0x38, with the other bytes left zero.
        s[0x1200 + 0x35] = 2;
        s[0x1200 + 0x34] = 1;
        s[0x1200 + 0x2F] = 49;
        for (int i = 0; i < 3; i++) s[0x1200 + 0x38 + 2 * i] = (byte) "SUN".charAt(i);
        // The CRC covers 32 × 30 × 232 = 222720 = 0x36600 bytes from 0x4E00, the whole box block.
        int table = s.length - 0x200, crc = Gen7StorageWriter.crc(s, 0x4E00, 32 * 30 * 232);
        System.arraycopy("FEEB".getBytes(UTF_8), 0, s, table + 0x10, 4);
        // Entry 14 starts 0x14 + 14 × 8 bytes into the table, and its checksum goes low byte first
        // at +6 and +7. That puts it at 0x6BC00 + 0x14 + 0x70 + 6 = 0x6BC8A, the offset the Gen 7
        // tests read it from.
        s[table + 0x14 + 14 * 8 + 6] = (byte) crc;
        s[table + 0x14 + 14 * 8 + 7] = (byte) (crc >>> 8);
        return s;
    }
}
