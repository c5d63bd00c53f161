// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.BaseEntities;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import com.Harbinger.Spore.Core.Seffects;
import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.AI.HybridPathNavigation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

/**
 * An infected: it takes as its target the nearest living entity that {@link #TARGET_SELECTOR}
 * accepts, chases it and strikes it with its ATTACK_DAMAGE. It may be linked to a hive
 * ({@link #setLinked}). Infected that can evolve do so after {@link #EVOLUTION_TICKS} ticks alive;
 * one that has landed no hit for {@link #STARVE_TICKS} ticks starves. A landed hit leaves the
 * mycelium effect (spore:mycelium_ef) on a living target for ten seconds.
 */
public class Infected extends Monster {
    /** Ticks an infected lives before it evolves (only the kinds that evolve). */
    public static final int EVOLUTION_TICKS = 6000;
    /** Ticks without a landed hit after which an infected starves (Starvation, until it hits again). */
    public static final int STARVE_TICKS = 6000;
    /** The kinds an infected that evolves may become. */
    protected static final List<String> EVOLUTIONS = List.of("knight", "griefer", "leaper", "slasher", "brute", "scamper");
    private static final EntityDataAccessor<Boolean> LINKED = SynchedEntityData.m_135353_(Infected.class, EntityDataSerializers.f_135035_);

    /** Which living entities this infected may target: by default any living entity that is not a Spore mob. */
    public Predicate<LivingEntity> TARGET_SELECTOR = SelectorGoals::foreign;
    private int evolution;
    private int hunger;

    public Infected(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(LINKED, false);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Linked", isLinked());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_20088_().m_135381_(LINKED, tag.m_128471_("Linked"));
    }

    /** Whether this kind swims: then it moves on land and in water alike and does not drown. */
    protected boolean swims() {
        return false;
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return swims() ? new HybridPathNavigation(this, level) : super.m_6037_(level);
    }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return !(swims() && type == ForgeMod.WATER_TYPE.get()) && super.canDrownInFluidType(type);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(2, new SelectorGoals.Melee(this));
        f_21346_.m_25352_(1, new SelectorGoals.Target(this, () -> TARGET_SELECTOR));
    }

    /** Links this infected to a hive (true) or unlinks it (false; null counts as false). */
    public void setLinked(Boolean linked) {
        m_20088_().m_135381_(LINKED, Boolean.TRUE.equals(linked));
    }

    public boolean isLinked() {
        return m_20088_().m_135370_(LINKED);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        if (++hunger >= STARVE_TICKS && !m_21023_(Seffects.STARVATION)) {
            m_7292_(new MobEffectInstance(Seffects.STARVATION, 200, 0));
        }
        if (++evolution >= EVOLUTION_TICKS) {
            evolution = 0;
            evolve();
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit) {
            hunger = 0;
            if (target instanceof LivingEntity living) {
                living.m_147207_(new MobEffectInstance(Seffects.MYCELIUM, 200, 0), this);
            }
        }
        return hit;
    }

    /** What this kind becomes when it evolves; the plain infected does not evolve. */
    protected void evolve() {
    }

    /** A new unit of one of the kinds (paths of spore: ids) at the source's place; null for an unknown kind. */
    protected static Entity evolution(Infected source, List<String> kinds, Level level) {
        Entity replacement = Sentities.create(kinds.get(ThreadLocalRandom.current().nextInt(kinds.size())), level);
        if (replacement != null) {
            replacement.m_7678_(source.m_20185_(), source.m_20186_(), source.m_20189_(), source.m_146908_(), 0.0F);
        }
        return replacement;
    }
}
