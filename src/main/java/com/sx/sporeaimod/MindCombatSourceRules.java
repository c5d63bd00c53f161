package com.sx.sporeaimod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Follows owner links from a damage source's entities to the one responsible for it.
 */
public final class MindCombatSourceRules {
    /** Owner chains longer than this are cut off (a projectile fired by a part of a mob is 2). */
    private static final int MAX_DEPTH = 8;

    private MindCombatSourceRules() {
    }

    /**
     * Starts at the causing entity, or the direct one when there is none, then follows ownerOf
     * while it names an owner not seen before, at most MAX_DEPTH steps. Returns the last entity
     * reached, or null when both inputs are null.
     */
    public static <T> T resolve(T causingEntity, T directEntity, UnaryOperator<T> ownerOf) {
        T current = causingEntity != null ? causingEntity : directEntity;
        if (current == null || ownerOf == null) {
            return current;
        }
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(current);
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            T owner = ownerOf.apply(current);
            if (owner == null || !seen.add(owner)) {
                break;
            }
            current = owner;
        }
        return current;
    }
}
