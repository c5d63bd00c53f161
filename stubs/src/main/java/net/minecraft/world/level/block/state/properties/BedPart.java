// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT;
}
