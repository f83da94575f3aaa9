/*
 * Checks ExpansionRom and ExpansionMonCodec on ROM images, records and saves built by GbaSaves.
 * One ROM parsed into a static field serves the first two tests. The first test reads that ROM's
 * tables, save layout and lookups, then parses a patched older image and a header with no species
 * table. The second decodes a record, edits and re-encodes it, and checks party level, box
 * truncation and a bad checksum. The third writes a save and a ROM to a temp folder, runs a take
 * through Host and reads the PC file the take leaves behind.
 */
package evdedex.anon.evdedex.romtransfer.expansion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remoteoutput.Host;
import saves.GbaSaves;
import saves.GbaSaves.Mon;

/** The expansion ROM's tables found from known entries, its Pokemon records decoded and re-encoded, and a take from its save. */
class ExpansionRomTest {
    private static final ExpansionRom ROM = ExpansionRom.parse(GbaSaves.expansionRom("EXPANSIONTST"));

    @Test
    void romTablesAndSaveLayout() {
        assertEquals(List.of("EXPANSIONTST", ExpansionRom.Family.V1_15, 8, "Charmander"),
                List.of(ROM.title(), ROM.family(), ROM.numSpecies(), ROM.speciesName(4)));
        ExpansionRom.SaveLayout layout = ROM.saveLayout();
        assertArrayEquals(GbaSaves.EXPANSION, layout.sectorSize);
        // The box slot offset is written as a sum, 4 + 2400 + 80 = 2484. 80 is the box record
        // length that toBoxRecord cuts to below, and 2400 is thirty such records.
        assertEquals(List.of(11904, 31744, 0x238, 0xA, 4 + 2400 + 80),
                List.of(layout.sectorOffset[4], layout.sectorOffset[13], layout.partyOffset, layout.trainerIdOffset, layout.boxSlotOffset(2, 1)));
        assertEquals(List.of("tackle", 45, 25, 56), List.of(ROM.moveShowdownId(33), ROM.findMoveByShowdownId("growl"), ROM.movePP(22), ROM.maxPP(33, 3)));
        assertFalse(ROM.isValidMove(3));
        // Balls 0 and 6 both come out as 4, the same id findItemByShowdownId gives for pokeball,
        // and ballName(0) is Poké Ball, while ball 2 stays 2.
        assertEquals(List.of(2, 4, 4, "Pok\u00e9 Ball", 4), List.of(ROM.effectiveBall(2), ROM.effectiveBall(0), ROM.effectiveBall(6),
                ROM.ballName(0), ROM.findItemByShowdownId("pokeball")));
        assertArrayEquals(new int[]{66, 0, 0}, ROM.abilities(4));
        // Slot 2 of species 4 is the empty third entry of abilities(4), yet resolveAbility returns
        // 66, the first entry.
        assertEquals(List.of(66, 31, 3, "Fire"), List.of(ROM.resolveAbility(4, 2), ROM.genderRatio(4), ROM.growthRate(4),
                ExpansionRom.typeName(ROM.speciesType1(4))));

        byte[] older = GbaSaves.expansionRom("OLDER");
        older[0x1000 + 32 + 6] = 12; // 1.9 numbers types from TYPE_NORMAL = 0: Grass is 12
        ExpansionRom v19 = ExpansionRom.parse(older);
        // typeName is static and takes no ROM, so the family's type numbering is applied in
        // speciesType1: under V1_9 the patched byte 12 reads as Grass.
        assertEquals(List.of(ExpansionRom.Family.V1_9, "Grass"), List.of(v19.family(), ExpansionRom.typeName(v19.speciesType1(1))));
        byte[] vanilla = GbaSaves.expansionRom("VANILLA");
        GbaSaves.put32(vanilla, 0x1BC, 0); // no species info table in the header
        // A header without the species info table makes parse return null rather than throw.
        assertNull(ExpansionRom.parse(vanilla));
    }

    @Test
    void recordsDecodeAndReencode() {
        // The 560 experience decodes to level 10 below, and the expected nature is this second
        // argument modulo 25.
        Mon m = new Mon(7, 0x0BADCAFEL, 0x12345L, "Squirtle", 560);
        m.ball = 2;
        // Two bits per move: 0b0100 shifted right by 2 and masked with 3 gives 1, the ppUps[1]
        // expected below.
        m.ppBonuses = 0b0100;
        m.evs = new int[]{1, 2, 3, 4, 5, 6};
        m.ribbons = 2L << 29; // ability slot 2 (hidden), empty for Squirtle
        ExpansionMon d = ExpansionMonCodec.decode(ROM, GbaSaves.expansionRecord(m, false), 1, 0);
        assertTrue(d.checksumValid);
        assertEquals(List.of(7, 560L, 10, "Squirtle", "ASH", 2, 1, 2, 67, (int) (0x0BADCAFEL % 25), ExpansionMon.Gender.MALE),
                List.of(d.speciesId, d.experience, d.level, d.nickname, d.otName, d.ball, d.ppUps[1], d.abilityNum, d.abilityId, d.nature, d.gender));
        assertArrayEquals(new int[]{33, 45, 0, 0}, d.moves);
        assertArrayEquals(m.evs, d.evs);
        assertArrayEquals(m.ivs, d.ivs);

        d.nickname = "Shelly";
        d.moves[2] = 22;
        d.ppUps[2] = 3;
        // Re-encoding recomputes the checksum. The edited nickname, third move and its PP ups come
        // back, while experience, ball, ability slot and IVs are unchanged.
        ExpansionMon e = ExpansionMonCodec.decode(ROM, ExpansionMonCodec.reencode(ROM, d, true), 1, 0);
        assertTrue(e.checksumValid);
        assertEquals(List.of("Shelly", 22, 3, 560L, 2, 2), List.of(e.nickname, e.moves[2], e.ppUps[2], e.experience, e.ball, e.abilityNum));
        assertArrayEquals(m.ivs, e.ivs);

        byte[] party = GbaSaves.expansionRecord(m, true);
        party[0x54] = 12;
        // With 0 as the third argument the level is read from byte 0x54 of the party record, so 12
        // wins over the level 10 that the same 560 experience gave above.
        assertEquals(12, ExpansionMonCodec.decode(ROM, party, 0, 0).level);
        // Cutting a party record to the box form keeps exactly its first 80 bytes.
        assertArrayEquals(Arrays.copyOf(party, 80), ExpansionMonCodec.toBoxRecord(party));
        byte[] garbage = new byte[80];
        Arrays.fill(garbage, (byte) 0x5A);
        // Eighty bytes of 0x5A decode without an exception but fail the checksum.
        assertFalse(ExpansionMonCodec.decode(ROM, garbage, 1, 0).checksumValid);
    }

    /** The ROM's item names sit behind price, secondary id and pointers; item 20 is Leftovers, item 3 the Great Ball. */
    @Test
    void takeKeepsHeldItemAndBall(@TempDir Path dir) throws Exception {
        Mon m = new Mon(7, 0x33333333L, 0x12345L, "Squirtle", 135);
        m.item = 20;
        m.ball = 3;
        Path save = Files.write(dir.resolve("hns.sav"), GbaSaves.expansion().box(1, 2, GbaSaves.expansionRecord(m, false)).bytes());
        Path rom = Files.write(dir.resolve("hns.gba"), GbaSaves.expansionRom("POKEMON HNS"));
        String out = Host.run(dir.resolve("world"), "/openrommachine take HEART_AND_SOUL 2 \"" + save + "\" " + rom);
        assertTrue(out.contains("Transferred species#7 into your PC"), out);
        Path pc = Files.list(dir.resolve("world/pokemon/pcstore/a0")).findFirst().orElseThrow();
        // The take writes a compressed NBT PC file; the first file under pcstore/a0 is read and
        // the Pokemon is looked up at Box0 Slot0.
        CompoundTag mon = NbtIo.readCompressed(pc, NbtAccounter.unlimitedHeap()).getCompound("Box0").getCompound("Slot0");
        assertEquals(List.of("cobblemon:leftovers", "cobblemon:great_ball"), List.of(mon.getCompound("HeldItem").getString("id"), mon.getString("CaughtBall")));
    }
}
