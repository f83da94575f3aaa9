package evdedex.anon.evdedex.romtransfer;

import evdedex.anon.evdedex.romtransfer.gamecube.GcGen3Data;

/** Vanilla Gen III internal species index to National Dex and back, with null for no species.
 *  The mapping itself lives in {@link GcGen3Data}. */
public final class Gen3VanillaSpeciesTable {
    private Gen3VanillaSpeciesTable() {}

    /** National Dex number, or null for 0, the unused indices 252-276, indices above 411 and negatives. */
    public static Integer nationalForRaw(int raw) {
        if (raw <= 0 || raw > 411) return null;
        int national = GcGen3Data.nationalFromInternal(raw);
        return national > 0 ? national : null;
    }

    /** Internal index, or null outside National Dex 1-386. */
    public static Integer rawForNational(int national) {
        if (national < 1 || national > GcGen3Data.MAX_SPECIES) return null;
        return GcGen3Data.internalFromNational(national);
    }
}
