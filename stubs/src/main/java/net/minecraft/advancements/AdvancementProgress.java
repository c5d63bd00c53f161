// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One player's progress on one advancement: which of its criteria are granted. */
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = Set.copyOf(criteria);
    }

    /** isDone: every criterion granted (an advancement without criteria is never done). */
    public boolean m_8193_() {
        return !criteria.isEmpty() && granted.containsAll(criteria);
    }

    /** getRemainingCriteria: a fresh list, safe to award from while iterating. */
    public Iterable<String> m_8219_() {
        List<String> remaining = new ArrayList<>();
        for (String criterion : criteria) {
            if (!granted.contains(criterion)) remaining.add(criterion);
        }
        return remaining;
    }

    /** Stand-in: the criteria granted so far. */
    public Set<String> granted() {
        return Set.copyOf(granted);
    }

    /** grantProgress: false for an unknown or already granted criterion. */
    public boolean m_8196_(String criterion) {
        return criteria.contains(criterion) && granted.add(criterion);
    }
}
