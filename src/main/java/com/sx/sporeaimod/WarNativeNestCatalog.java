/*
 * Decides whether an entity type counts as a mind's native strategic nest: only the mound and
 * reconstructor type ids qualify. A mind id must be present, but its value is not otherwise used.
 */
package com.sx.sporeaimod;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Entity types that count as native strategic nests of a mind.
 */
public final class WarNativeNestCatalog {
    static final String MOUND_ID = "spore:mound";
    static final String WOMB_ID = "spore:reconstructor";

    private static final Set<String> ELIGIBLE_IDS = Set.of(MOUND_ID, WOMB_ID);

    private WarNativeNestCatalog() {}

    /**
     * A null type id or mind id gives false; otherwise only the type id is checked.
     */
    public static boolean isEligible(String entityTypeId, UUID exactMindId) {
        if (entityTypeId == null || exactMindId == null) return false;
        return ELIGIBLE_IDS.contains(entityTypeId);
    }

    public static boolean isEligibleEntity(Entity entity, UUID exactMindId) {
        if (entity == null || exactMindId == null) return false;
        // The entity type is looked up in the built-in registry; an id of null gives false.
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && isEligible(id.toString(), exactMindId);
    }
}
