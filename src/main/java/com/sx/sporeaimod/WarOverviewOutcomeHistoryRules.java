package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The war overview history, kept in the order the outcomes happened: at most 12 per campaign and
 * mind and 256 in all, the oldest dropped first.
 */
public final class WarOverviewOutcomeHistoryRules {
    private static final int MAX_PER_SIDE = 12;
    private static final int MAX_TOTAL = 256;

    private WarOverviewOutcomeHistoryRules() {
    }

    /** Appends the outcome; a null or one already stored changes nothing. */
    public static void record(List<WarOverviewOutcome> history, WarOverviewOutcome outcome) {
        if (history == null || outcome == null || outcome.campaignId() == null || outcome.mindId() == null
                || outcome.kind() == null || history.contains(outcome)) {
            return;
        }
        history.add(outcome);
        int sameSide = 0;
        for (WarOverviewOutcome stored : history) {
            if (sameSide(stored, outcome.campaignId(), outcome.mindId())) sameSide++;
        }
        for (int index = 0; sameSide > MAX_PER_SIDE && index < history.size(); ) {
            if (sameSide(history.get(index), outcome.campaignId(), outcome.mindId())) {
                history.remove(index);
                sameSide--;
            } else {
                index++;
            }
        }
        while (history.size() > MAX_TOTAL) history.remove(0);
    }

    /** Removes every outcome of the campaign; returns how many. */
    public static int removeCampaign(List<WarOverviewOutcome> history, UUID campaignId) {
        if (history == null || campaignId == null) return 0;
        int before = history.size();
        history.removeIf(outcome -> outcome != null && campaignId.equals(outcome.campaignId()));
        return before - history.size();
    }

    /**
     * Translation keys ("spore_ai.war_overview.outcome.<kind>") of the mind's outcomes in the
     * campaign, newest first (later entries win ties), at most limit.
     */
    public static List<String> recentKeys(List<WarOverviewOutcome> history, UUID campaignId, UUID mindId, int limit) {
        if (history == null || campaignId == null || mindId == null || limit <= 0) return List.of();
        List<WarOverviewOutcome> matching = new ArrayList<>();
        for (int index = history.size() - 1; index >= 0; index--) {
            if (sameSide(history.get(index), campaignId, mindId)) matching.add(history.get(index));
        }
        // The list is newest-inserted first; a stable sort by descending tick keeps that for ties.
        matching.sort((a, b) -> Long.compare(b.atTick(), a.atTick()));
        List<String> keys = new ArrayList<>();
        for (WarOverviewOutcome outcome : matching) {
            if (keys.size() >= limit) break;
            keys.add("spore_ai.war_overview.outcome." + outcome.kind().name().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(keys);
    }

    private static boolean sameSide(WarOverviewOutcome outcome, UUID campaignId, UUID mindId) {
        return outcome != null && campaignId.equals(outcome.campaignId()) && mindId.equals(outcome.mindId());
    }
}
