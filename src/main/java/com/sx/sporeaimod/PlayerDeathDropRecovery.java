/*
 * Three server-side event handlers share the static PENDING map, keyed by player UUID. When a
 * player bonded to a mind dies, each non-empty drop stack gets an NBT marker holding the owner and
 * a fresh per-item token. The pairs of item entity UUID and token are then stored with the mind
 * and the death dimension. On the clone that follows the death, that record is taken out, and each
 * item entity that still exists and still matches is moved into the new player's inventory before
 * the mind reports complete or partial recovery. If the owner picks a drop up directly, its marker
 * is stripped there instead, and the drop handler has to run before the clone for anything to be
 * returned.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Marks the death drops of a player bonded to a mind and hands them back to the player after respawn.
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class PlayerDeathDropRecovery {

    /**
     * Key under which writeMarker stores a compound in the stack's root tag; readMarker accepts it
     * only when it has that same compound type.
     */
    private static final String PROVENANCE_KEY = "spore_ai:death_drop_recovery";
    private static final String OWNER_KEY = "owner";
    private static final String ITEM_TOKEN_KEY = "item_token";

    /**
     * Holds at most one record per dead player, and a newer death before the clone overwrites the
     * older one. Every early return in onLivingDrops removes the entry, so a stale record from an
     * earlier death is never replayed on a later respawn.
     */
    private static final Map<UUID, PendingDeath> PENDING = new LinkedHashMap<>();

    private PlayerDeathDropRecovery() {
    }

    /**
     * Lowest priority means this sees the final drop list and cancellation state left by other
     * handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // A cancelled event or the checked game rule being set means nothing is marked, and any
        // older record for this player is discarded.
        if (event.isCanceled() || level.m_46469_().m_46207_(GameRules.f_46133_)) {
            PENDING.remove(player.m_20148_());
            return;
        }
        if (!HiveConfig.ENABLE_PLAYER_DEATH_DROP_RECOVERY.get()) {
            PENDING.remove(player.m_20148_());
            return;
        }
        // Recovery needs both an active mind and a protective bond with it. With a mind but no
        // bond, the player is told their affection, rounded to a whole number, next to the
        // configured threshold.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !HivemindAIController.hasProtectiveBond(player, mindId)) {
            PENDING.remove(player.m_20148_());
            if (mindId != null) {
                sendMindReply(player, mindId,
                        "message.spore_ai.death_drop_recovery.insufficient_affection",
                        Math.round(HivemindAIController.getAffection(player, mindId)),
                        HiveConfig.YANDERE_AFFECTION_THRESHOLD.get());
            }
            return;
        }

        // Maps each item entity's UUID to the random token written into its stack. At respawn an
        // entity is returned only if its stack still carries this exact token and this owner.
        Map<UUID, UUID> itemTokens = new LinkedHashMap<>();
        for (ItemEntity item : event.getDrops()) {
            if (item == null) continue;
            ItemStack stack = item.m_32055_();
            if (stack.m_41619_()) continue;
            UUID itemToken = UUID.randomUUID();
            writeMarker(stack, player.m_20148_(), itemToken);
            // The player's UUID is also set on the item entity itself; onPlayerClone and
            // onItemPickup later reset it to null.
            item.m_266426_(player.m_20148_());
            itemTokens.put(item.m_20148_(), itemToken);
        }
        // If every drop was null or empty there is nothing to return, so no record is kept.
        if (itemTokens.isEmpty()) {
            PENDING.remove(player.m_20148_());
            return;
        }
        PENDING.put(player.m_20148_(), new PendingDeath(mindId, level.m_46472_(), Map.copyOf(itemTokens)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The record is removed before any other check, so it is used at most once even when a
        // later check aborts.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) return;
        PendingDeath record = PENDING.remove(player.m_20148_());
        if (record == null) return;
        if (player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Items are looked up in the dimension where the player died, which may differ from the
        // respawn dimension.
        ServerLevel level = server.m_129880_(record.dimension());
        if (level == null) return;

        boolean worldRemainder = false;
        for (Map.Entry<UUID, UUID> entry : record.itemTokens().entrySet()) {
            UUID itemId = entry.getKey();
            Entity entity = level.m_8791_(itemId);
            // An entity that is gone or removed counts as left behind, which turns the final reply
            // into the partial one.
            if (!(entity instanceof ItemEntity item) || item.m_213877_()) {
                worldRemainder = true;
                continue;
            }
            ItemStack stack = item.m_32055_();
            DropMarker marker = readMarker(stack);
            // A stack whose marker was stripped, belongs to someone else, or carries a different
            // token is skipped. For example, after onItemPickup clears the marker, readMarker
            // returns null here.
            if (marker == null || !marker.owner().equals(player.m_20148_())
                    || !marker.itemToken().equals(entry.getValue())) {
                worldRemainder = true;
                continue;
            }
            // Hand the stack back; whatever doesn't fit in the inventory stays in the world.
            stripMarker(stack);
            item.m_266426_(null);
            // The following check relies on this call shrinking the stack by the amount that fit.
            // An emptied stack means everything was taken, and its entity is discarded.
            player.m_150109_().m_36054_(stack);
            if (stack.m_41619_()) {
                item.m_146870_();
            } else {
                worldRemainder = true;
                item.m_32061_();
            }
        }
        // The reply is partial if any entry was missing, mismatched or did not fully fit, and
        // complete only when all entries were handed back.
        sendMindReply(player, record.mindId(), worldRemainder
                ? "message.spore_ai.death_drop_recovery.partial"
                : "message.spore_ai.death_drop_recovery.complete");
    }

    /**
     * Only the owner's own pickup strips the marker; pickups by other players leave it on the
     * stack.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemEntity item = event.getItem();
        ItemStack stack = item.m_32055_();
        DropMarker marker = readMarker(stack);
        if (marker == null || !marker.owner().equals(player.m_20148_())) return;
        // The owner picked the drop up directly, so the marker and the ownership are no longer needed.
        stripMarker(stack);
        item.m_266426_(null);
    }

    /**
     * Stores owner and token as UUID entries inside one compound, so readMarker can require both
     * of them together.
     */
    private static void writeMarker(ItemStack stack, UUID owner, UUID itemToken) {
        CompoundTag marker = new CompoundTag();
        marker.m_128362_(OWNER_KEY, owner);
        marker.m_128362_(ITEM_TOKEN_KEY, itemToken);
        stack.m_41784_().m_128365_(PROVENANCE_KEY, marker);
    }

    /**
     * Returns null when there is no tag, no compound under the key, or either UUID is missing, so
     * callers treat all of these cases as unmarked.
     */
    private static DropMarker readMarker(ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        if (root == null) return null;
        if (!root.m_128425_(PROVENANCE_KEY, 10)) return null;
        CompoundTag marker = root.m_128469_(PROVENANCE_KEY);
        if (!marker.m_128403_(OWNER_KEY) || !marker.m_128403_(ITEM_TOKEN_KEY)) return null;
        return new DropMarker(marker.m_128342_(OWNER_KEY), marker.m_128342_(ITEM_TOKEN_KEY));
    }

    private static void stripMarker(ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        if (root == null) return;
        if (!root.m_128441_(PROVENANCE_KEY)) return;
        root.m_128473_(PROVENANCE_KEY);
        // If the marker was the only data in the tag, the whole tag is cleared rather than left
        // empty.
        if (root.m_128456_()) stack.m_41751_(null);
    }

    /**
     * The mind's name, read from the overworld's HiveWorldData, becomes the first translation
     * argument and the details follow it. For insufficient affection that gives name, affection,
     * threshold.
     */
    private static void sendMindReply(ServerPlayer player, UUID mindId, String key, Object... details) {
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        Object[] arguments = new Object[details.length + 1];
        arguments[0] = data.getMindName(mindId);
        System.arraycopy(details, 0, arguments, 1, details.length);
        player.m_213846_(Component.m_237110_(key, arguments)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /**
     * itemTokens maps each item entity UUID to the token written into that entity's stack.
     */
    private record PendingDeath(UUID mindId, ResourceKey<Level> dimension, Map<UUID, UUID> itemTokens) {
    }

    private record DropMarker(UUID owner, UUID itemToken) {
    }
}
