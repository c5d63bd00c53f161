// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client;

import java.util.Arrays;

import org.lwjgl.glfw.GLFW;

/** Client options: the key mappings and the camera type. */
public class Options {
    /** Stand-in (the game's keyTogglePerspective, F5; no caller names it). */
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, "key.categories.misc");
    /** keyMappings */
    public KeyMapping[] f_92059_ = {keyTogglePerspective};
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** Stand-in (the game's setCameraType; no caller names it). */
    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    /** Adds a mapping to {@link #f_92059_} (what RegisterKeyMappingsEvent.register does). */
    public void addKeyMapping(KeyMapping mapping) {
        KeyMapping[] next = Arrays.copyOf(f_92059_, f_92059_.length + 1);
        next[f_92059_.length] = mapping;
        f_92059_ = next;
    }
}
