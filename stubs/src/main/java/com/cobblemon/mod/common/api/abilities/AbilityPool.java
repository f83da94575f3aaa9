// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AbilityPool implements Iterable<PotentialAbility> {
    private final Map<Priority, List<PotentialAbility>> mapping = new TreeMap<>();

    public void add(PotentialAbility ability) {
        mapping.computeIfAbsent(ability.getPriority(), p -> new ArrayList<>()).add(ability);
    }

    public Map<Priority, List<PotentialAbility>> getMapping() { return mapping; }

    public Iterator<PotentialAbility> iterator() {
        return mapping.values().stream().flatMap(List::stream).iterator();
    }
}
