// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** Makes and joins VoxelShapes. */
public class Shapes {
    private static final VoxelShape EMPTY = new ListShape(List.of());
    private static final VoxelShape BLOCK = new ListShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** The full block. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** One box, in block-local coordinates (0..1). */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new ListShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** or: the union of both shapes. */
    public static VoxelShape m_83110_(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        boxes.addAll(second.toAabbs());
        return new ListShape(boxes);
    }

    private static final class ListShape extends VoxelShape {
        ListShape(List<AABB> boxes) {
            super(boxes);
        }
    }
}
