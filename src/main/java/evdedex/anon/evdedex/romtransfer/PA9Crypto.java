package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/**
 * PA9 slot crypto. Thin delegate to {@link SwitchPokeCrypto} using the {@code PK9} geometry, with
 * the record sizes pinned here ({@value #STORED} / {@value #PARTY} / {@value #BLOCK}).
 */
public final class PA9Crypto {

    /** Stored record size. */
    public static final int STORED = 328;

    /** Party record size. */
    public static final int PARTY = 344;

    /** Length of one shuffle block. */
    public static final int BLOCK = 80;

    /** Geometry shared with PK9. */
    static final SwitchPokeCrypto.Format GEOMETRY = SwitchPokeCrypto.Format.PK9;

    private PA9Crypto() { /* utility */ }

    /** Decrypt an encrypted record. */
    public static byte[] decrypt(byte[] enc) { return SwitchPokeCrypto.decrypt(enc, GEOMETRY); }

    /** Re-encrypt a cleartext record. Inverse of {@link #decrypt}. */
    public static byte[] encrypt(byte[] dec) { return SwitchPokeCrypto.encrypt(dec, GEOMETRY); }

    /** Recompute the checksum over the decrypted record. */
    public static int checksum(byte[] dec) { return SwitchPokeCrypto.checksum(dec, GEOMETRY); }

    /** True if the stored checksum matches the decrypted record. */
    public static boolean checksumValid(byte[] dec) { return SwitchPokeCrypto.checksumValid(dec, GEOMETRY); }

    /** Rewrite {@code dec[6..7]} to the current checksum (call after any payload edit, then {@link #encrypt}). */
    public static void refreshChecksum(byte[] dec) { SwitchPokeCrypto.put16(dec, 6, checksum(dec)); }

    /** Slice the encrypted {@link #PARTY} record at {@code off} and decrypt it. */
    public static byte[] decryptSlot(byte[] block, int off) { return decrypt(java.util.Arrays.copyOfRange(block, off, off + PARTY)); }

    /** Slot presence, see {@link SwitchPokeCrypto#isPresent}. */
    public static boolean isPresent(byte[] block, int off) { return SwitchPokeCrypto.isPresent(block, off); }

    /** True iff the decrypted record has a zero encryption constant and a zero species. */
    public static boolean isEmptyRecord(byte[] dec) {
        // Only bytes 0..3 and 8..9 are read, so other bytes may be non-zero.
        return SwitchPokeCrypto.u32(dec, 0) == 0L
                && SwitchPokeCrypto.u16(dec, 8) == 0;
    }

    /** The {@link #PARTY}-byte record written into a vacated slot. */
    public static byte[] vacatedRecord() {
        // Sized to PARTY, not STORED.
        return SwitchPokeCrypto.vacatedSlot(GEOMETRY, PARTY);
    }

    /** True iff the {@link #PARTY} record at {@code off} decrypts to all zero bytes. */
    public static boolean isVacated(byte[] block, int off) {
        // The PARTY bytes from off are decrypted. copyOfRange pads with zeros past the end of the
        // block and throws if off is beyond it.
        byte[] dec = decryptSlot(block, off);
        // Stricter than isEmptyRecord: every byte must be zero, including the party bytes after
        // STORED.
        for (byte b : dec) if (b != 0) return false;
        return true;
    }

    /**
     * True iff the first {@link #PARTY} bytes of the decrypted record equal the fixed template: all
     * zero except the few bytes set below.
     */
    public static boolean isFactoryTemplate(byte[] dec) {
        // A short record returns false instead of throwing. A longer one is compared on its first
        // PARTY bytes only.
        if (dec.length < PARTY) return false;
        byte[] t = new byte[PARTY];
        t[6] = 0x0B;
        t[138] = 0x0B;
        // Index 328 equals STORED, so this byte and the ones below lie in the party-only tail.
        t[328] = 1;
        t[330] = 0x0B;
        // Sets bytes 332, 334, 336, 338 and 340.
        for (int i = 0; i < 5; i++) t[332 + 2 * i] = 0x05;
        return Arrays.equals(Arrays.copyOf(dec, PARTY), t);
    }

}
