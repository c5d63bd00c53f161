package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Keeps one pair's war campaign in step with its relation and folds combat into it. A campaign
 * exists only while the pair is in CONFLICT, neither side is archived and both are operational;
 * otherwise it ends. Combat builds pressure, and pressure moves the campaign through the phases
 * MOBILIZATION → SKIRMISH → BATTLE → ESCALATION → CALAMITY, each held at least a minute. Pressure
 * falls again once the fighting has been quiet for a minute. Losses exhaust the side that takes
 * them (0..100). The rules change an existing campaign in place.
 */
public final class WarCampaignLifecycleRules {
    private static final long TICKS_PER_MINUTE = 1200L;
    private static final double MAX_PRESSURE = 100.0D;
    private static final double PRESSURE_DECAY_PER_MINUTE = 5.0D;
    private static final long MINIMUM_PHASE_TICKS = TICKS_PER_MINUTE;
    /** A side's unit attacks add pressure at most once in this many ticks. */
    private static final long UNIT_ATTACK_PRESSURE_INTERVAL = 200L;
    /** Background resolution runs at most once in this many ticks per campaign. */
    private static final long RESOLUTION_INTERVAL = 100L;
    /** Share of the supplied nodes of both sides that counts as territorial superiority. */
    private static final double TERRITORIAL_SUPERIORITY_SHARE = 0.75D;

    private WarCampaignLifecycleRules() {
    }

    /**
     * campaign null means the pair has no campaign. The same instance as the one passed in means
     * it was changed in place (or not at all); another instance replaces it. changed is true
     * whenever stored state differs; phaseChanged when the phase advanced or a campaign began.
     */
    public record Update(WarCampaignRecord campaign, boolean changed, boolean phaseChanged) {
    }

    /** Folds one combat event between source and target into their campaign, creating it if needed. */
    public static Update applyEvent(WarCampaignRecord existing, UUID source, UUID target,
                                    MindRelationState relationState, boolean sourceArchived, boolean targetArchived,
                                    boolean sourceOperational, boolean targetOperational,
                                    MindRelationEvent event, WarTuning tuning) {
        if (event == null || tuning == null) return new Update(existing, false, false);
        if (!eligible(relationState, sourceArchived, targetArchived, sourceOperational, targetOperational)) {
            return new Update(null, existing != null, false);
        }
        WarCampaignRecord campaign = existing;
        boolean created = false;
        if (campaign == null) {
            try {
                campaign = WarCampaignRecord.create(source, target, null, event.gameTime());
            } catch (IllegalArgumentException invalidPair) {
                return new Update(null, false, false);
            }
            created = true;
        }
        boolean folded = fold(campaign, event);
        return new Update(campaign, created || folded, created);
    }

    /** Ends, creates or advances the pair's campaign; elapsedTicks is the time since the last tick. */
    public static Update tick(WarCampaignRecord existing, UUID firstMindId, UUID secondMindId,
                              MindRelationState relationState, boolean firstArchived, boolean secondArchived,
                              boolean firstOperational, boolean secondOperational,
                              WarTuning tuning, long now, long elapsedTicks) {
        if (tuning == null) return new Update(existing, false, false);
        if (!eligible(relationState, firstArchived, secondArchived, firstOperational, secondOperational)) {
            return new Update(null, existing != null, false);
        }
        if (existing == null) {
            try {
                return new Update(WarCampaignRecord.create(firstMindId, secondMindId, null, now), true, true);
            } catch (IllegalArgumentException invalidPair) {
                return new Update(null, false, false);
            }
        }
        boolean changed = false;
        // Pressure decays only after a quiet minute, by the share of a minute that passed.
        if (elapsedTicks > 0L && now - existing.lastMeaningfulCombatTick() >= TICKS_PER_MINUTE
                && existing.pressure() > 0.0D) {
            existing.setPressure(existing.pressure() - PRESSURE_DECAY_PER_MINUTE * elapsedTicks / TICKS_PER_MINUTE);
            changed = true;
        }
        boolean phaseChanged = false;
        WarPhase next = next(existing.phase());
        if (next != null && existing.pressure() >= pressureFor(next)
                && now - existing.phaseStartTick() >= MINIMUM_PHASE_TICKS) {
            existing.enterPhase(next, now);
            changed = true;
            phaseChanged = true;
        }
        return new Update(existing, changed, phaseChanged);
    }

    /**
     * Background resolution of a campaign, run at most once per 100 ticks (a clock that went back
     * runs it at once): a side holds territorial superiority from the moment its share of both
     * sides' supplied nodes reaches 75 % in BATTLE or later, and loses it when it falls below.
     * Returns true when it ran, which always changes the stored resolution tick.
     */
    public static boolean resolveBackground(WarCampaignRecord campaign, double firstShare, double secondShare,
                                            long now) {
        if (campaign == null) return false;
        long last = campaign.lastBackgroundResolutionTick();
        if (last > 0L && now >= last && now - last < RESOLUTION_INTERVAL) return false;
        boolean fighting = campaign.phase().ordinal() >= WarPhase.BATTLE.ordinal();
        updateHold(campaign, campaign.firstMindId(), fighting && firstShare >= TERRITORIAL_SUPERIORITY_SHARE, now);
        updateHold(campaign, campaign.secondMindId(), fighting && secondShare >= TERRITORIAL_SUPERIORITY_SHARE, now);
        campaign.setLastBackgroundResolutionTick(now);
        return true;
    }

    private static void updateHold(WarCampaignRecord campaign, UUID mindId, boolean holds, long now) {
        long since = campaign.territorialHoldSince(mindId);
        if (holds && since == 0L) campaign.setTerritorialHoldSince(mindId, Math.max(1L, now));
        else if (!holds && since != 0L) campaign.setTerritorialHoldSince(mindId, 0L);
    }

    private static boolean eligible(MindRelationState relationState, boolean firstArchived, boolean secondArchived,
                                    boolean firstOperational, boolean secondOperational) {
        return relationState == MindRelationState.CONFLICT && !firstArchived && !secondArchived
                && firstOperational && secondOperational;
    }

    /**
     * Counts the act for the acting side, adds pressure and exhausts the side that suffered it.
     * Only unit attacks and kills and core attacks and destructions between the two sides count.
     */
    private static boolean fold(WarCampaignRecord campaign, MindRelationEvent event) {
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        if (source == null || target == null || !target.equals(campaign.opponentOf(source))) return false;
        long now = event.gameTime();
        WarCampaignRecord.SideCounters counters = campaign.sideCounters(source);
        double pressure;
        int exhaustion;
        switch (event.type()) {
            case UNIT_ATTACK -> {
                counters = new WarCampaignRecord.SideCounters(counters.unitAttacks() + 1, counters.unitKills(),
                        counters.coreAttacks(), counters.coreDestructions());
                long last = campaign.unitAttackPressureTick(source);
                boolean due = last == 0L || now < last || now - last >= UNIT_ATTACK_PRESSURE_INTERVAL;
                pressure = due ? 1.0D : 0.0D;
                if (due) campaign.setUnitAttackPressureTick(source, Math.max(1L, now));
                exhaustion = 0;
            }
            case UNIT_KILL -> {
                counters = new WarCampaignRecord.SideCounters(counters.unitAttacks(), counters.unitKills() + 1,
                        counters.coreAttacks(), counters.coreDestructions());
                pressure = 3.0D;
                exhaustion = 1;
            }
            case CORE_ATTACK -> {
                counters = new WarCampaignRecord.SideCounters(counters.unitAttacks(), counters.unitKills(),
                        counters.coreAttacks() + 1, counters.coreDestructions());
                pressure = 5.0D;
                exhaustion = 0;
            }
            case CORE_DESTROYED -> {
                counters = new WarCampaignRecord.SideCounters(counters.unitAttacks(), counters.unitKills(),
                        counters.coreAttacks(), counters.coreDestructions() + 1);
                pressure = 20.0D;
                exhaustion = 25;
            }
            default -> {
                return false;
            }
        }
        campaign.setSideCounters(source, counters);
        campaign.setPressure(Math.min(MAX_PRESSURE, campaign.pressure() + pressure));
        campaign.setExhaustion(target, campaign.exhaustion(target) + exhaustion);
        campaign.setLastMeaningfulCombatTick(Math.max(campaign.lastMeaningfulCombatTick(), now));
        return true;
    }

    /** Pressure a campaign needs to enter the phase. */
    private static double pressureFor(WarPhase phase) {
        return switch (phase) {
            case MOBILIZATION -> 0.0D;
            case SKIRMISH -> 5.0D;
            case BATTLE -> 20.0D;
            case ESCALATION -> 45.0D;
            case CALAMITY -> 75.0D;
        };
    }

    private static WarPhase next(WarPhase phase) {
        WarPhase[] phases = WarPhase.values();
        return phase.ordinal() + 1 < phases.length ? phases[phase.ordinal() + 1] : null;
    }
}
