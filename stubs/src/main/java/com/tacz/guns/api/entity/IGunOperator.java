// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.api.entity;

import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.ModernKineticGunItem;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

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
        /** How far a bullet flies, in blocks, and the damage it deals. */
        private static final double RANGE = 64.0D;
        private static final float DAMAGE = 5.0F;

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

        /**
         * Needs a gun in the main hand, drawn, with ammo in it; then one round leaves it as a bullet
         * along pitch and yaw from the shooter's eyes.
         */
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
            gun.setCurrentAmmoCount(held, gun.getCurrentAmmoCount(held) - 1);
            fire(pitch.get(), yaw.get());
            return ShootResult.SUCCESS;
        }

        /** The bullet: a ray stopped by the first colliding block, hurting the first living entity on it. */
        private void fire(float pitch, float yaw) {
            double p = Math.toRadians(pitch);
            double y = Math.toRadians(-yaw);
            Vec3 step = new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)).m_82490_(0.1D);
            Vec3 from = shooter.m_146892_();
            Vec3 to = shooter.m_9236_().m_45547_(new ClipContext(from, from.m_82549_(step.m_82490_(RANGE * 10)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).m_82450_();
            List<LivingEntity> near = shooter.m_9236_().m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(1.0D),
                    entity -> entity != shooter && entity.m_6084_());
            for (Vec3 point = from; point.m_82557_(from) <= to.m_82557_(from); point = point.m_82549_(step)) {
                for (LivingEntity entity : near) {
                    if (entity.m_20191_().contains(point)) {
                        entity.m_6469_(new DamageSource("bullet", shooter), DAMAGE);
                        return;
                    }
                }
            }
        }

        @Override
        public void bolt() {
            // A drawn gun is always bolted here.
        }

        /** Fills the gun in the main hand with tacz:ammo taken from the shooter's item handler (its inventory). */
        @Override
        public void reload() {
            ItemStack held = shooter.m_21205_();
            com.tacz.guns.api.item.IGun gun = com.tacz.guns.api.item.IGun.getIGunOrNull(held);
            IItemHandler inventory = shooter.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            for (int slot = 0; gun != null && inventory != null && slot < inventory.getSlots(); slot++) {
                int missing = ModernKineticGunItem.MAX_AMMO - gun.getCurrentAmmoCount(held);
                if (missing > 0 && inventory.getStackInSlot(slot).m_41720_() instanceof AmmoItem) {
                    gun.setCurrentAmmoCount(held, gun.getCurrentAmmoCount(held)
                            + inventory.extractItem(slot, missing, false).m_41613_());
                }
            }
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
