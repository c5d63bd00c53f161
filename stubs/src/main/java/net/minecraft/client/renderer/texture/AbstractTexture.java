// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager holds; there is no GPU side here. */
public abstract class AbstractTexture implements AutoCloseable {
    /** releaseId */
    public void m_117964_() {
    }

    @Override
    public void close() {
    }
}
