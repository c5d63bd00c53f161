package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

/**
 * What one mind last saw of another: for a CORE sighting the subject's core at a packed block
 * position (BlockPos.m_121878_) in a raw dimension id. Confidence lies in 0..1. The constructor
 * rejects contradictions: null fields throw NullPointerException, a blank dimension, a confidence
 * outside 0..1 or a first sighting after the last IllegalArgumentException.
 */
public record WarObservationRecord(
        UUID observationId,
        UUID observerMindId,
        UUID subjectMindId,
        WarObservationKind kind,
        String dimension,
        long packedPosition,
        double confidence,
        long lastSeenTick,
        long firstSeenTick
) {
    public WarObservationRecord {
        Objects.requireNonNull(observationId, "observationId");
        Objects.requireNonNull(observerMindId, "observerMindId");
        Objects.requireNonNull(subjectMindId, "subjectMindId");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(dimension, "dimension");
        if (dimension.isBlank()) throw new IllegalArgumentException("blank dimension");
        if (!(confidence >= 0.0D && confidence <= 1.0D)) throw new IllegalArgumentException("confidence outside 0..1");
        if (firstSeenTick > lastSeenTick) throw new IllegalArgumentException("first sighting after the last");
    }
}
