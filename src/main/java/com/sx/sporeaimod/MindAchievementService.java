/*
 * Gives this mod's advancements to the player tied to a mind, queueing them when that player is
 * offline. grantOrQueueForMind works out the recipient through MindAchievementRecipientRules from
 * the favored-player data in HiveWorldData. An online recipient is granted at once; for an absent
 * one, the local name goes to MindAchievementWorldData. On login, onPlayerLoggedIn takes that
 * player's queued names and grants them through grantToPlayer.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindAchievementService {
    private MindAchievementService() {}

    /**
     * Returns null for null data or mind id. Otherwise it lets the recipient rules choose among
     * the mind's favored player, the primary-mind flag, the current favored player and the first
     * master.
     */
    static UUID persistedRecipientId(HiveWorldData data, UUID mindId) {
        if (data == null || mindId == null) return null;
        return MindAchievementRecipientRules.persistedRecipient(
            data.getFavoredPlayer(mindId),
            data.isPrimaryMind(mindId),
            data.getCurrentFavored(),
            data.getFirstMaster()
        );
    }

    static void grantOrQueueForMind(ServerLevel level, UUID mindId, String advancementId) {
        if (level == null || mindId == null || advancementId == null) return;
        ServerLevel overworld = level.m_7654_().m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        UUID recipientId = persistedRecipientId(hive, mindId);
        if (recipientId == null) return;
        // A null lookup means the recipient is not online, so the award is queued instead of being
        // dropped.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(recipientId);
        if (player != null) {
            grantToPlayer(player, advancementId);
            return;
        }
        String localName = localAdvancementName(advancementId);
        if (localName != null) MindAchievementWorldData.get(overworld).queueAward(recipientId, localName);
    }

    private static String localAdvancementName(String advancementId) {
        if (advancementId == null || advancementId.isBlank()) return null;
        // An id without a colon gets "spore_ai:" prepended, so "abc" is parsed as "spore_ai:abc".
        // Ids that already have a colon are parsed as given and come back null unless their
        // namespace is spore_ai.
        String canonicalId = advancementId.indexOf(':') >= 0 ? advancementId : "spore_ai:" + advancementId;
        ResourceLocation id = ResourceLocation.m_135820_(canonicalId);
        return id == null || !"spore_ai".equals(id.m_135827_()) ? null : id.m_135815_();
    }

    static void grantToPlayer(ServerPlayer player, String advancementId) {
        if (player == null) return;
        String localName = localAdvancementName(advancementId);
        if (localName == null) return;
        HivemindAIController.grantAdvancement(player, localName);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MindAchievementWorldData data = MindAchievementWorldData.get(
            player.m_284548_().m_7654_().m_129783_()
        );
        // The pending awards are copied into a new list and sorted, so they are granted in
        // alphabetical order. Queued names have no colon, so grantToPlayer adds the spore_ai
        // prefix back.
        ArrayList<String> pending = new ArrayList<>(data.takePendingAwards(player.m_20148_()));
        Collections.sort(pending);
        for (String advancementId : pending) {
            grantToPlayer(player, advancementId);
        }
    }
}
