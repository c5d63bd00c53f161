package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

/**
 * Moves a mind relation in place. Events raise tension and territorial pressure, sour the
 * target's attitude toward the source and, for PLAYER_SIDED, make the target jealous of the
 * source; all scaled by the intensity multiplier. The state climbs NEUTRAL → UNEASY (half the
 * hostile threshold) → HOSTILE (hostile threshold) → CONFLICT (war threshold). Time decays the
 * values after a quiet minute, ends truces and lets HOSTILE and UNEASY step down once the tension
 * has stayed below their threshold for a minute. The end of a CONFLICT is the timeout in
 * MultiMindWorldData, not this class.
 */
public final class MindRelationEngine {
    private static final long TICKS_PER_MINUTE = 1200L;
    /** Reaching the war threshold qualifies the pair for war this long, as the admin override. */
    private static final long WAR_QUALIFICATION_TICKS = 30L * 60L;
    /** How long the tension must stay below a threshold before the state steps down. */
    private static final long STEP_DOWN_TICKS = TICKS_PER_MINUTE;
    /** The same act by the same side within this window adds no second history entry. */
    private static final long HISTORY_MERGE_TICKS = TICKS_PER_MINUTE;

    private MindRelationEngine() {
    }

    /** What one event does before the intensity multiplier. */
    private record Impact(double tension, double territory, double attitude, double jealousy) {
    }

    public static void apply(MindRelationRecord relation, MindRelationEvent event, MindConflictTuning tuning) {
        if (relation == null || event == null || event.type() == null || tuning == null) return;
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        long now = event.gameTime();
        if (event.type() == MindRelationEvent.Type.MUTUAL_CEASEFIRE) {
            if (relation.state() != MindRelationState.CONFLICT) return;
            // Both sides stood down: the truce lasts at least the configured minimum and the
            // tension drops to unease, so the pair does not slide straight back into war.
            changeState(relation, MindRelationState.TRUCE, now);
            relation.setTruceUntil(now + tuning.truceMinimumTicks());
            relation.setWarQualifiedUntil(0L);
            relation.setTension(Math.min(relation.tension(), tuning.uneasyThreshold()));
            remember(relation, event);
            return;
        }

        Impact impact = impact(event.type());
        double scale = Math.max(0.0D, tuning.intensityMultiplier());
        relation.setTension(relation.tension() + impact.tension() * scale);
        relation.setTerritorialPressure(relation.territorialPressure() + impact.territory() * scale);
        relation.setAttitudeToward(target, source, relation.attitudeToward(target, source) - impact.attitude() * scale);
        if (tuning.jealousy() && impact.jealousy() > 0.0D) {
            relation.setJealousyToward(target, source, relation.jealousyToward(target, source) + impact.jealousy() * scale);
        }
        relation.setLastHostileTick(now);
        relation.setBelowHostileSince(-1L);
        relation.setNeutralCandidateSince(-1L);

        boolean breaksTruce = event.type() == MindRelationEvent.Type.BREAK_TRUCE
                && relation.state() == MindRelationState.TRUCE;
        if (breaksTruce || event.type() == MindRelationEvent.Type.DECLARE_WAR) {
            relation.setTruceUntil(0L);
            enterConflict(relation, tuning, now);
        } else if (relation.state() != MindRelationState.TRUCE) {
            // A running truce holds until it ends or is broken; tension still builds meanwhile.
            escalate(relation, tuning, now);
        }
        remember(relation, event);
    }

    public static void tick(MindRelationRecord relation, MindConflictTuning tuning, long now, long elapsedTicks) {
        if (relation == null || tuning == null) return;
        if (elapsedTicks > 0L && now - relation.lastHostileTick() >= TICKS_PER_MINUTE) {
            decay(relation, Math.max(0.0D, tuning.tensionDecayPerMinute()) * elapsedTicks / TICKS_PER_MINUTE);
        }
        double tension = relation.tension();
        switch (relation.state()) {
            case TRUCE -> {
                if (relation.truceUntil() <= now) {
                    relation.setTruceUntil(0L);
                    changeState(relation, stateForTension(tension, tuning), now);
                }
            }
            case HOSTILE -> {
                if (tension >= tuning.hostileThreshold()) {
                    relation.setBelowHostileSince(-1L);
                } else if (relation.belowHostileSince() < 0L) {
                    relation.setBelowHostileSince(now);
                } else if (now - relation.belowHostileSince() >= STEP_DOWN_TICKS) {
                    relation.setBelowHostileSince(-1L);
                    changeState(relation, MindRelationState.UNEASY, now);
                }
            }
            case UNEASY -> {
                if (tension >= tuning.uneasyThreshold()) {
                    relation.setNeutralCandidateSince(-1L);
                } else if (relation.neutralCandidateSince() < 0L) {
                    relation.setNeutralCandidateSince(now);
                } else if (now - relation.neutralCandidateSince() >= STEP_DOWN_TICKS) {
                    relation.setNeutralCandidateSince(-1L);
                    changeState(relation, MindRelationState.NEUTRAL, now);
                }
            }
            case NEUTRAL, CONFLICT -> {
            }
        }
    }

    private static Impact impact(MindRelationEvent.Type type) {
        return switch (type) {
            case INTRUSION -> new Impact(1.5D, 4.0D, 1.0D, 0.0D);
            case UNIT_ATTACK -> new Impact(6.0D, 0.0D, 3.0D, 0.0D);
            case UNIT_KILL -> new Impact(10.0D, 0.0D, 5.0D, 0.0D);
            case MIND_GIRL_ATTACK -> new Impact(18.0D, 0.0D, 10.0D, 0.0D);
            case CORE_ATTACK -> new Impact(22.0D, 10.0D, 12.0D, 0.0D);
            case CORE_DESTROYED -> new Impact(40.0D, 20.0D, 25.0D, 0.0D);
            case PLAYER_SIDED -> new Impact(5.0D, 0.0D, 2.0D, 15.0D);
            case BREAK_TRUCE -> new Impact(30.0D, 0.0D, 20.0D, 0.0D);
            case DECLARE_WAR -> new Impact(25.0D, 0.0D, 15.0D, 0.0D);
            case MUTUAL_CEASEFIRE -> new Impact(0.0D, 0.0D, 0.0D, 0.0D);
        };
    }

    private static void escalate(MindRelationRecord relation, MindConflictTuning tuning, long now) {
        double tension = relation.tension();
        MindRelationState state = relation.state();
        if (tension >= tuning.warThreshold()) {
            enterConflict(relation, tuning, now);
        } else if (tension >= tuning.hostileThreshold()
                && (state == MindRelationState.NEUTRAL || state == MindRelationState.UNEASY)) {
            changeState(relation, MindRelationState.HOSTILE, now);
        } else if (tension >= tuning.uneasyThreshold() && state == MindRelationState.NEUTRAL) {
            changeState(relation, MindRelationState.UNEASY, now);
        }
    }

    private static void enterConflict(MindRelationRecord relation, MindConflictTuning tuning, long now) {
        relation.setTension(Math.max(relation.tension(), tuning.warThreshold()));
        if (relation.state() != MindRelationState.CONFLICT) {
            changeState(relation, MindRelationState.CONFLICT, now);
            relation.setWarQualifiedUntil(now + WAR_QUALIFICATION_TICKS);
        }
    }

    private static MindRelationState stateForTension(double tension, MindConflictTuning tuning) {
        if (tension >= tuning.hostileThreshold()) return MindRelationState.HOSTILE;
        if (tension >= tuning.uneasyThreshold()) return MindRelationState.UNEASY;
        return MindRelationState.NEUTRAL;
    }

    private static void changeState(MindRelationRecord relation, MindRelationState next, long now) {
        if (relation.state() == next) return;
        relation.setState(next);
        relation.setLastStateChangeTick(now);
    }

    /** Tension, pressure and jealousy fall by amount; attitudes heal toward 0 at a quarter of it. */
    private static void decay(MindRelationRecord relation, double amount) {
        if (amount <= 0.0D) return;
        UUID first = relation.firstMindId();
        UUID second = relation.secondMindId();
        relation.setTension(relation.tension() - amount);
        relation.setTerritorialPressure(relation.territorialPressure() - amount);
        relation.setJealousyToward(first, second, relation.jealousyToward(first, second) - amount);
        relation.setJealousyToward(second, first, relation.jealousyToward(second, first) - amount);
        relation.setAttitudeToward(first, second, towardZero(relation.attitudeToward(first, second), amount / 4.0D));
        relation.setAttitudeToward(second, first, towardZero(relation.attitudeToward(second, first), amount / 4.0D));
    }

    private static double towardZero(double value, double step) {
        return value > 0.0D ? Math.max(0.0D, value - step) : Math.min(0.0D, value + step);
    }

    /** Adds the event to the history unless the same side did the same within the merge window. */
    private static void remember(MindRelationRecord relation, MindRelationEvent event) {
        String reason = event.type().name();
        boolean repeated = relation.majorEvents().stream().anyMatch(previous -> reason.equals(previous.reason())
                && Objects.equals(previous.sourceMindId(), event.sourceMindId())
                && Objects.equals(previous.targetMindId(), event.targetMindId())
                && event.gameTime() - previous.gameTime() < HISTORY_MERGE_TICKS);
        if (repeated) return;
        relation.addMajorEvent(new MajorRelationEvent(reason, event.sourceMindId(), event.targetMindId(),
                event.playerId(), event.gameTime()));
    }
}
