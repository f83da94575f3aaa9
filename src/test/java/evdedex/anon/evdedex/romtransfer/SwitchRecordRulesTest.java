/*
 * Tests the Switch record layer directly, with no launcher. The test's own keystream undo checks
 * SwitchPokeCrypto's block shuffle for three formats. SwitchSlotCrypto and SwitchRecordCodec are
 * fed empty, zeroed and damaged slots, and Gen89FormTable is asked which form a Pokemon leaves or
 * arrives as.
 */
package evdedex.anon.evdedex.romtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evdedex.anon.evdedex.romtransfer.SwitchPokeCrypto.Format;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import saves.SwitchSaves;

/** The record rules the Switch jobs rest on: the record cipher, slot validity and the form a live Pokemon goes back as. */
class SwitchRecordRulesTest {
    /** Undoes the keystream the documented way: LCRNG seeded with the encryption constant, restarted for the party tail. */
    private static byte[] unxor(byte[] enc, int stored) {
        // Works on a copy. Each of the two ranges, the stored part from byte 8 and the party tail,
        // restarts the seed from the 32-bit constant at byte 0.
        byte[] d = enc.clone();
        for (int[] range : new int[][] {{8, stored}, {stored, d.length}}) {
            int seed = (int) SwitchPokeCrypto.u32(d, 0);
            for (int i = range[0]; i < range[1]; i += 2) {
                // int arithmetic wraps mod 2^32 for the LCRNG step, and each 16-bit word is XORed
                // with bits 16-23 and then 24-31 of the new seed. Block order is not undone, so
                // the result still shows where each block was stored.
                seed = seed * 0x41C64E6D + 0x6073;
                d[i] ^= (byte) (seed >>> 16);
                d[i + 1] ^= (byte) (seed >>> 24);
            }
        }
        return d;
    }

    @Test
    void cipherShufflesTheFourBlocksByTheEncryptionConstantAndXorsThem() {
        // Shuffle value 1 stores blocks in order 0 1 3 2, value 23 in order 3 2 1 0.
        int[][] where = {{1, 0, 1, 3, 2}, {23, 3, 2, 1, 0}};
        for (Format f : new Format[] {Format.PK8, Format.PA8, Format.PB7}) {
            // Block length comes from the stored size: for PK8's 0x148 it is (0x148 - 8) / 4 =
            // 0x50.
            int block = (f.stored - 8) / 4;
            for (int[] w : where) {
                byte[] d = new byte[f.party];
                // Only the shuffle value, shifted left 13, goes into the constant, so its lower 13
                // bits are zero.
                SwitchSaves.put32(d, 0, (long) w[0] << 13);
                // Marks the first byte of block b with b + 1, and the last party byte with 0x5A.
                for (int b = 0; b < 4; b++) d[8 + b * block] = (byte) (b + 1);
                d[f.party - 1] = 0x5A;
                byte[] plain = unxor(SwitchPokeCrypto.encrypt(d, f), f.stored);
                // Block b must be found at stored position w[b + 1]; with value 1, block 2's
                // marker 3 sits at 8 + 3 * block.
                for (int b = 0; b < 4; b++) assertEquals(b + 1, plain[8 + w[b + 1] * block], f + " sv " + w[0] + " block " + b);
                // The party tail is XORed but not shuffled, so 0x5A comes back in place.
                assertEquals(0x5A, plain[f.party - 1]);
                assertArrayEquals(d, SwitchPokeCrypto.decrypt(SwitchPokeCrypto.encrypt(d, f), f));
            }
        }
    }

    @Test
    void emptySlotsAndDamagedRecordsAreNotPokemon() {
        SwitchSlotCrypto.Format pb8 = SwitchSlotCrypto.Format.PB8;
        // A fresh empty slot decrypts to party-length zeros whose checksum still holds, so only
        // isValidPokemon shows it is no Pokemon.
        byte[] vacated = SwitchSlotCrypto.decryptSlot(SwitchSlotCrypto.emptySlot(pb8), 0, pb8);
        assertArrayEquals(new byte[pb8.party], vacated);
        assertTrue(SwitchSlotCrypto.checksumValid(vacated, pb8));
        assertFalse(SwitchSlotCrypto.isValidPokemon(vacated, pb8));
        assertFalse(SwitchPokeCrypto.isPresent(SwitchSlotCrypto.emptySlot(pb8), 0));
        // An all-zero 0x200 buffer also decrypts to zeros.
        assertArrayEquals(new byte[pb8.party], SwitchSlotCrypto.decryptSlot(new byte[0x200], 0, pb8));

        byte[] pk8 = SwitchSaves.mon(Format.PK8, 44, 898, 0, 1000, 10, 1);
        byte[] slot = SwitchPokeCrypto.encrypt(pk8, Format.PK8);
        // The arguments are offset, stored length 0x148, block 0x50 and a last bound; the record
        // decodes at 898 but not at 897.
        assertNotNull(SwitchRecordCodec.decode(slot, 0, 0x148, 0x50, 898));
        assertNull(SwitchRecordCodec.decode(slot, 0, 0x148, 0x50, 897));
        // Flipping one byte inside the record makes decode return null, and so does reading from
        // offset 0x100.
        slot[0x40] ^= 1;
        assertNull(SwitchRecordCodec.decode(slot, 0, 0x148, 0x50, 898));
        assertNull(SwitchRecordCodec.decode(slot, 0x100, 0x148, 0x50, 898));
        // A 0x58 block does not fit: 8 + 4 * 0x58 = 0x168 exceeds 0x148, unlike 8 + 4 * 0x50 =
        // 0x148, so decode throws.
        assertThrows(IllegalArgumentException.class, () -> SwitchRecordCodec.decode(slot, 0, 0x148, 0x58, 898));
    }

    @Test
    void liveFormGoesBackAsTheFormItArrivedAs() {
        assertNull(Gen89FormTable.outbound(133, null, Set.of(), 0)); // a plain Eevee is no Let's Go partner
        assertEquals(1, Gen89FormTable.outbound(133, null, Set.of(), 1).form()); // a partner stays the partner
        assertEquals(9, Gen89FormTable.outbound(25, null, Set.of("world-cap"), 0).form());
        assertEquals(2, Gen89FormTable.outbound(52, "Galar", Set.of("galarian"), 2).form());
        // Some forms are refused outright rather than given a number.
        assertEquals(Gen89FormTable.Status.REFUSE, Gen89FormTable.outbound(898, "Ice", Set.of("ice"), 0).status());
        // inbound reports a battle-only form together with the form it returns to outside battle,
        // 2 here.
        Gen89FormTable.Row zen = Gen89FormTable.inbound(555, 3, "SWORD");
        assertEquals(List.of(Gen89FormTable.Status.BATTLE_ONLY, 2), List.of(zen.status(), zen.outOfBattleForm()));
    }
}
