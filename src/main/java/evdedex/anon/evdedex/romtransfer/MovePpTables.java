package evdedex.anon.evdedex.romtransfer;

/** Base PP per generation over UpwardData's tables; Gen 3 (moves 1..354) uses the Gen 4 values. */
public final class MovePpTables {
    private MovePpTables() {}

    /** Base PP of a move in generation 3..7, 0 when unknown. */
    public static int basePp(int gen, int move) {
        if (gen == 3) return move >= 1 && move <= 354 ? UpwardData.basePP(4, move) : 0;
        return gen >= 4 && gen <= 7 ? UpwardData.basePP(gen, move) : 0;
    }

    /** PP with the given number of PP Ups (each adds a fifth, floored). */
    public static int fullPp(int base, int ups) {
        return base * (5 + ups) / 5;
    }
}
