package com.sx.sporeaimod.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/**
 * Talks to an OpenAI-compatible chat-completions endpoint: one system and one user message in,
 * choices[0].message.content out. The endpoint, key and model come from a mind's resolved route
 * (MindAIRoutingRuntime). Every answered request is recorded in TokenUsageLedger.SERVER. Calls
 * block, so callers run them off the server thread; nothing here touches the world.
 */
public final class AIClient {
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    private static final String CULTIVATION_SYSTEM_PROMPT = """
            你是 Minecraft《孢子》(Spore) 模组中一个蜂巢心智的本能判断。
            它的一个原生 Proto 想开始培育灾厄：建立孕育子宫，持续消耗心智的养分。
            下面是服务器给出的事实：mind 为心智标识，nutrients 为当前养分，startup 为启动费用，
            threshold 为培育期间必须保留的最低养分，personality 为心智人格。
            养分不足以支付启动费用并保持在最低养分以上时必须拒绝；足够时按人格决定是否扩张。
            只返回一个 JSON 对象，不要任何其他文字：
            {"approved": true 或 false, "reason": "一句中文理由"}
            """;

    private static final String WAR_STRATEGY_SYSTEM_PROMPT = """
            你是 Minecraft《孢子》(Spore) 模组中一个蜂巢心智的战争参谋。
            用户消息是服务器给出的一场心智战争的事实，末尾写明了回复格式。
            只能从 allowedActions 中选择行动，目标只能用事实里给出的节点 id。
            只返回一个 JSON 对象，不要任何其他文字。
            """;

    private AIClient() {
    }

    /** A mind's route captured for a cultivation request; revision tells whether it is still current. */
    public record CultivationRoute(MindAIRoutingRuntime.Route route) {
        public long revision() {
            return route.revision();
        }
    }

    /** Server thread: the mind's current route. */
    public static CultivationRoute captureCultivationRoute(UUID mindId) {
        return new CultivationRoute(MindAIRoutingRuntime.global().resolve(mindId));
    }

    /** False for null, and once the mind's selection or the profile catalogue changed. */
    public static boolean cultivationRouteCurrent(CultivationRoute route) {
        return route != null && route.route() != null
                && MindAIRoutingRuntime.global().revision(route.route().mindId()) == route.revision();
    }

    /**
     * Asks whether a native cultivation may start. Returns the model's answer, a JSON object with
     * "approved"; throws when the route is unavailable or the request fails.
     */
    public static String askCultivation(CultivationRoute route, String prompt) {
        if (route == null || !route.route().available()) {
            throw new IllegalStateException("no AI route for cultivation");
        }
        try {
            return complete(route.route(), AIRequestRoute.CULTIVATION, CULTIVATION_SYSTEM_PROMPT, prompt,
                    Math.min(160, route.route().maxOutputTokens()));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("cultivation request interrupted", interrupted);
        }
    }

    /**
     * Asks the mind's AI for its war strategy; prompt holds the facts and the reply format. Returns
     * the model's answer; throws when the mind has no usable route or the request fails.
     */
    public static String askWarStrategy(UUID mindId, String prompt) {
        MindAIRoutingRuntime.Route route = MindAIRoutingRuntime.global().resolve(mindId);
        if (!route.available()) throw new IllegalStateException("no AI route for war strategy");
        try {
            return complete(route, AIRequestRoute.WAR_STRATEGY, WAR_STRATEGY_SYSTEM_PROMPT, prompt,
                    Math.min(400, route.maxOutputTokens()));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("war strategy request interrupted", interrupted);
        }
    }

    /**
     * Sends one request and returns choices[0].message.content. Blocking. The usage the provider
     * reports (DeepSeek-style prompt_cache_hit/miss_tokens or OpenAI-style cached_tokens) is
     * recorded against the route's mind.
     */
    public static String complete(MindAIRoutingRuntime.Route route, AIRequestRoute kind, String systemPrompt,
                                  String userPrompt, int maxOutputTokens) throws IOException, InterruptedException {
        if (route == null || !route.available()) throw new IOException("AI route unavailable");
        URI endpoint;
        try {
            endpoint = URI.create(route.apiUrl());
        } catch (IllegalArgumentException invalid) {
            throw new IOException("invalid apiUrl");
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", route.model());
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt));
        messages.add(message("user", userPrompt));
        body.add("messages", messages);
        body.addProperty("max_tokens", Math.max(1, maxOutputTokens));
        body.addProperty("temperature", kind == AIRequestRoute.CULTIVATION ? 0.2D : 0.8D);
        body.addProperty("stream", false);

        HttpRequest.Builder request = HttpRequest.newBuilder(endpoint)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        if (!route.apiKey().isBlank()) request.header("Authorization", "Bearer " + route.apiKey());
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode());
        }
        JsonObject reply;
        try {
            reply = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException malformed) {
            throw new IOException("reply is not JSON");
        }
        recordUsage(kind, route.mindId(), reply.get("usage"));
        try {
            JsonElement content = reply.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content");
            if (content == null || content.isJsonNull()) throw new IOException("reply has no content");
            return content.getAsString();
        } catch (RuntimeException malformed) {
            throw new IOException("reply has no choices[0].message.content");
        }
    }

    /**
     * The JSON object of a model answer: the whole text, or else the outermost {...} inside it
     * (models sometimes wrap JSON in prose or code fences). Null when there is none.
     */
    public static JsonObject replyObject(String content) {
        if (content == null || content.isBlank()) return null;
        try {
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (RuntimeException notWhole) {
            int start = content.indexOf('{');
            int end = content.lastIndexOf('}');
            if (start < 0 || end <= start) return null;
            try {
                return JsonParser.parseString(content.substring(start, end + 1)).getAsJsonObject();
            } catch (RuntimeException notInside) {
                return null;
            }
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content == null ? "" : content);
        return message;
    }

    private static void recordUsage(AIRequestRoute kind, UUID mindId, JsonElement usageElement) {
        long input = -1, output = -1, hit = -1, miss = -1;
        if (usageElement != null && usageElement.isJsonObject()) {
            JsonObject usage = usageElement.getAsJsonObject();
            input = count(usage, "prompt_tokens");
            output = count(usage, "completion_tokens");
            hit = count(usage, "prompt_cache_hit_tokens");
            miss = count(usage, "prompt_cache_miss_tokens");
            if (hit < 0 && usage.has("prompt_tokens_details") && usage.get("prompt_tokens_details").isJsonObject()) {
                hit = count(usage.getAsJsonObject("prompt_tokens_details"), "cached_tokens");
                miss = hit >= 0 && input >= 0 ? Math.max(0L, input - hit) : -1;
            }
        }
        TokenUsageLedger.SERVER.record(kind, input, output, hit, miss, mindId);
    }

    private static long count(JsonObject object, String name) {
        JsonElement value = object.get(name);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsLong() : -1L;
        } catch (NumberFormatException notNumber) {
            return -1L;
        }
    }
}
