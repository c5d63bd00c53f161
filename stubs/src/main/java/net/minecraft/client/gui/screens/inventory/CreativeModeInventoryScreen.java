// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The creative inventory open at one tab: the tab's items, as its generator lists them when the tab opens. */
public class CreativeModeInventoryScreen extends Screen {
    private final List<ItemStack> items;

    public CreativeModeInventoryScreen(CreativeModeTab tab, boolean hasPermissions) {
        super(tab.displayName());
        this.items = tab.displayItems(new CreativeModeTab.ItemDisplayParameters(hasPermissions));
    }

    /** Each item by its name and id. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int y = 10;
        for (ItemStack stack : items) {
            graphics.m_280488_(f_96547_, stack.m_41786_().getString() + " (" + BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()) + ")",
                    10, y, 0xFFFFFF);
            y += 18;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
