package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Rules of the war_reversal achievement. A side that trails the other by REVERSAL_DEFICIT unit
 * kills is armed; if it later leads, it has turned the war around.
 */
public final class MindWarAchievementRules {
    static final int REVERSAL_DEFICIT = 3;

    private MindWarAchievementRules() {}

    /** The trailing mind and the tick it was armed at. */
    public record ReversalState(UUID armedMindId, long armedTick) {}

    /** nextState is always stored; reversedMindId is the mind that earned war_reversal, or null. */
    public record ReversalEvaluation(ReversalState nextState, UUID reversedMindId) {}

    /**
     * An armed mind that now has more kills than the other side has reversed the war: it is
     * returned and the state is disarmed. Otherwise a side trailing by at least 3 kills is armed;
     * a mind already armed keeps its original tick. For example, 1 to 5 arms the first mind, and
     * 6 to 5 later reports it.
     */
    public static ReversalEvaluation evaluateReversal(UUID firstMindId, int firstKills, UUID secondMindId,
                                                      int secondKills, ReversalState current, long now) {
        UUID armed = current == null ? null : current.armedMindId();
        if (armed != null && armed.equals(firstMindId) && firstKills > secondKills) {
            return new ReversalEvaluation(null, firstMindId);
        }
        if (armed != null && armed.equals(secondMindId) && secondKills > firstKills) {
            return new ReversalEvaluation(null, secondMindId);
        }
        UUID trailing = secondKills - firstKills >= REVERSAL_DEFICIT ? firstMindId
                : firstKills - secondKills >= REVERSAL_DEFICIT ? secondMindId : null;
        if (trailing == null || trailing.equals(armed)) return new ReversalEvaluation(current, null);
        return new ReversalEvaluation(new ReversalState(trailing, now), null);
    }
}
