// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client;

public class KeyMapping implements Comparable<KeyMapping> {
    @Override
    public int compareTo(KeyMapping other) {
        return 0;
    }
}
