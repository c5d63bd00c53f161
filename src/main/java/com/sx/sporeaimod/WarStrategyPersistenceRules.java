/*
 * Converts war-strategy plans, detachment records, observation records and player orders to and
 * from CompoundTag form, and applies the list rules used around saving: deduplication, caps,
 * canonical sort order and removal by mind or campaign. Each writer stores a fixed set of keys,
 * and the matching reader reads those same keys back. A reader returns an empty Optional when
 * required ids are missing or the data contradicts itself, so a bad tag is dropped whole rather
 * than half-loaded. The bulk loaders pass every tag through the single-tag reader and collect
 * results in a LinkedHashMap so a later tag for the same slot or id replaces an earlier one, then
 * cap and sort the result. All readers share the enumOf helper to turn stored names back into enum
 * constants.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Holds only static methods and constants; the private constructor keeps it from being
 * instantiated.
 */
public final class WarStrategyPersistenceRules {
    /**
     * Public cap values for callers; detachmentsFromTags and observationsFromTags take their caps
     * as parameters rather than reading these constants.
     */
    public static final int MAX_PERSISTED_DETACHMENTS = 256;
    public static final int MAX_PERSISTED_OBSERVATIONS_PER_SUBJECT = 12;

    /**
     * Plan keys; CAMPAIGN_ID is also reused by detachment tags, which are separate compounds, so
     * the two never collide.
     */
    private static final String CAMPAIGN_ID = "CampaignId";
    private static final String MIND_ID = "MindId";
    private static final String ACTION = "Action";
    private static final String DECIDED_AT_TICK = "DecidedAtTick";
    private static final String TARGET_COUNT = "TargetCount";
    /**
     * Targets are stored as numbered keys beside a count: a plan with two targets writes
     * TargetCount=2, Target0 and Target1.
     */
    private static final String TARGET_PREFIX = "Target";
    /**
     * A doctrine key is this prefix followed by an axis name, for example "DoctrineAggression".
     */
    private static final String DOCTRINE_PREFIX = "Doctrine";

    // Detachment record fields
    private static final String DETACHMENT_ID = "DetachmentId";
    /**
     * Detachment keys; TARGET_NODE is the only one that may be absent from a written tag.
     */
    private static final String SOURCE_MIND = "SourceMind";
    private static final String FRONT_ID = "FrontId";
    private static final String ORIGIN_NODE = "OriginNode";
    private static final String TARGET_NODE = "TargetNode";
    private static final String ORDER = "Order";
    private static final String STRENGTH = "Strength";
    private static final String MAX_STRENGTH = "MaxStrength";
    private static final String STATE = "State";
    private static final String LAST_MATERIALIZED_TICK = "LastMaterializedTick";
    private static final String CREATED_AT_TICK = "CreatedAtTick";
    private static final String ROLE_COUNT = "RoleCount";
    private static final String ROLE_PREFIX = "Role";

    // Observation record fields
    private static final String OBSERVATION_ID = "ObservationId";
    /**
     * Observation keys; every one of them is written on save.
     */
    private static final String OBSERVER_MIND = "ObserverMind";
    private static final String SUBJECT_MIND = "SubjectMind";
    private static final String KIND = "Kind";
    private static final String DIMENSION = "Dimension";
    private static final String POSITION = "Position";
    private static final String CONFIDENCE = "Confidence";
    private static final String LAST_SEEN_TICK = "LastSeenTick";
    private static final String FIRST_SEEN_TICK = "FirstSeenTick";

    /**
     * Index i is bound to the i-th doctrine component on both write and read, so reordering or
     * renaming entries changes which stored key each component uses, and older saved values would
     * load into the wrong component or fall back to neutral.
     */
    private static final List<String> DOCTRINE_AXES = List.of(
            "Aggression",
            "Caution",
            "Deception",
            "Territoriality",
            "CasualtyTolerance",
            "CalamityWillingness"
    );

    private WarStrategyPersistenceRules() {
    }

    /**
     * Writes ids, the action's enum name, the decision tick, the targets in list order and all six
     * doctrine axes as doubles; planFromTag reads back exactly these keys.
     */
    public static CompoundTag planToTag(WarStrategyPlan plan) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(CAMPAIGN_ID, plan.campaignId());
        tag.m_128362_(MIND_ID, plan.mindId());
        tag.m_128359_(ACTION, plan.action().name());
        tag.m_128356_(DECIDED_AT_TICK, plan.decidedAtTick());
        List<UUID> targets = plan.targetIds();
        tag.m_128405_(TARGET_COUNT, targets.size());
        for (int i = 0; i < targets.size(); i++) {
            tag.m_128362_(TARGET_PREFIX + i, targets.get(i));
        }
        WarStrategyDoctrine doctrine = plan.doctrine();
        tag.m_128347_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(0), doctrine.aggression());
        tag.m_128347_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(1), doctrine.caution());
        tag.m_128347_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(2), doctrine.deception());
        tag.m_128347_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(3), doctrine.territoriality());
        tag.m_128347_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(4), doctrine.casualtyTolerance());
        tag.m_128347_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(5), doctrine.calamityWillingness());
        return tag;
    }

    /**
     * Yields a plan only when both ids are present as UUIDs, the action name is a known constant
     * and the target count is consistent; otherwise the result is empty.
     */
    public static Optional<WarStrategyPlan> planFromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128403_(CAMPAIGN_ID) || !tag.m_128403_(MIND_ID)) {
            return Optional.empty();
        }
        WarStrategyAction action = enumOf(WarStrategyAction.class, tag.m_128461_(ACTION)).orElse(null);
        if (action == null) {
            return Optional.empty();
        }
        // A count outside 0..8 is treated as corrupt and the whole plan is rejected, not
        // truncated.
        int targetCount = tag.m_128451_(TARGET_COUNT);
        if (targetCount < 0 || targetCount > 8) {
            return Optional.empty();
        }
        // Targets are rebuilt in index order, so their order matches what planToTag wrote.
        List<UUID> targets = new ArrayList<>(targetCount);
        for (int i = 0; i < targetCount; i++) {
            String key = TARGET_PREFIX + i;
            if (!tag.m_128403_(key)) {
                return Optional.empty(); // contradictory: declared more targets than present
            }
            targets.add(tag.m_128342_(key));
        }
        // The doctrine never causes rejection here: doctrineFromTag substitutes neutral values
        // instead.
        return Optional.of(WarStrategyPlan.create(
                tag.m_128342_(CAMPAIGN_ID),
                tag.m_128342_(MIND_ID),
                action,
                tag.m_128454_(DECIDED_AT_TICK),
                doctrineFromTag(tag),
                targets.toArray(UUID[]::new)
        ));
    }

    /**
     * Reads every tag, keeps one plan per campaign+mind slot, hands the list to the store's global
     * cap with a limit of 512, then returns it in save order; a null or empty input yields an
     * immutable empty list.
     */
    public static List<WarStrategyPlan> plansFromTags(Collection<CompoundTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }
        // One plan per campaign+mind slot: the source is a map, so later duplicates win.
        Map<WarStrategyRequestKey, WarStrategyPlan> bySlot = new LinkedHashMap<>();
        // Tags that fail planFromTag are skipped silently; for three valid tags with the same slot
        // only the last stays in the map.
        for (CompoundTag tag : tags) {
            planFromTag(tag).ifPresent(plan ->
                    bySlot.put(new WarStrategyRequestKey(plan.campaignId(), plan.mindId()), plan));
        }
        List<WarStrategyPlan> plans = new ArrayList<>(bySlot.values());
        WarStrategyPlanStoreRules.enforceGlobalCap(plans, 512);
        return sortPlansForSave(plans);
    }

    /**
     * The sort helper receives a fresh ArrayList, so the caller's collection is never reordered.
     */
    public static List<WarStrategyPlan> sortPlansForSave(Collection<WarStrategyPlan> plans) {
        if (plans == null || plans.isEmpty()) {
            return List.of();
        }
        return WarStrategyPlanStoreRules.sortForSave(new ArrayList<>(plans));
    }

    /**
     * All six keys are checked before any is read, so a tag holding five of the six axes gives
     * NEUTRAL rather than a mix of stored and default values.
     */
    private static WarStrategyDoctrine doctrineFromTag(CompoundTag tag) {
        // A doctrine with any missing axis falls back to the neutral defaults rather than
        // discarding the whole plan.
        for (int i = 0; i < DOCTRINE_AXES.size(); i++) {
            if (!tag.m_128441_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(i))) {
                return WarStrategyDoctrine.NEUTRAL;
            }
        }
        return new WarStrategyDoctrine(
                tag.m_128459_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(0)),
                tag.m_128459_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(1)),
                tag.m_128459_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(2)),
                tag.m_128459_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(3)),
                tag.m_128459_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(4)),
                tag.m_128459_(DOCTRINE_PREFIX + DOCTRINE_AXES.get(5))
        );
    }

    // ---- Detachments -------------------------------------------------------------------

    public static CompoundTag detachmentToTag(WarDetachmentRecord detachment) {
        // An absent target node is how detachmentFromTag recognises "no target", so the key is
        // written only when the id is non-null; roles go out as RoleCount plus Role0..RoleN-1 enum
        // names.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(DETACHMENT_ID, detachment.detachmentId());
        tag.m_128362_(SOURCE_MIND, detachment.sourceMindId());
        tag.m_128362_(CAMPAIGN_ID, detachment.campaignId());
        tag.m_128362_(FRONT_ID, detachment.frontId());
        tag.m_128362_(ORIGIN_NODE, detachment.originNodeId());
        if (detachment.targetNodeId() != null) {
            tag.m_128362_(TARGET_NODE, detachment.targetNodeId());
        }
        tag.m_128359_(ORDER, detachment.order().name());
        tag.m_128405_(STRENGTH, detachment.strength());
        tag.m_128405_(MAX_STRENGTH, detachment.maxStrength());
        tag.m_128359_(STATE, detachment.state().name());
        tag.m_128356_(LAST_MATERIALIZED_TICK, detachment.lastMaterializedTick());
        tag.m_128356_(CREATED_AT_TICK, detachment.createdAtTick());
        List<UnitTacticalRole> roles = detachment.roleMix();
        tag.m_128405_(ROLE_COUNT, roles.size());
        for (int i = 0; i < roles.size(); i++) {
            tag.m_128359_(ROLE_PREFIX + i, roles.get(i).name());
        }
        return tag;
    }

    /**
     * Requires the five identity UUIDs (detachment, source mind, campaign, front, origin node);
     * missing any of them rejects the tag.
     */
    public static Optional<WarDetachmentRecord> detachmentFromTag(CompoundTag tag) {
        if (tag == null
                || !tag.m_128403_(DETACHMENT_ID)
                || !tag.m_128403_(SOURCE_MIND)
                || !tag.m_128403_(CAMPAIGN_ID)
                || !tag.m_128403_(FRONT_ID)
                || !tag.m_128403_(ORIGIN_NODE)) {
            return Optional.empty();
        }
        // A target node key that is present but not a UUID is contradictory: an absent node
        // means "no target".
        if (tag.m_128441_(TARGET_NODE) && !tag.m_128403_(TARGET_NODE)) {
            return Optional.empty();
        }
        // A negative count, or one larger than the number of UnitTacticalRole constants, is
        // treated as corrupt and rejects the whole detachment.
        int roleCount = tag.m_128451_(ROLE_COUNT);
        if (roleCount < 0 || roleCount > UnitTacticalRole.values().length) {
            return Optional.empty();
        }
        // Because unknown names are skipped, the rebuilt role list may be shorter than the stored
        // count.
        List<UnitTacticalRole> roles = new ArrayList<>();
        for (int i = 0; i < roleCount; i++) {
            // A role name this build does not know is dropped, not invented.
            enumOf(UnitTacticalRole.class, tag.m_128461_(ROLE_PREFIX + i)).ifPresent(roles::add);
        }
        // Unknown or blank order and state names fall back to HOLD and ABSTRACT instead of
        // rejecting the tag; strengths and ticks are passed through unchanged.
        try {
            return Optional.of(new WarDetachmentRecord(
                    tag.m_128342_(DETACHMENT_ID),
                    tag.m_128342_(SOURCE_MIND),
                    tag.m_128342_(CAMPAIGN_ID),
                    tag.m_128342_(FRONT_ID),
                    roles,
                    tag.m_128342_(ORIGIN_NODE),
                    tag.m_128403_(TARGET_NODE) ? tag.m_128342_(TARGET_NODE) : null,
                    enumOrDefault(WarDetachmentOrder.class, tag.m_128461_(ORDER), WarDetachmentOrder.HOLD),
                    tag.m_128451_(STRENGTH),
                    tag.m_128451_(MAX_STRENGTH),
                    enumOrDefault(WarDetachmentState.class, tag.m_128461_(STATE), WarDetachmentState.ABSTRACT),
                    tag.m_128454_(LAST_MATERIALIZED_TICK),
                    tag.m_128454_(CREATED_AT_TICK)
            ));
        } catch (IllegalArgumentException | NullPointerException contradiction) {
            // A tag the record constructor rejects is dropped whole rather than loaded half-right.
            return Optional.empty();
        }
    }

    /**
     * Loads valid detachments, drops duplicate ids (latest tag wins), enforces the given cap,
     * and returns an unmodifiable snapshot sorted by detachment id. Contradictory tags are
     * dropped silently.
     */
    public static List<WarDetachmentRecord> detachmentsFromTags(Collection<CompoundTag> tags, int cap) {
        // A non-positive cap returns an immutable empty list without reading any tag.
        if (tags == null || tags.isEmpty() || cap <= 0) {
            return List.of();
        }
        // A later tag with the same id replaces the earlier value while keeping its first
        // insertion slot; the final order comes from the id sort in enforceDetachmentCap instead.
        Map<UUID, WarDetachmentRecord> byId = new LinkedHashMap<>();
        for (CompoundTag tag : tags) {
            detachmentFromTag(tag).ifPresent(detachment ->
                    byId.put(detachment.detachmentId(), detachment));
        }
        List<WarDetachmentRecord> loaded = new ArrayList<>(byId.values());
        // The cap runs on this mutable ArrayList; the sort and clear inside enforceDetachmentCap
        // would fail on an unmodifiable list.
        enforceDetachmentCap(loaded, cap);
        // The copy makes the returned snapshot unmodifiable, so callers that later evict or remove
        // must copy it into a mutable list first.
        return List.copyOf(loaded);
    }

    /**
     * Evicts the oldest detachments when {@code detachments} exceeds {@code cap}, then leaves
     * the list sorted by detachment id. Returns the retained count. Retention order is newest
     * creation tick first, then detachment id.
     */
    public static int enforceDetachmentCap(List<WarDetachmentRecord> detachments, int cap) {
        // Mutates the given list in place, so it must be modifiable; a null list is treated as
        // holding nothing.
        if (detachments == null) {
            return 0;
        }
        // A non-positive cap empties the caller's list entirely.
        if (cap <= 0) {
            detachments.clear();
            return 0;
        }
        // Only the tick is reversed; ties keep the lower id. With ticks 100, 300, 300 and 50 and
        // cap 2, both 300-tick entries survive; with cap 1, only the lower-id 300-tick entry
        // survives.
        if (detachments.size() > cap) {
            // The copy is required because the original list is cleared and then refilled from
            // this sorted view.
            List<WarDetachmentRecord> newestFirst = new ArrayList<>(detachments);
            newestFirst.sort(Comparator
                    .comparingLong(WarDetachmentRecord::createdAtTick).reversed()
                    .thenComparing(WarDetachmentRecord::detachmentId));
            detachments.clear();
            detachments.addAll(newestFirst.subList(0, cap));
        }
        // This sort runs even when nothing was evicted, so the list always leaves in id order.
        detachments.sort(Comparator.comparing(WarDetachmentRecord::detachmentId));
        return detachments.size();
    }

    /** Canonical save snapshot order: detachment id ascending. */
    public static List<WarDetachmentRecord> sortDetachmentsForSave(Collection<WarDetachmentRecord> detachments) {
        // Sorts a copy and returns it unmodifiable; the input collection is left untouched.
        if (detachments == null || detachments.isEmpty()) {
            return List.of();
        }
        List<WarDetachmentRecord> sorted = new ArrayList<>(detachments);
        sorted.sort(Comparator.comparing(WarDetachmentRecord::detachmentId));
        return List.copyOf(sorted);
    }

    /**
     * Removes every detachment whose source mind is {@code mindId}. Returns how many were
     * removed.
     */
    public static int removeDetachmentsFor(List<WarDetachmentRecord> detachments, UUID mindId) {
        // Mutates the list in place; null entries are skipped rather than removed, and the count
        // is the change in size.
        if (detachments == null || mindId == null) {
            return 0;
        }
        int before = detachments.size();
        detachments.removeIf(detachment -> detachment != null
                && mindId.equals(detachment.sourceMindId()));
        return before - detachments.size();
    }

    /**
     * Removes every detachment belonging to {@code campaignId}. Returns how many were removed.
     */
    public static int removeDetachmentsForCampaign(List<WarDetachmentRecord> detachments, UUID campaignId) {
        // Same in-place removal as removeDetachmentsFor, but matching on campaign id; a null list
        // or campaign id removes nothing and returns 0.
        if (detachments == null || campaignId == null) {
            return 0;
        }
        int before = detachments.size();
        detachments.removeIf(detachment -> detachment != null
                && campaignId.equals(detachment.campaignId()));
        return before - detachments.size();
    }

    /**
     * Ids of the detachments belonging to {@code campaignId}, ascending. Returns an
     * unmodifiable snapshot.
     */
    public static List<UUID> detachmentIdsForCampaign(List<WarDetachmentRecord> detachments, UUID campaignId) {
        // Read-only: the input list is not changed, and null entries are ignored.
        if (detachments == null || detachments.isEmpty() || campaignId == null) {
            return List.of();
        }
        List<UUID> ids = new ArrayList<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && campaignId.equals(detachment.campaignId())) {
                ids.add(detachment.detachmentId());
            }
        }
        ids.sort(Comparator.naturalOrder());
        return List.copyOf(ids);
    }

    /**
     * Ids, ascending, of the detachments whose campaign involves {@code mindId} as either
     * side of one of the given campaigns. Returns an unmodifiable snapshot.
     */
    public static List<UUID> detachmentIdsForMindCampaigns(List<WarDetachmentRecord> detachments,
                                                           Collection<WarCampaignRecord> campaigns,
                                                           UUID mindId) {
        // Recomputes the id of every campaign naming the mind on either side from its two mind ids
        // with WarStrategyFactRules.campaignIdFor, then collects detachments whose campaign id is
        // in that set.
        if (detachments == null || detachments.isEmpty() || campaigns == null
                || campaigns.isEmpty() || mindId == null) {
            return List.of();
        }
        Set<UUID> affected = new HashSet<>();
        for (WarCampaignRecord campaign : campaigns) {
            if (campaign != null && (mindId.equals(campaign.firstMindId())
                    || mindId.equals(campaign.secondMindId()))) {
                affected.add(WarStrategyFactRules.campaignIdFor(
                        campaign.firstMindId(), campaign.secondMindId()));
            }
        }
        List<UUID> ids = new ArrayList<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && affected.contains(detachment.campaignId())) {
                ids.add(detachment.detachmentId());
            }
        }
        ids.sort(Comparator.naturalOrder());
        return List.copyOf(ids);
    }

    /**
     * Ids, ascending, present in {@code before} but absent from {@code after}. Returns an
     * unmodifiable snapshot.
     */
    public static List<UUID> evictedDetachmentIds(Collection<WarDetachmentRecord> before,
                                                  Collection<WarDetachmentRecord> after) {
        // A null or empty after means nothing survived, so every id in before is returned; for
        // before {A, B, C} and after {B} the result is [A, C].
        if (before == null || before.isEmpty()) {
            return List.of();
        }
        Set<UUID> surviving = new HashSet<>();
        if (after != null) {
            for (WarDetachmentRecord detachment : after) {
                if (detachment != null) {
                    surviving.add(detachment.detachmentId());
                }
            }
        }
        List<UUID> evicted = new ArrayList<>();
        for (WarDetachmentRecord detachment : before) {
            if (detachment != null && !surviving.contains(detachment.detachmentId())) {
                evicted.add(detachment.detachmentId());
            }
        }
        evicted.sort(Comparator.naturalOrder());
        return List.copyOf(evicted);
    }

    // ---- Observations ------------------------------------------------------------------

    public static CompoundTag observationToTag(WarObservationRecord observation) {
        // Every field is written unconditionally; the dimension is stored as its string and the
        // position as a single long.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(OBSERVATION_ID, observation.observationId());
        tag.m_128362_(OBSERVER_MIND, observation.observerMindId());
        tag.m_128362_(SUBJECT_MIND, observation.subjectMindId());
        tag.m_128359_(KIND, observation.kind().name());
        tag.m_128359_(DIMENSION, observation.dimension());
        tag.m_128356_(POSITION, observation.packedPosition());
        tag.m_128347_(CONFIDENCE, observation.confidence());
        tag.m_128356_(LAST_SEEN_TICK, observation.lastSeenTick());
        tag.m_128356_(FIRST_SEEN_TICK, observation.firstSeenTick());
        return tag;
    }

    /**
     * Requires the three ids, a known kind and a dimension string that
     * WarTheaterPersistenceRules.canonicalDimension accepts; the raw stored string, not the
     * canonical form, is what reaches the record.
     */
    public static Optional<WarObservationRecord> observationFromTag(CompoundTag tag) {
        if (tag == null
                || !tag.m_128403_(OBSERVATION_ID)
                || !tag.m_128403_(OBSERVER_MIND)
                || !tag.m_128403_(SUBJECT_MIND)) {
            return Optional.empty();
        }
        WarObservationKind kind = enumOf(WarObservationKind.class, tag.m_128461_(KIND)).orElse(null);
        if (kind == null) {
            return Optional.empty();
        }
        if (WarTheaterPersistenceRules.canonicalDimension(tag.m_128461_(DIMENSION)).isEmpty()) {
            return Optional.empty();
        }
        // A constructor rejection through IllegalArgumentException or NullPointerException turns
        // into an empty result rather than an exception for the caller.
        try {
            return Optional.of(new WarObservationRecord(
                    tag.m_128342_(OBSERVATION_ID),
                    tag.m_128342_(OBSERVER_MIND),
                    tag.m_128342_(SUBJECT_MIND),
                    kind,
                    tag.m_128461_(DIMENSION),
                    tag.m_128454_(POSITION),
                    tag.m_128459_(CONFIDENCE),
                    tag.m_128454_(LAST_SEEN_TICK),
                    tag.m_128454_(FIRST_SEEN_TICK)
            ));
        } catch (IllegalArgumentException | NullPointerException contradiction) {
            // A tag the record constructor rejects is dropped whole rather than loaded half-right.
            return Optional.empty();
        }
    }

    /**
     * Loads valid observations, drops duplicate ids (latest tag wins), and applies the
     * per-subject cap through {@link WarObservationRules}.
     */
    public static List<WarObservationRecord> observationsFromTags(Collection<CompoundTag> tags, int perSubjectCap) {
        // A non-positive per-subject cap returns an immutable empty list without reading any tag.
        if (tags == null || tags.isEmpty() || perSubjectCap <= 0) {
            return List.of();
        }
        Map<UUID, WarObservationRecord> byId = new LinkedHashMap<>();
        for (CompoundTag tag : tags) {
            observationFromTag(tag).ifPresent(observation ->
                    byId.put(observation.observationId(), observation));
        }
        // Deduplicated observations are put in save order first, and the subject cap is then
        // applied to that ordered list.
        return WarObservationRules.enforceSubjectCap(WarObservationRules.sortForSave(byId.values()), perSubjectCap);
    }

    /** Canonical save snapshot order for observations. */
    public static List<WarObservationRecord> sortObservationsForSave(Collection<WarObservationRecord> observations) {
        // Null or empty input yields an immutable empty list; anything else is passed straight to
        // WarObservationRules.sortForSave.
        if (observations == null || observations.isEmpty()) {
            return List.of();
        }
        return WarObservationRules.sortForSave(observations);
    }

    /**
     * Turns a stored name into a constant after trimming whitespace; matching is case-sensitive,
     * so " HOLD " finds HOLD but "hold" gives empty, as do null, blank and unknown names.
     */
    private static <E extends Enum<E>> Optional<E> enumOf(Class<E> type, String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Enum.valueOf(type, raw.trim()));
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    /**
     * Used where a bad name should degrade to a default instead of rejecting the whole tag.
     */
    private static <E extends Enum<E>> E enumOrDefault(Class<E> type, String raw, E fallback) {
        return enumOf(type, raw).orElse(fallback);
    }

    // ---- Player orders ------------------------------------------------------------------

    private static final String ORDER_CAMPAIGN_ID = "OrderCampaignId";
    /**
     * Player-order keys all carry an "Order" prefix and are written to their own tags.
     */
    private static final String ORDER_MIND_ID = "OrderMindId";
    private static final String ORDER_ISSUING_PLAYER_ID = "OrderIssuingPlayerId";
    private static final String ORDER_ACTION = "OrderAction";
    private static final String ORDER_TARGET_ID = "OrderTargetId";
    private static final String ORDER_ISSUED_AT_TICK = "OrderIssuedAtTick";

    /**
     * The issuing player and the target are optional: each key is written only when its id is
     * non-null, and orderFromTag reads an absent key back as null.
     */
    public static CompoundTag orderToTag(WarPlayerOrderRules.Order order) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(ORDER_CAMPAIGN_ID, order.campaignId());
        tag.m_128362_(ORDER_MIND_ID, order.mindId());
        if (order.issuingPlayerId() != null) {
            tag.m_128362_(ORDER_ISSUING_PLAYER_ID, order.issuingPlayerId());
        }
        tag.m_128359_(ORDER_ACTION, order.action().name());
        if (order.targetId() != null) {
            tag.m_128362_(ORDER_TARGET_ID, order.targetId());
        }
        tag.m_128356_(ORDER_ISSUED_AT_TICK, order.issuedAtTick());
        return tag;
    }

    /**
     * Requires both slot ids as UUIDs; the issuing player, target and tick are optional, while the
     * action must name a known constant.
     */
    public static Optional<WarPlayerOrderRules.Order> orderFromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128403_(ORDER_CAMPAIGN_ID) || !tag.m_128403_(ORDER_MIND_ID)) {
            return Optional.empty();
        }
        // An action name this build does not know yields no order.
        WarPlayerAction action = enumOf(WarPlayerAction.class, tag.m_128461_(ORDER_ACTION)).orElse(null);
        if (action == null) {
            return Optional.empty();
        }
        // A missing issuing-player key, or one that is not a UUID, loads as null rather than
        // rejecting the order.
        UUID issuingPlayerId = tag.m_128403_(ORDER_ISSUING_PLAYER_ID)
                ? tag.m_128342_(ORDER_ISSUING_PLAYER_ID)
                : null;
        UUID targetId = tag.m_128403_(ORDER_TARGET_ID) ? tag.m_128342_(ORDER_TARGET_ID) : null;
        return Optional.of(new WarPlayerOrderRules.Order(
                tag.m_128342_(ORDER_CAMPAIGN_ID),
                tag.m_128342_(ORDER_MIND_ID),
                issuingPlayerId,
                action,
                targetId,
                tag.m_128454_(ORDER_ISSUED_AT_TICK)));
    }

    /**
     * Loads valid orders, keeping the last tag per campaign+mind slot, sorted for save.
     */
    public static List<WarPlayerOrderRules.Order> ordersFromTags(Collection<CompoundTag> tags) {
        // Works like plansFromTags, one order per campaign+mind slot with the last tag winning,
        // but applies no cap before sorting.
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }
        Map<WarStrategyRequestKey, WarPlayerOrderRules.Order> bySlot = new LinkedHashMap<>();
        for (CompoundTag tag : tags) {
            orderFromTag(tag).ifPresent(order ->
                    bySlot.put(new WarStrategyRequestKey(order.campaignId(), order.mindId()), order));
        }
        return sortOrdersForSave(bySlot.values());
    }

    /**
     * Copies into a fresh ArrayList before WarPlayerOrderStoreRules.sortForSave, so the caller's
     * collection is not reordered.
     */
    public static List<WarPlayerOrderRules.Order> sortOrdersForSave(Collection<WarPlayerOrderRules.Order> orders) {
        if (orders == null || orders.isEmpty()) {
            return List.of();
        }
        return WarPlayerOrderStoreRules.sortForSave(new ArrayList<>(orders));
    }
}
