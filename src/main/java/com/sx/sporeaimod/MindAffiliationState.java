/*
 * Reads and writes the ownership keys in an entity's saved data compound: the current affiliation
 * key with its source, and an older helper mind and player pair. Every write passes canWrite, so
 * an entity bound to one mind by either key cannot be reassigned to another. reconcileLegacyHelper
 * moves helper-only data onto the affiliation key, or drops a helper pair that disagrees with it.
 */
package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;

public final class MindAffiliationState {
   private static final String AFFILIATION = "spore_ai_affiliated_mind_id";
   private static final String SOURCE = "spore_ai_affiliation_source";
   private static final String HELPER = "spore_ai_helper_mind_id";
   private static final String PLAYER = "spore_ai_helper_player_id";

   private MindAffiliationState() {
   }

   /**
    * The affiliation key wins; the helper key is used only when the affiliation is blank or not a
    * valid UUID.
    */
   public static java.util.UUID owner(CompoundTag data) {
      if (data == null) {
         return null;
      } else {
         java.util.UUID affiliated = read(data, "spore_ai_affiliated_mind_id");
         return affiliated != null ? affiliated : read(data, "spore_ai_helper_mind_id");
      }
   }

   /**
    * Returns false without writing anything when canWrite refuses.
    */
   public static boolean markAffiliated(CompoundTag data, java.util.UUID mindId, String source) {
      if (!canWrite(data, mindId)) {
         return false;
      } else {
         data.m_128359_("spore_ai_affiliated_mind_id", mindId.toString());
         data.m_128359_("spore_ai_affiliation_source", source == null ? "UNKNOWN" : source);
         return true;
      }
   }

   /**
    * A player id is required. The affiliation is written as DEPLOYED only when none is readable,
    * so an existing source is kept.
    */
   public static boolean markHelper(CompoundTag data, java.util.UUID mindId, java.util.UUID playerId) {
      if (playerId != null && canWrite(data, mindId)) {
         if (read(data, "spore_ai_affiliated_mind_id") == null) {
            markAffiliated(data, mindId, "DEPLOYED");
         }

         data.m_128359_("spore_ai_helper_mind_id", mindId.toString());
         data.m_128359_("spore_ai_helper_player_id", playerId.toString());
         return true;
      } else {
         return false;
      }
   }

   /**
    * Traced cases: affiliation A with helper B drops both helper keys and returns true. With no
    * affiliation, helper H, the legacy tag set and no mission mind, H is written as LEGACY. A
    * mission mind M is written as LINEAGE unless a helper for another mind is stored. A malformed
    * affiliation string leaves everything untouched.
    */
   public static boolean reconcileLegacyHelper(CompoundTag data, boolean legacyHelperTag, java.util.UUID missionMindId) {
      if (data == null) {
         return false;
      } else {
         java.util.UUID affiliated = read(data, "spore_ai_affiliated_mind_id");
         java.util.UUID helper = read(data, "spore_ai_helper_mind_id");
         if (affiliated != null) {
            boolean hasHelperPair = !data.m_128461_("spore_ai_helper_mind_id").isBlank() || !data.m_128461_("spore_ai_helper_player_id").isBlank();
            if (hasHelperPair && !affiliated.equals(helper)) {
               data.m_128473_("spore_ai_helper_mind_id");
               data.m_128473_("spore_ai_helper_player_id");
               return true;
            } else {
               return false;
            }
         } else if (!data.m_128461_("spore_ai_affiliated_mind_id").isBlank()) {
            return false;
         } else if (helper != null && missionMindId != null && !helper.equals(missionMindId)) {
            return false;
         } else {
            java.util.UUID migrated = missionMindId != null ? missionMindId : (legacyHelperTag ? helper : null);
            return migrated == null ? false : markAffiliated(data, migrated, missionMindId == null ? "LEGACY" : "LINEAGE");
         }
      }
   }

   /**
    * A key blocks the write when it holds any non-blank text that is not mindId, malformed text
    * included, so rewriting the same owner is allowed.
    */
   private static boolean canWrite(CompoundTag data, java.util.UUID mindId) {
      if (data != null && mindId != null) {
         for (String key : new String[]{"spore_ai_affiliated_mind_id", "spore_ai_helper_mind_id"}) {
            String raw = data.m_128461_(key);
            if (!raw.isBlank() && !mindId.equals(read(data, key))) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Missing, blank and malformed values all read as null.
    */
   private static java.util.UUID read(CompoundTag data, String key) {
      try {
         String raw = data.m_128461_(key);
         return raw.isBlank() ? null : java.util.UUID.fromString(raw);
      } catch (IllegalArgumentException ignored) {
         return null;
      }
   }
}
