/*
 * Per-player named homes live in one saved-data instance kept in the overworld's storage, so every
 * dimension reads and writes the same copy. Each home stores a name, a dimension id string and a
 * block position, and is saved as a Players list whose entries each hold a Homes list. Chat-driven
 * setHome and removeNearest change the data and mark it dirty so it is saved. Protection checks
 * and prompt text read the same map, matching homes by the dimension string of the level being
 * checked.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlayerHomeSavedData extends SavedData {

    private static final String DATA_NAME = "spore_ai_player_homes";
    /**
     * Each player's list keeps insertion order; setHome replaces entries in place and drops the
     * oldest once a list holds more than 8.
     */
    private final Map<UUID, List<Home>> homes = new HashMap<>();

    public static PlayerHomeSavedData load(CompoundTag tag) {
        PlayerHomeSavedData data = new PlayerHomeSavedData();
        ListTag players = tag.m_128437_("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);
            // Entries without a UUID are skipped, and a player whose homes are all invalid still
            // ends up with an empty list.
            if (!playerTag.m_128403_("PlayerUUID")) continue;
            UUID playerId = playerTag.m_128342_("PlayerUUID");
            List<Home> list = data.homes.computeIfAbsent(playerId, ignored -> new ArrayList<>());
            ListTag homeList = playerTag.m_128437_("Homes", 10);
            for (int j = 0; j < homeList.size(); j++) {
                CompoundTag homeTag = homeList.m_128728_(j);
                String name = homeTag.m_128461_("Name");
                String dimension = homeTag.m_128461_("Dimension");
                // A home with no dimension is dropped because every lookup matches by dimension
                // string; a blank name becomes the default "主基地".
                if (dimension.isBlank()) continue;
                int x = homeTag.m_128451_("X");
                int y = homeTag.m_128451_("Y");
                int z = homeTag.m_128451_("Z");
                list.add(new Home(name.isBlank() ? "主基地" : name, dimension, new BlockPos(x, y, z)));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, List<Home>> entry : homes.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("PlayerUUID", entry.getKey());
            ListTag homeList = new ListTag();
            for (Home home : entry.getValue()) {
                CompoundTag homeTag = new CompoundTag();
                homeTag.m_128359_("Name", home.name());
                homeTag.m_128359_("Dimension", home.dimension());
                homeTag.m_128405_("X", home.pos().m_123341_());
                homeTag.m_128405_("Y", home.pos().m_123342_());
                homeTag.m_128405_("Z", home.pos().m_123343_());
                homeList.add(homeTag);
            }
            playerTag.m_128365_("Homes", homeList);
            players.add(playerTag);
        }
        tag.m_128365_("Players", players);
        return tag;
    }

    public static PlayerHomeSavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        // Always uses the overworld's storage under DATA_NAME, whatever level is passed, loading
        // or creating the instance there.
        return overworld.m_8895_().m_164861_(PlayerHomeSavedData::load, PlayerHomeSavedData::new, DATA_NAME);
    }

    public synchronized Home setHome(ServerPlayer player, String name, BlockPos pos) {
        UUID playerId = player.m_20148_();
        // The dimension comes from the player's current level, not from pos.
        String dimension = player.m_284548_().m_46472_().m_135782_().toString();
        String safeName = name == null || name.isBlank() ? "主基地" : name.trim();
        List<Home> list = homes.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        Home updated = new Home(safeName, dimension, pos.m_7949_());
        for (int i = 0; i < list.size(); i++) {
            Home old = list.get(i);
            // && binds tighter than ||, so the first entry is replaced when its name matches
            // ignoring case in any dimension, or when it lies in this dimension and passes the
            // distance check. That check uses the configured radius but never less than 4, so a
            // radius of 2 still uses 4.
            if (old.name().equalsIgnoreCase(safeName) || old.dimension().equals(dimension)
                    && old.pos().m_123314_(pos, Math.max(4.0, HomeProtectionConfig.HOME_PROTECTION_RADIUS.get()))) {
                list.set(i, updated);
                m_77762_();
                return updated;
            }
        }
        // With no match, a new entry is appended, and the oldest entries are removed from the
        // front while more than 8 remain.
        list.add(updated);
        while (list.size() > 8) list.remove(0);
        m_77762_();
        return updated;
    }

    public synchronized boolean removeNearest(ServerPlayer player) {
        List<Home> list = homes.get(player.m_20148_());
        if (list == null || list.isEmpty()) return false;
        String dimension = player.m_284548_().m_46472_().m_135782_().toString();
        Home nearest = null;
        double best = Double.MAX_VALUE;
        for (Home home : list) {
            if (!home.dimension().equals(dimension)) continue;
            // Picks the home with the smallest value from this distance call; on a tie the earlier
            // home is kept.
            double d = home.pos().m_123331_(player.m_20183_());
            if (d < best) {
                best = d;
                nearest = home;
            }
        }
        if (nearest == null) return false;
        list.remove(nearest);
        // An emptied list is dropped so that the player no longer has a map entry.
        if (list.isEmpty()) homes.remove(player.m_20148_());
        m_77762_();
        return true;
    }

    public synchronized List<Home> getHomes(UUID playerId) {
        // Returns an unmodifiable copy, so callers never hold the live list.
        return List.copyOf(homes.getOrDefault(playerId, List.of()));
    }

    public boolean isProtected(ServerLevel level, BlockPos pos) {
        // Protection is off entirely when disabled in config or when the radius is 0 or less.
        if (!HomeProtectionConfig.ENABLE_HOME_PROTECTION.get()) return false;
        int radius = HomeProtectionConfig.HOME_PROTECTION_RADIUS.get();
        if (radius <= 0) return false;
        String dimension = level.m_46472_().m_135782_().toString();
        // Compares squared offsets computed in long against radius squared. For example, radius 16
        // gives 256, and an offset of (10, 0, 12) gives 100 + 144 = 244, which is protected.
        int radiusSq = radius * radius;
        // Homes of every player count, not only those of the mob's owner.
        for (List<Home> list : homes.values()) {
            for (Home home : list) {
                if (!home.dimension().equals(dimension)) continue;
                long dx = (long) pos.m_123341_() - home.pos().m_123341_();
                long dy = (long) pos.m_123342_() - home.pos().m_123342_();
                long dz = (long) pos.m_123343_() - home.pos().m_123343_();
                if (dx * dx + dy * dy + dz * dz <= radiusSq) return true;
            }
        }
        return false;
    }

    /**
     * Builds a header, the radius, one line per home as name, dimension and position, and a fixed
     * rule line. A player with no homes gets a single fixed line instead.
     */
    public String buildPrompt(ServerPlayer player) {
        List<Home> list = getHomes(player.m_20148_());
        if (list.isEmpty()) return "玩家尚未告诉心智任何明确的家园位置。\n";
        StringBuilder sb = new StringBuilder("========== 玩家已声明的家园 ==========\n");
        sb.append("家园保护半径：").append(HomeProtectionConfig.HOME_PROTECTION_RADIUS.get()).append(" 格\n");
        for (Home home : list) {
            sb.append("- ").append(home.name()).append(" | ").append(home.dimension()).append(" | ")
                    .append(home.pos().m_123344_()).append("\n");
        }
        sb.append("规则：家园区域内允许战斗，但普通子体不得主动破坏建筑；攻城单位也应避免在玩家家园内执行环境破坏行为。\n");
        return sb.toString();
    }

    public record Home(String name, String dimension, BlockPos pos) {}
}
