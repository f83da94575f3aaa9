package evdedex.anon.evdedex.romtransfer;

/**
 * Legends: Z-A personal table (80-byte entries from personal_za.bin): base
 * stats, EXP growth, ability slots and form data, plus party-stat
 * recomputation for decrypted records.
 */
public final class LegendsZAStats {

    private LegendsZAStats() {}

    public static final int ENTRY = 80;
    private static byte[] table;

    private static byte[] table() {
        // Loaded on first use and kept for later calls.
        return table == null ? table = HomeData.bytes("personal_za.bin") : table;
    }

    private static int u8(int o) {
        return table()[o] & 0xff;
    }

    private static int u16(int o) {
        // Little-endian.
        return u8(o) | (u8(o + 1) << 8);
    }

    public static int entryCount() {
        return table().length / ENTRY;
    }

    /**
     * Species outside 0..1000 map to entry 0.
     */
    public static int formIndex(int species, int form) {
        if (species < 0 || species > 1000) {
            return 0;
        }
        int o = species * ENTRY;
        int fsi = u16(o + 24);
        int fc = u8(o + 26);
        // Form 0, a missing form index, or a form at or past the count falls back to the species
        // entry. Otherwise the form index is offset 24 plus form - 1, e.g. index 1050, form 2
        // gives entry 1051.
        return (form == 0 || fsi <= 0 || form >= fc) ? species : fsi + form - 1;
    }

    /** {@code {hp, atk, def, spa, spd, spe}} */
    public static int[] baseStats(int species, int form) {
        int o = formIndex(species, form) * ENTRY;
        return new int[]{u8(o), u8(o + 1), u8(o + 2), u8(o + 3), u8(o + 4), u8(o + 5)};
    }

    public static int expGrowth(int species, int form) {
        return u8(formIndex(species, form) * ENTRY + 15);
    }

    /** Ability id of the given slot (u16 fields starting at 0x12). */
    public static int ability(int species, int form, int slot) {
        return u16(formIndex(species, form) * ENTRY + 0x12 + 2 * slot);
    }

    /** Form count stored for the species; 1 when the species is out of range. */
    public static int formCount(int species) {
        return (species < 0 || species > 1000) ? 1 : u8(species * ENTRY + 26);
    }

    /**
     * Whether the entry for this species and form has a nonzero presence byte
     * at 0x1C; forms outside the species' form range are absent.
     */
    public static boolean isPresentInGame(int species, int form) {
        if (species <= 0 || species > 1000) {
            return false;
        }
        int o0 = species * ENTRY;
        if (form == 0) {
            return u8(o0 + 0x1C) != 0;
        }
        int fsi = u16(o0 + 24);
        int fc = u8(o0 + 26);
        // A form with no form index or at or past the count is absent, even if the species entry
        // itself is present.
        return fsi > 0 && form < fc && u8(formIndex(species, form) * ENTRY + 0x1C) != 0;
    }

    /** Level reached with {@code exp} under the species' growth rate. */
    public static int levelFromExp(int species, int form, long exp) {
        return UpwardData.levelFromExp(expGrowth(species, form), exp);
    }

    /** Expected party-form stats of a decrypted record at the given level. */
    public static int[] expectedStats(byte[] d, int level) {
        int species = ScarletVioletSaveReader.nationalSpecies(SwitchPokeCrypto.u16(d, 0x08));
        int form = SwitchPokeCrypto.u16(d, 0x24);
        long iv32 = SwitchPokeCrypto.u32(d, 0x8C);
        int[] ivs = new int[6];
        int[] evs = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each IV takes 5 bits of the word, in order hp, atk, def, spa, spd, spe from bit 0.
            ivs[i] = (int) (iv32 >>> (5 * i)) & 0x1F;
            evs[i] = d[0x26 + i] & 0xFF;
        }
        return HomeStats.mainline(baseStats(species, form), ivs, evs,
                d[0x126] & 0xFF, level, d[0x21] & 0xFF);
    }

    /**
     * Recompute and store party-form level and a self-consistent stat set from
     * the record's current EXP, then recompute the record checksum. Returns the
     * derived level.
     */
    public static int refreshPartyStats(byte[] d) {
        int species = ScarletVioletSaveReader.nationalSpecies(SwitchPokeCrypto.u16(d, 0x08));
        int form = SwitchPokeCrypto.u16(d, 0x24);
        // The level is derived from the EXP at 0x10, not from the stored level byte.
        int level = levelFromExp(species, form, SwitchPokeCrypto.u32(d, 0x10));
        int[] st = expectedStats(d, level);
        d[0x148] = (byte) level;
        for (int i = 0; i < 6; i++) {
            // The six stats go to 0x14A..0x155 as u16s, right after the level byte at 0x148.
            SwitchPokeCrypto.put16(d, 0x14A + 2 * i, st[i]);
        }
        SwitchPokeCrypto.put16(d, 0x8A, st[0]);
        // Zero the four bytes following the IV word.
        for (int i = 0; i < 4; i++) {
            d[0x90 + i] = 0;
        }
        // Done last, so the checksum covers every byte written above.
        PA9Crypto.refreshChecksum(d);
        return level;
    }
}
