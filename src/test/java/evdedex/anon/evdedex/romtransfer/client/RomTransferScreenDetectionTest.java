/*
 * Calls RomTransferScreen's private legacyCandidates by reflection on Gen 1 and Gen 2 saves from
 * GbSaves and on a blank file, and checks neverSaved on the same files. A Gen 1 save offers the
 * whole Red, Blue and Yellow family until a .gb file with a Yellow title sits beside it. A Gen 2
 * save offers Gold and Silver, and a file of the blank pattern offers none.
 */
package evdedex.anon.evdedex.romtransfer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.GbSaves;
import evdedex.anon.evdedex.romtransfer.GbSaves.Mon;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which game the screen offers for a Game Boy save, and when it calls a save never saved. */
class RomTransferScreenDetectionTest {
    @TempDir
    Path dir;

    @Test
    void gameBoySavesOfferOneGameWhenKnownAndTheFamilyOtherwise() throws Exception {
        // legacyCandidates is private and static, so it is fetched by reflection and invoked with
        // a null receiver.
        Method candidates = RomTransferScreen.class.getDeclaredMethod("legacyCandidates", Path.class);
        candidates.setAccessible(true);
        Mon mon = new Mon(153, 5, 135, 0, 1, "A", "B", 33);
        // red.sav goes into its own folder a, so the ROM written later sits beside it and not
        // beside gold.sav.
        Path red = Files.write(Files.createDirectories(dir.resolve("a")).resolve("red.sav"), GbSaves.gen1(new Mon[] {mon}));
        Path gold = Files.write(dir.resolve("gold.sav"), GbSaves.gen2(mon));
        assertEquals(List.of(SourceGame.RED, SourceGame.BLUE, SourceGame.YELLOW), candidates.invoke(null, red));
        assertEquals(List.of(SourceGame.GOLD, SourceGame.SILVER), candidates.invoke(null, gold));
        // A 0x150-byte stub holding only the title at 0x134, written as red.gb beside red.sav.
        byte[] rom = new byte[0x150];
        System.arraycopy("POKEMON YELLOW".getBytes(), 0, rom, 0x134, 14);
        Files.write(dir.resolve("a").resolve("red.gb"), rom);
        assertEquals(List.of(SourceGame.YELLOW), candidates.invoke(null, red));

        // 0x8000 bytes: 0x2000 zeros, then 0xFF to the end.
        byte[] blank = new byte[0x8000];
        Arrays.fill(blank, 0x2000, blank.length, (byte) 0xFF);
        Path never = Files.write(dir.resolve("new.sav"), blank);
        assertEquals(List.of(), candidates.invoke(null, never));
        assertTrue(RomTransferScreen.neverSaved(never));
        assertFalse(RomTransferScreen.neverSaved(red));
        // The same pattern padded with 0x1000 zero bytes to 0x9000 is not called never saved, so
        // the size counts too.
        assertFalse(RomTransferScreen.neverSaved(Files.write(dir.resolve("big.sav"), Arrays.copyOf(blank, 0x9000))));
    }
}
