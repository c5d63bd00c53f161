// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.chunk.storage;

public final class RegionFileStorage implements AutoCloseable {
    @Override
    public void close() {
    }
}
