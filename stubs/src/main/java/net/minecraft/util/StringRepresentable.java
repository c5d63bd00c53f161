// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.util;

/** A value with a lower-case name used in saved data and block state properties. */
public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
