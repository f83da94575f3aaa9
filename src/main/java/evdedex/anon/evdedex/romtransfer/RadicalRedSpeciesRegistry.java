package evdedex.anon.evdedex.romtransfer;

/** Radical Red raw species index to National Dex. Indices up to 411 keep the vanilla Gen III
 *  order; Radical Red's expanded indices above 411 are not tabled, so they give null. */
public final class RadicalRedSpeciesRegistry {
    private RadicalRedSpeciesRegistry() {}

    public static Integer nationalForRaw(int raw) {
        return Gen3VanillaSpeciesTable.nationalForRaw(raw);
    }
}
