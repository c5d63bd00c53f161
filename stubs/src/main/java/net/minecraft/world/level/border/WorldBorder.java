// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The vanilla default border: centred on 0,0, 59,999,968 blocks wide. */
public class WorldBorder {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = 5.9999968E7;

    private double minX() {
        return centerX - size / 2.0;
    }

    private double maxX() {
        return centerX + size / 2.0;
    }

    private double minZ() {
        return centerZ - size / 2.0;
    }

    private double maxZ() {
        return centerZ + size / 2.0;
    }

    /** isWithinBounds. */
    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > minX() && pos.m_123341_() < maxX()
                && pos.m_123343_() + 1 > minZ() && pos.m_123343_() < maxZ();
    }

    /** isWithinBounds. */
    public boolean m_61935_(AABB box) {
        return box.f_82291_ > minX() && box.f_82288_ < maxX() && box.f_82293_ > minZ() && box.f_82290_ < maxZ();
    }
}
