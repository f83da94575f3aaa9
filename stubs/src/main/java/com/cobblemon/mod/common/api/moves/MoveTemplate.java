// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class MoveTemplate {
    private final String name, displayName;
    private final int num, pp;
    private final double power;
    private final ElementalType elementalType;

    public MoveTemplate(String name, int num, String displayName, int pp, double power, ElementalType elementalType) {
        this.name = name;
        this.num = num;
        this.displayName = displayName;
        this.pp = pp;
        this.power = power;
        this.elementalType = elementalType;
    }

    public String getName() { return name; }
    public int getNum() { return num; }
    public MutableComponent getDisplayName() { return Component.literal(displayName); }
    public int getPp() { return pp; }
    public double getPower() { return power; }
    public ElementalType getElementalType() { return elementalType; }

    /** Max PP after the given PP Ups: each adds a fifth of the base PP. */
    public int maxPp(int raisedPpStages) { return pp + pp / 5 * raisedPpStages; }

    public Move create() { return new Move(this, pp, 0); }
}
