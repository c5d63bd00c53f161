package com.sx.sporeaimod.ai;

import java.util.Set;

/**
 * Turns a route decision into a request plan: which optional prompt sections fit the prompt
 * budget and how many tokens the answer may use. Dialogue never carries world context or unit
 * knowledge; only an ACTION request carries the unit catalogue.
 */
public final class TokenRoutingIntegrationRules {
    /** Input tokens the optional sections may use together, after the player's message. */
    private static final int PROMPT_BUDGET_TOKENS = 6000;

    private TokenRoutingIntegrationRules() {
    }

    /**
     * The resolved plan of one request. The include flags say which optional sections go into the
     * prompt; maxOutputTokens is at least 1.
     */
    public record RequestPlan(AIRequestRoute route, Set<AIActionCapability> capabilities, boolean includeHistory,
                              boolean includeWorldContext, boolean includeUnitKnowledge, int maxOutputTokens) {
        public RequestPlan {
            capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
        }
    }

    /**
     * historyTokens, worldContextTokens and unitKnowledgeTokens are the estimated sizes of the
     * optional sections the caller could add (0 when it has none). They are admitted in that order
     * while the budget lasts. maxTokens is the configured output cap; the route's own need is
     * smaller for short answers.
     */
    public static RequestPlan composeResolved(PromptRouter.RouteInput input, PromptRouteDecision decision,
                                              int historyTokens, int worldContextTokens, int unitKnowledgeTokens,
                                              int maxTokens) {
        PromptRouteDecision resolved = decision == null ? PromptRouteDecision.dialogue() : decision;
        Set<AIActionCapability> capabilities = resolved.capabilities();
        int budget = PROMPT_BUDGET_TOKENS - estimateTokens(input == null ? "" : input.message());

        boolean history = historyTokens > 0 && historyTokens <= budget;
        if (history) budget -= historyTokens;
        boolean context = worldContextTokens > 0 && capabilities.contains(AIActionCapability.HIVE_ACTION)
                && worldContextTokens <= budget;
        if (context) budget -= worldContextTokens;
        boolean knowledge = unitKnowledgeTokens > 0 && resolved.route() == AIRequestRoute.ACTION
                && (capabilities.contains(AIActionCapability.HIVE_ACTION)
                || capabilities.contains(AIActionCapability.WISH_CALAMITY))
                && unitKnowledgeTokens <= budget;

        int output = Math.min(Math.max(1, maxTokens), routeOutputTokens(resolved.route()));
        return new RequestPlan(resolved.route(), capabilities, history, context, knowledge, output);
    }

    /** A rough token count: about two characters of mixed Chinese and English per token. */
    public static int estimateTokens(String text) {
        return text == null || text.isEmpty() ? 0 : (text.length() + 1) / 2;
    }

    private static int routeOutputTokens(AIRequestRoute route) {
        return switch (route) {
            case ACTION -> 512;
            case DIALOGUE, META, EVENT -> 384;
            case CULTIVATION -> 160;
            case WAR_STRATEGY -> 400;
        };
    }
}
