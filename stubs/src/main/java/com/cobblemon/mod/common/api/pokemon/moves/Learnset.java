// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.pokemon.moves;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Built from one learnsets.tsv line: "level:move,move ..." then egg, TM and tutor move numbers. */
public class Learnset {
    private final Map<Integer, List<MoveTemplate>> levelUpMoves = new TreeMap<>();
    private final List<MoveTemplate> eggMoves, tmMoves, tutorMoves;

    public Learnset(String levelUp, String egg, String tm, String tutor) {
        for (String entry : levelUp.split(" ")) {
            int colon = entry.indexOf(':');
            if (colon > 0) levelUpMoves.put(Integer.parseInt(entry.substring(0, colon)), moves(entry.substring(colon + 1)));
        }
        eggMoves = moves(egg);
        tmMoves = moves(tm);
        tutorMoves = moves(tutor);
    }

    private static List<MoveTemplate> moves(String numbers) {
        List<MoveTemplate> out = new ArrayList<>();
        for (String n : numbers.split(",")) if (!n.isEmpty()) out.add(Moves.getByNumericalId(Integer.parseInt(n)));
        out.removeIf(Objects::isNull);
        return Collections.unmodifiableList(out);
    }

    public Map<Integer, List<MoveTemplate>> getLevelUpMoves() { return Collections.unmodifiableMap(levelUpMoves); }
    public List<MoveTemplate> getEggMoves() { return eggMoves; }
    public List<MoveTemplate> getTmMoves() { return tmMoves; }
    public List<MoveTemplate> getTutorMoves() { return tutorMoves; }
}
