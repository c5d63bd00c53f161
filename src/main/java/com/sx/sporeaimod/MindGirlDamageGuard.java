/*
 * Limits how much extra health a mind girl loses when a spore entity of a conflicting mind hits
 * her. onIncomingDamageObserved marks each conflict hit and adds up the scaled expected loss for
 * each entity UUID. At the end of every server tick, onServerTick compares health with the
 * previous tick and restores the part of any excess loss that goes beyond the configured cap. The
 * three static collections carry state between the two handlers. They are cleared on server start
 * and trimmed each tick to the entities that were seen.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Caps the health a mind girl loses to a conflicting affiliated spore beyond
 * the damage expected from its normal hits.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindGirlDamageGuard {
    /**
     * Health at the end of the previous tick for each entity UUID, used as the baseline for the
     * next tick's loss.
     */
    private static final Map<UUID, Float> LAST_HEALTH = new HashMap<>();
    /**
     * Sum of expected normal losses from conflict hits since the last tick end, removed as each
     * tick is processed.
     */
    private static final Map<UUID, Float> EXPECTED_NORMAL_LOSS = new HashMap<>();
    /**
     * Entity UUIDs hit by a conflicting spore since the last tick end; only these are checked for
     * excess loss.
     */
    private static final Set<UUID> CONFLICT_HIT_THIS_TICK = new HashSet<>();

    private MindGirlDamageGuard() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        LAST_HEALTH.clear();
        EXPECTED_NORMAL_LOSS.clear();
        CONFLICT_HIT_THIS_TICK.clear();
    }

    /**
     * Highest priority lets this listener read the damage amount before listeners at lower
     * priorities change it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamageObserved(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof HumanoidMindEntity mindGirl)) return;
        Entity attacker = event.getSource().m_7639_();
        if (attacker == null || !HiveBrain.isSporeEntity(attacker)) return;
        if (!(mindGirl.m_9236_() instanceof ServerLevel level)) return;
        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID targetMind = MindIdentityManager.ensureMindId(mindGirl);
        // Hits are ignored when the attacker is unaffiliated, when either mind is unknown, or when
        // both share the same mind, and the next line also drops minds that are not in conflict.
        if (attackerMind == null || targetMind == null || attackerMind.equals(targetMind)) return;
        if (!MindConflictManager.isInConflict(level, attackerMind, targetMind)) return;
        CONFLICT_HIT_THIS_TICK.add(mindGirl.m_20148_());

        // Falls back to 0.4 when the config value is absent.
        double multiplier = MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER != null
                ? MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER.get()
                : 0.4D;
        float expected = MindGirlDamageRules.scaleNormalDamage(event.getAmount(), attackerMind, targetMind, true, multiplier);
        if (expected > 0.0f) {
            // merge adds up several hits in one tick, so expected losses of 2.0 and 1.5 give 3.5.
            EXPECTED_NORMAL_LOSS.merge(mindGirl.m_20148_(), expected, Float::sum);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts only in the END phase, so health already reflects this tick's damage.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof HumanoidMindEntity mindGirl) || !mindGirl.m_6084_()) continue;
                UUID entityId = mindGirl.m_20148_();
                seen.add(entityId);
                float current = mindGirl.m_21223_();
                Float previousObj = LAST_HEALTH.get(entityId);
                Float expectedObj = EXPECTED_NORMAL_LOSS.remove(entityId);
                boolean hitThisTick = CONFLICT_HIT_THIS_TICK.remove(entityId);
                float expectedNormal = expectedObj == null ? 0.0f : expectedObj;
                // On the first sighting only a baseline is stored, and the expected loss and hit
                // flag already removed above are discarded.
                if (previousObj == null) {
                    LAST_HEALTH.put(entityId, current);
                    continue;
                }
                float previous = previousObj;
                LivingEntity lastAttacker = mindGirl.m_21188_();
                // Requires a conflict hit this tick, an actual drop in health and a spore as the
                // last attacker, then checks the conflict again for that attacker's mind.
                if (hitThisTick && current < previous && lastAttacker != null && HiveBrain.isSporeEntity(lastAttacker)) {
                    UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(lastAttacker);
                    UUID targetMind = MindIdentityManager.ensureMindId(mindGirl);
                    if (attackerMind != null && targetMind != null && !attackerMind.equals(targetMind)
                            && MindConflictManager.isInConflict(level, attackerMind, targetMind)) {
                        float totalLoss = previous - current;
                        // For example, previous 20, current 12 and expected 3 give a total of 8
                        // and a direct loss of 5. If capDirectHealthLoss allows 3, then 2 is
                        // restored, giving 14, never above max health.
                        float directLoss = Math.max(0.0f, totalLoss - expectedNormal);
                        // Falls back to 0.15 when the config value is absent.
                        double capFraction = MultiMindConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP != null
                                ? MultiMindConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP.get() : 0.15D;
                        float allowedDirect = MindGirlDamageRules.capDirectHealthLoss(directLoss, mindGirl.m_21233_(), capFraction);
                        float restore = directLoss - allowedDirect;
                        if (restore > 0.0f) {
                            mindGirl.m_21153_(Math.min(mindGirl.m_21233_(), current + restore));
                            // Health is read again so the stored baseline reflects the restored
                            // value.
                            current = mindGirl.m_21223_();
                        }
                    }
                }
                LAST_HEALTH.put(entityId, current);
            }
        }
        // Removes entries for entities not seen alive this tick, so dead or unloaded entities
        // leave no stale state behind.
        LAST_HEALTH.keySet().removeIf(id -> !seen.contains(id));
        EXPECTED_NORMAL_LOSS.keySet().removeIf(id -> !seen.contains(id));
        CONFLICT_HIT_THIS_TICK.removeIf(id -> !seen.contains(id));
    }
}
