/*
 * Builds a raid capability for a mob from its registry id, exact runtime class, navigation and
 * attributes. A null mob yields an empty id and class, so every flag stays false and hardness and
 * score are 0.
 */
package com.sx.sporeaimod;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;

/** Describes a mob's raid capability from its registry id, class and attributes. */
public final class WarCoreRaidCapabilityCatalog {
    private WarCoreRaidCapabilityCatalog() {
    }

    public static final List<String> IDS = SporeUnitCatalog.deployableUnitIds();

    public static WarCoreRaidTerrainRules.Capability describe(
        Mob mob,
        int finalCost
    ) {
        // Id in namespace:path form, or empty for a null mob.
        String id = mob == null ? "" : BuiltInRegistries.f_256780_
            .m_7981_(mob.m_6095_()).toString();
        String type = mob == null ? "" : mob.getClass().getName();
        // Both the id and the exact class name must match, so subclasses do not qualify.
        boolean water = (id.equals("spore:naiad")
            && type.equals("com.Harbinger.Spore.Sentities.EvolvedInfected.Naiad"))
            || (id.equals("spore:inf_drowned")
            && type.equals("com.Harbinger.Spore.Sentities.BasicInfected.InfectedDrowned"));
        if (water) {
            // Water units also need hybrid navigation and must not drown in water.
            water = mob.m_21573_().getClass().getName().equals(
                "com.Harbinger.Spore.Sentities.AI.HybridPathNavigation")
                && !mob.canDrownInFluidType(ForgeMod.WATER_TYPE.get());
        }

        // Exact match against the class that SporeUnitCatalog names for this id; an empty type is
        // excluded.
        boolean combat = !type.isEmpty()
            && type.equals(SporeUnitCatalog.raidCombatClass(id));

        // The digger flag only decides whether hardness is read; the capability carries just
        // hardness, which stays 0 for non-diggers.
        boolean digger = id.equals("spore:hvindicator")
            && type.equals("com.Harbinger.Spore.Sentities.Hyper.Hvindicator");
        double hardness = 0.0D;
        if (digger) {
            // getMethod finds only public methods. A missing method, a failed call or a non-Number
            // result leaves hardness at 0.
            try {
                hardness = ((Number) mob.getClass().getMethod("getBreaking").invoke(mob))
                    .doubleValue();
            } catch (ReflectiveOperationException | ClassCastException exception) {
                digger = false;
            }
        }
        // NaN, infinite or negative hardness is reset to 0.
        if (!Double.isFinite(hardness) || hardness < 0.0D) {
            digger = false;
            hardness = 0.0D;
        }

        double value = 0.0D;
        if (combat) {
            // Example: damage 5, health 40, speed 0.3 and role ordinal 2 give 20 + 8 + 3 + 6 = 37.
            // Capped health adds at most 40 and capped speed at most 10.
            double damage = mob.m_21133_(Attributes.f_22281_);
            double health = mob.m_21233_();
            double speed = mob.m_21133_(Attributes.f_22279_);
            // Score from damage, capped health, capped speed and tactical role.
            value = damage * 4.0D
                + Math.min(health, 200.0D) * 0.2D
                + Math.min(speed, 1.0D) * 10.0D
                + UnitTacticalRoleResolver.effectiveRole(
                    id, HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get()).ordinal() * 3;
            // A unit with no damage, or with a non-finite or non-positive score, is not a combat
            // unit.
            combat = damage > 0.0D && Double.isFinite(value) && value > 0.0D;
        }
        return new WarCoreRaidTerrainRules.Capability(
            id, combat, water, hardness, false, false, finalCost,
            combat ? value : 0.0D);
    }
}
