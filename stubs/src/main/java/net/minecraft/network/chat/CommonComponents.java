// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network.chat;

public class CommonComponents {
    /** OPTION_ON */
    public static final Component f_130653_ = Component.m_237115_("options.on");
    /** OPTION_OFF */
    public static final Component f_130654_ = Component.m_237115_("options.off");
}
