package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/** Slot-level crypto for the saves that hold raw party-length records (BD/SP, Let's Go); hands on to {@link SwitchPokeCrypto}. */
public final class SwitchSlotCrypto {
    private SwitchSlotCrypto() {}

    public enum Format {
        PB7(SwitchPokeCrypto.Format.PB7, 809), PB8(SwitchPokeCrypto.Format.PB8, 493);

        public final SwitchPokeCrypto.Format poke;
        public final int stored, party, maxSpecies;

        Format(SwitchPokeCrypto.Format poke, int maxSpecies) {
            this.poke = poke;
            stored = poke.stored;
            party = poke.party;
            this.maxSpecies = maxSpecies;
        }
    }

    /** The decrypted party-length record at {@code off}. */
    public static byte[] decryptSlot(byte[] save, int off, Format f) {
        return SwitchPokeCrypto.decrypt(Arrays.copyOfRange(save, off, off + f.party), f.poke);
    }

    public static byte[] encryptSlot(byte[] decrypted, Format f) {
        return SwitchPokeCrypto.encrypt(decrypted, f.poke);
    }

    /** Checksum holds and the species is one the game has. */
    public static boolean isValidPokemon(byte[] decrypted, Format f) {
        int s = species(decrypted);
        return checksumValid(decrypted, f) && s >= 1 && s <= f.maxSpecies;
    }

    public static boolean checksumValid(byte[] decrypted, Format f) {
        return SwitchPokeCrypto.checksumValid(decrypted, f.poke);
    }

    /** An empty slot: the encrypted all-zero record. */
    public static byte[] emptySlot(Format f) {
        return SwitchPokeCrypto.vacatedSlot(f.poke, f.party);
    }

    public static int species(byte[] decrypted) {
        return u16(decrypted, 8);
    }

    public static int u16(byte[] d, int o) {
        return SwitchPokeCrypto.u16(d, o);
    }

    public static long u32(byte[] d, int o) {
        return SwitchPokeCrypto.u32(d, o);
    }

    public static long u64(byte[] d, int o) {
        return u32(d, o) | u32(d, o + 4) << 32;
    }

    public static void put16(byte[] d, int o, int v) {
        SwitchPokeCrypto.put16(d, o, v);
    }
}
