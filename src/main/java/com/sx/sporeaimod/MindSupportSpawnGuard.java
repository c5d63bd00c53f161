/*
 * Decides whether a child entity produced by a parent may be added to a server level, and caps it
 * only while the parent's mind is at war. The count of nearby allied units and the cap go to
 * MindNativeOffspringBirth.insertBounded. That call also receives lineage inheritance and the
 * world insertion as callbacks.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public final class MindSupportSpawnGuard {
    private MindSupportSpawnGuard() {}

    public static boolean insert(Level rawLevel, Entity parent, Entity child) {
        UUID owner = MindAffiliationManager.getAffiliatedMindId(parent);
        if (rawLevel instanceof ServerLevel level) {
            int loaded = 0;
            int cap = Integer.MAX_VALUE;
            // With no owner or no active war, the count stays at zero and the cap at
            // Integer.MAX_VALUE, so the bound never limits insertion.
            if (owner != null && atWar(level, owner)) {
                cap = WarTheaterConfig.snapshot().maxLoadedUnitsPerSidePerFront();
                // Counts living mobs within 64 blocks of the parent's bounding box that share the
                // parent's mind and are not mind entities themselves.
                loaded = level.m_6443_(Mob.class, parent.m_20191_().m_82400_(64.0),
                    unit -> unit.m_6084_() && !MindIdentityManager.isMindEntity(unit)
                        && owner.equals(MindAffiliationManager.getAffiliatedMindId(unit))).size();
            }
            return MindNativeOffspringBirth.insertBounded(owner, loaded, cap,
                id -> MindLineageManager.inheritChild(parent, child), () -> level.m_7967_(child));
        }
        // Levels that are not server levels never receive the child.
        return false;
    }

    /**
     * A stored campaign is not enough on its own. The owner must sit on either side of it, and
     * MindConflictManager must still report those two minds in conflict.
     */
    private static boolean atWar(ServerLevel level, UUID owner) {
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if ((owner.equals(campaign.firstMindId()) || owner.equals(campaign.secondMindId()))
                && MindConflictManager.isInConflict(level, campaign.firstMindId(), campaign.secondMindId())) {
                return true;
            }
        }
        return false;
    }
}
