/*
 * Drives read, take and return of the open-rom-machine command against Mystery Dungeon saves that
 * PmdSaves builds in a temporary directory. Each command goes through Host.run, and the test
 * checks the printed output. Listings number entries from 1, so storage index 5 shows as [6].
 * After a take or return, the file is parsed again with PmdSave to check that both save copies
 * still validate and which storage entries were emptied or kept.
 */
package remoteoutput;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.pmd.PmdSave;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import saves.PmdSaves;
import saves.PmdSaves.Mon;

/** /openrommachine read, take and return on Mystery Dungeon saves, through the launcher. */
class PmdJobsTest {
    @TempDir
    Path dir;

    /** Sky: hero and partner on the team, Riolu (id 489) at index 5 (box 1 slot 6), a story monster (id 540) at index 6. */
    private Path sky() throws Exception {
        return Files.write(dir.resolve("sky.sav"), PmdSaves.sky("Hero", List.of(new Mon(0, 4, 5, 0xD6, "Hero", 154),
            new Mon(1, 7, 5, 0xD7, "Squirtle", 154), new Mon(5, 489, 12, 1, "Riolu", 129, 190, 1),
            new Mon(6, 540, 10, 1, "Grovyle", 154))));
    }

    /**
     * Red Rescue Team: index 0 free, hero at 1, partner at 2, "Wobbles" (Wobbuffet, id 227) at 3, the Decoy (id 421, no
     * species) at 4, Treecko (id 277) at 5.
     */
    private Path rrt() throws Exception {
        return Files.write(dir.resolve("rrt.sav"), PmdSaves.rrt(List.of(new Mon(1, 155, 5, 64, "Cyndaquil", 154),
            new Mon(2, 158, 5, 65, "Totodile", 154), new Mon(3, 227, 9, 0, "Wobbles", 188, 190),
            new Mon(4, 421, 9, 0, "Decoy", 154), new Mon(5, 277, 7, 0, "Treecko", 154))));
    }

    /**
     * Plain text with a .sav name, for the case where the file parses as no Mystery Dungeon save
     * at all.
     */
    private Path notASave() throws Exception {
        return Files.writeString(dir.resolve("notes.sav"), "just some text\n");
    }

    @Test
    void readSky() throws Exception {
        String out = Host.run(dir.resolve("world"), "/openrommachine read PMD_EXPLORERS_OF_SKY \"" + sky() + "\" -",
            "/openrommachine read PMD_EXPLORERS_OF_SKY \"" + notASave() + "\" -");
        // Monster id 489 is listed as species#447, so the listing shows the converted species
        // number rather than the save's own id.
        assertTrue(out.contains("  [6] species#447 \"Riolu\" Lv12\n"), out);
        assertTrue(out.contains("  [7] species#0 \"Grovyle\" Lv10 - CANNOT TRANSFER: This is a Mystery Dungeon story character"), out);
        // The hero at index 0 is left out of the listing entirely, while the story monster is
        // listed but marked as not transferable.
        assertFalse(out.contains("\"Hero\""), out);
        // The text file gets the generic unreadable-save message, not the wrong-game message
        // checked in the Red Rescue Team test.
        assertTrue(out.contains("Could not read that save: Not a readable Mystery Dungeon save: not a supported Mystery Dungeon save: unknown"), out);
    }

    @Test
    void readRedRescueTeam() throws Exception {
        String out = Host.run(dir.resolve("world"), "/openrommachine read PMD_RED_RESCUE_TEAM \"" + rrt() + "\" -",
            "/openrommachine read PMD_RED_RESCUE_TEAM \"" + sky() + "\" -");
        assertTrue(out.contains("  [4] species#202 \"Wobbles\" Lv9\n"), out);
        assertTrue(out.contains("  [5] species#0 \"Decoy\" Lv9 - CANNOT TRANSFER: This is a Mystery Dungeon story character"), out);
        assertTrue(out.contains("  [6] species#252 \"Treecko\" Lv7\n"), out);
        // Reading the Sky file under the Red Rescue Team name is refused, naming the game the file
        // was recognised as.
        assertTrue(out.contains("Could not read that save: This is a Pokemon Mystery Dungeon: Explorers of Sky save, not PMD_RED_RESCUE_TEAM."), out);
    }

    @Test
    void takeSky() throws Exception {
        Path save = sky();
        byte[] before = Files.readAllBytes(save);
        String out = Host.run(dir.resolve("world"), "/openrommachine take PMD_EXPLORERS_OF_SKY 7 \"" + save + "\" -");
        assertTrue(out.contains("That Pokemon can't be transferred: This is a Mystery Dungeon story character"), out);
        // Item 7 is the story monster, and the refusal must leave the file byte for byte as it
        // was.
        assertArrayEquals(before, Files.readAllBytes(save));
        out = Host.run(dir.resolve("world"), "/openrommachine take PMD_EXPLORERS_OF_SKY 6 \"" + save + "\" -", "!pc");
        assertTrue(out.contains("Transferred species#447 into your PC, and removed it from the source save."), out);
        assertTrue(out.contains("0/0: Riolu, level 12\n"), out);
        PmdSave after = PmdSave.parse(Files.readAllBytes(save));
        assertTrue(after.primaryValid() && after.backupValid());
        // Index 5 is emptied in place: the story monster stays at index 6 rather than moving up.
        assertNull(after.storage().get(5));
        assertEquals(540, after.storage().get(6).monsterId());
    }

    @Test
    void takeRedRescueTeam() throws Exception {
        Path save = rrt();
        // Items 4, 5 and 6 are storage indices 3, 4 and 5, that is Wobbles, the Decoy and Treecko;
        // the refused middle take does not stop the third one.
        String out = Host.run(dir.resolve("world"), "/openrommachine take PMD_RED_RESCUE_TEAM 4 \"" + save + "\" -",
            "/openrommachine take PMD_RED_RESCUE_TEAM 5 \"" + save + "\" -",
            "/openrommachine take PMD_RED_RESCUE_TEAM 6 \"" + save + "\" -", "!pc");
        assertTrue(out.contains("Transferred species#202 into your PC, and removed it from the source save."), out);
        assertTrue(out.contains("That Pokemon can't be transferred: This is a Mystery Dungeon story character"), out);
        assertTrue(out.contains("Transferred species#252 into your PC, and removed it from the source save."), out);
        // The nickname is kept, and Treecko fills 0/1 after Wobbuffet at 0/0.
        assertTrue(out.contains("0/0: Wobbuffet, level 9, nickname Wobbles\n0/1: Treecko, level 7\n2 Pokemon in the PC."), out);
        PmdSave after = PmdSave.parse(Files.readAllBytes(save));
        assertNull(after.storage().get(3));
        assertNull(after.storage().get(5));
        // Only the two taken entries are cleared; the Decoy keeps index 4.
        assertEquals(421, after.storage().get(4).monsterId());
    }

    @Test
    void returnToRedRescueTeam() throws Exception {
        Path save = rrt(), copy = dir.resolve("back.sav");
        // Captured before the take, so the record compared at the end is Wobbles as stored at
        // index 3.
        byte[] taken = Files.readAllBytes(save);
        String out = Host.run(dir.resolve("world"), "/openrommachine take PMD_RED_RESCUE_TEAM 4 \"" + save + "\" -",
            "/openrommachine return 0 0 PMD_RED_RESCUE_TEAM \"" + save + "\" - " + copy,
            "/openrommachine read PMD_RED_RESCUE_TEAM \"" + copy + "\" -", "!pc");
        assertTrue(out.contains("Sent back into a new copy of the save at back.sav and removed it from your PC."), out);
        // In the copy Wobbles lands at [1], storage index 0, which is the entry the built save
        // left free.
        assertTrue(out.contains("  [1] species#202 \"Wobbles\" Lv9\n"), out);
        assertTrue(out.contains("The PC is empty."), out);
        PmdSave back = PmdSave.parse(Files.readAllBytes(copy));
        assertTrue(back.primaryValid() && back.backupValid());
        // The record sent back must match the taken one byte for byte.
        assertArrayEquals(PmdSave.parse(taken).storage().get(3).rawBytes(), back.storage().get(0).rawBytes());
    }

    /** The command sends to box 1 slot 1, which in Sky is the hero's; the menu's return button picks the slot. */
    @Test
    void returnToSky() throws Exception {
        Path save = sky();
        byte[] original = Files.readAllBytes(save);
        // The command return targets box 1 slot 1, the hero's, so it fails and the PC keeps Riolu.
        // The menu click then sends Riolu back.
        String out = Host.run(dir.resolve("world"), List.of("-Dstubhost.dist=client"),
            "/openrommachine take PMD_EXPLORERS_OF_SKY 6 \"" + save + "\" -",
            "/openrommachine return 0 0 PMD_EXPLORERS_OF_SKY \"" + save + "\" - " + dir.resolve("copy.sav"),
            "/openrommachine menu PMD_EXPLORERS_OF_SKY \"" + save + "\" -",
            "!click " + (0x20000000 | 1 << 7 | 6), "!pc");
        assertTrue(out.contains("Could not write the save copy - your PC copy is untouched."), out);
        // The result line shows the click resolved to romBox=1 romSlot=6, the box 1 slot 6 that
        // Riolu was taken from.
        assertTrue(out.contains("return result=SUCCESS game=PMD_EXPLORERS_OF_SKY pcBox=0 pcSlot=0 romBox=1 romSlot=6"), out);
        assertTrue(out.contains("The PC is empty."), out);
        // The file matches its bytes from before the take, so the take followed by the menu return
        // leaves the save as it started.
        assertArrayEquals(original, Files.readAllBytes(save));
    }
}
