// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The sprites of a particle type. */
public interface SpriteSet {
    /** get: the sprite for that point of the particle's life */
    TextureAtlasSprite m_5819_(int age, int lifetime);
}
