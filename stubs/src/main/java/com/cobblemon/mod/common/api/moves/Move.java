// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.moves;

import net.minecraft.network.chat.MutableComponent;

public class Move {
    private final MoveTemplate template;
    private int currentPp, raisedPpStages;

    public Move(MoveTemplate template, int currentPp, int raisedPpStages) {
        this.template = template;
        this.currentPp = currentPp;
        this.raisedPpStages = raisedPpStages;
    }

    public MoveTemplate getTemplate() { return template; }
    public String getName() { return template.getName(); }
    public MutableComponent getDisplayName() { return template.getDisplayName(); }
    public int getCurrentPp() { return currentPp; }
    public void setCurrentPp(int currentPp) { this.currentPp = currentPp; }
    public int getRaisedPpStages() { return raisedPpStages; }
    public void setRaisedPpStages(int raisedPpStages) { this.raisedPpStages = raisedPpStages; }
    public int getMaxPp() { return template.maxPp(raisedPpStages); }
}
