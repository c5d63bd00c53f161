/*
 * Hands a player the spore_guide book when the patchouli mod is loaded. give passes deliver to
 * GuideDelivery.complete together with a callback that sets received_spore_guide in the player's
 * memory stored in HiveWorldData.
 */
package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import vazkii.patchouli.api.PatchouliAPI;

public final class SporeGuideDelivery {
    private SporeGuideDelivery() {
    }

    /**
     * Returns false without a player or without patchouli, and otherwise whatever
     * GuideDelivery.complete returns.
     */
    public static boolean give(ServerPlayer player) {
        if (player == null || !ModList.get().isLoaded("patchouli")) {
            return false;
        }
        return GuideDelivery.complete(() -> deliver(player), () -> {
            HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
            CompoundTag memory = data.getPlayerMemory(player.m_20148_());
            memory.m_128379_("received_spore_guide", true);
            data.setPlayerMemory(player.m_20148_(), memory);
        });
    }

    private static boolean deliver(ServerPlayer player) {
        ItemStack book = PatchouliAPI.get().getBookStack(new ResourceLocation("spore_ai", "spore_guide"));
        // An empty stack means no book could be built, so nothing is delivered.
        if (book.m_41619_()) {
            return false;
        }
        book.m_41764_(1);
        player.m_150109_().m_36054_(book);
        // Inserting drains the stack it takes from, so an empty stack means the inventory took the
        // book, and the open menu is then synced.
        if (book.m_41619_()) {
            player.f_36096_.m_38946_();
            return true;
        }

        // When the inventory could not take the book, it is dropped at the player's position, tied
        // to the player's UUID. Success is whether the level accepted the entity.
        ItemEntity drop = new ItemEntity(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), book);
        drop.m_32061_();
        drop.m_266426_(player.m_20148_());
        return player.m_284548_().m_7967_(drop);
    }
}
