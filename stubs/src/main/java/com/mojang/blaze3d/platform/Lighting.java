// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.mojang.blaze3d.platform;

/** Light setup for GUI entity and item rendering; nothing is rendered here, so both are no-ops. */
public class Lighting {
    /** setupForEntityInInventory */
    public static void m_166384_() {
    }

    /** setupFor3DItems */
    public static void m_84931_() {
    }
}
