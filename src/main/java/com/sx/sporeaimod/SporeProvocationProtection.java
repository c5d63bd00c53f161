/*
 * Reacts when a player hurts a hive mind, meaning a HumanoidMindEntity or a mob of type
 * spore:proto. onHiveMindAttacked filters the attack through player state, config, hibernation,
 * dormancy, protective bond and a per-mind, per-player cooldown. For a humanoid mind it then
 * spawns up to two paid guard units around the player, and for a proto it passes the player to
 * ProtoHostilePursuitService. Guard costs come from the mind's infection points and are refunded
 * when the level rejects a spawn.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeProvocationProtection {
    /**
     * Game time of the last trigger for each "mindId:playerUuid" key. Entries are never removed
     * here.
     */
    private static final Map<String, Long> LAST_TRIGGER = new HashMap<>();
    /**
     * Example: after a trigger at tick 1000, a hit at 1039 is ignored (39 < 40) and one at 1040
     * triggers again.
     */
    private static final long COOLDOWN_TICKS = 40L;

    private SporeProvocationProtection() {
    }

    private static void deployMindGirlProvocationGuards(ServerPlayer player, UUID mindId) {
        ServerLevel level = player.m_284548_();
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // Units are tried in listed order. An id that does not parse, is not registered or does
        // not create a Mob is skipped without using a guard slot.
        int guardCount = 2;
        String[] units = {"spore:vanguard", "spore:knight", "spore:scamper"};
        int spawned = 0;
        for (String raw : units) {
            if (spawned >= guardCount) {
                break;
            }
            int cost = UnitNutrientCostService.cost(raw);
            ResourceLocation id = ResourceLocation.m_135820_(raw);
            if (id == null) {
                continue;
            }
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
            if (type == null) {
                continue;
            }
            var entity = type.m_20615_(level);
            if (!(entity instanceof net.minecraft.world.entity.Mob mob)) {
                continue;
            }
            // The first guard is placed in the player's yaw direction and the second opposite it,
            // 4 blocks away. Example: yaw 90 gives angle π/2, so the first guard stands at x+0,
            // z+4 and the second at x+0, z−4.
            double angle = spawned == 0 ? 0.0D : Math.PI;
            angle += player.m_146908_() * Math.PI / 180.0D;
            double x = player.m_20185_() + Math.cos(angle) * 4.0D;
            double z = player.m_20189_() + Math.sin(angle) * 4.0D;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            // Placed on the heightmap surface but never lower than one block above the level's
            // minimum height, with its yaw turned 180 degrees from the player's.
            mob.m_7678_(x, Math.max(level.m_141937_() + 1, y), z, player.m_146908_() + 180.0F, 0.0F);
            // Points are deducted before the spawn. When the mind cannot pay, the mob is discarded
            // and no further guards are tried.
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                mob.m_146870_();
                break;
            }
            MindAffiliationManager.markDeployed(mob, mindId);
            mob.m_20049_("spore_provocation_guard");
            mob.m_6710_(player);
            // A rejected spawn refunds the cost by adding it back to the mind's current points.
            if (!level.m_7967_(mob)) {
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                mob.m_146870_();
            } else {
                spawned++;
            }
        }
        // The warning goes only to the attacking player, and only when at least one guard spawned.
        if (spawned > 0) {
            String name = MindIdentityManager.getContextualDisplayName(player.f_8924_, mindId, true);
            player.m_5661_(Component.m_237113_("§4[" + name + "] 你竟敢主动伤害我？很好……护卫，立刻让你清醒一点。")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD}), true);
        }
    }

    @SubscribeEvent
    public static void onHiveMindAttacked(LivingHurtEvent event) {
        Entity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof ServerPlayer player) || !isMindTarget(victim) || !player.m_6084_() || player.m_7500_() || player.m_5833_()) {
            return;
        }

        // When the config value is present and false, attacks on a humanoid mind are ignored. A
        // null config value does not block the reaction.
        if (victim instanceof HumanoidMindEntity && HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD != null
                && !HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD.get()) {
            return;
        }

        UUID mindId = MindIdentityManager.ensureMindId(victim);
        HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // No reaction while the current game time is before the mind's hibernation end.
        if (player.m_284548_().m_46467_() < worldData.getHibernationUntil(mindId)) {
            return;
        }
        if (worldData.isMindGirlDormant(mindId)) {
            return;
        }
        // Players bonded to this humanoid mind are exempt. The bond check is not applied to proto
        // victims.
        if (victim instanceof HumanoidMindEntity && HivemindAIController.hasProtectiveBond(player, mindId)) {
            return;
        }

        long now = player.m_284548_().m_46467_();
        String cooldownKey = mindId + ":" + player.m_20148_();
        Long last = LAST_TRIGGER.get(cooldownKey);
        if (last != null && now - last < COOLDOWN_TICKS) {
            return;
        }
        // The timestamp is stored before dispatching, so the cooldown starts even if no guard
        // manages to spawn.
        LAST_TRIGGER.put(cooldownKey, now);

        if (victim instanceof HumanoidMindEntity) {
            deployMindGirlProvocationGuards(player, mindId);
        } else {
            ProtoHostilePursuitService.requestProvocation(player, mindId);
        }
    }

    /**
     * Proto is matched by comparing the exact registry id string.
     */
    private static boolean isMindTarget(Entity victim) {
        if (victim instanceof HumanoidMindEntity) {
            return true;
        }
        if (victim instanceof Mob mob) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
            return id != null && "spore:proto".equals(id.toString());
        }
        return false;
    }
}
