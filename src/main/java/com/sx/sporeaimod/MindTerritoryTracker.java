/*
 * Detects entities of one mind that stand near another mind's lineage core and turns them into
 * intrusion relation events. scan walks every active, unarchived lineage record whose position is
 * loaded. It grades each foreign entity as WARNING or CORE by its distance from the core block's
 * centre, collapses the results to one candidate per mind pair, and applies each one to the shared
 * MultiMindWorldData as an INTRUSION event. isInsideCoreDefense answers a narrower question for a
 * single entity against one mind's cores.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class MindTerritoryTracker {
    /**
     * Declaration order matters: collapseByPair compares ordinals, so CORE outranks WARNING.
     */
    enum IntrusionSeverity { WARNING, CORE }
    record IntrusionCandidate(UUID ownerMindId, UUID foreignMindId, IntrusionSeverity severity) {}

    private MindTerritoryTracker() {}

    public static void scan(MinecraftServer server, MindConflictTuning tuning, long now) {
        if (server == null || tuning == null || !tuning.enabled() || !tuning.territoryEnabled()) {
            return;
        }

        int warningRadius = tuning.warningRadius();
        int coreRadius = tuning.coreRadius();
        // A non-positive warning radius turns scanning off entirely.
        if (warningRadius <= 0) {
            return;
        }

        MultiMindWorldData data = MultiMindWorldData.get(server.m_129783_());
        List<IntrusionCandidate> candidates = new ArrayList<>();
        // Squared radii let the loop compare squared distances without square roots. The cast to
        // double keeps the product from overflowing int.
        double warningRadiusSqr = (double) warningRadius * warningRadius;
        double coreRadiusSqr = (double) coreRadius * coreRadius;

        for (MultiMindWorldData.LineageRecord core : data.getActiveLineageRecords()) {
            if (core.mindId() == null || data.isArchived(core.mindId())) {
                continue;
            }

            ServerLevel level = findLevel(server, core.dimension());
            // Cores in an unknown dimension or at an unloaded position are skipped, so only loaded
            // territory is scanned.
            if (level == null || !level.m_46805_(core.pos())) {
                continue;
            }

            // The box covers the core block and is grown by the warning radius on every side. The
            // exact spherical distance test below then trims the cube's corners.
            AABB area = new AABB(
                core.pos().m_123341_(),
                core.pos().m_123342_(),
                core.pos().m_123343_(),
                core.pos().m_123341_() + 1.0,
                core.pos().m_123342_() + 1.0,
                core.pos().m_123343_() + 1.0
            ).m_82400_(warningRadius);

            for (Entity foreign : level.m_6443_(Entity.class, area,
                entity -> entity.m_6084_() && MindAffiliationManager.getAffiliatedMindId(entity) != null)) {
                // Affiliation is read again here because the filter's value is not kept; a null is
                // still skipped.
                UUID foreignMind = MindAffiliationManager.getAffiliatedMindId(foreign);
                if (foreignMind == null || foreignMind.equals(core.mindId())) {
                    continue;
                }

                // Distances run from the core block's centre (+0.5). For example, a warning radius
                // of 16 and a core radius of 4 give squares of 256 and 16. An entity 10 blocks
                // away is then WARNING, and one 3 blocks away is CORE.
                double dx = foreign.m_20185_() - (core.pos().m_123341_() + 0.5);
                double dy = foreign.m_20186_() - (core.pos().m_123342_() + 0.5);
                double dz = foreign.m_20189_() - (core.pos().m_123343_() + 0.5);
                double distanceSqr = dx * dx + dy * dy + dz * dz;
                if (distanceSqr > warningRadiusSqr) {
                    continue;
                }

                IntrusionSeverity severity = distanceSqr <= coreRadiusSqr
                    ? IntrusionSeverity.CORE
                    : IntrusionSeverity.WARNING;
                candidates.add(new IntrusionCandidate(core.mindId(), foreignMind, severity));
            }
        }

        // Each collapsed pair yields one event per scan, with the foreign mind as the first id and
        // the owner as the second.
        for (IntrusionCandidate candidate : collapseByPair(candidates)) {
            data.applyRelationEvent(new MindRelationEvent(
                MindRelationEvent.Type.INTRUSION,
                candidate.foreignMindId(),
                candidate.ownerMindId(),
                null,
                now
            ), tuning);
        }
    }

    /**
     * Returns true at the first core of ownerMind in this level whose block centre lies within
     * coreRadius. Null arguments, a non-positive radius, an unaffiliated entity or one of the same
     * mind all give false. Unlike scan, archived state is not checked here. The dimension is
     * matched by comparing its id string.
     */
    public static boolean isInsideCoreDefense(ServerLevel level, UUID ownerMind, Entity foreignEntity, int coreRadius) {
        if (level == null || ownerMind == null || foreignEntity == null || coreRadius <= 0) {
            return false;
        }

        UUID foreignMind = MindAffiliationManager.getAffiliatedMindId(foreignEntity);
        if (foreignMind == null || foreignMind.equals(ownerMind)) {
            return false;
        }

        MultiMindWorldData data = MultiMindWorldData.get(level.m_7654_().m_129783_());
        String dimension = level.m_46472_().m_135782_().toString();
        double radiusSqr = (double) coreRadius * coreRadius;

        for (MultiMindWorldData.LineageRecord core : data.getActiveLineageRecords()) {
            if (!ownerMind.equals(core.mindId()) || !dimension.equals(core.dimension())) {
                continue;
            }
            if (!level.m_46805_(core.pos())) {
                continue;
            }

            double dx = foreignEntity.m_20185_() - (core.pos().m_123341_() + 0.5);
            double dy = foreignEntity.m_20186_() - (core.pos().m_123342_() + 0.5);
            double dz = foreignEntity.m_20189_() - (core.pos().m_123343_() + 0.5);
            if (dx * dx + dy * dy + dz * dz <= radiusSqr) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps one candidate per pairKey, choosing the higher severity; on a tie the first one seen
     * stays. Null, incomplete or self-pair candidates and blank keys are dropped. The TreeMap
     * orders the output by key, so event order is stable between scans, and the returned list
     * cannot be modified.
     */
    static List<IntrusionCandidate> collapseByPair(List<IntrusionCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }

        Map<String, IntrusionCandidate> collapsed = new TreeMap<>();
        for (IntrusionCandidate candidate : candidates) {
            if (candidate == null
                || candidate.ownerMindId() == null
                || candidate.foreignMindId() == null
                || candidate.ownerMindId().equals(candidate.foreignMindId())) {
                continue;
            }

            String key = MindConflictRules.pairKey(candidate.ownerMindId(), candidate.foreignMindId());
            if (key.isBlank()) {
                continue;
            }

            IntrusionCandidate existing = collapsed.get(key);
            if (existing == null || candidate.severity().ordinal() > existing.severity().ordinal()) {
                collapsed.put(key, candidate);
            }
        }
        return List.copyOf(collapsed.values());
    }

    /**
     * Matches the stored dimension string against each level's dimension id as text. Returns null
     * when nothing matches or the input is blank.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        if (server == null || dimension == null || dimension.isBlank()) {
            return null;
        }

        for (ServerLevel level : server.m_129785_()) {
            if (dimension.equals(level.m_46472_().m_135782_().toString())) {
                return level;
            }
        }
        return null;
    }
}
