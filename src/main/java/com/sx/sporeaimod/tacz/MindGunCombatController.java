/*
 * Drives one gun-holding entity against a target, one tick at a time, through TaczCompat. Each
 * tick first checks readiness, a 64-block range and m_142582_. It then turns body and head toward
 * a point led along the target's motion, aims, and either asks for a reload or shoots. Two tick
 * counters throttle shots and reload requests. tick, fireAtTarget and requestReload all read or
 * set them. stop() only drops aiming.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.tacz.guns.api.entity.ShootResult;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MindGunCombatController {
    private final HumanoidMindEntity entity;
    /**
     * Set to 1 by a SUCCESS shot and counted down at the top of each tick.
     */
    private int localShotCooldown = 0;
    /**
     * Set to 10 by each reload request, so requests are at least 10 ticks apart.
     */
    private int reloadRequestCooldown = 0;

    public MindGunCombatController(HumanoidMindEntity entity) {
        this.entity = entity;
    }

    public void tick(LivingEntity target) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // Both counters count down before any early return, so they keep running while there is no
        // target or the entity is not ready.
        if (localShotCooldown > 0) localShotCooldown--;
        if (reloadRequestCooldown > 0) reloadRequestCooldown--;

        if (!TaczCompat.isCombatReady(entity) || target == null || !target.m_6084_()) {
            stopAiming();
            return;
        }

        double distanceSqr = entity.m_20280_(target);
        // The squared distance is compared with 64 * 64 = 4096, which avoids a square root.
        if (distanceSqr > 64.0 * 64.0) { stopAiming(); return; }
        if (!entity.m_142582_(target)) { stopAiming(); return; }

        aimAtTarget(target);
        TaczCompat.aim(entity, true);

        if (TaczCompat.isReloading(entity)) return;

        // An empty magazine leads to a reload request instead of a shot. requestReload applies its
        // own 10-tick throttle.
        if (TaczCompat.getAmmo(entity.m_21205_()) <= 0) {
            requestReload();
            return;
        }

        // localShotCooldown is 1 after a successful shot and drops to 0 at the top of the next tick, so this
        // allows at most one shot per tick.
        if (localShotCooldown > 0) return;
        fireAtTarget(target);
    }

    public void stop() {
        if (!entity.m_9236_().m_5776_()) stopAiming();
    }

    /**
     * The rotation is recomputed here so the shot uses the same led direction as aimAtTarget.
     * NO_AMMO asks for a reload, NEED_BOLT works the bolt, and every other result is ignored.
     */
    private void fireAtTarget(LivingEntity target) {
        float[] rotation = calculateAimRotation(target);
        ShootResult result = TaczCompat.shoot(entity, rotation[0], rotation[1]);
        switch (result) {
            case SUCCESS -> localShotCooldown = 1;
            case NO_AMMO -> requestReload();
            case NEED_BOLT -> TaczCompat.bolt(entity);
            default -> {}
        }
    }

    private void requestReload() {
        // A request is skipped while the throttle runs or a reload is already in progress.
        if (reloadRequestCooldown > 0 || TaczCompat.isReloading(entity)) return;
        TaczCompat.reload(entity);
        reloadRequestCooldown = 10;
    }

    private void aimAtTarget(LivingEntity target) {
        float[] rotation = calculateAimRotation(target);
        entity.m_21563_().m_24960_(target, 30.0F, 30.0F);
        entity.m_146922_(rotation[1]);
        entity.m_146926_(rotation[0]);
        entity.m_5616_(rotation[1]);
        entity.f_20883_ = rotation[1];
    }

    /**
     * Returns {pitch, yaw} in that order, and callers index it that way.
     */
    private float[] calculateAimRotation(LivingEntity target) {
        Vec3 from = entity.m_146892_();
        double distance = Math.sqrt(entity.m_20280_(target));
        // Lead the target by up to 8 ticks of its current motion
        double predictionTicks = Math.min(8.0, Math.max(0.0, distance * 0.08));
        // The lead is distance * 0.08 ticks. At 25 blocks that is 2 ticks of the target's
        // velocity, and it reaches the cap of 8 at 100 blocks.
        Vec3 predicted = target.m_146892_().m_82549_(target.m_20184_().m_82490_(predictionTicks));
        Vec3 direction = predicted.m_82546_(from);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // atan2(z, x) minus 90 gives Minecraft yaw. A direction of (0, 0, 1) gives 90 - 90 = 0.
        float yaw = (float) Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0F;
        // The sign is negated so that a target above the eyes gives a negative pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, horizontal));
        return new float[] { pitch, yaw };
    }

    /**
     * aim(false) is only sent while a gun is held.
     */
    private void stopAiming() {
        if (TaczCompat.isHoldingGun(entity)) TaczCompat.aim(entity, false);
    }
}
