/*
 * Links a player's chat message to the model's later verdict on it, so that a pursuit provocation
 * is requested without firing twice for the same transaction. beginChat stores one pending
 * transaction per mind and player, and requests the provocation itself when the local fallback is
 * on. recordModelDecision finds the chat quoted in the prompt and flags matching transactions if
 * the model's JSON says provocation is true. drain then requests pursuit for flagged transactions
 * and removes expired or finished ones, all through the shared concurrent PENDING map.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ProtoProvocationSemanticBridge {
    private static final String PLAYER_CHAT_MARKER = "【玩家主动交流】玩家说：“";
    /**
     * Game ticks after beginChat before drain discards the transaction.
     */
    private static final long TRANSACTION_TTL_TICKS = 600L;
    /**
     * Keyed by mind and player, so a newer chat from the same player to the same mind replaces the
     * older pending one.
     */
    private static final Map<Key, ChatTransaction> PENDING = new ConcurrentHashMap<>();

    private ProtoProvocationSemanticBridge() {
    }

    public static void beginChat(
            ServerPlayer player,
            UUID mindId,
            String playerText,
            boolean localProvocationFallback
    ) {
        if (player == null || mindId == null || playerText == null || playerText.isBlank()) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        Key key = new Key(mindId, player.m_20148_());
        // The fallback flag doubles as consumed: with the local fallback the provocation is
        // requested right here, so drain only removes the entry.
        ChatTransaction transaction = new ChatTransaction(
                normalize(playerText),
                now + TRANSACTION_TTL_TICKS,
                localProvocationFallback,
                false,
                localProvocationFallback
        );
        PENDING.put(key, transaction);
        if (localProvocationFallback) {
            ProtoHostilePursuitService.requestProvocation(player, mindId);
        }
    }

    public static void recordModelDecision(UUID mindId, String prompt, String sanitizedResponse) {
        if (mindId == null || prompt == null || sanitizedResponse == null || sanitizedResponse.isBlank()) {
            return;
        }
        // Only the last quoted player chat in the prompt is matched.
        String playerText = extractCurrentPlayerChat(prompt);
        if (playerText.isBlank()) {
            return;
        }
        if (!semanticProvocation(sanitizedResponse)) {
            return;
        }
        String normalized = normalize(playerText);
        // Flag the matching pending chat as a provocation judged by the model.
        PENDING.replaceAll((key, transaction) -> {
            if (!key.mindId().equals(mindId) || !transaction.playerText().equals(normalized)) {
                return transaction;
            }
            return new ChatTransaction(
                    transaction.playerText(),
                    transaction.expiresAt(),
                    transaction.localProvocationFallback(),
                    true,
                    transaction.consumed()
            );
        });
    }

    public static void drain(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        for (var entry : PENDING.entrySet()) {
            Key key = entry.getKey();
            ChatTransaction transaction = entry.getValue();
            // Expiry is checked first, so a flagged transaction whose time ran out is dropped
            // without a request.
            if (now > transaction.expiresAt()) {
                // The two-argument remove deletes the entry only if it still holds this
                // transaction, so a newer chat stored during the loop survives.
                PENDING.remove(key, transaction);
                continue;
            }
            if (transaction.modelProvocation()
                    && !transaction.localProvocationFallback()
                    && !transaction.consumed()) {
                ServerPlayer player = server.m_6846_().m_11259_(key.playerId());
                if (player != null) {
                    // An offline player still loses the flagged entry below.
                    ProtoHostilePursuitService.requestProvocation(player, key.mindId());
                }
                PENDING.remove(key, transaction);
                continue;
            }
            if (transaction.consumed()) {
                PENDING.remove(key, transaction);
            }
        }
    }

    public static void clearMind(UUID mindId) {
        if (mindId != null) {
            PENDING.keySet().removeIf(key -> mindId.equals(key.mindId()));
        }
    }

    public static void clearPlayer(UUID playerId) {
        if (playerId != null) {
            PENDING.keySet().removeIf(key -> playerId.equals(key.playerId()));
        }
    }

    public static void clearAll() {
        PENDING.clear();
    }

    /**
     * Accepts either a chat-completions style wrapper, whose first choice's message content holds
     * the decision, or the decision object itself. On any exception it retries on the whole
     * response text, and a missing, null or unreadable provocation counts as false.
     */
    private static boolean semanticProvocation(String response) {
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            if (json.has("choices")
                    && json.get("choices").isJsonArray()
                    && !json.getAsJsonArray("choices").isEmpty()) {
                JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
                if (choice.has("message") && choice.get("message").isJsonObject()) {
                    String content = choice.getAsJsonObject("message").get("content").getAsString();
                    json = parseDecisionObject(content);
                }
            }
            return json != null
                    && json.has("provocation")
                    && !json.get("provocation").isJsonNull()
                    && json.get("provocation").getAsBoolean();
        } catch (Exception ignored) {
            JsonObject json = parseDecisionObject(response);
            try {
                return json != null
                        && json.has("provocation")
                        && !json.get("provocation").isJsonNull()
                        && json.get("provocation").getAsBoolean();
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    private static JsonObject parseDecisionObject(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception ignored) {
            // Fall back to the outermost {...} block embedded in the text.
            int start = text.indexOf('{');
            // For 'ok {"provocation": true} done', this parses the text from the first { through
            // the last }.
            int end = text.lastIndexOf('}');
            if (start < 0 || end <= start) {
                return null;
            }
            try {
                return JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
            } catch (Exception ignoredAgain) {
                return null;
            }
        }
    }

    private static String extractCurrentPlayerChat(String prompt) {
        int start = prompt.lastIndexOf(PLAYER_CHAT_MARKER);
        if (start < 0) {
            return "";
        }
        start += PLAYER_CHAT_MARKER.length();
        // Ends at the first closing curly quote after the marker; a missing closing quote yields
        // an empty string.
        int end = prompt.indexOf('”', start);
        if (end <= start) {
            return "";
        }
        return prompt.substring(start, end).trim();
    }

    private static String normalize(String value) {
        // "  Hello   World " becomes "hello world", so both sides of the comparison line up.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private record Key(UUID mindId, UUID playerId) {
    }

    /**
     * modelProvocation records the model's verdict; consumed means pursuit was already requested.
     */
    private record ChatTransaction(
            String playerText,
            long expiresAt,
            boolean localProvocationFallback,
            boolean modelProvocation,
            boolean consumed
    ) {
    }
}
