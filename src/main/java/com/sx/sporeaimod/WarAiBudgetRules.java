/*
 * Tracks, per mind UUID, how many requests and estimated tokens were admitted within a one-hour
 * window of game ticks, and stores those windows in NBT. Windows are immutable. tryAdmit rolls a
 * window over once its hour has passed, checks the request and token limits, and returns a new
 * window plus an Admission ticket. reconcile later consumes that ticket once to charge usage above
 * the estimate. merge combines two windows under one mind, and writeAll and readAll save and
 * restore them under indexed keys.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Per-mind hourly request and estimated-token budget windows.
 */
public final class WarAiBudgetRules {
    /**
     * 72,000 ticks is one hour at the game's 20 ticks per second.
     */
    public static final long HOUR_TICKS = 72_000L;
    /**
     * Caps both how many windows are written and the count trusted on read.
     */
    private static final int MAX_PERSISTED_WINDOWS = 4_096;
    private static final String PREFIX = "WarAiBudget";

    private WarAiBudgetRules() {
    }

    public enum RefusalReason {
        NONE,
        REQUEST_LIMIT,
        TOKEN_LIMIT
    }

    public record Window(UUID mindId, long windowStartTick, int admittedRequests,
                         long chargedTokens, long reconciledActualTokens) {
        /**
         * Negative inputs are clamped to zero, so every Window holds non-negative totals.
         */
        public Window {
            admittedRequests = Math.max(0, admittedRequests);
            chargedTokens = Math.max(0L, chargedTokens);
            reconciledActualTokens = Math.max(0L, reconciledActualTokens);
        }
    }

    public static final class Admission {
        private final UUID mindId;
        private final long windowStartTick;
        private final long estimatedTokens;
        /**
         * Set once by claimTerminal under the instance lock, so concurrent reconcile calls cannot
         * both apply the same admission.
         */
        private boolean terminal;

        public Admission(UUID mindId, long windowStartTick, long estimatedTokens) {
            this.mindId = mindId;
            this.windowStartTick = Math.max(0L, windowStartTick);
            this.estimatedTokens = Math.max(0L, estimatedTokens);
        }

        public UUID mindId() {
            return mindId;
        }

        public long windowStartTick() {
            return windowStartTick;
        }

        public long estimatedTokens() {
            return estimatedTokens;
        }

        private synchronized boolean claimTerminal() {
            if (terminal) {
                return false;
            }
            terminal = true;
            return true;
        }
    }

    public record Decision(Window window, Admission admission, RefusalReason refusalReason) {
        public boolean allowed() {
            return admission != null && refusalReason == RefusalReason.NONE;
        }
    }

    public static Window empty(UUID mindId, long now) {
        return new Window(mindId, Math.max(0L, now), 0, 0L, 0L);
    }

    /**
     * A window stays current while now lies in [start, start + HOUR_TICKS). Start 1,000 is kept up
     * to tick 72,999 and replaced at 73,000 by an empty window starting at 73,000; a now earlier
     * than start also resets. A current window is returned as the same instance, which merge
     * relies on.
     */
    public static Window rollover(Window current, long now) {
        long safeNow = Math.max(0L, now);
        if (current == null) {
            return null;
        }
        long start = current.windowStartTick();
        if (safeNow >= start && safeNow - start < HOUR_TICKS) {
            return current;
        }
        return empty(current.mindId(), safeNow);
    }

    public static Decision tryAdmit(Window current, UUID mindId, long now, long estimatedTokens,
                                    int maxRequests, long tokenBudget) {
        // A missing mind id is refused as REQUEST_LIMIT, and the caller's window is passed back
        // unchanged.
        if (mindId == null) {
            return new Decision(current, null, RefusalReason.REQUEST_LIMIT);
        }
        // A window belonging to a different mind is discarded rather than reused.
        Window active = current == null || !mindId.equals(current.mindId())
                ? empty(mindId, now) : rollover(current, now);
        long estimate = Math.max(0L, estimatedTokens);
        int requestLimit = Math.max(0, maxRequests);
        long tokensLimit = Math.max(0L, tokenBudget);

        // A limit of zero or less disables that check. Requests are checked first, so a mind at
        // its request cap gets REQUEST_LIMIT even when tokens are also exhausted.
        if (requestLimit > 0 && active.admittedRequests() >= requestLimit) {
            return new Decision(active, null, RefusalReason.REQUEST_LIMIT);
        }
        // With a budget of 1,000 and 900 already charged, an estimate of 150 (total 1,050) is
        // refused while 100 (total 1,000) is admitted.
        if (tokensLimit > 0L && saturatingAdd(active.chargedTokens(), estimate) > tokensLimit) {
            return new Decision(active, null, RefusalReason.TOKEN_LIMIT);
        }

        Window admitted = new Window(
                mindId,
                active.windowStartTick(),
                saturatingIncrement(active.admittedRequests()),
                saturatingAdd(active.chargedTokens(), estimate),
                active.reconciledActualTokens()
        );
        return new Decision(admitted,
                new Admission(mindId, admitted.windowStartTick(), estimate), RefusalReason.NONE);
    }

    /** Charges usage above the estimate once per admission and records the actual tokens used. */
    public static Window reconcile(Window current, Admission admission, long actualTokens) {
        // claimTerminal runs before the mind and window checks, so a reconcile against a wrong or
        // expired window still uses up the admission.
        if (current == null || admission == null || !admission.claimTerminal()) {
            return current;
        }
        if (!current.mindId().equals(admission.mindId())
                || current.windowStartTick() != admission.windowStartTick()) {
            return current;
        }
        // Only usage above the estimate is charged, and underuse is not refunded. With an estimate
        // of 500, actual 800 adds 300 to charged and 800 to actual, while actual 200 adds 0 and
        // 200.
        long actual = Math.max(0L, actualTokens);
        long extra = Math.max(0L, actual - admission.estimatedTokens());
        return new Window(
                current.mindId(),
                current.windowStartTick(),
                current.admittedRequests(),
                saturatingAdd(current.chargedTokens(), extra),
                saturatingAdd(current.reconciledActualTokens(), actual)
        );
    }

    /**
     * A side counts as live only if it exists and rollover returned that same instance. Both stale
     * gives an empty window, and one live side is copied under targetMindId. Two live sides are
     * summed and take the later start, so the merged window expires with the newer one.
     */
    public static Window merge(Window source, Window target, UUID targetMindId, long now) {
        if (targetMindId == null) {
            return null;
        }
        Window liveSource = source == null ? empty(targetMindId, now) : rollover(source, now);
        Window liveTarget = target == null ? empty(targetMindId, now) : rollover(target, now);
        boolean sourceActive = source != null && liveSource == source;
        boolean targetActive = target != null && liveTarget == target;
        if (!sourceActive && !targetActive) {
            return empty(targetMindId, now);
        }
        if (!sourceActive) {
            return new Window(targetMindId, liveTarget.windowStartTick(),
                    liveTarget.admittedRequests(), liveTarget.chargedTokens(),
                    liveTarget.reconciledActualTokens());
        }
        if (!targetActive) {
            return new Window(targetMindId, liveSource.windowStartTick(),
                    liveSource.admittedRequests(), liveSource.chargedTokens(),
                    liveSource.reconciledActualTokens());
        }
        long start = Math.max(liveSource.windowStartTick(), liveTarget.windowStartTick());
        return new Window(
                targetMindId,
                start,
                saturatingAdd(liveSource.admittedRequests(), liveTarget.admittedRequests()),
                saturatingAdd(liveSource.chargedTokens(), liveTarget.chargedTokens()),
                saturatingAdd(liveSource.reconciledActualTokens(), liveTarget.reconciledActualTokens())
        );
    }

    public static void writeAll(CompoundTag tag, Collection<Window> windows) {
        if (tag == null) {
            return;
        }
        // The old count is read before it is overwritten, so indices left over from a longer
        // earlier write can be removed afterwards.
        int previous = Math.max(0, tag.m_128451_(PREFIX + "Count"));
        // Null windows and null mind ids are dropped. Sorting by mind id keeps the index order
        // stable between saves, and past 4,096 windows the highest ids are not saved.
        List<Window> sorted = windows == null
                ? List.of()
                : windows.stream()
                .filter(window -> window != null && window.mindId() != null)
                .sorted((left, right) -> left.mindId().compareTo(right.mindId()))
                .limit(MAX_PERSISTED_WINDOWS)
                .toList();

        tag.m_128405_(PREFIX + "Count", sorted.size());
        for (int index = 0; index < sorted.size(); index++) {
            Window window = sorted.get(index);
            String key = PREFIX + index;
            tag.m_128362_(key + "Mind", window.mindId());
            tag.m_128356_(key + "WindowStart", window.windowStartTick());
            tag.m_128405_(key + "Requests", window.admittedRequests());
            tag.m_128356_(key + "ChargedTokens", window.chargedTokens());
            tag.m_128356_(key + "ActualTokens", window.reconciledActualTokens());
        }
        for (int index = sorted.size(); index < previous; index++) {
            removeEntry(tag, index);
        }
    }

    public static Map<UUID, Window> readAll(CompoundTag tag) {
        Map<UUID, Window> restored = new LinkedHashMap<>();
        if (tag == null) {
            return restored;
        }
        // The count is clamped to 0..4,096, so a damaged or huge value cannot drive the loop
        // further.
        int count = Math.min(MAX_PERSISTED_WINDOWS, Math.max(0, tag.m_128451_(PREFIX + "Count")));
        for (int index = 0; index < count; index++) {
            String key = PREFIX + index;
            // An index that fails any of its five key checks is skipped, not treated as the end,
            // so later entries still load.
            if (!tag.m_128403_(key + "Mind")
                    || !tag.m_128441_(key + "WindowStart")
                    || !tag.m_128441_(key + "Requests")
                    || !tag.m_128441_(key + "ChargedTokens")
                    || !tag.m_128441_(key + "ActualTokens")) {
                continue;
            }
            UUID mindId = tag.m_128342_(key + "Mind");
            long start = tag.m_128454_(key + "WindowStart");
            int requests = tag.m_128451_(key + "Requests");
            long charged = tag.m_128454_(key + "ChargedTokens");
            long actual = tag.m_128454_(key + "ActualTokens");
            // Negative values are rejected. A repeated mind id keeps its first entry, and the
            // LinkedHashMap keeps the stored order.
            if (mindId != null && start >= 0L && requests >= 0
                    && charged >= 0L && actual >= 0L) {
                restored.putIfAbsent(mindId,
                        new Window(mindId, start, requests, charged, actual));
            }
        }
        return restored;
    }

    private static void removeEntry(CompoundTag tag, int index) {
        String key = PREFIX + index;
        tag.m_128473_(key + "Mind");
        tag.m_128473_(key + "WindowStart");
        tag.m_128473_(key + "Requests");
        tag.m_128473_(key + "ChargedTokens");
        tag.m_128473_(key + "ActualTokens");
    }

    /**
     * Negatives count as zero, and a sum above Long.MAX_VALUE stops there instead of wrapping
     * negative.
     */
    private static long saturatingAdd(long left, long right) {
        long safeLeft = Math.max(0L, left);
        long safeRight = Math.max(0L, right);
        return safeLeft > Long.MAX_VALUE - safeRight ? Long.MAX_VALUE : safeLeft + safeRight;
    }

    private static int saturatingAdd(int left, int right) {
        int safeLeft = Math.max(0, left);
        int safeRight = Math.max(0, right);
        return safeLeft > Integer.MAX_VALUE - safeRight ? Integer.MAX_VALUE : safeLeft + safeRight;
    }

    /**
     * Stops at Integer.MAX_VALUE and treats a negative count as zero, so the result is never below
     * 1.
     */
    private static int saturatingIncrement(int value) {
        return value == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, value) + 1;
    }
}
