package evdedex.anon.evdedex.romtransfer;

public final class MetLocationNames {

    // Special met-location values that have a fixed name.
    private static final int GEN45_TRADE = 2001;
    private static final int GEN45_DAYCARE_EGG = 2002;
    private static final int GEN45_FATEFUL_EVENT = 3002;
    private static final int GEN45_POKE_TRANSFER = 30001;

    private MetLocationNames() {}

    public static String describe(int metLocationRaw, int levelMet, RomPokemonRecord.SourceGame saveGame) {
        return describe(metLocationRaw, levelMet, saveGame, null);
    }

    /**
     * Renders the "Met:" line, e.g. {@code Met: Pallet Town (Lv. 5)}.
     *
     * <p>A non-empty {@code storedName} is used as the place name; otherwise one of
     * the special locations is looked up, falling back to "Unknown".</p>
     */
    public static String describe(int metLocationRaw, int levelMet, RomPokemonRecord.SourceGame saveGame,
            String storedName) {
        // A non-empty storedName wins even over a special code; a null or empty name falls through
        // to the fixed table.
        String location = storedName != null && !storedName.isEmpty()
                ? storedName
                : specialLocation(metLocationRaw);
        if (location == null) {
            location = "Unknown";
        }
        // GB-era saves record no met level, and a zero level is not printed at all.
        boolean levelKnown = levelMet > 0 && saveGame != null && saveGame.family != RomPokemonRecord.Family.GB_LEGACY;
        // A null saveGame also drops the level, so only a positive level from a known non-GB save
        // is printed.
        return levelKnown ? "Met: " + location + " (Lv. " + levelMet + ")" : "Met: " + location;
    }

    private static String specialLocation(int metLocationRaw) {
        // Any code outside these four gives null, which describe turns into "Unknown".
        return switch (metLocationRaw) {
            case GEN45_TRADE -> "Traded";
            case GEN45_DAYCARE_EGG -> "Day Care egg";
            case GEN45_FATEFUL_EVENT -> "Pokémon Event";
            case GEN45_POKE_TRANSFER -> "Poké Transfer";
            default -> null;
        };
    }
}
