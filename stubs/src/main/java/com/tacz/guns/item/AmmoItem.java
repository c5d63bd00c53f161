// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.item;

import net.minecraft.world.item.Item;

/** TACZ's ammunition item (tacz:ammo): a reload moves rounds of it from the holder's inventory into the gun. */
public class AmmoItem extends Item {
    public AmmoItem() {
        super(new Item.Properties());
    }
}
