package com.sx.sporeaimod;

/** What the end of a war does to the relation of its two minds. */
public final class WarOutcomeRelationRules {
    private WarOutcomeRelationRules() {
    }

    /**
     * Puts the relation into a truce until truceUntilTick, or longer when a truce already runs
     * longer, ends its war qualification and records the outcome as a major event.
     */
    public static void applyTruce(MindRelationRecord relation, WarOutcomeRules.Outcome outcome, long now,
                                  long truceUntilTick) {
        if (relation == null) return;
        if (relation.state() != MindRelationState.TRUCE) relation.setLastStateChangeTick(now);
        relation.setState(MindRelationState.TRUCE);
        relation.setWarQualifiedUntil(0L);
        relation.setTruceUntil(Math.max(relation.truceUntil(), truceUntilTick));
        relation.addMajorEvent(new MajorRelationEvent(outcome == null ? "" : outcome.name(),
                relation.firstMindId(), relation.secondMindId(), null, now));
    }
}
