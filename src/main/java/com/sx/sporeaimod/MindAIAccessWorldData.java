/*
 * Keeps, as saved world data, which players may edit AI profiles: one set of player UUIDs allowed
 * for every mind, and for each mind UUID a set of players allowed for that mind alone. load
 * rebuilds both collections from a tag, and m_7176_ writes them back as two flat lists of compound
 * entries in sorted order. The grant, revoke, merge, purge and clear methods call m_77762_ only
 * when something actually changed; they return false or do nothing on null or no-op input. The
 * query methods hand out copies, so callers cannot alter the stored sets.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindAIAccessWorldData extends SavedData {
    /**
     * Name passed to get along with the loader and the factory; the saved grants are looked up
     * under it.
     */
    public static final String DATA_NAME = "spore_ai_mind_ai_access";

    private final Set<UUID> globalEditors = new HashSet<>();
    /**
     * Maps a mind UUID to the players allowed to edit that mind. revokeMindEditor removes a key
     * once its set is empty, and purgeMind removes a key outright.
     */
    private final Map<UUID, Set<UUID>> perMindEditors = new HashMap<>();

    /**
     * Returns the instance held by the given level's m_8895_. It passes load to rebuild the data
     * from a saved tag and the no-argument constructor for a level with no saved data yet.
     */
    public static MindAIAccessWorldData get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(
                MindAIAccessWorldData::load,
                MindAIAccessWorldData::new,
                DATA_NAME);
    }

    public static MindAIAccessWorldData load(CompoundTag tag) {
        MindAIAccessWorldData data = new MindAIAccessWorldData();
        // Type 9 is the NBT list type and 10 the compound type. A missing or mistyped
        // GlobalEditors entry leaves the set empty, and entries without a PlayerUUID are skipped.
        if (tag.m_128425_("GlobalEditors", 9)) {
            ListTag list = tag.m_128437_("GlobalEditors", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag editorTag = list.m_128728_(i);
                if (editorTag.m_128403_("PlayerUUID")) {
                    data.globalEditors.add(editorTag.m_128342_("PlayerUUID"));
                }
            }
        }

        // Each entry is one (mind, player) pair. Pairs for the same mind are grouped back into one
        // set, a duplicated pair collapses into one, and entries missing either UUID are dropped.
        if (tag.m_128425_("PerMindEditors", 9)) {
            ListTag list = tag.m_128437_("PerMindEditors", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag editorTag = list.m_128728_(i);
                if (!editorTag.m_128403_("MindUUID") || !editorTag.m_128403_("PlayerUUID")) {
                    continue;
                }
                UUID mindId = editorTag.m_128342_("MindUUID");
                UUID playerUuid = editorTag.m_128342_("PlayerUUID");
                data.perMindEditors.computeIfAbsent(mindId, ignored -> new HashSet<>()).add(playerUuid);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag globalList = new ListTag();
        for (UUID uuid : sortedUuids(globalEditors)) {
            CompoundTag editorTag = new CompoundTag();
            editorTag.m_128362_("PlayerUUID", uuid);
            globalList.add(editorTag);
        }
        tag.m_128365_("GlobalEditors", globalList);

        ListTag perMindList = new ListTag();
        // Minds and their players are written in sorted order, so the saved tag does not depend on
        // HashSet iteration order.
        for (UUID mindId : sortedUuids(perMindEditors.keySet())) {
            for (UUID playerUuid : sortedUuids(perMindEditors.get(mindId))) {
                CompoundTag editorTag = new CompoundTag();
                editorTag.m_128362_("MindUUID", mindId);
                editorTag.m_128362_("PlayerUUID", playerUuid);
                perMindList.add(editorTag);
            }
        }
        tag.m_128365_("PerMindEditors", perMindList);
        return tag;
    }

    private static List<UUID> sortedUuids(Set<UUID> values) {
        List<UUID> sorted = new ArrayList<>(values);
        // Sorting by the string form gives the same order every time for the same set of UUIDs.
        sorted.sort(Comparator.comparing(UUID::toString));
        return sorted;
    }

    public boolean isGlobalEditor(UUID playerUuid) {
        // A null UUID never matches, so a caller without a UUID is never an editor.
        return playerUuid != null && globalEditors.contains(playerUuid);
    }

    public boolean isMindEditor(UUID mindId, UUID playerUuid) {
        if (mindId == null || playerUuid == null) {
            return false;
        }
        Set<UUID> editors = perMindEditors.get(mindId);
        return editors != null && editors.contains(playerUuid);
    }

    public Set<UUID> getGlobalEditors() {
        // Returns an unmodifiable copy; grants changed afterwards do not show up in it.
        return Set.copyOf(globalEditors);
    }

    public Set<UUID> getMindEditors(UUID mindId) {
        // An unknown or null mind gives an empty set rather than null.
        Set<UUID> editors = mindId == null ? null : perMindEditors.get(mindId);
        return editors == null ? Set.of() : Set.copyOf(editors);
    }

    public boolean grantGlobalEditor(UUID playerUuid) {
        // Succeeds only when the player was not already a global editor; a duplicate grant or a
        // null UUID leaves the data unmarked.
        if (playerUuid == null || !globalEditors.add(playerUuid)) {
            return false;
        }
        m_77762_();
        return true;
    }

    public boolean revokeGlobalEditor(UUID playerUuid) {
        if (playerUuid == null || !globalEditors.remove(playerUuid)) {
            return false;
        }
        m_77762_();
        return true;
    }

    public boolean grantMindEditor(UUID mindId, UUID playerUuid) {
        if (mindId == null || playerUuid == null) {
            return false;
        }
        // The mind's set is created before the add. If the add fails, the set already held that
        // player, so no empty set is left behind.
        Set<UUID> editors = perMindEditors.computeIfAbsent(mindId, ignored -> new HashSet<>());
        if (!editors.add(playerUuid)) {
            return false;
        }
        m_77762_();
        return true;
    }

    public boolean revokeMindEditor(UUID mindId, UUID playerUuid) {
        if (mindId == null || playerUuid == null) {
            return false;
        }
        Set<UUID> editors = perMindEditors.get(mindId);
        if (editors == null || !editors.remove(playerUuid)) {
            return false;
        }
        // Removing the last player drops the mind's key, which keeps the map free of empty sets.
        if (editors.isEmpty()) {
            perMindEditors.remove(mindId);
        }
        m_77762_();
        return true;
    }

    /**
     * Moves every editor of source onto target and removes source's entry; a player already on
     * target stays listed once. Nothing changes when either UUID is null, when the two minds are
     * equal, or when source has no editors.
     */
    public void mergeMind(UUID source, UUID target) {
        if (source == null || target == null || source.equals(target)) {
            return;
        }
        Set<UUID> sourceEditors = perMindEditors.remove(source);
        if (sourceEditors == null || sourceEditors.isEmpty()) {
            return;
        }
        Set<UUID> targetEditors = perMindEditors.computeIfAbsent(target, ignored -> new HashSet<>());
        targetEditors.addAll(sourceEditors);
        m_77762_();
    }

    /**
     * Drops every per-mind grant for this mind and leaves global editors untouched.
     */
    public void purgeMind(UUID mindId) {
        if (mindId == null || perMindEditors.remove(mindId) == null) {
            return;
        }
        m_77762_();
    }

    public void clearAllGrants() {
        // Returns early when nothing is stored, so clearing empty data does not mark it changed.
        if (globalEditors.isEmpty() && perMindEditors.isEmpty()) {
            return;
        }
        globalEditors.clear();
        perMindEditors.clear();
        m_77762_();
    }
}
