package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

/** Finds the territory node a player's war order names. */
public final class WarPlayerOrderTargetResolver {
    private static final Pattern FULL_ID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern SHORT_ID = Pattern.compile("#([0-9a-fA-F]{4})(?![0-9a-fA-F])");
    private static final Pattern COORDINATES = Pattern.compile("(-?\\d+)[\\s,，]+(-?\\d+)[\\s,，]+(-?\\d+)");

    private WarPlayerOrderTargetResolver() {
    }

    public enum Status {
        RESOLVED,
        NEEDS_CLARIFICATION,
        UNKNOWN_TARGET
    }

    /** targetId is set only when RESOLVED. */
    public record Resolution(Status status, UUID targetId) {
    }

    /** The node ids, without nulls or repeats, in input order. */
    public static List<UUID> candidateIds(List<TerritoryNodeRecord> nodes) {
        if (nodes == null) return List.of();
        List<UUID> ids = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.nodeId() != null && !ids.contains(node.nodeId())) ids.add(node.nodeId());
        }
        return List.copyOf(ids);
    }

    /**
     * Narrows the candidates by everything the query names: a full node id, a "#XXXX" short id
     * (the first four characters of the id), block coordinates "X Y Z" inside a node's control
     * radius, and a kind word (core/核心, nest/巢, outpost/前哨, resource/资源). A query naming
     * none of these, or matching nothing, is UNKNOWN_TARGET; several matches need clarification.
     */
    public static Resolution resolve(String query, List<TerritoryNodeRecord> candidates) {
        if (query == null || query.isBlank() || candidates == null) return unknown();
        String text = query.toLowerCase(Locale.ROOT);
        List<TerritoryNodeRecord> matches = new ArrayList<>();
        for (TerritoryNodeRecord node : candidates) {
            if (node != null && node.nodeId() != null) matches.add(node);
        }
        boolean named = false;
        Matcher fullId = FULL_ID.matcher(text);
        if (fullId.find()) {
            named = true;
            UUID wanted = UUID.fromString(fullId.group());
            matches.removeIf(node -> !wanted.equals(node.nodeId()));
        }
        Matcher shortId = SHORT_ID.matcher(text);
        if (shortId.find()) {
            named = true;
            String wanted = shortId.group(1);
            matches.removeIf(node -> !MindIdentityManager.shortId(node.nodeId()).equalsIgnoreCase(wanted));
        }
        Matcher coordinates = COORDINATES.matcher(text);
        if (coordinates.find()) {
            named = true;
            try {
                BlockPos point = new BlockPos(Integer.parseInt(coordinates.group(1)),
                        Integer.parseInt(coordinates.group(2)), Integer.parseInt(coordinates.group(3)));
                matches.removeIf(node -> {
                    BlockPos position = BlockPos.m_122022_(node.packedPosition());
                    long dx = position.m_123341_() - point.m_123341_();
                    long dy = position.m_123342_() - point.m_123342_();
                    long dz = position.m_123343_() - point.m_123343_();
                    long radius = Math.max(1, node.controlRadius());
                    return dx * dx + dy * dy + dz * dz > radius * radius;
                });
            } catch (NumberFormatException outOfRange) {
                matches.clear();
            }
        }
        TerritoryNodeKind kind = kindNamed(text);
        if (kind != null) {
            named = true;
            matches.removeIf(node -> node.kind() != kind);
        }
        if (!named || matches.isEmpty()) return unknown();
        if (matches.size() > 1) return new Resolution(Status.NEEDS_CLARIFICATION, null);
        return new Resolution(Status.RESOLVED, matches.get(0).nodeId());
    }

    /**
     * The core node of the enemy mind the query names: the mind is resolved among the mind
     * candidates, then its CORE node among the node candidates, preferring active ones. The
     * resolved id is always one of the node candidates and never the source's own core.
     */
    public static Resolution resolveCore(UUID sourceMindId, String query, List<TerritoryNodeRecord> nodeCandidates,
                                         List<WarTargetResolver.Candidate> mindCandidates) {
        WarTargetResolver.Result mind = WarTargetResolver.resolve(sourceMindId, query,
                mindCandidates == null ? List.of() : mindCandidates);
        if (mind.status() == WarTargetResolver.Status.AMBIGUOUS) return new Resolution(Status.NEEDS_CLARIFICATION, null);
        UUID target = mind.targetMindId();
        if (mind.status() != WarTargetResolver.Status.UNIQUE || target == null || target.equals(sourceMindId)
                || nodeCandidates == null) {
            return unknown();
        }
        List<TerritoryNodeRecord> cores = new ArrayList<>();
        for (TerritoryNodeRecord node : nodeCandidates) {
            if (node != null && node.nodeId() != null && node.kind() == TerritoryNodeKind.CORE
                    && target.equals(node.ownerMindId())) {
                cores.add(node);
            }
        }
        if (cores.stream().anyMatch(TerritoryNodeRecord::active)) cores.removeIf(node -> !node.active());
        if (cores.isEmpty()) return unknown();
        if (cores.size() > 1) return new Resolution(Status.NEEDS_CLARIFICATION, null);
        return new Resolution(Status.RESOLVED, cores.get(0).nodeId());
    }

    private static TerritoryNodeKind kindNamed(String text) {
        if (text.contains("core") || text.contains("核心")) return TerritoryNodeKind.CORE;
        if (text.contains("nest") || text.contains("巢")) return TerritoryNodeKind.NEST;
        if (text.contains("outpost") || text.contains("前哨")) return TerritoryNodeKind.OUTPOST;
        if (text.contains("resource") || text.contains("资源")) return TerritoryNodeKind.RESOURCE;
        return null;
    }

    private static Resolution unknown() {
        return new Resolution(Status.UNKNOWN_TARGET, null);
    }
}
