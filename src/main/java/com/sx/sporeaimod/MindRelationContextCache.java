package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Per-mind text about its relations with other minds, for the AI prompt. A text is rebuilt after
 * MAX_AGE_TICKS of game time, or sooner when a relation write clears it.
 */
public final class MindRelationContextCache {
    private static final long MAX_AGE_TICKS = 200L;
    private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();

    private record Entry(String text, long builtAt) {
    }

    private MindRelationContextCache() {
    }

    /**
     * One line per relation that is not plain neutral, e.g. "与 X（#ab12）：HOSTILE，紧张 62，
     * 领地压力 10，你对它的态度 -15，你的嫉妒 0"; "" when the mind has none. Server thread only,
     * since it reads saved data.
     */
    public static String describe(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return "";
        long now = server.m_129783_().m_46467_();
        Entry cached = CACHE.get(mindId);
        if (cached != null && now >= cached.builtAt() && now - cached.builtAt() < MAX_AGE_TICKS) return cached.text();
        StringBuilder text = new StringBuilder();
        for (MindRelationRecord relation : MultiMindWorldData.get(server.m_129783_()).getRelationsFor(mindId)) {
            UUID other = mindId.equals(relation.firstMindId()) ? relation.secondMindId() : relation.firstMindId();
            if (relation.state() == MindRelationState.NEUTRAL && relation.tension() <= 0.0D
                    && relation.jealousyToward(mindId, other) <= 0.0D) {
                continue;
            }
            if (!text.isEmpty()) text.append('\n');
            text.append("与 ").append(MindIdentityManager.getDisplayName(server, other))
                    .append("（#").append(MindIdentityManager.shortId(other)).append("）：")
                    .append(relation.state().name())
                    .append("，紧张 ").append(whole(relation.tension()))
                    .append("，领地压力 ").append(whole(relation.territorialPressure()))
                    .append("，你对它的态度 ").append(whole(relation.attitudeToward(mindId, other)))
                    .append("，你的嫉妒 ").append(whole(relation.jealousyToward(mindId, other)));
        }
        String built = text.toString();
        CACHE.put(mindId, new Entry(built, now));
        return built;
    }

    public static void clearMind(UUID mindId) {
        if (mindId != null) CACHE.remove(mindId);
    }

    public static void clearAll() {
        CACHE.clear();
    }

    private static String whole(double value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
