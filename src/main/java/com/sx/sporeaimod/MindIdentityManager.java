/*
 * Decides which entities count as minds, keeps each mind's UUID as a string in the entity's
 * persistent data, and binds players to an active mind stored in HiveWorldData. Player-facing
 * lookups scan every loaded entity in every server level and call ensureMindId, so looking a mind
 * up can give it an id as a side effect. A one-time legacy migration and a repair pass for
 * humanoid bodies rewrite stored ids and merge world data onto the primary mind id. Helper mobs
 * carry the "spore_helper" tag, and the ownership checks read the owner mind and owner player ids
 * from two more persistent keys.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindIdentityManager {

    /**
     * Persistent-data key for the mind UUID string; peekMindId reads it, and ensureMindId and
     * setMindId write it.
     */
    private static final String MIND_ID_KEY = "spore_ai_mind_id";
    private static final String HELPER_MIND_ID_KEY = "spore_ai_helper_mind_id";
    private static final String HELPER_PLAYER_ID_KEY = "spore_ai_helper_player_id";
    private static final String HIVE_TUMOR_ID = "spore:hivetumor";

    private MindIdentityManager() {
    }

    /**
     * True for a HumanoidMindEntity, for an entity whose id resolved through BuiltInRegistries is
     * "spore:proto", and for a hive tumor only once it holds a parseable mind id. An untagged hive
     * tumor is therefore not a mind until setMindId or ensureMindId tags it.
     */
    public static boolean isMindEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof HumanoidMindEntity) {
            return true;
        }
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (id != null && "spore:proto".equals(id.toString())) {
            return true;
        }
        return isHiveTumor(entity) && peekMindId(entity) != null;
    }

    public static boolean isHiveTumor(Entity entity) {
        if (entity == null) {
            return false;
        }
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && HIVE_TUMOR_ID.equals(id.toString());
    }

    /**
     * Returns the stored id if there is one. On a server level it otherwise takes the world's
     * primary mind id, unless a loaded mind already holds it, and then uses the entity's own UUID.
     * The choice is registered with its default name. Example: the first proto to be tagged gets
     * primary id P; a later untagged proto sees that P is taken and gets its own entity UUID.
     * Outside a ServerLevel the entity UUID is stored without being registered.
     */
    public static UUID ensureMindId(Entity entity) {
        if (entity == null) {
            return null;
        }

        UUID existing = peekMindId(entity);
        if (existing != null) {
            return existing;
        }

        if (entity.m_9236_() instanceof ServerLevel sl) {
            HiveWorldData data = HiveWorldData.get(sl.m_7654_().m_129783_());
            UUID primaryMindId = data.getOrCreatePrimaryMindId();
            // findLoadedMindWithStoredId scans every loaded entity, so tagging a new mind costs
            // one full pass.
            UUID mindId = findLoadedMindWithStoredId(sl.m_7654_(), primaryMindId) == null
                    ? primaryMindId
                    : entity.m_20148_();
            entity.getPersistentData().m_128359_(MIND_ID_KEY, mindId.toString());
            data.registerMind(mindId, defaultName(mindId));
            return mindId;
        }

        UUID mindId = entity.m_20148_();
        entity.getPersistentData().m_128359_(MIND_ID_KEY, mindId.toString());
        return mindId;
    }

    public static UUID peekMindId(Entity entity) {
        if (entity == null) {
            return null;
        }
        // A blank value or a value that is not a UUID yields null, never an exception.
        String raw = entity.getPersistentData().m_128461_(MIND_ID_KEY);
        try {
            return raw.isBlank() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Explicitly bind an entity to a known mind.
     */
    public static void setMindId(Entity entity, UUID mindId) {
        // Overwrites any earlier id without merging its data; on a server level the id is also
        // passed to registerMind with its default name.
        if (entity == null || mindId == null) return;
        entity.getPersistentData().m_128359_(MIND_ID_KEY, mindId.toString());
        if (entity.m_9236_() instanceof ServerLevel sl) {
            HiveWorldData.get(sl.m_7654_().m_129783_()).registerMind(mindId, defaultName(mindId));
        }
    }

    /**
     * Steps in order: a player marked disconnected gets null before anything else runs. Next the
     * legacy migration runs. Then a stored active mind is returned unless it is archived or
     * permanently dead. In that case the binding is cleared and the player is marked disconnected,
     * so later calls stop at the first check. With no stored mind, the nearest mind in the
     * player's level is bound automatically.
     */
    public static UUID resolveActiveMind(ServerPlayer player) {
        if (player == null) {
            return null;
        }

        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (multi.isPlayerDisconnected(player.m_20148_())) {
            return null;
        }
        // Runs on every call but returns at once after HiveWorldData reports that no migration is
        // needed.
        reconcileLegacyIdentity(player.f_8924_, data, player);
        UUID active = data.getActiveMind(player.m_20148_());
        if (active != null && (multi.isArchived(active) || data.isPermanentlyDead(active))) {
            data.clearActiveMind(player.m_20148_());
            multi.markPlayerDisconnected(player.m_20148_());
            return null;
        }
        if (active != null) {
            return active;
        }

        Entity nearest = findNearestMind(player);
        if (nearest != null) {
            UUID mindId = ensureMindId(nearest);
            data.setActiveMind(player.m_20148_(), mindId);
            return mindId;
        }
        return null;
    }

    /**
     * If a loaded mind already holds the primary id, the migration is marked complete at once.
     * Otherwise it picks a loaded mind: first one HiveWorldData tracks as a proto, or, if the
     * primary mind's state is human, the first humanoid body. It moves that body's old id data
     * onto the primary id, tags the body, binds the player and completes the migration. With no
     * loaded minds or no candidate it returns without completing, so the next resolve tries again.
     */
    private static void reconcileLegacyIdentity(MinecraftServer server, HiveWorldData data, ServerPlayer player) {
        if (!data.needsMindIdentityMigration()) {
            return;
        }

        UUID primaryMindId = data.getOrCreatePrimaryMindId();
        Entity primaryLoaded = findLoadedMindWithStoredId(server, primaryMindId);
        // The flag is whether the loaded primary body is humanoid; it is false when none is
        // loaded.
        data.migrateLegacyBodyStage(primaryMindId, primaryLoaded instanceof HumanoidMindEntity);
        if (primaryLoaded != null) {
            data.completeMindIdentityMigration();
            return;
        }

        List<Entity> loadedMinds = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (isMindEntity(entity) && entity.m_6084_()) {
                    loadedMinds.add(entity);
                }
            }
        }
        if (loadedMinds.isEmpty()) {
            return;
        }

        Entity candidate = loadedMinds.stream()
                .filter(data::isTrackedProto)
                .findFirst()
                .orElse(null);
        if (candidate == null && data.getMetaState(primaryMindId) == MetamorphosisManager.STATE_HUMAN) {
            candidate = loadedMinds.stream()
                    .filter(HumanoidMindEntity.class::isInstance)
                    .findFirst()
                    .orElse(null);
        }
        if (candidate == null) {
            return;
        }

        // Merging is skipped when the candidate has no id or already holds the primary id. Hive
        // data, AI access, personality, relations, war campaigns and war theater move over first,
        // and only then are pending war chats for the old id dropped.
        UUID oldMindId = peekMindId(candidate);
        if (oldMindId != null && !oldMindId.equals(primaryMindId)) {
            data.mergeMindIdentity(oldMindId, primaryMindId);
            MindAIAccessWorldData.get(server.m_129783_()).mergeMind(oldMindId, primaryMindId);
            MindPersonalitySavedData.get(server.m_129783_()).mergeMind(oldMindId, primaryMindId);
            MultiMindWorldData.get(server.m_129783_()).mergeMindRelations(oldMindId, primaryMindId,
                    server.m_129783_().m_46467_());
            MultiMindWorldData.get(server.m_129783_()).mergeMindWarCampaigns(oldMindId, primaryMindId,
                    server.m_129783_().m_46467_());
            MultiMindWorldData.get(server.m_129783_()).migrateWarTheaterMindId(oldMindId, primaryMindId,
                    server.m_129783_().m_46467_());
            WarCommandServerChatBridge.invalidatePendingForMind(oldMindId);
        }
        setMindId(candidate, primaryMindId);
        data.migrateLegacyBodyStage(primaryMindId, candidate instanceof HumanoidMindEntity);
        data.setActiveMind(player.m_20148_(), primaryMindId);
        data.completeMindIdentityMigration();
    }

    /**
     * Only reads stored ids, unlike findMindEntity, so scanning with it never tags an entity.
     */
    private static Entity findLoadedMindWithStoredId(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (isMindEntity(entity) && mindId.equals(peekMindId(entity))) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Every loaded humanoid body without an id is first tagged through ensureMindId, and every
     * known mind's body stage is migrated with false. With fewer than two bodies, no id can be
     * held twice, so only those bodies' minds are re-migrated with true. Otherwise two passes
     * handle known human-state minds that no loaded mind holds. The first re-tags a body whose
     * entity UUID equals the orphaned id. The second moves one body off an id held by two or more
     * bodies. Finally each body's mind is migrated with true.
     */
    public static void repairLoadedMindGirlIdentities(MinecraftServer server) {
        if (server == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        List<HumanoidMindEntity> girls = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof HumanoidMindEntity girl && girl.m_6084_()) {
                    if (peekMindId(girl) == null) {
                        ensureMindId(girl);
                    }
                    girls.add(girl);
                }
            }
        }

        for (UUID mindId : new ArrayList<>(data.getKnownMindIds())) {
            data.migrateLegacyBodyStage(mindId, false);
        }
        if (girls.size() < 2) {
            for (HumanoidMindEntity girl : girls) {
                UUID mindId = peekMindId(girl);
                if (mindId != null) {
                    data.migrateLegacyBodyStage(mindId, true);
                }
            }
            return;
        }

        for (UUID mindId : new ArrayList<>(data.getKnownMindIds())) {
            if (data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN
                    || findLoadedMindWithStoredId(server, mindId) != null) {
                continue;
            }
            HumanoidMindEntity exactEntity = girls.stream()
                    .filter(girl -> girl.m_20148_().equals(mindId))
                    .findFirst()
                    .orElse(null);
            if (exactEntity != null) {
                setMindId(exactEntity, mindId);
            }
        }

        // Built after the exact-match pass, so any entry with two or more bodies marks an id held
        // more than once.
        Map<UUID, List<HumanoidMindEntity>> byMindId = new HashMap<>();
        for (HumanoidMindEntity girl : girls) {
            UUID id = peekMindId(girl);
            if (id != null) {
                byMindId.computeIfAbsent(id, ignored -> new ArrayList<>()).add(girl);
            }
        }

        for (UUID mindId : new ArrayList<>(data.getKnownMindIds())) {
            if (data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN
                    || findLoadedMindWithStoredId(server, mindId) != null) {
                continue;
            }

            // Each orphaned mind takes at most one duplicate, from the first crowded entry in
            // HashMap order. It prefers a body whose entity UUID differs from the shared id, and
            // otherwise the last body in the list. Example: bodies A and B both hold X, A's entity
            // UUID is X, and mind M is orphaned. B moves to M and X's list shrinks to [A], so a
            // later orphan cannot take A.
            HumanoidMindEntity duplicate = null;
            for (Map.Entry<UUID, List<HumanoidMindEntity>> entry : byMindId.entrySet()) {
                if (entry.getValue().size() >= 2) {
                    duplicate = entry.getValue().stream()
                            .filter(girl -> !girl.m_20148_().equals(entry.getKey()))
                            .findFirst()
                            .orElse(entry.getValue().get(entry.getValue().size() - 1));
                    break;
                }
            }
            if (duplicate != null) {
                UUID oldId = peekMindId(duplicate);
                setMindId(duplicate, mindId);
                // Keeps the map in step with the re-tag, so a group already reduced to one body is
                // not drained again.
                if (oldId != null && byMindId.containsKey(oldId)) {
                    byMindId.get(oldId).remove(duplicate);
                }
                byMindId.computeIfAbsent(mindId, ignored -> new ArrayList<>()).add(duplicate);
            }
        }

        for (HumanoidMindEntity girl : girls) {
            UUID mindId = peekMindId(girl);
            if (mindId != null) {
                data.migrateLegacyBodyStage(mindId, true);
            }
        }
    }

    /**
     * ensureMindId runs before the archived and dead check, so a rejected nearest mind can still
     * end up with a stored id. On success it binds the player, clears the disconnected flag and
     * records an ACTIVE_BIND attention event at the level's current m_46467_ value.
     */
    public static UUID bindNearest(ServerPlayer player) {
        Entity nearest = findNearestMind(player);
        if (nearest == null) {
            return null;
        }
        UUID mindId = ensureMindId(nearest);
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (multi.isArchived(mindId) || hive.isPermanentlyDead(mindId)) {
            return null;
        }
        registerFreshSelectedProto(player, mindId, nearest);
        hive.setActiveMind(player.m_20148_(), mindId);
        multi.clearPlayerDisconnected(player.m_20148_());
        MindAttentionTracker.global().record(player.m_20148_(), mindId,
                MindAttentionTracker.AttentionKind.ACTIVE_BIND,
                player.m_284548_().m_46467_());
        return mindId;
    }

    /**
     * Same steps as bindNearest, but the mind is found by id across all levels; returns false if
     * it is not loaded or if it is archived or dead.
     */
    public static boolean bind(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return false;
        }
        Entity selected = findMindEntity(player.f_8924_, mindId);
        if (selected == null) {
            return false;
        }
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (multi.isArchived(mindId) || hive.isPermanentlyDead(mindId)) {
            return false;
        }
        registerFreshSelectedProto(player, mindId, selected);
        hive.setActiveMind(player.m_20148_(), mindId);
        multi.clearPlayerDisconnected(player.m_20148_());
        MindAttentionTracker.global().record(player.m_20148_(), mindId,
                MindAttentionTracker.AttentionKind.ACTIVE_BIND,
                player.m_284548_().m_46467_());
        return true;
    }

    /**
     * Does nothing unless the selected entity sits in a ServerLevel of the player's own server.
     * initialized holds if an initial proto was spawned or the remaining lives differ from the
     * maximum. changedBody holds if the state is not STATE_NONE, the stage is not CORE_ONLY, or a
     * cocoon id exists. MindInitialCoreRegistrationRules decides from these and the other hive and
     * multi-mind facts whether the entity is recorded as the initial proto.
     */
    private static void registerFreshSelectedProto(ServerPlayer player, UUID mindId, Entity selected) {
        if (player == null || mindId == null || selected == null
                || !(selected.m_9236_() instanceof ServerLevel sl)
                || sl.m_7654_() != player.f_8924_) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.f_8924_.m_129783_());
        net.minecraft.resources.ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(selected.m_6095_());
        boolean liveProto = selected.m_6084_() && !selected.m_213877_()
                && typeId != null && "spore:proto".equals(typeId.toString());
        boolean initialized = hive.hasSpawnedInitialProto(mindId)
                || hive.getRemainingLives(mindId) != hive.getMaxLives(mindId);
        boolean changedBody = hive.getMetaState(mindId) != MetamorphosisManager.STATE_NONE
                || hive.getBodyStage(mindId) != MindBodyStage.CORE_ONLY
                || hive.getCocoonEntityId(mindId) != null;
        if (!MindInitialCoreRegistrationRules.canRegister(mindId, peekMindId(selected),
                selected.m_20148_(), liveProto, hive.hasTrackedProto(mindId),
                initialized, hive.getDeathCount(mindId),
                hive.isNativeRecoveryActive(mindId), hive.getRespawnAt(mindId),
                hive.getHibernationUntil(mindId) > 0L, changedBody,
                hive.isMindGirlDormant(mindId), multi.isArchived(mindId),
                hive.isPermanentlyDead(mindId))) {
            return;
        }
        hive.registerInitialProto(mindId, selected);
    }

    /**
     * Matches through ensureMindId, so each untagged mind scanned before the hit gets an id as a
     * side effect.
     */
    public static Entity findMindEntity(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (isMindEntity(entity) && mindId.equals(ensureMindId(entity))) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Input that parses as a UUID resolves only if a loaded mind holds it, and never falls back to
     * name matching. Any other input is compared, ignoring case, with each loaded mind's
     * four-character short id or stored name, and the first match wins. Example: "1a2b" finds a
     * mind whose UUID starts with 1a2b.
     */
    public static UUID findMindByQuery(MinecraftServer server, String query) {
        if (server == null || query == null || query.isBlank()) {
            return null;
        }
        String wanted = query.trim();
        try {
            UUID exact = UUID.fromString(wanted);
            return findMindEntity(server, exact) == null ? null : exact;
        } catch (IllegalArgumentException ignored) {
            // Fall through to compact id or custom name lookup.
        }

        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!isMindEntity(entity)) {
                    continue;
                }
                UUID mindId = ensureMindId(entity);
                String name = data.getMindName(mindId);
                if (shortId(mindId).equalsIgnoreCase(wanted) || name.equalsIgnoreCase(wanted)) {
                    return mindId;
                }
            }
        }
        return null;
    }

    public static UUID findMentionedMind(MinecraftServer server, String message) {
        if (server == null || message == null || message.isBlank()) {
            return null;
        }
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        String lower = message.toLowerCase(Locale.ROOT);
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!isMindEntity(entity)) {
                    continue;
                }
                UUID mindId = ensureMindId(entity);
                String name = data.getMindName(mindId).toLowerCase(Locale.ROOT);
                if (lower.contains("@" + name) || lower.contains("#" + shortId(mindId).toLowerCase(Locale.ROOT))) {
                    return mindId;
                }
            }
        }
        return null;
    }

    /**
     * Scans only the player's own level and keeps the mind with the smallest m_20280_ value
     * against the player. On a tie the earlier entity is kept, and null is returned when there is
     * no candidate.
     */
    public static Entity findNearestMind(ServerPlayer player) {
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (!isMindEntity(entity) || !entity.m_6084_()) {
                continue;
            }
            double d = entity.m_20280_(player);
            if (d < best) {
                best = d;
                nearest = entity;
            }
        }
        return nearest;
    }

    public static String getDisplayName(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) {
            return "心智";
        }
        return HiveWorldData.get(server.m_129783_()).getMindName(mindId);
    }

    /**
     * True if the multiplayer option is on, if more than one mind is known, or if a second loaded
     * mind passes the m_6084_ check. Counting stops as soon as the second one is found.
     */
    public static boolean shouldShowIdentityDetails(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        if (HiveConfig.ENABLE_MULTIPLAYER != null && HiveConfig.ENABLE_MULTIPLAYER.get()) {
            return true;
        }
        if (HiveWorldData.get(server.m_129783_()).getKnownMindIds().size() > 1) {
            return true;
        }
        int loadedMinds = 0;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (isMindEntity(entity) && entity.m_6084_() && ++loadedMinds > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With a null server or id it returns a fixed label chosen by humanForm. Otherwise
     * MindBodyNames combines the stored name, the default name and the identity-details flag.
     */
    public static String getContextualDisplayName(MinecraftServer server, UUID mindId, boolean humanForm) {
        if (server == null || mindId == null) {
            return humanForm ? "心智娘" : "心智";
        }
        String customOrProvisional = getDisplayName(server, mindId);
        return MindBodyNames.contextualName(customOrProvisional, defaultName(mindId), humanForm,
                shouldShowIdentityDetails(server));
    }

    /**
     * First four UUID characters, uppercased; for example 1a2b3c4d-... gives "1A2B", and null
     * gives "----".
     */
    public static String shortId(UUID mindId) {
        return mindId == null ? "----" : mindId.toString().substring(0, 4).toUpperCase(Locale.ROOT);
    }

    public static String defaultName(UUID mindId) {
        return "心智-" + shortId(mindId);
    }

    /**
     * Mind entities are never marked as helpers. The mind comes from resolveActiveMind, which can
     * return null and can trigger migration or auto-binding. The tag and census update happen only
     * when MindAffiliationState.markHelper reports true.
     */
    public static void markHelper(Mob helper, ServerPlayer player) {
        if (helper == null || player == null || isMindEntity(helper)) {
            return;
        }
        UUID mindId = resolveActiveMind(player);
        if (!MindAffiliationState.markHelper(helper.getPersistentData(), mindId, player.m_20148_())) {
            return;
        }
        helper.m_20049_("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    public static void markHelperForMind(Mob helper, UUID mindId, UUID playerId) {
        if (helper == null || isMindEntity(helper)) {
            return;
        }
        if (!MindAffiliationState.markHelper(helper.getPersistentData(), mindId, playerId)) {
            return;
        }
        helper.m_20049_("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    /**
     * Requires the tag and both stored ids. The stored player must equal this player, and the
     * player's active mind must match both the stored mind id and the mind reported by
     * MindAffiliationManager. Calling resolveActiveMind here carries its side effects.
     */
    public static boolean isOwnedHelper(Entity helper, ServerPlayer player) {
        if (helper == null || player == null || isMindEntity(helper) || !helper.m_19880_().contains("spore_helper")) {
            return false;
        }
        String ownerPlayer = helper.getPersistentData().m_128461_(HELPER_PLAYER_ID_KEY);
        String ownerMind = helper.getPersistentData().m_128461_(HELPER_MIND_ID_KEY);
        if (ownerPlayer.isBlank() || ownerMind.isBlank()) {
            return false;
        }
        UUID activeMind = resolveActiveMind(player);
        return player.m_20148_().toString().equals(ownerPlayer)
                && activeMind != null
                && activeMind.toString().equals(ownerMind)
                && activeMind.equals(MindAffiliationManager.getAffiliatedMindId(helper));
    }

    public static UUID getHelperMindId(Entity helper) {
        if (helper == null || isMindEntity(helper)) {
            return null;
        }
        try {
            // A blank or malformed value makes UUID.fromString throw, which is turned into null.
            return UUID.fromString(helper.getPersistentData().m_128461_(HELPER_MIND_ID_KEY));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static UUID getHelperOwnerPlayerId(Entity helper) {
        if (helper == null || isMindEntity(helper)) {
            return null;
        }
        try {
            return UUID.fromString(helper.getPersistentData().m_128461_(HELPER_PLAYER_ID_KEY));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Removes the tag and both keys, then notifies the census so army counts follow the change.
     */
    public static void clearHelperOwnership(Entity helper) {
        if (helper == null || isMindEntity(helper)) {
            return;
        }
        helper.m_20137_("spore_helper");
        helper.getPersistentData().m_128473_(HELPER_MIND_ID_KEY);
        helper.getPersistentData().m_128473_(HELPER_PLAYER_ID_KEY);
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    /**
     * The tag alone is not enough; the stored mind id must also equal the given mind.
     */
    public static boolean isHelperForMind(Entity helper, UUID mindId) {
        if (helper == null || isMindEntity(helper)) {
            return false;
        }
        UUID helperMind = getHelperMindId(helper);
        return helper.m_19880_().contains("spore_helper") && mindId != null && mindId.equals(helperMind);
    }

    /**
     * Copies only when the source's stored helper mind agrees with its affiliated mind. The owner
     * player may be null if it cannot be parsed, and the target is tagged only if markHelper
     * accepts.
     */
    public static void copyHelperOwnership(Entity source, Mob target) {
        if (source == null || target == null || isMindEntity(source) || isMindEntity(target)
                || !source.m_19880_().contains("spore_helper")) {
            return;
        }
        UUID mindId = getHelperMindId(source);
        if (mindId == null || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(source))) {
            return;
        }
        if (!MindAffiliationState.markHelper(target.getPersistentData(), mindId, getHelperOwnerPlayerId(source))) {
            return;
        }
        target.m_20049_("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(target);
    }
}
