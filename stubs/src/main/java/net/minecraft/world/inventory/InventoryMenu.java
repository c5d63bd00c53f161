// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.inventory;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own inventory menu, with vanilla's slot order: 0 crafting result, 1-4 crafting grid
 * (kept in a plain container: there are no recipes here), 5-8 armour (inventory slots 39..36),
 * 9-35 main inventory, 36-44 hotbar (inventory slots 0-8), 45 off hand (inventory slot 40).
 */
public class InventoryMenu extends AbstractContainerMenu {
    /** BLOCK_ATLAS */
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    /** EMPTY_ARMOR_SLOT_HELMET */
    public static final ResourceLocation f_39693_ = new ResourceLocation("item/empty_armor_slot_helmet");
    /** EMPTY_ARMOR_SLOT_CHESTPLATE */
    public static final ResourceLocation f_39694_ = new ResourceLocation("item/empty_armor_slot_chestplate");
    /** EMPTY_ARMOR_SLOT_LEGGINGS */
    public static final ResourceLocation f_39695_ = new ResourceLocation("item/empty_armor_slot_leggings");
    /** EMPTY_ARMOR_SLOT_BOOTS */
    public static final ResourceLocation f_39696_ = new ResourceLocation("item/empty_armor_slot_boots");
    /** EMPTY_ARMOR_SLOT_SHIELD */
    public static final ResourceLocation f_39697_ = new ResourceLocation("item/empty_armor_slot_shield");
    private static final ResourceLocation[] ARMOR_ICONS = {f_39693_, f_39694_, f_39695_, f_39696_};


    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        m_38897_(new Slot(new SimpleContainer(1), 0, 154, 28));
        SimpleContainer craftSlots = new SimpleContainer(4);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                m_38897_(new Slot(craftSlots, col + row * 2, 98 + col * 18, 18 + row * 18));
            }
        }
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            int i = type.ordinal();
            // Unlike the game's armour slots, these have no check that keeps an item with the
            // curse of binding from being taken out.
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public int m_6641_() {
                    return 1;
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    return stack.m_41720_() instanceof ArmorItem armor && armor.m_266204_() == type;
                }

                @Override
                public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    return Pair.of(f_39692_, ARMOR_ICONS[type.ordinal()]);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
        m_38897_(new Slot(inventory, 40, 77, 62) {
            @Override
            public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                return Pair.of(f_39692_, f_39697_);
            }
        });
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** Shift-click: armour to its empty armour slot, main inventory <-> hotbar, the rest into the inventory. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack result = stack.m_41777_();
        int armorSlot = stack.m_41720_() instanceof ArmorItem armor ? 5 + armor.m_266204_().ordinal() : -1;
        // Unlike the game, index 0 crafts nothing and fills slots 9-44 from the front rather than
        // from the back, and a shield shift-clicked from the inventory never goes to an empty
        // off-hand slot (45) as it does in the game.
        if (index < 9 || index == 45) {
            if (!m_38903_(stack, 9, 45, false)) {
                return ItemStack.f_41583_;
            }
        } else if (armorSlot >= 0 && !f_38839_.get(armorSlot).m_6657_()) {
            if (!m_38903_(stack, armorSlot, armorSlot + 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < 36) {
            if (!m_38903_(stack, 36, 45, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 9, 36, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return stack.m_41613_() == result.m_41613_() ? ItemStack.f_41583_ : result;
    }
}
