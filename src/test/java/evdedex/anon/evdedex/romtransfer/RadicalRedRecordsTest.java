/*
 * Tests the Radical Red path from a party record to an erase. A party record is re-encoded as a
 * box record and read back, then its offset in the save is located and it is erased through
 * RomTransferService. The locator is expected to throw an IOException whenever the record's bytes
 * no longer match the file. Also checks the move and species id tables that map Radical Red and
 * vanilla Gen III raw numbers to national numbers and move ids.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import saves.GbaSaves;
import saves.GbaSaves.Mon;

/** Radical Red's return encoder, party locator and id tables, and the vanilla Gen III species table. */
class RadicalRedRecordsTest {
    @TempDir
    Path dir;

    @Test
    void partyRecordsBecomeBoxRecordsAndAreLocatedForErasing() throws Exception {
        // Mon takes the raw species index, PID, a second 32-bit value, nickname and experience, as
        // the read-back of species 7, 560 and SHELLY shows.
        Mon charmander = new Mon(4, 0x11111111L, 0x12345L, "CHARMANDER", 135);
        Mon squirtle = new Mon(7, 0x0BADCAFEL, 0x12345L, "SHELLY", 560);
        // Move ids 355 and 467 lie above 354, the highest id checked in the vanilla move list, so
        // the encoder must keep Radical Red's wider move ids.
        squirtle.moves = new int[]{33, 355, 467, 45};
        squirtle.evs = new int[]{1, 2, 3, 4, 5, 6};
        squirtle.ball = 2;
        squirtle.hiddenAbility = true;
        Path rr = Files.write(dir.resolve("rr.sav"), GbaSaves.radicalRed()
                .party(GbaSaves.PARTY_FRLG, GbaSaves.cfruParty(charmander), GbaSaves.cfruParty(squirtle)).bytes());
        RomPokemonRecord second = RadicalRedSaveReader.readPartyAndBoxes(rr, 1).get(1);
        // A party record encoded with its own raw bytes must equal the box record the save builder
        // makes for the same Mon, byte for byte.
        assertArrayEquals(GbaSaves.cfruBox(squirtle), RadicalRedRecordEncoder.encodeBoxRecord(second, second.rawRecord));

        // Without an archived record the reader must still see it: a language and the has-species flag.
        Path boxed = Files.write(dir.resolve("boxed.sav"), GbaSaves.radicalRed()
                .pc(4, RadicalRedRecordEncoder.encodeBoxRecord(second, null)).bytes());
        List<RomPokemonRecord> read = RadicalRedSaveReader.readPartyAndBoxes(boxed, 1);
        // Without an archived record the encoder still writes species, experience, nickname and
        // all four moves, and the reader finds exactly this one record.
        assertEquals(1, read.size());
        assertEquals(List.of(7, 560, "SHELLY"), List.of(read.get(0).rawSpeciesIndex, read.get(0).experience, read.get(0).nickname));
        assertArrayEquals(new int[]{33, 355, 467, 45}, read.get(0).moveIndices);

        // locate returns an absolute byte offset into the file, compared against a fixed expected
        // offset for the second party slot.
        assertEquals(0x1000 + 0x38 + 100, RadicalRedRecordLocator.locate(rr, second));
        RomPokemonRecord first = RadicalRedSaveReader.readPartyAndBoxes(rr, 1).get(0);
        // Changing one byte of the record's held copy makes it differ from the file, so locate
        // refuses instead of guessing a slot.
        first.rawRecord[0x30] ^= 1;
        assertEquals("The save changed since it was read - nothing was removed.",
                assertThrows(java.io.IOException.class, () -> RadicalRedRecordLocator.locate(rr, first)).getMessage());
        // The record read from a PC box cannot be located by this locator.
        assertThrows(java.io.IOException.class, () -> RadicalRedRecordLocator.locate(boxed, read.get(0)));

        // The take of a party member erases the located record in a new generation.
        RomTransferService.eraseFromSource(second, rr);
        List<RomPokemonRecord> left = RadicalRedSaveReader.readPartyAndBoxes(rr, 1);
        assertEquals(List.of(4), left.stream().map(r -> r.rawSpeciesIndex).toList());
        assertThrows(java.io.IOException.class, () -> RadicalRedRecordLocator.locate(rr, second));
    }

    @Test
    void moveAndSpeciesNumbers() {
        assertEquals(List.of("psychoboost", "roost", "shadowforce"),
                List.of(RadicalRedMoveRegistry.idForRaw(354), RadicalRedMoveRegistry.idForRaw(355), RadicalRedMoveRegistry.idForRaw(467)));
        // Raw ids past the table's end return null instead of throwing.
        assertNull(RadicalRedMoveRegistry.idForRaw(468));
        // rawForId accepts a display name ("Vise Grip") and the lowercase id ("vicegrip") alike;
        // moves the table lacks, such as scald, return null.
        assertEquals(List.of(355, 11, 11, 394), List.of(RadicalRedMoveRegistry.rawForId("roost"),
                RadicalRedMoveRegistry.rawForId("Vise Grip"), RadicalRedMoveRegistry.rawForId("vicegrip"), RadicalRedMoveRegistry.rawForId("flareblitz")));
        assertNull(RadicalRedMoveRegistry.rawForId("scald"));

        // Vanilla Gen III raw ids leave a gap: 251 maps to itself, 252 to 276 map to nothing, and
        // 277 starts Treecko at national 252. Radical Red's raw 410 is national 386 and 412 maps
        // to nothing.
        assertEquals(List.of(251, 252, 358, 386), List.of(Gen3VanillaSpeciesTable.nationalForRaw(251),
                Gen3VanillaSpeciesTable.nationalForRaw(277), Gen3VanillaSpeciesTable.nationalForRaw(411), RadicalRedSpeciesRegistry.nationalForRaw(410)));
        assertNull(Gen3VanillaSpeciesTable.nationalForRaw(252));
        assertNull(Gen3VanillaSpeciesTable.nationalForRaw(276));
        assertNull(RadicalRedSpeciesRegistry.nationalForRaw(412));
        // rawForNational inverts the table across the gap (252 becomes 277) and returns null past
        // national 386.
        assertEquals(List.of(277, 410), List.of(Gen3VanillaSpeciesTable.rawForNational(252), Gen3VanillaSpeciesTable.rawForNational(386)));
        assertNull(Gen3VanillaSpeciesTable.rawForNational(387));
    }
}
