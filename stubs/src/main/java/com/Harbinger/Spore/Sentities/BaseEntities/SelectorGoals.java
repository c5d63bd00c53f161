// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.BaseEntities;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;

/** The Spore mobs' plain target and melee goals (the stand-in's zombie uses them too). */
public final class SelectorGoals {
    private SelectorGoals() {
    }

    /** The default selector: a living entity that is not itself a Spore mob (of a spore: type). */
    public static boolean foreign(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return entity.m_6084_() && (id == null || !"spore".equals(id.m_135827_()));
    }

    /**
     * Breaks the solid blocks in the mob's way toward the target: the column one step ahead of it,
     * from its feet to the top of its body. A lone block at its feet with room for the mob above it
     * is a step the mob jumps onto, as a walking mob does, and stays. Each block goes only if the
     * game's hooks let this mob destroy it ({@code ForgeHooks.canEntityDestroy}: the mob griefing
     * check, then the LivingDestroyBlockEvent); unbreakable blocks (negative destroy time) stay.
     */
    public static void breakInWay(Mob mob, LivingEntity target) {
        Level level = mob.m_9236_();
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (level.f_46443_ || length < 1.0E-3D) {
            return;
        }
        double step = mob.m_20205_() / 2.0D + 0.5D;
        BlockPos ahead = BlockPos.m_274561_(mob.m_20185_() + dx / length * step, mob.m_20186_(), mob.m_20189_() + dz / length * step);
        int height = (int) Math.max(1, Math.ceil(mob.m_20206_()));
        boolean climbable = true;
        for (int up = 1; up <= height; up++) {
            climbable &= !level.m_8055_(ahead.m_7918_(0, up, 0)).m_280296_();
        }
        if (climbable) {
            return;
        }
        for (int up = 0; up < height; up++) {
            BlockPos pos = ahead.m_7918_(0, up, 0);
            BlockState state = level.m_8055_(pos);
            if (state.m_280296_() && state.m_60800_(level, pos) >= 0.0F && ForgeHooks.canEntityDestroy(level, pos, mob)) {
                level.m_7471_(pos, false);
            }
        }
    }

    /** Picks the nearest accepted living entity in follow range while the mob has no live target. */
    public static final class Target extends Goal {
        private final Mob mob;
        private final Supplier<Predicate<LivingEntity>> selector;
        private LivingEntity found;

        public Target(Mob mob, Supplier<Predicate<LivingEntity>> selector) {
            this.mob = mob;
            this.selector = selector;
            m_7021_(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity current = mob.m_5448_();
            if (current != null && current.m_6084_() || mob.f_19797_ % 10 != 0) {
                return false;
            }
            Predicate<LivingEntity> accepts = selector.get();
            double range = mob.m_21133_(Attributes.f_22277_);
            found = mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(range),
                            entity -> entity != mob && accepts != null && accepts.test(entity)
                                    && mob.m_20280_(entity) <= range * range)
                    .stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
            return found != null;
        }

        @Override
        public boolean m_8045_() {
            return false;
        }

        @Override
        public void m_8056_() {
            mob.m_6710_(found);
        }
    }

    /**
     * Walks straight at the target, breaking the blocks in its way ({@link #breakInWay}) unless it is
     * a mob that never breaks blocks, and strikes it once in reach, at most once a second; a mob that
     * shoots also shoots at it from up to {@link #RANGE} blocks, once every two seconds.
     */
    public static final class Melee extends Goal {
        static final double RANGE = 15.0D;
        private final Mob mob;
        private final boolean breaks;
        private int cooldown;

        public Melee(Mob mob) {
            this(mob, true);
        }

        public Melee(Mob mob, boolean breaks) {
            this.mob = mob;
            this.breaks = breaks;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) {
                return;
            }
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            mob.m_21573_().m_5624_(target, 1.0D);
            if (breaks) {
                breakInWay(mob, target);
            }
            double reach = mob.m_20205_() * 2.0F * mob.m_20205_() * 2.0F + target.m_20205_();
            if (--cooldown > 0) {
                return;
            }
            if (mob.m_20280_(target) <= reach) {
                cooldown = 20;
                mob.m_7327_(target);
            } else if (mob instanceof RangedAttackMob shooter && mob.m_20280_(target) <= RANGE * RANGE) {
                cooldown = 40;
                shooter.m_6504_(target, 1.0F);
            }
        }
    }
}
