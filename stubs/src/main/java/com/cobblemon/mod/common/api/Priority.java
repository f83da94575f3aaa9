// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api;

public enum Priority { LOWEST, LOW, NORMAL, HIGH, HIGHEST }
