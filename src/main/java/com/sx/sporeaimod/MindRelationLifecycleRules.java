package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.MindRelationPersistenceRules.Snapshot;

/** Relation rules for changes of mind identity. */
public final class MindRelationLifecycleRules {
    private MindRelationLifecycleRules() {
    }

    /**
     * The relation target ↔ third after mind source is merged into target. sourceRelation, the old
     * source ↔ third record, is read with target in source's place, history entries included. With
     * no targetRelation that is the result. Otherwise both are combined on targetRelation's side
     * order: the more severe state (CONFLICT, HOSTILE, TRUCE, UNEASY, NEUTRAL), the higher tension,
     * pressure, jealousy and timers, the worse attitude, and both histories by game time. A state
     * that differs from targetRelation's is stamped now and restarts the step-down timers.
     */
    public static MindRelationRecord mergeForIdentity(UUID source, UUID target, UUID third,
                                                      MindRelationRecord sourceRelation,
                                                      MindRelationRecord targetRelation, long now) {
        boolean targetFirst = targetRelation != null
                ? target.equals(targetRelation.firstMindId())
                : source.equals(sourceRelation.firstMindId());
        UUID first = targetFirst ? target : third;
        UUID second = targetFirst ? third : target;
        // The ids under which sourceRelation stores the first and second side.
        UUID oldFirst = targetFirst ? source : third;
        UUID oldSecond = targetFirst ? third : source;
        List<MajorRelationEvent> movedHistory = new ArrayList<>();
        for (MajorRelationEvent event : sourceRelation.majorEvents()) {
            movedHistory.add(new MajorRelationEvent(event.reason(), rename(event.sourceMindId(), source, target),
                    rename(event.targetMindId(), source, target), event.playerId(), event.gameTime()));
        }
        Snapshot moved = new Snapshot(first, second,
                sourceRelation.attitudeToward(oldFirst, oldSecond), sourceRelation.attitudeToward(oldSecond, oldFirst),
                sourceRelation.jealousyToward(oldFirst, oldSecond), sourceRelation.jealousyToward(oldSecond, oldFirst),
                sourceRelation.tension(), sourceRelation.territorialPressure(), sourceRelation.state(),
                sourceRelation.lastHostileTick(), sourceRelation.lastStateChangeTick(), sourceRelation.warQualifiedUntil(),
                sourceRelation.belowHostileSince(), sourceRelation.neutralCandidateSince(), sourceRelation.truceUntil(),
                movedHistory);
        if (targetRelation == null) return MindRelationPersistenceRules.restore(moved);

        Snapshot kept = MindRelationPersistenceRules.snapshot(targetRelation);
        MindRelationState state = MindConflictCommands.stateSeverity(kept.state())
                >= MindConflictCommands.stateSeverity(moved.state()) ? kept.state() : moved.state();
        boolean stateChanged = state != kept.state();
        List<MajorRelationEvent> history = new ArrayList<>(kept.majorEvents());
        history.addAll(movedHistory);
        history.sort(Comparator.comparingLong(MajorRelationEvent::gameTime));
        return MindRelationPersistenceRules.restore(new Snapshot(first, second,
                Math.min(kept.attitudeFirstToSecond(), moved.attitudeFirstToSecond()),
                Math.min(kept.attitudeSecondToFirst(), moved.attitudeSecondToFirst()),
                Math.max(kept.jealousyFirstToSecond(), moved.jealousyFirstToSecond()),
                Math.max(kept.jealousySecondToFirst(), moved.jealousySecondToFirst()),
                Math.max(kept.tension(), moved.tension()),
                Math.max(kept.territorialPressure(), moved.territorialPressure()),
                state,
                Math.max(kept.lastHostileTick(), moved.lastHostileTick()),
                stateChanged ? now : kept.lastStateChangeTick(),
                Math.max(kept.warQualifiedUntil(), moved.warQualifiedUntil()),
                stateChanged ? -1L : kept.belowHostileSince(),
                stateChanged ? -1L : kept.neutralCandidateSince(),
                state == MindRelationState.TRUCE ? Math.max(kept.truceUntil(), moved.truceUntil()) : 0L,
                history));
    }

    private static UUID rename(UUID id, UUID source, UUID target) {
        return source.equals(id) ? target : id;
    }
}
