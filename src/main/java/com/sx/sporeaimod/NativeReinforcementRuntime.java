/*
 * Inserts the offspring carried by a pod into the parent's lineage, charging a tracked mind's
 * infection points when the parent has one. Untracked parents go straight to MindLineageManager.
 * Tracked ones must be in the parent's level on the server thread, and the stored unit must be a
 * registered entity id in the spore namespace. The combined cost is deducted before insertion and
 * refunded if insertion fails and the pod is not found in the level.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Verwa product attribution boundary. */
public final class NativeReinforcementRuntime {
    private NativeReinforcementRuntime() {}
    public static boolean insert(Entity parent, Level rawLevel, Entity pod) {
        UUID mind = CalamityCultivationRuntime.trackedNativeMind(parent);
        if (mind == null) return MindLineageManager.insertNativeOffspring(rawLevel, parent, pod);
        if (!(rawLevel instanceof ServerLevel level) || parent.m_9236_() != level || !level.m_7654_().m_18695_()) return false;
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        String offspringId = storedUnit(pod); ResourceLocation id = ResourceLocation.m_135820_(offspringId);
        if (!parent.m_6084_() || id == null || !id.m_135827_().equals("spore") || !BuiltInRegistries.f_256780_.m_7804_(id)) { pod.m_146870_(); return false; }
        // Adding as long before clamping keeps two large costs from overflowing int; a sum above
        // Integer.MAX_VALUE is capped at Integer.MAX_VALUE.
        int cost = (int) Math.min(Integer.MAX_VALUE, (long) UnitNutrientCostService.cost("spore:verva") + UnitNutrientCostService.cost(offspringId));
        if (!data.tryDeductMindInfectionPoints(mind, cost)) { pod.m_146870_(); return false; }
        boolean inserted = false;
        // The finally block runs on a false result or an exception; if the level holds no entity
        // under the pod's UUID that is this pod, the pod is discarded and the cost added back,
        // clamped the same way.
        try { inserted = MindLineageManager.insertNativeOffspring(level, parent, pod); return inserted; }
        finally { if (!inserted && level.m_8791_(pod.m_20148_()) != pod) { pod.m_146870_(); data.setMindInfectionPoints(mind, (int) Math.min(Integer.MAX_VALUE, (long) data.getMindInfectionPoints(mind) + cost)); } }
    }
    private static String storedUnit(Entity pod) {
        // Returns an empty string unless the pod's class name matches exactly; otherwise reads a
        // public static data key by reflection and returns the string stored under it, or an empty
        // string on a reflection or cast failure.
        if (pod == null || !pod.getClass().getName().equals("com.Harbinger.Spore.Sentities.Organoids.Verwa")) return "";
        try { var field = pod.getClass().getField("STORED_MOB"); @SuppressWarnings("unchecked") EntityDataAccessor<String> key = (EntityDataAccessor<String>) field.get(null); return pod.m_20088_().m_135370_(key); }
        catch (ReflectiveOperationException | ClassCastException ignored) { return ""; }
    }
}
