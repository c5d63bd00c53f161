// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.api.entity;

/** Outcome of IGunOperator.shoot. */
public enum ShootResult {
    SUCCESS,
    NO_AMMO,
    NEED_BOLT,
    NOT_DRAW,
    NOT_GUN
}
