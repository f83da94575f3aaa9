package evdedex.anon.evdedex.romtransfer;

/**
 * Locale-independent map from the {@code gameOfOriginRaw} byte to a display label and to the
 * matching {@link RomPokemonRecord.SourceGame}.
 */
public final class OriginGameNames {

    private OriginGameNames() { /* utility */ }

    /** Pure function (no I/O). Returns null for {@code 0} and unmapped ids. */
    public static String nameFor(int gameOfOriginRaw) {
        // Ids 0, 6, 9, 13, 14, 16..19, 28, 29, negatives and anything above 33 fall to null.
        return switch (gameOfOriginRaw) {
            // Gen III
            case 1 -> "Sapphire";
            case 2 -> "Ruby";
            case 3 -> "Emerald";
            case 4 -> "FireRed";
            case 5 -> "LeafGreen";
            // Gen IV
            case 7 -> "HeartGold";
            case 8 -> "SoulSilver";
            case 10 -> "Diamond";
            case 11 -> "Pearl";
            case 12 -> "Platinum";
            // Id 15 has a label but no SourceGame, so sourceGameFor returns null for it and
            // isFromAnotherGame treats it as unmapped.
            case 15 -> "Colosseum/XD";
            // Gen V
            case 20 -> "White";
            case 21 -> "Black";
            case 22 -> "White 2";
            case 23 -> "Black 2";
            // Gen VI
            case 24 -> "X";
            case 25 -> "Y";
            case 26 -> "Alpha Sapphire";
            case 27 -> "Omega Ruby";
            // Gen VII
            case 30 -> "Sun";
            case 31 -> "Moon";
            case 32 -> "Ultra Sun";
            case 33 -> "Ultra Moon";
            default -> null;
        };
    }

    /**
     * The {@link RomPokemonRecord.SourceGame} named by an origin id. Null for {@code 0},
     * Colosseum/XD and unmapped ids. Pure function (no I/O).
     */
    public static RomPokemonRecord.SourceGame sourceGameFor(int gameOfOriginRaw) {
        // Keep these cases in step with nameFor. The only id labelled there but not mapped here is
        // 15.
        return switch (gameOfOriginRaw) {
            // Gen III
            case 1 -> RomPokemonRecord.SourceGame.SAPPHIRE;
            case 2 -> RomPokemonRecord.SourceGame.RUBY;
            case 3 -> RomPokemonRecord.SourceGame.EMERALD;
            case 4 -> RomPokemonRecord.SourceGame.FIRERED;
            case 5 -> RomPokemonRecord.SourceGame.LEAFGREEN;
            // Gen IV
            case 7 -> RomPokemonRecord.SourceGame.HEARTGOLD;
            case 8 -> RomPokemonRecord.SourceGame.SOULSILVER;
            case 10 -> RomPokemonRecord.SourceGame.DIAMOND;
            case 11 -> RomPokemonRecord.SourceGame.PEARL;
            case 12 -> RomPokemonRecord.SourceGame.PLATINUM;
            // Gen V
            case 20 -> RomPokemonRecord.SourceGame.WHITE;
            case 21 -> RomPokemonRecord.SourceGame.BLACK;
            case 22 -> RomPokemonRecord.SourceGame.WHITE2;
            case 23 -> RomPokemonRecord.SourceGame.BLACK2;
            // Gen VI
            case 24 -> RomPokemonRecord.SourceGame.POKEMON_X;
            case 25 -> RomPokemonRecord.SourceGame.POKEMON_Y;
            case 26 -> RomPokemonRecord.SourceGame.ALPHA_SAPPHIRE;
            case 27 -> RomPokemonRecord.SourceGame.OMEGA_RUBY;
            // Gen VII
            case 30 -> RomPokemonRecord.SourceGame.POKEMON_SUN;
            case 31 -> RomPokemonRecord.SourceGame.POKEMON_MOON;
            case 32 -> RomPokemonRecord.SourceGame.ULTRA_SUN;
            case 33 -> RomPokemonRecord.SourceGame.ULTRA_MOON;
            default -> null;
        };
    }

    /**
     * True when the origin id names a different game than the save. An unmapped origin or a null
     * save never counts.
     */
    public static boolean isFromAnotherGame(int gameOfOriginRaw, RomPokemonRecord.SourceGame saveGame) {
        RomPokemonRecord.SourceGame o = sourceGameFor(gameOfOriginRaw);
        // Compares exact enum constants. Origin 3 with an EMERALD save is false, origin 4 with
        // EMERALD is true, and origin 0 or 15 is always false.
        return o != null && saveGame != null && o != saveGame;
    }
}
