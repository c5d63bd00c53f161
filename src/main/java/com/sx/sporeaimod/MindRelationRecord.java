package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Mutable relation between two minds, kept by MultiMindWorldData and changed in place on the
 * server thread. Attitude and jealousy are directional: (first, second) is the first mind's value
 * toward the second and (second, first) the reverse; any other pair reads 0 and is not written.
 * Tension, territorial pressure and jealousy lie in 0..100, attitude in -100..100. Tick fields are
 * game times; belowHostileSince and neutralCandidateSince are -1 when unset.
 */
public final class MindRelationRecord {
    /** The oldest major events are dropped beyond this many. */
    private static final int MAX_MAJOR_EVENTS = 16;

    private final UUID firstMindId;
    private final UUID secondMindId;
    private double attitudeFirstToSecond;
    private double attitudeSecondToFirst;
    private double jealousyFirstToSecond;
    private double jealousySecondToFirst;
    private double tension;
    private double territorialPressure;
    private MindRelationState state = MindRelationState.NEUTRAL;
    private long lastHostileTick;
    private long lastStateChangeTick;
    private long warQualifiedUntil;
    private long belowHostileSince = -1L;
    private long neutralCandidateSince = -1L;
    private long truceUntil;
    private final List<MajorRelationEvent> majorEvents = new ArrayList<>();

    private MindRelationRecord(UUID firstMindId, UUID secondMindId) {
        this.firstMindId = firstMindId;
        this.secondMindId = secondMindId;
    }

    /** A NEUTRAL record with zero values, keeping the argument order as first and second. */
    public static MindRelationRecord create(UUID first, UUID second) {
        return new MindRelationRecord(first, second);
    }

    public UUID firstMindId() { return firstMindId; }

    public UUID secondMindId() { return secondMindId; }

    public MindRelationState state() { return state; }

    public void setState(MindRelationState state) {
        this.state = state == null ? MindRelationState.NEUTRAL : state;
    }

    public double tension() { return tension; }

    public void setTension(double value) { tension = clamp(value, 0.0D, 100.0D); }

    public double territorialPressure() { return territorialPressure; }

    public void setTerritorialPressure(double value) { territorialPressure = clamp(value, 0.0D, 100.0D); }

    public double attitudeToward(UUID from, UUID to) {
        if (isForward(from, to)) return attitudeFirstToSecond;
        if (isForward(to, from)) return attitudeSecondToFirst;
        return 0.0D;
    }

    public void setAttitudeToward(UUID from, UUID to, double value) {
        double clamped = clamp(value, -100.0D, 100.0D);
        if (isForward(from, to)) attitudeFirstToSecond = clamped;
        else if (isForward(to, from)) attitudeSecondToFirst = clamped;
    }

    public double jealousyToward(UUID from, UUID to) {
        if (isForward(from, to)) return jealousyFirstToSecond;
        if (isForward(to, from)) return jealousySecondToFirst;
        return 0.0D;
    }

    public void setJealousyToward(UUID from, UUID to, double value) {
        double clamped = clamp(value, 0.0D, 100.0D);
        if (isForward(from, to)) jealousyFirstToSecond = clamped;
        else if (isForward(to, from)) jealousySecondToFirst = clamped;
    }

    public long lastHostileTick() { return lastHostileTick; }

    public void setLastHostileTick(long tick) { lastHostileTick = tick; }

    public long lastStateChangeTick() { return lastStateChangeTick; }

    public void setLastStateChangeTick(long tick) { lastStateChangeTick = tick; }

    public long warQualifiedUntil() { return warQualifiedUntil; }

    public void setWarQualifiedUntil(long tick) { warQualifiedUntil = tick; }

    public long belowHostileSince() { return belowHostileSince; }

    public void setBelowHostileSince(long tick) { belowHostileSince = tick; }

    public long neutralCandidateSince() { return neutralCandidateSince; }

    public void setNeutralCandidateSince(long tick) { neutralCandidateSince = tick; }

    public long truceUntil() { return truceUntil; }

    public void setTruceUntil(long tick) { truceUntil = tick; }

    /** Oldest first, read-only. */
    public List<MajorRelationEvent> majorEvents() {
        return Collections.unmodifiableList(majorEvents);
    }

    /** Appends the event and drops the oldest beyond MAX_MAJOR_EVENTS. A null is ignored. */
    public void addMajorEvent(MajorRelationEvent event) {
        if (event == null) return;
        majorEvents.add(event);
        while (majorEvents.size() > MAX_MAJOR_EVENTS) majorEvents.remove(0);
    }

    private boolean isForward(UUID from, UUID to) {
        return firstMindId.equals(from) && secondMindId.equals(to);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
