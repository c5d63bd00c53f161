// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * TACZ's gun item (one item for every gun): the stack's tag says which gun it is ("GunId"), the
 * rounds in it ("GunCurrentAmmoCount") and its fire mode ("GunFireMode"). A stack without them is
 * the empty gun tacz:empty, unloaded, of unknown fire mode. No gun pack is loaded, so every gun holds
 * {@link #MAX_AMMO} rounds.
 */
public class ModernKineticGunItem extends Item implements IGun {
    public static final int MAX_AMMO = 30;

    public ModernKineticGunItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag != null && tag.m_128441_("GunId") ? new ResourceLocation(tag.m_128461_("GunId"))
                : new ResourceLocation("tacz", "empty");
    }

    @Override
    public int getCurrentAmmoCount(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag == null ? 0 : tag.m_128451_("GunCurrentAmmoCount");
    }

    @Override
    public void setCurrentAmmoCount(ItemStack gun, int ammoCount) {
        gun.m_41784_().m_128405_("GunCurrentAmmoCount", ammoCount);
    }

    @Override
    public FireMode getFireMode(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag != null && tag.m_128441_("GunFireMode") ? FireMode.valueOf(tag.m_128461_("GunFireMode")) : FireMode.UNKNOWN;
    }
}
