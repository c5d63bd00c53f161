/*
 * Decides on the server whether a player may view or edit a mind's AI profile, and controls
 * changes to editor grants. canView requires the mind to be known to HiveWorldData or archived in
 * MultiMindWorldData. canEdit builds on canView, refuses archived minds, and passes the operator
 * check plus the player's global and per-mind grants to MindAIProfilePermissionRules under the
 * configured mode. The grant and revoke methods succeed only for actors who pass
 * canManagePermissions, and they write through MindAIAccessWorldData.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProfilePermissionRules;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindAIProfilePermissionService {
    private MindAIProfilePermissionService() {
    }

    public static boolean canView(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return false;
        }
        // Both lookups use the level reached through m_284548_, m_7654_ and m_129783_, the same
        // level the access data is fetched from below.
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        return hive.getKnownMindIds().contains(mindId) || multi.getArchivedMindIds().contains(mindId);
    }

    public static boolean canEdit(ServerPlayer player, UUID mindId) {
        if (!canView(player, mindId)) {
            return false;
        }
        MultiMindWorldData multi = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // An archived mind can still be viewed but never edited, whatever grants the player holds.
        if (multi.isArchived(mindId)) {
            return false;
        }
        boolean isOp = canManagePermissions(player);
        MindAIAccessWorldData access = MindAIAccessWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // Falls back to HYBRID when the config holder is null.
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                ? MindAIProfilePermissionMode.HYBRID
                : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        return MindAIProfilePermissionRules.canEdit(mode, isOp,
                access.isGlobalEditor(player.m_20148_()),
                access.isMindEditor(mindId, player.m_20148_()));
    }

    public static boolean canManagePermissions(ServerPlayer player) {
        // A null player yields false, which also makes every grant and revoke below return false
        // without touching the data.
        return player != null && player.m_20203_().m_6761_(2);
    }

    public static boolean grantGlobalEditor(ServerPlayer actor, UUID playerUuid) {
        return canManagePermissions(actor) &&
                MindAIAccessWorldData.get(actor.m_284548_().m_7654_().m_129783_()).grantGlobalEditor(playerUuid);
    }

    public static boolean revokeGlobalEditor(ServerPlayer actor, UUID playerUuid) {
        return canManagePermissions(actor) &&
                MindAIAccessWorldData.get(actor.m_284548_().m_7654_().m_129783_()).revokeGlobalEditor(playerUuid);
    }

    public static boolean grantMindEditor(ServerPlayer actor, UUID mindId, UUID playerUuid) {
        // A per-mind grant also requires that the actor can view the mind, so no grant is stored
        // for a mind unknown to both hive and archive data. Because && short-circuits, the access
        // data is changed only when both checks pass.
        return canManagePermissions(actor) && canView(actor, mindId) &&
                MindAIAccessWorldData.get(actor.m_284548_().m_7654_().m_129783_()).grantMindEditor(mindId, playerUuid);
    }

    public static boolean revokeMindEditor(ServerPlayer actor, UUID mindId, UUID playerUuid) {
        return canManagePermissions(actor) && canView(actor, mindId) &&
                MindAIAccessWorldData.get(actor.m_284548_().m_7654_().m_129783_()).revokeMindEditor(mindId, playerUuid);
    }
}
