/*
 * Holds the side-effect-free rules for sending a unit home: a validated return marker, the choice
 * of home node, whether a return still runs, timing out a returning detachment, a one-time release
 * of strength, and NBT round-tripping. The runtime builds a marker, passes it through releaseOnce
 * before storing it with toTag, reads it back with fromTag, and checks continues each time it
 * drives the unit. The methods are static and share no mutable state; an update is returned as a
 * new record instead of changing the one passed in.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** Pure recovery ownership, native homing, security, release, and NBT rules. */
public final class WarRepatriationRules {
    /**
     * Upper bound in ticks on a marker's window (expiresAt minus issuedAt) and on how long a
     * detachment may stay RETURNING before finishReturn makes it ABSTRACT; begin issues markers
     * whose window is exactly this long.
     */
    public static final long MAX_RETURN_TICKS = 12_000L;

    private WarRepatriationRules() {
    }

    /**
     * Per-unit record of one return: the entity, the Mind that owns it, the recovering Mind it is
     * in conflict with, an optional detachment and origin pair, the chosen destination, the
     * dimension, the tick window, and whether its strength has already been released.
     */
    public record ReturnMarker(UUID entityId, UUID ownerMindId, UUID recoveringMindId,
            UUID detachmentId, UUID originNodeId, UUID destinationNodeId,
            String dimension, long issuedAt, long expiresAt, boolean released) {
        /**
         * Every rejection throws, and fromTag relies on that to turn bad tags into an empty
         * result. The three ids must be non-null and the two Minds must differ, and the dimension
         * is replaced by its canonical form. The window must start at tick 0 or later, be
         * non-empty and last at most MAX_RETURN_TICKS, so issuedAt 100 passes with expiresAt
         * 12_100 but throws with 12_101.
         */
        public ReturnMarker {
            Objects.requireNonNull(entityId);
            Objects.requireNonNull(ownerMindId);
            Objects.requireNonNull(recoveringMindId);
            if (ownerMindId.equals(recoveringMindId)) {
                throw new IllegalArgumentException("same Mind");
            }
            dimension = WarTheaterPersistenceRules.canonicalDimension(dimension)
                    .orElseThrow(() -> new IllegalArgumentException("dimension"));
            if (issuedAt < 0 || expiresAt <= issuedAt
                    || expiresAt - issuedAt > MAX_RETURN_TICKS) {
                throw new IllegalArgumentException("return interval");
            }
            // A detachment id and an origin node are either both present or both absent.
            if ((detachmentId == null) != (originNodeId == null)) {
                throw new IllegalArgumentException("detachment origin");
            }
        }

        /**
         * Copy with released set to true that runs through the same validation; calling it on an
         * already released marker yields an equal marker.
         */
        ReturnMarker releasedMarker() {
            return new ReturnMarker(entityId, ownerMindId, recoveringMindId, detachmentId,
                    originNodeId, destinationNodeId, dimension, issuedAt, expiresAt,
                    true);
        }
    }

    /**
     * Chooses among the owner's active nodes in the dimension, in strict precedence: the origin
     * node when an origin is given, else the live core if it is an owned CORE node, else the
     * nearest supplied non-core node. A null owner, dimension or node list gives null.
     */
    public static TerritoryNodeRecord destination(UUID owner, String dimension,
            long position, UUID origin, UUID liveCore,
            List<TerritoryNodeRecord> nodes, Set<UUID> supplied) {
        if (owner == null || dimension == null || nodes == null) {
            return null;
        }
        List<TerritoryNodeRecord> owned = nodes.stream()
                .filter(java.util.Objects::nonNull)
                .filter(node -> node.active() && owner.equals(node.ownerMindId())
                        && dimension.equals(node.dimension()))
                .toList();
        // An origin that is missing or inactive yields null instead of falling through, so
        // detachment units home only to their own origin.
        if (origin != null) {
            return owned.stream().filter(node -> origin.equals(node.nodeId()))
                    .findFirst().orElse(null);
        }
        if (liveCore != null) {
            TerritoryNodeRecord core = owned.stream()
                    .filter(node -> liveCore.equals(node.nodeId())
                            && node.kind() == TerritoryNodeKind.CORE)
                    .findFirst().orElse(null);
            if (core != null) {
                return core;
            }
        }
        // Only non-core nodes listed in supplied qualify; a null set qualifies none, so the method
        // then returns null.
        Set<UUID> suppliedIds = supplied == null ? Set.of() : supplied;
        BlockPos from = BlockPos.m_122022_(position);
        // Equal distances are settled by node id, so the choice is deterministic; two supplied
        // nodes both at squared distance 25 resolve to the smaller UUID.
        return owned.stream()
                .filter(node -> node.kind() != TerritoryNodeKind.CORE
                        && suppliedIds.contains(node.nodeId()))
                .min(Comparator.comparingDouble((TerritoryNodeRecord node) ->
                                distanceSquared(from, BlockPos.m_122022_(node.packedPosition())))
                        .thenComparing(TerritoryNodeRecord::nodeId))
                .orElse(null);
    }

    /**
     * Each difference is widened to long and the squares are summed in double, so coordinates near
     * the int limits cannot overflow; callers only compare the results.
     */
    private static double distanceSquared(BlockPos from, BlockPos to) {
        long dx = (long) to.m_123341_() - from.m_123341_();
        long dy = (long) to.m_123342_() - from.m_123342_();
        long dz = (long) to.m_123343_() - from.m_123343_();
        return (double) dx * dx + (double) dy * dy + (double) dz * dz;
    }

    /**
     * True only while the marker matches this entity, owner and dimension, now lies in the
     * half-open window [issuedAt, expiresAt), the Minds are still in conflict and the unit is not
     * home. With issuedAt 1000 and expiresAt 13000, tick 13000 already ends the return; a null
     * marker gives false.
     */
    public static boolean continues(ReturnMarker marker, UUID entityId, UUID owner,
            String dimension, long now, boolean conflict, boolean atHome) {
        return marker != null
                && marker.entityId().equals(entityId)
                && marker.ownerMindId().equals(owner)
                && marker.dimension().equals(dimension)
                && now >= marker.issuedAt() && now < marker.expiresAt()
                && conflict && !atHome;
    }

    /**
     * Once at least MAX_RETURN_TICKS have passed since the last materialized tick, a RETURNING
     * detachment gets order HOLD and state ABSTRACT at now: with lastMaterializedTick 500, tick
     * 12_499 changes nothing and 12_500 converts it. Any other case returns the same instance, so
     * the runtime's equals check skips the write.
     */
    public static WarDetachmentRecord finishReturn(WarDetachmentRecord record,
            long now) {
        if (record == null || record.state() != WarDetachmentState.RETURNING
                || now < record.lastMaterializedTick()) {
            return record;
        }
        if (now - record.lastMaterializedTick() < MAX_RETURN_TICKS) {
            return record;
        }
        return WarDetachmentMovementRules.withState(record.withOrder(WarDetachmentOrder.HOLD, null), WarDetachmentState.ABSTRACT, now);
    }

    /**
     * Release exactly one marker and at most one stored detachment strength. An
     * already released marker leaves the records unchanged.
     */
    public static Release releaseOnce(ReturnMarker marker, WarDetachmentRecord detachment) {
        // With no front, only the detachment's strength can change.
        return releaseOnce(marker, detachment, null);
    }

    /**
     * Release one marker together with one unit of its detachment and, when the
     * front matches, one unit of the owner's committed strength or reserve on
     * that front.
     */
    public static Release releaseOnce(ReturnMarker marker, WarDetachmentRecord detachment,
            WarFrontRecord front) {
        Objects.requireNonNull(marker);
        // An already released marker returns the given records as they are, so persisting the same
        // marker again never subtracts strength twice.
        if (marker.released()) {
            return new Release(marker, detachment, front);
        }
        WarDetachmentRecord remaining = detachment;
        WarFrontRecord remainingFront = front;
        // Strength is taken only when the detachment's id, source Mind and origin node all match
        // the marker.
        if (detachment != null && detachment.detachmentId().equals(marker.detachmentId())
                && detachment.sourceMindId().equals(marker.ownerMindId())
                && detachment.originNodeId().equals(marker.originNodeId())) {
            // Rebuilds the record with strength one lower, floored at zero; every other field is
            // copied.
            remaining = new WarDetachmentRecord(detachment.detachmentId(),
                    detachment.sourceMindId(), detachment.campaignId(),
                    detachment.frontId(), detachment.roleMix(),
                    detachment.originNodeId(), detachment.targetNodeId(),
                    detachment.order(),
                    Math.max(0, detachment.strength() - 1),
                    detachment.maxStrength(), detachment.state(),
                    detachment.lastMaterializedTick(),
                    detachment.createdAtTick());

            // Only adjust the front when the marker's owner is a member of this
            // detachment's campaign.
            if (remaining.strength() < detachment.strength() && front != null
                    && front.frontId().equals(detachment.frontId())
                    && (marker.ownerMindId().equals(front.firstMindId())
                            || marker.ownerMindId().equals(front.secondMindId()))
                    && detachment.campaignId().equals(WarStrategyFactRules.campaignIdFor(
                            front.firstMindId(), front.secondMindId()))) {
                // The condition above requires the owner to be one of the two Minds, so first is
                // false exactly when the owner is the second Mind.
                boolean first = marker.ownerMindId().equals(front.firstMindId());
                int committed = first ? front.firstCommittedStrength()
                        : front.secondCommittedStrength();
                int reserve = first ? front.firstReserve() : front.secondReserve();
                // Committed strength is spent before reserve, and reserve never goes below zero:
                // committed 2 becomes 1 with reserve unchanged, while committed 0 with reserve 3
                // leaves reserve 2.
                if (committed > 0) {
                    committed--;
                } else {
                    reserve = Math.max(0, reserve - 1);
                }
                // Only the owner's committed and reserve values change; the other Mind's pair and
                // all other fields are copied.
                remainingFront = new WarFrontRecord(front.frontId(),
                        front.firstMindId(), front.secondMindId(),
                        front.firstNodeId(), front.secondNodeId(), front.status(),
                        front.control(),
                        first ? committed : front.firstCommittedStrength(),
                        first ? reserve : front.firstReserve(),
                        front.firstObjective(),
                        first ? front.secondCommittedStrength() : committed,
                        first ? front.secondReserve() : reserve,
                        front.secondObjective(), front.lastLoadedBattleTick(),
                        front.lastBackgroundSimulationTick());
            }
        }
        // The returned marker is released even when no detachment or front matched, so any later
        // call takes the early return.
        return new Release(marker.releasedMarker(), remaining, remainingFront);
    }

    /** Result of an idempotent recovery release. */
    public record Release(ReturnMarker marker, WarDetachmentRecord detachment,
            WarFrontRecord front) {}

    /**
     * Required ids, dimension, window and flag are always written, while the three optional ids
     * are written only when non-null, matching fromTag, which reads an absent key as null.
     */
    public static CompoundTag toTag(ReturnMarker marker) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("EntityId", marker.entityId());
        tag.m_128362_("OwnerMind", marker.ownerMindId());
        tag.m_128362_("RecoveringMind", marker.recoveringMindId());
        if (marker.detachmentId() != null) {
            tag.m_128362_("DetachmentId", marker.detachmentId());
        }
        if (marker.originNodeId() != null) {
            tag.m_128362_("OriginNode", marker.originNodeId());
        }
        if (marker.destinationNodeId() != null) {
            tag.m_128362_("DestinationNode", marker.destinationNodeId());
        }
        tag.m_128359_("Dimension", marker.dimension());
        tag.m_128356_("IssuedAt", marker.issuedAt());
        tag.m_128356_("ExpiresAt", marker.expiresAt());
        tag.m_128379_("Released", marker.released());
        return tag;
    }

    /**
     * Yields empty for a null tag, a missing required UUID, an optional key holding something
     * other than a UUID, or any value the marker constructor rejects.
     */
    public static Optional<ReturnMarker> fromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("EntityId") || !tag.m_128403_("OwnerMind")
                || !tag.m_128403_("RecoveringMind")) {
            return Optional.empty();
        }
        // A key that exists but holds the wrong type counts as corruption, not as an absent id.
        for (String optional : List.of("DetachmentId", "OriginNode", "DestinationNode")) {
            if (tag.m_128441_(optional) && !tag.m_128403_(optional)) {
                return Optional.empty();
            }
        }
        // Constructor rejections and null-pointer failures become an empty result instead of
        // propagating to the caller.
        try {
            return Optional.of(new ReturnMarker(tag.m_128342_("EntityId"),
                    tag.m_128342_("OwnerMind"), tag.m_128342_("RecoveringMind"),
                    optionalUuid(tag, "DetachmentId"), optionalUuid(tag, "OriginNode"),
                    optionalUuid(tag, "DestinationNode"), tag.m_128461_("Dimension"),
                    tag.m_128454_("IssuedAt"), tag.m_128454_("ExpiresAt"),
                    tag.m_128471_("Released")));
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Null unless the key holds a UUID, which mirrors toTag omitting absent ids.
     */
    private static UUID optionalUuid(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }
}
