package com.sx.sporeaimod.ai;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/**
 * Token usage of the AI requests of one server session, newest last. It keeps at most the latest
 * 256 requests and records only while a session is open. Thread-safe: requests finish on worker
 * threads.
 */
public final class TokenUsageLedger {
    public static final TokenUsageLedger SERVER = new TokenUsageLedger();
    private static final int CAPACITY = 256;

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private boolean open;

    /**
     * One request. time is epoch milliseconds; input, output, hit (prompt-cache hit tokens) and
     * miss (prompt-cache miss tokens) are -1 when the provider did not report them; a null mindId
     * is unattributed usage.
     */
    public record Entry(long time, AIRequestRoute route, long input, long output, long hit, long miss, UUID mindId) {
    }

    /**
     * Totals over some entries. input and output add the reported counts only; cacheInput and
     * cacheHit cover the entries that reported both cache counts; completeRequests counts the
     * entries that reported all four.
     */
    public record Summary(long requests, long total, long input, long output, long cacheInput, long cacheHit,
                          long completeRequests) {
    }

    /** Opens a new session; usage of an earlier one is dropped. */
    public synchronized void startSession() {
        entries.clear();
        open = true;
    }

    /** Closes the session; nothing is recorded until the next start. */
    public synchronized void stopSession() {
        entries.clear();
        open = false;
    }

    public synchronized void record(AIRequestRoute route, long input, long output, long hit, long miss, UUID mindId) {
        if (!open || route == null) return;
        entries.addLast(new Entry(System.currentTimeMillis(), route, known(input), known(output), known(hit),
                known(miss), mindId));
        while (entries.size() > CAPACITY) entries.removeFirst();
    }

    /** The recorded entries, oldest first; never more than 256. */
    public synchronized List<Entry> snapshot() {
        return List.copyOf(entries);
    }

    public static Summary summarize(List<Entry> entries) {
        long requests = 0, input = 0, output = 0, cacheInput = 0, cacheHit = 0, complete = 0;
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry == null) continue;
                requests++;
                if (entry.input() >= 0) input += entry.input();
                if (entry.output() >= 0) output += entry.output();
                if (entry.hit() >= 0 && entry.miss() >= 0) {
                    cacheHit += entry.hit();
                    cacheInput += entry.hit() + entry.miss();
                }
                if (entry.input() >= 0 && entry.output() >= 0 && entry.hit() >= 0 && entry.miss() >= 0) complete++;
            }
        }
        return new Summary(requests, input + output, input, output, cacheInput, cacheHit, complete);
    }

    private static long known(long value) {
        return value < 0 ? -1L : value;
    }
}
