// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BenchedMoves implements Iterable<BenchedMove> {
    private final List<BenchedMove> moves = new ArrayList<>();

    /** A move already benched is not added twice. */
    public void add(BenchedMove move) {
        if (moves.stream().noneMatch(m -> m.getMoveTemplate() == move.getMoveTemplate())) moves.add(move);
    }

    public void clear() { moves.clear(); }
    public Iterator<BenchedMove> iterator() { return moves.iterator(); }
}
