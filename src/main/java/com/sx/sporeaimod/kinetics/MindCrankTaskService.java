/*
 * Keeps at most one crank task per mind id in a concurrent map, and lets two pluggable consumers
 * react to it. The cleanup handler runs on every clear, whether or not a task existed. The
 * manual-follow handler runs from continueStanding only while a task is stored. Assignment goes
 * through assignWorkgroupAuthorized, which checks authority, the Mind entity and both dimensions,
 * then clears the old task (firing cleanup) before storing the new one. Task's constructor
 * enforces the workgroup shape.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Server state for each bound Mind's hand-crank task, keyed by mind id. Tasks
 * store dimension and positions only, never a Mind entity reference.
 */
public final class MindCrankTaskService {
    public record Task(
            ResourceKey<Level> dimension,
            BlockPos crankPos,
            BlockPos operatingPos,
            List<BlockPos> crankPositions,
            boolean backwards
    ) {
        /**
         * Any violation here throws IllegalArgumentException. assignWorkgroupAuthorized does not
         * catch it, so a bad member list leaves that method as an exception instead of a false
         * return.
         */
        public Task {
            if (dimension == null || crankPos == null || operatingPos == null
                    || crankPositions == null) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup requires a dimension, " +
                                "primary crank, anchor, and members");
            }

            // Positions are stored in their m_7949_ form, so a caller that keeps changing a
            // mutable BlockPos cannot alter a stored task.
            crankPos = crankPos.m_7949_();
            operatingPos = operatingPos.m_7949_();
            crankPositions = crankPositions.stream()
                    .map(position -> {
                        if (position == null) {
                            throw new IllegalArgumentException(
                                    "Hand-crank workgroup members cannot contain null positions");
                        }
                        return position.m_7949_();
                    })
                    .toList();
            crankPositions = List.copyOf(crankPositions);
            if (crankPositions.isEmpty()) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup requires at least one member");
            }
            // Example: members [A, B] with crankPos A pass; members [B, A] with crankPos A fail,
            // because the primary crank must be listed first.
            if (!crankPositions.get(0).equals(crankPos)) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup primary crank must be member zero");
            }
            // Equality is checked on the normalized positions, so two objects with the same
            // coordinates count as a duplicate. For example, [A, B, A] has set size 2 against list
            // size 3 and is refused.
            if (new HashSet<>(crankPositions).size()
                    != crankPositions.size()) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup members must be unique");
            }
        }
    }

    private static final Map<UUID, Task> TASKS = new ConcurrentHashMap<>();

    /**
     * Both handlers do nothing until the matching setter replaces them; the setters reject null.
     */
    private static Consumer<UUID> cleanupHandler = mindId -> {
    };
    private static Consumer<UUID> manualFollowHandler = mindId -> {
    };

    private MindCrankTaskService() {
    }

    public static void setCleanupHandler(Consumer<UUID> handler) {
        cleanupHandler = Objects.requireNonNull(handler);
    }

    public static void setManualFollowHandler(Consumer<UUID> handler) {
        manualFollowHandler = Objects.requireNonNull(handler);
    }

    /**
     * Clears every stored task, running the cleanup handler for each.
     */
    public static void clearAll() {
        // Iterates a copy of the keys taken up front, so clear can remove entries during the loop,
        // and tasks added meanwhile are left alone.
        for (UUID mindId : List.copyOf(TASKS.keySet())) {
            clear(mindId);
        }
    }

    /**
     * Stores/replaces the Mind's single-crank task only after
     * {@link MindActionAuthority} allows the request.
     */
    public static boolean assignAuthorized(ServerPlayer actor, UUID mindId,
                                            ResourceKey<Level> dimension,
                                            BlockPos crankPos,
                                            boolean backwards) {
        // A single crank is a workgroup whose primary, anchor and only member are the same
        // position, so it satisfies the member-zero and uniqueness rules.
        return assignWorkgroupAuthorized(actor, mindId, dimension,
                crankPos, crankPos,
                List.of(crankPos), backwards);
    }

    public static boolean assignWorkgroupAuthorized(
            ServerPlayer actor, UUID mindId, ResourceKey<Level> dimension,
            BlockPos primaryCrank, BlockPos operatingCenter,
            List<BlockPos> members, boolean backwards) {
        if (actor == null || mindId == null || dimension == null
                || primaryCrank == null || operatingCenter == null
                || members == null) {
            return false;
        }
        // Authority is checked before the entity lookup, so an unauthorized actor learns nothing
        // about whether the Mind is loaded.
        if (!MindActionAuthority.canExecuteWorldActions(actor, mindId)) {
            return false;
        }
        Entity entity = MindIdentityManager.findMindEntity(
                actor.m_284548_().m_7654_(), mindId);
        // The Mind must be found on the server as a HumanoidMindEntity and pass m_6084_; otherwise
        // nothing is stored.
        if (!(entity instanceof HumanoidMindEntity mindGirl)
                || !mindGirl.m_6084_()) {
            return false;
        }
        // Both the Mind and the actor must be in the requested dimension. For example, an actor in
        // another level asking for this dimension is refused even when the Mind is here.
        if (!mindGirl.m_9236_().m_46472_().equals(dimension)) {
            return false;
        }
        if (!actor.m_284548_().m_46472_().equals(dimension)) {
            return false;
        }
        // The old task is cleared first, so cleanup runs for it before the replacement is built.
        // If the Task constructor then throws, the Mind is left with no task.
        clear(mindId);
        TASKS.put(mindId, new Task(dimension, primaryCrank,
                operatingCenter, members, backwards));
        return true;
    }

    public static Task task(UUID mindId) {
        // Returns null both for a null id and when no task is stored.
        return mindId == null ? null : TASKS.get(mindId);
    }

    public static void continueStanding(UUID mindId) {
        if (mindId == null || !TASKS.containsKey(mindId)) {
            return;
        }
        manualFollowHandler.accept(mindId);
    }

    /**
     * Removes the Mind's task and always runs the cleanup handler; returns
     * whether a task was stored.
     */
    public static boolean clear(UUID mindId) {
        if (mindId == null) {
            return false;
        }
        boolean removed = TASKS.remove(mindId) != null;
        cleanupHandler.accept(mindId);
        return removed;
    }
}
