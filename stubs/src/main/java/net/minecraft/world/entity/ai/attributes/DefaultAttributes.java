// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

/**
 * Attribute suppliers by entity type: the stand-in's own types (vanilla and Spore) are put here by
 * EntityType; the mod's types come from Forge's EntityAttributeCreationEvent (ForgeHooks).
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    /** getSupplier: the one a mod gave in EntityAttributeCreationEvent, else the built-in one, else null. */
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier forge = ForgeHooks.getAttributesView().get(type);
        if (forge != null) {
            return forge;
        }
        synchronized (SUPPLIERS) {
            return SUPPLIERS.get(type);
        }
    }

    /** Registers the supplier of one of the stand-in's own types (EntityType's static init). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        synchronized (SUPPLIERS) {
            SUPPLIERS.put(type, supplier);
        }
    }
}
