/*
 * Tests Mystery Dungeon id tables, storage-slot edits, erase refusals on save files and return
 * refusals, all against saves built by PmdSaves. Each test builds a new Explorers of Sky save
 * through sky(), which holds a hero in slot 0, a partner in slot 1 and recruits in slots 5, 6 and
 * 7. Storage edits are checked by encoding the save and parsing the bytes again. Bridge tests
 * write saves into the temp directory and compare the file bytes after each refused call, so a
 * refusal must leave the file untouched.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.pokemon.Pokemon;
import evdedex.anon.evdedex.romtransfer.RomPokemonRecord.SourceGame;
import evdedex.anon.evdedex.romtransfer.pmd.PmdPokemon;
import evdedex.anon.evdedex.romtransfer.pmd.PmdSave;
import evdedex.anon.evdedex.romtransfer.pmd.PmdSave.Game;
import evdedex.anon.evdedex.romtransfer.pmd.PmdStorage;
import evdedex.anon.evdedex.romtransfer.pmd.PmdTables;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import saves.PmdSaves;
import saves.PmdSaves.Mon;

/** The Mystery Dungeon rules the read, take and return jobs rest on. */
class PmdRulesTest {
    /**
     * JUnit injects a new empty directory for each test, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    /**
     * The first Mon argument is the storage slot and the second the monster id; the third is the
     * level (Leafy later leaves at 8). The numbers after the name are move ids: Leafy's 154 and 60
     * are read back from slot 6.
     */
    private static byte[] sky() {
        return PmdSaves.sky("Hero", List.of(new Mon(0, 4, 5, 0xD6, "Hero", 154), new Mon(1, 7, 5, 0xD7, "Squirtle", 154),
            new Mon(5, 25, 12, 1, "Pikachu", 129, 190, 1), new Mon(6, 752, 8, 3, "Leafy", 154, 60),
            new Mon(7, 282, 9, 1, "Grovyle", 154)));
    }

    @Test
    void monsterIdsMapToSpeciesFormsAndGender() {
        Game sky = Game.EXPLORERS_OF_SKY, rrt = Game.RED_RESCUE_TEAM;
        // Sky gives female forms their own monster ids. 752 resolves to national 152 with FEMALE
        // gender while 152 is MALE, and 1089 names Riolu as 489 does, each pair 600 apart.
        assertEquals(152, PmdTables.nationalDex(sky, 752));
        assertEquals(PmdTables.Gender.FEMALE, PmdTables.gender(sky, 752));
        assertEquals(PmdTables.Gender.MALE, PmdTables.gender(sky, 152));
        assertEquals(PmdTables.Gender.GENDERLESS, PmdTables.gender(sky, 81));
        // Red Rescue Team ids carry no gender, so even 152 reports UNKNOWN.
        assertEquals(PmdTables.Gender.UNKNOWN, PmdTables.gender(rrt, 152));
        assertEquals("c", PmdTables.form(sky, 203));
        // Red Rescue Team ids drift from the national order. Unown spans 201 (a) to 226 (z) plus
        // 415 and 416, Deoxys forms sit at 414, 417 and 419, and 421 and 422 resolve to no
        // species.
        assertEquals("200 Misdreavus, 201 Unown a, 226 Unown z, 227 Wobbuffet, 276 Celebi, 277 Treecko, 375 Milotic,"
            + " 376 Castform, 379 Castform rainy, 380 Kecleon, 414 Deoxys, 415 Unown exclamation, 416 Unown question,"
            + " 417 Deoxys attack, 419 Deoxys speed, 420 Munchlax, 421 -, 422 -",
            entries(rrt, 200, 201, 226, 227, 276, 277, 375, 376, 379, 380, 414, 415, 416, 417, 419, 420, 421, 422));
        // Sky's table holds two ids for one species (460 and 461 both Cherrim) and separate form
        // ids such as Shellos east and Giratina origin; 537 resolves to no species.
        assertEquals("228 Unown question, 229 Wobbuffet, 384 Kecleon purple, 385 Shuppet, 459 Cherubi, 460 Cherrim,"
            + " 461 Cherrim, 462 Shellos, 463 Shellos east, 464 Gastrodon, 465 Gastrodon east, 466 Ambipom, 489 Riolu,"
            + " 529 Giratina, 530 Cresselia, 535 Shaymin sky, 536 Giratina origin, 537 -, 1089 Riolu",
            entries(sky, 228, 229, 384, 385, 459, 460, 461, 462, 463, 464, 465, 466, 489, 529, 530, 535, 536, 537, 1089));
        // An id with no name in the table falls back to "Move #" plus the id, as 203 does here.
        assertEquals(List.of("Poison Sting", "Spike Cannon", "Acid Armor", "Move #203"),
            List.of(200, 201, 202, 203).stream().map(id -> PmdTables.moveName(rrt, id)).toList());
        assertEquals("Nidoran♀", PmdTables.speciesName(sky, 29));
        assertEquals("Nidoran\u00be", PmdTables.defaultNameRaw(sky, 29));
        assertEquals("Nidoran♀", PmdTables.display("Nidoran\u00be"));
        // mainlineMoveId maps a dungeon move id to a lowercase id with no spaces, or null when no
        // mainline move matches.
        assertEquals("selfdestruct", PmdTables.mainlineMoveId(sky, 123));
        assertNull(PmdTables.mainlineMoveId(sky, 203));
    }

    /** "id Species form" per monster id, "id -" for no species. */
    private static String entries(Game game, int... ids) {
        // A monster id whose nationalDex is 0 prints "-". trim drops the trailing space when form
        // returns an empty string, so Treecko prints "277 Treecko".
        return Arrays.stream(ids).mapToObj(id -> id + " " + (PmdTables.nationalDex(game, id) == 0 ? "-"
            : (PmdTables.speciesName(game, id) + " " + PmdTables.form(game, id)).trim())).collect(Collectors.joining(", "));
    }

    /**
     * Each refusal method returns a reason string. The put refusals use the live Pikachu record
     * from slot 5, so a record from Sky put into a Red Rescue Team save is refused by game before
     * any slot check.
     */
    @Test
    void storageEditsTouchOnlyTheirSlotAndRefuseProtectedOnes() {
        PmdSave save = PmdSave.parse(sky());
        PmdStorage st = save.storage();
        assertEquals("slot 0 is the hero", st.eraseRefusal(0));
        assertEquals("slot 1 is the partner", st.eraseRefusal(1));
        assertEquals("slot 2 is already empty", st.eraseRefusal(2));
        PmdPokemon pikachu = st.get(5);
        assertEquals("slot 3 is reserved for the hero/partner/special episodes", st.putRefusal(3, pikachu));
        assertEquals("slot 6 is occupied", st.putRefusal(6, pikachu));
        assertEquals("record is from Pokemon Mystery Dungeon: Explorers of Sky, save is Pokemon Mystery Dungeon: Red Rescue Team",
            PmdSave.parse(PmdSaves.rrt(List.of())).storage().putRefusal(0, pikachu));
        // The expected first free slot is 8, not 2, although slot 2 is empty, so the low slots are
        // never offered.
        assertEquals(8, st.firstFreeIndex());
        st.erase(5);
        st.put(554, pikachu);
        // Re-encoding and re-parsing checks the edits through the bytes; both checksummed copies
        // must validate and the backup must equal the primary.
        PmdSave out = PmdSave.parse(save.encode());
        assertTrue(out.primaryValid() && out.backupValid() && out.backupMatchesPrimary());
        assertNull(out.storage().get(5));
        assertEquals(pikachu, out.storage().get(554));
        // Slot 7 compared with a new parse, and slot 6's name and moves, show that the erase and
        // put changed only slots 5 and 554.
        assertEquals(PmdSave.parse(sky()).storage().get(7), out.storage().get(7));
        assertEquals("Leafy", out.storage().get(6).name());
        assertEquals(List.of(154, 60), out.storage().get(6).moves().stream().map(PmdPokemon.Move::id).toList());
    }

    @Test
    void bridgeRefusesDamagedOrChangedSavesAndLeavesThemAlone() throws Exception {
        Path file = Files.write(dir.resolve("sky.sav"), sky());
        List<RomPokemonRecord> records = PmdBridge.readBoxes(file, SourceGame.PMD_EXPLORERS_OF_SKY);
        // Only recruits become records; the hero and partner in slots 0 and 1 are skipped.
        // slotNumber is one above the storage index: slots 5, 6 and 7 read as 6, 7 and 8.
        assertEquals(List.of(6, 7, 8), records.stream().map(r -> r.slotNumber).toList());
        RomPokemonRecord pikachu = records.get(0), leafy = records.get(1);
        assertEquals(128, PmdBridge.friendshipFromIq(500));

        byte[] damaged = sky();
        // Flipping one bit inside the save makes its checksums fail, so erase must throw before
        // writing.
        damaged[0xC800 + 0x500] ^= 1;
        Path bad = Files.write(dir.resolve("bad.sav"), damaged);
        IOException refused = assertThrows(IOException.class, () -> PmdBridge.erase(bad, pikachu));
        assertEquals("This save's checksums don't validate - it is left alone.", refused.getMessage());
        assertArrayEquals(damaged, Files.readAllBytes(bad));

        PmdBridge.erase(file, leafy);
        byte[] afterOne = Files.readAllBytes(file);
        // Erasing the same record twice is refused because the slot no longer matches it, and the
        // file stays as the first erase left it.
        refused = assertThrows(IOException.class, () -> PmdBridge.erase(file, leafy));
        assertEquals("That storage slot no longer holds this Pokémon - nothing was removed.", refused.getMessage());
        assertArrayEquals(afterOne, Files.readAllBytes(file));
        // Leafy left storage slot 6, which is slot number 7; Pikachu's slot number 6 still holds a
        // Pokemon.
        assertFalse(PmdBridge.isSlotEmpty(file, SourceGame.PMD_EXPLORERS_OF_SKY, 1, 6));
        assertTrue(PmdBridge.isSlotEmpty(file, SourceGame.PMD_EXPLORERS_OF_SKY, 1, 7));
    }

    @Test
    void returnTakesBackOnlyARecruitAsItLeft() throws Exception {
        Path file = Files.write(dir.resolve("sky.sav"), sky());
        RomPokemonRecord leafy = PmdBridge.readBoxes(file, SourceGame.PMD_EXPLORERS_OF_SKY).get(1);
        // The converter maps monster id 752 to Chikorita with female gender and stores the origin
        // data that RomOriginData.read recovers.
        Pokemon p = PmdToPokemonConverter.convert(leafy, null);
        assertEquals("chikorita", p.getSpecies().showdownId());
        assertEquals(com.cobblemon.mod.common.pokemon.Gender.FEMALE, p.getGender());
        var archived = RomOriginData.read(p);
        // A null refusal means the return would be allowed; any change since the take, or a
        // different target game, yields a message instead.
        assertNull(PmdBridge.returnRefusal(p, archived, SourceGame.PMD_EXPLORERS_OF_SKY));
        assertEquals("Only a recruit from this Mystery Dungeon game can go into it.",
            PmdBridge.returnRefusal(p, archived, SourceGame.PMD_RED_RESCUE_TEAM));
        p.setNickname(Component.literal("Leaf"));
        assertTrue(PmdBridge.returnRefusal(p, archived, SourceGame.PMD_EXPLORERS_OF_SKY).startsWith("It was renamed"));
        // The name is restored so that only the level differs, and the refusal reports the new
        // level against the level it left at.
        p.setNickname(Component.literal("Leafy"));
        p.setLevel(9);
        assertTrue(PmdBridge.returnRefusal(p, archived, SourceGame.PMD_EXPLORERS_OF_SKY).startsWith("It is level 9 now (it left at 8)."));
    }
}
