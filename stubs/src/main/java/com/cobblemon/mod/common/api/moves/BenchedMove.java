// Stand-in for the host (Cobblemon): only the members this mod calls.
package com.cobblemon.mod.common.api.moves;

public class BenchedMove {
    private final MoveTemplate moveTemplate;
    private final int ppRaisedStages;

    public BenchedMove(MoveTemplate moveTemplate, int ppRaisedStages) {
        this.moveTemplate = moveTemplate;
        this.ppRaisedStages = ppRaisedStages;
    }

    public MoveTemplate getMoveTemplate() { return moveTemplate; }
    public int getPpRaisedStages() { return ppRaisedStages; }
}
