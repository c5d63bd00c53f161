package com.sx.sporeaimod;

/**
 * Milestones of the voluntary humanization: communication (enough conversations, spaced by an
 * interval), companionship (enough shared walking) and, when required, a crisis survived
 * together. A threshold of 0 skips its milestone. Milestone flags latch: once met they stay met
 * even if the tuning is raised later.
 */
public final class MindHumanizationRules {
    /** A larger step in a single walk report is a teleport and does not count. */
    static final double MAX_WALK_STEP_BLOCKS = 8.0D;

    private MindHumanizationRules() {}

    /**
     * lastConversationTick -1 means no conversation yet; travel is in blocks.
     */
    public record Progress(int conversations, long lastConversationTick, double travel, boolean communication,
                           boolean companionship, boolean crisis) {}

    /**
     * intervalSeconds times 20 gives ticks. nutrientCost and durationSeconds belong to the first
     * humanization ritual.
     */
    public record Tuning(int conversations, int intervalSeconds, double travelBlocks, boolean requireCrisis,
                         int nutrientCost, int durationSeconds) {}

    /**
     * Negative conversations become 0, a non-finite or negative travel becomes 0, and the flags
     * whose thresholds are met are set. Set flags are never cleared.
     */
    public static Progress normalize(Progress progress, Tuning tuning) {
        int conversations = Math.max(0, progress.conversations());
        double travel = Double.isFinite(progress.travel()) ? Math.max(0.0D, progress.travel()) : 0.0D;
        return new Progress(conversations, progress.lastConversationTick(), travel,
                progress.communication() || conversations >= tuning.conversations(),
                progress.companionship() || travel >= tuning.travelBlocks(),
                progress.crisis());
    }

    /** Evaluates the thresholds itself, so un-normalized progress is judged correctly. */
    public static boolean ready(Progress progress, Tuning tuning) {
        Progress p = normalize(progress, tuning);
        return p.communication() && p.companionship() && (p.crisis() || !tuning.requireCrisis());
    }

    /**
     * A conversation counts when it is the first one or at least intervalSeconds after the last
     * counted one: with last 1000 and 1200 seconds, from tick 25000 on. A conversation that does
     * not count leaves the progress unchanged.
     */
    public static Progress conversation(Progress progress, Tuning tuning, long nowTick) {
        long last = progress.lastConversationTick();
        if (last >= 0 && nowTick < last + tuning.intervalSeconds() * 20L) return progress;
        int conversations = Math.max(0, progress.conversations()) + 1;
        return new Progress(conversations, nowTick, progress.travel(),
                progress.communication() || conversations >= tuning.conversations(),
                progress.companionship(), progress.crisis());
    }

    /**
     * Adds a normal walking step. A non-finite, non-positive or teleport-sized distance (more
     * than 8 blocks at once) is ignored.
     */
    public static Progress walk(Progress progress, Tuning tuning, double distance) {
        if (!Double.isFinite(distance) || distance <= 0.0D || distance > MAX_WALK_STEP_BLOCKS) return progress;
        double before = Double.isFinite(progress.travel()) ? Math.max(0.0D, progress.travel()) : 0.0D;
        double travel = before + distance;
        return new Progress(progress.conversations(), progress.lastConversationTick(), travel,
                progress.communication(), progress.companionship() || travel >= tuning.travelBlocks(),
                progress.crisis());
    }

    /** A verified protective kill: the crisis milestone is met. */
    public static Progress crisis(Progress progress) {
        return new Progress(progress.conversations(), progress.lastConversationTick(), progress.travel(),
                progress.communication(), progress.companionship(), true);
    }
}
