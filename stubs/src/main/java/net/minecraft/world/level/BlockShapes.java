// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in helper: block boxes, box overlap and ray casting, following from the blocks of a getter. */
final class BlockShapes {
    private static final double EPSILON = 1.0E-7;

    private BlockShapes() {
    }

    /** Every block position the box touches (floor of each bound, inclusive). */
    static List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> positions = new ArrayList<>();
        int x0 = floor(box.f_82288_), y0 = floor(box.f_82289_), z0 = floor(box.f_82290_);
        int x1 = floor(box.f_82291_), y1 = floor(box.f_82292_), z1 = floor(box.f_82293_);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    /** The positions of colliding blocks whose shape overlaps the box (touching faces do not count). */
    static List<BlockPos> collidingBlocks(BlockGetter getter, AABB box) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : blocksIn(box.m_82400_(-EPSILON))) {
            BlockState state = getter.m_8055_(pos);
            if (!state.m_280555_()) {
                continue;
            }
            for (AABB part : boxes(getter, pos, state)) {
                if (part.intersects(box)) {
                    found.add(pos);
                    break;
                }
            }
        }
        return found;
    }

    /** A unit cube at the position, in world coordinates. */
    static VoxelShape cube(BlockPos pos) {
        return Shapes.box(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** The block's shape as world boxes. */
    private static List<AABB> boxes(BlockGetter getter, BlockPos pos, BlockState state) {
        // The shape is always asked for with an empty collision context, so the entity given to
        // ClipContext has no effect on which shapes are hit, unlike the real clip, which builds
        // its collision context from that entity.
        VoxelShape shape = state.m_60651_(getter, pos, CollisionContext.empty());
        Vec3 offset = new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        List<AABB> result = new ArrayList<>();
        for (AABB part : shape.toAabbs()) {
            result.add(part.m_82383_(offset));
        }
        return result;
    }

    /** Walks the blocks along the segment (3D DDA) and returns the first hit, else a miss. */
    static BlockHitResult clip(BlockGetter getter, ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        if (dx * dx + dy * dy + dz * dz > EPSILON) {
            int x = floor(from.f_82479_), y = floor(from.f_82480_), z = floor(from.f_82481_);
            int endX = floor(to.f_82479_), endY = floor(to.f_82480_), endZ = floor(to.f_82481_);
            int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
            double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
            double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
            double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
            double maxX = deltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
            double maxY = deltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
            double maxZ = deltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
            int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
            for (int i = 0; i <= steps; i++) {
                BlockHitResult hit = hitBlock(getter, context, new BlockPos(x, y, z), from, dx, dy, dz);
                if (hit != null) {
                    return hit;
                }
                if (maxX < maxY && maxX < maxZ) {
                    x += stepX;
                    maxX += deltaX;
                } else if (maxY < maxZ) {
                    y += stepY;
                    maxY += deltaY;
                } else {
                    z += stepZ;
                    maxZ += deltaZ;
                }
            }
        }
        return BlockHitResult.miss(to, nearest(-dx, -dy, -dz), BlockPos.m_274446_(to));
    }

    private static BlockHitResult hitBlock(BlockGetter getter, ClipContext context, BlockPos pos, Vec3 from,
            double dx, double dy, double dz) {
        BlockState state = getter.m_8055_(pos);
        List<AABB> parts = new ArrayList<>();
        if (context.stopsAt(state)) {
            parts.addAll(boxes(getter, pos, state));
        }
        if (context.stopsAt(state.m_60819_())) {
            // Any fluid that stops the ray is hit as a full unit cube in this stub, whereas the
            // real clip uses the fluid state's own shape, which is only as tall as the fluid's
            // height.
            parts.add(new AABB(pos));
        }
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB part : parts) {
            if (part.contains(from)) {
                Vec3 inside = from.m_82520_(dx * 0.001, dy * 0.001, dz * 0.001);
                return new BlockHitResult(inside, nearest(dx, dy, dz).m_122424_(), pos, true);
            }
            double[] entry = enter(part, from, dx, dy, dz);
            if (entry != null && entry[0] < bestT) {
                bestT = entry[0];
                Direction face = switch ((int) entry[1]) {
                    case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> dy > 0 ? Direction.DOWN : Direction.UP;
                    default -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
                };
                best = new BlockHitResult(from.m_82520_(dx * bestT, dy * bestT, dz * bestT), face, pos, false);
            }
        }
        return best;
    }

    /** Slab test of the segment against a box: {t of entry in [0, 1], axis of the entry face}, or null. */
    private static double[] enter(AABB box, Vec3 from, double dx, double dy, double dz) {
        double[] origin = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] dir = {dx, dy, dz};
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double near = 0.0, far = 1.0;
        int axis = -1;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(dir[a]) < 1.0E-12) {
                if (origin[a] < min[a] || origin[a] > max[a]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[a] - origin[a]) / dir[a];
            double t2 = (max[a] - origin[a]) / dir[a];
            double tNear = Math.min(t1, t2), tFar = Math.max(t1, t2);
            if (tNear > near || axis < 0 && tNear >= near) {
                near = tNear;
                axis = a;
            }
            far = Math.min(far, tFar);
            if (near > far) {
                return null;
            }
        }
        return axis < 0 ? null : new double[] {near, axis};
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return y >= 0 ? Direction.UP : Direction.DOWN;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
