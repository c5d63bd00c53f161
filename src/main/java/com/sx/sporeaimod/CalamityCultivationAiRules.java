package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-mind gate for AI-approved native womb deployment: at most one request in flight per mind,
 * an approval that holds only for the exact facts it was given, and a retry pause after a denial
 * of unchanged facts. Used on the server thread only.
 */
final class CalamityCultivationAiRules {
    /** Ticks an approval stays usable after the reply arrived. */
    private static final long APPROVAL_TICKS = 1200L;
    /** Ticks before unchanged facts may be asked about again after a denial. */
    private static final long DENIAL_RETRY_TICKS = 1200L;

    private final Map<UUID, Request> inFlight = new HashMap<>();
    private final Map<UUID, Decision> approvals = new HashMap<>();
    private final Map<UUID, Decision> denials = new HashMap<>();

    /**
     * Everything an approval depends on; any change (route, personality, deaths, signal, strategy
     * ownership) makes an earlier decision stale, since records compare by value.
     */
    record Facts(UUID mindId, UUID entityId, long routeRevision, long personalityRevision, int deathCount,
            long signalPos, boolean nativeSignal, boolean strategyOwned) {
    }

    /** One started AI request; only the current in-flight instance of its mind may complete. */
    static final class Request {
        private final Facts facts;

        private Request(Facts facts) {
            this.facts = facts;
        }
    }

    private record Decision(Facts facts, long tick) {
    }

    void clear() {
        inFlight.clear();
        approvals.clear();
        denials.clear();
    }

    /** Drops all state of one mind; null is ignored. */
    void invalidate(UUID mindId) {
        if (mindId == null) {
            return;
        }
        inFlight.remove(mindId);
        approvals.remove(mindId);
        denials.remove(mindId);
    }

    /** True when an approval for exactly these facts is recorded and still fresh. */
    boolean permits(Facts facts, long now) {
        if (facts == null || facts.strategyOwned()) {
            return false;
        }
        Decision approval = approvals.get(facts.mindId());
        return approval != null && approval.facts().equals(facts) && now - approval.tick() < APPROVAL_TICKS;
    }

    /**
     * Starts a request for these facts, or returns null when none is needed or allowed: no facts,
     * strategy-owned, already permitted, a request of this mind still in flight, or a recent denial
     * of the same facts.
     */
    Request begin(Facts facts, long now) {
        if (facts == null || facts.strategyOwned() || permits(facts, now) || inFlight.containsKey(facts.mindId())) {
            return null;
        }
        Decision denial = denials.get(facts.mindId());
        if (denial != null && denial.facts().equals(facts) && now - denial.tick() < DENIAL_RETRY_TICKS) {
            return null;
        }
        Request request = new Request(facts);
        inFlight.put(facts.mindId(), request);
        return request;
    }

    /**
     * Records the reply of the in-flight request. A request that is no longer in flight (dropped
     * by invalidate or clear) is ignored. An approval counts only when the current facts still
     * equal those asked about; anything else is recorded as a denial.
     */
    void complete(Request request, Facts current, long now, boolean approved) {
        if (request == null || inFlight.get(request.facts.mindId()) != request) {
            return;
        }
        UUID mindId = request.facts.mindId();
        inFlight.remove(mindId);
        if (approved && request.facts.equals(current)) {
            approvals.put(mindId, new Decision(current, now));
            denials.remove(mindId);
        } else {
            denials.put(mindId, new Decision(request.facts, now));
        }
    }
}
