/*
 * Hands a damage source's two entities to MindCombatSourceRules, with ownerOf as the step from an
 * entity to the one behind it. A null source resolves to null.
 */
package com.sx.sporeaimod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraftforge.entity.PartEntity;

/**
 * Resolves the entity responsible for a damage source, following projectile
 * owners and multipart entity parents.
 */
public final class MindCombatSourceResolver {
    private MindCombatSourceResolver() {
    }

    public static Entity resolve(DamageSource source) {
        if (source == null) return null;
        return MindCombatSourceRules.resolve(source.m_7639_(), source.m_7640_(),
                MindCombatSourceResolver::ownerOf);
    }

    /**
     * A traceable entity gives its owner and a multipart piece gives its parent entity; anything
     * else yields null.
     */
    private static Entity ownerOf(Entity entity) {
        if (entity instanceof TraceableEntity traceable) {
            return traceable.m_19749_();
        }
        if (entity instanceof PartEntity<?> part) {
            return part.getParent();
        }
        return null;
    }
}
