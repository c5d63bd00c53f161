// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    @Override
    public int compareTo(Vec3i other) {
        return 0;
    }
}
