// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.sounds;

/** The sound categories the code plays in. */
public enum SoundSource {
    WEATHER,
    HOSTILE,
    PLAYERS;
}
