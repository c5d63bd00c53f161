// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.api.entity;

/** The shooter's reload progress. */
public class ReloadState {
    private StateType stateType = StateType.NOT_RELOADING;

    public StateType getStateType() {
        return stateType;
    }

    public void setStateType(StateType stateType) {
        this.stateType = stateType;
    }

    public enum StateType {
        NOT_RELOADING,
        EMPTY_RELOAD_FEEDING,
        TACTICAL_RELOAD_FEEDING
    }
}
