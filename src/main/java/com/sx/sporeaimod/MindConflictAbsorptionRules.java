/*
 * Decides whether a spore unit's kill of a unit of another mind in CONFLICT earns a reward, and
 * works out that reward against a per-mind cap that resets each window. eligible is a pure check.
 * claim marks the victim's tag so a later claim on it returns 0, and keeps the window start and
 * the amount used in the ledger tag.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindConflictAbsorptionRules {
    private static final String CONSUMED = "spore_ai_conflict_absorbed"; private static final String START = "ConflictAbsorptionStart", USED = "ConflictAbsorptionUsed";
    private MindConflictAbsorptionRules() {}
    public static boolean eligible(UUID killer, UUID victim, MindRelationState relation, boolean killerUnit, boolean victimUnit, boolean knownKiller, boolean archivedKiller, boolean dead, boolean canceled) {
        return !canceled && killerUnit && victimUnit && knownKiller && !archivedKiller && !dead && killer != null && victim != null && !killer.equals(victim) && relation == MindRelationState.CONFLICT;
    }
    public static int claim(CompoundTag victim, CompoundTag ledger, boolean eligible, long now, int reward, int cap, int windowSeconds, int balanceBeforeAward) {
        if (!eligible || victim == null || ledger == null || reward <= 0 || cap <= 0 || windowSeconds <= 0 || victim.m_128471_(CONSUMED)) return 0;
        long safeNow = Math.max(0, now); long start = Math.max(0, ledger.m_128454_(START)); long used = Math.max(0, ledger.m_128451_(USED)); long windowLength = windowSeconds * 20L;
        // A missing start, or a full window since start, resets the count. With windowSeconds 30
        // the window is 600, so start 1000 resets at now 1600. A now below start never resets.
        if (!ledger.m_128441_(START) || (safeNow >= start && safeNow - start >= windowLength)) { start = safeNow; used = 0L; }
        long reportedAllowance = Math.max(0, cap - used); long int31Headroom = Math.max(0, 2_147_483_647L - balanceBeforeAward);
        // Example: reward 5, cap 12 and used 10 grant 2. The victim is marked consumed even when 0
        // is granted, and the grant never takes balanceBeforeAward past Integer.MAX_VALUE.
        int granted = (int) Math.min(reward, Math.min(reportedAllowance, int31Headroom)); victim.m_128379_(CONSUMED, true);
        ledger.m_128356_(START, start); ledger.m_128405_(USED, (int) Math.min(Integer.MAX_VALUE, used + granted));
        return granted;
    }
}
