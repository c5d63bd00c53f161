// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.api.entity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A living entity's gun handling: draw, aim, shoot, bolt and reload. */
public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        synchronized (EntityGunOperator.OPERATORS) {
            return EntityGunOperator.OPERATORS.computeIfAbsent(entity, EntityGunOperator::new);
        }
    }

    void draw(Supplier<ItemStack> gunItemSupplier);

    void aim(boolean isAim);

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    void bolt();

    void reload();

    int getSynDrawCoolDown();

    boolean getSynIsAiming();

    float getSynAimingProgress();

    ReloadState getSynReloadState();

    /** The operator state each living entity carries. */
    final class EntityGunOperator implements IGunOperator {
        static final Map<LivingEntity, IGunOperator> OPERATORS = new WeakHashMap<>();

        private final LivingEntity shooter;
        private final ReloadState reloadState = new ReloadState();
        private ItemStack drawn = ItemStack.f_41583_;
        private boolean aiming;

        EntityGunOperator(LivingEntity shooter) {
            this.shooter = shooter;
        }

        @Override
        public void draw(Supplier<ItemStack> gunItemSupplier) {
            drawn = gunItemSupplier.get();
            aiming = false;
        }

        @Override
        public void aim(boolean isAim) {
            aiming = isAim;
        }

        /** Needs a gun in the main hand, drawn, with ammo in it. */
        @Override
        public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
            ItemStack held = shooter.m_21205_();
            com.tacz.guns.api.item.IGun gun = com.tacz.guns.api.item.IGun.getIGunOrNull(held);
            if (gun == null) {
                return ShootResult.NOT_GUN;
            }
            if (held != drawn) {
                return ShootResult.NOT_DRAW;
            }
            if (gun.getCurrentAmmoCount(held) <= 0) {
                return ShootResult.NO_AMMO;
            }
            return ShootResult.SUCCESS;
        }

        @Override
        public void bolt() {
            // A drawn gun is always bolted here.
        }

        @Override
        public void reload() {
            // No ammunition reaches a shooter in the stand-in, so no reload starts.
        }

        @Override
        public int getSynDrawCoolDown() {
            return 0;
        }

        @Override
        public boolean getSynIsAiming() {
            return aiming;
        }

        @Override
        public float getSynAimingProgress() {
            return aiming ? 1.0F : 0.0F;
        }

        @Override
        public ReloadState getSynReloadState() {
            return reloadState;
        }
    }
}
