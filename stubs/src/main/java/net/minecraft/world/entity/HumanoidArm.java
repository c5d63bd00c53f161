// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
