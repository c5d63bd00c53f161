// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever receives a command's feedback (a player, the server console). */
public interface CommandSource {
    /** sendSystemMessage. */
    void m_213846_(Component message);

    /** acceptsSuccess. */
    default boolean m_6999_() {
        return true;
    }

    /** acceptsFailure. */
    default boolean m_7028_() {
        return true;
    }
}
