// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.item.ItemStack;

/** The frame renderer: the main camera and the item activation overlay (totem animation). */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private ItemStack itemActivationItem;
    private int itemActivationTicks;

    /** displayItemActivation: shows the item for 40 ticks */
    public void m_109113_(ItemStack stack) {
        this.itemActivationItem = stack;
        this.itemActivationTicks = 40;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** tick */
    public void m_109148_() {
        if (itemActivationTicks > 0 && --itemActivationTicks == 0) {
            itemActivationItem = null;
        }
    }

    /** Stand-in: the item of the activation overlay being shown, or null. */
    public ItemStack itemActivationItem() {
        return itemActivationItem;
    }
}
