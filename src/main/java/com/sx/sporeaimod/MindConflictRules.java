package com.sx.sporeaimod;

import java.util.UUID;

/** Pure rules shared by the relation store, the territory scans and unit targeting. */
public final class MindConflictRules {
    private MindConflictRules() {
    }

    /**
     * Order-independent key of a mind pair: the smaller UUID string, "|", the larger one. A null
     * or self pair gives "".
     */
    public static String pairKey(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second)) return "";
        String a = first.toString();
        String b = second.toString();
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    /** A conflict ends once timeoutTicks have passed since the last hostile act; 0 or less never. */
    public static boolean shouldExpire(long lastHostileTick, long now, long timeoutTicks) {
        return timeoutTicks > 0L && now - lastHostileTick >= timeoutTicks;
    }

    /**
     * Units may attack the other mind's units in CONFLICT, and in HOSTILE only as legal border
     * defense. Never the own mind or an unknown one.
     */
    public static boolean canAttack(UUID attackerMind, UUID targetMind, MindRelationState relation, boolean legalDefense) {
        if (attackerMind == null || targetMind == null || attackerMind.equals(targetMind)) return false;
        return relation == MindRelationState.CONFLICT
                || relation == MindRelationState.HOSTILE && legalDefense;
    }
}
