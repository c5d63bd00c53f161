/*
 * Forge entity event for entity ticks; only the nested Post subtype is concrete, and the port
 * tests listen for it.
 */
package com.sx.sporeaimod.forge;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

public abstract class EntityTickEvent extends EntityEvent {
    protected EntityTickEvent(Entity entity) { super(entity); }

    public static final class Post extends EntityTickEvent {
        public Post(Entity entity) { super(entity); }
    }
}
