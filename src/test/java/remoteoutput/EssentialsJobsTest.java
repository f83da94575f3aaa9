/*
 * Runs /openrommachine read, take and return through Host on saves built by EssentialsSaves, then
 * checks the console text and what each save still holds. legacySave writes an Rgssad archive with
 * a message table beside a legacy save whose box holds one record at a species index chosen per
 * game. fusionSave writes a modern save with a fusion and an unknown symbol, and notASave writes a
 * text file that every read must refuse. Each read test lists a box and then fails on the text
 * file; each take test tries refused slots and a transferable one, then lists the PC with !pc.
 */
package remoteoutput;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static saves.EssentialsSaves.legacy;
import static saves.EssentialsSaves.legacyMon;
import static saves.EssentialsSaves.messages;
import static saves.EssentialsSaves.modern;
import static saves.EssentialsSaves.modernMon;
import static saves.EssentialsSaves.rgssad;

import evdedex.anon.evdedex.romtransfer.essentials.EssentialsSaveReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /openrommachine read and take on Insurgence, Xenoverse (legacy Marshal saves with the game's Rgssad archive beside
 * them) and Infinite Fusion (modern Marshal save), through the launcher, given no ROM ("-"): for these games the
 * save itself stands for the ROM, as the machine's screen passes it.
 */
class EssentialsJobsTest {
    @TempDir
    Path dir;

    /** Box 1: Pikachu (personal id past 2^31), an odd species index, Eevee nicknamed "Fluffy". */
    private Path legacySave(String game, int oddIndex) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(game));
        // The archive holds only Data\messages.dat, naming species 1, 25 and 133, and it sits in
        // the same folder as the save.
        Files.write(folder.resolve("Game.rgssad"), rgssad(Map.of("Data\\messages.dat",
            messages(Map.of(1, "Bulbasaur", 25, "Pikachu", 133, "Eevee")))));
        // One party Charmander (index 4) and three boxed records, so the save starts with four
        // Pokemon.
        return Files.write(folder.resolve("Game.rxdata"), legacy("Ash", 0x12345678L, List.of(legacyMon(4, 560, "Charmander", 7, 1, 303)),
            List.of(List.of(legacyMon(25, 1000, "Pikachu", 0x9ABCDEF0L, 0x12345678L, 303), legacyMon(oddIndex, 1000, "Oddity", 55, 1, 303),
                legacyMon(133, 1000, "Fluffy", 99, 1, 303)))));
    }

    /** Box 1: Bulbasaur, a Pikachu/Bulbasaur fusion, a species symbol no table holds. */
    private Path fusionSave() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("infinitefusion"));
        return Files.write(folder.resolve("File A.rxdata"), modern("Red", List.of(modernMon("PIKACHU", false, 10, null, 11, "THUNDERSHOCK")),
            List.of(List.of(modernMon("BULBASAUR", false, 12, null, 0xCAFEBABEL, "TACKLE", "VINEWHIP"),
                modernMon("B25H1", true, 20, null, 22, "TACKLE"), modernMon("NOTAMON", false, 5, null, 33, "TACKLE")))));
    }

    private static String args(Path save) {
        return "\"" + save + "\" -";
    }

    private Path notASave() throws Exception {
        // Its first two bytes, 'j' and 'u', are the 6a 75 that the Insurgence read reports as a
        // header that is not Marshal 4.8.
        return Files.writeString(dir.resolve("notes.rxdata"), "just some text\n");
    }

    @Test
    void readInsurgence() throws Exception {
        String out = Host.run(dir.resolve("world"), "/openrommachine read INSURGENCE " + args(legacySave("insurgence", 730)),
            "/openrommachine read INSURGENCE " + args(notASave()));
        assertTrue(out.contains("  [1] species#25 \"Pikachu\" (boxed, level from EXP)\n"), out);
        // Index 730 is still listed, as species#0, with the reason it cannot move.
        assertTrue(out.contains("  [2] species#0 \"Oddity\" (boxed, level from EXP) - CANNOT TRANSFER: This Insurgence Delta species requires Gravelmon to be installed and active."), out);
        assertTrue(out.contains("  [3] species#133 \"Fluffy\" (boxed, level from EXP)\n"), out);
        assertTrue(out.contains("Could not read that save: not Marshal 4.8 (header was 6a 75)"), out);
    }

    @Test
    void takeInsurgence() throws Exception {
        Path save = legacySave("insurgence", 730);
        byte[] before = Files.readAllBytes(save);
        // Slot 2 (index 730) is refused, slots 1 and 3 move, and the return is refused for this
        // origin format, so the PC ends with two Pokemon.
        String out = Host.run(dir.resolve("world"), "/openrommachine take INSURGENCE 2 " + args(save),
            "/openrommachine take INSURGENCE 1 " + args(save), "/openrommachine take INSURGENCE 3 " + args(save),
            "/openrommachine return 0 0 INSURGENCE " + args(save) + " " + dir.resolve("out.rxdata"), "!pc");
        assertTrue(out.contains("That Pokemon can't be transferred: This Insurgence Delta species requires Gravelmon"), out);
        assertTrue(out.contains("Transferred species#25 into your PC, and removed it from the source save."), out);
        assertTrue(out.contains("Its origin format doesn't have a return-to-ROM writer yet"), out);
        assertTrue(out.contains("0/0: Pikachu, level 10\n0/1: Eevee, level 10, nickname Fluffy\n2 Pokemon in the PC."), out);
        List<EssentialsSaveReader.EssentialsPokemon> left = EssentialsSaveReader.read(save).pokemon();
        // Only the party Charmander, shown as 0/1 with index 4, and the refused 730 at 1/2 remain
        // in the save.
        assertEquals(List.of("0/1:4", "1/2:730"), left.stream().map(p -> p.boxNumber() + "/" + p.slotNumber() + ":" + p.speciesIndex()).toList());
        try (var files = Files.list(save.getParent())) {
            // Backups are named Game.rxdata.pretransfer.<digits>.bak; sorted by name, the first
            // one must match the bytes read before any take.
            Path first = files.filter(p -> p.getFileName().toString().matches("Game\\.rxdata\\.pretransfer\\.\\d+\\.bak")).sorted().findFirst().orElseThrow();
            assertArrayEquals(before, Files.readAllBytes(first));
        }
    }

    @Test
    void readXenoverse() throws Exception {
        String out = Host.run(dir.resolve("world"), "/openrommachine read XENOVERSE " + args(legacySave("xenoverse", 900)),
            "/openrommachine read XENOVERSE " + args(notASave()));
        assertTrue(out.contains("  [1] species#25 \"Pikachu\" (boxed, level from EXP)\n"), out);
        // The same layout under Xenoverse fails on a different rule: index 900 is looked up in a
        // bundled table.
        assertTrue(out.contains("  [2] species#0 \"Oddity\" (boxed, level from EXP) - CANNOT TRANSFER: Species index 900 is not present in the bundled XENOVERSE table."), out);
        assertTrue(out.contains("Could not read that save: not Marshal 4.8"), out);
    }

    @Test
    void takeXenoverse() throws Exception {
        Path save = legacySave("xenoverse", 900);
        String out = Host.run(dir.resolve("world"), "/openrommachine take XENOVERSE 2 " + args(save),
            "/openrommachine take XENOVERSE 3 " + args(save), "!pc");
        assertTrue(out.contains("That Pokemon can't be transferred: Species index 900 is not present in the bundled XENOVERSE table."), out);
        assertTrue(out.contains("Transferred species#133 into your PC, and removed it from the source save."), out);
        assertTrue(out.contains("0/0: Eevee, level 10, nickname Fluffy\n1 Pokemon in the PC."), out);
        // Four Pokemon less the Eevee taken leaves 3; the refused index 900 stays in the save.
        assertEquals(3, EssentialsSaveReader.read(save).pokemon().size());
    }

    @Test
    void readInfiniteFusion() throws Exception {
        String out = Host.run(dir.resolve("world"), "/openrommachine read INFINITE_FUSION " + args(fusionSave()),
            "/openrommachine read INFINITE_FUSION " + args(notASave()));
        // The null passed to modernMon is printed as "null" where the name goes, and the level
        // comes from the record (12), not from EXP.
        assertTrue(out.contains("  [1] species#1 \"null\" Lv12\n"), out);
        // The fusion flag on B25H1 gets the record refused, and the message names body #25 and
        // head #1.
        assertTrue(out.contains("  [2] species#0 \"null\" Lv20 - CANNOT TRANSFER: Fusions cannot be transferred. This is a fusion of #25 (body) and #1 (head)"), out);
        // The unknown symbol is reported in lower case.
        assertTrue(out.contains("  [3] species#0 \"null\" Lv5 - CANNOT TRANSFER: INCOMPATIBLE SPECIES: \"notamon\" is not a species any installed content mod provides"), out);
        assertTrue(out.contains("Could not read that save: not Marshal 4.8"), out);
    }

    @Test
    void takeInfiniteFusion() throws Exception {
        Path save = fusionSave();
        String out = Host.run(dir.resolve("world"), "/openrommachine take INFINITE_FUSION 2 " + args(save),
            "/openrommachine take INFINITE_FUSION 3 " + args(save), "/openrommachine take INFINITE_FUSION 1 " + args(save), "!pc");
        assertTrue(out.contains("That Pokemon can't be transferred: Fusions cannot be transferred."), out);
        assertTrue(out.contains("That Pokemon can't be transferred: INCOMPATIBLE SPECIES: \"notamon\""), out);
        assertTrue(out.contains("Transferred species#1 into your PC, and removed it from the source save."), out);
        assertTrue(out.contains("0/0: Bulbasaur, level 12\n1 Pokemon in the PC."), out);
        // Bulbasaur is gone from the save, while the party Pikachu and both refused records
        // remain, in their order.
        assertEquals(List.of("PIKACHU", "B25H1", "NOTAMON"),
            EssentialsSaveReader.read(save).pokemon().stream().map(EssentialsSaveReader.EssentialsPokemon::speciesSymbol).toList());
    }
}
