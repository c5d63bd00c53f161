/*
 * Runs gun combat for one entity each tick through TaczCompatV2 as a chain of gates: side, eating,
 * live target, gun held or equipped from inventory, drawn, reloading, drawing, ammo, sight and
 * facing. Only a tick that clears every gate locks on and shoots. drawnStack records the last
 * drawn item, so a swap forces a draw. triggerCooldown spaces non-auto shots by the gun's own
 * interval. movementCooldown throttles path requests toward the target. Movement is picked by
 * MindGunEngagementRules, and stop() clears both cooldowns.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MindGunCombatControllerV2 {
    private final HumanoidMindEntity entity;
    /**
     * Copy of the last drawn gun. Empty means nothing has been drawn yet. Only the item is
     * compared, so another stack of the same item is not drawn again.
     */
    private ItemStack drawnStack = ItemStack.f_41583_;
    private int triggerCooldown;
    private int movementCooldown;

    public MindGunCombatControllerV2(HumanoidMindEntity entity) {
        this.entity = entity;
    }

    public void tick(LivingEntity target) {
        // While eating, stop() runs as well. Otherwise the early return leaves all state
        // untouched.
        if (entity.m_9236_().m_5776_() || entity.isEating()) {
            if (entity.isEating()) stop();
            return;
        }

        if (target == null || !target.m_6084_()) {
            stop();
            return;
        }

        if (!TaczCompatV2.isHoldingGun(entity)) {
            if (!TaczCompatV2.equipGunFromInventory(entity)) {
                stop();
                return;
            }
            // Clearing drawnStack makes the draw branch below run for the newly equipped gun.
            drawnStack = ItemStack.f_41583_;
            triggerCooldown = 0;
            movementCooldown = 0;
        }

        ItemStack gun = entity.m_21205_();
        if (!TaczCompatV2.isGun(gun)) {
            stop();
            return;
        }

        // A newly held gun has to be drawn before it can be used
        if (drawnStack.m_41619_() || gun.m_41720_() != drawnStack.m_41720_()) {
            // The copy keeps the record independent of the held stack. Returning here means
            // nothing is fired on the draw tick.
            drawnStack = gun.m_41777_();
            TaczCompatV2.draw(entity);
            TaczCompatV2.aim(entity, false);
            triggerCooldown = 0;
            return;
        }

        if (TaczCompatV2.isReloading(entity)) {
            TaczCompatV2.aim(entity, false);
            // While reloading, the entity keeps looking at the target at a slow speed and stops
            // pathing, so it stands still.
            entity.m_21563_().m_24950_(target.m_20185_(), target.m_20188_(), target.m_20189_(), 30.0F, 30.0F);
            entity.m_21573_().m_26573_();
            return;
        }

        if (TaczCompatV2.isDrawing(entity)) {
            TaczCompatV2.aim(entity, false);
            return;
        }

        if (TaczCompatV2.getAmmo(gun) <= 0) {
            TaczCompatV2.aim(entity, false);
            TaczCompatV2.reload(entity);
            return;
        }

        // The countdown only runs past the reload, draw and ammo gates, so it pauses while those
        // are in progress.
        if (triggerCooldown > 0) triggerCooldown--;

        // A speed of 360 makes the look snap to the target in one tick.
        entity.m_21563_().m_24950_(target.m_20185_(), target.m_20188_(), target.m_20189_(), 360.0F, 360.0F);
        // Movement is updated before the sight check, so the entity still approaches or retreats
        // without a clear view.
        updateCombatMovement(target);

        if (!entity.m_21574_().m_148306_(target)) {
            TaczCompatV2.aim(entity, false);
            return;
        }

        float[] rotation = calculateFastHeadLock(target);
        float targetYaw = rotation[1];
        float currentYaw = entity.f_20885_;
        // Trace for yawDiff: with current 100 and target 0, the diff is 100, so smoothYaw is 50.
        // The next tick gives 50, so 25. The tick after that falls under 45 and locks on.
        float yawDiff = Mth.m_14177_(currentYaw - targetYaw);

        // Turn halfway towards the target first when it is far off to the side
        if (Math.abs(yawDiff) > 45.0F) {
            TaczCompatV2.aim(entity, false);
            float smoothYaw = currentYaw - (yawDiff * 0.5F);
            entity.m_146922_(smoothYaw);
            entity.f_20885_ = smoothYaw;
            entity.f_20883_ = smoothYaw;
            return;
        }

        TaczCompatV2.aim(entity, true);
        entity.m_146922_(targetYaw);
        entity.m_146926_(rotation[0]);
        entity.f_20885_ = targetYaw;
        entity.f_20883_ = targetYaw;

        FireMode mode = getFireMode(gun);
        // Non-auto modes wait out triggerCooldown. AUTO ignores it.
        if (mode != FireMode.AUTO && triggerCooldown > 0) return;

        if (mode == FireMode.AUTO) {
            // AUTO tries at most twice per tick. It retries only when the first result is none of
            // SUCCESS, NO_AMMO, NEED_BOLT or NOT_DRAW, so at most one shot succeeds per tick.
            for (int i = 0; i < 2; i++) {
                ShootResult result = TaczCompatV2.shoot(entity, rotation[0], rotation[1]);
                handleResult(result, gun, mode);
                if (result == ShootResult.SUCCESS || result == ShootResult.NO_AMMO
                        || result == ShootResult.NEED_BOLT || result == ShootResult.NOT_DRAW) {
                    break;
                }
            }
            return;
        }

        ShootResult result = TaczCompatV2.shoot(entity, rotation[0], rotation[1]);
        handleResult(result, gun, mode);
    }

    private void updateCombatMovement(LivingEntity target) {
        // RETREAT clears the path and walks backwards at -0.75 every tick. APPROACH asks for a
        // path at 1.15 speed, then waits while the cooldown counts 10 down to 0, so it re-paths
        // every 11 ticks. Any other result holds position while the cooldown keeps counting down.
        double distance = entity.m_20270_(target);
        MindGunEngagementRules.Movement movement = MindGunEngagementRules.movement(
                distance,
                entity.m_21574_().m_148306_(target)
        );
        if (movement == MindGunEngagementRules.Movement.RETREAT) {
            entity.m_21573_().m_26573_();
            entity.m_21566_().m_24988_(-0.75F, 0.0F);
            movementCooldown = 0;
        } else if (movement == MindGunEngagementRules.Movement.APPROACH) {
            if (movementCooldown <= 0) {
                entity.m_21573_().m_5624_(target, 1.15D);
                movementCooldown = 10;
            } else {
                movementCooldown--;
            }
        } else {
            entity.m_21573_().m_26573_();
            entity.m_21566_().m_24988_(0.0F, 0.0F);
            if (movementCooldown > 0) movementCooldown--;
        }
    }

    private void handleResult(ShootResult result, ItemStack gun, FireMode mode) {
        switch (result) {
            // AUTO gets 0 so the next tick can fire again. Other modes wait for the gun's interval
            // in ticks.
            case SUCCESS -> triggerCooldown = mode == FireMode.AUTO ? 0 : getTriggerIntervalTicks(gun, mode);
            case NEED_BOLT -> {
                TaczCompatV2.bolt(entity);
                triggerCooldown = 1;
            }
            case NO_AMMO -> {
                TaczCompatV2.aim(entity, false);
                TaczCompatV2.reload(entity);
                triggerCooldown = 2;
            }
            case NOT_DRAW -> {
                TaczCompatV2.draw(entity);
                triggerCooldown = 0;
            }
            default -> {}
        }
    }

    private FireMode getFireMode(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        return gun == null ? FireMode.UNKNOWN : gun.getFireMode(gunStack);
    }

    /**
     * Converts milliseconds to ticks at 50 ms per tick, rounding up, with a minimum of 1. For
     * example, 120 ms becomes 2.4, which rounds to 3 ticks. A missing gun or index gives 2, and
     * any mode other than SEMI or BURST gives 1.
     */
    private int getTriggerIntervalTicks(ItemStack gunStack, FireMode mode) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) return 2;
        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(gun.getGunId(gunStack));
        if (index.isEmpty()) return 2;
        GunData gunData = index.get().getGunData();
        if (mode == FireMode.SEMI) {
            long intervalMs = gunData.getShootInterval(entity, mode, gunStack);
            return Math.max(1, (int) Math.ceil(intervalMs / 50.0D));
        }
        if (mode == FireMode.BURST) {
            long intervalMs = gunData.getBurstShootInterval();
            return Math.max(1, (int) Math.ceil(intervalMs / 50.0D));
        }
        return 1;
    }

    /**
     * Aims at the target's present position at m_20188_ height, with no lead for its motion.
     */
    private float[] calculateFastHeadLock(LivingEntity target) {
        Vec3 from = entity.m_146892_();
        Vec3 head = new Vec3(target.m_20185_(), target.m_20188_(), target.m_20189_());
        Vec3 direction = head.m_82546_(from);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Math.atan2(direction.f_82480_, horizontal) * 180.0 / Math.PI);
        return new float[] { pitch, yaw };
    }

    /**
     * Aim and movement are only touched off the m_5776_ side while holding a gun, but the
     * cooldowns are cleared in every case. drawnStack is kept, so stopping does not force a
     * redraw.
     */
    public void stop() {
        if (!entity.m_9236_().m_5776_() && TaczCompatV2.isHoldingGun(entity)) {
            TaczCompatV2.aim(entity, false);
            entity.m_21573_().m_26573_();
            entity.m_21566_().m_24988_(0.0F, 0.0F);
        }
        triggerCooldown = 0;
        movementCooldown = 0;
    }
}
