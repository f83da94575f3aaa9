package evdedex.anon.evdedex.romtransfer;

import java.util.Locale;

/** Gen 1 internal species index to Cobblemon species id. */
public final class Gen1SpeciesTable {
    private Gen1SpeciesTable() {}

    /**
     * Built once from {@link LegacyTables#GEN1_INTERNAL_TO_DEX} and the embedded Gen III names,
     * lower-cased with everything but a-z and 0-9 dropped: "NIDORAN-F" gives "nidoranf",
     * "MR-MIME" gives "mrmime".
     */
    private static final String[] IDS = new String[256];

    static {
        for (int raw = 1; raw < IDS.length; raw++) {
            int dex = LegacyTables.GEN1_INTERNAL_TO_DEX[raw];
            String name = dex == 0 ? null : Gen3SpeciesNameTable.vanillaNames().get(dex);
            if (name != null) IDS[raw] = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        }
    }

    /** The species id for an internal index ("rhydon" for 1), or null for MissingNo. and indices outside 1-255. */
    public static String showdownIdForRaw(int rawInternalIndex) {
        return rawInternalIndex > 0 && rawInternalIndex < IDS.length ? IDS[rawInternalIndex] : null;
    }
}
