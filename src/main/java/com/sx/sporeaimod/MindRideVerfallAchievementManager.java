package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * Grants the riding and Verfalldrachen achievements. Rider events go to the rider; events of the
 * Verfall alone go to its current rider, else to the recipient of its affiliated mind. Server
 * side only.
 */
public final class MindRideVerfallAchievementManager {
    private static final String VERFALL_ID = "spore:verfall";

    private MindRideVerfallAchievementManager() {}

    /** Any manual ride earns ride_calamity; riding the Verfall also earns ride_verfalldrache. */
    public static void onRideStarted(ServerPlayer player, Mob mount) {
        if (player == null || mount == null) return;
        MindAchievementService.grantToPlayer(player, "ride_calamity");
        if (isVerfall(mount)) MindAchievementService.grantToPlayer(player, "ride_verfalldrache");
    }

    public static void onMountedSkillUsed(ServerPlayer rider, Mob mount) {
        if (rider == null || mount == null) return;
        MindAchievementService.grantToPlayer(rider, "calamity_mounted_skill");
    }

    /**
     * All three heads agree on one target. The snapshot was taken after protected targets were
     * cleared, so the consensus is on an allowed target.
     */
    public static void onVerfallHeadAllocationSettled(Mob verfall, VerfallAttackAuthority.HeadTargetSnapshot heads) {
        if (heads == null || heads.consensusTargetId() <= 0) return;
        grantForVerfall(verfall, "verfall_three_head_consensus");
    }

    /** Protected head targets were cleared before the Verfall could attack them. */
    public static void onVerfallFriendlyFireBlocked(Mob verfall) {
        grantForVerfall(verfall, "verfall_friendly_fire_blocked");
    }

    private static void grantForVerfall(Mob verfall, String advancementId) {
        if (verfall == null || !(verfall.m_9236_() instanceof ServerLevel level)) return;
        if (verfall.m_146895_() instanceof ServerPlayer rider) {
            MindAchievementService.grantToPlayer(rider, advancementId);
            return;
        }
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(verfall);
        if (mindId != null) MindAchievementService.grantOrQueueForMind(level, mindId, advancementId);
    }

    private static boolean isVerfall(Mob mount) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mount.m_6095_());
        return id != null && VERFALL_ID.equals(id.toString());
    }
}
