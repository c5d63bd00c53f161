package com.sx.sporeaimod.kinetics;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Seat state of one Mind for one crank task. A new session searches once; it then either selects
 * a seat, is mounted on it, or works standing for the rest of the task.
 */
public final class MindCrankWorkSeat {
    /**
     * One block near the operating position.
     *
     * @param distanceSq squared distance to the operating position
     * @param usable     a free seat within operating range
     */
    public record Candidate(int x, int y, int z, double distanceSq, boolean usable) {
    }

    private enum State { SEARCH, SELECTED, MOUNTED, STANDING }

    private final MindCrankTaskService.Task task;
    private State state = State.SEARCH;
    private Candidate selected;
    private UUID vehicleId;

    public MindCrankWorkSeat(MindCrankTaskService.Task task) {
        this.task = Objects.requireNonNull(task, "task");
    }

    public boolean belongsTo(MindCrankTaskService.Task task) {
        return this.task.equals(task);
    }

    /** True only before the first search of this session. */
    public boolean needsSearch() {
        return state == State.SEARCH;
    }

    /**
     * Selects the nearest usable candidate (the first on a tie). With none usable the Mind works
     * standing.
     */
    public void resolve(List<Candidate> candidates) {
        Candidate best = null;
        if (candidates != null) {
            for (Candidate candidate : candidates) {
                if (candidate != null && candidate.usable()
                        && (best == null || candidate.distanceSq() < best.distanceSq())) {
                    best = candidate;
                }
            }
        }
        if (best == null) {
            fallback();
            return;
        }
        selected = best;
        vehicleId = null;
        state = State.SELECTED;
    }

    /** The chosen seat while selected or mounted; null otherwise. */
    public Candidate selected() {
        return selected;
    }

    /** Gives up the seat: the Mind works standing until the task ends. */
    public void fallback() {
        selected = null;
        vehicleId = null;
        state = State.STANDING;
    }

    /** The seat entity the Mind was put on, or null before mounting. */
    public UUID vehicleId() {
        return vehicleId;
    }

    public void mounted(UUID seatEntityId) {
        vehicleId = seatEntityId;
        state = State.MOUNTED;
    }

    /**
     * Never while sitting. Mounted: only on the recorded seat. Standing: only when not riding
     * anything. Still searching or walking to the seat: not yet.
     */
    public boolean canWork(boolean sitting, boolean riding, UUID actualVehicleId) {
        if (sitting) {
            return false;
        }
        return switch (state) {
            case MOUNTED -> riding && vehicleId != null && vehicleId.equals(actualVehicleId);
            case STANDING -> !riding;
            case SEARCH, SELECTED -> false;
        };
    }

    /** While the Mind works standing, seats must not pick it up again. */
    public boolean suppressesSeatMount() {
        return state == State.STANDING;
    }
}
