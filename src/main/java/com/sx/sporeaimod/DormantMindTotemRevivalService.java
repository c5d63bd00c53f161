/*
 * Wakes a dormant mind by charging a point cost and then spawning its humanoid body beside the
 * player, using the hive world data for dormancy, names and point balances. revive checks the
 * mind's state first and then charges the cost. Only after the charge succeeds does it create the
 * body and clear the dormant flag, so a refused charge changes nothing. tryDeductPoints decides
 * who pays. Normally the mind pays alone. Once the player's affection reaches the yandere
 * threshold, the mind's positive balance is spent first and the player covers the rest, with any
 * extra mind debt capped by the configured overdraft limit.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class DormantMindTotemRevivalService {
    private DormantMindTotemRevivalService() {
    }

    /**
     * Wakes a dormant mind from its totem: the mind pays the cost of reconstructing its humanoid
     * form (overdraft allowed) and its body stands up next to the user. False, with the reason told
     * to the user, when the mind is not dormant, is permanently dead or cannot pay.
     */
    static boolean revive(ServerPlayer user, UUID mindId) {
        ServerLevel level = user.m_284548_();
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        if (!data.isMindGirlDormant(mindId) || data.isPermanentlyDead(mindId)) {
            user.m_213846_(Component.m_237113_("§c[系统] 这枚休眠核心中的心智已无法唤醒。"));
            return false;
        }
        // Overdraft is allowed here, so a mind short of points can still be woken as long as its
        // debt stays within the cap.
        if (!tryDeductPoints(user, mindId, MindHumanizationConfig.restoreNutrientCost(), true)) {
            user.m_213846_(Component.m_237113_("§c[系统] 营养不足，无法唤醒休眠的心智娘。"));
            return false;
        }
        // The mind id is bound before syncBodyStage and the spawn call, so both act on a body
        // already tied to this mind.
        HumanoidMindEntity body = Sporeai.MIND_GIRL.get().m_20615_(level);
        MindIdentityManager.setMindId(body, mindId);
        body.m_7678_(user.m_20185_() + 1.0D, user.m_20186_(), user.m_20189_(), user.m_146908_(), 0.0F);
        body.syncBodyStage();
        level.m_7967_(body);
        data.setMindGirlDormant(mindId, false);
        user.m_213846_(Component.m_237113_("§a[系统] 心智娘「" + data.getMindName(mindId) + "」已从休眠中苏醒。"));
        return true;
    }

    /**
     * Returns true when the cost was paid. Example under yandere payment with a cost of 100, mind
     * 30 and player 50: together they have 80, leaving a shortfall of 20. The player is set to 0
     * and the mind is charged 50, ending at -20, provided the cap allows it.
     */
    static boolean tryDeductPoints(ServerPlayer user, UUID targetMind, int requiredPoints, boolean allowMindOverdraft) {
        if (user == null || targetMind == null) {
            return false;
        }
        if (requiredPoints <= 0) {
            return true;
        }
        ServerLevel level = user.m_284548_().m_7654_().m_129783_();
        HiveWorldData data = HiveWorldData.get(level);
        int playerPoints = data.getPlayerPoints(user.m_20148_());
        int mindPoints = data.getMindInfectionPoints(targetMind);
        boolean yanderePayment = HivemindAIController.getAffection(user, targetMind)
                >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        if (!yanderePayment) {
            return deductMindPoints(data, targetMind, requiredPoints, allowMindOverdraft);
        }

        // Existing mind debt is never spent. With mind -10, player 50 and a cost of 30, all 30
        // comes from the player and the debt stays at -10.
        int positiveMindPoints = Math.max(0, mindPoints);
        if (positiveMindPoints + playerPoints >= requiredPoints) {
            if (positiveMindPoints >= requiredPoints) {
                return deductMindPoints(data, targetMind, requiredPoints, false);
            }
            int playerContribution = requiredPoints - positiveMindPoints;
            if (positiveMindPoints > 0) {
                deductMindPoints(data, targetMind, positiveMindPoints, false);
            }
            data.setPlayerPoints(user.m_20148_(), playerPoints - playerContribution);
            return true;
        }

        if (!allowMindOverdraft) {
            return false;
        }
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        int overdraft = requiredPoints - playerPoints - positiveMindPoints;
        int debtAfterPayment = (mindPoints < 0 ? mindPoints : 0) - overdraft;
        if (debtAfterPayment < -maxOverdraft) {
            return false;
        }
        if (playerPoints > 0) {
            data.setPlayerPoints(user.m_20148_(), 0);
        }
        return deductMindPoints(data, targetMind, requiredPoints - playerPoints, true);
    }

    /**
     * Without overdraft the balance must cover the amount. With overdraft the result may go
     * negative, but not below minus the cap.
     */
    private static boolean deductMindPoints(HiveWorldData data, UUID targetMind, int amount, boolean allowOverdraft) {
        if (amount <= 0) {
            return true;
        }
        int points = data.getMindInfectionPoints(targetMind);
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        if (!allowOverdraft && points < amount) {
            return false;
        }
        if (allowOverdraft && points - amount < -maxOverdraft) {
            return false;
        }
        data.setMindInfectionPoints(targetMind, points - amount);
        return true;
    }
}
