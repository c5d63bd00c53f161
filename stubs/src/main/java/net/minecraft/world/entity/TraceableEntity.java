// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity;

/** An entity that knows the entity responsible for it (projectile shooter, item thrower). */
public interface TraceableEntity {
    /** getOwner */
    Entity m_19749_();
}
