package evdedex.anon.evdedex.romtransfer;

import java.util.Arrays;

/** Field readers for decrypted Switch-era records, and decrypt-and-validate of one slot. */
public final class SwitchRecordCodec {
    private SwitchRecordCodec() {}

    public static int u16(byte[] d, int o) {
        return SwitchPokeCrypto.u16(d, o);
    }

    public static long u32(byte[] d, int o) {
        return SwitchPokeCrypto.u32(d, o);
    }

    /** UTF-16LE text of at most {@code maxChars} units, ending at a 0 unit; console gender glyphs become ♂/♀. */
    public static String name(byte[] d, int off, int maxChars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxChars && off + 2 * i + 1 < d.length; i++) {
            char c = (char) u16(d, off + 2 * i);
            if (c == 0) break;
            sb.append(UpwardText.normalizeGender(c));
        }
        return sb.toString();
    }

    /** Six 5-bit IVs in storage order HP, Atk, Def, Spe, SpA, SpD; the egg and nickname bits are ignored. */
    public static int[] unpackIVs(long iv32) {
        int[] iv = new int[6];
        for (int i = 0; i < 6; i++) iv[i] = (int) (iv32 >>> 5 * i) & 31;
        return iv;
    }

    public static boolean shiny(long pid, int tid16, int sid16) {
        return (((pid >>> 16) ^ (pid & 0xFFFF) ^ tid16 ^ sid16) & 0xFFFF) < 16;
    }

    /** The decrypted stored record at {@code off}, or null when it is cut short, fails its checksum or holds no species up to {@code maxSpecies}. */
    public static byte[] decode(byte[] data, int off, int stored, int blockSize, int maxSpecies) {
        if (stored != 8 + 4 * blockSize) throw new IllegalArgumentException("stored " + stored + " block " + blockSize);
        if (off < 0 || off + stored > data.length) return null;
        byte[] d = SwitchPokeCrypto.decrypt(Arrays.copyOfRange(data, off, off + stored), stored);
        int sum = 0;
        for (int i = 8; i < stored; i += 2) sum += u16(d, i);
        int species = u16(d, 8);
        return (sum & 0xFFFF) == u16(d, 6) && species >= 1 && species <= maxSpecies ? d : null;
    }
}
