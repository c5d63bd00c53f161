// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Moves its mob each tick: straight toward the wanted position (set by the navigation, one
 * request per tick) or sideways/forward when strafing, at the speed modifier times the mob's
 * MOVEMENT_SPEED in blocks per tick. No physics, no pathfinding.
 */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        if (operation != Operation.STRAFE) {
            operation = Operation.MOVE_TO;
        }
    }

    /** strafe: forward/right in -1..1 relative to the mob's facing, at the current speed modifier. */
    public void m_24988_(float forward, float right) {
        this.operation = Operation.STRAFE;
        this.strafeForwards = forward;
        this.strafeRight = right;
    }

    /** tick */
    public void m_8126_() {
        double speed = speedModifier * mob.m_21133_(Attributes.f_22279_);
        if (operation == Operation.STRAFE) {
            operation = Operation.WAIT;
            double yaw = Math.toRadians(mob.m_146908_());
            double x = strafeRight * Math.cos(yaw) - strafeForwards * Math.sin(yaw);
            double z = strafeForwards * Math.cos(yaw) + strafeRight * Math.sin(yaw);
            Vec3 input = new Vec3(x, 0.0D, z);
            if (input.m_82556_() > 1.0D) {
                input = input.m_82541_();
            }
            mob.f_20902_ = strafeForwards;
            mob.f_20900_ = strafeRight;
            mob.m_6478_(MoverType.SELF, input.m_82490_(speed));
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            Vec3 delta = new Vec3(wantedX - mob.m_20185_(), wantedY - mob.m_20186_(), wantedZ - mob.m_20189_());
            double distance = delta.m_82553_();
            if (distance < 1.0E-4D) {
                mob.f_20902_ = 0.0F;
                return;
            }
            if (delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ > 1.0E-6D) {
                float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D);
                mob.m_146922_(rotlerp(mob.m_146908_(), yaw, 90.0F));
            }
            mob.f_20902_ = (float) speedModifier;
            mob.m_6478_(MoverType.SELF, delta.m_82490_(Math.min(distance, speed) / distance));
        } else {
            mob.f_20902_ = 0.0F;
            mob.f_20900_ = 0.0F;
        }
    }

    /** rotlerp: turns from one angle toward another by at most maxStep degrees. */
    protected float rotlerp(float from, float to, float maxStep) {
        float diff = wrapDegrees(to - from);
        diff = Math.max(-maxStep, Math.min(maxStep, diff));
        return from + diff;
    }

    static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE
    }
}
