package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Picks the mind a new HiveTumor belongs to from the brain remnant records around it. */
public final class MindNativeTumorLineageRules {
    private MindNativeTumorLineageRules() {}

    /**
     * One remnant record near the tumor. recoverable: the mind is in native recovery and neither
     * permanently dead nor archived; currentGeneration: the record's generation is the mind's
     * current death count.
     */
    public record Candidate(UUID mindId, int generation, boolean active, boolean recoverable,
                            boolean currentGeneration) {}

    /**
     * Counts, per mind, the records that are active, recoverable and of the current generation.
     * A mind with at least minimumRemnants of them qualifies. Exactly one qualifying mind gives
     * its first such record; none or several give null and the tumor stays unaffiliated.
     */
    public static Candidate selectUniqueCandidate(List<Candidate> nearby, int minimumRemnants) {
        if (nearby == null) return null;
        Map<UUID, List<Candidate>> byMind = new LinkedHashMap<>();
        for (Candidate candidate : nearby) {
            if (candidate == null || candidate.mindId() == null || !candidate.active() || !candidate.recoverable()
                    || !candidate.currentGeneration()) continue;
            byMind.computeIfAbsent(candidate.mindId(), ignored -> new ArrayList<>()).add(candidate);
        }
        Candidate selected = null;
        for (List<Candidate> records : byMind.values()) {
            if (records.size() < minimumRemnants) continue;
            if (selected != null) return null;
            selected = records.get(0);
        }
        return selected;
    }
}
