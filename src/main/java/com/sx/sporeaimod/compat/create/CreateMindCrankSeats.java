/*
 * Lets a mind sit on a Create seat near the cranks it is turning, and falls back to working
 * standing whenever that fails. On each tick for a task, the mind's MindCrankWorkSeat session is
 * reused or replaced, seats around the operating position are scanned, the chosen seat is
 * reserved, and the mind walks to it and sits. tick reports APPROACHING while walking and READY
 * otherwise. Four static maps keyed by mind UUID (sessions, entities, reservations and approach
 * counters) are shared by tick, the cleanup and manual-follow handlers, and the entity-leave and
 * server-stop listeners. Every failure path goes through fallback.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankSeatApproachRules;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkSeat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

public final class CreateMindCrankSeats {
    /**
     * The seat search covers a 5x3x5 box: two blocks either way horizontally and one block
     * vertically around the operating position.
     */
    static final int SEARCH_HORIZONTAL = 2;
    static final int SEARCH_VERTICAL = 1;
    /**
     * Counts ticks spent out of reach of the seat; once this limit is exceeded, the seat is
     * abandoned.
     */
    static final int APPROACH_TIMEOUT = 200;
    /**
     * Squared reach of about 1.82 (1.35 squared). Within this distance of the seat's base centre
     * the mind sits down instead of walking.
     */
    private static final double SEAT_REACH_SQ = 1.35 * 1.35;

    /**
     * Holds the per-mind seat session. A session that no longer belongsTo the current task is
     * released and replaced.
     */
    private static final Map<UUID, MindCrankWorkSeat> SESSIONS = new HashMap<>();
    /**
     * Stores the last entity seen for each mind, so handlers that receive only a UUID can stop
     * navigation or dismount.
     */
    private static final Map<UUID, HumanoidMindEntity> WORKERS = new HashMap<>();
    /**
     * Maps a seat position, qualified by dimension, to the mind that claimed it.
     * releaseReservation removes every entry held by a mind.
     */
    private static final Map<SeatKey, UUID> RESERVATIONS = new HashMap<>();
    private static final Map<UUID, Integer> APPROACH_TICKS = new HashMap<>();
    private static boolean registered;

    private CreateMindCrankSeats() {
    }

    public enum Progress {
        APPROACHING, READY
    }

    /**
     * The synchronized flag check keeps the handlers and Forge listeners from being added more
     * than once. Duplicate listeners would each fire.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        MindCrankTaskService.setCleanupHandler(CreateMindCrankSeats::release);
        MindCrankTaskService.setManualFollowHandler(CreateMindCrankSeats::continueStanding);
        MinecraftForge.EVENT_BUS.addListener(CreateMindCrankSeats::onEntityLeaveLevel);
        MinecraftForge.EVENT_BUS.addListener(CreateMindCrankSeats::onServerStopped);
    }

    /**
     * Returns READY whenever the mind should simply work where it stands: on missing input, when
     * no seat is selected, once seated, or after any failed step. It returns APPROACHING only
     * while walking toward a seat.
     */
    public static Progress tick(HumanoidMindEntity mind, UUID mindId, MindCrankTaskService.Task task,
                                BlockPos operatingPos) {
        if (!(mind.m_9236_() instanceof ServerLevel level)
                || mindId == null || task == null || operatingPos == null) {
            return Progress.READY;
        }
        // The entity reference is refreshed every tick so UUID-only handlers can act on the
        // current entity.
        WORKERS.put(mindId, mind);
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        // A session from another task is released first, which dismounts the mind and clears its
        // reservation and counter. WORKERS is filled again afterwards because release removed the
        // entry.
        if (session == null || !session.belongsTo(task)) {
            release(mindId);
            session = new MindCrankWorkSeat(task);
            SESSIONS.put(mindId, session);
            WORKERS.put(mindId, mind);
        }

        // The scan already skips seats held by other minds. reserve still uses putIfAbsent, and if
        // the claim fails the session falls back to no seat.
        if (session.needsSearch()) {
            session.resolve(findCandidates(level, mind, mindId, operatingPos));
            MindCrankWorkSeat.Candidate selected = session.selected();
            if (selected != null && !reserve(level.m_46472_(), candidatePos(selected), mindId)) {
                session.fallback();
            }
        }

        MindCrankWorkSeat.Candidate selected = session.selected();
        if (selected == null) {
            APPROACH_TICKS.remove(mindId);
            return Progress.READY;
        }

        BlockPos seatPos = candidatePos(selected);
        // The seat is abandoned unless level.m_46805_ accepts the position and the block there is
        // still a SeatBlock.
        if (!level.m_46805_(seatPos)) {
            fallback(mind, mindId, session);
            return Progress.READY;
        }
        if (!(level.m_8055_(seatPos).m_60734_() instanceof SeatBlock)) {
            fallback(mind, mindId, session);
            return Progress.READY;
        }

        UUID expectedVehicle = session.vehicleId();
        // A riding mind counts as seated only on the exact SeatEntity recorded in the session, and
        // only when that seat passes m_20363_(mind) and stands at the seat position. Any other
        // vehicle triggers fallback, which dismounts only from the recorded seat.
        if (mind.m_20159_()) {
            if (expectedVehicle != null && mind.m_20202_() instanceof SeatEntity seat
                    && seat.m_20148_().equals(expectedVehicle)
                    && seat.m_20363_(mind)
                    && seat.m_20183_().equals(seatPos)) {
                APPROACH_TICKS.remove(mindId);
                return Progress.READY;
            }
            fallback(mind, mindId, session);
            return Progress.READY;
        }
        // The mind has a recorded seat but is no longer riding, so the seat is not retaken.
        if (expectedVehicle != null) {
            fallback(mind, mindId, session);
            return Progress.READY;
        }
        if (!SeatBlock.canBePickedUp(mind) || SeatBlock.isSeatOccupied(level, seatPos)) {
            fallback(mind, mindId, session);
            return Progress.READY;
        }

        // The target point is the block's horizontal centre at its base height. For example, a
        // seat at (10, 64, -3) gives (10.5, 64.0, -2.5).
        double seatX = seatPos.m_123341_() + 0.5;
        double seatY = seatPos.m_123342_();
        double seatZ = seatPos.m_123343_() + 0.5;
        if (mind.m_20275_(seatX, seatY, seatZ) > SEAT_REACH_SQ) {
            // merge starts the counter at 1 and adds 1 on each out-of-reach tick. On the 201st
            // tick the approach is abandoned.
            int ticks = APPROACH_TICKS.merge(mindId, 1, Integer::sum);
            if (ticks > APPROACH_TIMEOUT) {
                fallback(mind, mindId, session);
                return Progress.READY;
            }
            moveTowardReachableNeighbor(mind, level, seatPos);
            return Progress.APPROACHING;
        }

        mind.m_21573_().m_26573_();
        SeatBlock.sitDown(level, seatPos, mind);
        // The outcome of sitDown is checked rather than assumed. Only a SeatEntity at the seat
        // position carrying the mind is recorded, and its UUID is later the only seat the mind is
        // dismounted from.
        if (mind.m_20202_() instanceof SeatEntity seat
                && seat.m_20363_(mind)
                && seat.m_20183_().equals(seatPos)) {
            session.mounted(seat.m_20148_());
            APPROACH_TICKS.remove(mindId);
            return Progress.READY;
        }
        fallback(mind, mindId, session);
        return Progress.READY;
    }

    /**
     * Resets the approach counter, so a resumed approach gets a fresh 200-tick budget, and calls
     * m_26573_ on the known entity's navigation. The session and reservation are kept.
     */
    public static void pause(UUID mindId) {
        APPROACH_TICKS.remove(mindId);
        HumanoidMindEntity mind = WORKERS.get(mindId);
        if (mind != null) {
            mind.m_21573_().m_26573_();
        }
    }

    /**
     * Without a session for this task, work is allowed only while the mind is neither sitting nor
     * riding. With a session, the session decides from sitting, riding and the actual vehicle
     * UUID.
     */
    public static boolean canWork(HumanoidMindEntity mind, UUID mindId,
                                  MindCrankTaskService.Task task) {
        if (mind == null || mindId == null || task == null) {
            return false;
        }
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        if (session == null || !session.belongsTo(task)) {
            return !mind.isSitting() && !mind.m_20159_();
        }
        UUID actualVehicle = mind.m_20202_() == null ? null : mind.m_20202_().m_20148_();
        return session.canWork(mind.isSitting(), mind.m_20159_(), actualVehicle);
    }

    /**
     * Returns true only while the mind's current task has a matching session that reports
     * suppressesSeatMount.
     */
    public static boolean suppressesSeatMount(HumanoidMindEntity mind) {
        if (mind == null) {
            return false;
        }
        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId == null) {
            return false;
        }
        MindCrankTaskService.Task task = MindCrankTaskService.task(mindId);
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        return task != null && session != null
                && session.belongsTo(task) && session.suppressesSeatMount();
    }

    /**
     * Used as the manual-follow handler, so the mind leaves its seat and keeps its task standing.
     * A session is created if missing so fallback is recorded against this task. The mind is
     * dismounted only from the seat recorded in the session.
     */
    public static void continueStanding(UUID mindId) {
        if (mindId == null) {
            return;
        }
        MindCrankTaskService.Task task = MindCrankTaskService.task(mindId);
        if (task == null) {
            return;
        }
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        if (session == null || !session.belongsTo(task)) {
            release(mindId);
            session = new MindCrankWorkSeat(task);
            SESSIONS.put(mindId, session);
        }
        HumanoidMindEntity mind = WORKERS.get(mindId);
        if (mind != null && session.vehicleId() != null && mind.m_20159_()) {
            if (mind.m_20202_() instanceof SeatEntity seat
                    && seat.m_20148_().equals(session.vehicleId())
                    && seat.m_20363_(mind)) {
                mind.m_8127_();
            }
        }
        session.fallback();
        APPROACH_TICKS.remove(mindId);
        releaseReservation(mindId);
        if (mind != null) {
            mind.m_21573_().m_26573_();
        }
    }

    /**
     * Used as the cleanup handler. All maps are cleared for the mind before the dismount checks,
     * so state is dropped even when no dismount happens.
     */
    public static void release(UUID mindId) {
        if (mindId == null) {
            return;
        }
        MindCrankWorkSeat session = SESSIONS.remove(mindId);
        HumanoidMindEntity mind = WORKERS.remove(mindId);
        APPROACH_TICKS.remove(mindId);
        releaseReservation(mindId);
        if (session == null || mind == null || session.vehicleId() == null || !mind.m_20159_()) {
            return;
        }
        if (mind.m_20202_() instanceof SeatEntity seat
                && seat.m_20148_().equals(session.vehicleId())
                && seat.m_20363_(mind)) {
            mind.m_8127_();
        }
    }

    /**
     * Every position in the box that passes m_46805_ becomes a candidate, usable or not, along
     * with its squared centre distance, and selection is left to MindCrankWorkSeat.resolve. For
     * example, offset (2,1,2) gives distanceSq 4+1+4 = 9.
     */
    private static List<MindCrankWorkSeat.Candidate> findCandidates(ServerLevel level,
                                                                    HumanoidMindEntity mind,
                                                                    UUID mindId,
                                                                    BlockPos operatingPos) {
        List<MindCrankWorkSeat.Candidate> candidates = new ArrayList<>();
        Vec3 operatingCenter = Vec3.m_82512_(operatingPos);
        for (int dx = -SEARCH_HORIZONTAL; dx <= SEARCH_HORIZONTAL; dx++) {
            for (int dy = -SEARCH_VERTICAL; dy <= SEARCH_VERTICAL; dy++) {
                for (int dz = -SEARCH_HORIZONTAL; dz <= SEARCH_HORIZONTAL; dz++) {
                    BlockPos pos = operatingPos.m_7918_(dx, dy, dz);
                    if (!level.m_46805_(pos)) {
                        continue;
                    }
                    // squared distance; 6.25 is a 2.5 block radius
                    double distanceSq = Vec3.m_82512_(pos).m_82557_(operatingCenter);
                    boolean withinOperatingRange = distanceSq <= MindHandCrankRuntime.OPERATING_DISTANCE_SQ;
                    BlockState state = level.m_8055_(pos);
                    boolean isSeat = state.m_60734_() instanceof SeatBlock;
                    boolean reservedForAnother = isReservedForAnother(level.m_46472_(), pos, mindId);
                    // A position is usable only if all of these hold: it is in operating range, it
                    // is a seat, no other mind has reserved it, it is unoccupied, and the mind can
                    // be picked up.
                    boolean usable = withinOperatingRange
                            && isSeat
                            && !reservedForAnother
                            && !SeatBlock.isSeatOccupied(level, pos)
                            && SeatBlock.canBePickedUp(mind);
                    candidates.add(new MindCrankWorkSeat.Candidate(
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), distanceSq, usable));
                }
            }
        }
        return candidates;
    }

    /**
     * Succeeds when the seat was free or is already held by the same mind, so a repeated reserve
     * call from the current owner still succeeds.
     */
    private static boolean reserve(ResourceKey<Level> dimension, BlockPos pos, UUID mindId) {
        SeatKey key = new SeatKey(dimension, pos.m_7949_());
        UUID existing = RESERVATIONS.putIfAbsent(key, mindId);
        return existing == null || existing.equals(mindId);
    }

    /**
     * Each horizontal neighbour of the seat that passes m_46805_ is path-tested and passed to
     * MindCrankSeatApproachRules.choose, with its squared distance and whether a path reaches it.
     * The path to the chosen neighbour is then followed at speed 1.0.
     */
    private static void moveTowardReachableNeighbor(HumanoidMindEntity mind, ServerLevel level,
                                                    BlockPos seatPos) {
        List<MindCrankSeatApproachRules.Candidate> candidates = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos approachPos = seatPos.m_121945_(direction);
            if (!level.m_46805_(approachPos)) {
                continue;
            }
            Path path = mind.m_21573_().m_7864_(approachPos, 0);
            boolean reachable = path != null && path.m_77403_();
            candidates.add(new MindCrankSeatApproachRules.Candidate(
                    approachPos.m_123341_(), approachPos.m_123342_(), approachPos.m_123343_(),
                    mind.m_20238_(Vec3.m_82539_(approachPos)), reachable));
        }
        MindCrankSeatApproachRules.Candidate selected =
                MindCrankSeatApproachRules.choose(candidates);
        if (selected == null) {
            // When no neighbour is chosen, navigation is stopped and the approach counter keeps
            // running toward the timeout.
            mind.m_21573_().m_26573_();
            return;
        }
        // The path is recomputed because the candidate keeps only coordinates, not the Path built
        // in the loop.
        Path path = mind.m_21573_().m_7864_(
                new BlockPos(selected.x(), selected.y(), selected.z()), 0);
        if (path != null && path.m_77403_()) {
            mind.m_21573_().m_26536_(path, 1.0);
        }
    }

    private static boolean isReservedForAnother(ResourceKey<Level> dimension, BlockPos pos, UUID mindId) {
        UUID owner = RESERVATIONS.get(new SeatKey(dimension, pos));
        return owner != null && !owner.equals(mindId);
    }

    /**
     * Removes every seat this mind holds, in any dimension.
     */
    private static void releaseReservation(UUID mindId) {
        RESERVATIONS.entrySet().removeIf(entry -> mindId.equals(entry.getValue()));
    }

    private static BlockPos candidatePos(MindCrankWorkSeat.Candidate candidate) {
        return new BlockPos(candidate.x(), candidate.y(), candidate.z());
    }

    /**
     * This is the shared failure path. It dismounts only from the session's own SeatEntity, then
     * marks the session to work without a seat, clears the counter and reservations, and stops
     * navigation.
     */
    private static void fallback(HumanoidMindEntity mind, UUID mindId,
                                 MindCrankWorkSeat session) {
        if (session.vehicleId() != null && mind.m_20159_()) {
            if (mind.m_20202_() instanceof SeatEntity seat
                    && seat.m_20148_().equals(session.vehicleId())
                    && seat.m_20363_(mind)) {
                mind.m_8127_();
            }
        }
        session.fallback();
        APPROACH_TICKS.remove(mindId);
        releaseReservation(mindId);
        mind.m_21573_().m_26573_();
    }

    /**
     * Runs only for server levels. A leaving mind drops all of its state. A leaving SeatEntity
     * makes every session recorded on it fall back, provided the mind's entity is still known.
     */
    private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof HumanoidMindEntity mind) {
            UUID mindId = MindIdentityManager.peekMindId(mind);
            if (mindId != null) {
                release(mindId);
            }
            return;
        }
        if (entity instanceof SeatEntity seat) {
            UUID seatId = seat.m_20148_();
            for (Map.Entry<UUID, MindCrankWorkSeat> entry : List.copyOf(SESSIONS.entrySet())) {
                if (seatId.equals(entry.getValue().vehicleId())) {
                    HumanoidMindEntity mind = WORKERS.get(entry.getKey());
                    if (mind != null) {
                        fallback(mind, entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * release runs first so minds on recorded seats are dismounted. The clears that follow also
     * drop reservations and counters that have no session.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        for (UUID mindId : List.copyOf(SESSIONS.keySet())) {
            release(mindId);
        }
        SESSIONS.clear();
        WORKERS.clear();
        RESERVATIONS.clear();
        APPROACH_TICKS.clear();
    }

    /**
     * Reservations are keyed per dimension, so equal coordinates in different levels do not
     * collide.
     */
    private record SeatKey(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
