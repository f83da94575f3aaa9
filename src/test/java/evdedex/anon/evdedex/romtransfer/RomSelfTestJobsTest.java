/*
 * Runs the /openrommachine selftest and selftestup commands through the Host launcher on FireRed,
 * Platinum and Red saves built in the temp folder. It then reads the printed output, the report
 * file that output names and the working copies beside that report. Each test checks the printed
 * lines, that the saves passed in stay byte-identical, and what the copies hold afterwards. The
 * dev-test property in DEV, or a client distribution, lets the commands run; without either they
 * are refused and write nothing.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;
import saves.DsSaves;
import saves.GbaSaves;

/** /openrommachine selftest and selftestup run from the launcher on saves built here: the report, the copies, the given saves. */
class RomSelfTestJobsTest {
    /**
     * JVM option handed to Host.run; the refusal test shows that a dedicated server runs neither
     * self-test without it.
     */
    private static final List<String> DEV = List.of("-Dromtransfer.devtests=true");
    /**
     * Species 1 with a trainer id built from 54321 in the upper 16 bits and 12345 in the lower,
     * 3559993401, which needs a long because it passes Integer.MAX_VALUE; the upward test expects
     * this pid and id back unchanged.
     */
    private static final byte[] BULBA = GbaSaves.pk3(new GbaSaves.Mon(1, 0x12345678L, 54321L << 16 | 12345, "BULBA", 135), false);
    private static final byte[] TREECKO = GbaSaves.pk3(new GbaSaves.Mon(277, 0x0BADCAFEL, 54321L << 16 | 12345, "TREECKO", 135), false);

    @TempDir
    Path dir;

    /**
     * Writes a FireRed save with BULBA in box 1 slot 1 and TREECKO in slot 2; each call overwrites
     * fr.sav in the temp folder.
     */
    private Path fireRed() throws Exception {
        return Files.write(dir.resolve("fr.sav"), GbaSaves.vanilla().box(1, 1, BULBA).box(1, 2, TREECKO).bytes());
    }

    /**
     * The read reports these as 2 Pokemon in the boxes, so a Pokemon carried up lands in box 1
     * slot 3.
     */
    private Path platinum() throws Exception {
        return Files.write(dir.resolve("pt.sav"), DsSaves.gen4(false, DsSaves.pk45(false, 393, 0x01234567L, 8000, 67, "PIPLUP", 33, 45),
                DsSaves.pk45(false, 155, 0x0BCD1234L, 8000, 66, "CYNDAQUIL", 33, 52)));
    }

    /**
     * Wraps the path in double quotes so it reaches the command as one quoted argument even if it
     * holds spaces.
     */
    private static String q(Path p) {
        return "\"" + p + "\"";
    }

    /**
     * Fails on the first missing part, printing that part and then the whole output.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + "\n---\n" + out);
    }

    /** The 80 bytes of box 1 slot {@code slot} in a FireRed save's newest copy of section 5. */
    private static byte[] box1(Path save, int slot) throws Exception {
        byte[] s = Files.readAllBytes(save);
        int at = -1;
        // Walks the 28 sections of 0x1000 bytes in the first 0x1C000 and keeps the one whose id at
        // +0xFF4 is 5 and whose counter at +0xFFC is highest, so the newest copy wins; if none has
        // id 5, at stays -1 and copyOfRange below throws.
        for (int o = 0; o < 0x1C000; o += 0x1000)
            if (DsSaves.u16(s, o + 0xFF4) == 5 && (at < 0 || DsSaves.u32(s, o + 0xFFC) > DsSaves.u32(s, at + 0xFFC))) at = o;
        // Slots start 4 bytes into the section and are 80 bytes each, so slot 2 is bytes at+84 up
        // to at+164.
        return Arrays.copyOfRange(s, at + 4 + 80 * (slot - 1), at + 84 + 80 * (slot - 1));
    }

    /** The report file the command named last. */
    private static Path report(String out) {
        Matcher m = Pattern.compile("Full report: (.*)").matcher(out);
        Path last = null;
        while (m.find()) last = Path.of(m.group(1).trim());
        assertTrue(last != null && Files.isRegularFile(last), out);
        return last;
    }

    @Test
    void selftestSendsAFireRedPokemonInAndBackOnACopyOfTheSave() throws Exception {
        Path fr = fireRed();
        byte[] given = Files.readAllBytes(fr);
        // The trailing !pc lists the test player's PC after the self-test, and the expected "The
        // PC is empty." shows the run leaves nothing behind.
        String out = Host.run(dir.resolve("saves/world"), DEV, "/openrommachine selftest FIRERED " + q(fr), "!pc");
        assertHas(out, """
                ROM self-test FIRERED on fr.sav: PASS (4 checks)
                read: 2 Pokemon in the boxes of fr.sav
                transfer in: SUCCESS | PC 0/0 = bulbasaur (ROM origin FIRERED) | save box 1 slot 1 emptied, 1 left (was 2)  OK
                send back: SUCCESS | PC slot emptied | save box 1 slot 1 byte-identical to the original, 2 in the save (was 2)  OK
                transfer in again: SUCCESS | NBT identical to the first arrival | differs between two conversions anyway: ~UUID  OK
                send back again: SUCCESS | PC slot emptied | save box 1 slot 1 byte-identical to the original, 2 in the save (was 2)  OK
                Full report:\s""" + dir.resolve("saves/rom-selftest/rom-"), "The PC is empty.");
        // The working copy sits beside the report. The given fr.sav must be unchanged, while the
        // copy's box 1 slots must match BULBA and TREECKO byte for byte after two round trips.
        Path report = report(out), copy = report.resolveSibling("fr.sav");
        assertTrue(Files.readString(report).endsWith("(the save copy the test worked on: " + copy + ")\n"));
        assertArrayEquals(given, Files.readAllBytes(fr));
        assertArrayEquals(BULBA, box1(copy, 1));
        assertArrayEquals(TREECKO, box1(copy, 2));
    }

    @Test
    void selftestupCarriesAFireRedPokemonIntoACopyOfAPlatinumSave() throws Exception {
        Path fr = fireRed(), pt = platinum();
        byte[] givenFr = Files.readAllBytes(fr), givenPt = Files.readAllBytes(pt);
        String out = Host.run(dir.resolve("saves/world"), DEV,
                "/openrommachine selftestup FIRERED " + q(fr) + " PLATINUM " + q(pt));
        assertHas(out, """
                Upward self-test FIRERED -> PLATINUM on fr.sav -> pt.sav: PASS (2 checks)
                read: 2 Pokemon in the boxes of fr.sav, 2 in pt.sav
                Full report:\s""" + dir.resolve("saves/rom-selftest/up-"));
        // work is the run's folder, which holds the source/ and target/ copies of the two saves.
        Path report = report(out), work = report.getParent();
        assertHas(Files.readString(report), """
                transfer in: SUCCESS | PC 0/0 = bulbasaur (ROM origin FIRERED) | source box 1 slot 1 emptied  OK
                send up: SUCCESS | PC slot emptied | PLATINUM box 1 slot 3 holds it, species PID OT IVs level nature shiny kept, \
                3 in the target (was 2)  OK
                """);
        assertArrayEquals(givenFr, Files.readAllBytes(fr));
        assertArrayEquals(givenPt, Files.readAllBytes(pt));
        // Only the source copy loses its slot: its box 1 slot 1 is all zeros, unlike the given
        // fr.sav checked above.
        assertArrayEquals(new byte[80], box1(work.resolve("source/fr.sav"), 1));
        // Index 2 is the third record read from the target copy, after the two Platinum Pokemon it
        // was built with. It must sit in box 1 slot 3 with species 1 and BULBA's pid, trainer id
        // and nickname.
        RomPokemonRecord up = VanillaGen4Gen5SaveReader.readPartyAndBoxes(work.resolve("target/pt.sav"), SourceGame.PLATINUM).get(2);
        assertEquals(List.of(1, 3, 1, 0x12345678L, 54321L << 16 | 12345, "BULBA"),
                List.of(up.boxNumber, up.slotNumber, up.rawSpeciesIndex, up.pid, up.otid, up.nickname));
    }

    @Test
    void aDedicatedServerWithoutTheDevTestPropertyRefusesBoth() throws Exception {
        Path fr = fireRed(), pt = platinum();
        // No DEV list here, so the host starts without the dev-test property.
        String out = Host.run(dir.resolve("saves/world"), "/openrommachine selftest FIRERED " + q(fr),
                "/openrommachine selftestup FIRERED " + q(fr) + " PLATINUM " + q(pt));
        String refusal = "ROM machine self-tests are developer diagnostics: one can hold the server thread long enough for the "
                + "watchdog to stop the server. They run in singleplayer, or on a test server started with -Dromtransfer.devtests=true.\n";
        // Both commands print the same refusal, and neither a report nor the rom-selftest folder
        // is created.
        assertHas(out, refusal + refusal);
        assertFalse(out.contains("Full report"), out);
        assertFalse(Files.exists(dir.resolve("saves/rom-selftest")), out);
    }

    /** Singleplayer needs no property; an empty save and a downward carry fail, a one-way game is tested one way,
     *  and the same fake player's ledger refuses what an earlier run left in its PC. */
    @Test
    void verdictsOfTheReportsInSingleplayer() throws Exception {
        Path empty = Files.write(dir.resolve("empty.sav"), GbaSaves.vanilla().bytes()), pt = platinum(), fr = fireRed();
        Path red = Files.write(dir.resolve("red.sav"), GbSaves.gen1(new GbSaves.Mon[0], new GbSaves.Mon(0x99, 5, 135, 0xABCD, 1234, "BULBA", "ASH", 33)));
        // The client distribution counts as singleplayer, so no property is passed. RED is tested
        // twice so the second run meets what the first left in the PC.
        String out = Host.run(dir.resolve("saves/world"), List.of("-Dstubhost.dist=client"),
                "/openrommachine selftest FIRERED " + q(empty), "/openrommachine selftestup PLATINUM " + q(pt) + " FIRERED " + q(fr),
                "/openrommachine selftest RED " + q(red), "/openrommachine selftest RED " + q(red));
        assertHas(out, """
                ROM self-test FIRERED on empty.sav: FAIL (1 of 1 checks failed)
                read: 0 Pokemon in the boxes of empty.sav
                FAIL: no transferable Pokemon in the save
                """, """
                Upward self-test PLATINUM -> FIRERED on pt.sav -> fr.sav: FAIL (1 of 1 checks failed)
                read: 2 Pokemon in the boxes of pt.sav, 2 in fr.sav
                """, """
                ROM self-test RED on red.sav: PASS (1 checks)
                read: 1 Pokemon in the boxes of red.sav
                """, """
                 | save box 1 slot 1 emptied, 0 left (was 1)  OK
                send back: RED is one-way - not tried (expected); it stays in the test player's PC
                """, """
                ROM self-test RED on red.sav: nothing tested
                read: 1 Pokemon in the boxes of red.sav
                (every transferable Pokemon was already brought in by an earlier run - 1 refused as duplicates, correctly)
                """);
        // Cutting the output before the first RED run makes report() return the upward test's
        // report, since report() takes the last match.
        assertHas(Files.readString(report(out.substring(0, out.indexOf("ROM self-test RED")))),
                "FAIL: no Pokemon in pt.sav can be carried to FIRERED (first refusal: PLATINUM Pok\u00e9mon can't be sent to FIRERED.)");
    }
}
