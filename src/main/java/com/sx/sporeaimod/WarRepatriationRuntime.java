/*
 * Applies the repatriation rules to live server state. When a core dies, Minds in conflict with
 * the recovering Mind that have autonomous units nearby are made to retreat, and each such unit
 * gets a return marker in its persistent data. Marking passes the marker through releaseOnce,
 * stores the released marker and strips the detachment and front tags; resume then paths the unit
 * toward its home and clears the marker once the return ends. On level join the marker is
 * revalidated or rebuilt, and every 20 ticks returning detachments are timed out and marked loaded
 * units are driven, with all of these sharing the server's MultiMindWorldData and each entity's
 * marker tag.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server lifecycle owner for native recovery of autonomous units. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarRepatriationRuntime {

    /**
     * Persistent-data key of the serialized marker; its presence is how the periodic tick finds
     * units to drive.
     */
    private static final String RETURN_KEY = "spore_ai_repatriation";
    /**
     * A squared distance of 16, that is within 4 blocks of the home position, counts as home and
     * ends the return.
     */
    private static final double HOME_DISTANCE_SQUARED = 16.0;

    private WarRepatriationRuntime() {
    }

    /**
     * When a core is destroyed, every Mind in conflict with the recovering Mind
     * that has units inside the safety radius retreats, and each of those units
     * starts returning home.
     */
    public static void onCoreDestroyed(ServerLevel level, LivingEntity core,
            UUID recoveringMind) {
        if (level == null || core == null || recoveringMind == null) {
            return;
        }
        // A configured radius of zero or less disables recovery here entirely.
        int radius = Math.max(0, HiveConfig.WAR_RECOVERY_SAFE_RADIUS.get());
        if (radius == 0) {
            return;
        }
        MultiMindWorldData state = MultiMindWorldData.get(
                level.m_7654_().m_129783_());
        // Candidates are live autonomous units found in a box around the core sized by the radius.
        List<Mob> nearby = level.m_6443_(Mob.class, core.m_20191_().m_82400_(radius),
                WarRepatriationRuntime::isAutonomousUnit);
        // Rivals are collected first, so each Mind retreats once however many of its units are
        // near, and retreats happen before any unit is marked.
        Set<UUID> rivals = new HashSet<>();
        for (Mob unit : nearby) {
            UUID owner = MindAffiliationManager.getAffiliatedMindId(unit);
            if (conflict(state, owner, recoveringMind)) {
                rivals.add(owner);
            }
        }
        for (UUID rival : rivals) {
            WarDetachmentRuntime.retreatMindFromRecovery(level.m_7654_(), state,
                    rival, recoveringMind);
        }
        // Only units of Minds found in conflict are marked; begin still rechecks conflict itself.
        for (Mob unit : nearby) {
            UUID owner = MindAffiliationManager.getAffiliatedMindId(unit);
            if (rivals.contains(owner)) {
                begin(unit, state, recoveringMind);
            }
        }
    }

    /** Reinstalls or recreates a return marker for a unit joining a server level. */
    public static boolean preserveOnJoin(Mob unit, MultiMindWorldData state) {
        if (unit == null || state == null || !(unit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // A stored marker that still matches is persisted again and resumed; since a stored marker
        // has already been released, releaseOnce takes no further strength.
        WarRepatriationRules.ReturnMarker marker = marker(unit);
        if (marker != null && trusted(unit, state, marker)) {
            transferAndPersist(unit, state, marker);
            resume(unit, state, level.m_46467_());
            return true;
        }
        // A marker that failed the checks is dropped before any rebuild, so it cannot survive
        // alongside a new one.
        if (unit.getPersistentData().m_128441_(RETURN_KEY)) {
            unit.getPersistentData().m_128473_(RETURN_KEY);
        }

        // The detachment tag can still identify a withdrawal whose marker was
        // lost; recreate that marker.
        WarDetachmentRecord detachment = detachment(state, taggedDetachment(unit));
        // Rebuilding is only done for a live detachment that is RETURNING under a RETREAT order
        // and whose source is the unit's current Mind.
        if (detachment == null || detachment.isDestroyed()
                || detachment.state() != WarDetachmentState.RETURNING
                || detachment.order() != WarDetachmentOrder.RETREAT
                || !detachment.sourceMindId().equals(
                        MindAffiliationManager.getAffiliatedMindId(unit))) {
            return false;
        }
        WarCampaignRecord campaign = state.getWarCampaignById(detachment.campaignId());
        if (campaign == null) {
            return false;
        }
        // The recovering Mind is taken to be the campaign's other member.
        UUID recovering = detachment.sourceMindId().equals(campaign.firstMindId())
                ? campaign.secondMindId() : campaign.firstMindId();
        begin(unit, state, recovering);
        // Success is reported only when begin got as far as removing the detachment tag; begin can
        // return early, for example when the Minds are no longer in conflict, and then leaves the
        // tag.
        return !unit.getPersistentData().m_128403_("spore_ai_war_detachment");
    }

    /**
     * High priority lets the marker be restored or rebuilt before normal-priority handlers of the
     * same join event see the unit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob unit)) {
            return;
        }
        preserveOnJoin(unit, MultiMindWorldData.get(level.m_7654_().m_129783_()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase when the server's counter is a multiple of 20, so
        // returns advance in 20-tick steps.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129921_() % 20 != 0) {
            return;
        }
        tick(server, server.m_129783_().m_46467_());
    }

    /**
     * One now value is used for the whole pass, so detachment timeouts and marker windows agree.
     */
    public static void tick(MinecraftServer server, long now) {
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        // Only records that finishReturn actually replaced are written back, relying on it
        // returning the same record when nothing changes.
        for (WarDetachmentRecord record : state.getWarDetachments()) {
            WarDetachmentRecord finished = WarRepatriationRules.finishReturn(record, now);
            if (!record.equals(finished)) {
                state.putWarDetachment(finished);
            }
        }

        // Drive every loaded unit that carries a return marker.
        for (ServerLevel level : server.m_129785_()) {
            // Marked units that are not loaded are not advanced here; preserveOnJoin revalidates
            // them when they join a level again.
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob unit
                        && unit.getPersistentData().m_128441_(RETURN_KEY)) {
                    resume(unit, state, now);
                }
            }
        }
    }

    /**
     * A still-valid marker keeps its original window, so calling begin again does not push back
     * the deadline. Otherwise a new marker runs from now to now + MAX_RETURN_TICKS, aimed at the
     * detachment's origin or, without a detachment, at a core or supplied node.
     */
    public static void begin(Mob unit, MultiMindWorldData state, UUID recoveringMind) {
        if (unit == null || !unit.m_6084_() || !(unit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID owner = MindAffiliationManager.getAffiliatedMindId(unit);
        if (!conflict(state, owner, recoveringMind)) {
            return;
        }
        WarRepatriationRules.ReturnMarker existing = marker(unit);
        // atHome is passed as false, so an existing marker is reused even when the unit already
        // stands at home; resume then ends it.
        if (existing != null && trusted(unit, state, existing)
                && WarRepatriationRules.continues(existing, unit.m_20148_(), owner,
                        level.m_46472_().m_135782_().toString(), level.m_46467_(),
                        conflict(state, existing.ownerMindId(), existing.recoveringMindId()),
                        false)) {
            transferAndPersist(unit, state, existing);
            resume(unit, state, level.m_46467_());
            return;
        }
        WarDetachmentRecord detachment = detachment(state, taggedDetachment(unit));
        // A unit carrying another Mind's detachment tag is not eligible.
        if (detachment != null && !owner.equals(detachment.sourceMindId())) {
            return;
        }
        // With a detachment only its origin can be the destination, and a missing origin node
        // leaves the destination null.
        UUID origin = detachment == null ? null : detachment.originNodeId();
        String dimension = level.m_46472_().m_135782_().toString();
        TerritoryNodeRecord destination = destination(unit, state, owner, origin);
        long now = level.m_46467_();
        // The constructor's same-Mind check cannot fail here, because conflict returned false for
        // equal ids.
        WarRepatriationRules.ReturnMarker marker = new WarRepatriationRules.ReturnMarker(
                unit.m_20148_(), owner, recoveringMind,
                detachment == null ? null : detachment.detachmentId(), origin,
                destination == null ? null : destination.nodeId(), dimension,
                now, now + WarRepatriationRules.MAX_RETURN_TICKS, false);
        // A detachment not yet RETURNING is switched to RETREAT and RETURNING at now, and its
        // pending arrivals are removed in either case.
        if (detachment != null) {
            if (detachment.state() != WarDetachmentState.RETURNING) {
                state.putWarDetachment(WarDetachmentMovementRules.withState(
                        detachment.withOrder(WarDetachmentOrder.RETREAT, null),
                        WarDetachmentState.RETURNING, now));
            }
            WarDetachmentRuntime.removePendingArrivals(List.of(detachment.detachmentId()));
        }
        // Persisting goes through releaseOnce, so a fresh marker takes one unit of strength off
        // its detachment and front before being stored as released.
        transferAndPersist(unit, state, marker);
        resume(unit, state, now);
    }

    /**
     * Reads the stored marker without clearing it and ignores whether the unit is already home,
     * unlike resume.
     */
    public static boolean isReturning(Mob unit) {
        if (unit == null || !(unit.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        WarRepatriationRules.ReturnMarker marker = marker(unit);
        if (marker == null) {
            return false;
        }
        MultiMindWorldData state = MultiMindWorldData.get(
                unit.m_9236_().m_7654_().m_129783_());
        return WarRepatriationRules.continues(marker, unit.m_20148_(),
                MindAffiliationManager.getAffiliatedMindId(unit),
                unit.m_9236_().m_46472_().m_135782_().toString(),
                unit.m_9236_().m_46467_(),
                conflict(state, marker.ownerMindId(), marker.recoveringMindId()),
                false);
    }

    /**
     * Applies releaseOnce to the marker together with the detachment it names and that
     * detachment's front, and writes back only records that changed. It then stores the released
     * marker, removes the unit's detachment and front tags and clears its target.
     */
    private static void transferAndPersist(Mob unit, MultiMindWorldData state,
            WarRepatriationRules.ReturnMarker marker) {
        WarDetachmentRecord before = detachment(state, marker.detachmentId());
        WarFrontRecord front = before == null ? null : state.getWarFronts().stream()
                .filter(candidate -> candidate.frontId().equals(before.frontId()))
                .findFirst().orElse(null);
        WarRepatriationRules.Release released = WarRepatriationRules.releaseOnce(
                marker, before, front);
        if (released.detachment() != null && !released.detachment().equals(before)) {
            state.putWarDetachment(released.detachment());
        }
        if (released.front() != null && !released.front().equals(front)) {
            state.putWarFront(released.front());
        }
        unit.getPersistentData().m_128365_(RETURN_KEY,
                WarRepatriationRules.toTag(released.marker()));
        // Detach the unit from its war detachment and front.
        unit.getPersistentData().m_128473_("spore_ai_war_detachment");
        unit.getPersistentData().m_128473_("spore_ai_war_front");
        unit.m_6710_(null);
    }

    /**
     * Any failed check clears the marker and stops navigation, so a marker that no longer binds, a
     * dead unit, an expired window, an ended conflict and arrival at home all end the return the
     * same way.
     */
    private static void resume(Mob unit, MultiMindWorldData state, long now) {
        WarRepatriationRules.ReturnMarker marker = marker(unit);
        if (marker == null || !boundTo(unit, marker) || !unit.m_6084_()) {
            clear(unit);
            return;
        }
        // Home is recomputed on each call, so a unit without an origin follows whichever core or
        // supplied node is chosen at that moment.
        TerritoryNodeRecord home = destination(unit, state, marker.ownerMindId(),
                marker.originNodeId());
        boolean atHome = home != null && unit.m_20238_(Vec3.m_82512_(
                BlockPos.m_122022_(home.packedPosition()))) <= HOME_DISTANCE_SQUARED;
        if (!WarRepatriationRules.continues(marker, unit.m_20148_(), marker.ownerMindId(),
                unit.m_9236_().m_46472_().m_135782_().toString(), now,
                conflict(state, marker.ownerMindId(), marker.recoveringMindId()), atHome)) {
            clear(unit);
            return;
        }
        unit.m_6710_(null);
        // With no home the unit stays marked but halted until the window expires or a home
        // appears.
        if (home == null) {
            unit.m_21573_().m_26573_();
            return;
        }
        ServerLevel level = (ServerLevel) unit.m_9236_();
        BlockPos goal = BlockPos.m_122022_(home.packedPosition());
        // When the goal block is loaded the unit paths straight to it, offset by 0.5 in x and z.
        if (level.m_46805_(goal)) {
            unit.m_21573_().m_26519_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.1);
            return;
        }
        // The home block is not loaded: step toward it horizontally as far as loaded terrain allows.
        Vec3 direction = Vec3.m_82512_(goal).m_82546_(unit.m_20182_())
                .m_82542_(1, 0, 1).m_82541_();
        // Tries 12, 10, 8 down to 2 blocks along that direction and paths to the first loaded
        // point at the unit's own height; with loaded terrain reaching only 8 blocks ahead, the
        // 8-block step is taken, and if none is loaded navigation stops.
        for (int distance = 12; distance >= 2; distance -= 2) {
            Vec3 step = unit.m_20182_().m_82549_(direction.m_82490_(distance));
            if (level.m_46805_(BlockPos.m_274446_(step))) {
                unit.m_21573_().m_26519_(step.f_82479_, unit.m_20186_(), step.f_82481_, 1.1);
                return;
            }
        }
        unit.m_21573_().m_26573_();
    }

    /**
     * The owner's first active core in this dimension counts as live only when HiveWorldData
     * reports the owner neither in native recovery nor permanently dead; supplied nodes come from
     * WarSupplyGraph with every link allowed.
     */
    private static TerritoryNodeRecord destination(Mob unit, MultiMindWorldData state,
            UUID owner, UUID origin) {
        ServerLevel level = (ServerLevel) unit.m_9236_();
        String dimension = level.m_46472_().m_135782_().toString();
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // Only a Mind that is neither in native recovery nor permanently dead
        // homes to its live core.
        UUID liveCore = null;
        if (!hive.isNativeRecoveryActive(owner) && !hive.isPermanentlyDead(owner)) {
            for (TerritoryNodeRecord node : nodes) {
                if (node.kind() == TerritoryNodeKind.CORE && node.active()
                        && owner.equals(node.ownerMindId())
                        && dimension.equals(node.dimension())) {
                    liveCore = node.nodeId();
                    break;
                }
            }
        }
        Set<UUID> supplied = WarSupplyGraph.suppliedNodeIds(nodes, owner, dimension,
                WarTheaterConfig.snapshot().supplyLinkDistance(), (from, to) -> true);
        return WarRepatriationRules.destination(owner, dimension, unit.m_20183_().m_121878_(),
                origin, liveCore, nodes, supplied);
    }

    /**
     * A unit that has changed Mind or dimension no longer matches, so its marker is cleared on the
     * next resume.
     */
    private static boolean boundTo(Mob unit, WarRepatriationRules.ReturnMarker marker) {
        return marker.entityId().equals(unit.m_20148_())
                && marker.ownerMindId().equals(MindAffiliationManager.getAffiliatedMindId(unit))
                && marker.dimension().equals(unit.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Beyond boundTo, a detachment tag on the unit must name the marker's detachment, and an
     * unreleased marker naming a detachment is accepted only while the unit still carries that
     * tag.
     */
    private static boolean trusted(Mob unit, MultiMindWorldData state,
            WarRepatriationRules.ReturnMarker marker) {
        if (!boundTo(unit, marker)) {
            return false;
        }
        UUID taggedId = taggedDetachment(unit);
        if (taggedId != null && !taggedId.equals(marker.detachmentId())) {
            return false;
        }
        if (!marker.released() && marker.detachmentId() != null && taggedId == null) {
            return false;
        }
        // A detachment no longer present in state passes, while one that exists must share the
        // marker's owner and origin.
        WarDetachmentRecord record = detachment(state, marker.detachmentId());
        return record == null || record.sourceMindId().equals(marker.ownerMindId())
                && record.originNodeId().equals(marker.originNodeId());
    }

    /**
     * An absent or malformed tag gives null because fromTag rejects it.
     */
    private static WarRepatriationRules.ReturnMarker marker(Mob unit) {
        return WarRepatriationRules.fromTag(unit.getPersistentData().m_128469_(RETURN_KEY)).orElse(null);
    }

    private static void clear(Mob unit) {
        unit.getPersistentData().m_128473_(RETURN_KEY);
        unit.m_21573_().m_26573_();
    }

    private static UUID taggedDetachment(Mob unit) {
        return unit.getPersistentData().m_128403_("spore_ai_war_detachment")
                ? unit.getPersistentData().m_128342_("spore_ai_war_detachment") : null;
    }

    /**
     * Linear search over all detachments; a null id gives null.
     */
    private static WarDetachmentRecord detachment(MultiMindWorldData state, UUID id) {
        if (id == null) {
            return null;
        }
        return state.getWarDetachments().stream()
                .filter(record -> id.equals(record.detachmentId()))
                .findFirst().orElse(null);
    }

    /**
     * Only an explicit CONFLICT relation counts; null ids, equal ids or no relation record mean no
     * conflict.
     */
    private static boolean conflict(MultiMindWorldData state, UUID owner, UUID recoveringMind) {
        if (state == null || owner == null || recoveringMind == null
                || owner.equals(recoveringMind)) {
            return false;
        }
        MindRelationRecord relation = state.getRelation(owner, recoveringMind);
        return relation != null && relation.state() == MindRelationState.CONFLICT;
    }

    /**
     * Mind entities themselves are excluded from the spore case, so a Mind body is never marked
     * for return.
     */
    private static boolean isAutonomousUnit(Mob unit) {
        return unit.m_6084_()
                && (unit instanceof HumanoidMindEntity
                || HiveBrain.isSporeEntity(unit) && !MindIdentityManager.isMindEntity(unit));
    }
}
