/*
 * Builds a one-line chat description of which mind an entity belongs to, as seen by a viewer. It
 * reports the mind's name, short id, relation to the viewer, affiliation source and helper owner.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindAffiliationInspection {
    private MindAffiliationInspection() {
    }

    public static Component describe(MinecraftServer server, ServerPlayer viewer, Entity target) {
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(target);
        MindAffiliationManager.AffiliationSource source = MindAffiliationManager.getAffiliationSource(target);
        UUID ownerPlayerId = MindIdentityManager.getHelperOwnerPlayerId(target);
        if (mindId == null) {
            // An unaffiliated entity returns early with its affiliation source, without loading
            // hive data.
            return Component.m_237113_("§8[所属心智] 无归属；关系=UNAFFILIATED；来源=" + source.name());
        }

        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        String mindName = data.getMindName(mindId);
        UUID activeMind = viewer == null ? null : data.getActiveMind(viewer.m_20148_());
        String relation;
        // The relation is decided in order: owning the helper beats sharing the mind.
        // NO_ACTIVE_MIND is only reached when the viewer is not the owner, so a null viewer ends
        // in NO_ACTIVE_MIND.
        if (viewer != null && viewer.m_20148_().equals(ownerPlayerId)) {
            relation = "OWNED_BY_YOU";
        } else if (mindId.equals(activeMind)) {
            relation = "SAME_MIND";
        } else if (activeMind == null) {
            relation = "NO_ACTIVE_MIND";
        } else {
            relation = "FOREIGN_MIND";
        }
        // The owner shows as the first 8 characters of the UUID string, so an owner starting
        // "1234abcd-" is shown as "1234abcd".
        String owner = ownerPlayerId == null ? "无" : ownerPlayerId.toString().substring(0, 8);
        return Component.m_237113_("§d[所属心智] " + mindName + " (#" + MindIdentityManager.shortId(mindId)
                + ")；关系=" + relation + "；来源=" + source.name() + "；Owner=" + owner);
    }
}
