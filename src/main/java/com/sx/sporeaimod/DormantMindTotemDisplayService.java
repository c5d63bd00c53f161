/*
 * Rewrites the custom name and single lore line of Hive Totem stacks tagged mind_girl_dormant with
 * a parseable mind_id, using the Mind's current display name and short id. The tick handler scans
 * every inventory slot of server players in the END phase, but only on ticks where the level's
 * m_46467_ value is a multiple of 20. The command service calls refresh directly on newly made
 * stacks.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps a dormant Hive Totem's name and lore synchronized with its bound Mind. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class DormantMindTotemDisplayService {
    private DormantMindTotemDisplayService() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.m_9236_().m_5776_()) return;
        // The inventory scan is skipped on ticks where this counter is not a multiple of 20.
        if (player.m_284548_().m_46467_() % 20L != 0L) return;

        MinecraftServer server = player.m_284548_().m_7654_();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            refresh(server, player.m_150109_().m_8020_(slot));
        }
    }

    static void refresh(MinecraftServer server, ItemStack stack) {
        if (server == null || stack == null || stack.m_41619_() || !stack.m_150930_(Sporeai.HIVE_TOTEM.get())) return;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128471_("mind_girl_dormant")) return;

        UUID mindId;
        try {
            // An unparseable mind_id leaves the stack untouched.
            mindId = UUID.fromString(tag.m_128461_("mind_id"));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        String mindName = MindIdentityManager.getDisplayName(server, mindId);
        String shortId = MindIdentityManager.shortId(mindId);

        Component desiredName = Component.m_237113_("休眠的心智核心 · " + mindName)
                .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC);
        ListTag desiredLore = new ListTag();
        // The lore entry is stored as a string tag built from a component, which is the form the
        // comparison below reads back.
        desiredLore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_("所属心智：" + mindName + " [" + shortId + "]")
                        .m_130940_(ChatFormatting.DARK_GRAY))));

        // The name is written only when it differs, so an unchanged stack is not modified each
        // pass.
        if (!desiredName.equals(stack.m_41786_())) {
            stack.m_41714_(desiredName);
        }
        // 8 is the NBT string tag type.
        CompoundTag display = stack.m_41698_("display");
        // The whole Lore list is replaced when it differs, so any other lore lines on the totem
        // are dropped.
        if (!desiredLore.equals(display.m_128437_("Lore", 8))) {
            display.m_128365_("Lore", desiredLore);
        }
    }
}
