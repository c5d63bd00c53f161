/*
 * Builds one block shape for each of the six facings from a single list of boxes laid out for
 * NORTH. The static initialiser rotates every box about the cell centre, re-sorts its corners into
 * minimum and maximum, unions all the boxes and caches the result per direction in an EnumMap. As
 * a result, get is a plain lookup.
 */
package com.sx.sporeaimod.compat.create;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class MindDriveShapes {
    /**
     * Each row holds min x, y, z followed by max x, y, z on the 0 to 16 scale centred at 8 that
     * rotate assumes. Values such as -4 or 20 reach beyond that cell.
     */
    private static final double[][] BOXES = {
            {-4, 0, 0, 0, 2, 16}, {-3, 2, 1, -2, 2.5, 2}, {-3, 2, 13, -2, 2.5, 14},
            {16, 0, 0, 20, 2, 16}, {17, 2, 1, 18, 2.5, 2}, {17, 2, 13, 18, 2.5, 14},
            {0, 0, 0, 16, 2, 16}, {0, 14, 0, 16, 16, 16}, {0, 2, 2, 2, 5, 14}, {0, 12, 2, 2, 14, 14},
            {0, 5, 2, 2, 12, 4}, {0, 5, 12, 2, 12, 14}, {0.7, 5, 7.5, 1.3, 12, 8.2},
            {0.4, 16, 1, 1.6, 16.5, 15}, {14, 2, 2, 16, 5, 14}, {14, 12, 2, 16, 14, 14},
            {14, 5, 2, 16, 12, 4}, {14, 5, 12, 16, 12, 14}, {14.7, 5, 7.5, 15.3, 12, 8.2},
            {14.4, 16, 1, 15.6, 16.5, 15}, {0, 2, 0, 16, 5, 2}, {0, 11, 0, 16, 14, 2},
            {0, 5, 0, 5, 11, 2}, {11, 5, 0, 16, 11, 2}, {4, 4, -0.5, 12, 5, 0},
            {4, 11, -0.5, 12, 12, 0}, {4, 5, -0.5, 5, 11, 0}, {11, 5, -0.5, 12, 11, 0},
            {2, 3, -0.5, 3, 4, -0.09999999999999998}, {2, 12, -0.5, 3, 13, -0.09999999999999998},
            {13, 3, -0.5, 14, 4, -0.09999999999999998}, {13, 12, -0.5, 14, 13, -0.09999999999999998},
            {0, 2, 14, 16, 5, 16}, {0, 11, 14, 16, 14, 16},
            {0, 5, 14, 5, 11, 16}, {11, 5, 14, 16, 11, 16}, {2, 3, 16, 3, 4, 16.4},
            {2, 12, 16, 3, 13, 16.4}, {13, 3, 16, 14, 4, 16.4}, {13, 12, 16, 14, 13, 16.4},
            {5, 5, 14, 11, 11, 16}, {3, 4, 16, 13, 12, 16.5}, {4, 5, 16.5, 12, 5.4, 16.8},
            {4, 7, 16.5, 12, 7.4, 16.8}, {4, 9, 16.5, 12, 9.4, 16.8}, {4, 11, 16.5, 12, 11.4, 16.8},
            {3, 4, 16.5, 3.7, 4.7, 16.9}, {3, 11, 16.5, 3.7, 11.7, 16.9},
            {12, 4, 16.5, 12.7, 4.7, 16.9}, {12, 11, 16.5, 12.7, 11.7, 16.9},
            {6, 12.3, -0.25, 10, 13.3, 0}, {6.5, 12.55, -0.3, 7, 13, -0.25},
            {7.5, 12.55, -0.3, 8, 13, -0.25}, {8.5, 12.55, -0.3, 9, 13, -0.25},
            {1, 12.3, 3, 1.6, 12.9, 3.6}, {1, 12.3, 12, 1.6, 12.9, 12.6},
            {14, 12.3, 3, 14.6, 12.9, 3.6}, {14, 12.3, 12, 14.6, 12.9, 12.6}
    };
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction direction : Direction.values()) {
            VoxelShape shape = Shapes.m_83040_();
            for (double[] box : BOXES) {
                // Rotation can swap which corner is smaller, so each box is rebuilt from per-axis
                // min and max. For SOUTH, the row {-4, 0, 0, 0, 2, 16} rotates to x 20 and 16 and
                // z 16 and 0, which gives x 16 to 20 and z 0 to 16.
                double[] start = rotate(box[0], box[1], box[2], direction);
                double[] end = rotate(box[3], box[4], box[5], direction);
                shape = Shapes.m_83110_(shape, Block.m_49796_(Math.min(start[0], end[0]),
                        Math.min(start[1], end[1]), Math.min(start[2], end[2]), Math.max(start[0], end[0]),
                        Math.max(start[1], end[1]), Math.max(start[2], end[2])));
            }
            SHAPES.put(direction, shape.m_83296_());
        }
    }

    private MindDriveShapes() {}

    /**
     * Returns the shared cached shape; a null direction yields null from the EnumMap.
     */
    static VoxelShape get(Direction direction) {
        return SHAPES.get(direction);
    }

    /**
     * Shifts the point so the cell centre is the origin, turns it for the facing and shifts it
     * back, with NORTH left unchanged. For EAST, the point (16, 0, 0) becomes (8, -8, -8) and then
     * (8 + 8, -8 + 8, 8 + 8) = (16, 0, 16).
     */
    private static double[] rotate(double px, double py, double pz, Direction direction) {
        double x = px - 8;
        double y = py - 8;
        double z = pz - 8;
        return switch (direction) {
            case NORTH -> new double[]{x + 8, y + 8, z + 8};
            case SOUTH -> new double[]{8 - x, y + 8, 8 - z};
            case EAST -> new double[]{8 - z, y + 8, x + 8};
            case WEST -> new double[]{z + 8, y + 8, 8 - x};
            case DOWN -> new double[]{x + 8, z + 8, 8 - y};
            case UP -> new double[]{x + 8, 8 - z, y + 8};
        };
    }
}
