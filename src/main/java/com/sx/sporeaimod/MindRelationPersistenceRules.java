package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Converts mind relations to and from immutable snapshots, the form MultiMindWorldData saves. */
public final class MindRelationPersistenceRules {
    private MindRelationPersistenceRules() {
    }

    /**
     * Every persisted field of a relation. Two snapshots of the same record are equal exactly
     * when nothing saved changed in between; the event list is a copy.
     */
    public record Snapshot(UUID firstMindId, UUID secondMindId,
                           double attitudeFirstToSecond, double attitudeSecondToFirst,
                           double jealousyFirstToSecond, double jealousySecondToFirst,
                           double tension, double territorialPressure, MindRelationState state,
                           long lastHostileTick, long lastStateChangeTick, long warQualifiedUntil,
                           long belowHostileSince, long neutralCandidateSince, long truceUntil,
                           List<MajorRelationEvent> majorEvents) {
        public Snapshot {
            state = state == null ? MindRelationState.NEUTRAL : state;
            majorEvents = majorEvents == null ? List.of() : List.copyOf(majorEvents);
        }

        public String pairKey() {
            return MindConflictRules.pairKey(firstMindId, secondMindId);
        }
    }

    public static Snapshot snapshot(MindRelationRecord relation) {
        UUID first = relation.firstMindId();
        UUID second = relation.secondMindId();
        return new Snapshot(first, second,
                relation.attitudeToward(first, second), relation.attitudeToward(second, first),
                relation.jealousyToward(first, second), relation.jealousyToward(second, first),
                relation.tension(), relation.territorialPressure(), relation.state(),
                relation.lastHostileTick(), relation.lastStateChangeTick(), relation.warQualifiedUntil(),
                relation.belowHostileSince(), relation.neutralCandidateSince(), relation.truceUntil(),
                relation.majorEvents());
    }

    /** A new mutable record with the snapshot's values and the same first/second order. */
    public static MindRelationRecord restore(Snapshot snapshot) {
        UUID first = snapshot.firstMindId();
        UUID second = snapshot.secondMindId();
        MindRelationRecord relation = MindRelationRecord.create(first, second);
        relation.setAttitudeToward(first, second, snapshot.attitudeFirstToSecond());
        relation.setAttitudeToward(second, first, snapshot.attitudeSecondToFirst());
        relation.setJealousyToward(first, second, snapshot.jealousyFirstToSecond());
        relation.setJealousyToward(second, first, snapshot.jealousySecondToFirst());
        relation.setTension(snapshot.tension());
        relation.setTerritorialPressure(snapshot.territorialPressure());
        relation.setState(snapshot.state());
        relation.setLastHostileTick(snapshot.lastHostileTick());
        relation.setLastStateChangeTick(snapshot.lastStateChangeTick());
        relation.setWarQualifiedUntil(snapshot.warQualifiedUntil());
        relation.setBelowHostileSince(snapshot.belowHostileSince());
        relation.setNeutralCandidateSince(snapshot.neutralCandidateSince());
        relation.setTruceUntil(snapshot.truceUntil());
        snapshot.majorEvents().forEach(relation::addMajorEvent);
        return relation;
    }

    /**
     * An entry of the old Conflicts list: the pair is in CONFLICT since its last hostile tick,
     * with the migration noted in its history.
     */
    public static MindRelationRecord legacyConflict(UUID first, UUID second, long lastHostileTick) {
        MindRelationRecord relation = MindRelationRecord.create(first, second);
        relation.setState(MindRelationState.CONFLICT);
        relation.setLastHostileTick(lastHostileTick);
        relation.setLastStateChangeTick(lastHostileTick);
        relation.addMajorEvent(new MajorRelationEvent("LEGACY_CONFLICT_MIGRATION", first, second, null, lastHostileTick));
        return relation;
    }
}
