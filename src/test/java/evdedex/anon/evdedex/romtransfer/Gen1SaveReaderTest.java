/*
 * Checks Gen1SaveReader and its helpers on 32 KiB saves built by GbSaves. The tests cover how the
 * language of a save is detected, how damaged party slots are dropped, how Gen 1 internal species
 * indices map to Cobblemon ids, and how VcToPk7 converts a Game Boy mon. Language detection looks
 * at the two Gen 1 checksums and then at which party layout parses. A save that fits neither, or
 * has the wrong size, gives null.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.GbSaves.Mon;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the Game Boy jobs rest on: language, party slots, species ids, the VC conversion. */
class Gen1SaveReaderTest {
    /**
     * BULBY uses internal index 153, which the reader turns into bulbasaur; its DV word 0xA5C3
     * splits into the nibbles checked below as Attack 10, Defense 5, Speed 12 and Special 3.
     */
    private static final Mon BULBY = new Mon(153, 5, 135, 0xA5C3, 12345, "BULBY", "ASH", 33, 45);
    private static final Mon PIKA = new Mon(84, 12, 1728, 0xAAAA, 12345, "PIKACHU", "ASH", 84, 45);

    @TempDir
    Path dir;

    @Test
    void languageIsToldByTheChecksumThenByTheParty() throws IOException {
        byte[] intl = GbSaves.gen1(new Mon[] {BULBY});
        assertEquals(Boolean.FALSE, Gen1SaveReader.isJapanese(intl));
        assertEquals(Boolean.TRUE, Gen1SaveReader.isJapanese(GbSaves.gen1Japanese(BULBY)));
        intl[0x3523]++; // neither checksum holds: only the international party parses
        assertEquals(Boolean.FALSE, Gen1SaveReader.isJapanese(intl));
        // A blank save fits neither layout, and a save one byte short of 0x8000 gives null even
        // though its party would parse.
        assertNull(Gen1SaveReader.isJapanese(new byte[0x8000]));
        assertNull(Gen1SaveReader.isJapanese(Arrays.copyOf(intl, 0x7FFF)));

        Path jpn = Files.write(dir.resolve("jpn.sav"), GbSaves.gen1Japanese(BULBY));
        Gen1SaveReader.Gen1Record r = Gen1SaveReader.readParty(jpn).get(0);
        // The nickname comes back as katakana, because the bytes that spell BULBY in an
        // international save are katakana codes in a Japanese one.
        assertEquals(List.of("bulbasaur", "\u30a4\u30ca\u30b7\u30a4\u30ce", 5), List.of(r.showdownId, r.nickname, r.level));
        // Japanese Gen 1 saves report 8 boxes of 30, where the international builder writes a
        // 20-slot box list.
        assertEquals(List.of(8, 30), List.of(Gen1SaveReader.boxCount(jpn), Gen1SaveReader.boxCapacity(jpn)));

        // A Gen 2 save is no Gen 1 save, so detection goes on to the Gen 2 reader.
        Path gold = Files.write(dir.resolve("gold.sav"), GbSaves.gen2(new Mon(152, 5, 135, 0, 1, "A", "B", 33)));
        // For a Gold save the Gen 1 reader returns an empty party but throws for boxCount.
        assertTrue(Gen1SaveReader.readParty(gold).isEmpty());
        assertThrows(IOException.class, () -> Gen1SaveReader.boxCount(gold));
        assertEquals(LegacyTransferService.Generation.GEN2, LegacyTransferService.detect(gold));
    }

    @Test
    void damagedPartySlotsAreSkippedWithoutRenumberingTheRest() throws IOException {
        byte[] save = GbSaves.gen1(new Mon[] {BULBY, PIKA, PIKA, BULBY});
        // Party records start at 0x2F34, which is the count byte at 0x2F2C plus 6 species slots
        // plus 2. Slot 2's record starts 44 bytes later, and its species byte now disagrees with
        // the species list.
        save[0x2F34 + 44] = (byte) 153; // slot 2: record says Bulbasaur, list says Pikachu
        // Offset 33 is the party level byte within slot 3's record.
        save[0x2F34 + 2 * 44 + 33] = 0; // slot 3: party level 0
        // Resealing the checksum keeps the save read as international, so the two damaged records
        // are the only faults.
        GbSaves.checksum(save, 0x3523);
        List<Gen1SaveReader.Gen1Record> party = Gen1SaveReader.readParty(Files.write(dir.resolve("red.sav"), save));
        // Slots 2 and 3 are dropped, and the survivors keep their own slot numbers, 1 and 4.
        assertEquals(List.of(1, 4), party.stream().map(r -> r.slotNumber).toList());
        Gen1SaveReader.Gen1Record r = party.get(0);
        assertEquals(List.of(10, 5, 12, 3), List.of(r.ivAttack, r.ivDefense, r.ivSpeed, r.ivSpecial));
        // The EXP of 135 and the OT come straight from the record, and party members report box
        // number 0.
        assertEquals(List.of(135, 12345, "ASH", 0), List.of(r.experience, r.otId, r.otName, r.boxNumber));
    }

    @Test
    void internalIndicesMapToCobblemonIds() {
        assertEquals("rhydon", Gen1SpeciesTable.showdownIdForRaw(1));
        assertEquals("nidoranm", Gen1SpeciesTable.showdownIdForRaw(3));
        assertEquals("nidoranf", Gen1SpeciesTable.showdownIdForRaw(15));
        assertEquals("mrmime", Gen1SpeciesTable.showdownIdForRaw(42));
        assertEquals("farfetchd", Gen1SpeciesTable.showdownIdForRaw(64));
        assertEquals("mew", Gen1SpeciesTable.showdownIdForRaw(21));
        assertEquals("victreebel", Gen1SpeciesTable.showdownIdForRaw(190));
        // Index 31, which has no species, and the out-of-range values 0 and 256 give null rather
        // than an id.
        for (int raw : new int[] {0, 31, 182, 191, 255, 256}) assertNull(Gen1SpeciesTable.showdownIdForRaw(raw));
    }

    @Test
    void virtualConsoleRulesForEventGlitchAndGenderedPokemon() {
        VcToPk7.TargetTrainer sun = new VcToPk7.TargetTrainer("SUN", 0, 2, 1, 49, 5);
        byte[] ot = {(byte) 0x80, 0x50}, nick = {(byte) 0x8C, (byte) 0x84, (byte) 0x96, 0x50};
        // A bare 44-byte Gen 1 party struct in the layout GbSaves writes: byte 0 holds 21, Mew's
        // internal index; offset 33 holds the level; offset 8 holds the first move; and bytes 14
        // to 16 hold the big-endian EXP, here 135.
        byte[] mew = new byte[44];
        mew[0] = 21;
        mew[33] = 5;
        mew[8] = 1;
        mew[16] = (byte) 135;
        mew[27] = mew[28] = (byte) 0xAA; // shiny DVs
        VcToPk7.Result r = VcToPk7.convert(VcToPk7.Gen12Mon.fromGen1Struct(mew, ot, nick, VcToPk7.Game.RED,
                VcToPk7.GbLanguage.INTERNATIONAL), sun);
        byte[] pk7 = r.pk7();
        // The result is a PK7 whose species word at 0x08 is National Dex number 151.
        assertEquals(151, VanillaGen6SaveReader.u16(pk7, 0x08));
        assertEquals(List.of(28, 1, 0x05), List.of((int) pk7[0x14], (int) pk7[0x15], (int) pk7[0x1D])); // Synchronize, fateful, genderless
        // The IV word packs six 5-bit IVs from bit 0 upward, and Mew must get at least five of
        // them at 31.
        long ivs = VanillaGen6SaveReader.u32(pk7, 0x74);
        int perfect = 0;
        for (int i = 0; i < 6; i++) perfect += ((ivs >>> (5 * i)) & 31) == 31 ? 1 : 0;
        assertTrue(perfect >= 5, Long.toHexString(ivs));
        // The PID's shiny XOR must be at least 16, so the converted Mew is not shiny despite its
        // shiny DVs.
        assertTrue(VcToPk7.shinyXor(VanillaGen6SaveReader.u32(pk7, 0x18), 0) >= 16); // never shiny
        // The friendship byte at 0xA2 must equal the Sun/Moon base friendship for species 151.
        assertEquals(VcToPk7Data.BASE_FRIENDSHIP_SM[151], pk7[0xA2]);

        mew[0] = 31; // MissingNo.
        // The same struct with byte 0 set to 31 is refused with a glitch message instead of being
        // converted.
        assertTrue(VcToPk7.convert(VcToPk7.Gen12Mon.fromGen1Struct(mew, ot, nick, VcToPk7.Game.RED,
                VcToPk7.GbLanguage.INTERNATIONAL), sun).refusal().contains("glitch Pokemon"));

        // Gen 2 gender: Chikorita (1 in 8 female) is female at Attack DV 0-1, male from 2.
        assertEquals(1, VcToPk7.gbGender(2, 152, 1));
        // Chikorita at Attack DV 2 is male, the first value past its female range.
        assertEquals(0, VcToPk7.gbGender(2, 152, 2));
        assertEquals(1, VcToPk7.gbGender(2, 25, 7)); // Pikachu, 1 in 2
        assertEquals(1, VcToPk7.gbGender(1, 29, 15)); // Nidoran F, female only
        assertEquals(2, VcToPk7.gbGender(1, 81, 15)); // Magnemite, genderless
    }
}
