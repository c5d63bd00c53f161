package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * Bounded, incremental terrain sampler for raid corridors, kept in memory only. A task submits
 * packed positions; each tick reads a few of them through the given reader, which never loads
 * chunks. A position the reader cannot read yet stays queued and is retried on a later tick.
 *
 * @param <T> the sampled value, a block state at run time
 */
public final class WarCoreRaidTerrainProbe<T> {
    /** Tasks that may be sampled at the same time. */
    private static final int MAX_TASKS = 16;
    /** Positions a task may submit. */
    private static final int MAX_POSITIONS = 512;
    /** Reads per tick across all tasks. */
    private static final int READS_PER_TICK = 64;

    private final Map<UUID, Job<T>> jobs = new LinkedHashMap<>();

    /** One read block value at a packed position. */
    public record Sample<T>(long position, T value) {
    }

    private static final class Job<T> {
        final List<Long> pending = new ArrayList<>();
        final List<Sample<T>> samples = new ArrayList<>();
    }

    public void clear() {
        jobs.clear();
    }

    /**
     * Reads up to the per-tick budget of queued positions. Tasks take turns: a task that was read
     * moves behind the others, so a task whose chunks are unloaded cannot starve the rest.
     * Positions the reader returns empty for are retried on a later tick.
     */
    public void tick(long now, BiFunction<UUID, Long, Optional<T>> reader) {
        if (reader == null) return;
        int budget = READS_PER_TICK;
        for (Map.Entry<UUID, Job<T>> entry : new ArrayList<>(jobs.entrySet())) {
            if (budget <= 0) return;
            Job<T> job = entry.getValue();
            if (job.pending.isEmpty()) continue;
            List<Long> retry = new ArrayList<>();
            Iterator<Long> iterator = job.pending.iterator();
            while (budget > 0 && iterator.hasNext()) {
                long position = iterator.next();
                budget--;
                iterator.remove();
                Optional<T> value = reader.apply(entry.getKey(), position);
                if (value != null && value.isPresent()) {
                    job.samples.add(new Sample<>(position, value.get()));
                } else {
                    retry.add(position);
                }
            }
            // Unreadable positions go to the back of the task's queue.
            job.pending.addAll(retry);
            jobs.remove(entry.getKey());
            jobs.put(entry.getKey(), job);
        }
    }

    public void cancel(UUID taskId) {
        jobs.remove(taskId);
    }

    /** Queues a task's positions; false when the task is already queued or the probe is busy. */
    public boolean submit(UUID taskId, List<Long> positions) {
        if (taskId == null || positions == null || positions.size() > MAX_POSITIONS
                || jobs.containsKey(taskId) || jobs.size() >= MAX_TASKS) {
            return false;
        }
        Job<T> job = new Job<>();
        job.pending.addAll(positions);
        jobs.put(taskId, job);
        return true;
    }

    /** Replaces a queued task's positions and drops its samples; false when the task is not queued. */
    public boolean resample(UUID taskId, List<Long> positions) {
        Job<T> job = taskId == null ? null : jobs.get(taskId);
        if (job == null || positions == null || positions.size() > MAX_POSITIONS) return false;
        job.pending.clear();
        job.samples.clear();
        job.pending.addAll(positions);
        return true;
    }

    /** True when the task is queued and every one of its positions has been sampled. */
    public boolean complete(UUID taskId) {
        Job<T> job = taskId == null ? null : jobs.get(taskId);
        return job != null && job.pending.isEmpty();
    }

    /** The task's samples in the order they were read. */
    public List<Sample<T>> samples(UUID taskId) {
        Job<T> job = taskId == null ? null : jobs.get(taskId);
        return job == null ? List.of() : List.copyOf(job.samples);
    }
}
