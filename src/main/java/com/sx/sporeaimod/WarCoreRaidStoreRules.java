package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Changes to the stored raid list. Cancelling revokes records in place rather than removing them:
 * a cancelled record keeps its cooldown and lets the raid tick retire its scout and members. The
 * list holds at most one record per source mind.
 */
public final class WarCoreRaidStoreRules {
    /** The same record limit WarDispatchFeedback.availability reports. */
    private static final int MAX_RECORDS = 256;

    private WarCoreRaidStoreRules() {
    }

    public static int cancelCampaign(List<WarCoreRaidRecord> raids, UUID campaignId) {
        if (campaignId == null) return 0;
        return cancel(raids, raid -> campaignId.equals(raid.campaignId()), WarCoreRaidEndReason.LIFECYCLE_CHANGED);
    }

    public static int cancelAll(List<WarCoreRaidRecord> raids) {
        return cancel(raids, raid -> true, WarCoreRaidEndReason.LIFECYCLE_CHANGED);
    }

    public static int cancelTask(List<WarCoreRaidRecord> raids, UUID taskId, WarCoreRaidEndReason reason) {
        if (taskId == null) return 0;
        return cancel(raids, raid -> taskId.equals(raid.taskId()),
                reason == null ? WarCoreRaidEndReason.UNKNOWN : reason);
    }

    /** The player's cancel of every raid the source started. */
    public static int cancelSource(List<WarCoreRaidRecord> raids, UUID sourceMindId) {
        if (sourceMindId == null) return 0;
        return cancel(raids, raid -> sourceMindId.equals(raid.sourceMindId()), WarCoreRaidEndReason.PLAYER_CANCELLED);
    }

    public static int cancelSourceCampaign(List<WarCoreRaidRecord> raids, UUID sourceMindId, UUID campaignId) {
        if (sourceMindId == null || campaignId == null) return 0;
        return cancel(raids, raid -> sourceMindId.equals(raid.sourceMindId()) && campaignId.equals(raid.campaignId()),
                WarCoreRaidEndReason.LIFECYCLE_CHANGED);
    }

    /** Raids started by the mind and raids against it. */
    public static int cancelMind(List<WarCoreRaidRecord> raids, UUID mindId) {
        if (mindId == null) return 0;
        return cancel(raids, raid -> mindId.equals(raid.sourceMindId()) || mindId.equals(raid.targetMindId()),
                WarCoreRaidEndReason.LIFECYCLE_CHANGED);
    }

    /**
     * Stores a new active raid, with the same checks WarDispatchFeedback.availability reports: no
     * known task id, no active raid of the source, its cooldown over, a free concurrent slot, and
     * room for a source without a record. The source's previous record is replaced.
     */
    public static boolean tryStart(List<WarCoreRaidRecord> raids, WarCoreRaidRecord record, long now, int cap) {
        if (raids == null || record == null || !record.active()) return false;
        WarCoreRaidRecord prior = null;
        int active = 0;
        for (WarCoreRaidRecord raid : raids) {
            if (raid.taskId().equals(record.taskId())) return false;
            if (raid.sourceMindId().equals(record.sourceMindId()) && prior == null) prior = raid;
            if (raid.active()) active++;
        }
        if (prior != null && (prior.active() || now < prior.cooldownUntil())) return false;
        if (active >= cap) return false;
        if (prior == null && raids.size() >= MAX_RECORDS) return false;
        raids.removeIf(raid -> raid.sourceMindId().equals(record.sourceMindId()));
        raids.add(record);
        return true;
    }

    /**
     * Replaces the stored record equal to expected with next, which must be the same task of the
     * same source. False when expected is not stored or next does not fit.
     */
    public static boolean replace(List<WarCoreRaidRecord> raids, WarCoreRaidRecord expected, WarCoreRaidRecord next) {
        if (raids == null || expected == null || next == null
                || !expected.taskId().equals(next.taskId())
                || !expected.sourceMindId().equals(next.sourceMindId())) {
            return false;
        }
        int index = raids.indexOf(expected);
        if (index < 0) return false;
        raids.set(index, next);
        return true;
    }

    private static int cancel(List<WarCoreRaidRecord> raids, Predicate<WarCoreRaidRecord> match,
            WarCoreRaidEndReason reason) {
        if (raids == null) return 0;
        int changed = 0;
        for (int index = 0; index < raids.size(); index++) {
            WarCoreRaidRecord raid = raids.get(index);
            if (raid == null || raid.phase() == WarCoreRaidRules.Phase.CANCELLED || !match.test(raid)) continue;
            raids.set(index, raid.revoke(reason));
            changed++;
        }
        return changed;
    }
}
