// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The render camera; it follows the player's eyes (4 blocks off them in third person). */
public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** Moves the camera (done each client tick from the player's eye position). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
