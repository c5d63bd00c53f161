// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** What a menu is opened from: its title and how to build it. */
public interface MenuProvider extends MenuConstructor {
    /** getDisplayName: the menu's title. */
    Component m_5446_();
}
