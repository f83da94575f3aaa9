// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElementalType {
    private static final Map<String, ElementalType> ALL = new ConcurrentHashMap<>();
    private final String name;

    private ElementalType(String name) { this.name = name; }

    /** Stand-in lookup (Cobblemon: ElementalTypes.get): one instance per lower-case type name. */
    public static ElementalType get(String name) { return ALL.computeIfAbsent(name, ElementalType::new); }

    public String getName() { return name; }
}
