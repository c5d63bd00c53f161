/*
 * Converts territory nodes, war fronts and pending node transfers between their record types and
 * CompoundTag form, and applies the ordering, capping and identity cleanup used around saving.
 * Writers put each field under a fixed key, and readers return Optional so that a malformed tag is
 * dropped rather than half-loaded. The bulk readers fold the records that survive into
 * insertion-ordered maps keyed by ID. The sorting helpers give each list a stable order before it
 * is written. removeStateFor and migrateMindId edit the caller's node and front maps in place when
 * a mind is retired or re-identified.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

/**
 * Pure NBT boundary rules for mind-war theater snapshots.
 *
 * <p>The durable schema carries no loaded-entity handles; physical anchors are stored only
 * as UUIDs.</p>
 */
public final class WarTheaterPersistenceRules {
    /**
     * Allowed namespace characters for canonicalDimension; unlike PATH it has no slash, so "a/b:c"
     * is rejected while "a:b/c" passes.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");
    /**
     * Upper bound for enforcePendingTransferCap: a list of exactly 256 is left untouched, and one
     * of 257 or more is trimmed back to 256.
     */
    public static final int MAX_PENDING_NODE_TRANSFERS = 256;

    private WarTheaterPersistenceRules() {
    }

    /**
     * The owner, anchor and contester identities are written only when non-null, so a missing key
     * means null on read; nodeFromTag relies on this to tell an absent identity from a malformed
     * one.
     */
    public static CompoundTag nodeToTag(TerritoryNodeRecord node) {
        Objects.requireNonNull(node, "node");
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("NodeId", node.nodeId());
        if (node.ownerMindId() != null) {
            tag.m_128362_("OwnerMind", node.ownerMindId());
        }
        tag.m_128359_("Kind", node.kind().name());
        tag.m_128359_("Dimension", node.dimension());
        tag.m_128356_("Position", node.packedPosition());
        tag.m_128405_("ControlRadius", node.controlRadius());
        tag.m_128379_("Active", node.active());
        if (node.physicalAnchorId() != null) {
            tag.m_128362_("PhysicalAnchor", node.physicalAnchorId());
        }
        tag.m_128405_("GarrisonCapacity", node.garrisonCapacity());
        tag.m_128405_("AbstractReserve", node.abstractReserve());
        tag.m_128347_("CaptureProgress", node.captureProgress());
        if (node.contestingMindId() != null) {
            tag.m_128362_("ContestingMind", node.contestingMindId());
        }
        tag.m_128356_("CreatedTick", node.createdTick());
        tag.m_128356_("LastAuthoritativeUpdateTick", node.lastAuthoritativeUpdateTick());
        return tag;
    }

    /**
     * NodeId is the only key required up front. An optional UUID key that exists but does not pass
     * the UUID check rejects the whole node instead of reading as null, so a damaged owner is not
     * mistaken for an unowned node.
     */
    public static Optional<TerritoryNodeRecord> nodeFromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("NodeId")) {
            return Optional.empty();
        }
        if (hasInvalidOptionalUuid(tag, "OwnerMind")
                || hasInvalidOptionalUuid(tag, "PhysicalAnchor")
                || hasInvalidOptionalUuid(tag, "ContestingMind")) {
            return Optional.empty();
        }
        // Dimension text is normalised, e.g. "overworld" becomes "minecraft:overworld"; a
        // dimension that cannot be parsed drops the node.
        Optional<String> dimension = canonicalDimension(tag.m_128461_("Dimension"));
        if (dimension.isEmpty()) {
            return Optional.empty();
        }
        // Unlike the front enums, a blank or unknown kind is not defaulted: the node is discarded.
        TerritoryNodeKind kind;
        try {
            kind = TerritoryNodeKind.valueOf(tag.m_128461_("Kind"));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        // The record constructor's own validation surfaces as IllegalArgumentException and becomes
        // an empty result rather than a load failure.
        try {
            return Optional.of(new TerritoryNodeRecord(
                    tag.m_128342_("NodeId"),
                    optionalUuid(tag, "OwnerMind"),
                    kind,
                    dimension.get(),
                    tag.m_128454_("Position"),
                    tag.m_128451_("ControlRadius"),
                    tag.m_128471_("Active"),
                    optionalUuid(tag, "PhysicalAnchor"),
                    tag.m_128451_("GarrisonCapacity"),
                    tag.m_128451_("AbstractReserve"),
                    tag.m_128459_("CaptureProgress"),
                    optionalUuid(tag, "ContestingMind"),
                    tag.m_128454_("CreatedTick"),
                    tag.m_128454_("LastAuthoritativeUpdateTick")));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static CompoundTag frontToTag(WarFrontRecord front) {
        Objects.requireNonNull(front, "front");
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("FrontId", front.frontId());
        tag.m_128362_("FirstMind", front.firstMindId());
        tag.m_128362_("SecondMind", front.secondMindId());
        tag.m_128362_("FirstNode", front.firstNodeId());
        tag.m_128362_("SecondNode", front.secondNodeId());
        tag.m_128359_("Status", front.status().name());
        tag.m_128347_("Control", front.control());
        tag.m_128405_("FirstCommittedStrength", front.firstCommittedStrength());
        tag.m_128405_("FirstReserve", front.firstReserve());
        tag.m_128359_("FirstObjective", front.firstObjective().name());
        tag.m_128405_("SecondCommittedStrength", front.secondCommittedStrength());
        tag.m_128405_("SecondReserve", front.secondReserve());
        tag.m_128359_("SecondObjective", front.secondObjective().name());
        tag.m_128356_("LastLoadedBattleTick", front.lastLoadedBattleTick());
        tag.m_128356_("LastBackgroundSimulationTick", front.lastBackgroundSimulationTick());
        return tag;
    }

    /**
     * All five identity UUIDs must be present, or the front is dropped.
     */
    public static Optional<WarFrontRecord> frontFromTag(CompoundTag tag) {
        if (tag == null
                || !hasRequiredUuids(tag, "FrontId", "FirstMind", "SecondMind", "FirstNode", "SecondNode")) {
            return Optional.empty();
        }
        // Status and objectives are lenient: a blank or unknown name falls back to SCOUTING or
        // NONE. A front therefore survives an unknown enum name, while a node with an unknown kind
        // does not.
        WarFrontStatus status = enumOrDefault(
                WarFrontStatus.class,
                tag.m_128461_("Status"),
                WarFrontStatus.SCOUTING);
        WarFrontRecord.Objective firstObjective = enumOrDefault(
                WarFrontRecord.Objective.class,
                tag.m_128461_("FirstObjective"),
                WarFrontRecord.Objective.NONE);
        WarFrontRecord.Objective secondObjective = enumOrDefault(
                WarFrontRecord.Objective.class,
                tag.m_128461_("SecondObjective"),
                WarFrontRecord.Objective.NONE);
        try {
            return Optional.of(new WarFrontRecord(
                    tag.m_128342_("FrontId"),
                    tag.m_128342_("FirstMind"),
                    tag.m_128342_("SecondMind"),
                    tag.m_128342_("FirstNode"),
                    tag.m_128342_("SecondNode"),
                    status,
                    tag.m_128459_("Control"),
                    tag.m_128451_("FirstCommittedStrength"),
                    tag.m_128451_("FirstReserve"),
                    firstObjective,
                    tag.m_128451_("SecondCommittedStrength"),
                    tag.m_128451_("SecondReserve"),
                    secondObjective,
                    tag.m_128454_("LastLoadedBattleTick"),
                    tag.m_128454_("LastBackgroundSimulationTick")));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Load only strictly valid records; callers can count them against the original tag list
     * to report how many entries were omitted. A later valid record with a duplicate ID
     * replaces the earlier one.
     */
    public static Map<UUID, TerritoryNodeRecord> nodesFromTags(Collection<CompoundTag> tags) {
        // LinkedHashMap keeps load order; when a duplicate ID replaces an earlier record, the
        // entry keeps the earlier position but takes the later value.
        Map<UUID, TerritoryNodeRecord> result = new LinkedHashMap<>();
        // A null collection gives an empty map that the caller can still fill.
        if (tags == null) {
            return result;
        }
        for (CompoundTag tag : tags) {
            nodeFromTag(tag).ifPresent(node -> result.put(node.nodeId(), node));
        }
        return result;
    }

    public static Map<UUID, WarFrontRecord> frontsFromTags(Collection<CompoundTag> tags) {
        Map<UUID, WarFrontRecord> result = new LinkedHashMap<>();
        if (tags == null) {
            return result;
        }
        for (CompoundTag tag : tags) {
            frontFromTag(tag).ifPresent(front -> result.put(front.frontId(), front));
        }
        return result;
    }

    /**
     * Returns a deterministic UUID-ordered node list for the save boundary. Identical
     * aggregate state then produces identical ListTags regardless of HashMap insertion order.
     */
    public static List<TerritoryNodeRecord> sortNodesForSave(Collection<TerritoryNodeRecord> nodes) {
        // Null elements are filtered out, and the returned list cannot be modified.
        if (nodes == null || nodes.isEmpty()) {
            return List.of();
        }
        // Ordering compares the UUIDs' text form, not UUID.compareTo, which compares signed
        // halves. An ID starting with "8" sorts after one starting with "0" here, but before it
        // under compareTo.
        return nodes.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(node -> node.nodeId().toString()))
                .toList();
    }

    /** Deterministic UUID-ordered front list for the save boundary. */
    public static List<WarFrontRecord> sortFrontsForSave(Collection<WarFrontRecord> fronts) {
        if (fronts == null || fronts.isEmpty()) {
            return List.of();
        }
        return fronts.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(front -> front.frontId().toString()))
                .toList();
    }

    /** Serializes one pending node transfer. All fields are mandatory after round-trip. */
    public static CompoundTag transferToTag(WarNodeTransferRecord record) {
        // A null record yields an empty tag, which transferFromTag rejects because NodeId is
        // absent.
        CompoundTag tag = new CompoundTag();
        if (record == null) {
            return tag;
        }
        tag.m_128362_("NodeId", record.nodeId());
        tag.m_128362_("WinnerMind", record.winnerMindId());
        tag.m_128362_("LoserMind", record.loserMindId());
        tag.m_128356_("RequestedTick", record.requestedTick());
        return tag;
    }

    /** Loads a pending transfer only when every identity is present and the record accepts it. */
    public static Optional<WarNodeTransferRecord> transferFromTag(CompoundTag tag) {
        // All three identities are required. RequestedTick is not checked for presence and is read
        // as whatever the tag yields for that key.
        if (tag == null
                || !tag.m_128403_("NodeId")
                || !tag.m_128403_("WinnerMind")
                || !tag.m_128403_("LoserMind")) {
            return Optional.empty();
        }
        try {
            return Optional.of(new WarNodeTransferRecord(
                    tag.m_128342_("NodeId"),
                    tag.m_128342_("WinnerMind"),
                    tag.m_128342_("LoserMind"),
                    tag.m_128454_("RequestedTick")));
        } catch (IllegalArgumentException | NullPointerException contradiction) {
            // A rejection of either kind from the record constructor drops the transfer instead of
            // failing the load.
            return Optional.empty();
        }
    }

    /** Deterministic node-ID order for the pending transfer ListTag. */
    public static List<WarNodeTransferRecord> sortPendingTransfersForSave(
            Collection<WarNodeTransferRecord> transfers) {
        if (transfers == null || transfers.isEmpty()) {
            return List.of();
        }
        List<WarNodeTransferRecord> sorted = new java.util.ArrayList<>(transfers);
        // This comparator uses UUID's natural order, not the text order used for nodes and fronts.
        sorted.sort(Comparator.comparing(WarNodeTransferRecord::nodeId));
        // The result is copied, so callers get an unmodifiable list that is independent of the
        // input.
        return List.copyOf(sorted);
    }

    /**
     * Trims the pending buffer to the cap before write, keeping the newest requests.
     */
    public static void enforcePendingTransferCap(List<WarNodeTransferRecord> transfers) {
        // The caller's list is edited in place, so it must be mutable whenever it is over the cap.
        if (transfers == null || transfers.size() <= MAX_PENDING_NODE_TRANSFERS) {
            return;
        }
        List<WarNodeTransferRecord> newestFirst = new java.util.ArrayList<>(transfers);
        // Newest tick comes first, and ties are broken by node ID so the cut is reproducible. With
        // 300 entries at ticks 1..300, ticks 300 down to 45 are kept (256 entries). The trimmed
        // list stays newest-first instead of keeping its former order.
        newestFirst.sort(Comparator.comparingLong(WarNodeTransferRecord::requestedTick).reversed()
                .thenComparing(WarNodeTransferRecord::nodeId));
        transfers.clear();
        transfers.addAll(newestFirst.subList(0, MAX_PENDING_NODE_TRANSFERS));
    }

    /**
     * Deletes every territory/front identity touching a retired mind. Fronts that reference a
     * removed node are removed as well.
     */
    public static boolean removeStateFor(
            Map<UUID, TerritoryNodeRecord> nodes, Map<UUID, WarFrontRecord> fronts, UUID mindId) {
        // A null mind removes nothing and reports no change.
        if (mindId == null) {
            return false;
        }
        // Nodes are removed first so their IDs can drive the front pass: a front that uses a
        // deleted node is deleted even when neither of its sides is the retired mind.
        Set<UUID> removedNodeIds = new java.util.HashSet<>();
        boolean changed = nodes.entrySet().removeIf(entry -> {
            TerritoryNodeRecord node = entry.getValue();
            // A node goes if the mind owns it or is contesting it.
            boolean remove = node != null && (mindId.equals(node.ownerMindId())
                    || mindId.equals(node.contestingMindId()));
            if (remove) {
                removedNodeIds.add(node.nodeId());
            }
            return remove;
        });
        boolean removedFront = fronts.entrySet().removeIf(entry -> {
            WarFrontRecord front = entry.getValue();
            return front != null && (mindId.equals(front.firstMindId())
                    || mindId.equals(front.secondMindId())
                    || removedNodeIds.contains(front.firstNodeId())
                    || removedNodeIds.contains(front.secondNodeId()));
        });
        // True when either map lost at least one entry.
        return changed || removedFront;
    }

    /** Re-points one old identity in every stored role. A front that would face itself is dropped. */
    public static boolean migrateMindId(
            Map<UUID, TerritoryNodeRecord> nodes, Map<UUID, WarFrontRecord> fronts,
            UUID source, UUID target) {
        // Null or identical IDs are a no-op that reports no change.
        if (source == null || target == null || source.equals(target)) {
            return false;
        }
        boolean changed = false;
        // The loop runs over a snapshot because its body puts into the live map. Records are
        // rebuilt, not mutated, with only the owner and contester swapped.
        for (Map.Entry<UUID, TerritoryNodeRecord> entry : List.copyOf(nodes.entrySet())) {
            TerritoryNodeRecord node = entry.getValue();
            if (node == null) {
                continue;
            }
            UUID owner = source.equals(node.ownerMindId()) ? target : node.ownerMindId();
            UUID contester = source.equals(node.contestingMindId()) ? target : node.contestingMindId();
            // A node that names the source in neither role is left as it is.
            if (Objects.equals(owner, node.ownerMindId())
                    && Objects.equals(contester, node.contestingMindId())) {
                continue;
            }
            nodes.put(node.nodeId(), new TerritoryNodeRecord(
                    node.nodeId(), owner, node.kind(), node.dimension(), node.packedPosition(),
                    node.controlRadius(), node.active(), node.physicalAnchorId(),
                    node.garrisonCapacity(), node.abstractReserve(), node.captureProgress(),
                    contester, node.createdTick(), node.lastAuthoritativeUpdateTick()));
            changed = true;
        }
        for (Map.Entry<UUID, WarFrontRecord> entry : List.copyOf(fronts.entrySet())) {
            WarFrontRecord front = entry.getValue();
            if (front == null) {
                continue;
            }
            UUID first = source.equals(front.firstMindId()) ? target : front.firstMindId();
            UUID second = source.equals(front.secondMindId()) ? target : front.secondMindId();
            // Example: migrating A to B on a front between A and B would give B against B, so that
            // front is removed instead of rewritten.
            if (first.equals(second)) {
                fronts.remove(front.frontId());
                changed = true;
                continue;
            }
            // A front that names the source on neither side stays unchanged.
            if (first.equals(front.firstMindId()) && second.equals(front.secondMindId())) {
                continue;
            }
            fronts.put(front.frontId(), new WarFrontRecord(
                    front.frontId(), first, second, front.firstNodeId(), front.secondNodeId(),
                    front.status(), front.control(), front.firstCommittedStrength(),
                    front.firstReserve(), front.firstObjective(), front.secondCommittedStrength(),
                    front.secondReserve(), front.secondObjective(), front.lastLoadedBattleTick(),
                    front.lastBackgroundSimulationTick()));
            changed = true;
        }
        return changed;
    }

    /**
     * Returns "namespace:path" or empty. The input is trimmed, and a bare path gets the minecraft
     * namespace: " the_end " gives "minecraft:the_end". The inputs "a:b:c", ":x", "x:" and
     * uppercase text such as "Minecraft:End" are rejected.
     */
    static Optional<String> canonicalDimension(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String value = raw.trim();
        int separator = value.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : value.substring(0, separator);
        String path = separator < 0 ? value : value.substring(separator + 1);
        // The second-colon search starts after the first colon; with no colon (separator -1) it
        // scans from index 0 and finds nothing.
        if (namespace.isEmpty() || path.isEmpty()
                || value.indexOf(':', separator + 1) >= 0
                || !NAMESPACE.matcher(namespace).matches()
                || !PATH.matcher(path).matches()) {
            return Optional.empty();
        }
        return Optional.of(namespace + ":" + path);
    }

    /**
     * An absent key gives null, the form a missing identity takes in the records.
     */
    private static UUID optionalUuid(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }

    /**
     * True when the key exists but fails the UUID check; this lets nodeFromTag reject a node
     * instead of nulling the identity.
     */
    private static boolean hasInvalidOptionalUuid(CompoundTag tag, String key) {
        return tag.m_128441_(key) && !tag.m_128403_(key);
    }

    private static boolean hasRequiredUuids(CompoundTag tag, String... keys) {
        for (String key : keys) {
            if (!tag.m_128403_(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matching is exact and case-sensitive, as Enum.valueOf is, so "scouting" falls back to the
     * default.
     */
    private static <E extends Enum<E>> E enumOrDefault(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
