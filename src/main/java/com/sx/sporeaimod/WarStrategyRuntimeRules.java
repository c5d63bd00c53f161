package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Turns a strategy evaluation into a decision: from a player order, the AI reply or the rules. */
public final class WarStrategyRuntimeRules {
    private WarStrategyRuntimeRules() {
    }

    /** Where a decision came from; only PROVIDER decisions may start a core raid. */
    public enum Source {
        PROVIDER,
        RULES,
        PLAYER_ORDER
    }

    /** The plan may be null when nothing was decided. */
    public record Decision(WarStrategyPlan plan, Source source) {
    }

    /**
     * A standing player order is the side's mandatory objective: attacking a node or prioritizing
     * a core becomes ATTACK on it, defending DEFEND, and hold, retreat and truce seeking their own
     * actions. Null for an order that sets no strategy.
     */
    public static Decision fromOrder(WarPlayerOrderRules.Order order, WarStrategyFactRules.Facts facts,
                                     WarStrategyDoctrine doctrine, long now) {
        if (order == null || facts == null) return null;
        WarStrategyAction action = switch (order.action()) {
            case ATTACK_NODE, PRIORITIZE_CORE -> WarStrategyAction.ATTACK;
            case DEFEND_NODE -> WarStrategyAction.DEFEND;
            case HOLD -> WarStrategyAction.HOLD;
            case RETREAT -> WarStrategyAction.RETREAT;
            case SEEK_TRUCE -> WarStrategyAction.SEEK_TRUCE;
            default -> null;
        };
        if (action == null) return null;
        UUID[] targets = order.targetId() == null ? new UUID[0] : new UUID[] {order.targetId()};
        return new Decision(WarStrategyPlan.create(facts.campaignId(), facts.mindId(), action, now, doctrine, targets),
                Source.PLAYER_ORDER);
    }

    /**
     * The built-in strategy: accept an offered surrender; seek a truce when more exhausted than
     * the opponent and at 80 or more; raise a calamity in the CALAMITY phase when one is ready;
     * attack the known enemy nodes while exhaustion is below 60; else defend the own nodes, or
     * hold. Core raids are left to the raid autonomy.
     */
    public static Decision fallback(WarStrategyFactRules.Facts facts, WarStrategyDoctrine doctrine, long now) {
        if (facts == null) return null;
        WarStrategyAction action;
        List<UUID> targets = List.of();
        if (facts.surrenderOffered()) {
            action = WarStrategyAction.ACCEPT_SURRENDER;
        } else if (facts.ownExhaustion() >= 80 && facts.ownExhaustion() > facts.opponentExhaustion()) {
            action = WarStrategyAction.SEEK_TRUCE;
        } else if (facts.calamityAvailable() && facts.phase() == WarPhase.CALAMITY) {
            action = WarStrategyAction.CALAMITY;
        } else if (!facts.enemyNodeIds().isEmpty() && facts.ownExhaustion() < 60) {
            action = WarStrategyAction.ATTACK;
            targets = facts.enemyNodeIds();
        } else if (!facts.ownNodeIds().isEmpty()) {
            action = WarStrategyAction.DEFEND;
            targets = facts.ownNodeIds();
        } else {
            action = WarStrategyAction.HOLD;
        }
        return new Decision(WarStrategyPlan.create(facts.campaignId(), facts.mindId(), action, now, doctrine,
                targets.toArray(UUID[]::new)), Source.RULES);
    }

    /**
     * The provider's decision from its reply: a JSON object, bare or as the content of a chat
     * completion (choices[0].message.content), with an allowed "action", "targets" taken only from
     * the facts' nodes for ATTACK (enemy) and DEFEND (own), all of them when none fit, and a
     * "doctrine" whose missing axes are neutral. Null when the reply is unusable.
     */
    public static Decision fromReply(String reply, WarStrategyFactRules.Facts facts, long now) {
        JsonObject decision = object(reply);
        if (decision != null && decision.has("choices") && decision.get("choices").isJsonArray()) {
            try {
                decision = object(decision.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString());
            } catch (RuntimeException malformed) {
                return null;
            }
        }
        if (decision == null || facts == null) return null;
        WarStrategyAction action;
        try {
            action = WarStrategyAction.valueOf(decision.get("action").getAsString().trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException unknown) {
            return null;
        }
        if (!facts.allowedActions().contains(action)) return null;
        List<UUID> pool = action == WarStrategyAction.ATTACK ? facts.enemyNodeIds()
                : action == WarStrategyAction.DEFEND ? facts.ownNodeIds() : List.of();
        List<UUID> targets = new ArrayList<>();
        if (decision.get("targets") instanceof JsonArray named) {
            for (JsonElement element : named) {
                try {
                    UUID target = UUID.fromString(element.getAsString().trim());
                    if (pool.contains(target)) targets.add(target);
                } catch (RuntimeException notAnId) {
                    // Anything that is not one of the offered node ids is left out.
                }
            }
        }
        if (targets.isEmpty()) targets = pool;
        return new Decision(WarStrategyPlan.create(facts.campaignId(), facts.mindId(), action, now,
                doctrine(decision.get("doctrine")), targets.toArray(UUID[]::new)), Source.PROVIDER);
    }

    private static WarStrategyDoctrine doctrine(JsonElement element) {
        if (!(element instanceof JsonObject axes)) return WarStrategyDoctrine.NEUTRAL;
        return new WarStrategyDoctrine(axis(axes, "aggression"), axis(axes, "caution"), axis(axes, "deception"),
                axis(axes, "territoriality"), axis(axes, "casualtyTolerance"), axis(axes, "calamityWillingness"));
    }

    private static double axis(JsonObject axes, String name) {
        try {
            return axes.has(name) ? axes.get(name).getAsDouble() : 0.5D;
        } catch (RuntimeException notANumber) {
            return 0.5D;
        }
    }

    /** The JSON object in text: its outermost {...} span; null if none. */
    private static JsonObject object(String text) {
        if (text == null || text.isBlank()) return null;
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) return null;
        try {
            JsonElement parsed = JsonParser.parseString(text.substring(start, end + 1));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
