package evdedex.anon.evdedex.romtransfer;

/** Gen 6/7 (PK6/PK7) stored-record encoding; the crypto is VcToPk7's storage encryption. */
public final class Gen6RecordCodec {
    private Gen6RecordCodec() {}

    /** Re-checksums a decoded 232-byte record and returns it shuffled and encrypted. */
    public static byte[] encodeDecoded(byte[] decoded) {
        return VcToPk7.encryptForStorage(decoded);
    }
}
