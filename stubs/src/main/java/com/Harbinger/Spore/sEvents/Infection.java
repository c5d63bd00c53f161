// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.sEvents;

import java.util.Map;

import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The infection: a death dealt by an infected turns the victim into its infected form (or an
 * infested construct) in its place. A player leaves a scent, a cloud of weakness and an infected
 * player bearing the player's name.
 */
public final class Infection {
    /** The infected form of each kind of victim (by entity id). */
    public static final Map<String, String> CONVERSIONS = Map.of(
            "minecraft:villager", "inf_villager",
            "minecraft:wandering_trader", "inf_wanderer",
            "minecraft:pillager", "inf_pillager",
            "minecraft:vindicator", "inf_vindicator",
            "minecraft:evoker", "inf_evoker",
            "minecraft:witch", "inf_witch",
            "minecraft:drowned", "inf_drowned",
            "minecraft:iron_golem", "inf_contruct");

    private Infection() {
    }

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel serverLevel) || !(event.getSource().m_7639_() instanceof Infected)) {
            return;
        }
        if (victim instanceof Player player) {
            Level level = victim.m_9236_();
            level.m_7967_(placed(Sentities.create("scent", level), victim));
            AreaEffectCloud cloud = new AreaEffectCloud(EntityType.f_20476_, level);
            cloud.m_19716_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
            level.m_7967_(placed(cloud, victim));
            Entity infected = Sentities.create("inf_player", level);
            infected.m_6593_(player.m_7755_());
            level.m_7967_(placed(infected, victim));
            return;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(victim.m_6095_());
        String form = id == null ? null : CONVERSIONS.get(id.toString());
        if (form != null) {
            serverLevel.m_7967_(placed(Sentities.create(form, serverLevel), victim));
        }
    }

    private static Entity placed(Entity entity, Entity at) {
        entity.m_7678_(at.m_20185_(), at.m_20186_(), at.m_20189_(), at.m_146908_(), 0.0F);
        return entity;
    }
}
