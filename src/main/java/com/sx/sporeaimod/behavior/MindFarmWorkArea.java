/*
 * Holds a farm area's dimension, anchor and radius. The compact constructor rejects a null
 * dimension or anchor, stores the anchor through m_7949_() and throws unless radius is 1 to 32, so
 * 0 or 33 fail.
 */
package com.sx.sporeaimod.behavior;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Immutable horizontal-centre work area for one Mind in one dimension. */
public record MindFarmWorkArea(ResourceKey<Level> dimension, BlockPos anchor, int radius) {
    public MindFarmWorkArea {
        dimension = Objects.requireNonNull(dimension, "dimension");
        anchor = Objects.requireNonNull(anchor, "anchor").m_7949_();
        if (radius < 1 || radius > 32) {
            throw new IllegalArgumentException("Farm radius must be between 1 and 32");
        }
    }
}
