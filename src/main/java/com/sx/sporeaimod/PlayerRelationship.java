package com.sx.sporeaimod;

/**
 * How the hive stands toward one player, as the AI controller judges it when it hands an action
 * to HiveBrain.executeAction.
 */
public enum PlayerRelationship {
    ENEMY,
    STRANGER,
    FRIEND,
    DEVOTED
}
