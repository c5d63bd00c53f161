// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.player;

/** A player's abilities. */
public class Abilities {
    /** flying */
    public boolean f_35935_;
    /** instabuild: creative mode */
    public boolean f_35937_;
}
