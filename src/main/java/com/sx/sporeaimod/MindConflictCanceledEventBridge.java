/*
 * Forwards to MindConflictManager only events that an earlier listener canceled. A spore unit's
 * blocked attempt to target a HumanoidMindEntity, or canceled damage to one from a spore source,
 * then still counts toward conflict. Running at the lowest priority with receiveCanceled shows the
 * final cancel state. Units whose m_19880_() contains spore_peaceful_helper are left out of the
 * targeting case.
 */
package com.sx.sporeaimod;

import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindConflictCanceledEventBridge {

    private MindConflictCanceledEventBridge() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCanceledTarget(LivingChangeTargetEvent event) {
        if (!event.isCanceled() || !(event.getNewTarget() instanceof HumanoidMindEntity)
                || !HiveBrain.isSporeEntity(event.getEntity())
                || event.getEntity().m_19880_().contains("spore_peaceful_helper")) return;
        MindConflictManager.onLivingChangeTarget(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCanceledDamage(LivingHurtEvent event) {
        if (!event.isCanceled() || !(event.getEntity() instanceof HumanoidMindEntity)
                || !HiveBrain.isSporeEntity(MindCombatSourceResolver.resolve(event.getSource()))) return;
        MindConflictManager.onLivingIncomingDamage(event);
    }
}
