/*
 * Records which mind a non-mind entity belongs to and why, storing both in the entity's persistent
 * data through MindAffiliationState and notifying MindArmyCensusRuntime after each write or clear.
 * Mind entities are never tagged: their owner is their own mind id, so ownership lookups and rival
 * checks treat a mind and its followers alike. When the server loads a saved entity, onEntityJoin
 * moves older helper-based ownership into the current keys before lower-priority handlers see it.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindAffiliationManager {
   private static final String AFFILIATED_MIND_ID_KEY = "spore_ai_affiliated_mind_id";
   private static final String AFFILIATION_SOURCE_KEY = "spore_ai_affiliation_source";

   private MindAffiliationManager() {
   }

   /**
    * Null entities, null mind ids and mind entities are ignored, and a null source is stored as
    * UNKNOWN. MindAffiliationState may still refuse the write when another mind already owns the
    * entity, but the census is notified either way.
    */
   public static void markAffiliated(Entity entity, UUID mindId, MindAffiliationManager.AffiliationSource source) {
      if (entity != null && mindId != null && !MindIdentityManager.isMindEntity(entity)) {
         MindAffiliationState.markAffiliated(entity.getPersistentData(), mindId,
               (source == null ? MindAffiliationManager.AffiliationSource.UNKNOWN : source).name());
         MindArmyCensusRuntime.ownershipChanged(entity);
      }
   }

   public static void markDeployed(Entity entity, UUID mindId) {
      markAffiliated(entity, mindId, MindAffiliationManager.AffiliationSource.DEPLOYED);
   }

   /**
    * Claims only entities with no owner at all, including an owner inherited from the older helper
    * key. The owner is read back after the write because the state layer can decline it, so true
    * means the entity now really belongs to mindId.
    */
   public static boolean markLinkedIfUnowned(Entity entity, UUID mindId) {
      if (entity != null && mindId != null && !MindIdentityManager.isMindEntity(entity)) {
         if (getAffiliatedMindId(entity) != null) {
            return false;
         } else {
            markAffiliated(entity, mindId, MindAffiliationManager.AffiliationSource.LINKED);
            return mindId.equals(getAffiliatedMindId(entity));
         }
      } else {
         return false;
      }
   }

   public static void markLineage(Entity entity, UUID mindId) {
      markAffiliated(entity, mindId, MindAffiliationManager.AffiliationSource.LINEAGE);
   }

   public static void markInfected(Entity entity, UUID mindId) {
      markAffiliated(entity, mindId, MindAffiliationManager.AffiliationSource.INFECTED);
   }

   /**
    * MindAffiliationRules decides from the source and currentlyLinked whether the affiliation may
    * be dropped; true means it was cleared.
    */
   public static boolean clearLinkedAffiliation(Entity entity, boolean currentlyLinked) {
      if (entity == null) {
         return false;
      } else {
         MindAffiliationManager.AffiliationSource source = getAffiliationSource(entity);
         if (!MindAffiliationRules.canClearAffiliation(source.name(), currentlyLinked)) {
            return false;
         } else {
            clearAffiliation(entity);
            return true;
         }
      }
   }

   /**
    * Both keys are removed together, so a source is never left without an owner.
    */
   public static void clearAffiliation(Entity entity) {
      if (entity != null && !MindIdentityManager.isMindEntity(entity)) {
         entity.getPersistentData().m_128473_("spore_ai_affiliated_mind_id");
         entity.getPersistentData().m_128473_("spore_ai_affiliation_source");
         MindArmyCensusRuntime.ownershipChanged(entity);
      }
   }

   /**
    * A mind entity reports its own id and gets one created if it has none; any other entity
    * reports its stored owner, falling back to the helper key.
    */
   public static UUID getAffiliatedMindId(Entity entity) {
      if (entity == null) {
         return null;
      } else {
         return MindIdentityManager.isMindEntity(entity) ? (MindIdentityManager.peekMindId(entity) != null ? MindIdentityManager.peekMindId(entity) : MindIdentityManager.ensureMindId(entity)) : MindAffiliationState.owner(entity.getPersistentData());
      }
   }

   /**
    * Only server-side entities loaded from saved data are reconciled; freshly spawned ones already
    * use the current keys.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onEntityJoin(EntityJoinLevelEvent event) {
      if (event != null && event.getLevel() instanceof ServerLevel && event.loadedFromDisk()) {
         reconcileLegacyOwnership(event.getEntity());
      }
   }

   /**
    * A reconstructor flagged as a managed calamity womb with a stored womb mind passes that mind
    * on as the mission owner, which is stored as LINEAGE. Afterwards the spore_helper tag is
    * removed when no helper mind id resolves.
    */
   public static void reconcileLegacyOwnership(Entity entity) {
      if (entity != null && !MindIdentityManager.isMindEntity(entity)) {
         CompoundTag data = entity.getPersistentData();
         UUID missionMind = null;
         if ("spore:reconstructor".equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString()) && data.m_128471_("SporeAIManagedCalamityWomb") && data.m_128403_("SporeAIManagedWombMind")) {
            missionMind = data.m_128342_("SporeAIManagedWombMind");
         }

         MindAffiliationState.reconcileLegacyHelper(data, entity.m_19880_().contains("spore_helper"), missionMind);
         if (entity.m_19880_().contains("spore_helper") && MindIdentityManager.getHelperMindId(entity) == null) {
            entity.m_20137_("spore_helper");
         }
      }
   }

   /**
    * A blank source with an owner present means data written before sources were stored, reported
    * as LEGACY. Matching ignores case, so "linked" gives LINKED, and unknown names read as
    * UNKNOWN.
    */
   public static MindAffiliationManager.AffiliationSource getAffiliationSource(Entity entity) {
      if (entity != null && !MindIdentityManager.isMindEntity(entity)) {
         String raw = entity.getPersistentData().m_128461_("spore_ai_affiliation_source");
         if (raw.isBlank()) {
            return getAffiliatedMindId(entity) == null ? MindAffiliationManager.AffiliationSource.UNKNOWN : MindAffiliationManager.AffiliationSource.LEGACY;
         } else {
            try {
               return MindAffiliationManager.AffiliationSource.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
               return MindAffiliationManager.AffiliationSource.UNKNOWN;
            }
         }
      } else {
         return MindAffiliationManager.AffiliationSource.UNKNOWN;
      }
   }

   /**
    * UNKNOWN and LEGACY are handed down as LINEAGE; DEPLOYED, LINKED and INFECTED carry over
    * unchanged.
    */
   public static void copyAffiliation(Entity source, Entity target) {
      if (source != null && target != null && !MindIdentityManager.isMindEntity(target)) {
         UUID mindId = getAffiliatedMindId(source);
         if (mindId != null) {
            MindAffiliationManager.AffiliationSource inherited = getAffiliationSource(source);
            if (inherited == MindAffiliationManager.AffiliationSource.UNKNOWN || inherited == MindAffiliationManager.AffiliationSource.LEGACY) {
               inherited = MindAffiliationManager.AffiliationSource.LINEAGE;
            }

            markAffiliated(target, mindId, inherited);
         }
      }
   }

   public static boolean isAffiliatedWith(Entity entity, UUID mindId) {
      return entity != null && mindId != null && mindId.equals(getAffiliatedMindId(entity));
   }

   /**
    * Rivals need two known and different owners: a mind with id A and a follower of B are rivals,
    * while an unowned entity is nobody's rival.
    */
   public static boolean areRivals(Entity first, Entity second) {
      UUID firstId = getAffiliatedMindId(first);
      UUID secondId = getAffiliatedMindId(second);
      return firstId != null && secondId != null && !firstId.equals(secondId);
   }

   public static enum AffiliationSource {
      DEPLOYED,
      LINKED,
      LINEAGE,
      INFECTED,
      LEGACY,
      UNKNOWN;
   }
}
