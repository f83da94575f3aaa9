/*
 * Runs read, take, return and menu commands through Host on Switch saves and a Game Boy save built
 * in the temp folder. It then reads the saves back with the reader for each game family to see
 * what changed. A take must move a box Pokemon into the player's PC and out of the save, leaving
 * the other slot byte-identical. A return must write a new copy of a save of the right game into
 * an empty slot. Wrong-game files, occupied slots and damaged records must be refused, with the
 * save unchanged.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.GbSaves.Mon;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import remoteoutput.Host;
import saves.SwitchSaves;

/** The Switch and HOME jobs of the command tree, run from the program's start on saves built here. */
class SwitchJobsTest {
    @TempDir
    Path dir;

    /**
     * Wraps the path in double quotes so it reaches the command as one quoted argument.
     */
    private static String q(Path p) {
        return "\"" + p + "\"";
    }

    private Path write(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes);
    }

    /**
     * Picks the save reader by the game's family, with SwitchBoxReader for any family not named,
     * and drops records with any box number but 1.
     */
    private static List<RomPokemonRecord> box1(SourceGame g, Path save) throws Exception {
        List<RomPokemonRecord> all = switch (g.family) {
            case SWITCH_SWSH -> VanillaGen8SaveReader.readPartyAndBoxes(save, g);
            case SWITCH_LGPE -> LetsGoSaveReader.readPartyAndBoxes(save, g);
            case SWITCH_BDSP -> BdspSaveReader.readPartyAndBoxes(save, g);
            case SWITCH_ZA -> LegendsZASaveReader.readPartyAndBoxes(save, g);
            default -> SwitchBoxReader.read(save, g);
        };
        return all.stream().filter(r -> r.boxNumber == 1).toList();
    }

    @ParameterizedTest
    @EnumSource(names = {"SWORD", "SCARLET", "LEGENDS_ARCEUS", "LEGENDS_ZA", "BRILLIANT_DIAMOND", "LETS_GO_PIKACHU"})
    void readListsBoxOneAndTakeMovesTheSecondIntoThePc(SourceGame g) throws Exception {
        // Box 1 is built with Pikachu then Eevee, so take 2 moves Eevee.
        Path save = write("save.bin", SwitchSaves.save(g, SwitchSaves.pikachu(g), SwitchSaves.eevee(g)));
        // Pikachu's raw bytes before the take, to prove the take leaves the other slot untouched.
        byte[] first = box1(g, save).get(0).rawRecord;
        String out = Host.run(dir.resolve("world"), "/openrommachine read " + g + " " + q(save) + " -",
                "/openrommachine take " + g + " 2 " + q(save) + " -", "!pc");
        // Both records are listed with an empty nickname, as species numbers 25 and 133.
        assertTrue(out.contains("  [1] species#25 \"\" (boxed, level from EXP)\n  [2] species#133 \"\""), out);
        assertTrue(out.contains("Transferred species#133 into your PC, and removed it from the source save."), out);
        assertTrue(out.contains("0/0: Eevee, level 10\n1 Pokemon in the PC."), out);
        List<RomPokemonRecord> left = box1(g, save);
        assertEquals(1, left.size());
        assertArrayEquals(first, left.get(0).rawRecord);
    }

    @Test
    void corruptedRecordIsNotListedAndAWrongGameSaveIsRefusedUnchanged() throws Exception {
        byte[] sword = SwitchSaves.save(SourceGame.SWORD, SwitchSaves.pikachu(SourceGame.SWORD), SwitchSaves.eevee(SourceGame.SWORD));
        // Decrypts the whole save into its blocks so one byte of the box block can be changed and
        // the save encrypted again; only the record's own checksum then fails.
        SwishCryptoWriter.Save blocks = SwishCryptoWriter.decrypt(sword);
        blocks.find(0x0D66012CL).data()[0x158 + 0x20] ^= 1; // slot 2's encrypted bytes: its checksum fails
        Path damaged = write("sword.bin", SwishCryptoWriter.encrypt(blocks));
        byte[] scarlet = SwitchSaves.save(SourceGame.SCARLET, SwitchSaves.pikachu(SourceGame.SCARLET));
        Path sv = write("scarlet.bin", scarlet);
        String out = Host.run(dir.resolve("world"), "/openrommachine read SWORD " + q(damaged) + " -",
                "/openrommachine take SWORD 2 " + q(damaged) + " -", "/openrommachine take SWORD 1 " + q(sv) + " -", "!pc");
        // The damaged slot 2 is left out of the list, and the take on it finds the slot empty.
        assertTrue(out.contains("  [1] species#25 \"\" (boxed, level from EXP)\nBox 1 slot 2 is empty."), out);
        assertTrue(out.contains("That Pokémon stayed in the save - nothing was changed. Reason: Switch erase refused: BOX_BLOCK_MISSING"), out);
        assertTrue(out.contains("Nothing was transferred - your PC and the source save are unchanged."), out);
        assertTrue(out.contains("The PC is empty."), out);
        // The Scarlet file offered as a SWORD save is refused and stays byte-identical, and the PC
        // ends empty.
        assertArrayEquals(scarlet, Files.readAllBytes(sv));
    }

    @Test
    void looseFileIsTakenThroughTheMenuAndMovedAside() throws Exception {
        // Trims the Shield Pikachu record to 0x148 bytes before encrypting it as a loose .ek8
        // file.
        byte[] pk8 = Arrays.copyOf(SwitchSaves.pikachu(SourceGame.SHIELD), 0x148);
        Path loose = write("pikachu.ek8", SwitchPokeCrypto.encrypt(pk8, SwitchPokeCrypto.Format.PK8));
        String out = Host.run(dir.resolve("world"), List.of("-Dstubhost.dist=client"),
                "/openrommachine menu SHIELD " + q(loose) + " -", "!click 268435456", "!pc");
        assertTrue(out.contains("clickMenuButton(268435456) -> true"), out);
        assertTrue(out.contains("0/0: Pikachu, level 10\n1 Pokemon in the PC."), out);
        // After the take, the loose file is gone from its place and sits in a transferred folder
        // next to it.
        assertFalse(Files.exists(loose));
        assertTrue(Files.exists(dir.resolve("transferred/pikachu.ek8")));
    }

    @ParameterizedTest
    @EnumSource(names = {"SWORD", "SCARLET", "LEGENDS_ARCEUS", "LEGENDS_ZA", "BRILLIANT_DIAMOND"})
    void returnGoesIntoACopyOfItsGameOnlyIntoAnEmptySlot(SourceGame g) throws Exception {
        Path save = write("save.bin", SwitchSaves.save(g, SwitchSaves.pikachu(g), SwitchSaves.eevee(g)));
        List<RomPokemonRecord> before = box1(g, save);
        // An empty save of another game: Scarlet, or Sword when the game under test is not Sword.
        Path other = write("other.bin", SwitchSaves.save(g == SourceGame.SWORD ? SourceGame.SCARLET : SourceGame.SWORD));
        Path occupied = dir.resolve("occupied.bin"), out = dir.resolve("out.bin");
        // Eevee goes to PC 0/0. Its return into box 1 slot 1, where Pikachu still is, is refused,
        // and so is its return into the other game's save. Then Pikachu is taken to PC 0/1 and
        // returned into the slot its take emptied, written as out.bin.
        String log = Host.run(dir.resolve("world"), "/openrommachine take " + g + " 2 " + q(save) + " -",
                "/openrommachine return 0 0 " + g + " " + q(save) + " - " + q(occupied),
                "/openrommachine return 0 0 " + g + " " + q(other) + " - " + q(dir.resolve("wrong.bin")),
                "/openrommachine take " + g + " 1 " + q(save) + " -",
                "/openrommachine return 0 1 " + g + " " + q(save) + " - " + q(out), "!pc");
        assertTrue(log.contains("[Player] That box slot isn't empty (box 1 slot 1). Pick an empty one."), log);
        assertTrue(log.contains("[Player] That file isn't a "), log);
        assertTrue(log.contains("Sent back into a new copy of the save at out.bin and removed it from your PC."), log);
        assertTrue(log.contains("0/0: Eevee, level 10\n1 Pokemon in the PC."), log);
        assertEquals(1, box1(g, occupied).size()); // the refused copy holds Pikachu only
        // Compares decoded fields rather than raw bytes: species, experience, nickname, trainer
        // name and id, pid, moves and IVs must match the Pikachu read before the take.
        RomPokemonRecord was = before.get(0), now = box1(g, out).get(0);
        assertEquals(List.of(was.rawSpeciesIndex, was.experience, was.nickname, was.otName, was.otid, was.pid),
                List.of(now.rawSpeciesIndex, now.experience, now.nickname, now.otName, now.otid, now.pid));
        assertArrayEquals(was.moveIndices, now.moveIndices);
        assertArrayEquals(was.ivs, now.ivs);
    }

    @Test
    void letsGoReturnIsAppendedToTheList() throws Exception {
        SourceGame g = SourceGame.LETS_GO_PIKACHU;
        Path save = write("lgp.bin", SwitchSaves.save(g, SwitchSaves.pikachu(g), SwitchSaves.eevee(g)));
        // Eevee's raw record, second in the list; a take and then a return must put these exact
        // bytes back at index 1.
        byte[] eevee = box1(g, save).get(1).rawRecord;
        Path out = dir.resolve("out.bin");
        // Eevee is offered to a Sword save first as Let's Go and then as SWORD, and both are
        // refused. The last return appends it after Pikachu in out.bin.
        String log = Host.run(dir.resolve("world"), "/openrommachine take " + g + " 2 " + q(save) + " -",
                "/openrommachine return 0 0 " + g + " " + q(write("sword.bin", SwitchSaves.save(SourceGame.SWORD))) + " - "
                        + q(dir.resolve("wrong.bin")),
                "/openrommachine return 0 0 SWORD " + q(dir.resolve("sword.bin")) + " - " + q(dir.resolve("wrong.bin")),
                "/openrommachine return 0 0 " + g + " " + q(save) + " - " + q(out), "!pc");
        assertTrue(log.contains("[Player] That file isn't a Let's Go Pikachu/Eevee save."), log);
        assertTrue(log.contains("[Player] It came from Let's Go Pikachu/Eevee, so it can only go back into Let's Go Pikachu/Eevee."), log);
        assertTrue(log.contains("[Player] Let's Go keeps its Pokemon in one list, so it went in after the last one"), log);
        assertTrue(log.contains("The PC is empty."), log);
        assertArrayEquals(eevee, box1(g, out).get(1).rawRecord);
    }

    @Test
    void homeCarriesAGameBoyPokemonIntoASwordSave() throws Exception {
        // A Gen 1 save with one Pokemon in the first array and CHARMANDER given after it; take RED
        // 1 moves CHARMANDER into the PC.
        Path red = write("red.sav", GbSaves.gen1(new Mon[] {new Mon(153, 5, 135, 0xA5C3, 12345, "BULBY", "ASH", 33, 45)},
                new Mon(176, 8, 314, 0x7777, 12345, "CHARMANDER", "ASH", 10, 45, 52)));
        Path full = write("full.bin", SwitchSaves.save(SourceGame.SWORD, SwitchSaves.pikachu(SourceGame.SWORD)));
        Path empty = write("empty.bin", SwitchSaves.save(SourceGame.SWORD));
        Path scarlet = write("scarlet.bin", SwitchSaves.save(SourceGame.SCARLET));
        Path out = dir.resolve("out.bin");
        // The Red Pokemon is returned into a Sword save whose slot 1 holds Pikachu, then into a
        // Scarlet file, and both are refused; last it goes into the empty Sword save.
        String log = Host.run(dir.resolve("world"), "/openrommachine take RED 1 " + q(red) + " -",
                "/openrommachine return 0 0 SWORD " + q(full) + " - " + q(dir.resolve("occupied.bin")),
                "/openrommachine return 0 0 SWORD " + q(scarlet) + " - " + q(dir.resolve("wrong.bin")),
                "/openrommachine return 0 0 SWORD " + q(empty) + " - " + q(out), "!pc");
        assertTrue(log.contains("[Player] SLOT_OCCUPIED - box 1 slot 1 already holds a Pokemon"), log);
        assertTrue(log.contains("[Player] That file isn't a Sword/Shield save."), log);
        assertTrue(log.contains("Sent back into a new copy of the save at out.bin and removed it from your PC."), log);
        assertTrue(log.contains("The PC is empty."), log);
        RomPokemonRecord r = box1(SourceGame.SWORD, out).get(0);
        // Arrives in Sword as species 4 with nickname Charmander and trainer ASH, from the
        // upper-case CHARMANDER of the Game Boy save.
        assertEquals(List.of(4, "Charmander", "ASH"), List.of(r.rawSpeciesIndex, r.nickname, r.otName));
    }
}
