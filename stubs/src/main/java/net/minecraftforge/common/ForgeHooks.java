// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

/** Forge's hooks into game logic. */
public final class ForgeHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new HashMap<>();

    private ForgeHooks() {
    }

    /** Mob griefing allowed and no listener canceled the LivingDestroyBlockEvent. */
    public static boolean canEntityDestroy(Level level, BlockPos pos, LivingEntity entity) {
        return ForgeEventFactory.getMobGriefingEvent(level, entity)
                && ForgeEventFactory.onEntityDestroyBlock(entity, pos, level.m_8055_(pos));
    }

    /**
     * The default attributes mods gave in EntityAttributeCreationEvent (filled by
     * standin.ModLoader); living entities of these types start with them.
     */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(FORGE_ATTRIBUTES);
    }

    /** The map EntityAttributeCreationEvent fills (used by standin.ModLoader). */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributeTarget() {
        return FORGE_ATTRIBUTES;
    }
}
