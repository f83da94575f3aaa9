// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.moves;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Four slots; empty ones are null. */
public class MoveSet implements Iterable<Move> {
    private final Move[] moves = new Move[4];

    public Move get(int slot) { return moves[slot]; }
    public void setMove(int slot, Move move) { moves[slot] = move; }
    public List<Move> getMoves() { return Arrays.stream(moves).filter(Objects::nonNull).toList(); }
    public void clear() { Arrays.fill(moves, null); }
    public void update() {}
    public void doWithoutEmitting(Function0<Unit> action) { action.invoke(); }
    public Iterator<Move> iterator() { return getMoves().iterator(); }
}
