// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision queries; blocks that block motion collide as full cubes. */
public interface CollisionGetter extends BlockGetter {
    /** getBlockCollisions: the shapes of the colliding blocks the box touches, in world coordinates. */
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockShapes.collidingBlocks(this, box)) {
            shapes.add(BlockShapes.cube(pos));
        }
        return shapes;
    }

    /** noCollision: no colliding block touches the box. */
    default boolean m_45756_(Entity entity, AABB box) {
        return BlockShapes.collidingBlocks(this, box).isEmpty();
    }

    /** isUnobstructed: no other living entity occupies the entity's box. */
    boolean m_45786_(Entity entity);
}
