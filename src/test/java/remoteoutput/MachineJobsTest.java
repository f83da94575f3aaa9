/*
 * Drives the ROM machine through Host: it opens the menu on Gen 1 and Gen 3 saves, clicks button
 * ids built by encodeTransferId and encodeReturnId, sends client payloads and runs the remote
 * self-test. Tests check the console text together with the PC listed by !pc, the save file's
 * bytes, or both, so a refused action must leave the PC and the file as they were. Runs passed
 * SINGLEPLAYER act for the singleplayer owner; a run without it has its menu click refused, and a
 * legacy take sent to another world is turned away.
 */
package remoteoutput;

import static evdedex.anon.evdedex.romtransfer.RomTransferMenu.encodeReturnId;
import static evdedex.anon.evdedex.romtransfer.RomTransferMenu.encodeTransferId;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.GbSaves;
import evdedex.anon.evdedex.romtransfer.GbSaves.Mon;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import saves.GbaSaves;
import saves.PmdSaves;

/** The machine's menu, its buttons, the payloads a client sends and the remote self-test, through the launcher. */
class MachineJobsTest {
    /**
     * Passed as a JVM option to the launcher; without it, the clicking player is not the
     * singleplayer owner and menu clicks return false.
     */
    private static final List<String> SINGLEPLAYER = List.of("-Dstubhost.dist=client");
    /** Gen 1 box 1: its count byte, at the start of the open box's live copy. */
    private static final int BOX1_COUNT = 0x30C0;

    @TempDir
    Path dir;

    /** Red: Pikachu in the party; Charmander, a MissingNo. index (31) and Bulbasaur in box 1. */
    private Path red() throws Exception {
        // The party array comes first and the boxed records follow, so box 1 holds three records
        // before any transfer.
        return Files.write(dir.resolve("red.sav"), GbSaves.gen1(new Mon[] {
                new Mon(84, 12, 1728, 0xAAAA, 12345, "PIKACHU", "ASH", 84, 45)},
                new Mon(176, 8, 314, 0x7777, 12345, "CHARMANDER", "ASH", 10, 45, 52),
                new Mon(31, 10, 560, 0x1234, 12345, "GLITCH", "ASH", 1),
                new Mon(153, 5, 135, 0xA5C3, 12345, "BULBY", "ASH", 33, 45)));
    }

    private static String q(Path p) {
        return "\"" + p + "\"";
    }

    private static String click(int id) {
        return "!click " + id;
    }

    /**
     * The exact line the host prints after a click, with the button id and whether the menu
     * accepted it.
     */
    private static String clicked(int id, boolean result) {
        return "RomTransferMenu.clickMenuButton(" + id + ") -> " + result;
    }

    @Test
    void menuOpensOnASaveAndItsButtonTransfers() throws Exception {
        Path red = red();
        String out = Host.run(dir.resolve("world"), SINGLEPLAYER, "/openrommachine menu RED " + q(red) + " -",
                click(encodeTransferId(0, 0, 0, 3)), "!pc");
        assertTrue(out.contains(clicked(encodeTransferId(0, 0, 0, 3), true)), out);
        assertTrue(out.contains("0/3: Charmander, level 8\n1 Pokemon in the PC."), out);
        // One boxed Pokemon was removed, so the count byte drops from 3 to 2.
        assertEquals(2, Files.readAllBytes(red)[BOX1_COUNT]);
    }

    /** FireRed: the return button writes the Pokemon back into the save, refusing an occupied slot first. */
    @Test
    void menuButtonReturnsAPokemonToAGen3Save() throws Exception {
        // Both records share one trainer id, with high 16 bits 54321 and low 16 bits 12345.
        // Bulbasaur sits in box 1 slot 1 and Treecko in slot 2.
        byte[] original = GbaSaves.vanilla().box(1, 1, GbaSaves.pk3(new GbaSaves.Mon(1, 0x12345678L, 54321L << 16 | 12345, "BULBA", 135), false))
                .box(1, 2, GbaSaves.pk3(new GbaSaves.Mon(277, 0x0BADCAFEL, 54321L << 16 | 12345, "TREECKO", 135), false)).bytes();
        Path fr = Files.write(dir.resolve("fr.sav"), original);
        // The take empties box 1 slot 1. Returning to slot 2 must fail on Treecko, then returning
        // to slot 1 succeeds.
        int take = encodeTransferId(0, 0, 0, 0), occupied = encodeReturnId(0, 0, 1, 2), back = encodeReturnId(0, 0, 1, 1);
        String out = Host.run(dir.resolve("world"), SINGLEPLAYER, "/openrommachine menu FIRERED " + q(fr) + " -",
                click(take), "!pc", click(occupied), click(back), "!pc", "/openrommachine read FIRERED " + q(fr) + " -");
        assertTrue(out.contains("0/0: Bulbasaur, level 5, nickname BULBA\n1 Pokemon in the PC."), out);
        assertTrue(out.contains("return result=ORIGIN_SLOT_OCCUPIED game=FIRERED pcBox=0 pcSlot=0 romBox=1 romSlot=2"), out);
        assertTrue(out.contains(clicked(occupied, false)), out);
        // A successful return removes the Pokemon from the PC before the next listing.
        assertTrue(out.contains(clicked(back, true) + "\nThe PC is empty."), out);
        // The final read shows the returned record back in slot 1, ahead of the untouched Treecko.
        assertTrue(out.contains("  [1] species#1 \"BULBA\" (boxed, level from EXP)\n  [2] species#277 \"TREECKO\""), out);
        // Two writes later the newest save is slot A again, its box 1 slot 1 the record as it was.
        byte[] now = Files.readAllBytes(fr);
        assertArrayEquals(Arrays.copyOfRange(original, 0x5004, 0x5054), Arrays.copyOfRange(now, 0x5004, 0x5054));
        assertEquals(3, now[0x5FFC]);
    }

    /** What a click must not do: act for a player who is not the singleplayer owner, fill an occupied slot, move
     *  an untransferable record, or act on an id of no slot or of both tags. */
    @Test
    void menuButtonsRefuse() throws Exception {
        Path red = red();
        byte[] before = Files.readAllBytes(red);
        // This run has no SINGLEPLAYER option, so the click is refused and the save bytes must
        // stay identical.
        String out = Host.run(dir.resolve("world"), "/openrommachine menu RED " + q(red) + " -",
                click(encodeTransferId(0, 0, 0, 0)), "!pc");
        assertTrue(out.contains(clicked(encodeTransferId(0, 0, 0, 0), false)), out);
        assertArrayEquals(before, Files.readAllBytes(red));

        int first = encodeTransferId(0, 0, 0, 0), glitch = encodeTransferId(0, 0, 0, 1);
        int occupied = encodeTransferId(0, 1, 0, 0), noRecord = encodeTransferId(0, 2, 0, 1);
        int noBox = encodeTransferId(0, 1, 255, 0), emptyPcSlot = encodeReturnId(0, 5, 1, 1);
        // Clicks run in order: first moves Charmander, then every other id must be refused without
        // changing the PC or the save.
        out = Host.run(dir.resolve("world"), SINGLEPLAYER, "/openrommachine menu RED " + q(red) + " -",
                click(first), click(glitch), click(occupied), click(noRecord), click(noBox), click(-1),
                click(emptyPcSlot), "/openrommachine menu red2 " + q(red) + " -", "!pc");
        assertTrue(out.contains(clicked(first, true)), out);
        // Each refused id must print false, including -1, the value encodeTransferId returns for
        // out-of-range fields.
        for (int id : new int[] {glitch, occupied, noRecord, noBox, -1, emptyPcSlot}) {
            assertTrue(out.contains(clicked(id, false)), id + "\n" + out);
        }
        assertTrue(out.contains("return result=NOT_FOUND game=RED pcBox=0 pcSlot=5"), out);
        // The game name is upper-cased before lookup, so red2 is reported as RED2.
        assertTrue(out.contains("Unknown game \"RED2\" - expected one of ["), out);
        assertTrue(out.contains("0/0: Charmander, level 8\n1 Pokemon in the PC."), out);
        // Only first moved anything, so the count byte reads 2, as after a single transfer.
        assertEquals(2, Files.readAllBytes(red)[BOX1_COUNT]);
        assertEquals(-1, encodeTransferId(128, 0, 0, 0));
        assertEquals(-1, encodeReturnId(0, 64, 0, 0));
        // Out-of-range fields give -1: 128 in the first or fourth argument, or 64 in
        // encodeReturnId's second.
        assertEquals(-1, encodeTransferId(0, 0, 0, 128));
        assertEquals(0x1042818A, encodeTransferId(2, 5, 3, 10));
    }

    @Test
    void loadRomSourceReopensTheOpenMenuOnASave() throws Exception {
        Path red = red();
        int id = encodeTransferId(0, 0, 0, 0);
        String out = Host.run(dir.resolve("world"), SINGLEPLAYER,
                "!send LoadRomSourcePayload RED " + q(red) + " -", click(id),
                "!use", click(id), "!send LoadRomSourcePayload NOSUCHGAME " + q(red) + " -",
                "!send LoadRomSourcePayload RED " + q(red) + " -", click(id), "!pc");
        // Before !use the click reaches the player's InventoryMenu and returns false.
        assertTrue(out.contains("InventoryMenu.clickMenuButton(" + id + ") -> false"), out);
        // After !use the click reaches RomTransferMenu and is still refused; it succeeds only
        // after a valid LoadRomSourcePayload.
        assertTrue(out.contains(clicked(id, false) + "\n"), out);
        // An unknown game name fails in an enum lookup, and the error is printed instead of
        // stopping the run.
        assertTrue(out.contains("Could not load that ROM/save: IllegalArgumentException: No enum constant"), out);
        assertTrue(out.contains(clicked(id, true)), out);
        assertTrue(out.contains("0/0: Charmander, level 8\n1 Pokemon in the PC."), out);
    }

    /** A party take leaves the save as it was (LegacyTransferService.take removes box slots only). */
    @Test
    void takeLegacyMovesAPartyPokemonIntoThePc() throws Exception {
        Path red = red();
        byte[] before = Files.readAllBytes(red);
        String out = Host.run(dir.resolve("world"), SINGLEPLAYER, "!send TakeLegacyPayload RED " + q(red) + " 0 1",
                "!send TakeLegacyPayload RED " + q(red) + " 0 4", "!pc");
        // Party slot 1 moves Pikachu into the PC with the save untouched, and slot 4 of a
        // one-Pokemon party is reported empty.
        assertTrue(out.contains("Transferred into your PC. This save was only READ, not modified"), out);
        assertTrue(out.contains("Party slot 4 is empty."), out);
        assertTrue(out.contains("0/0: Pikachu, level 12, nickname PIKACHU\n1 Pokemon in the PC."), out);
        assertArrayEquals(before, Files.readAllBytes(red));

        // A run in another world without the client option refuses the payload because it names a
        // local save path.
        out = Host.run(dir.resolve("server"), "!send TakeLegacyPayload RED " + q(red) + " 0 1", "!pc");
        assertTrue(out.contains("Use the ROM box grid for server transfers; local save paths cannot be opened"), out);
        assertTrue(out.contains("The PC is empty."), out);
    }

    /** Mystery Dungeon saves take Pokemon back, so the self-test runs its send-back too; a second Pokemon lets it
     *  try the moves that must not happen. */
    @Test
    void remoteTestReportsOnACopyAndNeedsDevTestsOnADedicatedServer() throws Exception {
        Path save = Files.write(dir.resolve("rrt.sav"), PmdSaves.rrt(List.of(
                new PmdSaves.Mon(1, 155, 5, 64, "Cyndaquil", 154), new PmdSaves.Mon(2, 158, 5, 65, "Totodile", 154),
                new PmdSaves.Mon(3, 25, 9, 0, "Sparky", 188, 190), new PmdSaves.Mon(4, 7, 9, 0, "Squirtle", 154))));
        byte[] before = Files.readAllBytes(save);
        String line = "/openrommachine remotetest PMD_RED_RESCUE_TEAM " + q(save);
        // Without -Dromtransfer.devtests=true, the command only prints that self-tests are
        // diagnostics, and no step runs.
        String out = Host.run(dir.resolve("world"), line);
        assertTrue(out.contains("ROM machine self-tests are developer diagnostics"), out);
        assertFalse(out.contains("transfer in:"), out);

        out = Host.run(dir.resolve("world"), List.of("-Dromtransfer.devtests=true"), line, "!pc");
        assertTrue(out.contains("open: client menu built from the extra data - game PMD_RED_RESCUE_TEAM, 2 records"), out);
        assertTrue(out.contains("must-not-move: into an occupied PC slot: refused;"), out);
        // The transfer step moves Sparky (species 25) into PC 0/0 and empties its source slot; the
        // send-back then restores the record byte for byte.
        assertTrue(out.contains("transfer in: DONE \"ROM transfer completed and both saves confirmed.\" | PC 0/0 = pikachu"
                + " | source slot 1/4 emptied  OK"), out);
        assertTrue(out.contains("send back: DONE \"ROM transfer completed and both saves confirmed.\" | PC slot emptied"
                + " | save slot Sparky #25 byte-identical to the original  OK"), out);
        assertTrue(out.contains("(limit 1048576)  OK"), out);
        assertFalse(out.contains("FAIL"), out);
        // Because the send-back empties the PC slot, the world's PC ends empty.
        assertTrue(out.contains("The PC is empty."), out);
        // The self-test works on a copy: the given save is unchanged, and exactly one
        // remote-client- copy appears in rom-selftest, beside the world folder.
        assertArrayEquals(before, Files.readAllBytes(save));
        try (var copies = Files.list(dir.resolve("rom-selftest"))) {
            assertEquals(1, copies.filter(p -> p.getFileName().toString().startsWith("remote-client-")).count());
        }
    }
}
