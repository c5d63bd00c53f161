// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Organoids;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The hive's mind (spore:proto). Every {@link #SPREAD_INTERVAL} ticks it spreads brain remnants on
 * the ground around it. Once attacked it defends itself while its attacker lives: every
 * {@link #HELP_INTERVAL} ticks it sets out Verwa pods holding units ({@link #SummonHelpers}) and summons a unit at the attacker
 * ({@link #summonMob}). A hit from an attacker sets its signal at the attacker's place; while the
 * signal is active and no calamity or womb is near that place, it raises a womb there
 * ({@link #SummonConstructor}), and the signal goes out once the womb is in the world.
 */
public class Proto extends Organoid {
    public static final int SPREAD_INTERVAL = 200;
    public static final int HELP_INTERVAL = 200;
    /** How far from a signalled place a calamity or womb counts as already there. */
    public static final double CALAMITY_RANGE = 64.0D;
    private static final List<String> HELPERS = List.of("spore:knight", "spore:leaper", "spore:spitter", "spore:braiomil");
    private Signal signal = new Signal(false, BlockPos.f_121853_);

    public Proto(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** A call for a calamity: whether it is set and where. */
    public record Signal(boolean active, BlockPos pos) {
    }

    public Signal getSignal() {
        return signal;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && source.m_7639_() != null && source.m_7639_() != this) {
            signal = new Signal(true, source.m_7639_().m_20183_());
        }
        return hurt;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        if (f_19797_ % SPREAD_INTERVAL == 0) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            BlockPos at = m_20183_().m_7918_(random.nextInt(-4, 5), 0, random.nextInt(-4, 5));
            trySpreadBlockAt(m_9236_().m_8055_(at).m_60795_() ? at.m_7495_() : at);
        }
        LivingEntity attacker = m_21188_();
        if (attacker != null && attacker.m_6084_() && f_19797_ % HELP_INTERVAL == 0) {
            SummonHelpers();
            summonMob(HELPERS.get(ThreadLocalRandom.current().nextInt(HELPERS.size())), attacker);
        }
        if (signal.active() && checkForCalamities(signal.pos())) {
            SummonConstructor(m_9236_(), this, signal.pos());
        }
    }

    /** Turns the block at pos into brain remnants. */
    void trySpreadBlockAt(BlockPos pos) {
        m_9236_().m_7731_(pos, BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("spore", "brain_remnants")).m_49966_(), 3);
    }

    /** Sets out two pods beside the Proto, each holding a helper unit. */
    void SummonHelpers() {
        Level level = m_9236_();
        for (int i = 0; i < 2; i++) {
            if (Sentities.create("verva", level) instanceof Verwa pod) {
                pod.setStoredMob(HELPERS.get(ThreadLocalRandom.current().nextInt(HELPERS.size())));
                pod.m_7678_(m_20185_() + (i == 0 ? 2.0D : -2.0D), m_20186_(), m_20189_(), 0.0F, 0.0F);
                level.m_7967_(pod);
            }
        }
    }

    /** Summons one unit of the id beside the Proto, aimed at the target. */
    void summonMob(String id, LivingEntity target) {
        Entity unit = Sentities.create(ResourceLocation.m_135820_(id).m_135815_(), m_9236_());
        if (unit == null) {
            return;
        }
        unit.m_7678_(m_20185_(), m_20186_(), m_20189_() + 2.0D, 0.0F, 0.0F);
        if (unit instanceof Monster monster) {
            monster.m_6710_(target);
        }
        Level level = m_9236_();
        level.m_7967_(unit);
    }

    /** Whether no calamity and no womb is within {@link #CALAMITY_RANGE} of pos. */
    public boolean checkForCalamities(BlockPos pos) {
        return m_9236_().m_6249_(this, new AABB(pos).m_82400_(CALAMITY_RANGE), entity -> {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            return entity instanceof Womb || id != null && "spore".equals(id.m_135827_()) && Sentities.CALAMITIES.contains(id.m_135815_());
        }).isEmpty();
    }

    /** Raises a womb at pos; the signal goes out once the womb is in the world. */
    void SummonConstructor(Level level, Entity entity, BlockPos pos) {
        Entity womb = Sentities.create("reconstructor", level);
        womb.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        if (level.m_7967_(womb)) {
            signal = new Signal(false, pos);
        }
    }
}
