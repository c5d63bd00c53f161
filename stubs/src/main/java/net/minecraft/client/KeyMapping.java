// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * A named action bound to a key. Pressing the key (see {@link #click(int)}) counts a click, which
 * {@link #m_90859_()} consumes one at a time, and holds the mapping down until it is released.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    /** getName (the translation key) */
    public String m_90860_() {
        return name;
    }

    /** Stand-in: the GLFW key code the mapping is bound to. */
    public int keyCode() {
        return key;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown */
    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    /** matches: this mapping is bound to that key */
    public boolean m_90832_(int keysym, int scancode) {
        return keysym != GLFW.GLFW_KEY_UNKNOWN && key == keysym;
    }

    /** Stand-in: every mapping made so far, in creation order. */
    public static Collection<KeyMapping> all() {
        return Collections.unmodifiableCollection(new ArrayList<>(ALL.values()));
    }

    /** A press of that key: counts a click on every mapping bound to it (what KeyMapping.click does). */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == keyCode) {
                mapping.clickCount++;
            }
        }
    }

    /** That key goes down or up for every mapping bound to it (what KeyMapping.set does). */
    public static void set(int keyCode, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == keyCode) {
                mapping.m_7249_(down);
            }
        }
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
