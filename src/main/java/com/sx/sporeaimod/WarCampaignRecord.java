package com.sx.sporeaimod;

import java.util.UUID;

/**
 * One war campaign between two minds, kept by MultiMindWorldData under the pair's key and changed
 * in place by WarCampaignLifecycleRules on the server thread. It has identity semantics on
 * purpose: callers compare references to tell a restarted campaign for the same pair from the old
 * one, so equals is not overridden. The campaign id is never stored; it is always
 * WarStrategyFactRules.campaignIdFor(first, second). Tick fields are game times, 0 meaning unset.
 */
public final class WarCampaignRecord {
    /** Combat counted for one side: what that side's units did to the other side. */
    public record SideCounters(int unitAttacks, int unitKills, int coreAttacks, int coreDestructions) {
        public static final SideCounters EMPTY = new SideCounters(0, 0, 0, 0);

        /** Negative counts clamp to 0. */
        public SideCounters {
            unitAttacks = Math.max(0, unitAttacks);
            unitKills = Math.max(0, unitKills);
            coreAttacks = Math.max(0, coreAttacks);
            coreDestructions = Math.max(0, coreDestructions);
        }
    }

    private final UUID firstMindId;
    private final UUID secondMindId;
    private final UUID declaringMindId;
    private final long startTick;
    private WarPhase phase;
    private long phaseStartTick;
    private long lastMeaningfulCombatTick;
    private double pressure;
    private long lastPhaseChangeTick;
    private long firstUnitAttackPressureTick;
    private long secondUnitAttackPressureTick;
    private SideCounters firstSideCounters;
    private SideCounters secondSideCounters;
    private int firstExhaustion;
    private int secondExhaustion;
    private long firstTerritorialHoldSince;
    private long secondTerritorialHoldSince;
    private long lastBackgroundResolutionTick;

    /**
     * Full state, as restored by WarCampaignPersistenceRules. The pair is checked like create;
     * the values are taken as they are, except that a null phase is MOBILIZATION, null counters are
     * EMPTY, pressure is a finite value of at least 0 and exhaustion lies in 0..100.
     */
    WarCampaignRecord(UUID firstMindId, UUID secondMindId, UUID declaringMindId, long startTick, WarPhase phase,
                      long phaseStartTick, long lastMeaningfulCombatTick, double pressure, long lastPhaseChangeTick,
                      long firstUnitAttackPressureTick, long secondUnitAttackPressureTick,
                      SideCounters firstSideCounters, SideCounters secondSideCounters,
                      int firstExhaustion, int secondExhaustion,
                      long firstTerritorialHoldSince, long secondTerritorialHoldSince,
                      long lastBackgroundResolutionTick) {
        if (firstMindId == null || secondMindId == null || firstMindId.equals(secondMindId)) {
            throw new IllegalArgumentException("A war campaign needs two distinct minds");
        }
        if (declaringMindId != null && !declaringMindId.equals(firstMindId) && !declaringMindId.equals(secondMindId)) {
            throw new IllegalArgumentException("The declaring mind must be one side of the campaign");
        }
        this.firstMindId = firstMindId;
        this.secondMindId = secondMindId;
        this.declaringMindId = declaringMindId;
        this.startTick = startTick;
        this.phase = phase == null ? WarPhase.MOBILIZATION : phase;
        this.phaseStartTick = phaseStartTick;
        this.lastMeaningfulCombatTick = lastMeaningfulCombatTick;
        this.pressure = Double.isFinite(pressure) ? Math.max(0.0D, pressure) : 0.0D;
        this.lastPhaseChangeTick = lastPhaseChangeTick;
        this.firstUnitAttackPressureTick = firstUnitAttackPressureTick;
        this.secondUnitAttackPressureTick = secondUnitAttackPressureTick;
        this.firstSideCounters = firstSideCounters == null ? SideCounters.EMPTY : firstSideCounters;
        this.secondSideCounters = secondSideCounters == null ? SideCounters.EMPTY : secondSideCounters;
        this.firstExhaustion = clampExhaustion(firstExhaustion);
        this.secondExhaustion = clampExhaustion(secondExhaustion);
        this.firstTerritorialHoldSince = firstTerritorialHoldSince;
        this.secondTerritorialHoldSince = secondTerritorialHoldSince;
        this.lastBackgroundResolutionTick = lastBackgroundResolutionTick;
    }

    /**
     * A fresh campaign in MOBILIZATION that starts now, with empty counters and no pressure or
     * exhaustion. Throws IllegalArgumentException for a null or self pair and for a declaring
     * mind (nullable) outside the pair.
     */
    public static WarCampaignRecord create(UUID first, UUID second, UUID declaringMindId, long now) {
        return new WarCampaignRecord(first, second, declaringMindId, now, WarPhase.MOBILIZATION, now, 0L, 0.0D,
                now, 0L, 0L, SideCounters.EMPTY, SideCounters.EMPTY, 0, 0, 0L, 0L, 0L);
    }

    public UUID firstMindId() {
        return firstMindId;
    }

    public UUID secondMindId() {
        return secondMindId;
    }

    /** Null for a campaign that no side declared (it grew out of a conflict). */
    public UUID declaringMindId() {
        return declaringMindId;
    }

    /** Identifies this campaign instance: a restarted campaign for the pair has another one. */
    public long startTick() {
        return startTick;
    }

    public WarPhase phase() {
        return phase;
    }

    public long phaseStartTick() {
        return phaseStartTick;
    }

    public long lastPhaseChangeTick() {
        return lastPhaseChangeTick;
    }

    public long lastMeaningfulCombatTick() {
        return lastMeaningfulCombatTick;
    }

    public double pressure() {
        return pressure;
    }

    public long lastBackgroundResolutionTick() {
        return lastBackgroundResolutionTick;
    }

    /** The other side, or null for a mind that is not a side. */
    public UUID opponentOf(UUID mindId) {
        if (firstMindId.equals(mindId)) return secondMindId;
        if (secondMindId.equals(mindId)) return firstMindId;
        return null;
    }

    /** The counters of the side whose mind is mindId; EMPTY for any other id. */
    public SideCounters sideCounters(UUID mindId) {
        if (firstMindId.equals(mindId)) return firstSideCounters;
        if (secondMindId.equals(mindId)) return secondSideCounters;
        return SideCounters.EMPTY;
    }

    /** 0..100; 100 means the side is exhausted. 0 for a non-member. */
    public int exhaustion(UUID mindId) {
        if (firstMindId.equals(mindId)) return firstExhaustion;
        if (secondMindId.equals(mindId)) return secondExhaustion;
        return 0;
    }

    /** Since when the side has held territorial superiority; 0 when it does not. */
    public long territorialHoldSince(UUID mindId) {
        if (firstMindId.equals(mindId)) return firstTerritorialHoldSince;
        if (secondMindId.equals(mindId)) return secondTerritorialHoldSince;
        return 0L;
    }

    /** The last tick a unit attack of this side added pressure; 0 when none did. */
    public long unitAttackPressureTick(UUID mindId) {
        if (firstMindId.equals(mindId)) return firstUnitAttackPressureTick;
        if (secondMindId.equals(mindId)) return secondUnitAttackPressureTick;
        return 0L;
    }

    void enterPhase(WarPhase next, long now) {
        phase = next;
        phaseStartTick = now;
        lastPhaseChangeTick = now;
    }

    void setPressure(double value) {
        pressure = Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    void setLastMeaningfulCombatTick(long tick) {
        lastMeaningfulCombatTick = tick;
    }

    void setLastBackgroundResolutionTick(long tick) {
        lastBackgroundResolutionTick = tick;
    }

    /** The setters below ignore an id that is not a side. */
    void setSideCounters(UUID mindId, SideCounters counters) {
        SideCounters safe = counters == null ? SideCounters.EMPTY : counters;
        if (firstMindId.equals(mindId)) firstSideCounters = safe;
        else if (secondMindId.equals(mindId)) secondSideCounters = safe;
    }

    void setExhaustion(UUID mindId, int value) {
        if (firstMindId.equals(mindId)) firstExhaustion = clampExhaustion(value);
        else if (secondMindId.equals(mindId)) secondExhaustion = clampExhaustion(value);
    }

    void setTerritorialHoldSince(UUID mindId, long tick) {
        if (firstMindId.equals(mindId)) firstTerritorialHoldSince = tick;
        else if (secondMindId.equals(mindId)) secondTerritorialHoldSince = tick;
    }

    void setUnitAttackPressureTick(UUID mindId, long tick) {
        if (firstMindId.equals(mindId)) firstUnitAttackPressureTick = tick;
        else if (secondMindId.equals(mindId)) secondUnitAttackPressureTick = tick;
    }

    private static int clampExhaustion(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
