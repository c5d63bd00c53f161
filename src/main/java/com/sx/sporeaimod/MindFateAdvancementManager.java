/*
 * Grants the k2_sigh advancement to a player who kills a Spore Proto that belongs to a known mind.
 * onLivingDeath narrows the death event to a Proto death caused by a player, where the Proto
 * carries a recorded MindId. It then collects the MindIds of living human-form minds across every
 * level. MindFateRules.qualifiesForK2Sigh makes the final decision from the killed MindId and that
 * set.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side trigger for the k2_sigh Mind advancement.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindFateAdvancementManager {
    private MindFateAdvancementManager() {}

    /**
     * Lowest priority runs this listener after those registered at any higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead instanceof Mob proto)) return;
        // Only a ServerPlayer as the causing entity counts, and any other killer returns early.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;

        ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(proto.m_6095_());
        // The registry id is compared as a string, so only spore:proto matches, and a missing id
        // ends the handler early.
        if (entityId == null || !"spore:proto".equals(entityId.toString())) return;
        UUID killedMindId = MindIdentityManager.peekMindId(proto);
        if (killedMindId == null) return;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // MindIds that are not in HiveWorldData's known list are ignored.
        if (!data.getKnownMindIds().contains(killedMindId)) return;
        Set<UUID> livingHumanMinds = collectLivingHumanMindIds(player, data);
        if (MindFateRules.qualifiesForK2Sigh(killedMindId, livingHumanMinds)) {
            HivemindAIController.grantAdvancement(player, "k2_sigh");
        }
    }

    /**
     * Returns an empty set when the player, its server field or the data is null. A humanoid mind
     * entity counts only if it is alive, its id resolves, its meta state is STATE_HUMAN, and it is
     * neither dormant nor permanently dead. The set merges entities that share a MindId.
     */
    private static Set<UUID> collectLivingHumanMindIds(ServerPlayer player, HiveWorldData data) {
        Set<UUID> result = new HashSet<>();
        if (player == null || player.f_8924_ == null || data == null) return result;
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof HumanoidMindEntity mindGirl) || !mindGirl.m_6084_()) continue;
                UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
                if (mindId == null
                        || data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN
                        || data.isMindGirlDormant(mindId)
                        || data.isPermanentlyDead(mindId)) continue;
                result.add(mindId);
            }
        }
        return result;
    }
}
