// Stand-in for the AI provider (an OpenAI-compatible chat-completions service), written from the calls of spore_ai. Not the real service.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local stand-in for the AI provider: an OpenAI-compatible chat-completions endpoint on a loopback
 * port. Whoever needs it starts it and points the mod's provider setting (a provider profile's apiUrl,
 * or the global AI URL) at {@link #url()}; the mod's code holds no address of it.
 *
 * <p>Each POST is answered from the request itself: the system and user messages are read, the reply
 * format they ask for is found (the JSON object template at the end of the prompt, the cultivation
 * facts, or the war strategy facts), and that object is filled from what the messages say, e.g. the
 * player's last line, the events, the listed units. The answer is the usual envelope with
 * choices[0].message.content and a DeepSeek-style usage (prompt_cache_hit/miss_tokens: a system
 * prompt seen before counts as a cache hit).
 */
public final class AiProviderServer {
    private static final Pattern PLAYER_LINE = Pattern.compile("玩家说：“([^”]*)”");
    private static final Pattern HISTORY_PLAYER_LINE = Pattern.compile("(?m)^玩家：(.+)$");
    private static final Pattern FACT = Pattern.compile("([A-Za-z]+)=([^;]*)");
    private static final Pattern UNIT_LINE = Pattern.compile("(?m)^- (\\S+:\\S+) ([^，\\n]+)，[^\\n]*$");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern COORDINATES = Pattern.compile("(-?\\d+)[\\s,]+(-?\\d+)[\\s,]+(-?\\d+)");
    private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** One request as it arrived. */
    public record Request(String path, String authorization, JsonObject body) {
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> seenSystemPrompts = ConcurrentHashMap.newKeySet();
    private final AtomicLong completions = new AtomicLong();

    private AiProviderServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port. */
    public static AiProviderServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0: a free one). */
    public static AiProviderServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AiProviderServer provider = new AiProviderServer(http);
        http.createContext("/", provider::handle);
        http.start();
        return provider;
    }

    /** Started by a user: serves on the loopback port given as the argument and prints its URL until stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0])).url());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The chat-completions endpoint to put into the mod's apiUrl setting. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/v1/chat/completions";
    }

    /** The requests answered so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, error("method not allowed"));
                return;
            }
            JsonObject body;
            try (InputStream in = exchange.getRequestBody()) {
                body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException malformed) {
                send(exchange, 400, error("request body is not a JSON object"));
                return;
            }
            if (!(body.get("messages") instanceof JsonArray)) {
                send(exchange, 400, error("messages missing"));
                return;
            }
            requests.add(new Request(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body));
            send(exchange, 200, complete(body));
        }
    }

    private JsonObject complete(JsonObject body) {
        StringBuilder system = new StringBuilder();
        StringBuilder user = new StringBuilder();
        for (JsonElement element : body.getAsJsonArray("messages")) {
            if (!(element instanceof JsonObject message) || !(message.get("content") instanceof JsonElement content)
                    || !content.isJsonPrimitive()) {
                continue;
            }
            String role = message.has("role") ? message.get("role").getAsString() : "user";
            (role.equals("system") ? system : user).append(content.getAsString()).append('\n');
        }
        String content = answer(system.toString(), user.toString()).toString();

        long promptTokens = tokens(system.toString()) + tokens(user.toString());
        long hit = seenSystemPrompts.add(system.toString()) ? 0L : tokens(system.toString());
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", tokens(content));
        usage.addProperty("total_tokens", promptTokens + tokens(content));
        usage.addProperty("prompt_cache_hit_tokens", hit);
        usage.addProperty("prompt_cache_miss_tokens", promptTokens - hit);

        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", "chatcmpl-standin-" + completions.incrementAndGet());
        reply.addProperty("object", "chat.completion");
        reply.addProperty("created", System.currentTimeMillis() / 1000L);
        reply.addProperty("model", body.has("model") ? body.get("model").getAsString() : "");
        reply.add("choices", choices);
        reply.add("usage", usage);
        return reply;
    }

    /** The JSON object the prompt asks for, filled from the prompt. */
    private static JsonObject answer(String system, String user) {
        Map<String, String> facts = facts(user);
        if (user.contains("war_strategy;")) return warStrategy(facts);
        if (facts.containsKey("nutrients") && facts.containsKey("startup") && facts.containsKey("threshold")) {
            return cultivation(facts);
        }
        String prompt = system + "\n" + user;
        JsonObject template = lastTemplate(prompt);
        JsonObject reply = template == null ? new JsonObject() : template.deepCopy();
        String said = currentPlayerLine(user);
        String lower = said.toLowerCase(Locale.ROOT);
        boolean provoking = containsAny(lower, "傻", "蠢", "笨", "滚", "去死", "废物", "垃圾", "怪物", "恶心", "stupid", "idiot", "hate");
        boolean friendly = containsAny(lower, "谢谢", "喜欢", "爱你", "好乖", "辛苦", "棒", "thank", "love");
        if (reply.has("respond") || template == null) reply.addProperty("respond", true);
        reply.addProperty("response", line(said, user));
        if (reply.has("emotion_intensity")) {
            reply.addProperty("emotion_intensity", said.contains("!") || said.contains("！") || provoking ? 80 : 40);
        }
        if (reply.has("affection_change")) reply.addProperty("affection_change", provoking ? -2 : friendly ? 1 : 0);
        if (reply.has("provocation")) reply.addProperty("provocation", provoking);
        if (reply.has("meta_decision")) {
            reply.addProperty("meta_decision", metaDecision(prompt, lastPlayerLine(user).toLowerCase(Locale.ROOT)));
        }
        if (reply.has("action")) fillAction(reply, said, lower, prompt);
        if (reply.has("wish_calamity")) reply.addProperty("wish_calamity", wishedCalamity(lower, prompt));
        return reply;
    }

    /** Approves when the nutrients cover the startup cost and still keep the threshold. */
    private static JsonObject cultivation(Map<String, String> facts) {
        long nutrients = number(facts.get("nutrients"));
        long startup = number(facts.get("startup"));
        long threshold = number(facts.get("threshold"));
        boolean approved = nutrients >= startup + threshold;
        JsonObject reply = new JsonObject();
        reply.addProperty("approved", approved);
        reply.addProperty("reason", approved
                ? "养分 " + nutrients + " 足以支付启动 " + startup + " 并保留 " + threshold + "。"
                : "养分 " + nutrients + " 不足以支付启动 " + startup + " 并保留 " + threshold + "。");
        return reply;
    }

    /**
     * Chooses among the allowed actions from the facts: accepts an offered surrender; when worn out
     * (its exhaustion 10 or more above the opponent's) offers its surrender if the
     * opponent holds more of the supplied nodes, else seeks a truce; agrees to a truce the opponent
     * proposed (trigger TRUCE_PROPOSED) unless it has killed more; raids the core when the window
     * is open; raises a calamity when one is available; retreats when its supplied share is down to
     * a quarter; otherwise attacks the listed enemy nodes when attacking is allowed and it is not
     * more exhausted than the opponent, else defends, else holds.
     */
    private static JsonObject warStrategy(Map<String, String> facts) {
        List<String> allowed = new ArrayList<>();
        for (String action : facts.getOrDefault("allowedActions", "").replaceAll("[\\[\\]]", "").split(",")) {
            if (!action.isBlank()) allowed.add(action.trim());
        }
        long ownExhaustion = number(facts.get("ownExhaustion"));
        long opponentExhaustion = number(facts.get("opponentExhaustion"));
        double share = Double.parseDouble(facts.getOrDefault("suppliedShare", "0.5"));
        boolean winning = number(facts.get("ownKills")) >= number(facts.get("opponentKills"));
        String action = allowed.isEmpty() ? "HOLD" : allowed.get(0);
        List<String> targets = ids(facts.getOrDefault("enemyNodes", ""));
        if (allowed.contains("ACCEPT_SURRENDER")) {
            action = "ACCEPT_SURRENDER";
        } else if (ownExhaustion >= opponentExhaustion + 10L) {
            action = share < 0.5D ? "OFFER_SURRENDER" : "SEEK_TRUCE";
        } else if ("TRUCE_PROPOSED".equals(facts.get("trigger"))
                && number(facts.get("ownKills")) <= number(facts.get("opponentKills"))) {
            action = "SEEK_TRUCE";
        } else if (allowed.contains("CORE_RAID")) {
            action = "CORE_RAID";
        } else if (allowed.contains("CALAMITY")) {
            action = "CALAMITY";
        } else if (share <= 0.25D) {
            action = "RETREAT";
        } else if (allowed.contains("ATTACK") && !targets.isEmpty() && ownExhaustion <= opponentExhaustion) {
            action = "ATTACK";
        } else if (allowed.contains("DEFEND")) {
            action = "DEFEND";
            targets = ids(facts.getOrDefault("ownNodes", ""));
        }
        if (!action.equals("ATTACK") && !action.equals("DEFEND")) targets = List.of();
        JsonObject reply = new JsonObject();
        reply.addProperty("action", action);
        JsonArray named = new JsonArray();
        targets.forEach(named::add);
        reply.add("targets", named);
        JsonObject doctrine = new JsonObject();
        doctrine.addProperty("aggression", winning ? 0.7D : 0.4D);
        doctrine.addProperty("caution", ownExhaustion > opponentExhaustion ? 0.7D : 0.3D);
        doctrine.addProperty("deception", 0.5D);
        doctrine.addProperty("territoriality", action.equals("DEFEND") ? 0.8D : 0.5D);
        doctrine.addProperty("casualtyTolerance", winning ? 0.6D : 0.3D);
        doctrine.addProperty("calamityWillingness", allowed.contains("CALAMITY") ? 0.5D : 0.0D);
        reply.add("doctrine", doctrine);
        return reply;
    }

    /**
     * A line that answers what the player said, else what just happened, else the player's last
     * line in the conversation.
     */
    private static String line(String said, String user) {
        if (!said.isEmpty()) {
            String quoted = said.length() > 40 ? said.substring(0, 40) + "…" : said;
            return said.contains("?") || said.contains("？")
                    ? "你问「" + quoted + "」……菌丝在低语，让我想想。"
                    : "我听见了：「" + quoted + "」。";
        }
        int events = user.indexOf("【刚刚发生的事】");
        if (events < 0) {
            String earlier = lastPlayerLine(user);
            return earlier.isEmpty() ? "菌丝在颤动……你还在吗？" : line(earlier, "");
        }
        String happened = user.substring(events + "【刚刚发生的事】".length());
        Matcher title = Pattern.compile("标题：\\s*【([^】]+)】").matcher(happened);
        Matcher headline = Pattern.compile("【([^】]+)】").matcher(happened);
        String what = title.find() ? title.group(1) : headline.find() ? headline.group(1) : "";
        return what.isEmpty() ? "菌丝在颤动……有什么刚刚发生了。" : "我感觉到了——" + what + "。";
    }

    /** ACCEPT, COWARD or BETRAYAL when the prompt offers them and the player's words show one; NONE otherwise. */
    private static String metaDecision(String prompt, String said) {
        boolean offered = prompt.contains("ACCEPT") && prompt.contains("COWARD") && prompt.contains("BETRAYAL");
        if (!offered || said.isEmpty()) return "NONE";
        if (containsAny(said, "怪物", "恶心", "丑", "哈哈", "滚", "monster")) return "BETRAYAL";
        if (containsAny(said, "不敢", "害怕", "犹豫", "算了", "不要", "不行", "no")) return "COWARD";
        if (containsAny(said, "愿意", "我会", "保护你", "答应", "一定", "好", "yes")) return "ACCEPT";
        return "NONE";
    }

    private static void fillAction(JsonObject reply, String said, String lower, String prompt) {
        String action = containsAny(lower, "攻击", "进攻", "杀", "干掉", "attack", "kill") ? "ASSAULT"
                : containsAny(lower, "帮", "支援", "增援", "保护", "救", "help", "protect") ? "REINFORCE"
                : containsAny(lower, "侦察", "侦查", "scout") ? "SCOUT"
                : "OBSERVE";
        reply.addProperty("action", action);
        Matcher count = NUMBER.matcher(said);
        int wanted = count.find() ? (int) Math.max(1, Math.min(3, number(count.group()))) : 1;
        if (reply.has("count")) reply.addProperty("count", wanted);
        if (reply.has("unit")) reply.addProperty("unit", mentionedUnit(lower, prompt, false));
        Matcher position = COORDINATES.matcher(said);
        if (reply.has("target")) {
            reply.addProperty("target", action.equals("ASSAULT") && position.find()
                    ? position.group(1) + " " + position.group(2) + " " + position.group(3) : "");
        }
    }

    /** A listed calamity the player named, or the first listed one for a plain "灾厄" wish. */
    private static String wishedCalamity(String said, String prompt) {
        String named = mentionedUnit(said, prompt, true);
        if (!named.isEmpty() || !containsAny(said, "灾厄", "calamity")) return named;
        Matcher unit = UNIT_LINE.matcher(prompt);
        while (unit.find()) {
            if (unit.group().endsWith("灾厄")) return unit.group(1);
        }
        return "";
    }

    /** The id of a unit from the prompt's unit list whose id or name the player used. */
    private static String mentionedUnit(String said, String prompt, boolean calamityOnly) {
        if (said.isEmpty()) return "";
        Matcher unit = UNIT_LINE.matcher(prompt);
        while (unit.find()) {
            if (calamityOnly && !unit.group().endsWith("灾厄")) continue;
            String id = unit.group(1);
            String path = id.substring(id.indexOf(':') + 1).toLowerCase(Locale.ROOT);
            String name = unit.group(2).toLowerCase(Locale.ROOT);
            String shortName = name.split("[（(]")[0].trim();
            if (said.contains(path) || (!shortName.isEmpty() && said.contains(shortName))) return id;
        }
        return "";
    }

    /** What the player is saying now (the 玩家说：“…” line); "" when the mind speaks on its own. */
    private static String currentPlayerLine(String user) {
        Matcher current = PLAYER_LINE.matcher(user);
        String said = "";
        while (current.find()) said = current.group(1);
        return said.trim();
    }

    /** The current line, else the player's last line in the conversation; "" when none. */
    private static String lastPlayerLine(String user) {
        String said = currentPlayerLine(user);
        if (!said.isEmpty()) return said;
        Matcher history = HISTORY_PLAYER_LINE.matcher(user);
        while (history.find()) said = history.group(1);
        return said.trim();
    }

    /** The last {...} in the text that parses as a JSON object. */
    private static JsonObject lastTemplate(String text) {
        JsonObject found = null;
        for (int start = text.indexOf('{'); start >= 0; start = text.indexOf('{', start + 1)) {
            int depth = 0;
            for (int end = start; end < text.length(); end++) {
                char c = text.charAt(end);
                if (c == '{') depth++;
                if (c == '}' && --depth == 0) {
                    try {
                        JsonElement parsed = JsonParser.parseString(text.substring(start, end + 1));
                        if (parsed.isJsonObject()) found = parsed.getAsJsonObject();
                    } catch (RuntimeException notJson) {
                        // Prose braces are skipped.
                    }
                    break;
                }
            }
        }
        return found;
    }

    private static Map<String, String> facts(String text) {
        Map<String, String> facts = new LinkedHashMap<>();
        Matcher matcher = FACT.matcher(text);
        while (matcher.find()) facts.putIfAbsent(matcher.group(1), matcher.group(2).trim());
        return facts;
    }

    private static List<String> ids(String text) {
        List<String> ids = new ArrayList<>();
        Matcher matcher = UUID_TEXT.matcher(text);
        while (matcher.find()) ids.add(matcher.group());
        return ids;
    }

    private static long number(String text) {
        if (text == null) return 0L;
        Matcher matcher = Pattern.compile("-?\\d+").matcher(text);
        return matcher.find() ? Long.parseLong(matcher.group()) : 0L;
    }

    private static boolean containsAny(String text, String... words) {
        for (String word : words) {
            if (text.contains(word)) return true;
        }
        return false;
    }

    private static long tokens(String text) {
        return (text.length() + 1) / 2;
    }

    private static JsonObject error(String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        detail.addProperty("type", "invalid_request_error");
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
