package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Lifecycle rules of a mind: when it is present in the world, what it may still do, and when
 * the world gives birth to a new mind. "humanForm" is meta state 4: such a mind is present while
 * its Mind Girl body is awake; any other mind is present while it has a tracked core.
 */
public final class MindLifecycleRules {
    private MindLifecycleRules() {}

    /** Which lost minds a world rebirth replaces. Stored by name. */
    public enum WorldRebirthMode {
        /** Every permanently dead mind is replaced by a new world mind, up to the mind cap. */
        REPLACE_PERMADEAD,
        /** A new world mind is born only when no living mind is left. */
        LAST_MIND_ONLY
    }

    private static boolean present(boolean humanForm, boolean dormant, boolean hasTrackedProto) {
        return humanForm ? !dormant : hasTrackedProto;
    }

    /** An existing campaign also survives while the mind rebuilds its core through native recovery. */
    public static boolean canKeepWarCampaign(boolean archived, boolean permanentlyDead, boolean humanForm,
                                             boolean dormant, boolean hasTrackedProto, boolean nativeRecoveryActive) {
        return canParticipateInWar(archived, permanentlyDead, humanForm, dormant, hasTrackedProto)
                || !archived && !permanentlyDead && nativeRecoveryActive;
    }

    public static boolean canParticipateInWar(boolean archived, boolean permanentlyDead, boolean humanForm,
                                              boolean dormant, boolean hasTrackedProto) {
        return !archived && !permanentlyDead && present(humanForm, dormant, hasTrackedProto);
    }

    /** Only the player's active mind acts, and only while it is alive, awake and present. */
    public static boolean canExecuteWorldActions(boolean isActiveMind, boolean archived, boolean permanentlyDead,
                                                 boolean hibernating, boolean humanForm, boolean dormant,
                                                 boolean hasTrackedProto) {
        return isActiveMind && !archived && !permanentlyDead && !hibernating
                && present(humanForm, dormant, hasTrackedProto);
    }

    /** A permanently dead mind has no independent AI any more. */
    public static boolean shouldSuspendIndependentAI(boolean permanentlyDead) {
        return permanentlyDead;
    }

    /**
     * Called after a mind was archived. REPLACE_PERMADEAD always schedules a rebirth;
     * LAST_MIND_ONLY only when no living mind is left. Nothing when the switch is off.
     */
    public static boolean shouldCreateWorldRebirthTicket(boolean switchEnabled, boolean hasLivingLikeMind,
                                                         WorldRebirthMode mode) {
        if (!switchEnabled) return false;
        return mode != WorldRebirthMode.LAST_MIND_ONLY || !hasLivingLikeMind;
    }

    /**
     * A due ticket spawns only below the capacity, and under LAST_MIND_ONLY only into an empty
     * world. A refused ticket is checked again later.
     */
    public static boolean shouldSpawnTicket(boolean enabled, WorldRebirthMode mode, int existingMinds, int capacity) {
        if (!enabled || existingMinds >= capacity) return false;
        return mode != WorldRebirthMode.LAST_MIND_ONLY || existingMinds == 0;
    }

    /** A reborn world mind always has a fresh id, never the archived one. */
    public static boolean isNewWorldMindId(UUID archivedMindId, UUID newMindId) {
        return newMindId != null && !newMindId.equals(archivedMindId);
    }

    /** Remnants and tumors regenerate a mind only until it is permanently dead. */
    public static boolean canLineageRegenerate(boolean permanentlyDead) {
        return !permanentlyDead;
    }
}
