// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client;

import java.util.Arrays;

/** Client options: the key mappings and the camera type. */
public class Options {
    /** keyMappings */
    public KeyMapping[] f_92059_ = new KeyMapping[0];
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** Adds a mapping to {@link #f_92059_} (what RegisterKeyMappingsEvent.register does). */
    public void addKeyMapping(KeyMapping mapping) {
        KeyMapping[] next = Arrays.copyOf(f_92059_, f_92059_.length + 1);
        next[f_92059_.length] = mapping;
        f_92059_ = next;
    }
}
