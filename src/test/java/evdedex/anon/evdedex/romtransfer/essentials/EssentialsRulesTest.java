/*
 * Tests the Essentials save layer on saves built by EssentialsSaves. Marshal numbers and whole
 * saves must round-trip byte for byte, and both save schemas must decode to the same Pokemon
 * fields. EssentialsSpeciesRules must turn each index into a species or a refusal, and species
 * names must come from an Rgssad archive next to a legacy save. EssentialsSaveWriter.removeBoxSlot
 * must empty a slot only for the matching Pokemon. Each legacy save gets a Charmander in the party
 * ahead of box 1, so lists read from it start with that Charmander.
 */
package evdedex.anon.evdedex.romtransfer.essentials;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static saves.EssentialsSaves.dump;
import static saves.EssentialsSaves.legacy;
import static saves.EssentialsSaves.legacyMon;
import static saves.EssentialsSaves.messages;
import static saves.EssentialsSaves.modern;
import static saves.EssentialsSaves.modernMon;
import static saves.EssentialsSaves.rgssad;

import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import evdedex.anon.evdedex.romtransfer.essentials.EssentialsSaveWriter.Result;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import saves.EssentialsSaves.Obj;

/** The Marshal, Rgssad, species and slot-removal rules the Essentials read and take jobs rest on. */
class EssentialsRulesTest {
    @TempDir
    Path dir;

    /**
     * Personal id 0x9ABCDEF0, above Integer.MAX_VALUE, with move 303; the removal test uses this
     * id as Pikachu's identity.
     */
    private static final Obj PIKACHU = legacyMon(25, 1000, "Pikachu", 0x9ABCDEF0L, 0x12345678L, 303);
    private static final Obj EEVEE = legacyMon(133, 1000, "Fluffy", 99, 1, 303);

    /**
     * Party: one Charmander. Box 1: the given Pokemon in slot order, with null for an empty slot.
     */
    private static byte[] legacySave(Obj... box1) {
        return legacy("Ash", 1, List.of(legacyMon(4, 560, "Charmander", 7, 1, 303)), List.of(Arrays.asList(box1)));
    }

    @Test
    void marshalIntegersAndWholeSavesRoundTrip() {
        // Values on both sides of Marshal's short forms: 122/123 and -123/-124 bracket the
        // one-byte integer, 255/256 a one-byte length, and 0x9ABCDEF0 lies past the 32-bit signed
        // range.
        List<Long> numbers = List.of(0L, 122L, 123L, 255L, 256L, 0x7FFFFFFFL, 0x9ABCDEF0L, -1L, -123L, -124L, -256L, -70000L);
        assertEquals(new ArrayList<Object>(numbers), RubyMarshal.parse(dump(numbers)));
        for (byte[] save : List.of(legacySave(PIKACHU, null, EEVEE),
            modern("Red", List.of(), List.of(List.of(modernMon("BULBASAUR", false, 12, "Bulby", 0xCAFEBABEL, "TACKLE")))))) {
            // parseAll followed by emitAll must give back the same bytes, as the removal test
            // expects everything but the slot to stay unchanged.
            assertArrayEquals(save, MarshalDoc.emitAll(MarshalDoc.parseAll(save)));
        }
    }

    @Test
    void savesDecodeBothSchemas() throws Exception {
        EssentialsSaveReader.EssentialsSave legacy = EssentialsSaveReader.readBytes(legacySave(PIKACHU, null, EEVEE));
        assertEquals(EssentialsSaveReader.Schema.LEGACY_INDICES, legacy.schema());
        // The party comes first as box 0, then box 1 with 1-based slots; the null slot 2 yields no
        // record, so Eevee reads as 1/3.
        assertEquals(List.of("0/1", "1/1", "1/3"), legacy.pokemon().stream().map(p -> p.boxNumber() + "/" + p.slotNumber()).toList());
        EssentialsSaveReader.EssentialsPokemon pikachu = legacy.pokemon().get(1);
        assertEquals(0x9ABCDEF0L, pikachu.personalId());
        assertEquals(List.of(303), pikachu.moveIndices());
        assertEquals(Map.of("hp", 31, "attack", 30, "defense", 29, "speed", 28, "special_attack", 27, "special_defense", 26), pikachu.ivs());
        assertEquals(true, pikachu.shiny());
        EssentialsSaveReader.EssentialsPokemon fusion = EssentialsSaveReader.readBytes(
            modern("Red", List.of(modernMon("B25H1", true, 20, null, 22, "TACKLE")), List.of())).pokemon().get(0);
        assertEquals(List.of(true, 25, 1, 20), List.of(fusion.fused(), fusion.bodyDex(), fusion.headDex(), fusion.level()));
    }

    @Test
    void speciesRulesRefuseWhatTheTablesDoNotHold() throws Exception {
        List<String> names = EssentialsSaveReader.speciesNameTable(messages(Map.of(1, "Bulbasaur", 25, "Pikachu", 133, "Eevee")));
        assertEquals("Pikachu", names.get(25));
        // Each line is a game, an index, and then the expected refusal or species id and national
        // dex; split with limit 3 keeps the spaces in the third part.
        String[] expected = {
            "INSURGENCE 722 This save slot does not hold a real species (index 722).",
            "INSURGENCE 724 This Insurgence-exclusive species requires Gravelmon to be installed and active.",
            "INSURGENCE 800 This Insurgence Delta species requires Gravelmon to be installed and active.",
            "XENOVERSE 723 Species index 723 is not present in the bundled XENOVERSE table.",
            "INSURGENCE 133 eevee 133", "XENOVERSE 25 pikachu -1", "XENOVERSE 646 kyurem -1"};
        for (String line : expected) {
            String[] w = line.split(" ", 3);
            Obj mon = legacyMon(Integer.parseInt(w[1]), 100, "X", 1, 1);
            // get(1) skips the party Charmander at index 0.
            EssentialsSaveReader.EssentialsPokemon p = EssentialsSaveReader.readBytes(legacySave(mon)).pokemon().get(1);
            EssentialsSpeciesRules.Verdict v = EssentialsSpeciesRules.evaluate(p, names, SourceGame.valueOf(w[0]));
            // Transferable lines print speciesId and nationalDex, so a XENOVERSE Pikachu expects
            // pikachu -1.
            assertEquals(w[2], v.transferable() ? v.speciesId() + " " + v.nationalDex() : v.refusalReason(), line);
        }
        EssentialsSaveReader.EssentialsPokemon fusion = EssentialsSaveReader.readBytes(
            modern("Red", List.of(modernMon("B25H1", true, 20, null, 22)), List.of())).pokemon().get(0);
        // The refusal names the body and head from the names table: 25 as Pikachu and 1 as
        // Bulbasaur.
        assertEquals("Fusions cannot be transferred. This is a fusion of Pikachu (body) and Bulbasaur (head), and Cobblemon has no "
            + "single species that honestly represents it.", EssentialsSpeciesRules.evaluate(fusion, names, SourceGame.INFINITE_FUSION).refusalReason());
    }

    @Test
    void speciesNamesComeFromTheArchiveBesideALegacySave() throws Exception {
        // A LinkedHashMap keeps insertion order, which the entry-list check below expects.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("Data\\Scripts.rxdata", dump(List.of("x")));
        // messages.dat maps 25 to Raichu, so a name read from the archive is told apart from the
        // save's Pikachu.
        files.put("Data\\messages.dat", messages(Map.of(1, "Bulbasaur", 25, "Raichu")));
        byte[] archive = rgssad(files);
        List<Rgssad.Entry> entries = Rgssad.list(archive);
        assertEquals(List.of("Data\\Scripts.rxdata", "Data\\messages.dat"), entries.stream().map(Rgssad.Entry::name).toList());
        assertArrayEquals(files.get("Data\\Scripts.rxdata"), Rgssad.read(archive, entries.get(0)));
        Path save = Files.write(dir.resolve("Game.rxdata"), legacySave(PIKACHU));
        // No Game.rgssad sits beside the save yet, so there are no names.
        assertNull(EssentialsRecordBridge.speciesNames(save));
        Files.write(dir.resolve("Game.rgssad"), archive);
        Files.write(save, legacySave(PIKACHU, EEVEE));
        // Once the archive sits beside the save, index 25 reads as Raichu, and the verdict for box
        // 1 slot 1 gives the lower-case id raichu.
        assertEquals("Raichu", EssentialsRecordBridge.speciesNames(save).get(25));
        assertEquals("raichu", EssentialsRecordBridge.verdictFor(save,
            EssentialsRecordBridge.readPartyAndBoxes(save, SourceGame.INSURGENCE).get(1)).speciesId());
    }

    @Test
    void removingABoxSlotNeedsTheSamePokemonAndChangesNothingElse() throws Exception {
        Path save = Files.write(dir.resolve("Game.rxdata"), legacySave(PIKACHU, null, EEVEE));
        byte[] before = Files.readAllBytes(save);
        // Box 0 is the party, box 2 does not exist and slot 31 is out of range, and all three
        // report BOX_NOT_FOUND.
        assertEquals(Result.BOX_NOT_FOUND, EssentialsSaveWriter.removeBoxSlot(save, 0, 1, 7));
        assertEquals(Result.BOX_NOT_FOUND, EssentialsSaveWriter.removeBoxSlot(save, 2, 1, 0x9ABCDEF0L));
        assertEquals(Result.BOX_NOT_FOUND, EssentialsSaveWriter.removeBoxSlot(save, 1, 31, 0x9ABCDEF0L));
        // Slot 2 holds null, and slot 1 with a different id is refused; none of these writes the
        // file.
        assertEquals(Result.SLOT_EMPTY, EssentialsSaveWriter.removeBoxSlot(save, 1, 2, 0x9ABCDEF0L));
        assertEquals(Result.IDENTITY_MISMATCH, EssentialsSaveWriter.removeBoxSlot(save, 1, 1, 0x1ABCDEF0L));
        assertArrayEquals(before, Files.readAllBytes(save));
        assertEquals(Result.SUCCESS, EssentialsSaveWriter.removeBoxSlot(save, 1, 1, 0x9ABCDEF0L));
        // Success leaves null in slot 1 with Eevee still in slot 3, byte-identical to a save built
        // that way, and keeps the old bytes in a .pretransfer.bak beside it.
        assertArrayEquals(legacySave(null, null, EEVEE), Files.readAllBytes(save));
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("Game.rxdata.pretransfer.bak")));
        // A modern-schema save holding no fusion: Bulbasaur and Eevee in box 1.
        Path fusion = Files.write(dir.resolve("File A.rxdata"), modern("Red", List.of(),
            List.of(List.of(modernMon("BULBASAUR", false, 12, null, 0xCAFEBABEL, "TACKLE"), modernMon("EEVEE", false, 9, null, 5, "TACKLE")))));
        assertEquals(Result.SUCCESS, EssentialsSaveWriter.removeBoxSlot(fusion, 1, 2, 5));
        // Removing Eevee, the last slot, by its id 5 leaves a save byte-identical to one built
        // with Bulbasaur alone.
        assertArrayEquals(modern("Red", List.of(), List.of(List.of(modernMon("BULBASAUR", false, 12, null, 0xCAFEBABEL, "TACKLE")))),
            Files.readAllBytes(fusion));
    }
}
