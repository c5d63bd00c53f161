/*
 * Revives a dormant mind from a tagged stack when a ServerPlayer triggers m_7203_. The stack's tag
 * must carry the mind_girl_dormant flag and a parsable mind_id UUID.
 * DormantMindTotemRevivalService.revive is then called, and only if it returns true is the stack
 * reduced with m_41774_(1) and a TriggerAnimationPayload sent to that player.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import com.sx.sporeaimod.network.PacketDistributor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Hive Totem. A totem that carries a dormant mind ("mind_girl_dormant", "mind_id") wakes that
 * mind's body when used; the totem is used up and its holder sees the totem animation.
 */
public class HiveTotemItem extends Item {
    public HiveTotemItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CompoundTag tag = stack.m_41783_();
        // Non-ServerPlayer callers, untagged stacks and stacks without the flag all get m_19098_.
        // A bad id or a refused revival gets m_19100_ instead.
        if (!(player instanceof ServerPlayer user) || tag == null || !tag.m_128471_("mind_girl_dormant")) {
            return InteractionResultHolder.m_19098_(stack);
        }
        UUID mindId;
        try {
            // A missing or malformed mind_id makes fromString throw. The exception is caught, so
            // the stack is returned untouched.
            mindId = UUID.fromString(tag.m_128461_("mind_id"));
        } catch (IllegalArgumentException invalid) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!DormantMindTotemRevivalService.revive(user, mindId)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // This step comes after revive returns true, so a failed revival leaves the totem as it
        // was.
        stack.m_41774_(1);
        PacketDistributor.sendToPlayer(user, new Sporeai.TriggerAnimationPayload());
        return InteractionResultHolder.m_19090_(stack);
    }
}
