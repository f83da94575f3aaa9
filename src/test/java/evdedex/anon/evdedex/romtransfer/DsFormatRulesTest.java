/*
 * Checks the byte-level rules under the DS and 3DS jobs by calling the codec, reader and writer
 * classes directly, with no command run. Records built by DsSaves are encoded by the mod, compared
 * with the fixture's own encryption and decoded back. Gen IV saves get two storage copies to show
 * that reader and writer agree on which one is newer, and Arceus plate forms are checked in both
 * numberings. The Gen 7 writer is checked against its signed table and its refusals, and a
 * Cobblemon Pokemon is turned back into a Platinum record. Saves go into the JUnit temporary
 * directory, so every test starts from fresh files.
 */
package evdedex.anon.evdedex.romtransfer;

import static evdedex.anon.evdedex.romtransfer.DsSaveJobsTest.CYNDAQUIL;
import static evdedex.anon.evdedex.romtransfer.DsSaveJobsTest.PIPLUP;
import static evdedex.anon.evdedex.romtransfer.DsSaveJobsTest.VULPIX;
import static evdedex.anon.evdedex.romtransfer.DsSaveJobsTest.ROWLET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import saves.DsSaves;

/** The record encryption, storage-copy choice and signed-table rules the DS/3DS jobs rest on. */
class DsFormatRulesTest {
    @TempDir
    Path dir;

    @Test
    void recordCodecsMatchTheDocumentedEncryptionForEveryShuffleValue() {
        // The loop puts each value from 0 to 31 into bits 13 to 17 of the PID, so the shuffle
        // selector taken from those bits meets every value it can have.
        for (long sv = 0; sv < 32; sv++) {
            byte[] pk5 = DsSaves.pk45(true, 25, sv << 13 | 0x2F, 1000, 9, "Pika", 84, 45), pk7 = DsSaves.pk67(25, sv << 13 | 7, 1, 1000, 9, "Pika", 84);
            byte[] e5 = Gen4RecordCodec.encodeDecoded(pk5), e7 = Gen6RecordCodec.encodeDecoded(pk7);
            assertArrayEquals(DsSaves.encrypt45(pk5), e5, "PK4/PK5 shuffle " + sv);
            assertArrayEquals(DsSaves.encrypt67(pk7), e7, "PK6/PK7 shuffle " + sv);
            // Round trip: decoding the mod's encoding must give back the built record from byte 8
            // to its end, which is 136 bytes for PK4/PK5 and 232 for PK6/PK7.
            assertArrayEquals(Arrays.copyOfRange(pk5, 8, 136), Arrays.copyOfRange(VanillaGen4Gen5SaveReader.tryDecode(e5, 0), 8, 136));
            assertArrayEquals(Arrays.copyOfRange(pk7, 8, 232), Arrays.copyOfRange(VanillaGen6SaveReader.tryDecode(e7, 0), 8, 232));
        }
        // The decoder refuses input by returning null. A single bit flipped in the encrypted body
        // gives null, and so do an all-zero 136-byte slot and a Gen IV/V record with species index
        // 650.
        byte[] broken = DsSaves.encrypt45(PIPLUP);
        broken[0x40] ^= 1;
        assertNull(VanillaGen4Gen5SaveReader.tryDecode(broken, 0));
        assertNull(VanillaGen4Gen5SaveReader.tryDecode(new byte[136], 0));
        assertNull(VanillaGen4Gen5SaveReader.tryDecode(DsSaves.encrypt45(DsSaves.pk45(true, 650, 1, 1, 1, "X")), 0));
        assertNull(VanillaGen6SaveReader.tryDecode(DsSaves.encrypt67(ROWLET), 0)); // 722 is past X/Y..OR/AS
        // With 807 passed as the third argument, the same Gen 7 record decodes, while an encrypted
        // all-zero record still counts as an empty slot.
        assertNotNull(VanillaGen6SaveReader.tryDecode(DsSaves.encrypt67(ROWLET), 0, 807));
        assertNull(VanillaGen6SaveReader.tryDecode(DsSaves.encrypt67(new byte[232]), 0, 807)); // a blank slot
    }

    @Test
    void gen4ReaderAndWriterBothUseTheNewerStorageCopy() throws Exception {
        // Runs once for each Gen IV layout. start, size and footer give where the storage block
        // begins, how long it is and how far from its end the save counter sits: 0x14 bytes in
        // Platinum and 0x10 in HeartGold.
        for (boolean hgss : new boolean[] {false, true}) {
            int start = hgss ? 0xF700 : 0xCF2C, size = hgss ? 0x12310 : 0x121E4, footer = hgss ? 0x10 : 0x14;
            SourceGame game = hgss ? SourceGame.HEARTGOLD : SourceGame.PLATINUM;
            // The first copy holds PIPLUP. The second copy, 0x40000 bytes further on, is
            // overwritten with the block from a CYNDAQUIL save, so the species that is read shows
            // which copy was chosen.
            byte[] save = DsSaves.gen4(hgss, PIPLUP), other = DsSaves.gen4(hgss, CYNDAQUIL);
            System.arraycopy(other, start, save, start + 0x40000, size);
            // Both orders are tried, so a reader or writer that always picked one fixed copy would
            // fail one of them. The same save array is reused, but each pass writes its own file
            // name, so a cleared file is never read again.
            for (int newer : new int[] {start + 0x40000, start}) {
                int older = newer == start ? start + 0x40000 : start;
                DsSaves.p32(save, newer + size - footer, 7); // the higher save counter
                DsSaves.p32(save, older + size - footer, 6);
                if (hgss) { // HeartGold's box data just ahead of its footer is no counter
                    DsSaves.p32(save, older + size - 0x14, 9);
                    // Each copy's CRC-16 over the block minus its footer is rewritten into the
                    // block's last two bytes. Both copies then stay checksum-valid, and only the
                    // counter decides which one is used.
                    for (int copy : new int[] {newer, older}) DsSaves.p16(save, copy + size - 2, DsSaves.ccitt(save, copy, size - footer));
                }
                Path p = Files.write(dir.resolve(game + "" + newer + ".sav"), save);
                List<RomPokemonRecord> box = VanillaGen4Gen5SaveReader.readPartyAndBoxes(p, game);
                // 393 is PIPLUP from the first copy and 155 is CYNDAQUIL from the second.
                assertEquals(List.of(newer == start ? 393 : 155), box.stream().map(r -> r.rawSpeciesIndex).toList());
                Gen4StorageWriter.clearBoxRecord(p, box.get(0));
                byte[] after = Files.readAllBytes(p);
                // The first box slot sits 4 bytes into the Platinum block and at offset 0 in
                // HeartGold. The cleared slot must read zero there in the newer copy, while the
                // older copy stays byte for byte as it was.
                assertEquals(0, DsSaves.u32(after, newer + (hgss ? 0 : 4)));
                assertArrayEquals(Arrays.copyOfRange(save, older, older + size), Arrays.copyOfRange(after, older, older + size));
                // After the clear, the file yields no record whichever game it is read as.
                assertTrue(VanillaGen4Gen5SaveReader.readPartyAndBoxes(p, SourceGame.PLATINUM).isEmpty());
                assertTrue(VanillaGen4Gen5SaveReader.readPartyAndBoxes(p, SourceGame.HEARTGOLD).isEmpty());
            }
        }
    }

    @Test
    void arceusPlateFormsFollowEachGenerationsNumbering() throws Exception {
        // Gen IV has the ??? form at 9, so its Fire Plate form is 10; from Gen V on it is 9.
        byte[] pt = DsSaves.pk45(false, 493, 1, 8000, 121, "ARCEUS"), b2 = DsSaves.pk45(true, 493, 1, 8000, 121, "ARCEUS");
        // The form number sits above bit 2 of byte 0x40, so 10 << 3 is 80 and 9 << 3 is 72.
        pt[0x40] = 10 << 3;
        b2[0x40] = 9 << 3;
        Path ptSave = Files.write(dir.resolve("pt.sav"), DsSaves.gen4(false, pt)), b2Save = Files.write(dir.resolve("b2.sav"), DsSaves.b2w2(b2));
        assertEquals("fire-plate", Gen4FormResolver.resolve(DsSaveJobsTest.read(ptSave, SourceGame.PLATINUM).get(0)).aspect());
        assertEquals("fire-plate", Gen4FormResolver.resolve(DsSaveJobsTest.read(b2Save, SourceGame.BLACK2).get(0)).aspect());
        byte[] raw = new byte[136];
        // Both live-form writers work on the same blank record. The Gen IV one stores 10, then the
        // Gen V one leaves 9, not 10 | 9 = 11, so the form bits are replaced rather than added to.
        assertTrue(Gen4FormResolver.applyLiveForm(raw, 493, "Fire", Set.of("fire-plate")));
        assertEquals(10, raw[0x40] >>> 3);
        assertTrue(Gen4FormResolver.applyLiveGen5Form(raw, 493, "Fire", Set.of("fire-plate")));
        assertEquals(9, raw[0x40] >>> 3);
    }

    @Test
    void gen7WriterKeepsTheSignedTableAndRefusesWhatItMustNotChange() throws Exception {
        byte[] save = DsSaves.gen7(false, ROWLET);
        Path p = Files.write(dir.resolve("sun.sav"), save);
        // Box 32 slot 30 is the last of the 32 × 30 slots. Writing VULPIX there must leave the
        // signed table region 0x6BB00–0x6BE00 byte-identical, while the box checksum at 0x6BC8A
        // still equals arc over the 0x36600-byte box block from 0x4E00.
        Gen7StorageWriter.writeBoxRecord(p, SourceGame.POKEMON_SUN, 32, 30, DsSaves.encrypt67(VULPIX));
        byte[] after = Files.readAllBytes(p);
        assertArrayEquals(Arrays.copyOfRange(save, 0x6BB00, 0x6BE00), Arrays.copyOfRange(after, 0x6BB00, 0x6BE00));
        assertEquals(DsSaves.u16(after, 0x6BC8A), DsSaves.arc(after, 0x4E00, 0x36600));
        // The reader lists box 1 slot 1 before the last slot, so ROWLET (722) comes before VULPIX
        // (37).
        assertEquals(List.of(722, 37), VanillaGen6SaveReader.readPartyAndBoxes(p, SourceGame.POKEMON_SUN).stream()
                .map(r -> r.rawSpeciesIndex).toList());
        // Box 1 slot 1 already holds ROWLET, so writing there must throw an IOException whose
        // message mentions the slot being occupied.
        IOException occupied = assertThrows(IOException.class,
                () -> Gen7StorageWriter.writeBoxRecord(p, SourceGame.POKEMON_SUN, 1, 1, DsSaves.encrypt67(VULPIX)));
        assertTrue(occupied.getMessage().contains("occupied"));
        RomPokemonRecord rowlet = VanillaGen6SaveReader.readPartyAndBoxes(p, SourceGame.POKEMON_SUN).get(0);
        byte[] team = after.clone();
        // Team entries are 16-bit and member 1 sits at 0x4800 + 0x4C4, so member 6 is 5 × 2 = 10
        // bytes further on.
        DsSaves.p16(team, 0x4800 + 0x4C4 + 10, 0); // team 1, member 6 = box 1 slot 1
        Files.write(p, team);
        assertTrue(assertThrows(IOException.class, () -> Gen7StorageWriter.clearBoxRecord(p, rowlet)).getMessage().contains("battle team"));
        // The refused clear must leave the file exactly as it was written with the team entry.
        assertArrayEquals(team, Files.readAllBytes(p));
        // validate rejects a Sun save checked as ULTRA_SUN. It also rejects it as Sun once byte
        // 0x6BC10 is zeroed; these edits change only the array in memory.
        assertFalse(Gen7StorageWriter.validate(after, SourceGame.ULTRA_SUN));
        after[0x6BC10] = 0; // no "BEEF" block table
        assertFalse(Gen7StorageWriter.validate(after, SourceGame.POKEMON_SUN));
    }

    @Test
    void returnRecordFollowsTheLivePokemonAndRefusesWhatTheGameLacks() {
        // Decodes PIPLUP as a Platinum record from box 1 slot 1 and archives it, so the return
        // path has the original record to build on.
        RomPokemonRecord piplup = VanillaGen4Gen5SaveReader.toRecord(
                VanillaGen4Gen5SaveReader.tryDecode(DsSaves.encrypt45(PIPLUP), 0), SourceGame.PLATINUM, 1, 1);
        var archived = RomOriginData.tagFor(piplup, "piplup");
        Pokemon p = new Pokemon(); // evolved in Cobblemon, nickname dropped, a move changed
        p.setSpecies(PokemonSpecies.getByName("prinplup"));
        p.setLevel(22);
        p.getMoveSet().setMove(0, Moves.getByName("pound").create());
        p.getMoveSet().setMove(1, Moves.getByName("scald").create());
        // Each refusal returns null and leaves its message for takeLastRefusal. The first refusal
        // is the move the target game lacks; the second is the held item, which is reported by its
        // number.
        assertNull(PokemonToRomConverter.buildReturnRecord(p, archived, null, SourceGame.PLATINUM));
        assertEquals("Prinplup knows Scald, which Pok\u00e9mon Platinum doesn't have. Forget it before returning.",
                PokemonToRomConverter.takeLastRefusal());
        p.getMoveSet().setMove(1, Moves.getByName("bubblebeam").create());
        p.setHeldItem("cobblemon:assault_vest");
        assertNull(PokemonToRomConverter.buildReturnRecord(p, archived, null, SourceGame.PLATINUM));
        assertEquals("Item #640 doesn't exist in Pok\u00e9mon Platinum.", PokemonToRomConverter.takeLastRefusal());
        p.setHeldItem("cobblemon:sitrus_berry");
        // With both problems fixed, the record is built, encoded as Gen IV storage and decoded
        // again. The species follows the evolution (394), the nickname becomes the species name
        // and the Sitrus Berry becomes item 158. Pound and Bubble Beam become move indices 1 and
        // 61, and the PID is still PIPLUP's 0x12345678.
        RomPokemonRecord back = PokemonToRomConverter.buildReturnRecord(p, archived, null, SourceGame.PLATINUM);
        byte[] d = VanillaGen4Gen5SaveReader.tryDecode(Gen4ReturnRecordEncoder.encode(back, back.rawRecord), 0);
        RomPokemonRecord r = VanillaGen4Gen5SaveReader.toRecord(d, SourceGame.PLATINUM, 1, 1);
        assertEquals(List.of(394, "PRINPLUP", 158, 1, 61, 0x12345678L, "ASH"),
                List.of(r.rawSpeciesIndex, r.nickname, r.heldItemIndex, r.moveIndices[0], r.moveIndices[1], r.pid, r.otName));
        assertEquals(0, d[0x3B] & 0x80); // no longer flagged as nicknamed
    }
}
