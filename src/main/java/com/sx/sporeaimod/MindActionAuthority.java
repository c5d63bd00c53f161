/*
 * Decides whether a player may trigger world actions for a given mind. The world data is reduced
 * to flags: whether the mind is the player's active one, archived, permanently dead, hibernating,
 * in human form, dormant, or has a tracked proto. MindLifecycleRules makes the decision from those
 * flags.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindActionAuthority {
    private MindActionAuthority() {
    }

    public static boolean canExecuteWorldActions(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // Native recovery overrides everything else: while it is active the answer is false, and
        // the other flags are never read.
        if (hive.isNativeRecoveryActive(mindId)) return false;
        MultiMindWorldData multi = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // The mind is treated as hibernating while this time is strictly before
        // getHibernationUntil, so at the exact end time it counts as awake.
        long now = player.m_284548_().m_46467_();
        boolean humanForm = hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
        return MindLifecycleRules.canExecuteWorldActions(
                mindId.equals(activeMindId),
                multi.isArchived(mindId),
                hive.isPermanentlyDead(mindId),
                now < hive.getHibernationUntil(mindId),
                humanForm,
                hive.isMindGirlDormant(mindId),
                hive.hasTrackedProto(mindId));
    }
}
