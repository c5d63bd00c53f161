// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    public static interface ScreenConstructor<M extends AbstractContainerMenu, U> {
    }
}
