/*
 * Holds the census of units, each a unit id mapped to its owning mind and optional detachment,
 * capped at LIMIT entries, and saves and loads it as NBT. complete needs both a certified baseline
 * and no overflow; coverage is never written, so a census built by read starts uncertified until
 * certifyBaseline(true).
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindArmyCensus {
    public static final int LIMIT = 65_536;

    public record Unit(UUID unitId, UUID mindId, UUID detachmentId) { }

    private final Map<UUID, Unit> units = new HashMap<>();
    private boolean overflowed;
    private boolean coverage;

    /**
     * Returns whether the census changed: a null mind removes the unit, an identical entry does
     * nothing, and a new unit beyond LIMIT is dropped but sets overflowed, reporting a change only
     * the first time.
     */
    public boolean observe(UUID unitId, UUID mindId, UUID detachmentId) {
        if (unitId == null) return false;
        if (mindId == null) return units.remove(unitId) != null;
        Unit next = new Unit(unitId, mindId, detachmentId);
        if (next.equals(units.get(unitId))) return false;
        if (!units.containsKey(unitId) && units.size() >= LIMIT) {
            boolean changed = !overflowed;
            overflowed = true;
            return changed;
        }
        units.put(unitId, next);
        return true;
    }

    public boolean remove(UUID unitId, boolean destroyed) {
        // Units are removed only when destroyed; otherwise the entry stays and false is returned.
        return destroyed && units.remove(unitId) != null;
    }

    public List<Unit> units() {
        // Sorted by unit id so write produces a stable order.
        return units.values().stream().sorted(Comparator.comparing(Unit::unitId)).toList();
    }

    UUID ownerOf(UUID unitId) {
        Unit unit = units.get(unitId);
        return unit == null ? null : unit.mindId();
    }

    public int knownCount(UUID mindId) {
        return mindId == null ? 0 : (int) units.values().stream()
                .filter(unit -> mindId.equals(unit.mindId())).count();
    }

    public boolean complete() {
        return coverage && !overflowed;
    }

    void certifyBaseline(boolean certified) {
        coverage = certified;
    }

    public boolean overflowed() {
        return overflowed;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128379_("Overflowed", overflowed);
        // Entries are numbered in sorted order: two units give Count 2 with Unit0/Mind0 and
        // Unit1/Mind1, and DetachmentN is written only when set.
        List<Unit> ordered = units();
        tag.m_128405_("Count", ordered.size());
        for (int index = 0; index < ordered.size(); index++) {
            Unit unit = ordered.get(index);
            tag.m_128362_("Unit" + index, unit.unitId());
            tag.m_128362_("Mind" + index, unit.mindId());
            if (unit.detachmentId() != null) tag.m_128362_("Detachment" + index, unit.detachmentId());
        }
        return tag;
    }

    public static MindArmyCensus read(CompoundTag tag) {
        MindArmyCensus census = new MindArmyCensus();
        // A null tag or any other version yields an empty census.
        if (tag == null || tag.m_128451_("Version") != 1) return census;
        int count = tag.m_128451_("Count");
        // A stored count above LIMIT implies overflow even without the flag; the loop is clamped
        // to 0..LIMIT and skips entries missing a unit or mind.
        census.overflowed = tag.m_128471_("Overflowed") || count > LIMIT;
        for (int index = 0; index < Math.min(Math.max(0, count), LIMIT); index++) {
            if (!tag.m_128403_("Unit" + index) || !tag.m_128403_("Mind" + index)) continue;
            census.observe(tag.m_128342_("Unit" + index), tag.m_128342_("Mind" + index),
                    tag.m_128403_("Detachment" + index) ? tag.m_128342_("Detachment" + index) : null);
        }
        return census;
    }
}
