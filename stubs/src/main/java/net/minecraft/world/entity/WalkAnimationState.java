// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity;

/** Limb swing state: speed eases toward the target each update, position accumulates speed. */
public class WalkAnimationState {
    private float speed;
    private float position;

    /** setSpeed */
    public void m_267771_(float speed) {
        this.speed = speed;
    }

    /** update */
    public void m_267566_(float target, float factor) {
        this.speed += (target - this.speed) * factor;
        this.position += this.speed;
    }

    /** speed */
    public float m_267731_() {
        return speed;
    }

    /** position */
    public float m_267756_() {
        return position;
    }
}
