package com.sx.sporeaimod.ai;

import java.util.Set;

/**
 * How one message is routed: its request kind and the capabilities granted with it. The
 * capability set is never null.
 */
public record PromptRouteDecision(AIRequestRoute route, Set<AIActionCapability> capabilities) {
    private static final PromptRouteDecision DIALOGUE = new PromptRouteDecision(AIRequestRoute.DIALOGUE, Set.of());

    public PromptRouteDecision {
        route = route == null ? AIRequestRoute.DIALOGUE : route;
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
    }

    /** Plain dialogue with no action capability. */
    public static PromptRouteDecision dialogue() {
        return DIALOGUE;
    }
}
