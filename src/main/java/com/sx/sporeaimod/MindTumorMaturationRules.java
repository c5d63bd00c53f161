package com.sx.sporeaimod;

import java.util.UUID;

/** When an affiliated HiveTumor may mature into a Proto, and whom it may absorb. */
public final class MindTumorMaturationRules {
    /** The native tumor advances its growth once every this many ticks. */
    static final int GROWTH_CADENCE_TICKS = 20;

    private MindTumorMaturationRules() {}

    /**
     * A mind whose body is kept elsewhere (cocoon or Mind Girl meta state) or whose body stage is
     * past CORE_ONLY must not get a new Proto from a tumor.
     */
    public static boolean blocksMaturationForSavedBody(UUID mindId, boolean savedBody, MindBodyStage stage) {
        return mindId != null && (savedBody || stage != null && stage != MindBodyStage.CORE_ONLY);
    }

    /** A live mind entity of the same mind that is not itself a tumor blocks the maturation. */
    public static boolean blocksMaturation(UUID tumorMindId, UUID candidateMindId, boolean candidateAlive,
                                           boolean candidateIsHiveTumor) {
        return tumorMindId != null && candidateAlive && !candidateIsHiveTumor
                && tumorMindId.equals(candidateMindId);
    }

    /** An affiliated tumor absorbs only cores of exactly its own mind. */
    public static boolean mayAbsorb(UUID tumorMindId, UUID coreMindId) {
        return coreMindId != null && coreMindId.equals(tumorMindId);
    }

    /**
     * Ticks until the growth reaches the configured timer, assuming one growth point per 20-tick
     * cycle of tickCount: with growth 8 of 10 at tickCount 45, (10 - 8) * 20 - 5 = 35. A grown
     * tumor gives 0; a timer of 0 or less, or negative input, gives -1 (unreadable).
     */
    public static long remainingTicks(int growth, int configuredTimer, int tickCount) {
        if (configuredTimer <= 0 || growth < 0 || tickCount < 0) return -1L;
        if (growth >= configuredTimer) return 0L;
        long ticks = (long) (configuredTimer - growth) * GROWTH_CADENCE_TICKS - tickCount % GROWTH_CADENCE_TICKS;
        return Math.max(0L, ticks);
    }
}
