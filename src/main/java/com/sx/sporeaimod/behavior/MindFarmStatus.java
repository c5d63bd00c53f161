package com.sx.sporeaimod.behavior;

/**
 * What the farm goal is doing or why it is not working. The name is sent to clients (at most 24
 * characters) and becomes the lang key gui.spore_ai.behavior.farm.state.&lt;lowercase name&gt;.
 */
public enum MindFarmStatus {
    IDLE,
    SEARCHING,
    MOVING,
    WORKING,
    NO_SEEDS,
    NO_TARGET,
    INVENTORY_FULL,
    RESELECT_WORK_AREA
}
