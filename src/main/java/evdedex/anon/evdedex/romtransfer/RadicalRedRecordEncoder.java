package evdedex.anon.evdedex.romtransfer;

/** Builds the 58-byte CFRU box record a Radical Red return writes. The layout is the one
 *  {@link UnboundStorageWriter#encode} writes, so that writer does the field work. */
public final class RadicalRedRecordEncoder {
    private RadicalRedRecordEncoder() {}

    private static final int SIZE = UnboundSaveReader.RECORD_SIZE;
    private static final int DEFAULT_LANGUAGE = 2;

    public static byte[] encodeBoxRecord(RomPokemonRecord live, byte[] archived) {
        byte[] base = archived != null && archived.length == SIZE ? archived.clone()
                : archived != null && archived.length >= 80 ? compress(archived)
                : new byte[SIZE];
        // A record without a valid language or the has-species flag is hidden by the reader.
        int language = base[0x12] & 0xFF;
        if (language < 1 || language > 8) base[0x12] = (byte) DEFAULT_LANGUAGE;
        base[0x13] = (byte) ((base[0x13] & ~1) | 2);
        return UnboundStorageWriter.encode(live, base);
    }

    /** An 80/100-byte party-style record (the layout RadicalRedSaveReader reads) as 58 bytes. */
    static byte[] compress(byte[] r) {
        byte[] out = new byte[SIZE];
        System.arraycopy(r, 0, out, 0, 0x1C);
        int species = u16(r, 0x1C) != 0 ? u16(r, 0x1C) : u16(r, 0x20);
        put16(out, 0x1C, species);
        System.arraycopy(r, 0x22, out, 0x1E, 2);   // held item
        System.arraycopy(r, 0x24, out, 0x20, 4);   // experience
        out[0x24] = r[0x28];                       // PP-up bits
        out[0x25] = r[0x29];                       // friendship
        out[0x26] = r[0x2A];                       // CFRU ball byte
        long packed = 0;
        for (int i = 0; i < 4; i++) packed |= (long) (u16(r, 0x2C + 2 * i) & 0x3FF) << (10 * i);
        for (int i = 0; i < 5; i++) out[0x27 + i] = (byte) (packed >>> (8 * i));
        System.arraycopy(r, 0x38, out, 0x2C, 6);   // EVs
        out[0x32] = r[0x44];                       // pokerus
        out[0x33] = r[0x45];                       // met location
        System.arraycopy(r, 0x46, out, 0x34, 2);   // origin word
        System.arraycopy(r, 0x48, out, 0x36, 4);   // IV word
        return out;
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }
}
