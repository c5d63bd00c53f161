/*
 * Consumes the chat command "!spore totem" with an optional selector and returns true for any
 * message that is this command, even when it is refused. The Mind comes from the player's active
 * Mind when no selector is given, or from a unique match among known Minds. It must be dormant and
 * must not already have a dormant totem in the inventory. The new totem carries mind_girl_dormant
 * and mind_id tags and is refreshed by DormantMindTotemDisplayService before it is handed over.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Developer chat command that hands out a dormant Hive Totem bound to a Mind. */
final class DormantMindTotemDeveloperCommandService {
    private static final String COMMAND = "!spore totem";

    private DormantMindTotemDeveloperCommandService() {}

    static boolean handle(ServerPlayer player, String message) {
        if (player == null || message == null) return false;
        String trimmed = message.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The match ignores case, and requiring a space after the prefix stops a message like
        // "!spore totems" from being taken.
        if (!lower.equals(COMMAND) && !lower.startsWith(COMMAND + " ")) return false;

        // The selector is cut from the trimmed original so its case is kept; for example, "!SPORE
        // TOTEM Abc" yields "Abc".
        String selector = trimmed.length() == COMMAND.length()
                ? "" : trimmed.substring(COMMAND.length()).trim();
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        UUID mindId = selector.isBlank()
                ? MindIdentityManager.resolveActiveMind(player)
                : resolvePersistedMind(data, selector);
        if (mindId == null) {
            player.m_213846_(Component.m_237113_(selector.isBlank()
                    ? "§c[系统] 当前没有可绑定的 ActiveMind。"
                    : "§c[系统] 找不到唯一对应的心智：" + selector));
            return true;
        }
        if (!data.isMindGirlDormant(mindId)) {
            player.m_213846_(Component.m_237113_("§c[系统] 目标心智当前并非休眠状态，拒绝伪造休眠核心。"));
            return true;
        }
        if (hasExactDormantTotem(player, mindId)) {
            player.m_213846_(Component.m_237113_("§e[系统] 背包中已经存在该心智的休眠核心。"));
            return true;
        }

        ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("mind_girl_dormant", true);
        tag.m_128359_("mind_id", mindId.toString());
        totem.m_41751_(tag);
        // Refreshing before insertion means the stack the player receives already has its name and
        // lore.
        DormantMindTotemDisplayService.refresh(player.m_284548_().m_7654_(), totem);
        // When m_36054_ returns false, an error is sent and the method stops, still consuming the
        // message.
        if (!player.m_150109_().m_36054_(totem)) {
            player.m_213846_(Component.m_237113_("§c[系统] 背包已满，开发者休眠图腾未发放。"));
            return true;
        }
        String mindName = data.getMindName(mindId);
        player.m_213846_(Component.m_237113_("§a[系统] 已发放绑定心智 " + mindName
                + " [" + MindIdentityManager.shortId(mindId) + "] 的休眠图腾。"));
        return true;
    }

    private static UUID resolvePersistedMind(HiveWorldData data, String selector) {
        if (data == null || selector == null || selector.isBlank()) return null;
        String wanted = selector.trim();
        Set<UUID> knownMindIds = data.getKnownMindIds();
        try {
            // A parseable UUID must be a known Mind. An unknown one returns null without falling
            // back to name matching.
            UUID exact = UUID.fromString(wanted);
            return knownMindIds.contains(exact) ? exact : null;
        } catch (IllegalArgumentException ignored) {
            UUID match = null;
            for (UUID candidate : knownMindIds) {
                boolean matches = MindIdentityManager.shortId(candidate).equalsIgnoreCase(wanted)
                        || data.getMindName(candidate).equalsIgnoreCase(wanted);
                if (!matches) continue;
                // Two different Minds matching the short id or name make the selector ambiguous;
                // for example, two Minds both named "Alpha" yield null.
                if (match != null && !match.equals(candidate)) return null;
                match = candidate;
            }
            return match;
        }
    }

    private static boolean hasExactDormantTotem(ServerPlayer player, UUID mindId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || !stack.m_150930_(Sporeai.HIVE_TOTEM.get())) continue;
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128471_("mind_girl_dormant")) continue;
            try {
                // A stack whose mind_id does not parse is skipped rather than failing the whole
                // scan.
                if (mindId.equals(UUID.fromString(tag.m_128461_("mind_id")))) return true;
            } catch (IllegalArgumentException ignored) {}
        }
        return false;
    }
}
