// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A mob's navigation without pathfinding: a path is just its target block, which the mob walks
 * to in a straight line (through its MoveControl, at the speed modifier times MOVEMENT_SPEED).
 * The path is done once the mob is within reach of the block's bottom centre (or within the
 * path's accuracy).
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** createPath(pos, accuracy): null for a null target. */
    public Path m_7864_(BlockPos pos, int accuracy) {
        return pos == null ? null : new Path(pos.m_7949_(), accuracy);
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    /**
     * moveTo(entity, speed): toward where the entity stands now; feet that sink into a solid block
     * (a rider sitting low on a seat) stand on top of it, as a path never leads into the ground.
     */
    public boolean m_5624_(Entity entity, double speed) {
        BlockPos feet = entity.m_20183_();
        return m_26536_(m_7864_(level.m_8055_(feet).m_280296_() ? feet.m_7494_() : feet, 1), speed);
    }

    /** moveTo(path, speed): false (and stopped) for a null path. */
    public boolean m_26536_(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    /** isDone */
    public boolean m_26571_() {
        return path == null;
    }

    /** stop */
    public void m_26573_() {
        path = null;
    }

    /** tick: ends the path once reached, otherwise asks the move control to go on toward it. */
    public void m_7638_() {
        if (path == null) {
            return;
        }
        if (reached()) {
            path = null;
            return;
        }
        BlockPos target = path.m_77406_();
        mob.m_21566_().m_6849_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, speedModifier);
    }

    private boolean reached() {
        BlockPos target = path.m_77406_();
        double dx = target.m_123341_() + 0.5D - mob.m_20185_();
        double dz = target.m_123343_() + 0.5D - mob.m_20189_();
        double dy = target.m_123342_() - mob.m_20186_();
        float width = mob.m_20205_();
        double reach = Math.max(width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F, path.accuracy());
        return dx * dx + dz * dz <= reach * reach && Math.abs(dy) < 1.0D + path.accuracy();
    }
}
