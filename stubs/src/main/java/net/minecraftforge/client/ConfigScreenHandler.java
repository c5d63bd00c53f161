// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The "Config" button of the mods list: a mod registers a factory for its configuration screen. */
public class ConfigScreenHandler {
    /** Made with the game and the screen to return to; gives the mod's configuration screen. */
    public static record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
