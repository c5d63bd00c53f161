// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.foundation;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Ponder's screen for an item: its scenes, each told in full (title, then its steps with their
 * text), as drawn text; nothing is animated.
 */
public class PonderUI extends Screen {
    private final List<PonderScene> scenes;

    public PonderUI(ItemStack item, List<PonderScene> scenes) {
        super(item.m_41786_());
        this.scenes = scenes;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int y = 10;
        for (int i = 0; i < scenes.size(); i++) {
            PonderScene scene = scenes.get(i);
            graphics.m_280488_(f_96547_, "Scene " + (i + 1) + "/" + scenes.size() + ": " + scene.title(), 10, y, 0xFFFFFF);
            for (String line : scene.lines()) {
                y += 10;
                graphics.m_280488_(f_96547_, line, 20, y, 0xDDDDDD);
            }
            y += 20;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
